/*
 * Sends debug messages to the Android log under one tag; a null message logs as "null".
 */
package com.zalriza.android.helpers;

import android.util.Log;

public class Debug {
	public static final String TAG = "SongsForKids";

	public static void log(String message) {
		Log.d(TAG, "" + message);
	}
}
