package com.calvilor.appdeliversdk.web.internal.util;

import android.content.Context;

import com.baidu.mtjstatsdk.StatSDKService;
import com.baidu.yi.sdk.ubc.MetricBuilder;
import com.baidu.yi.sdk.ubc.UBCStatistic;

public class StatisticUtil {

	public static final String TAG = "StatisticUtil";
	
	private static final String VERSION = "1.0.0";
	
	private static final String APP_MTJ_KEY = "YOUR_MTJ_APP_KEY";
	
	private static boolean MTJ_UBC_SUPPORTED = true;
	private static StatisticUtil mInstance;

	public static final int CLICK_POP_AD_CANCEL = 0;
	public static final int CLICK_VIEW_VISIVLE = 1;
	public static final int CLICK_VIEW_INVISIVLE = 2;

	private static final int METRIC_ID_EVENT = 1000;

	static {
		try {
			Class.forName("com.baidu.mtjstatsdk.StatSDKService");
		} catch (ClassNotFoundException e) {
			MTJ_UBC_SUPPORTED = false;
		}
		Logger.d(TAG, "MTJ_UBC_SUPPORTED = "+MTJ_UBC_SUPPORTED);
	}

	private Context mContext;
	public static int VIEW_TYPE_TAB = 0;
	public static int VIEW_TYPE_POP_AD = 1;

	public static final int APP_ACTION_DOWNLOAD_START = 0;
	public static final int APP_ACTION_DOWNLOAD_SUCCESS = 1;
	public static final int APP_ACTION_DOWNLOAD_CANCEL = 2;
	public static final int APP_ACTION_DOWNLOAD_FAIL = 3;
	public static final int APP_ACTION_INSTALL_SUCCESS = 4;

	/**
	 * Any exception is logged and swallowed, so the constructor never fails because of analytics
	 * setup.
	 */
	private void loadConfig() {
		try {
			String channel = AppUtils.getAppChannel(mContext);
			if (MTJ_UBC_SUPPORTED) {
				StatSDKService.setAppChannel(mContext, channel, true, APP_MTJ_KEY);
				StatSDKService.setAppVersionName(VERSION, APP_MTJ_KEY);
				StatSDKService.setLogSenderDelayed(30, APP_MTJ_KEY);
				Logger.d(TAG, "use appkey, key=" + APP_MTJ_KEY + " channel = " + channel + " version = " + VERSION);
			}
		} catch (Exception e) {
			Logger.w(TAG, "Exception:" + e.getMessage());
		}
	}

	private StatisticUtil(Context ctx) {
		// Keeps the application context so the singleton does not hold on to an Activity.
		mContext = ctx.getApplicationContext();
		loadConfig();
	}

	/**
	 * Synchronized so concurrent first calls create only one instance. ctx is checked only on the
	 * first call; later calls ignore it, even when it is null.
	 */
	public static synchronized StatisticUtil getInstance(Context ctx) {
		if (mInstance == null) {
			if (ctx == null) {
				throw new IllegalArgumentException("context is null!");
			} else {
				mInstance = new StatisticUtil(ctx);
			}
		}
		return mInstance;
	}

	/**
	 * Maps action codes to MTJ event names. Any other code yields an empty event name.
	 */
	private String getMtjKey(int action) {
		return (action == APP_ACTION_DOWNLOAD_START) ? "download_start" : (action == APP_ACTION_DOWNLOAD_SUCCESS) ? "download_success"
				: (action == APP_ACTION_DOWNLOAD_CANCEL) ? "download_cancel" : (action == APP_ACTION_DOWNLOAD_FAIL) ? "download_fail"
						: (action == APP_ACTION_INSTALL_SUCCESS) ? "install_success" : "";
	}

	/**
	 * appInfo must be non-null. Its fields are read directly and passed on unchanged.
	 */
	public void submitAppDownloadStart(AppInfo appInfo) {
		doAppStateSubmit(APP_ACTION_DOWNLOAD_START, appInfo.mYiSourceId, appInfo.mPkg, appInfo.mAppName, appInfo.mViewType, appInfo.mViewPos,
				appInfo.mAppPos, appInfo.mActivityId);
	}

