/*
 * Hands out one random installation id, creating it when first asked and storing it in private
 * shared preferences, so later calls and restarts return the same value.
 */
package com.soltevex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Soltevex {

    private static final String PREFERENCES = "soltevex";
    private static final String INSTALLATION_ID = "INSTALLATION_ID";

    /**
     * A random id made on the first call and kept for the life of this install.
     */
    public static synchronized String getInstallationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously before returning; together with the class lock, two
            // first calls in one process cannot store two ids.
            preferences.edit().putString(INSTALLATION_ID, id).commit();
        }
        return id;
    }
}
