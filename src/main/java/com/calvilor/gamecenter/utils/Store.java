/*
 * Persists the app's settings, one-time flags, counters, timestamps and cached server strings in a
 * single private SharedPreferences file through static getter and setter pairs, each of which
 * opens the file again on every call. Setters write with commit(), which blocks until the value is
 * on disk and returns whether the write succeeded; the void variants discard that result. Every
 * reader supplies a default for an absent key, so a fresh install sees values such as
 * notifications on and wifi-only off without any setup. A few methods do more than one step: the
 * rotating theme index, the start counter, the rating gate and the exit-ads list, which keeps a
 * count key and numbered item keys that must stay in step.
 */
package com.calvilor.gamecenter.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.calvilor.gamecenter.model.RootInfo;
import com.calvilor.gamecenter.network.JSONParser;
import com.alrorio.fontcon.Ads;
import com.alrorio.fontcon.DownloadImages;

import java.util.ArrayList;

/**
 * Holds no instance state; everything lives in the preferences file, so all callers in the process
 * share the same values and see each other's committed writes.
 */
public class Store {
    /**
     * Name of the one preferences file used by every method here; changing it leaves all values
     * saved under the old name unreachable.
     */
    private static final String PREF_NAME = "setting_pref";
    /**
     * Each key string below is the name actually written into the file, so editing one loses its
     * saved value, and two constants with the same string would overwrite each other.
     */
    private static final String PREF_WIFI_ONLY = "wifi_only";
    private static final String PREF_AUTO_DELETE_PACKAGE = "auto_delete_package";
    private static final String PREF_NOTIFICATION_REMIND = "notification_remind";
    private static final String PREF_PUSH_REMIND = "push_remind";
    private static final String PREF_AUTO_INSTALL_REMIND = "auto_install_remind";
    private static final String PREF_PACKAGE_UPDATE_COUNT = "package_update_count";
    private static final String PREF_PACKAGE_DOWNLOAD_COUNT = "package_download_count";
    private static final String PREF_IGNORE_UPDATE_VERSION = "ignore_update_version";
    private static final String PREF_SHORTCUT_CREATED = "shortcut_created";
    private static final String PREF_SELF_INFO_SUBMIT_TIME = "info_submit_time";
    private static final String PREF_CACHED_SPLASH_IMG_PATH = "splash_img_path";
    private static final String PREF_CACHED_SPLASH_URL = "splash_img_url";
    private static final String PREF_POP_ADS_LAST_CHECK_TIME = "pop_ads_last_check_time";
    private static final String PREF_POP_ADS_CONTENT = "pop_ads_content";
    private static final String PREF_BOARD_ADS_CONTENT = "pref_board_ads_info";
    private static final String PREF_ROOT_TITLE = "root_title";
    private static final String PREF_ROOT_URL = "root_url";
    private static final String PREF_ROOT_ADS_TEXT = "root_ads_title";
    private static final String PREF_ROOT_ADS_NAME = "root_ads_name";
    private static final String PREF_ROOT_ADS_URLS = "root_ads_urls";
    private static final String PREF_ROOT_TYPE = "root_type";
    private static final String PREF_UPDATE_CHECK_TIME = "update_check_time";
    private static final String PREF_UPDATE_DL_SHOW_TIME = "update_dlg_show_time";
    private static final String PREF_SHARE_LAUNCHER_APP = "launch_apps";
    private static final String PREF_SHARE_HAS_WIDGET = "has_widget";
    private static final String PREF_SHARE_SELF_UPDATE_DL_ID = "self_update_dl_id";
    private static final String PREF_SHARE_LAST_UPDATE_LEVEL = "last_update_level";
    private static final String PREF_MANAGER_COORDINATE = "manager_coordinate";
    private static final String PREF_FAVOR_LIST = "favor_list";
    private static final String PREF_FONT_BACKUP_STATE = "font_backup_state";
    private static final String PREF_APP_CHANNEL = "app_channelqq";
    private static final String PREF_FONT_PKG_NAME = "font_pkg_name";
    private static final String PREF_HW_SHOWING_DIALOG = "hw_dialog_show";
    private static final String PREF_MIUI_SHOWING_DIALOG = "miui_dialog_show";
    private static final String PREF_MIUI_THEME_INDEX = "miui_theme_index";
    private static final String PREF_MARKET_PKGNAME = "rec_market_pkgname";
    private static final String PREF_START_TIME = "pref_start_time";
    private static final String PREF_RATE_STATUS = "pref_rate_sta";
    private static final String PREF_FEEDBACK_TIME = "pref_fb_time";
    private static final String PREF_APP_PROCESS_MD5 = "pref_app_process_md5";
    private static final String PREF_USING_DRAWER = "pref_use_drawer";
    private static final String PREF_GUIDE_EDIT_TEMP = "pref_guide_edit_temp";
    /**
     * Used as a prefix, not a whole key: a board position number is appended to it, giving one
     * flag per position.
     */
    private static final String PREF_BOARD_TIEMS = "pref_board_tiems";
    private static final String PREF_XPOSED_LIST_TIPS = "pref_xposed_list_tips";
    private static final String PREF_XPOSED_APP_TIPS = "pref_xposed_app_tips";
    private static final String PREF_CAT_HIDEN = "pref_cat_HIDEN";
    private static final String PREF_FIRST_TIPS = "pref_first_tips";
    private static final String PREF_ADS_COUNT = "pref_ads_count";
    /**
     * Also a prefix: the item index is appended, giving keys for index 0 up to the stored count
     * minus one.
     */
    private static final String PREF_ADS_ITEM = "pref_ads_item";
    private static final String PREF_ROCKET_STATE = "rocket_state";
    private static final String TAG = "Store";
    /**
     * 3 days in milliseconds: 3*24*60*60*1000 = 259,200,000. The cast makes the whole product long
     * arithmetic.
     */
    private static final long THREE_DAYS = (long)3*24*60*60*1000;
    private static final String PREF_SERVER_CONFIGS="server_configs";
    private static final String PREF_SERVERCONFIGS_CHECK_TIME="server_configs_checktime";
    private static final String PREF_NETWORK_SAVING_MODEL = "saving_model";
    private static final String PREF_GAMECENTER_PACKAGE_URL = "package_url";
    private static final String PREF_QQ_URL = "qq_url";
    private static final String PREF_ADWALL_AD_PKGNAME = "adwall_ad_pkgname";
    private static final String PREF_ADWALL_AD_YID = "adwall_ad_yid";

