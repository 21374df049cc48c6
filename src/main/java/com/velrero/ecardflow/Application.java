/*
 * Sets up state for the whole process when it starts. onCreate stores the instance, creates the
 * key-value storage, configures Parse from string resources, saves the screen size and loads
 * fonts. Other code reaches these through getInstance and getLocalStorage, which hold values only
 * after onCreate has run. requestSync and isAnyUserAuthenticated read the current Parse user each
 * time, so their results follow sign-in and sign-out.
 */
package com.velrero.ecardflow;

import android.content.ContentResolver;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.parse.Parse;
import com.parse.ParseUser;
import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.cloud.CardSyncAdapter;
import com.velrero.ecardflow.cloud.KeyValueStorage;
import com.velrero.ecardflow.cloud.Schema;
import com.velrero.ecardflow.cloud.Util;
import com.velrero.ecardflow.system.FontManager;

/**
 * The app's process: connects Parse with the settings in res/values/settings.xml, opens the local
 * storage and prepares what the screens read at start-up.
 */
public class Application extends android.app.Application {

    private static final String TAG = Application.class.getName();
    /**
     * Set in onCreate; it stays null until the platform has created the application.
     */
    private static Application instance;
    private IStorage localStorage;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The storage is created first because the metrics save below writes to it.
        localStorage = new KeyValueStorage(this);

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        // CardMakerHelper draws the card images at the screen's size.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Width comes first, then height, both in pixels, so a 1080×1920 screen stores {1080,
        // 1920}.
        localStorage.save("DISPLAY_METRICS", new Integer[]{metrics.widthPixels, metrics.heightPixels});

        FontManager.initializeSystemFonts();
        Log.d(TAG, "Application started");
    }

    public IStorage getLocalStorage() {
        return localStorage;
    }

    /**
     * Asks the sync adapter for a sync of the given type for the current user.
     */
    public void requestSync(int syncType) {
        Bundle extras = new Bundle();
        extras.putInt(CardSyncAdapter.SYNC_TYPE, syncType);
        ParseUser user = ParseUser.getCurrentUser();
        // With no signed-in user the key is null, so the sync runs without a user id.
        extras.putString("USER_KEY", user != null ? user.getObjectId() : null);
        // Manual makes the framework ignore the account's sync settings and backoff, and expedited
        // moves the request ahead of queued syncs.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(Util.getAccount(this), Schema.Card.AUTHORITY, extras);
    }

    public boolean isAnyUserAuthenticated() {
        ParseUser user = ParseUser.getCurrentUser();
        // A cached user that is not authenticated counts as not signed in.
        return user != null && user.isAuthenticated();
    }
}
