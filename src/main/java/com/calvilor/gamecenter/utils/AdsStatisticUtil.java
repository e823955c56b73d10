package com.calvilor.gamecenter.utils;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobstat.StatService;
import com.baidu.mtjstatsdk.StatSDKService;
import com.baidu.yi.sdk.ubc.MetricBuilder;
import com.baidu.yi.sdk.ubc.UBCStatistic;
import com.calvilor.gamecenter.model.AppItemInfo;

/**
 * Process-wide singleton that sends app and view events to both the UBC and MTJ statistics
 * services.
 */
public class AdsStatisticUtil {
    private static final String APP_MTJ_KEY = "YOUR_MTJ_APP_KEY";

    private static boolean MTJ_UBC_SUPPORTED = true;
    public static final int APP_ACTION_DOWNLOAD_START = 0;
    public static final int APP_ACTION_DOWNLOAD_SUCCESS = 1;
    public static final int APP_ACTION_DOWNLOAD_CANCEL = 2;
    public static final int APP_ACTION_DOWNLOAD_FAIL = 3;
    public static final int APP_ACTION_INSTALL_SUCCESS = 4;

    public static final int CLICK_POP_AD_CANCEL = 0;
    public static final int CLICK_VIEW_VISIVLE = 1;
    public static final int CLICK_VIEW_INVISIVLE = 2;

    public static int VIEW_TYPE_TAB = 0;
    public static int VIEW_TYPE_POP_AD = 1;

    private static final String VERSION = "1.0.1_fontcon";
    public static final int ADS_APP_ID = 53248;

    private static final int METRIC_ID_EVENT = 1000;
    private static final int METRIC_ID_CLICK = 1001;

    private static AdsStatisticUtil mInstance;

    public static final String TAG = "StatisticUtil";
    private Context mContext;

    private void loadConfig() {
        try {
            AppUtils.getAppChannel(mContext);
        } catch (Exception e) {
            Logger.w(TAG, "Exception:" + e.getMessage());
        }
    }

