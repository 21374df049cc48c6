/*
 * A process-wide singleton that asks GoogleCloudMessaging for a registration id and turns an
 * IOException into a returned error string instead of an exception.
 */
package com.soltevex.push;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.soltevex.Constants;
import com.soltevex.logger.Log;

import java.io.IOException;

/**
 * Registers this device with GCM under Constants.GCM_SENDER_ID.
 */
public class PushManager {
    private static final String TAG = PushManager.class.getName();

    private static PushManager instance;

    private final Context context;

    private PushManager(Context context) {
        // Holding the application context when there is one keeps the singleton from retaining the
        // Activity or Service passed in.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first call's context is used; contexts passed on later calls are ignored.
     */
    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager(context);
        }
        return instance;
    }

    /**
     * Blocking, so it must run off the main thread.
     *
     * @return the registration id, or "ERROR: " plus the reason when GCM cannot register
     */
    public String register() {
        try {
            String regId = GoogleCloudMessaging.getInstance(context).register(Constants.GCM_SENDER_ID);
            Log.d(TAG, "Registered with GCM");
            return regId;
        } catch (IOException ex) {
            Log.e(TAG, "GCM register failed: " + ex.getMessage(), ex);
            // Callers can tell failure from success only by this prefix.
            return "ERROR: " + ex.getMessage();
        }
    }
}
