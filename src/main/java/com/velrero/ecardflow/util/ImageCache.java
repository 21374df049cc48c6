package com.velrero.ecardflow.util;

import android.content.Context;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.dto.Card;

import java.io.File;

/**
 * This class is util in order to cache images storage
 *
 */
public class ImageCache {

    private static final String TAG = ImageCache.class.getName();

    /**
     * Builds the path of the card image in the app files directory
     * @param cardId
     * @param name
     * @return the path
     */
    public static String getAbsolutePathCardImage(int cardId, String name) {
        Log.d(TAG, "Init -> getAbsolutePathCardImage");

        // The file name is "ecardflow_<id>_<name>.png", with spaces turned into underscores and a
        // null name treated as empty. For example, id 7 and "Work Card" give
        // "ecardflow_7_Work_Card.png".
        String nameToSave = "ecardflow_"
                + cardId
                + "_"
                + (name == null ? "" : name).replace(' ',
                '_')
                + ".png";
        // This needs the Application instance to exist already. The path is worked out again on
        // every call, under the app's internal files directory.
        Context context = Application.getInstance();
        File directory = context.getFilesDir();
        File fileToSave = new File(directory, nameToSave);
        String path = fileToSave.getAbsolutePath();

        Log.d(TAG, "path:" + path);

        return path;
    }

    /**
     * Builds the path of the small card image in the app files directory
     * @param cardId
     * @param name
     * @return the path
     */
    public static String getAbsolutePathSmallCardImage(int cardId, String name) {
        Log.d(TAG, "Init -> getAbsolutePathSmallCardImage");

        // The "small_" prefix keeps the full and small images of one card from sharing a file. For
        // example, id 7 with a null name gives "small_ecardflow_7_.png".
        String nameToSave = "small_ecardflow_"
                + cardId
                + "_"
                + (name == null ? "" : name).replace(' ',
                '_')
                + ".png";
        Context context = Application.getInstance();
        File directory = context.getFilesDir();
        File fileToSave = new File(directory, nameToSave);
        String path = fileToSave.getAbsolutePath();

        Log.d(TAG, "path:" + path);

        return path;
    }

    /**
     * Builds the path of the QR image in the app files directory
     * @param cardId
     * @param name
     * @return the path
     */
    public static String getAbsolutePathQRImage(int cardId, String name) {
        Log.d(TAG, "Init -> getAbsolutePathSmallCardImage");

        // QR images get a ".jpg" extension, while card images get ".png".
        String nameToSave = "qr_ecardflow_"
                + cardId
                + "_"
                + (name == null ? "" : name).replace(' ',
                '_')
                + ".jpg";
        Context context = Application.getInstance();
        File directory = context.getFilesDir();
        File fileToSave = new File(directory, nameToSave);
        String path = fileToSave.getAbsolutePath();

        Log.d(TAG, "path:" + path);

        return path;
    }

    /**
     * Builds the path of the card image for the given card
     * @param source
     * @return the path
     */
    public static String getAbsolutePathCardImage(Card source) {
        // source must not be null. Renaming a card changes its path, so an image saved under the
        // old name is not found.
        return getAbsolutePathCardImage(source.getId(),
                source.getName());
    }

    /**
     * Builds the path of the small card image for the given card
     * @param source
     * @return the path
     */
    public static String getAbsolutePathSmallCardImage(Card source) {
        return getAbsolutePathSmallCardImage(source.getId(),
                source.getName());
    }
}
