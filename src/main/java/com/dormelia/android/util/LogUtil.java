package com.dormelia.android.util;

import android.util.Log;

import com.dormelia.android.Config;

/**
 * Log output, written only while Config.DEBUG is on.
 */
public class LogUtil {

	private static final String TAG = "Dormelia";

	/**
	 * The one-argument forms use the shared tag "Dormelia". d and e always take a tag.
	 */
	public static void v(String msg) {
		v(TAG, msg);
	}

	public static void v(String tag, String msg) {
		if (Config.DEBUG) {
			// String.valueOf logs a null message as the text "null".
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (Config.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (Config.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (Config.DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
