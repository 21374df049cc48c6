/*
 * Opens a Facebook SDK Session for reading, then asks for publish permissions. openActiveSession
 * opens it only when a cached token was loaded or login UI is allowed; otherwise it returns null
 * and leaves the active session as it was. checkRequiredAuthorization then asks an open session
 * for publish permissions if publish_stream is missing.
 */
package com.velrero.ecardflow.helper;

import android.app.Activity;

import com.soltevex.logger.Log;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

public class FacebookHelper {
	
	private static final String TAG = FacebookHelper.class.getName();
	
	/**
	 * Permissions requested when the session is opened for read.
	 */
	private static final String[] PERMISSIONS = {
		"publish_stream", "read_stream",
		"offline_access", "email"};
	
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback) {
		Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(PERMISSIONS).setCallback(callback);
		Session session = new Session.Builder(activity).build();
		
		// A loaded cached token lets the session open without UI. With no token and allowLoginUI
		// false, nothing is opened.
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
			Session.setActiveSession(session);
			session.openForRead(openRequest);
			return session;
		}
		return null;
	}
	
	public static void checkRequiredAuthorization(Activity activity, Session session) {
		if(session.isOpened()){
			Log.d(TAG, "Session is open...");
			List<String> permissions = session.getPermissions();
			// Only publish_stream is checked; the other requested permissions are not.
			if(!permissions.contains("publish_stream")){
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, 
						Arrays.asList("publish_actions","publish_stream", "manage_pages", "email")).setDefaultAudience(SessionDefaultAudience.FRIENDS);
				session.requestNewPublishPermissions(newPermissionsRequest);
			}
		}else{
			Log.d(TAG, "Session is not opened");
		}
	}

}
