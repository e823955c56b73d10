package com.alrorio.font.x;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The Xposed installer, which runs the app's Xposed module (per-app fonts).
 */
public class Installer {

    /** Package of the Xposed installer app. */
    public static final String PACKAGE_NAME = "de.robv.android.xposed.installer";

    /**
     * Whether the Xposed installer is installed on the phone.
     */
    public static boolean isXInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
