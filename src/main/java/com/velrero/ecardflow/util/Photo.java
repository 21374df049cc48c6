/*
 * Scales bitmaps to a target size, turns a Parse file's bytes into a bitmap, and turns a bitmap
 * back into PNG bytes. getDecodingPhoto also stores its result in the public photo field, so after
 * each call that field holds the latest decoded bitmap, or null when the input was null, loading
 * failed or decoding failed.
 */
package com.velrero.ecardflow.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseFile;

import java.io.ByteArrayOutputStream;

public class Photo {

    public Bitmap photo;

    public static Bitmap centerPhoto(Bitmap bit, int targetWidth,
            int targetHeight) {

        // cambio de dimension de la imagen--------------------------------
        int ancho = bit.getWidth();
        int largo = bit.getHeight();
        float destinoAncho = 0;
        float destinoLargo = 0;

        // Scale factors are target size divided by a source dimension; for example, an 800x600
        // source with a 400x300 target takes the horizontal branch, giving 400/800 = 0.5 and
        // 300/800 = 0.375, so the result is 400x225.
        if (largo > targetHeight) {
            if (largo > ancho) {
                // esta de pie la foto
                destinoAncho = (float) targetWidth / largo;
                destinoLargo = (float) targetHeight / largo;
            } else {
                // ancho mayor o igual a largo, esta horizontal
                destinoAncho = (float) targetWidth / ancho;
                destinoLargo = (float) targetHeight / ancho;
            }

        } else {
            if (ancho > targetWidth) {
                destinoAncho = (float) targetWidth / ancho;
                destinoLargo = (float) targetHeight / ancho;
            } else {
                // A source no larger than the target in either dimension is stretched to exactly
                // the target; for example, 200x100 to 400x300 uses factors 2 and 3.
                destinoAncho = (float) targetWidth / ancho;
                destinoLargo = (float) targetHeight / largo;
            }

        }
        Log.i("Ancho", String.valueOf(ancho));
        Log.i("Largo", String.valueOf(largo));

        Matrix matrix = new Matrix();
        matrix.postScale(destinoAncho, destinoLargo);
        return Bitmap.createBitmap(bit, 0, 0, ancho, largo, matrix,
                true);
    }

    /**
     * Get a decoding photo as {@link Bitmap}
     * @param img
     * @return
     */
    public Bitmap getDecodingPhoto(ParseFile img) {

        if (img != null) {
            byte[] data1 = null;
            try {
                data1 = img.getData();
                // decodeByteArray returns null rather than throwing when the bytes are not a
                // decodable image, so photo can be null even on this path.
                photo = BitmapFactory.decodeByteArray(data1, 0, data1.length);
            } catch (ParseException e1) {
                e1.printStackTrace();
                photo = null;
            }

        } else {
            photo = null;
        }
        return photo;
    }

    /**
     * Get a decoding photo as byte[]
     * @param photo
     * @return
     */
    public byte[] getDecodingPhotoTobyte(Bitmap photo) {

        byte[] decodBitcode;

        if (photo != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
            decodBitcode = stream.toByteArray();
        } else {
            decodBitcode = null;
        }

        return decodBitcode;
    }
}
