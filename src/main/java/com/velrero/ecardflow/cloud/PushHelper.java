/*
 * Sends Parse push notifications that ask Android devices to refresh one card, identified by its
 * objectId. Each send method checks connectivity, builds an Installation query for the target
 * devices, sets a 30-day expiry and a JSON payload, and sends in the background. The one-argument
 * overloads pass a null listener. The boolean result only says whether the push was handed to
 * Parse. The outcome of the send reaches the optional OnPushSentListener from the send callback.
 */
package com.velrero.ecardflow.cloud;

import com.soltevex.logger.Log;
import com.velrero.ecardflow.system.SystemHelper;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SendCallback;

import org.json.JSONObject;

public class PushHelper {

	private static final String	TAG	= PushHelper.class.getName();

	/**
	 * Same as the two-argument form with no listener, so the outcome of the send is only logged.
	 */
	public static final boolean sendPushUpdateSentCard(String cardKey) {
		return PushHelper.sendPushUpdateSentCard(cardKey, null);
	}

	public static final boolean sendPushUpdateSentCard(final String cardKey,
			final OnPushSentListener onPushSentListener) {
		boolean result = true;
		try {
			if (SystemHelper.isOnline()) {
				// 2592000 seconds is 30 × 86400, so an undelivered push expires after thirty days.
				long monthInterval = 2592000;
				ParseQuery<ParseObject> cardQuery = new ParseQuery<ParseObject>("Card");
				cardQuery.whereEqualTo("objectId", cardKey);

				// Find devices associated with these users
				ParseQuery<ParseObject> activityQuery = new ParseQuery<ParseObject>("Activity");
				// Matches activities whose content points to the Card with this objectId.
				activityQuery.whereMatchesQuery("content", cardQuery);

				ParseQuery<ParseInstallation> pushToOtherQuery = ParseInstallation.getQuery();
				// Keeps installations whose user equals the toUser of any such activity, so the
				// push goes to the receivers of this card rather than to the current user.
				pushToOtherQuery.whereMatchesKeyInQuery("user", "toUser", activityQuery);
				pushToOtherQuery.whereEqualTo("deviceType", "android");
				// Send push notification to query
				ParsePush push = new ParsePush();
				push.setQuery(pushToOtherQuery); // Set our Installation query
				push.setExpirationTimeInterval(monthInterval);
				String rawJSON = "{\"action\": \"com.ecardflow.system.UPDATE_STATUS\",\"sync\": \"%d\",\"objectId\": \"%s\"}";
				// With cardKey "abc" the payload becomes {"action":
				// "com.ecardflow.system.UPDATE_STATUS","sync": "2","objectId": "abc"}, where sync
				// is a quoted string, not a number. A cardKey that breaks the JSON makes the
				// constructor throw, which is caught below and returns false.
				push.setData(new JSONObject(String.format(rawJSON, 2, cardKey)));
				push.sendInBackground(new SendCallback() {

					@Override
					public void done(ParseException e) {
						// A listener gets exactly one call: onFailure when the send failed,
						// onSuccess otherwise.
						if (e != null) {
							Log.e(TAG, e.getMessage(), e);
							if (onPushSentListener != null) {
								onPushSentListener.onFailure();
								return;
							}
						}
						if (onPushSentListener != null) {
							onPushSentListener.onSuccess();
						}
						Log.d(TAG, "Push sent!!");
					}
				});
			} else {
				// Offline means nothing is queued and no listener is called.
				result = false;
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			result = false;
		}
		return result;
	}

	public static final boolean sendPushUpdateMeCard(String cardKey) {
		return PushHelper.sendPushUpdateMeCard(cardKey, null);
	}

	public static final boolean sendPushUpdateMeCard(String cardKey,
			final OnPushSentListener onPushSentListener) {
		boolean result = true;
		try {
			if (SystemHelper.isOnline()) {
				long monthInterval = 2592000;
				ParseQuery<ParseObject> cardQuery = new ParseQuery<ParseObject>("Card");
				cardQuery.whereEqualTo("objectId", cardKey);

				// Find devices associated with the current user
				ParseQuery<ParseInstallation> pushToMeDevicesQuery = ParseInstallation
						.getQuery();
				// Targets only the Android installations linked to the signed-in user, so that
				// user's own devices refresh their copy of the card.
				pushToMeDevicesQuery.whereEqualTo("user", ParseUser.getCurrentUser());
				pushToMeDevicesQuery.whereEqualTo("deviceType", "android");

				// Send push notification to query
				ParsePush push = new ParsePush();
				push.setQuery(pushToMeDevicesQuery); // Set our Installation query
				push.setExpirationTimeInterval(monthInterval);
				String rawJSON = "{\"action\": \"com.ecardflow.system.UPDATE_STATUS\",\"sync\": \"%d\",\"objectId\": \"%s\"}";
				push.setData(new JSONObject(String.format(rawJSON, 2, cardKey)));
				push.sendInBackground(new SendCallback() {

					@Override
					public void done(ParseException e) {
						if (e != null) {
							Log.e(TAG, e.getMessage(), e);
							if (onPushSentListener != null) {
								onPushSentListener.onFailure();
								return;
							}
						}
						if (onPushSentListener != null) {
							onPushSentListener.onSuccess();
						}
						Log.d(TAG, "Push sent!!");
					}
				});

			} else {
				result = false;
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			result = false;
		}
		return result;
	}

	/**
	 * Called from the Parse send callback. It is not called when the method returns false because
	 * the device was offline.
	 */
	public interface OnPushSentListener {
		public abstract void onSuccess();

		public abstract void onFailure();
	}
}