    private AdsStatisticUtil(Context ctx) {
        // Only the application context is kept, so the singleton does not hold on to the calling
        // Activity.
        mContext = ctx.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls build a single instance. The context is checked only
     * on first creation; later calls ignore it.
     */
    public static synchronized AdsStatisticUtil getInstance(Context ctx) {
        if (mInstance == null) {
            if (ctx == null) {
                throw new IllegalArgumentException("context is null!");
            }
            mInstance = new AdsStatisticUtil(ctx);
        }

        return mInstance;
    }

    /**
     * Any action outside 0..4 maps to an empty event key.
     */
    private String getMtjKey(int action) {
        return (action == APP_ACTION_DOWNLOAD_START ? "download_start"
                : action == APP_ACTION_DOWNLOAD_SUCCESS ? "download_success"
                : action == APP_ACTION_DOWNLOAD_CANCEL ? "download_cancel"
                : action == APP_ACTION_DOWNLOAD_FAIL ? "download_fail"
                : action == APP_ACTION_INSTALL_SUCCESS ? "install_success" : "");
    }

    public void submitPopAdClose(String pkg, String appName) {
        Logger.d(TAG, "submitPopAdClose, pkg:" + pkg + ", appName:" + appName);

        ubcSubmitEvent(METRIC_ID_CLICK, CLICK_POP_AD_CANCEL, pkg, appName);
    }

    /**
     * The page names must match between start and end for MTJ to pair them, e.g. pos 2 gives
     * "tab2". When hidden, every viewType other than VIEW_TYPE_POP_AD ends "tab" + pos, but when
     * visible only VIEW_TYPE_TAB starts it.
     */
    public void onViewState(Activity activity, int viewType, int pos, boolean isVisible) {
        Logger.d(TAG, "onViewState, viewType:" + viewType + ", pos:" + pos + ", isVisible:" + isVisible);
        if (isVisible) {
            if (viewType == VIEW_TYPE_POP_AD) {
                StatSDKService.onPageStart(activity, "pop_ad", APP_MTJ_KEY);
            } else if (viewType == VIEW_TYPE_TAB) {
                StatSDKService.onPageStart(activity, "tab" + pos, APP_MTJ_KEY);
            }
            // viewType becomes the label and pos the extra info, both as strings.
            ubcSubmitEvent(METRIC_ID_CLICK, CLICK_VIEW_VISIVLE, "" + viewType, "" + pos);
        } else {
            if (viewType == VIEW_TYPE_POP_AD) {
                StatSDKService.onPageEnd(activity, "pop_ad", APP_MTJ_KEY);
            } else {
                StatSDKService.onPageEnd(activity, "tab" + pos, APP_MTJ_KEY);
            }
            ubcSubmitEvent(METRIC_ID_CLICK, CLICK_VIEW_INVISIVLE, "" + viewType, "" + pos);
        }
    }

    public void submitAppDownloadStart(AppItemInfo appInfo) {
        doAppStateSubmit(APP_ACTION_DOWNLOAD_START, appInfo.getCateid(), appInfo.getPackageName(),
                appInfo.getSname(), 0, 0, 0, "");
    }

    public void submitAppDownloadSuccess(AppItemInfo appInfo) {
        doAppStateSubmit(APP_ACTION_DOWNLOAD_SUCCESS, appInfo.getCateid(), appInfo.getPackageName(),
                appInfo.getSname(), 0, 0, 0, "");
    }

    /**
     * The name-only overload sends an empty app id and package.
     */
    public void submitAppDownloadSuccess(String name) {
        doAppStateSubmit(APP_ACTION_DOWNLOAD_SUCCESS, "", "", name, 0, 0, 0, "");
    }

    public void submitAppDownloadFail(AppItemInfo appInfo, int errorCode) {
        doAppStateSubmitWithErrorCode(APP_ACTION_DOWNLOAD_FAIL, appInfo.getCateid(), appInfo.getPackageName(),
                appInfo.getSname(), 0, 0, 0, "", errorCode);
    }

    public void submitAppDownloadCancel(AppItemInfo appInfo) {
        doAppStateSubmit(APP_ACTION_DOWNLOAD_CANCEL, appInfo.getCateid(), appInfo.getPackageName(),
                appInfo.getSname(), 0, 0, 0, "");
    }

    public void submitAppInstallSuccess(AppItemInfo appInfo) {
        doAppStateSubmit(APP_ACTION_INSTALL_SUCCESS, appInfo.getCateid(), appInfo.getPackageName(),
                appInfo.getSname(), 0, 0, 0, "");
    }

    /**
     * yid is sent in the app id slot, with an empty app name.
     */
    public void submitAppInstallSuccess(String pkg, String yid) {
        doAppStateSubmit(APP_ACTION_INSTALL_SUCCESS, yid, pkg, "", 0, 0, 0, "");
    }

    private void doAppStateSubmitWithErrorCode(int action, String appId, String pkgName, String appName,
            int viewType, int viewPos, int position, String activityId, int errorCode) {
        Logger.d(TAG, "doAppStateSubmit, action:" + action + ", appId:" + appId + ", pkgName:" + pkgName
                + ", appName:" + appName + ", viewType:" + viewType + ", viewPos:" + viewPos
                + ", position:" + position + ", activityId:" + activityId + ", errorCode:" + errorCode);

        // Extra info joins the fields with colons. For example, pkg "a.b", name "X", zeros, empty
        // activityId and errorCode 5 give "a.b:X:0:0:0::5".
        ubcSubmitEvent(METRIC_ID_EVENT, action, appId, pkgName + ":" + appName + ":"
                + viewType + ":" + viewPos + ":" + position + ":" + activityId + ":" + errorCode);
        // The MTJ label carries the error code here, not the app name.
        StatService.onEvent(mContext, getMtjKey(action), "" + errorCode);
    }

    private void doAppStateSubmit(int action, String appId, String pkgName, String appName, int viewType,
            int viewPos, int position, String activityId) {
        Logger.d(TAG, "doAppStateSubmit, action:" + action + ", appId:" + appId + ", pkgName:" + pkgName
                + ", appName:" + appName + ", viewType:" + viewType + ", viewPos:" + viewPos
                + ", position:" + position + ", activityId:" + activityId);

        ubcSubmitEvent(METRIC_ID_EVENT, action, appId, pkgName + ":" + appName + ":"
                + viewType + ":" + viewPos + ":" + position + ":" + activityId + ":");
        StatService.onEvent(mContext, getMtjKey(action), appName);
    }

    private void ubcSubmitEvent(int metridId, int eventId, String label, String extraInfo) {
        // The timestamp is whole seconds since the epoch, truncated to int. The event name is
        // "eventId:label", e.g. action 1 with app id "7" gives "1:7".
        MetricBuilder builder = new MetricBuilder(metridId, (int) (System.currentTimeMillis() / 1000),
                String.valueOf(eventId) + ":" + label, extraInfo, (short) 1);
        UBCStatistic.getInstance(mContext).submit(builder);
    }
}
