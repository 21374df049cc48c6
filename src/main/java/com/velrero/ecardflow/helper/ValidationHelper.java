/*
 * Static input checks: isEmail builds a new EmailValidator on each call and delegates to it, and
 * isImageFile recognises image names only by a fixed list of extensions.
 */
package com.velrero.ecardflow.helper;

import com.velrero.ecardflow.util.validators.EmailValidator;

import java.util.Locale;

public class ValidationHelper {

    private static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".gif", ".bmp"};

    public static boolean isEmail(String text) {
        return new EmailValidator().validate(text);
    }

    /**
     * Tells an image file name, such as the legacy template name "template1.png", from any other
     * name. The extension is matched case-insensitively; null gives false.
     */
    public static boolean isImageFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        // Locale.US keeps lower-casing independent of the device language; under a Turkish locale
        // "PHOTO.GIF" would lower to a dotless ı and miss ".gif".
        String lower = fileName.toLowerCase(Locale.US);
        for (String extension : IMAGE_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
