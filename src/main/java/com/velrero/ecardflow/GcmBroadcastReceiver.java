/*
 * Pairs each push delivery with its own wake lock. onReceive acquires a lock, stores it under a
 * new integer id in a static map and forwards the intent to GcmIntentService with that id as an
 * extra. completeWakefulIntent looks the id up, releases the lock and removes the entry. The id
 * counter and the map are shared by all calls and guarded by the map's monitor.
 */
package com.velrero.ecardflow;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives the push intent and hands it to GcmIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "com.velrero.ecardflow.WAKE_LOCK_ID";
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
    /**
     * Ids start at 1 because 0 is what completeWakefulIntent reads when the extra is missing, so 0
     * never matches a lock.
     */
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GcmBroadcastReceiver.class.getName());
        // With reference counting off, a single release ends the lock, however many times it was
        // acquired.
        wakeLock.setReferenceCounted(false);
        int id;
        synchronized (wakeLocks) {
            id = nextId++;
            wakeLocks.put(id, wakeLock);
        }
        // The 60 000 ms timeout lets the lock go even if the service never completes the intent;
        // the map entry stays until completeWakefulIntent runs.
        wakeLock.acquire(60 * 1000);
        // Copies the push intent with its extras, points it at the service and adds the lock id.
        Intent service = new Intent(intent)
                .setComponent(new ComponentName(context, GcmIntentService.class))
                .putExtra(EXTRA_WAKE_LOCK_ID, id);
        context.startService(service);
        // Reports the push as handled in the ordered broadcast's result.
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Ends the wake lock taken for the intent; false when the intent came with none.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        // A missing extra gives 0, which never maps to a lock, so the method returns false.
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock == null)
                return false;
            wakeLock.release();
            wakeLocks.remove(id);
            return true;
        }
    }
}
