/*
 * Static helpers: isOnline reports whether any network is connected, and triggerEvent sends a
 * broadcast inside the app process with the event type as action and an optional string extra.
 */
package com.velrero.ecardflow.system;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velrero.ecardflow.Application;

public class SystemHelper {

    private final static String TAG = SystemHelper.class.getName();

    public static boolean isOnline() {

        try {
            ConnectivityManager cm = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            // Returns true on the first connected network; no networks, or any exception such as a
            // null service, gives false.
            for (NetworkInfo ni : netInfo) {
                if (ni.isConnected())
                    return true;
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
            return false;
        }
        return false;
    }

    public static void triggerEvent(String type) {

        triggerEvent(type, null);

    }

    /**
     * Helper function to broadcast events
     * @param type type of event to broadcast.
     * @param message extra information sent to the event.
     */
    public static void triggerEvent(String type, String message) {
        com.soltevex.logger.Log.d(TAG, "Init -> triggerEvent");
        // Only checked when assertions are enabled; otherwise a null type reaches the Intent
        // constructor.
        assert (type != null);
        Intent intent = new Intent(type);

        if (null != message)
            intent.putExtra("EVENT_OFF_LINE_EXTRA", message);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(intent);
    }
}
