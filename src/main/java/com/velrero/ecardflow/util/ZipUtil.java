/*
 * Unpacks a zip archive held in a byte array into a map from entry name to that entry's
 * uncompressed bytes, reading each entry through one shared 1024-byte buffer.
 */
package com.velrero.ecardflow.util;

import com.soltevex.logger.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    private static final String TAG = ZipUtil.class.getName();

    public static Map<String, byte[]> readZipFile(final byte[] file) {
        byte[] buffer = new byte[1024];

        // A repeated entry name overwrites the earlier bytes, and directory entries are stored
        // with empty arrays.
        Map<String, byte[]> files = new HashMap<String, byte[]>();

        try {

            // get the zip file content
            ByteArrayInputStream bais = new ByteArrayInputStream(file);
            ZipInputStream zis = new ZipInputStream(bais);
            // get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {

                String zipFilename = ze.getName();

                Log.d(TAG, "Reading file on zip:" + zipFilename);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                int count;
                // read returns -1 at the end of the current entry, not at the end of the archive,
                // so this inner loop copies one entry at a time.
                while ((count = zis.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }

                baos.close();

                files.put(zipFilename, baos.toByteArray());

                zis.closeEntry();

                ze = zis.getNextEntry();
            }

            zis.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return files;
    }
}
