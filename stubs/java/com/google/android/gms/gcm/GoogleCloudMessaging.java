// Stand-in for Google Play services GCM (not served here): only the members this app calls. No
// network: register hands out a random registration id, kept per install in the
// SharedPreferences "gcm".
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * GCM client: device registration and the type of received messages.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String PREFERENCES = "gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // Gives a new object on each call, where the library keeps one shared instance; the stored
        // id makes all of them agree.
        return new GoogleCloudMessaging(context);
    }

    /** The intent's "message_type" extra; a plain message when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Returns this install's registration id, made on the first call. Blocking, like the real
     * call; throws IOException("SERVICE_NOT_AVAILABLE") when the id cannot be stored.
     */
    public String register(String... senderIds) throws IOException {
        // The sender ids are ignored, so one id serves every sender.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String registrationId = preferences.getString(KEY_REGISTRATION_ID, null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            if (!preferences.edit().putString(KEY_REGISTRATION_ID, registrationId).commit()) {
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
        }
        return registrationId;
    }
}