    /**
     * Returns the instance that Android shares per file name within the process; MODE_PRIVATE
     * keeps the file readable only by this app.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives a fresh Editor each call, so puts made on it are invisible to readers until that same
     * editor is committed.
     */
    private static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
    }

    /**
     * False until set, so downloads are not restricted to wifi by default.
     */
    public static boolean getWifiOnly(Context context) {
        return getPreferences(context).getBoolean(PREF_WIFI_ONLY, false);
    }

    /**
     * Returns the commit() result, false when the write to disk failed.
     */
    public static boolean setWifiOnly(Context context, boolean wifiOnly) {
        return getPreferencesEditor(context).putBoolean(PREF_WIFI_ONLY, wifiOnly).commit();
    }

    public static boolean setSavingModel(Context context, boolean saving) {
        return getPreferencesEditor(context).putBoolean(PREF_NETWORK_SAVING_MODEL, saving).commit();
    }

    public static boolean getSavingModel(Context context) {
        // Defaults to false, so saving mode is off on a fresh install.
        return getPreferences(context).getBoolean(PREF_NETWORK_SAVING_MODEL, false);
    }

    public static boolean getNotificationRemind(Context context) {
        // Defaults to true: notification reminders are on until the user turns them off.
        return getPreferences(context).getBoolean(PREF_NOTIFICATION_REMIND, true);
    }

    public static boolean setNotificationRemind(Context context, boolean remind) {
        return getPreferencesEditor(context).putBoolean(PREF_NOTIFICATION_REMIND, remind).commit();
    }

    public static boolean getAutoInstallRemind(Context context) {
        // Unlike the other reminder flags this one defaults to false.
        return getPreferences(context).getBoolean(PREF_AUTO_INSTALL_REMIND, false);
    }

    public static boolean setAutoInstallRemind(Context context, boolean remind) {
        return getPreferencesEditor(context).putBoolean(PREF_AUTO_INSTALL_REMIND, remind).commit();
    }

    public static boolean getRocketEnableState(Context context) {
        // Defaults to true, so the feature is enabled until explicitly disabled.
        return getPreferences(context).getBoolean(PREF_ROCKET_STATE, true);
    }

    public static boolean setRocketEnableState(Context context, boolean remind) {
        return getPreferencesEditor(context).putBoolean(PREF_ROCKET_STATE, remind).commit();
    }

    public static boolean getAutoDeletePackage(Context context) {
        // Defaults to true, so packages are deleted automatically unless the user opts out.
        return getPreferences(context).getBoolean(PREF_AUTO_DELETE_PACKAGE, true);
    }

    public static boolean setAutoDeletePackage(Context context, boolean delete) {
        return getPreferencesEditor(context).putBoolean(PREF_AUTO_DELETE_PACKAGE, delete).commit();
    }

    public static boolean getPushRemind(Context context) {
        return getPreferences(context).getBoolean(PREF_PUSH_REMIND, true);
    }

    public static boolean setPushRemind(Context context, boolean remind) {
        return getPreferencesEditor(context).putBoolean(PREF_PUSH_REMIND, remind).commit();
    }

    public static int getPackageUpdateCount(Context context) {
        // Starts at 0; the stored number only changes when a caller passes a new count to the
        // setter.
        return getPreferences(context).getInt(PREF_PACKAGE_UPDATE_COUNT, 0);
    }

    public static boolean setPackageUpdateCount(Context context, int count) {
        return getPreferencesEditor(context).putInt(PREF_PACKAGE_UPDATE_COUNT, count).commit();
    }

    public static int getPackageDownloadCount(Context context) {
        return getPreferences(context).getInt(PREF_PACKAGE_DOWNLOAD_COUNT, 0);
    }

    public static boolean setPackageDownloadCount(Context context, int count) {
        return getPreferencesEditor(context).putInt(PREF_PACKAGE_DOWNLOAD_COUNT, count).commit();
    }

    public static boolean getShortcutCreated(Context context) {
        return getPreferences(context).getBoolean(PREF_SHORTCUT_CREATED, false);
    }

    public static boolean setShortcutCreated(Context context, boolean res) {
        return getPreferencesEditor(context).putBoolean(PREF_SHORTCUT_CREATED, res).commit();
    }

    public static long getSubmitedTime(Context context) {
        // 0 means no submission time has ever been stored.
        return getPreferences(context).getLong(PREF_SELF_INFO_SUBMIT_TIME, 0L);
    }

    public static boolean setSubmitedTime(Context context, long time) {
        return getPreferencesEditor(context).putLong(PREF_SELF_INFO_SUBMIT_TIME, time).commit();
    }

    public static boolean setCachedSplashImgPath(Context context, String path) {
        return getPreferencesEditor(context).putString(PREF_CACHED_SPLASH_IMG_PATH, path).commit();
    }

    public static String getCachedSplashImgPath(Context context) {
        // An empty string means no cached splash image; clearCachedSplashImgPath writes the same
        // value.
        return getPreferences(context).getString(PREF_CACHED_SPLASH_IMG_PATH, "");
    }

    public static boolean setQQUrl(Context context,String packageurl) {
    	return getPreferencesEditor(context).putString(PREF_QQ_URL, packageurl).commit();
    }
    public static String getQQUrl(Context context) {
        // When nothing has been stored, a fixed built-in string is returned; the setter above
        // replaces it.
        return getPreferences(context).getString(PREF_QQ_URL, "uuOKCkZmuhFXfntiDiCEkmztLLaLz2IB");
    }
    
    public static boolean setGameCenterPackageUrl(Context context,String packageurl) {
    	return getPreferencesEditor(context).putString(PREF_GAMECENTER_PACKAGE_URL, packageurl).commit();
    }
    public static String getGameCenterPackageUrl(Context context) {
        // Empty when no package URL has been stored.
        return getPreferences(context).getString(PREF_GAMECENTER_PACKAGE_URL, "");
    }

    /**
     * Writes "" instead of removing the key, which readers cannot tell apart from a never-set
     * value because both yield "".
     */
    public static boolean clearCachedSplashImgPath(Context context) {
        return getPreferencesEditor(context).putString(PREF_CACHED_SPLASH_IMG_PATH, "").commit();
    }

    public static boolean setCachedSplashUrl(Context context, String url) {
        return getPreferencesEditor(context).putString(PREF_CACHED_SPLASH_URL, url).commit();
    }

    public static String getCachedSplashUrl(Context context) {
        return getPreferences(context).getString(PREF_CACHED_SPLASH_URL, "");
    }

    public static boolean clearCachedSplashUrl(Context context) {
        return getPreferencesEditor(context).putString(PREF_CACHED_SPLASH_URL, "").commit();
    }

    public static String getIgnoreUpdateVersion(Context context) {
        // Empty string means no version is being ignored.
        return getPreferences(context).getString(PREF_IGNORE_UPDATE_VERSION, "");
    }

    public static boolean setIgnoreUpdateVersion(Context context, String version) {
        return getPreferencesEditor(context).putString(PREF_IGNORE_UPDATE_VERSION, version).commit();
    }

    public static long getPopAdsLastCheckTime(Context context) {
        // 0 means the pop-ads check has never been recorded, so any elapsed-time comparison
        // against it treats it as very old.
        return getPreferences(context).getLong(PREF_POP_ADS_LAST_CHECK_TIME, 0L);
    }

    public static boolean setPopAdsLastCheckTime(Context context, long checkTime) {
        // Logs the time before writing so each update shows up in logcat.
        Log.d(TAG,"setPopAdsLastCheckTime, checkTime:"+checkTime);
        return getPreferencesEditor(context).putLong(PREF_POP_ADS_LAST_CHECK_TIME, checkTime).commit();
    }

    public static String getPopAds(Context context) {
        // Returns the raw stored text unparsed; "" when nothing has been saved.
        String ret = getPreferences(context).getString(PREF_POP_ADS_CONTENT, "");
        return ret;
    }

    public static boolean setPopAds(Context context, String ads) {
        return getPreferencesEditor(context).putString(PREF_POP_ADS_CONTENT, ads).commit();
    }

    public static String getBoardAds(Context context) {
        // Same handling as the pop ads: the stored text as written, "" when absent.
        String ret = getPreferences(context).getString(PREF_BOARD_ADS_CONTENT, "");
        return ret;
    }

    public static boolean setBoardAds(Context context, String ads) {
        return getPreferencesEditor(context).putString(PREF_BOARD_ADS_CONTENT, ads).commit();
    }

    /**
     * All six fields go through one editor and one commit, so they land on disk together; info
     * must not be null because its fields are read directly.
     */
    public static boolean setRootInfo(Context context, RootInfo info) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString(PREF_ROOT_TITLE, info.title);
        editor.putString(PREF_ROOT_URL, info.rootUrl);
        editor.putString(PREF_ROOT_ADS_TEXT, info.adsText);
        editor.putString(PREF_ROOT_ADS_NAME, info.adsNames);
        editor.putString(PREF_ROOT_ADS_URLS, info.adsUrls);
        editor.putInt(PREF_ROOT_TYPE, info.type);
        return editor.commit();
    }

    /**
     * Blanks the five string fields in one commit but leaves the type key untouched, so
     * getRootTips afterwards still returns the last stored type.
     */
    public static boolean clearRootTips(Context context) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString(PREF_ROOT_TITLE,"");
        editor.putString(PREF_ROOT_URL, "");
        editor.putString(PREF_ROOT_ADS_TEXT, "");
        editor.putString(PREF_ROOT_ADS_NAME,"");
        editor.putString(PREF_ROOT_ADS_URLS,"");
        return editor.commit();
    }
    
    /**
     * Builds a new RootInfo on every call; absent keys give "" for the strings and 0 for the type.
     */
    public static RootInfo getRootTips(Context context) {
        SharedPreferences pref = getPreferences(context);
        RootInfo info = new RootInfo();
        info.adsNames = pref.getString(PREF_ROOT_ADS_NAME, "");
        info.adsText = pref.getString(PREF_ROOT_ADS_TEXT, "");
        info.adsUrls = pref.getString(PREF_ROOT_ADS_URLS, "");
        info.rootUrl = pref.getString(PREF_ROOT_URL, "");
        info.type = pref.getInt(PREF_ROOT_TYPE, 0);
        info.title = pref.getString(PREF_ROOT_TITLE, "");
        return info;
    }

    public static boolean setUpdateCheckTime(Context ctx, long time) {
        return getPreferencesEditor(ctx).putLong(PREF_UPDATE_CHECK_TIME, time).commit();
    }

    public static long getUpdateCheckTime(Context ctx) {
        // 0 means no update check has been recorded.
        return getPreferences(ctx).getLong(PREF_UPDATE_CHECK_TIME, 0l);
    }
    
    public static String getLaunchApps(Context ctx) {
        return getPreferences(ctx).getString(PREF_SHARE_LAUNCHER_APP, "");
    }

    public static boolean setLauchApps(Context ctx, String apps) {
        // Logs the full string before storing it.
        Log.d(TAG,"setLauchApps:"+apps);
        return getPreferencesEditor(ctx).putString(PREF_SHARE_LAUNCHER_APP, apps).commit();
    }

    public static boolean hasWidget(Context ctx) {
        return getPreferences(ctx).getBoolean(PREF_SHARE_HAS_WIDGET, false);
    }

    public static boolean setHasWidget(Context ctx, boolean has) {
        return getPreferencesEditor(ctx).putBoolean(PREF_SHARE_HAS_WIDGET, has).commit();
    }

    public static boolean setSelfUpdateDlId(Context ctx, long id) {
        return getPreferencesEditor(ctx).putLong(PREF_SHARE_SELF_UPDATE_DL_ID, id).commit();
    }

    public static long getSelfUpdateDlId(Context ctx) {
        // 0 is returned when no download id has been stored.
        return getPreferences(ctx).getLong(PREF_SHARE_SELF_UPDATE_DL_ID, 0);
    }

    public static boolean setLastUpdateLevel(Context ctx, int level) {
        return getPreferencesEditor(ctx).putInt(PREF_SHARE_LAST_UPDATE_LEVEL, level).commit();
    }

    public static int getLastUpdateLevel(Context ctx) {
        // Defaults to -1 so a never-set level can be told apart from a stored level 0.
        return getPreferences(ctx).getInt(PREF_SHARE_LAST_UPDATE_LEVEL, -1);
    }

    /**
     * Stores the first two array elements as "x:y", e.g. {120, 340} becomes "120:340"; the array
     * needs at least two elements.
     */
    public static boolean setManagerCoordinate(Context ctx, int[] coordinate) {
        SharedPreferences.Editor editor = getPreferencesEditor(ctx);
        return editor.putString(PREF_MANAGER_COORDINATE, coordinate[0]+":"+coordinate[1]).commit();
    }

    public static int[] getManagerCoordinate(Context ctx) {
        // Splits the stored text on ':' and parses each half, e.g. "120:340" gives {120, 340};
        // with nothing stored the default "0:0" gives {0, 0}.
        String[] splitCoordinate = getPreferences(ctx).getString(PREF_MANAGER_COORDINATE, "0:0").split(":");
        int[] location = {Integer.parseInt(splitCoordinate[0]), Integer.parseInt(splitCoordinate[1])};
        return location;
    }

    public static boolean setUpdateDlgShowTime(Context ctx, long time) {
        return getPreferencesEditor(ctx).putLong(PREF_UPDATE_DL_SHOW_TIME, time).commit();
    }

    public static long getUpdateDlgShowTime(Context ctx) {
        // 0 means the update dialog has never been shown.
        return getPreferences(ctx).getLong(PREF_UPDATE_DL_SHOW_TIME, 0l);
    }

    public static String getFavorIdList(Context ctx) {
        return getPreferences(ctx).getString(PREF_FAVOR_LIST, "");
    }

    public static boolean setFavorIdList(Context ctx, String ids) {
        // Logs the id list before it is stored.
        Log.d(TAG, "setFavorIdList:"+ids);
        return getPreferencesEditor(ctx).putString(PREF_FAVOR_LIST, ids).commit();
    }

    public static boolean isDefaultFontBackuped(Context ctx) {
        // False until setDefaultFontBackuped runs.
        return getPreferences(ctx).getBoolean(PREF_FONT_BACKUP_STATE, false);
    }

    public static void setDefaultFontBackuped(Context ctx) {
        // Can only set the flag to true; no method in this class sets it back to false.
        getPreferencesEditor(ctx).putBoolean(PREF_FONT_BACKUP_STATE, true).commit();
    }

    public static String getAppChannel(Context ctx) {
        return getPreferences(ctx).getString(PREF_APP_CHANNEL, "");
    }

    public static boolean setAppChannel(Context ctx, String id) {
        Log.d(TAG, "setAppChannel:"+id);
        return getPreferencesEditor(ctx).putString(PREF_APP_CHANNEL, id).commit();
    }

    public static void saveInstallFontPackageName(Context ctx, String fontPkgName) {
        getPreferencesEditor(ctx).putString(PREF_FONT_PKG_NAME, fontPkgName).commit();
    }

    public static String getInstallFontPackageName(Context ctx) {
        // Returns null rather than "" when nothing has been saved, so callers must check for null.
        return getPreferences(ctx).getString(PREF_FONT_PKG_NAME, null);
    }

    public static boolean isShowingHuaweiConfirmDialog(Context ctx) {
        // Defaults to true, so the dialog is shown until the user opts out.
        return getPreferences(ctx).getBoolean(PREF_HW_SHOWING_DIALOG, true);
    }

    /**
     * Stores the inverse of the checkbox: isChecked true writes false, which stops the dialog from
     * showing.
     */
    public static void updateHuaweiConfirmDialogStatus(Context context, boolean isChecked) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putBoolean(PREF_HW_SHOWING_DIALOG, !isChecked).commit();
    }

    public static boolean isShowingMiuiConfirmDialog(Context ctx) {
        return getPreferences(ctx).getBoolean(PREF_MIUI_SHOWING_DIALOG, true);
    }

    /**
     * Same inversion as the dialog flag above, applied to the second dialog.
     */
    public static void updateMiuiConfirmDialogStatus(Context context, boolean isChecked) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putBoolean(PREF_MIUI_SHOWING_DIALOG, !isChecked).commit();
    }

    /**
     * Advances the stored index and returns the new value, wrapping after 9: stored 0 returns 1,
     * stored 9 becomes 10, which exceeds 9, so 0 is stored and returned. A fresh install therefore
     * sees 1, 2, ... 9, 0, 1 on successive calls.
     */
    public static int getMiuiThemeIndex(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);
        int i = pref.getInt(PREF_MIUI_THEME_INDEX, 0);
        if (++i > 9) {
            i = 0;
        }
        // Writes the advanced value back so the next call continues from it.
        pref.edit().putInt(PREF_MIUI_THEME_INDEX, i).commit();
        return i;
    }

    public static String getRecMarketPkgName(Context ctx) {
        // Empty string when no market package name has been stored.
        return getPreferences(ctx).getString(PREF_MARKET_PKGNAME, "");
    }

    public static boolean setRecMarketPkgName(Context ctx, String pkgname) {
        Log.d(TAG, "setAppChannel:"+pkgname);
        return getPreferencesEditor(ctx).putString(PREF_MARKET_PKGNAME, pkgname).commit();
    }

    /** The app last tapped on the ad wall and its source id (AppItemInfo.getCateid). */
    public static boolean setAdWallAdPackageName(Context ctx, String pkgname, String yid) {
        // Both values go into one editor and one commit, so the package name and its id are saved
        // together.
        Log.d(TAG, "setAdWallAdPackageName:" + pkgname + ", yid:" + yid);
        return getPreferencesEditor(ctx).putString(PREF_ADWALL_AD_PKGNAME, pkgname)
                .putString(PREF_ADWALL_AD_YID, yid).commit();
    }
    
    public static String getServerConfigs(Context ctx) {
        // Returns the stored config text as is, "" when absent.
        return getPreferences(ctx).getString(PREF_SERVER_CONFIGS, "");
    }

    public static boolean setServerConfigs(Context ctx, String serverconfig) {
        Log.d(TAG, "setserverConfigs:"+serverconfig);
        return getPreferencesEditor(ctx).putString(PREF_SERVER_CONFIGS, serverconfig).commit();
    }
    
    public static long getServerConfigsCheckTime(Context context) {
        // 0 means the server configs have never been checked.
        return getPreferences(context).getLong(PREF_SERVERCONFIGS_CHECK_TIME, 0L);
    }

    public static boolean setServerConfigsCheckTime(Context context, long checkTime) {
        Log.d(TAG,"setPopAdsLastCheckTime, checkTime:"+checkTime);
        return getPreferencesEditor(context).putLong(PREF_SERVERCONFIGS_CHECK_TIME, checkTime).commit();
    }


    /**
     * Increments before storing and returning, so the stored and returned values match; the first
     * call on a fresh file returns 1, the second 2.
     */
    public static int getAndIncreaseStartTimes(Context context) {
        SharedPreferences pref = getPreferences(context);
        int time = pref.getInt(PREF_START_TIME, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_START_TIME, ++time).commit();
        return time;
    }

    /**
     * After a reset the next getAndIncreaseStartTimes call returns 1.
     */
    public static void resetStartTimes(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putInt(PREF_START_TIME, 0).commit();
    }

    /**
     * Returns true only when the rated flag is false and either no feedback time is stored or at
     * least THREE_DAYS have passed since it was stored. Feedback saved at time T and a check at
     * T+259,200,000 gives a difference equal to THREE_DAYS, so true; one millisecond earlier gives
     * false.
     */
    public static boolean donotRate(Context context) {
        boolean ret = false;
        SharedPreferences pref = getPreferences(context);
        boolean rate = pref.getBoolean(PREF_RATE_STATUS, false);
        if (!rate) {
            long time = pref.getLong(PREF_FEEDBACK_TIME, 0);
            // A stored time of 0 means feedback was never recorded, so there is no waiting period.
            if (time == 0) {
                ret = true;
            } else if (System.currentTimeMillis() - time >= THREE_DAYS) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Sets the rated flag permanently; from then on donotRate always returns false.
     */
    public static void setRateStatus(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(PREF_RATE_STATUS, true).commit();
    }

    public static void setFeedbackStatus(Context context) {
        SharedPreferences pref = getPreferences(context);
        // Records the current wall-clock time, which restarts the three-day window checked by
        // donotRate.
        long time = System.currentTimeMillis();
        pref.edit().putLong(PREF_FEEDBACK_TIME, time).commit();
    }

    public static void saveAppProcessMd5(Context context, String md5) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putString(PREF_APP_PROCESS_MD5, md5).commit();
    }
    
    public static String getAppProcessMd5(Context context) {
        // Null when no md5 has been saved.
        return getPreferences(context).getString(PREF_APP_PROCESS_MD5, null);
    }

    public static boolean needShowEditTemplateGuide(Context context) {
        // Defaults to true; setNeedShowEditTemplateGuide flips it to false once and nothing here
        // sets it back.
        return getPreferences(context).getBoolean(PREF_GUIDE_EDIT_TEMP, true);
    }

    public static void setNeedShowEditTemplateGuide(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(PREF_GUIDE_EDIT_TEMP, false).commit();
    }

    /**
     * The key is the prefix plus the position, e.g. position 3 reads "pref_board_tiems3"; each
     * position is true until setFirstBoardItem is called for that same position.
     */
    public static boolean isFirstBoardItem(Context context,int position) {
        SharedPreferences pref = getPreferences(context);
        return pref.getBoolean(PREF_BOARD_TIEMS+position, true);
    }

    public static void setFirstBoardItem(Context context,int pos) {
        SharedPreferences pref = getPreferences(context);
        // Writes false only for the given position, leaving other positions at their own values.
        pref.edit().putBoolean(PREF_BOARD_TIEMS+pos, false).commit();
    }
    public static boolean showXposedListTips(Context context) {
        // Shows the tip until setXposedListTips stores false.
        return getPreferences(context).getBoolean(PREF_XPOSED_LIST_TIPS, true);
    }

    public static void setXposedListTips(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(PREF_XPOSED_LIST_TIPS, false).commit();
    }
    public static boolean showXposedAppTips(Context context) {
        // Shows the tip until setXposedAppTips stores false.
        return getPreferences(context).getBoolean(PREF_XPOSED_APP_TIPS, true);
    }

    public static void setXposedAppTips(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(PREF_XPOSED_APP_TIPS, false).commit();
    }

    public static boolean isHideCatForever(Context context) {
        // False until hideCatForever runs; no method in this class clears it.
        return getPreferences(context).getBoolean(PREF_CAT_HIDEN, false);
    }

    public static void hideCatForever(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(PREF_CAT_HIDEN, true).commit();
    }

    public static boolean isFirestShowTips(Context context) {
        // True until setFirestShowTips stores false.
        return getPreferences(context).getBoolean(PREF_FIRST_TIPS, true);
    }

    public static void setFirestShowTips(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(PREF_FIRST_TIPS, false).commit();
    }

    public static boolean isUsingDrawer(Context context) {
        // False until setUsingDrawer stores true; this class has no way to store false.
        return getPreferences(context).getBoolean(PREF_USING_DRAWER, false);
    }

    public static void setUsingDrawer(Context context) {
        SharedPreferences pref = getPreferences(context);
        pref.edit().putBoolean(PREF_USING_DRAWER, true).commit();
    }
    
    public static int getExitAdsCount(Context context) {
        // Number of item keys written by the last updateExitAds that had a non-empty list; valid
        // indexes run from 0 to this value minus one.
        return getPreferences(context).getInt(PREF_ADS_COUNT, 0);
    }

    /**
     * Returns null when no item key exists for the index; otherwise the stored JSON text is passed
     * to JSONParser.parseAds.
     */
    public static Ads getExitAds(Context context, int index) {
        SharedPreferences pref = getPreferences(context);
        String obj = pref.getString(PREF_ADS_ITEM + index, null);
        if (obj != null) {
            return JSONParser.parseAds(obj);
        } else {
            return null;
        }
    }

    /**
     * Replaces the stored exit ads: removes the old numbered keys, keeps only Ads elements whose
     * package is not installed, renumbers them densely from 0, stores the new count, then starts
     * the DownloadImages service with their image values.
     */
    public static void updateExitAds(Context context, ArrayList<Object> list) {
        SharedPreferences pref = getPreferences(context);
        // The old count is read before anything is removed so that every old item key can be
        // found.
        int count = pref.getInt(PREF_ADS_COUNT, 0);
        int index = 0;
        //delete first.
        if (count > 0) {
            SharedPreferences.Editor editor = pref.edit();
            // Removes keys 0 to count-1, e.g. a count of 3 removes items 0, 1 and 2.
            for (index = 0; index < count; index++) {
                editor.remove(PREF_ADS_ITEM + index);
            }
            // The removal is committed on its own before any new items are written.
            editor.commit();
            // Index restarts at 0 and from here on serves as the next write position.
            index = 0;
        }
        //insert now.
        if (!list.isEmpty()) {
            // Has one slot per input element; only the first index slots receive images, so when
            // elements are skipped the remaining slots stay null.
            String[] images = new String[list.size()];
            SharedPreferences.Editor editor = pref.edit();
            // Elements that are not Ads are skipped. For example [adA already installed, "x", adB]
            // stores only adB at item 0 and a count of 1.
            for (Object object : list) {
                if (object instanceof Ads) {
                    Ads ads = (Ads)object;
                    if (!isAlreadyInstalled(context, ads.packageName)) {
                        // Serialises the ad back to JSON text with JSONParser.composeJSONObject so
                        // getExitAds can read it back later.
                        String value = JSONParser.composeJSONObject(ads).toString();
                        editor.putString(PREF_ADS_ITEM + index, value);
                        images[index] = ads.image;
                        index++;
                    }
                }
            }
            // Index now equals the number of ads written, so the count matches keys 0 to index-1.
            editor.putInt(PREF_ADS_COUNT, index);
            editor.commit();
            // Started whenever the list was non-empty, even if every ad was filtered out; the
            // images go in the "images_key" extra.
            Intent downloadImages = new Intent(context, DownloadImages.class);
            downloadImages.putExtra("images_key", images);
            context.startService(downloadImages);
        }
    }
    
    /**
     * Returns true when PackageManager can find the package and false when it throws
     * NameNotFoundException; the GET_ACTIVITIES flag also loads activity info, which is not used
     * here.
     */
    public static boolean isAlreadyInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
