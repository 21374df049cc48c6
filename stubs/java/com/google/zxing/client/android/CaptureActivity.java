// Stand-in for the ZXing Android scanner's CaptureActivity (a camera device; not served here):
// only the members this app calls. Its "camera" is an image file named by the intent extra
// "SCAN_IMAGE" or else the System property "zxing.scan.image", decoded with zxing core.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Barcode scanner screen. Subclasses override handleDecode to use the result.
 */
public class CaptureActivity extends Activity {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    /**
     * Scans the image, if any, and hands a decoded barcode to handleDecode. With no image or no
     * barcode in it, the scanner just keeps waiting.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String path = getIntent().getStringExtra("SCAN_IMAGE");
        if (path == null) {
            path = System.getProperty("zxing.scan.image");
        }
        if (path == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.d(TAG, "Cannot read image " + path);
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            handleDecode(result, bitmap, 1f);
        } catch (NotFoundException e) {
            Log.d(TAG, "No barcode in " + path);
        }
    }

    /**
     * A barcode was found: returns its text as "SCAN_RESULT" with RESULT_OK and closes.
     */
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        Intent intent = new Intent();
        // Only SCAN_RESULT is returned; the ZXing scanner also adds extras such as
        // SCAN_RESULT_FORMAT, and here the bitmap and scale factor are not used.
        intent.putExtra("SCAN_RESULT", rawResult.getText());
        setResult(RESULT_OK, intent);
        finish();
    }
}
