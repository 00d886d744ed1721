/*
 * Writes debug messages to Android's log under one fixed tag.
 */
package com.prirovik.gbp.androidlib;

import android.util.Log;

public class Debug {

	private static final String TAG = "GBP";

	public static void log(String message) {
		Log.d(TAG, message);
	}
}
