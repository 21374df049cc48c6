/*
 * A static on/off switch and thin wrappers over android.util.Log, all under one tag.
 */
package com.prilarex.aprilbrothersdk.utils;

import android.util.Log;

/**
 * Logging of the beacon SDK: debug lines only once enabled, errors always.
 */
public class AprilL {

	private static final String TAG = "AprilSDK";

	/**
	 * volatile, so a change made on one thread is seen by other threads at once.
	 */
	private static volatile boolean debug;

	public static void enableDebugLogging(boolean enable) {
		debug = enable;
	}

	public static void d(String msg) {
		if (debug) {
			Log.d(TAG, msg);
		}
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
