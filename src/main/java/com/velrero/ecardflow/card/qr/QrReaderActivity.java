/*
 * Extends the ZXing CaptureActivity so that the first decoded code ends the screen. On a decode it
 * vibrates, packs the text into a result intent, sets that intent as the result and finishes,
 * which returns control to whoever started it for a result. The onCreate, onStart and onResume
 * overrides wrap the superclass calls and log any exception rather than letting it propagate. The
 * menu callbacks show no items and consume every selection.
 */
package com.velrero.ecardflow.card.qr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.card.QrController;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

/**
 * Scans a QR code and hands the decoded text back to the caller as "SCAN_RESULT".
 */

public class QrReaderActivity extends CaptureActivity {

    private static String TAG = QrReaderActivity.class.getSimpleName();

    @Override
    protected void onStart() {
        try {
            // Any exception from the superclass is logged, and the activity carries on.
            super.onStart();
        }catch (Exception e){Log.d(TAG, e.getMessage(), e);}
    }

    @Override
    protected void onResume() {
        try {
            // Same as onStart: an exception is logged, not rethrown.
            super.onResume();
        }catch (Exception e){Log.d(TAG, e.getMessage(), e);}
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        try {
            // If the superclass onCreate throws, the activity continues with whatever setup had
            // finished before the exception.
            super.onCreate(icicle);
        }catch (Exception e){Log.d(TAG, e.getMessage(), e);}
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        Log.d(TAG, "openMainMenu handleDecode");
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A short 200 ms vibration once a code is decoded.
        v.vibrate(200);
        // String.valueOf never yields a null string; a null rawResult would become the text
        // "null".
        String result = String.valueOf(rawResult);
        Log.d(TAG, "Result:" + result);
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", result);
        // The result code passed is the request code value 339, so a receiver that checks
        // resultCode must compare against that value.
        setResult(QrController.REQUEST_CODE, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items and returns true without calling super, so the superclass menu is not
        // built.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes every selection without acting on it.
        return true;
    }
}
