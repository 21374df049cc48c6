// Stand-in for the Facebook Android SDK 3.x (not served here): only the members this app calls,
// backed by a local sign-in service with no network. A session opens at once for the local
// identity of the System properties "facebook.user.id" / "facebook.user.name" (see Request).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sign-in session. Opening needs no login screen: the session is OPENED at once and its
 * StatusCallback is then called on the main thread.
 */
public class Session {

    private static Session activeSession;

    private final Context context;
    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<String>();

    /** Told of the session's state once it has opened. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** What openForRead asks for. */
    public static class OpenRequest {
        private List<String> permissions = new ArrayList<String>();
        private StatusCallback callback;

        /** No login activity is started, so the activity is not kept. */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(String... permissions) {
            this.permissions = Arrays.asList(permissions);
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    /** Builds a closed session bound to a context. */
    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Session build() {
            return new Session(context);
        }
    }

    /** Extra permissions for an open session. */
    public static class NewPermissionsRequest {
        private final List<String> permissions;

        /** No login activity is started, so the activity is not kept. */
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        /** Photos are kept in a local folder that nobody else sees, so the audience is not kept. */
        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }
    }

    private Session(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Builds a session, makes it the active one and opens it. No token is ever cached, so without
     * the login UI nothing opens and null is returned.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        if (!allowLoginUI) {
            return null;
        }
        Session session = new Builder(activity).build();
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        // The previous session is just replaced; the SDK closes it first and broadcasts the
        // change.
        activeSession = session;
    }

    /**
     * Opens at once with the requested permissions ("public_profile" when none are asked for) and
     * posts the callback to the main thread.
     */
    public void openForRead(OpenRequest openRequest) {
        // Opening again is allowed here and resets the permissions; the SDK throws
        // UnsupportedOperationException for a session that is not in a CREATED state.
        permissions.clear();
        permissions.addAll(openRequest.permissions);
        if (permissions.isEmpty()) {
            permissions.add("public_profile");
        }
        state = SessionState.OPENED;
        final StatusCallback callback = openRequest.callback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, state, null);
                }
            });
        }
    }

    /**
     * Grants the permissions at once. The callback is not called again, so the caller's open
     * callback does not run twice.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        // No open-state check is made; the SDK throws UnsupportedOperationException for a session
        // that is not open.
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public SessionState getState() {
        return state;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    /** Application context the session was built with; Request keeps photos under its files dir. */
    Context getContext() {
        return context;
    }
}
