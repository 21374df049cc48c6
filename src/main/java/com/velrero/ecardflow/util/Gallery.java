/*
 * Drives a pick-then-crop flow for a fragment in three calls. startGallery yields a content Uri,
 * getImagePath turns that Uri into a file path, and startCrop turns the path back into a shareable
 * Uri for the system crop activity, asking for a 300-pixel square. Each step answers through the
 * fragment's onActivityResult under its own request code. The class keeps no state between calls.
 */
package com.velrero.ecardflow.util;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.soltevex.logger.Log;

import java.io.File;

/**
 * Picks an image from the gallery and crops it. Results come back to the fragment's
 * onActivityResult under the request code given.
 */
public class Gallery {

    private static final String TAG = Gallery.class.getName();

    /** Side in pixels of the square image the crop activity is asked for. */
    private static final int CROP_SIZE = 300;

    /**
     * Lets the user pick an image; the result's data is the picked image's content Uri.
     */
    public static void startGallery(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // setDataAndType is needed because setData and setType each clear the other field.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The file path of an image Uri: the Uri's own path for a file Uri, otherwise the MediaStore
     * DATA column of the content Uri. Null when the Uri has no such column or row.
     */
    public static String getImagePath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            try {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // A provider without a DATA column gives -1, and an empty cursor fails
                // moveToFirst; both leave path null.
                if (column != -1 && cursor.moveToFirst()) {
                    path = cursor.getString(column);
                }
            } finally {
                // Closing in finally releases the cursor even when getString throws.
                cursor.close();
            }
        }
        Log.d(TAG, "Image path for " + uri + ": " + path);
        return path;
    }

    /**
     * Asks the system crop activity for a square crop of the image file, returned in the result's
     * "data" extra.
     */
    public static void startCrop(Fragment fragment, String path, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(contentUriOf(fragment.getActivity(), path), "image/*");
        // Lets the crop app open the content Uri, which it could not read otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        // The crop comes back inline in the result extras, and its size grows with the square of
        // CROP_SIZE: 300 gives 90,000 pixels.
        intent.putExtra("return-data", true);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The MediaStore content Uri of an image file, since a file Uri may not be passed to another
     * app. Falls back to the file Uri when the file is not in the MediaStore.
     */
    private static Uri contentUriOf(Context context, String path) {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(images,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + " = ?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Column 0 is _ID, the only projected column.
                    return ContentUris.withAppendedId(images, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        return Uri.fromFile(new File(path));
    }
}
