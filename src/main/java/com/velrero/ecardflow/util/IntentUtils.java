/*
 * Each method wraps one value in an implicit intent and starts it from the given activity. None
 * checks for a handler, so with no matching app installed startActivity throws
 * ActivityNotFoundException to the caller.
 */
package com.velrero.ecardflow.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens another app on a card's contact data: maps, dialer, mail or browser.
 */
public class IntentUtils {

    /** Shows the address in a maps app. */
    public static void MapTo(Activity activity, String address) {
        // Uri.encode keeps commas, spaces and ampersands in the address from breaking the geo
        // query; for example "A St, 5" becomes "A%20St%2C%205".
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
    }

    /** Opens the dialer with the number filled in; the user places the call. */
    public static void CallTo(Activity activity, String phone) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))));
    }

    /** Starts a new mail to the address. */
    public static void EmailTo(Activity activity, String email) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)));
    }

    /** Opens the page in a browser; "http://" is added when the url has no scheme. */
    public static void BrowseTo(Activity activity, String url) {
        String address = url.trim();
        if (!address.contains("://")) {
            address = "http://" + address;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
    }
}
