/*
 * Every message reaches android.util.Log under the AnalyticsAgent tag only after setDebug(true).
 * The flag is static and starts false, so one call switches logging for the whole process.
 */
package com.youku.analytics.common;

/**
 * android.util.Log under one tag, written only while debug mode is on.
 */
public class Log {
	private static final String TAG = "AnalyticsAgent";
	private static boolean isDebug = false;

	public static void setDebug(boolean debug) {
		isDebug = debug;
	}

	public static void d(String msg) {
		if (isDebug)
			android.util.Log.d(TAG, msg);
	}

	public static void i(String msg) {
		if (isDebug)
			android.util.Log.i(TAG, msg);
	}

	public static void e(String msg) {
		if (isDebug)
			android.util.Log.e(TAG, msg);
	}
}
