package com.calvilor.gamecenter.ubc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.baidu.yi.sdk.ubc.MetricBuilder;
import com.baidu.yi.sdk.ubc.UBCStatistic;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.Store;

import java.util.HashMap;

/**
 * The app's own UBC reports, beside the click/info/event metrics of StatisticsUtils: the app's
 * and the phone's facts (self info), how long each screen or page was shown, and the app lists
 * loaded. Each goes to the UBC SDK as a MetricBuilder (time, label, value, flag 1), with the uid
 * and channel StatisticsUtils passes.
 */
public class UBCHelper {
    private static final String TAG = UBCHelper.class.getSimpleName();

    // metric ids (StatisticsUtils has 1111 click, 1112 info, 1113 event); all in assets/ubcprofile.xml
    private static final int METRIC_SELF_INFO = 1114;
    private static final int METRIC_VIEW = 1115;
    private static final int METRIC_APP_LIST_REQ = 1116;

    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    private static UBCHelper mInstance;

    private final Context mContext;
    // view name -> when it was resumed (elapsed realtime)
    private final HashMap<String, Long> mResumeTimes = new HashMap<String, Long>();

    private UBCHelper(Context ctx) {
        mContext = ctx;
    }

    public static synchronized UBCHelper getInstance(Context ctx) {
        if (mInstance == null) {
            Context appCtx = ctx.getApplicationContext();
            mInstance = new UBCHelper(appCtx != null ? appCtx : ctx);
        }
        return mInstance;
    }

    /**
     * Reports the app's own info: label "package:versionName:versionCode:channel", value
     * "manufacturer:model:android release:sdk level:widthxheight:densityDpi:network".
     * With oncePerDay, nothing is sent when the last report (Store's submit time) is less than a day old.
     */
    public void submitSelfInfo(boolean oncePerDay) {
        long now = System.currentTimeMillis();
        long last = Store.getSubmitedTime(mContext);
        if (oncePerDay && last > 0 && last <= now && now - last < ONE_DAY) {
            Logger.d(TAG, "self info already submitted at " + last);
            return;
        }

        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(TAG, "no package info: " + e.getMessage());
        }
        String label = mContext.getPackageName() + ":" + versionName + ":" + versionCode + ":"
                + AppUtils.getAppChannel(mContext);

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        String value = Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.VERSION.RELEASE + ":"
                + Build.VERSION.SDK_INT + ":" + dm.widthPixels + "x" + dm.heightPixels + ":" + dm.densityDpi
                + ":" + (network != null && network.isConnected() ? network.getTypeName() : "none");

        submit(METRIC_SELF_INFO, label, value);
        Store.setSubmitedTime(mContext, now);
    }

    /**
     * Reports an app list loaded: label the list (1 recommended, 2 topic or category, 3 board or
     * ad wall), value the number of apps asked for.
     */
    public void submitAppListReqCount(int listType, int count) {
        submit(METRIC_APP_LIST_REQ, String.valueOf(listType), String.valueOf(count));
    }

    /**
     * Notes that a screen or page is shown.
     */
    public synchronized void viewOnResume(String viewName) {
        mResumeTimes.put(viewName, SystemClock.elapsedRealtime());
    }

    /**
     * Reports how long the screen or page was shown since viewOnResume: label its name, value
     * the seconds.
     */
    public void viewOnPause(String viewName) {
        Long resumed;
        synchronized (this) {
            resumed = mResumeTimes.remove(viewName);
        }
        if (resumed == null) {
            Logger.d(TAG, "viewOnPause without viewOnResume: " + viewName);
            return;
        }
        long seconds = (SystemClock.elapsedRealtime() - resumed) / 1000;
        submit(METRIC_VIEW, viewName, String.valueOf(seconds));
    }

    private void submit(int metricId, String label, String value) {
        Logger.d(TAG, "submit " + metricId + " " + label + " = " + value);
        MetricBuilder builder = new MetricBuilder(metricId, (int) (System.currentTimeMillis() / 1000), label,
                value, (short) 1);
        UBCStatistic.getInstance(mContext, AppUtils.getUid(mContext), AppUtils.getIntAppChannel(mContext))
                .submit(builder);
    }
}
