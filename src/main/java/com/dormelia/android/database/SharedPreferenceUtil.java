package com.dormelia.android.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All settings of the app in one preferences file.
 */
public class SharedPreferenceUtil {

	private static final String PREFS_NAME = "dormelia";

	private static SharedPreferenceUtil instance;
	private final Context appContext;
	private SharedPreferences sp;

	private SharedPreferenceUtil(Context appContext) {
		this.appContext = appContext;
		sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * One instance per application object (a test may start a new application each time).
	 */
	public static synchronized SharedPreferenceUtil getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// Compared by identity: a different application object gets a new instance reading the
		// same file.
		if (instance == null || instance.appContext != appContext) {
			instance = new SharedPreferenceUtil(appContext);
		}
		return instance;
	}

	/**
	 * Returns null for a key that was never saved.
	 */
	public String getString(String key) {
		return sp.getString(key, null);
	}

	public boolean getBoolean(String key) {
		// An unsaved key reads as false, the same as a saved false; getLong likewise gives 0.
		return sp.getBoolean(key, false);
	}

	public long getLong(String key) {
		return sp.getLong(key, 0);
	}

	public void putString(String key, String value) {
		// commit() writes before it returns and blocks the calling thread, so a read right after
		// sees the value.
		sp.edit().putString(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public void putLong(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}
}
