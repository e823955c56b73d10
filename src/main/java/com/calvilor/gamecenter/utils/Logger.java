/*
 * Forwards debug, info, verbose, warning and error messages to Android's log under one shared tag,
 * prefixing each with the caller's label and " : ".
 */
package com.calvilor.gamecenter.utils;

import android.util.Log;

public class Logger {
	private static final String TAG = "GameCenter";
	/**
	 * While this constant stays true every call logs; setting it false silences all five methods.
	 */
	private static final boolean LogFlag = true;

	/**
	 * String concatenation turns a null label or message into "null" rather than throwing.
	 */
	public static void d(String alt, String msg) {
        if (LogFlag)
            Log.d(TAG, alt + " : " + msg);
    }
    public static void i(String alt, String msg) {
        if (LogFlag)
            Log.i(TAG, alt + " : " + msg);
    }
    public static void v(String alt, String msg) {
        if (LogFlag)
            Log.v(TAG, alt + " : " + msg);
    }
    public static void w(String alt, String msg) {
        if (LogFlag)
            Log.w(TAG, alt + " : " + msg);
    }
    public static void e(String alt, String msg) {
        if (LogFlag)
            Log.e(TAG, alt + " : " + msg);
    }
}
