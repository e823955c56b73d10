package com.baidu.yi.sdk.ubc.util;

import android.util.Log;

/**
 * Log output of the UBC SDK: every line goes under one tag, prefixed with the class that logs it.
 */
public class Logger {
    private static final String TAG = "UBC";
    private static final boolean LogFlag = true;

    public static void d(String alt, String msg) {
        if (LogFlag)
            Log.d(TAG, alt + " : " + msg);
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
