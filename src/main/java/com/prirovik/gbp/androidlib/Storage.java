/*
 * Reads and writes int and string values in one private SharedPreferences file, reached through
 * Main's context. A missing key returns the caller's default, and readGlobalData reads that same
 * file.
 */
package com.prirovik.gbp.androidlib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept across restarts in the app's SharedPreferences; Main.init must have run first.
 */
public class Storage {

	private static final String PREFERENCES = "gbp_data";

	private static SharedPreferences preferences() {
		return Main.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static int readData(String key, int defaultValue) {
		return preferences().getInt(key, defaultValue);
	}

	public static void saveData(String key, int value) {
		// apply writes to disk in the background; a read straight after still sees the new value
		// in memory.
		preferences().edit().putInt(key, value).apply();
	}

	public static String readData(String key, String defaultValue) {
		return preferences().getString(key, defaultValue);
	}

	public static void saveData(String key, String value) {
		preferences().edit().putString(key, value).apply();
	}

	public static String readGlobalData(String key, String defaultValue) {
		return readData(key, defaultValue);
	}
}
