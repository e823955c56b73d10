/*
 * Returns the packages installed on the device as PackageManager lists them with no extra flags.
 */
package com.calvilor.gamecenter.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public final class LocalPackageUtils {

    private final static String TAG = "LocalPackageUtils";

    public static List<PackageInfo> getLocalPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(0);
        apps = pm.getInstalledPackages(0);
        return apps;
    }

}
