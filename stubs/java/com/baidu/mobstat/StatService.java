/*
 * Stand-in for StatService of Baidu Mobile Statistics (mobstat), which no registry serves: it
 * accepts the calls and logs them; a page's time on screen is measured from onPageStart to onPageEnd.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Only logs each call and uploads nothing, unlike Baidu's SDK; onPageStart keeps a start time per
 * page name so onPageEnd can log the elapsed milliseconds.
 */
public class StatService {

    private static final String TAG = "StatService";
    private static final Map<String, Long> sPageStarts = new HashMap<>();

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getName());
    }

    public static void onResume(Fragment fragment) {
        Log.d(TAG, "onResume " + fragment.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getName());
    }

    public static void onPause(Fragment fragment) {
        Log.d(TAG, "onPause " + fragment.getClass().getName());
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "onEvent " + eventId + " label=" + label);
    }

    public static void onPageStart(Context context, String pageName) {
        synchronized (sPageStarts) {
            sPageStarts.put(pageName, SystemClock.elapsedRealtime());
        }
        Log.d(TAG, "onPageStart " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        Long start;
        synchronized (sPageStarts) {
            start = sPageStarts.remove(pageName);
        }
        if (start != null) {
            Log.d(TAG, "onPageEnd " + pageName + " after " + (SystemClock.elapsedRealtime() - start) + " ms");
        } else {
            Log.d(TAG, "onPageEnd " + pageName + " (not started)");
        }
    }
}