	public void submitAppDownloadSuccess(AppInfo appInfo) {
		doAppStateSubmit(APP_ACTION_DOWNLOAD_SUCCESS, appInfo.mYiSourceId, appInfo.mPkg, appInfo.mAppName, appInfo.mViewType, appInfo.mViewPos,
				appInfo.mAppPos, appInfo.mActivityId);
	}

	public void submitAppDownloadFail(AppInfo appInfo, int errorCode) {
		doAppStateSubmitWithErrorCode(APP_ACTION_DOWNLOAD_FAIL, appInfo.mYiSourceId, appInfo.mPkg, appInfo.mAppName, appInfo.mViewType,
				appInfo.mViewPos, appInfo.mAppPos, appInfo.mActivityId, errorCode);
	}

	public void submitAppDownloadCancel(AppInfo appInfo) {
		doAppStateSubmit(APP_ACTION_DOWNLOAD_CANCEL, appInfo.mYiSourceId, appInfo.mPkg, appInfo.mAppName, appInfo.mViewType, appInfo.mViewPos,
				appInfo.mAppPos, appInfo.mActivityId);
	}

	public void submitAppInstallSuccess(AppInfo appInfo) {
		doAppStateSubmit(APP_ACTION_INSTALL_SUCCESS, appInfo.mYiSourceId, appInfo.mPkg, appInfo.mAppName, appInfo.mViewType, appInfo.mViewPos,
				appInfo.mAppPos, appInfo.mActivityId);
	}

	/**
	 * UBC extra info joins the fields with colons, e.g. "com.a:Name:0:2:5:act1:404". Here MTJ gets
	 * the error code as its label instead of the app name.
	 */
	private void doAppStateSubmitWithErrorCode(int action, String appId, String pkgName, String appName, int viewType, int viewPos, int position, String activityId,
			int errorCode) {
		Logger.d(TAG, "doAppStateSubmit, action:" + action + ", appId:" + appId + ", pkgName:" + pkgName + ", appName:" + appName + ", viewType:" + viewType + ", viewPos:" + viewPos
				+ ", position:" + position + ", activityId:" + activityId + ", errorCode:" + errorCode);

		// submit to ubc
		ubcSubmitEvent(METRIC_ID_EVENT, action, appId, pkgName + ":" + appName + ":" + viewType + ":" + viewPos + ":" + position + ":" + activityId + ":"
				+ errorCode);
		// submit to mtj
		if (MTJ_UBC_SUPPORTED) {
			StatSDKService.onEvent(mContext, getMtjKey(action), errorCode + "", 1, APP_MTJ_KEY);
		}
	}

	/**
	 * Same colon layout, but it ends with an empty last field, e.g. "com.a:Name:0:2:5:act1:".
	 */
	private void doAppStateSubmit(int action, String appId, String pkgName, String appName, int viewType, int viewPos, int position, String activityId) {
		Logger.d(TAG, "doAppStateSubmit, action:" + action + ", appId:" + appId + ", pkgName:" + pkgName + ", appName:" + appName + ", viewType:" + viewType + ", viewPos:" + viewPos
				+ ", position:" + position + ", activityId:" + activityId);
		// submit to ubc
		ubcSubmitEvent(METRIC_ID_EVENT, action, appId, pkgName + ":" + appName + ":" + viewType + ":" + viewPos + ":" + position + ":" + activityId + ":");
		// submit to mtj
		if (MTJ_UBC_SUPPORTED) {
			StatSDKService.onEvent(mContext, getMtjKey(action), appName, 1, APP_MTJ_KEY);
		}
	}

	private void ubcSubmitEvent(int metridId, int eventId, String label, String extraInfo) {
		// The timestamp is in whole seconds, cast to int. The label is "action:appId", e.g.
		// "3:abc".
		MetricBuilder builder = new MetricBuilder(metridId, (int) (System.currentTimeMillis() / 1000), eventId + ":" + label, extraInfo, (short) 1);
		UBCStatistic.getInstance(mContext).submit(builder);
	}

}
