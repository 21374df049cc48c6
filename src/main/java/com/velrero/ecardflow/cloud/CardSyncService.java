/*
 * Creates one CardSyncAdapter when the service starts and returns its binder to the sync framework
 * on every bind.
 */
package com.velrero.ecardflow.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync framework the binder of CardSyncAdapter for the card provider's authority and
 * the "ecardflow.com" account (res/xml/syncadapter.xml).
 */
public class CardSyncService extends Service {

	private CardSyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context outlives the service; true lets the adapter mark the account
		// syncable itself when the framework sends an initialize request.
		syncAdapter = new CardSyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
