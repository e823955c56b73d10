/*
 * Static helpers for an app that lists, launches and updates games: MD5 keys and hex output,
 * storage and size text, package lookups and launching, network state, device, channel and
 * signature identifiers, and its own update flow. In that flow, checkGameCenterUpdate(Context)
 * starts a daily service task at most once per 24 hours. The checkGameCenterUpdate(Context,
 * boolean) overload asks AppUpdateHelper about this app and filters the answer. UpdateDialog then
 * sends the user to an installed market, downloads a recommended market, or downloads or installs
 * this app's new APK through DownloadMgrImpl. Static fields cache the channel ID and version code,
 * and one Calendar is shared by every dateToString call.
 */
package com.calvilor.gamecenter.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.register.sdk.DeviceRegisterManager;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter.RankAppInfo;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgr.Download;
import com.calvilor.gamecenter.downloads.DownloadMgr.OnProgressChangeListener;
import com.calvilor.gamecenter.downloads.DownloadMgr.OnStateChangeListener;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.downloads.Request;
import com.calvilor.gamecenter.service.GameCenterService;
import com.calvilor.gamecenter.ui.widget.CustomDialogSimple;
import com.alrorio.fontcon.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import yi.util.AppUpdateHelper;
import yi.util.AppUpdateHelper.AppInfo;
import yi.util.AppUpdateHelper.AppUpdateInfoExtra;
import yi.util.AppUpdateHelper.AppUpdateInfoExtra.GuideMarket;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class AppUtils {

    private final static String TAG = AppUtils.class.getSimpleName();
    private final static boolean DEBUG = true;
    /**
     * Cache written by getAppChannel on every call. It starts empty and keeps its last value when
     * neither stored preferences nor the raw resource yield a channel.
     */
    private static String GAMECENTER_CHANNELID = "";
    /**
     * Cache filled by getAppVersionCode on its first successful package lookup. While it is empty,
     * each call tries the lookup again.
     */
    private static String GAMECENTER_VERSIONCODE = "";
    /**
     * Created lazily by dateToString and reused by every later call, so all callers share one
     * instance.
     */
    private static Calendar mCalendar;
    
    /**
     * Values for the kind of update dialog. The UpdateDialog constructor starts with INVALID and
     * always ends with one of the other three.
     */
    public static final int UPDATE_DLG_TYPE_INVALID = -1;
    public static final int UPDATE_DLG_TYPE_UPDATESELF = 1;
    public static final int UPDATE_DLG_TYPE_UPDATEMARKET = 2;
    public static final int UPDATE_DLG_TYPE_RECMARKET = 3;

    private AppUtils() {
    }

    /**
     * Returns the 32-character uppercase hex MD5 of the string, used as a stable key for a URL. It
     * returns null only if the platform has no MD5 digest.
     */
    public static final String getKey(String url) {
        String digest = null;

        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");

            // getBytes() uses the platform default charset, so the same text could hash
            // differently under another default charset.
            digester.update(url.getBytes());
            byte[] hash = digester.digest();
            digest = byteArrayToHex(hash);
        } catch (NoSuchAlgorithmException e) {
        }

        return digest;
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first, so the result is twice as
     * long as the input.
     */
    public static final String byteArrayToHex(byte[] a) {
        char[] HEXCHAR = new char[] {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        char[] hexChars = new char[a.length * 2];
        int v;
        int idx = 0;
        for (byte b : a) {
            // The byte is widened to int with sign extension. For (byte)0xA5, v is 0xFFFFFFA5, and
            // v >>> 4 masked with 0xf gives A. Masking the byte itself gives 5, so the pair is
            // "A5".
            v = b;
            v >>>= 4;
            hexChars[idx++] = HEXCHAR[v & 0xf];
            v = b;
            hexChars[idx++] = HEXCHAR[v & 0xf];
        }
        return new String(hexChars);
    }

    /**
     * Returns the free bytes available to the app on the data partition, as available blocks times
     * block size.
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both factors are held as longs, so the product does not overflow int. For example,
        // 1,000,000 blocks of 4096 bytes give 4,096,000,000.
        return availableBlocks * blockSize;
    }

    /**
     * Same calculation as above, but with the total block count of the data partition instead of
     * the available one.
     */
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        @SuppressWarnings("deprecation")
        long blockSize = stat.getBlockSize();
        @SuppressWarnings("deprecation")
        long blocksCount = stat.getBlockCount();
        return blocksCount * blockSize;
    }

    /**
     * Returns the size in bytes of the installed APK at the package's sourceDir. Any exception,
     * such as the package not being installed, is printed and gives 0.
     */
    public static long getApkSize(Context ctx, String pkg) {
        PackageManager packageManager = ctx.getPackageManager();
        long length = 0;
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(pkg, 0);
            String apkPath = appInfo.sourceDir;
            File f = new File(apkPath);
            length = f.length();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return length;
    }

    /**
     * Returns the package's versionName, or an empty string when the package is not installed.
     */
    public static String getPackageVersion(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = pm.getPackageInfo(pkg, 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return pkgInfo != null ? pkgInfo.versionName : "";
    }

    /**
     * Returns the first guide market in list order whose package is installed, or null if there is
     * none or the list is null. Unlike the UpdateDialog constructor, it does not check whether
     * that market is disabled.
     */
    public static GuideMarket getUpdateGuideMarket(Context ctx, AppUpdateHelper.AppUpdateInfoExtra upInfo) {
        if (upInfo.mGuidemarkets != null) {
            PackageManager pm = ctx.getPackageManager();
            for (GuideMarket market : upInfo.mGuidemarkets) {
                try {
                    pm.getPackageInfo(market.pkgname, 0);
                    return market;
                } catch (NameNotFoundException e) {

                }
            }
        }
        return null;
    }

    /**
     * Opens this app's details page in the given market app. It returns false on null arguments or
     * when starting the activity throws, such as when no activity handles the intent.
     */
    public static boolean updateFromMarket(Context ctx, String aMarketPackageName) {

        if ((ctx == null) || (aMarketPackageName == null)) {
            return false;
        }

        try {

            Intent intent = new Intent("android.intent.action.VIEW");

            // The id is always this app's own package. The market argument only chooses which app
            // handles the link.
            Uri data = Uri.parse("market://details?id=" + ctx.getPackageName());
            if (aMarketPackageName != null) {
                if (aMarketPackageName.contains("meizu.mstore")) {
                    data = Uri.parse("mstore:http://app.meizu.com/phone/apps/" + ctx.getPackageName());
                }
            }
            intent.setData(data);

            // An empty market name passes the null check above but sets no package, so any app
            // that can handle the URI may open it.
            if (!TextUtils.isEmpty(aMarketPackageName)) {

                intent.setPackage(aMarketPackageName);
            }

            // Needed so the call also works when ctx is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            return true;

        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Only builds the dialog; callers must still call show() on the returned UpdateDialog.
     */
    public static UpdateDialog getUpdateDlg(Activity activity, AppUpdateHelper.AppUpdateInfoExtra updateInfo,
            int level, OnStateChangeListener ls, OnProgressChangeListener dlLs) {
        UpdateDialog ret = new UpdateDialog(activity, updateInfo, level, ls, dlLs);
        return ret;
    }

    /**
     * Decides whether the device can afford hardware acceleration. On Jelly Bean and later this
     * goes by total RAM. On API 14 and 15 it calls the framework's hidden isHighEndGfx(Display)
     * through reflection. All other versions, and any reflection failure, return false.
     */
    private static boolean isHighEndGfx(Activity activity) {

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MemoryInfo outInfo = new MemoryInfo();
            am.getMemoryInfo(outInfo);
            // The threshold is 512 × 1,048,576 = 536,870,912 bytes, so a device reporting exactly
            // 512 MiB qualifies.
            return outInfo.totalMem >= 512 * 1048576;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT >= 14) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            try {
                // getDeclaredMethod looks only on the concrete ActivityManager class. A missing
                // method lands in the NoSuchMethodException branch and falls through to false.
                Method method = am.getClass().getDeclaredMethod("isHighEndGfx", Display.class);
                if (method != null) {
                    Boolean ret = (Boolean) method.invoke(am, display);
                    if (ret != null) {
                        return ret;
                    }
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sets FLAG_HARDWARE_ACCELERATED on the activity's window only when isHighEndGfx approves. The
     * SDK 11 check is required because the flag is a Honeycomb addition.
     */
    public static void enableHdAcceIfCan(Activity activty) {
        boolean isHighEndFx = isHighEndGfx(activty);
        Logger.d(TAG, "isHighEndFx:" + isHighEndFx);
        if (isHighEndFx && Build.VERSION.SDK_INT >= 11) {
            activty.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /**
     * Asks GameCenterService to handle the "check_game_package" action. A null context does
     * nothing.
     */
    public static void checkPackageUpdate(Context ctx) {
        if (ctx == null) {
            return;
        }
        Intent it = new Intent("check_game_package");
        it.setClass(ctx, GameCenterService.class);
        ctx.startService(it);
    }

    /**
     * Starts the service's "daily_task" action at most once per 24 hours. A stored time of 0 means
     * no check has been recorded yet.
     */
    public static void checkGameCenterUpdate(Context ctx) {
        long lastTime = Store.getUpdateCheckTime(ctx);
        // 24 × 3600 × 1000 = 86,400,000 ms, which fits in an int. The check runs only once
        // strictly more than that has passed.
        if (lastTime == 0 || (System.currentTimeMillis() - lastTime) > 24 * 3600 * 1000) {
            Intent it = new Intent("daily_task");
            it.setClass(ctx, GameCenterService.class);
            ctx.startService(it);
            // The time is saved as soon as the service is started, regardless of what the service
            // later does, so a failed check is not retried until the window passes again.
            Store.setUpdateCheckTime(ctx, System.currentTimeMillis());
        }
    }

    /**
     * Synchronously asks AppUpdateHelper whether a newer build of this app exists. It returns the
     * first result, or null when the call fails, returns nothing, lacks an MD5 or URL, or matches
     * the version the user chose to ignore.
     */
    public static AppUpdateHelper.AppUpdateInfoExtra checkGameCenterUpdate(Context ctx, boolean checkIgnore) {
        AppUpdateHelper mHelper = AppUpdateHelper.instance(ctx);
        List<AppUpdateInfoExtra> results = new ArrayList<AppUpdateHelper.AppUpdateInfoExtra>();
        List<AppInfo> appInfos = new ArrayList<AppUpdateHelper.AppInfo>();
        AppInfo appInfo = new AppInfo();
        String pkgName = ctx.getPackageName();
        PackageManager packageManager = ctx.getPackageManager();
        PackageInfo pkgInfo;
        try {
            pkgInfo = packageManager.getPackageInfo(pkgName, 0);
            appInfo.mPkgName = pkgName;
            appInfo.mChannelId = getAppChannel(ctx);
            Log.d(TAG, "channel id = " + appInfo.mChannelId);
            appInfo.mVersionCode = pkgInfo.versionCode;
            appInfo.mVersionName = pkgInfo.versionName;
            // Reads the label through labelRes, which assumes the label is declared as a string
            // resource.
            appInfo.mAppName = ctx.getString(ctx.getApplicationInfo().labelRes);
        } catch (NameNotFoundException ex) {
            ex.printStackTrace();
        }

        // The APK and signature MD5s are filled in even if the package lookup above failed. In
        // that case the request goes out with the other fields left at their defaults.
        appInfo.mApkMd5 = mHelper.getApkMD5(pkgName);
        appInfo.mSignature = mHelper.getSignatureMD5(pkgName);
        appInfos.add(appInfo);
        // The helper gets the device ID from getcuid, which may be null.
        mHelper.setCuid(AppUtils.getcuid(ctx));

        int ret = mHelper.checkMultipleUpdatesSyncExtra(appInfos, results);
        Log.d(TAG, "app update check, return " + ret);

        // Only a return code of 0 is treated as success; any other code gives null.
        if (ret == 0) {
            if (results.isEmpty()) {
                Log.w(TAG, "no update app!");
                return null;
            } else {
                // Only one app was sent, so only the first result is considered.
                AppUpdateInfoExtra extra = results.get(0);
                Log.d(TAG, "get update info : " + extra + ", change log:" + extra.mChangeLog);
                if (extra.mMd5 == null || extra.mUrl == null) {
                    Log.w(TAG, "update info's md5 or url is null!");
                    return null;
                }

                // The ignored version is matched by versionName only, not versionCode.
                if (checkIgnore) {
                    String ignoreVersion = Store.getIgnoreUpdateVersion(ctx);
                    if (extra.mVersionName.equals(ignoreVersion)) {
                        Log.w(TAG, "this update : " + extra.mVersionName + " is ignored");
                        return null;
                    }
                }

                return extra;
            }
        }

        return null;
    }

    /**
     * True when the timestamp falls on the same calendar day as now in the default time zone. It
     * compares day of month, month and year through the deprecated Date getters.
     */
    public static boolean sameDayWithNow(long lastTimeStamp) {
        Date lastDate = new Date(lastTimeStamp);
        Date nowDate = new Date();
        return ((lastDate.getDate() == nowDate.getDate())
                && (0 == lastDate.getMonth() - nowDate.getMonth()) && (0 == lastDate.getYear() - nowDate
                        .getYear()));
    }

    /**
     * Formats a byte count with one decimal in the largest unit that fits, adding "B" after the
     * unit when hasByte is set. Below 1024 it prints the raw count, so 1023 becomes "1023B" or
     * "1023".
     */
    public static String formatBytes(long size, boolean hasByte) {
        DecimalFormat formatter = new DecimalFormat("#0.0");
        if (size >= 1024 * 1024 * 1024) {
            // Worked example: 1536 bytes reach the K branch and give "1.5K" or "1.5KB".
            // 3,221,225,472 bytes give "3.0G".
            return formatter.format((float)size / 1073741824f) + "G" + (hasByte ? "B" : "");
        } else if (size >= 1024 * 1024) {
            return formatter.format((float)size / 1048576f) + "M" + (hasByte ? "B" : "");
        } else if (size >= 1024) {
            return formatter.format((float)size / 1024f) + "K" + (hasByte ? "B" : "");
        }
        return size + (hasByte ? "B" : "");
    }

    /**
     * Returns installed packages keyed by package name, leaving out this app itself. System
     * packages are kept only when they have a launcher activity. It logs how long the scan took.
     */
    public static HashMap<String, PackageInfo> getInstalledPackages(Context context) {
        long start = System.currentTimeMillis();
        List<PackageInfo> installed = context.getPackageManager().getInstalledPackages(0);
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> installedactivity = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        HashMap<String, String> launcherapps = new HashMap<String, String>();
        Iterator<ResolveInfo> iter = installedactivity.iterator();
        while (iter.hasNext()) {
            ResolveInfo ri = iter.next();
            // The map serves only as a set of package names that own a launcher activity; the
            // values are never read.
            launcherapps.put(ri.activityInfo.packageName, ri.activityInfo.packageName);
        }

        HashMap<String, PackageInfo> appList = new HashMap<String, PackageInfo>();
        Iterator<PackageInfo> pkgIter = installed.iterator();
        while (pkgIter.hasNext()) {
            PackageInfo pi = pkgIter.next();
            boolean flag = true;
            // System packages are only listed when they have a launcher entry
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                if (!launcherapps.containsKey(pi.packageName)) {
                    continue;
                }
                flag = true;
            }

            // This app's own package is excluded even when it passes the system-package test.
            if (pi.packageName.equalsIgnoreCase(context.getPackageName())) {
                flag = false;
            }
            if (flag) {
                appList.put(pi.packageName, pi);
            }
        }
        Log.d(TAG, "加载所有应用花费时间:" + (System.currentTimeMillis() - start));
        return appList;
    }

    /**
     * Launches the first launcher activity found for the package as an explicit component in a new
     * task. If the package has no launcher activity, or starting it fails, nothing happens.
     */
    public static void openApp(Context context, String packageName) {
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageName);
        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(resolveIntent, 0);
        // When several launcher activities exist, the first one returned by the query is used.
        if (null != apps && apps.size() > 0 && (null != apps.iterator().next())) {
            ResolveInfo ri = apps.iterator().next();
            String className = ri.activityInfo.name;
            Intent intent2 = new Intent(Intent.ACTION_MAIN);
            intent2.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName(packageName, className);
            intent2.setComponent(cn);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent2);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    /**
     * Returns the telephony device ID, or null when there is no TelephonyManager. The caller must
     * hold whatever permission getDeviceId needs on the running platform.
     */
    public static String getcuid(Context context) {
        String uid = null;

        if (uid == null || TextUtils.isEmpty(uid)) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                uid = tm.getDeviceId();
            }
        }
        return uid;
    }

    /**
     * True only when the Wi-Fi network is in the CONNECTED state; CONNECTING and other states
     * count as unavailable.
     */
    public static boolean isWifiAvailable(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Logger.w(TAG, "ConnectivityManager is not exsited!");
        } else {
            final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if ((networkInfo != null) && (networkInfo.getState() == NetworkInfo.State.CONNECTED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any network the ConnectivityManager reports is CONNECTED, whether or not it is the
     * active one.
     */
    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Logger.w(TAG, "ConnectivityManager is not exsited!");
        } else {
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the signing certificate's digest reduced to a decimal string by creatSignInt. It
     * returns null when the package is not installed and "-1" when no digest could be made.
     */
    public static String getSignMd5(Context context, String pkgName) {
        String result = null;
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            result = creatSignInt(getMd5(info));
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the lowercase hex MD5 of the package's first signature, or null when packageinfo is
     * null or MD5 is unavailable. The package info must have been fetched with GET_SIGNATURES for
     * signatures to be filled.
     */
    private static String getMd5(PackageInfo packageinfo) {
        String s = null;
        if (packageinfo != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // Only the first signature is hashed, so any further signing certificates do not
                // affect the result.
                md.update(packageinfo.signatures[0].toCharsString().getBytes());
                byte[] b = md.digest();
                final char HEXCHAR[] = {
                        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
                };
                StringBuilder sb = new StringBuilder(b.length * 2);

                for (int i = 0; i < b.length; i++) {
                    // The high nibble is masked before shifting, so negative bytes map to the
                    // right digit. For example, 0xA5 gives "a5".
                    sb.append(HEXCHAR[(b[i] & 0xf0) >>> 4]);
                    sb.append(HEXCHAR[b[i] & 0x0f]);
                }
                s = sb.toString();
            } catch (NoSuchAlgorithmException e) {

            }
        }
        return s;
    }

    // Sums the two 8-digit hex halves of the middle of the digest as an unsigned 32-bit value
    private static String creatSignInt(String md5) {
        String s = null;
        long id = 0l;
        long id1 = 0l;
        long id2 = 0l;
        if (md5 != null && md5.length() >= 32) {
            // For example, if characters 8 to 23 are "00000001FFFFFFFF", then id2 = 1 and id1 =
            // 4,294,967,295. The sum is 4,294,967,296, and masking it to 32 bits gives "0".
            String sign = md5.substring(8, 24);
            for (int i = 0; i < 8; i++) {
                id2 = id2 * 16;
                id2 += Integer.parseInt(sign.substring(i, i + 1), 16);
            }
            for (int i = 8; i < sign.length(); i++) {
                id1 = id1 * 16;
                id1 += Integer.parseInt(sign.substring(i, i + 1), 16);
            }
            id = id1 + id2;
            id = id & 0xffffffffL;
            s = String.valueOf(id);
        } else {
            // A null or shorter-than-32-character digest gives the fixed string "-1" instead of
            // null.
            s = "-1";
        }
        return s;
    }

    /**
     * Compares the fully qualified class name of the top activity in the most recent task with
     * activityName. The argument must therefore be a full class name, not a simple one.
     */
    public static boolean isActivityOnTop(Context context, String activityName) {
        ActivityManager mActivityManager = (ActivityManager)context
                .getSystemService(Context.ACTIVITY_SERVICE);
        String topActivityName = mActivityManager.getRunningTasks(1).get(0).topActivity.getClassName();
        return activityName.equals(topActivityName);
    }

    /**
     * Truncates toward zero to two decimals rather than rounding: 1.239 becomes 123 hundredths,
     * which is 1.23.
     */
    private static float keepLastTowBit(float num) {
        int res = (int)(num * 100);
        return res / 100.0f;
    }

    /**
     * Parses a decimal byte count and formats it with getSizeString. Non-numeric or null input
     * prints the stack trace and returns null.
     */
    public static String getSizeFromSizeString(String sizestring) {
        String s;
        try {
            long size = Long.valueOf(sizestring);
            s = getSizeString(size);
        } catch (Exception e) {
            e.printStackTrace();
            s = null;
        }
        return s;

    }

    /**
     * Formats bytes in KB, MB or GB, truncated to two decimals by keepLastTowBit. Sizes under 1 MB
     * always use KB, so 500 bytes give 0.488… and print as "0.48 KB", and 1,572,864 bytes give
     * "1.5 MB".
     */
    public static String getSizeString(long size) {
        float res;
        String s;
        if (size == 0) {
            s = "0 KB";
        } else if (size < 1024 * 1024) {
            res = (float)size / (float)1024;
            s = String.valueOf(keepLastTowBit(res)) + " KB";
        } else if (size < 1024 * 1024 * 1024) {
            res = (float)size / (float)1024;
            res = (float)res / (float)1024;
            s = String.valueOf(keepLastTowBit(res)) + " MB";
        } else {
            res = (float)size / (float)1024;
            res = (float)res / 1024 / 1024;
            s = String.valueOf(keepLastTowBit(res)) + " GB";
        }
        return s;
    }

    /**
     * Formats the time as yyyy-MM-dd in the default time zone, using the shared Calendar field and
     * a new SimpleDateFormat on each call.
     */
    public static String dateToString(long timeSinceEpock) {
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }
        mCalendar.setTimeInMillis(timeSinceEpock);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String formatted = formatter.format(mCalendar.getTime());
        return formatted;
    }

    /**
     * Applies an absolute text size in density-independent pixels from the first "(" through the
     * first ")". For "Game (12MB)" the span covers "(12MB)". Null text gives null, and text
     * without both brackets keeps its normal size.
     */
    public static SpannableString adjustSizeByBracket(String text, int fontsize) {
        SpannableString string = null;
        if (text != null) {
            string = new SpannableString(text);
            if (text.contains("(") && text.contains(")")) {
                string.setSpan(new AbsoluteSizeSpan(fontsize, true), text.indexOf("("), text.indexOf(")") + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return string;
    }

    /**
     * Resolves the channel ID in order: the value saved in preferences, then the first trimmed
     * line of the raw channel resource (which is then saved), then "1000" if reading the resource
     * throws IOException. The result is kept in GAMECENTER_CHANNELID.
     */
    public static String getAppChannel(Context context) {
        String channel = Store.getAppChannel(context);
        if (!TextUtils.isEmpty(channel)) {
            Log.d(TAG, "getAppChannel from sp:" + channel);
            GAMECENTER_CHANNELID = channel;
        } else {
            try {
                BufferedReader reader = null;
                reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(
                        R.raw.channel)));
                String line = reader.readLine();
                if (line != null) {
                    line = line.trim();
                }
                // An empty first line is neither saved nor assigned, so the method returns
                // whatever the cache already holds, which is "" on first use.
                if (!TextUtils.isEmpty(line)) {
                    Store.setAppChannel(context, line);
                    GAMECENTER_CHANNELID = line;
                    Log.d(TAG, "getAppChannel from raw channel:" + GAMECENTER_CHANNELID);
                }
            } catch (IOException e) {
                e.printStackTrace();
                GAMECENTER_CHANNELID = "1000";
                Log.w(TAG, "get channel id error!");
            }
        }
        return GAMECENTER_CHANNELID;
    }

    /**
     * Reads an int from this app's manifest meta-data. Bundle.getInt returns 0 when the key is
     * missing, and a missing package also gives 0.
     */
    public static int getAppMetaData(Context context, String metakey) {
        int metavalue = 0;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info != null) {
                metavalue = info.metaData.getInt(metakey);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return metavalue;
    }

    /**
     * Parses the channel from getAppChannel as an int. A non-numeric or empty channel prints the
     * stack trace and gives 0.
     */
    public static int getIntAppChannel(Context context) {
        int channel = 0;
        String strChannel = getAppChannel(context);
        try {
            channel = Integer.parseInt(strChannel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * Gets the digest UID from DeviceRegisterManager, drops its first character, and decodes the
     * rest with getDecIMEI. An empty result is turned into null.
     */
    public static String getUid(Context context) {
        DeviceRegisterManager dm = new DeviceRegisterManager(context);
        String chunleiuid = dm.getDigestChunleiUid();
        if (!TextUtils.isEmpty(chunleiuid)) {
            chunleiuid = getDecIMEI(chunleiuid.substring(1));
        }
        Logger.d(TAG, "got chunleiuid: " + chunleiuid);
        if (!TextUtils.isEmpty(chunleiuid)) {
            return chunleiuid;
        } else {
            return null;
        }
    }
    
    /**
     * Same decoding as getUid, but the result is returned as is, so callers may receive an empty
     * string or null.
     */
    public static String getChunleiUid(Context context) {
        DeviceRegisterManager dm = new DeviceRegisterManager(context);
        String chunleiUid = dm.getDigestChunleiUid();
        if (!TextUtils.isEmpty(chunleiUid)) {
            chunleiUid = getDecIMEI(chunleiUid.substring(1));
        }
        Logger.d(TAG, "got chunleiuid: " + chunleiUid);
        return chunleiUid;
    }
    

    // Each character is stored as two hex digits in swapped order
    private static String getDecIMEI(String enc) {
        StringBuilder dec = new StringBuilder();
        for (int i = 0; i < enc.length(); i += 2) {
            // Each pair is read second character first. For example, the pair "14" is parsed as
            // hex 41, giving the character 'A'. The input is expected to have an even length.
            dec.append((char)Integer.parseInt("" + enc.charAt(i + 1) + enc.charAt(i), 16));
        }
        return dec.toString();
    }

    /**
     * Returns the name of the first account whose type matches the string below, ignoring case, or
     * an empty string when there is no such account.
     */
    public static String getBaiduAccountName(Context context) {
        String name = "";
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        if (accounts != null) {
            for (Account account : accounts) {
                if (account.type.equalsIgnoreCase("com.baidu")) {
                    name = account.name;
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Builds the update prompt and handles its buttons. The constructor picks the dialog type,
     * fills in version, date and change log, and wires the update button to one of three actions.
     * Callers then use show, setProgress and dismiss, and read mDownloadId and mDownloadInPrgress
     * after a download has been queued.
     */
    public static class UpdateDialog {
        /**
         * Set to null by each dismissal path, after which show and isShowing do nothing.
         */
        public CustomDialogSimple mDlg = null;
        public boolean mDownloadInPrgress = false;
        /**
         * ID of the download queued by the update button. It is meaningful only once
         * mDownloadInPrgress is true.
         */
        public long mDownloadId;
        /**
         * Filled in by the constructor; setProgress writes to it even after the dialog has been
         * dismissed.
         */
        public ProgressBar mProgressBar;
        /**
         * Levels passed in by the caller. Only CRITICAL_LEVEL changes behaviour here: it removes
         * the "later" choice and finishes the activity after a market redirect or an install.
         */
        public static final int OPTIONAL_LEVEL = 1;
        public static final int CRITICAL_LEVEL = 2;
        public static final int STRONGLY_REC_LEVEL = 3;

        public UpdateDialog(Activity activity, AppUpdateHelper.AppUpdateInfoExtra updateInfo, int level,
                OnStateChangeListener ls, OnProgressChangeListener dlLs) {
            int updatedlgtype = UPDATE_DLG_TYPE_INVALID;
            GuideMarket marketInfo = null;

            // The first guide market that is both installed and not disabled wins. getPackageInfo
            // runs first so that pkgDisabled is only called for installed packages, whose enabled
            // state can be queried.
            if (updateInfo.mGuidemarkets != null) {
                PackageManager pm = activity.getPackageManager();
                for (GuideMarket market : updateInfo.mGuidemarkets) {
                    try {
                        pm.getPackageInfo(market.pkgname, 0);
                        if (!pkgDisabled(pm, market.pkgname)) {
                            marketInfo = market;
                            updatedlgtype = UPDATE_DLG_TYPE_UPDATEMARKET;
                            break;
                        }
                    } catch (NameNotFoundException e) {

                    }
                }
            }


            // A recommended-market URL is used only when no guide market qualified.
            if ((updatedlgtype == UPDATE_DLG_TYPE_INVALID) && !TextUtils.isEmpty(updateInfo.mRecmarketurl)) {
                updatedlgtype = UPDATE_DLG_TYPE_RECMARKET;
            }
            
            // With neither market option available, the dialog offers to update the app itself.
            if (updatedlgtype == UPDATE_DLG_TYPE_INVALID) {
                updatedlgtype = UPDATE_DLG_TYPE_UPDATESELF;
            }

            mDlg = new CustomDialogSimple(activity);
            final boolean forceFinish = level == CRITICAL_LEVEL;

            LayoutInflater inflater = activity.getLayoutInflater();
            
            View view = inflater.inflate(R.layout.pop_update_dialog, null);
            TextView updateVersion = (TextView) view.findViewById(R.id.update_version);
            updateVersion.setText(activity.getString(R.string.vsersionName) + updateInfo.mVersionName);
            TextView updateTime = (TextView) view.findViewById(R.id.update_time);
            updateTime.setText(activity.getString(R.string.updateTime) + dateToString(System.currentTimeMillis()));
                        
            LinearLayout updateLogZone = (LinearLayout) view.findViewById(R.id.update_log_zone);
            LinearLayout.LayoutParams linearParam;
            
            LayoutInflater mLayoutInflater = (LayoutInflater) activity.getSystemService(
            		Context.LAYOUT_INFLATER_SERVICE);
            
            // The change log is split on ';', and each non-empty piece becomes its own row in
            // updateLogZone.
            if (!TextUtils.isEmpty(updateInfo.mChangeLog)) {
                String[] changePoints = updateInfo.mChangeLog.split(";");
                if (changePoints != null) {
                    for (String str : changePoints) {
                        if (!TextUtils.isEmpty(str)) {
                        	
                        	View log = mLayoutInflater.inflate(R.layout.update_log, updateLogZone, false);
                        	linearParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        	TextView logTv = (TextView) log.findViewById(R.id.update_log);
                            logTv.setText(str);
                            updateLogZone.addView(log, linearParam);
                        }
                    }
                }
            }

            final View btnZone = view.findViewById(R.id.button_zone);
            final View progressZone = view.findViewById(R.id.progress_zone);
            Button laterUpdate = (Button)view.findViewById(R.id.update_later_btn);
            final Button updateBtn = (Button)view.findViewById(R.id.update_now_btn);
            mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar1);

            final TextView prompt = (TextView)view.findViewById(R.id.market_prompt);
            final CheckBox chkbox_dlmarket = (CheckBox)view.findViewById(R.id.marketdl_checkbox);

            // At critical level, touching outside the dialog does not cancel it and the "later"
            // button is hidden.
            if (forceFinish) {
                mDlg.setCanceledOnTouchOutside(false);
                laterUpdate.setVisibility(View.GONE);
            }

            laterUpdate.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    if (mDlg != null) {
                        mDlg.dismiss();
                        mDlg = null;
                    }
                }
            });

            // Only the recommended-market type shows and pre-checks the checkbox. The self-update
            // type unchecks it, so a click always takes the self-update path.
            if (updatedlgtype == UPDATE_DLG_TYPE_UPDATEMARKET) {
                updateBtn.setText(R.string.upgrade);
                prompt.setText(marketInfo.prompt);
                prompt.setVisibility(View.VISIBLE);
            } else if (updatedlgtype == UPDATE_DLG_TYPE_RECMARKET) {
                updateBtn.setText(R.string.upgrade);
                prompt.setText(updateInfo.mRecmarketprompt);
                prompt.setVisibility(View.VISIBLE);
                chkbox_dlmarket.setText(activity.getResources().getString(R.string.download_recmarket,
                        updateInfo.mRecmarketname));
                chkbox_dlmarket.setChecked(true);
                chkbox_dlmarket.setVisibility(View.VISIBLE);
            } else {
                chkbox_dlmarket.setChecked(false);
            }

            // In the market case the button opens the guide market and closes the dialog. At
            // critical level it also finishes the activity.
            if (updatedlgtype == UPDATE_DLG_TYPE_UPDATEMARKET) {
                final String guildmarketpkg = marketInfo.pkgname;
                updateBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View arg0) {
                        AppUtils.updateFromMarket(activity, guildmarketpkg);
                        if (mDlg != null) {
                            mDlg.dismiss();
                            mDlg = null;
                        }
                        if (forceFinish) {
                            activity.finish();
                        }
                    }
                });
            } else {
                // Looks for an earlier download of this exact version whose file is still on disk,
                // so the button can install it instead of downloading again.
                boolean hasSelfDownloaded = false;
                DownloadMgr.Download dl = null;
                long selfDownloadId = updateHasDownloaded(activity, updateInfo);
                if ((selfDownloadId != -1) && updatePackageExist(activity, selfDownloadId)) {
                    dl = DownloadMgrImpl.getInstance(activity).getDownloadInfo(selfDownloadId);
                    hasSelfDownloaded = (dl != null);
                }

                if (updatedlgtype == UPDATE_DLG_TYPE_UPDATESELF) {
                    if (hasSelfDownloaded) {
                        // A finished download of the same version exists, so the button text
                        // changes and a click installs it without another download.
                        updateBtn.setText(R.string.update_save_flow);
                    } else {
                        updateBtn.setText(R.string.upgrade);
                    }
                }

                final boolean fHasSelfDownload = hasSelfDownloaded;
                final DownloadMgr.Download fDl = dl;
                updateBtn.setOnClickListener(new OnClickListener() {

                    public void onClick(View arg0) {
                        // A checked box means download the recommended market app. Its package
                        // name is saved in Store before the download is queued.
                        if (chkbox_dlmarket.isChecked()) {
                            // Hiding the button zone stops a second click from queueing another
                            // download while this one runs.
                            btnZone.setVisibility(View.GONE);
                            progressZone.setVisibility(View.VISIBLE);

                            Request req = new Request(Uri.parse(updateInfo.mRecmarketurl));
                            req.setShowRunningNotification(false);

                            RankAppInfo rankInfo = new RankAppInfo();
                            rankInfo.setEmpty();
                            rankInfo.appName = updateInfo.mRecmarketname;
                            rankInfo.packageName = updateInfo.mRecmarketpkgname;
                            Store.setRecMarketPkgName(activity, rankInfo.packageName);

                            DownloadMgrImpl mDownloadMgr = DownloadMgrImpl.getInstance(activity);
                            mDownloadId = mDownloadMgr.enqueue(req, rankInfo);
                            // The caller's listeners are registered only when a download starts.
                            // They receive its state and progress, and the caller can feed the
                            // progress back through setProgress.
                            mDownloadMgr.registerOnStateChangeListener(ls);
                            mDownloadMgr.registerOnProgressChangeListener(dlLs);
                            mDownloadInPrgress = true;
                            chkbox_dlmarket.setEnabled(false);
                        } else {
                            // Installs the earlier download with the app name and version code
                            // stored with it, then dismisses the dialog and finishes the activity.
                            if (fHasSelfDownload) {
                                PackageUtils.instance(activity).installPackage(fDl.getDownloadFileName(),
                                        fDl.mRankAppInfo.appName, fDl.mRankAppInfo.versionCode);
                                mDlg.dismiss();
                                mDlg = null;
                                activity.finish();
                            } else {
                                btnZone.setVisibility(View.GONE);
                                progressZone.setVisibility(View.VISIBLE);

                                // No usable local copy, so this app's new APK is downloaded from
                                // the update URL. It is tagged with this package and the new
                                // version so updateHasDownloaded can find it next time.
                                Request req = new Request(Uri.parse(updateInfo.mUrl));
                                req.setShowRunningNotification(false);

                                RankAppInfo rankInfo = new RankAppInfo();
                                rankInfo.setEmpty();
                                rankInfo.packageName = activity.getPackageName();
                                rankInfo.versionCode = updateInfo.mVersionCode;
                                rankInfo.versionName = updateInfo.mVersionName;

                                DownloadMgrImpl mDownloadMgr = DownloadMgrImpl.getInstance(activity);
                                mDownloadId = mDownloadMgr.enqueue(req, rankInfo);
                                mDownloadMgr.registerOnStateChangeListener(ls);
                                mDownloadMgr.registerOnProgressChangeListener(dlLs);
                                mDownloadInPrgress = true;
                                chkbox_dlmarket.setEnabled(false);
                            }
                        }
                    }

                });
            }

            mDlg.setView(view);
        }

        /**
         * Safe to call more than once; only the first call reaches the underlying dialog.
         */
        public void dismiss() {
            if (mDlg != null) {
                mDlg.dismiss();
                mDlg = null;
            }
        }

        public void setProgress(int progress) {
            mProgressBar.setProgress(progress);
        }

        /**
         * Returns the ID of the first download in DownloadMgrImpl whose package name, versionCode
         * and versionName all match this app's pending update, or -1 if none match.
         */
        private long updateHasDownloaded(Context ctx, AppUpdateHelper.AppUpdateInfoExtra updateInfo) {
            DownloadMgrImpl mDownloadMgr = DownloadMgrImpl.getInstance(ctx);
            long downloadId = -1;

            List<DownloadMgr.Download> allDownloads = mDownloadMgr.getAllDownloads();
            for (Download iter : allDownloads) {
                RankAppInfo info = iter.mRankAppInfo;
                if ((info != null) && info.packageName.equals(ctx.getPackageName())
                        && (info.versionCode == updateInfo.mVersionCode)
                        && info.versionName.equals(updateInfo.mVersionName)) {
                    Log.d(TAG, updateInfo + " has download");
                    downloadId = iter.getId();
                    break;
                }
            }
            return downloadId;
        }
        
        /**
         * True only when the download record has a file name and that file exists on disk.
         */
        private boolean updatePackageExist(Context ctx, long downloadId) {
            DownloadMgr.Download dl = DownloadMgrImpl.getInstance(ctx).getDownloadInfo(downloadId);
            
            if (dl.getDownloadFileName() != null) {
            	File file = new File(dl.getDownloadFileName());
            	if (file.exists()) {
            		return true;
            	}
            }
            return false;
        }

        public void show() {
            if (mDlg != null) {
                mDlg.show();
            }
        }

        /**
         * False once the dialog has been dismissed through this class, because mDlg is then null.
         */
        public boolean isShowing() {
            return (mDlg != null ? mDlg.isShowing() : false);
        }

    }

    /**
     * True when the package's enabled setting is DISABLED, or DISABLED_USER on SDK 11 and later. A
     * default or enabled setting returns false.
     */
    public static boolean pkgDisabled(PackageManager pm, String pkg) {
        int state = pm.getApplicationEnabledSetting(pkg);
        Logger.d(TAG, pkg + "'s state is " + state);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            Logger.d(TAG, pkg + " has been disabled");
            return true;
        } else if (Build.VERSION.SDK_INT >= 11 
        		&& state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            Logger.d(TAG, pkg + " has been disabled");
            return true;
        }

        Logger.d(TAG, pkg+" is enabled");
        return false;
    }

    /**
     * Returns this app's versionCode as a string, cached after the first successful lookup. It
     * returns an empty string if the lookup fails.
     */
    public static String getAppVersionCode(Context context) {
        if (TextUtils.isEmpty(GAMECENTER_VERSIONCODE)) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (info != null) {
                    GAMECENTER_VERSIONCODE = String.valueOf(info.versionCode);
                }
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return GAMECENTER_VERSIONCODE;

    }

    /**
     * Maps the active network's type to its constant name. It returns "No Connection" when there
     * is no active network or no ConnectivityManager.
     */
    public static String getNetworkType(Context context) {
        String networkType = "No Connection";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Logger.w(TAG, "ConnectivityManager is not exsited!");
        } else {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                int type = info.getType();
                switch (type) {
                    case ConnectivityManager.TYPE_ETHERNET:
                        networkType = "TYPE_ETHERNET";
                        break;

                    case ConnectivityManager.TYPE_MOBILE_DUN:
                        networkType = "TYPE_MOBILE_DUN";
                        break;

                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        networkType = "TYPE_MOBILE_HIPRI";
                        break;

                    case ConnectivityManager.TYPE_MOBILE_MMS:
                        networkType = "TYPE_MOBILE_MMS";
                        break;

                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        networkType = "TYPE_MOBILE_SUPL";
                        break;

                    case ConnectivityManager.TYPE_WIFI:
                        networkType = "TYPE_WIFI";
                        break;

                    case ConnectivityManager.TYPE_WIMAX:
                        networkType = "TYPE_WIMAX";
                        break;

                    case ConnectivityManager.TYPE_BLUETOOTH:
                        networkType = "TYPE_BLUETOOTH";
                        break;

                    case ConnectivityManager.TYPE_DUMMY:
                        networkType = "TYPE_DUMMY";
                        break;

                    // Any type without a case above, including TYPE_MOBILE, is reported as
                    // "TYPE_NONE".
                    default:
                        networkType = "TYPE_NONE";
                        break;
                }
            }
        }
        return networkType;

    }

}
