package com.baidu.yi.sdk.ubc.sysmetric.util;

import android.util.Log;

/**
 * Log output of the UBC system metrics (device, app and system facts the app reports).
 */
public class Logger {
    private static final String TAG = "UBCSysMetric";
    private static final boolean LogFlag = true;

    public static void d(String alt, String msg) {
        if (LogFlag)
            Log.d(TAG, alt + " : " + msg);
    }

    public static void w(String alt, String msg) {
        if (LogFlag)
            Log.w(TAG, alt + " : " + msg);
    }
}
