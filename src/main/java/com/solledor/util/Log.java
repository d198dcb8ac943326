/*
 * Wraps android.util.Log so that every message carries one fixed tag. A null message or throwable
 * is skipped, and -1 is returned instead of the logged byte count.
 */
package com.solledor.util;

import com.solledor.net.TrackingRestClient;

public class Log {

	static final String TAG = "SolleDor";

	public static int e(String msg) {
		return msg == null ? -1 : android.util.Log.e(TAG, msg);
	}

	public static int d(String msg) {
		return msg == null ? -1 : android.util.Log.d(TAG, msg);
	}

	public static int i(String msg) {
		return msg == null ? -1 : android.util.Log.i(TAG, msg);
	}

	public static int v(String msg) {
		return msg == null ? -1 : android.util.Log.v(TAG, msg);
	}

	public static int w(String msg) {
		return msg == null ? -1 : android.util.Log.w(TAG, msg);
	}

	public static int w(Throwable tr) {
		return tr == null ? -1 : android.util.Log.w(TAG, tr);
	}

	public static int track(Throwable tr) {
		// The tracking client is called before the null check, so it receives the throwable even
		// when it is null.
		new TrackingRestClient().track_android_exception(tr);
		return tr == null ? -1 : android.util.Log.w(TAG, tr);
	}
}
