/*
 * Persists SDK settings and cached values in one private SharedPreferences file. Each getter reads
 * one key with a fixed default. Each setter writes one key through a fresh editor and commit(),
 * which writes synchronously and returns whether the change reached storage. The class holds no
 * state of its own, and every call fetches the preferences again from the Context it is given.
 */
package com.calvilor.appdeliversdk.web.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Store {

	/**
	 * Used only as the log tag for the two setters that log their value.
	 */
	private static final String TAG = "Store";
	/**
	 * All keys below share this one file, so cleanSharedPreference wipes every one of them at
	 * once.
	 */
	private static final String PREF_NAME = "setting_pref";
	private static final String PREF_NETWORK_SAVING_MODEL = "saving_model";
	private static final String PREF_WIFI_ONLY = "wifi_only";
	/**
	 * This class only reads this key, through getSubmitedTime.
	 */
	private static final String PREF_SELF_INFO_SUBMIT_TIME = "info_submit_time";
	private static final String PREF_AUTO_INSTALL_REMIND = "auto_install_remind";
	private static final String PREF_AUTO_DELETE_PACKAGE = "auto_delete_package";
	private static final String PREF_PACKAGE_UPDATE_COUNT = "package_update_count";
	private static final String PREF_POP_ADS_CONTENT = "pop_ads_content";
	private static final String PREF_POP_ADS_LAST_CHECK_TIME = "pop_ads_last_check_time";
	private static final String PREF_APP_CHANNEL = "app_channel";

	private static SharedPreferences getPreferences(Context context) {
		// MODE_PRIVATE limits the file to the calling application.
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Every call returns a new editor, so changes made through one are invisible until its
	 * commit().
	 */
	private static SharedPreferences.Editor getPreferencesEditor(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
	}

	/**
	 * After removal, the matching getter falls back to its default. For example, getWifiOnly
	 * returns false once "wifi_only" is removed.
	 */
	public static boolean cleanTargetSharedPreferenceKey(Context context, String key) {
		SharedPreferences.Editor edit = getPreferencesEditor(context);
		boolean result = edit.remove(key).commit();
		return result;
	}

	/**
	 * After clearing, wifi-only and saving mode read false, auto install remind and auto delete
	 * read true, the count and times read 0, and the ads and channel strings read "".
	 */
	public static boolean cleanSharedPreference(Context context) {
		SharedPreferences.Editor edit = getPreferencesEditor(context);
		boolean result = edit.clear().commit();
		return result;
	}

	public static boolean getWifiOnly(Context context) {
		return getPreferences(context).getBoolean(PREF_WIFI_ONLY, false);
	}

	public static boolean setWifiOnly(Context context, boolean wifiOnly) {
		SharedPreferences.Editor editor = getPreferencesEditor(context);
		boolean result = editor.putBoolean(PREF_WIFI_ONLY, wifiOnly).commit();
		return result;
	}

	public static boolean setSavingModel(Context context, boolean savingModel) {
		SharedPreferences.Editor editor = getPreferencesEditor(context);
		boolean result = editor.putBoolean(PREF_NETWORK_SAVING_MODEL, savingModel).commit();
		return result;
	}

	public static boolean getSavingModel(Context context) {
		return getPreferences(context).getBoolean(PREF_NETWORK_SAVING_MODEL, false);
	}

	public static boolean getAutoInstallRemind(Context ctx) {
		// Defaults to true, so reminders stay on until a caller explicitly stores false.
		return getPreferences(ctx).getBoolean(PREF_AUTO_INSTALL_REMIND, true);
	}

	public static boolean setAutoInstallRemind(Context ctx, boolean remind) {
		SharedPreferences.Editor editor = getPreferencesEditor(ctx);
		boolean ret = editor.putBoolean(PREF_AUTO_INSTALL_REMIND, remind).commit();
		return ret;
	}

	public static boolean getAutoDeletePackage(Context ctx) {
		// Also defaults to true when never set.
		return getPreferences(ctx).getBoolean(PREF_AUTO_DELETE_PACKAGE, true);
	}

	public static boolean setAutoDeletePackage(Context ctx, boolean delete) {
		SharedPreferences.Editor editor = getPreferencesEditor(ctx);
		boolean ret = editor.putBoolean(PREF_AUTO_DELETE_PACKAGE, delete).commit();
		return ret;
	}

	public static int getPackageUpdateCount(Context ctx) {
		// Returns 0 when no count has been stored.
		return getPreferences(ctx).getInt(PREF_PACKAGE_UPDATE_COUNT, 0);
	}

	public static boolean setPackageUpdateCount(Context ctx, int count) {
		SharedPreferences.Editor editor = getPreferencesEditor(ctx);
		boolean ret = editor.putInt(PREF_PACKAGE_UPDATE_COUNT, count).commit();
		return ret;
	}

	public static long getSubmitedTime(Context ctx) {
		// Returns 0 when no submit time has been stored.
		return getPreferences(ctx).getLong(PREF_SELF_INFO_SUBMIT_TIME, 0);
	}

	public static long getPopAdsLastCheckTime(Context ctx) {
		// Returns 0 until setPopAdsLastCheckTime has stored a value.
		return getPreferences(ctx).getLong(PREF_POP_ADS_LAST_CHECK_TIME, 0);
	}

	public static boolean setPopAdsLastCheckTime(Context ctx, long time) {
		// Logs the value before writing it, so the log shows attempts even when the commit fails.
		Logger.d(TAG, "setPopAdsLastCheckTime, checkTime:" + time);
		SharedPreferences.Editor editor = getPreferencesEditor(ctx);
		boolean ret = editor.putLong(PREF_POP_ADS_LAST_CHECK_TIME, time).commit();
		return ret;
	}

	public static String getPopAds(Context ctx) {
		// Returns an empty string, not null, when the key is absent.
		String ads = getPreferences(ctx).getString(PREF_POP_ADS_CONTENT, "");
		return ads;
	}

	public static boolean setPopAds(Context ctx, String ads) {
		SharedPreferences.Editor editor = getPreferencesEditor(ctx);
		boolean ret = editor.putString(PREF_POP_ADS_CONTENT, ads).commit();
		return ret;
	}

	public static String getAppChannel(Context ctx) {
		// Returns "" until a channel has been stored.
		return getPreferences(ctx).getString(PREF_APP_CHANNEL, "");
	}

	public static boolean setAppChannel(Context ctx, String ch) {
		Logger.d(TAG, "setAppChannel:" + ch);
		SharedPreferences.Editor editor = getPreferencesEditor(ctx);
		boolean ret = editor.putString(PREF_APP_CHANNEL, ch).commit();
		return ret;
	}

}
