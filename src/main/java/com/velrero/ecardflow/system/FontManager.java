/*
 * Keeps a static cache of Typefaces by asset file name. initializeSystemFonts must run first to
 * load the one font it knows, and getCachedTypeface only reads the cache, returning null for any
 * other name.
 */
package com.velrero.ecardflow.system;

import android.content.Context;
import android.graphics.Typeface;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;

import java.util.HashMap;
import java.util.Map;

public class FontManager {
    private static final String TAG = FontManager.class.getName();

    //Contains cached Typefaces
    private static final Map<String, Typeface> FONTS = new HashMap<String, Typeface>();

    public static void initializeSystemFonts() {
        Context context = Application.getInstance();
        assert context != null;
        Typeface tf = Typeface.createFromAsset(context.getAssets(),
                "Roboto-Medium.ttf");
        FONTS.put("Roboto-Medium.ttf", tf);
    }

    public static Typeface getCachedTypeface(String name) {
        Typeface tf = null;

        // The name is trimmed before lookup, so " Roboto-Medium.ttf " matches; a null name throws
        // NullPointerException.
        if (FONTS.containsKey(name.trim())) {
            Log.d(TAG, "name found in cache");
            tf = FONTS.get(name.trim());
        } else {
            Log.d(TAG, "name not found in cache");
        }
        return tf;
    }
}
