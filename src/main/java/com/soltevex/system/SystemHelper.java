/*
 * Small static checks and a broadcast helper over Android system services, each given the Context
 * to query.
 */
package com.soltevex.system;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

public class SystemHelper {

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like no network, so the method returns false
        // rather than throwing.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Sends the event as a local broadcast whose action is the event's name.
     */
    public static void triggerEvent(Context context, String event) {
        // Only receivers registered with LocalBroadcastManager in this process receive it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(event));
    }

    /**
     * True when Google Play services is installed on the device.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            // Only presence is checked: a missing package throws NameNotFoundException, and
            // neither version nor enabled state is looked at.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
