/*
 * Stand-in for StatSDKService of Baidu Mobile Statistics' multi-app SDK (mtjstatsdk), which no
 * registry serves: it accepts the calls and logs them, each under the app key it is given.
 */
package com.baidu.mtjstatsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class StatSDKService {

    private static final String TAG = "StatSDKService";

    public static void setAppChannel(Context context, String channel, boolean saveChannel, String appKey) {
        Log.d(TAG, "[" + appKey + "] channel=" + channel + " save=" + saveChannel);
    }

    public static void setAppVersionName(String versionName, String appKey) {
        Log.d(TAG, "[" + appKey + "] version=" + versionName);
    }

    public static void setLogSenderDelayed(int seconds, String appKey) {
        Log.d(TAG, "[" + appKey + "] send logs " + seconds + " s after start");
    }

    public static void onEvent(Context context, String eventId, String label, int count, String appKey) {
        Log.d(TAG, "[" + appKey + "] onEvent " + eventId + " label=" + label + " x" + count);
    }

    public static void onPageStart(Activity activity, String pageName, String appKey) {
        Log.d(TAG, "[" + appKey + "] onPageStart " + pageName + " in " + activity.getClass().getSimpleName());
    }

    public static void onPageEnd(Activity activity, String pageName, String appKey) {
        Log.d(TAG, "[" + appKey + "] onPageEnd " + pageName + " in " + activity.getClass().getSimpleName());
    }
}
