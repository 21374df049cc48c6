/*
 * Produces new bitmaps from existing ones: a circular crop through a canvas mask, a snapshot of a
 * view, and a two-pass box blur on a plain int pixel array. Both blur passes go through
 * blurRowsTransposed, each reading one array and writing the other turned on its side.
 */
package com.velrero.ecardflow.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

/**
 * Bitmap helpers. Every method returns a new bitmap and leaves its source untouched, so callers
 * may recycle the source afterwards.
 */
public class Images {

    /**
     * Cuts the largest centred circle out of the bitmap. The result is a square whose side is the
     * shorter side of the source, transparent outside the circle.
     */
    public static Bitmap circularCrop(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        // Centres the square on the longer side: a 300 x 200 source gives a size of 200, a left of
        // 50 and a top of 0.
        int left = (src.getWidth() - size) / 2;
        int top = (src.getHeight() - size) / 2;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The paint's default opaque colour draws the mask that SRC_IN then fills with the source.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // Keeps the source's pixels only where the circle was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source Rect picks the centred square, which is drawn unscaled into the whole output.
        canvas.drawBitmap(src, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * Draws the view, at its current laid-out size, into a new bitmap. The view must have a
     * non-zero width and height.
     */
    public static Bitmap viewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Same as {@link #blur(Bitmap, int)}; the context is not needed.
     */
    public static Bitmap blur(Context context, Bitmap src, int radius) {
        return blur(src, radius);
    }

    /**
     * Box blur: each pixel becomes the mean of the (2 * radius + 1) pixels around it, first along
     * its row, then along its column. Pixels past an edge repeat the edge pixel. A radius below 1
     * gives an unblurred copy.
     */
    public static Bitmap blur(Bitmap src, int radius) {
        int width = src.getWidth();
        int height = src.getHeight();
        // Two such arrays live at once during a blur, each holding width * height ints at 4 bytes
        // per pixel.
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);

        if (radius > 0) {
            int[] transposed = new int[width * height];
            // Each pass blurs rows and writes them out as columns, so the second pass blurs the
            // original columns and turns the image back the right way.
            blurRowsTransposed(pixels, transposed, width, height, radius);
            // Width and height swap here because the transposed array is height pixels wide.
            blurRowsTransposed(transposed, pixels, height, width, radius);
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * Blurs each row of in (width x height) with a running sum and stores the result transposed
     * in out (height x width).
     */
    private static void blurRowsTransposed(int[] in, int[] out, int width, int height, int radius) {
        int window = radius * 2 + 1;
        int last = width - 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the window for x = 0 with the edges clamped; for radius 2 the sum is three
            // times pixel 0 plus pixels 1 and 2.
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + Math.min(Math.max(i, 0), last)];
                // >>> keeps alpha unsigned; >> would turn alpha values of 128 and above negative.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // Integer division truncates the mean; with radius 1, a row whose blue values are
                // 0, 0, 255, 0, 0 becomes 0, 85, 85, 85, 0.
                out[x * height + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                // Slides the window one pixel right.
                int added = in[row + Math.min(x + radius + 1, last)];
                int removed = in[row + Math.max(x - radius, 0)];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
                g += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
                b += (added & 0xff) - (removed & 0xff);
            }
        }
    }
}
