/*
 * Chooses the font installer for the current device from build properties and installed packages.
 * getInstaller checks in a fixed order. A Yi platform gets NormalRootInstall. Otherwise, a Huawei
 * device with the Huawei theme manager gets HuaweiInstall, then MIUI gets MiuiInstall, then
 * Samsung gets SamsungInstall, and anything else gets NormalRootInstall. The lowercase Build
 * getters and the package and getprop probes supply these checks.
 */
package com.calvilor.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.calvilor.gamecenter.utils.PackageUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class InstallFactory {

    /**
     * Each Build getter lowercases its field and turns null into an empty string, so the contains
     * and equals checks below never see null and ignore case.
     */
    @SuppressLint("DefaultLocale")
    private static String getBrand() {
        return Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
    }

    @SuppressLint("DefaultLocale")
    private static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
    }

    @SuppressLint("DefaultLocale")
    private static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL.toLowerCase();
    }

    @SuppressLint("DefaultLocale")
    private static String getDisplay() {
        return Build.DISPLAY == null ? "" : Build.DISPLAY.toLowerCase();
    }

    @SuppressLint("DefaultLocale")
    public static InstallFont getInstaller(Context context) {
        InstallFont installFont = null;
        if (PackageUtils.isYiPlatform(context)) {
            installFont = new NormalRootInstall();
        } else {
            int androidVersion = android.os.Build.VERSION.SDK_INT;
            String lowerManufacturer = getManufacturer();
            String lowerModel = getModel();
            String lowerBrand = getBrand();

            // Brand or manufacturer alone isn't enough; the flag stays true only when the Huawei
            // theme manager is also found. For example, a HUAWEI phone without it falls through to
            // the MIUI and Samsung checks.
            boolean probablyHuawei = lowerManufacturer.contains("huawei")
                || lowerBrand.equals("huawei");
            PackageManager pm = context.getPackageManager();
            if (probablyHuawei && haveHwThemeManager(pm)) {
                probablyHuawei = true;
            } else {
                probablyHuawei = false;
            }
            // MIUI is detected by three tests, each tried only if the previous one failed. The
            // first is 'miui' in Build.DISPLAY, the second is brand xiaomi with a model containing
            // mi or 1s, and the last is isOtherMiuiRom.
            boolean isMiui = getDisplay().contains("miui");
            if (!isMiui) {
                // DISPLAY中不含miui时，再按品牌和型号判断
                if (lowerBrand.equals("xiaomi")
                    && (lowerModel.contains("mi") || lowerModel.contains("1s"))) {
                    isMiui = true;
                }
            }
            // 通过主题管理器和系统属性判断是否为miui
            if (!isMiui) {
                isMiui = isOtherMiuiRom(pm);
            }
            boolean isSamsung = lowerManufacturer.contains("samsung");
            boolean isGoogle = lowerModel.contains("google") ||
                lowerModel.contains("nexus");
            if (probablyHuawei) {
                installFont = new HuaweiInstall();
            } else if (isMiui) {
                installFont = new MiuiInstall();
            } else if (isSamsung && androidVersion >= 9 && !isGoogle) {
                installFont = new SamsungInstall();
            } else {
                installFont = new NormalRootInstall();
            }
        }
        return installFont;
    }

    /**
     * Runs getprop and returns the first line it prints. Returns null if the command can't be
     * started or read, or if it prints nothing.
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            Log.e("SystemProperty", "Unable to read sysprop " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e("SystemProperty", "Exception while closing InputStream", e);
                }
            }
        }
        return line;
    }
    /**
     * Requires both a launcher for the com.android.thememanager package and a
     * ro.miui.ui.version.name value that getprop returns.
     */
    private static boolean isOtherMiuiRom(PackageManager pm) {
        return isMiui(pm) && getSystemProperty("ro.miui.ui.version.name") != null;
    }

    /**
     * Any exception from the lookup is swallowed and counts as not MIUI.
     */
    private static boolean isMiui(PackageManager pm) {
        boolean isMiui = false;
        try {
            Intent intent = pm.getLaunchIntentForPackage("com.android.thememanager");
            if (intent != null) {
                isMiui = true;
            }
        } catch (Exception e) {
        }
        return isMiui;
    }

    /**
     * True when the theme manager has a launch intent. The explicit-activity query runs only if
     * the lookup throws; a null launch intent simply means false.
     */
    private static boolean haveHwThemeManager(PackageManager pm) {
        boolean havaHwtheme = false;
        try {
            Intent intent = pm
                .getLaunchIntentForPackage("com.huawei.android.thememanager");
            if (intent != null) {
                havaHwtheme = true;
            }
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setClassName("com.huawei.android.thememanager",
                "com.huawei.android.thememanager.HwThemeManagerActivity");
            List<ResolveInfo> list = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null && list.size() > 0) {
                havaHwtheme = true;
            }
        }
        return havaHwtheme;
    }
}
