package com.lorlerex.otetvgrhd;

import android.util.Log;

public final class DebugHelper {
	public static final String TAG = "OTETV_Tablet";

	// Set this flag to false to disable logs in the app
	public static boolean debug = true;

	public static void setDebug(boolean state) {
		debug = state;
	}

	public static void d(String msg) {
		if (debug) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * msg is a String.format pattern, so a literal percent sign must be written as %%.
	 */
	public static void d(String msg, Object... args) {
		if (debug) {
			Log.d(TAG, String.format(msg, args));
		}
	}
}
