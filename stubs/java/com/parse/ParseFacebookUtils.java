// Stand-in for ParseFacebookUtils (not served here for parse-android 1.13.1): only the member this
// app calls. It signs in to the real Parse server anonymously instead of through Facebook.
package com.parse;

import android.app.Activity;

import java.util.Collection;

/**
 * Facebook sign-in for Parse users.
 */
public final class ParseFacebookUtils {

    private ParseFacebookUtils() {
    }

    /**
     * Signs in with ParseAnonymousUtils and hands the user (or the error) to the callback on the
     * main thread. No Facebook login screen is shown, so the permissions, activity and request code
     * are not used; the caller opens the Facebook Session itself afterwards.
     */
    public static void logIn(Collection<String> permissions, Activity activity, int requestCode,
            LogInCallback callback) {
        // The user is anonymous, so it carries no Facebook authData, unlike a real Facebook login.
        ParseAnonymousUtils.logIn(callback);
    }
}
