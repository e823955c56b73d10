/*
 * Sends every log call through android.util.Log under one shared tag, prefixing each message with
 * the caller's own tag and " : ", so all output from the package can be filtered together.
 */
package com.calvilor.appdeliversdk.web.internal.util;

import android.util.Log;

public class Logger {
	private static String TAG = "AppDeliveryWeb";
	private static boolean DEBUG = true;

	public static void d(String alt, String msg) {
		// DEBUG is true, so messages are written whatever isLoggable says. Each level, including
		// warnings and errors, checks only the DEBUG level of the shared tag.
		if (DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, alt + " : " + msg);
		}
	}

	public static void i(String alt, String msg) {
		if (DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
			Log.i(TAG, alt + " : " + msg);
		}
	}

	public static void v(String alt, String msg) {
		if (DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
			Log.v(TAG, alt + " : " + msg);
		}
	}

	public static void w(String alt, String msg) {
		if (DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
			Log.w(TAG, alt + " : " + msg);
		}
	}

	public static void e(String alt, String msg) {
		if (DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
			Log.e(TAG, alt + " : " + msg);
		}
	}

	public static void e(String alt, String msg, Throwable t) {
		if (DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
			Log.e(TAG, alt + " : " + msg, t);
		}
	}
}
