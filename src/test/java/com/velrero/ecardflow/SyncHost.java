/*
 * Requests are kept in one static list, shared by all threads and tied to the application that
 * made them. A change of application, as in a new test, drops the entries left by the one before.
 * Each entry is an Object[] of account, authority and a copy of the extras. runRequested takes
 * entries from the front, so syncs requested while another sync runs are also run in the same
 * call.
 */
package com.velrero.ecardflow;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's sync manager in tests (use with @Config(shadows = SyncHost.class)): keeps every
 * ContentResolver.requestSync in order, where Robolectric keeps only the last one, and
 * runRequested() hands each to the sync adapter the manifest registers for that authority and
 * account type, as the system does: it binds that service, starts the sync on the adapter's
 * binder and waits until the adapter reports it finished.
 */
@Implements(ContentResolver.class)
public class SyncHost extends ShadowContentResolver {

    /**
     * The namespace of the android: attributes read from the sync-adapter XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Guarded by synchronizing on the list itself, since syncs may be requested from threads other
     * than the test's.
     */
    private static final List<Object[]> requests = new ArrayList<>();
    /**
     * The application whose requests the list holds; a different current application means the
     * entries are stale.
     */
    private static Application owner;

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        // Keeps Robolectric's own record of the request, so its checks of the last sync still
        // work.
        ShadowContentResolver.requestSync(account, authority, extras);
        synchronized (requests) {
            // A new test's application starts with no requests.
            if (owner != RuntimeEnvironment.getApplication()) {
                requests.clear();
                owner = RuntimeEnvironment.getApplication();
            }
            // Copies the extras, so later changes to the caller's Bundle do not alter the recorded
            // request.
            requests.add(new Object[]{account, authority, new Bundle(extras)});
        }
    }

    /** The SYNC_TYPE of each sync requested and not yet run, in order. */
    public static List<Integer> requestedTypes() {
        List<Integer> types = new ArrayList<>();
        synchronized (requests) {
            // A list left over from another application reads as empty.
            if (owner == RuntimeEnvironment.getApplication())
                for (Object[] request : requests)
                    types.add(((Bundle) request[2]).getInt("SYNC_TYPE", 0));
        }
        return types;
    }

    /** Runs the syncs requested so far, one after another. */
    public static void runRequested() throws Exception {
        while (true) {
            Object[] request;
            synchronized (requests) {
                if (owner != RuntimeEnvironment.getApplication() || requests.isEmpty())
                    return;
                // The request is removed under the lock but run outside it, so a sync that
                // requests another can add to the list without blocking.
                request = requests.remove(0);
            }
            run((Account) request[0], (String) request[1], (Bundle) request[2]);
        }
    }

    private static void run(Account account, String authority, Bundle extras) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        // Matches the services that declare the sync-adapter action, limited to the app's own
        // package.
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        for (ResolveInfo info : packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(packageManager, "android.content.SyncAdapter");
            while (xml.next() != XmlPullParser.START_TAG) ;
            // Both the authority and the account type must match; otherwise the next service is
            // tried.
            if (!authority.equals(xml.getAttributeValue(ANDROID, "contentAuthority"))
                    || !account.type.equals(xml.getAttributeValue(ANDROID, "accountType")))
                continue;

            Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent)
                    .create().get();
            // The binder the service returns is wrapped as an ISyncAdapter, so the sync starts the
            // way the system would start it.
            ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(intent));
            SyncResult[] result = new SyncResult[1];
            ISyncContext syncContext = new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult syncResult) {
                    result[0] = syncResult;
                }
            };
            // Only the system may start a sync.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            try {
                adapter.startSync(syncContext, authority, account, extras);
            } finally {
                // Resetting in finally keeps later binder calls from appearing to come from the
                // system, even if startSync throws.
                ShadowBinder.reset();
            }
            // The sync may finish on another thread after startSync returns, so the wait ends only
            // when onFinished has stored a result.
            Host.waitFor(() -> result[0] != null);
            // Only the first matching adapter runs.
            return;
        }
        throw new AssertionError("No sync adapter for " + authority + " and " + account.type);
    }
}
