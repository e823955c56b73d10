/*
 * Implements the InstallFont steps for a device whose font picker lives in the system settings
 * app. preinstall screens the downloaded file: a ttf or empty path gets a toast, and a font that
 * is already current or whose package is already installed sends the user to the font settings
 * screen. Both of those cases return false, while any other file returns true. install asks for
 * confirmation and then passes the APK to PackageUtils.installPackage. fontApkInstalled repeats
 * the success toast and settings screen and is static so it needs no instance, and restore only
 * opens the font settings screen for the user.
 */
package com.calvilor.font;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.PackageUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;

import java.util.List;

public class SamsungInstall implements InstallFont {

    @Override
    public boolean preinstall(Context context, BaseAppListAdapter.RankAppInfo appInfo) {
        if (appInfo == null) {
            throw new IllegalArgumentException("RankAppInfo can not be null");
        }
        // An empty or null file name is treated like a ttf, so a missing download path ends here
        // with the ttf toast.
        if (isTtf(appInfo.mDownloadFileName)) {
            showInstallTtfTips(context);
        } else {
            boolean isInstall = FontUtils.isDefaultFont(appInfo);
            if (isInstall) {
                showInstallSuccessTips(context);
                openFontSettingsActivity(context);
            } else {
                PackageManager pm = context.getPackageManager();
                String pkgName = null;
                // Takes the package name from the archive itself rather than from
                // appInfo.packageName; pkgInfo is null when the file cannot be parsed as a
                // package, and the method then returns true without saving a name.
                PackageInfo pkgInfo = pm.getPackageArchiveInfo(appInfo.mDownloadFileName,
                        PackageManager.GET_ACTIVITIES);
                if (pkgInfo != null) {
                    pkgName = pkgInfo.packageName;
                    try {
                        // Linear scan of every installed package; for example, if the archive
                        // declares a package name that is already installed, the user goes
                        // straight to the settings screen and false is returned.
                        List<PackageInfo> pkgs = pm
                                .getInstalledPackages(PackageManager.GET_ACTIVITIES);
                        boolean installed = false;
                        for (PackageInfo info : pkgs) {
                            if (info.packageName.equals(pkgName)) {
                                installed = true;
                                break;
                            }
                        }

                        if (installed) {
                            showInstallSuccessTips(context);
                            openFontSettingsActivity(context);
                            return false;
                        }
                    } catch (Exception e) {
                    }
                    // Stores the package name about to be installed before true is returned.
                    Store.saveInstallFontPackageName(context, pkgName);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for null or empty paths and for any name ending in .ttf in any letter case,
     * e.g. "Font.TTF".
     */
    private boolean isTtf(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return true;
        }
        if (filePath.toLowerCase().endsWith(".ttf")) {
            return true;
        }

        return false;
    }

    private void showInstallTtfTips(Context context) {
        Toast.makeText(context, R.string.sx_ttf_tips, Toast.LENGTH_LONG).show();
    }

    /**
     * Tries three targets in order and moves to the next only when startActivity throws: the
     * settings app's font list activity, a second settings font screen, then the generic display
     * settings. NEW_TASK is set because the context may not be an activity. An exception from the
     * last attempt propagates to the caller.
     */
    private static void openFontSettingsActivity(Context context) {
        try {
            final String TAGE_NAME_IN_PKG = "com.android.settings";
            final String SAMSUNG_FONT_ACTIVITY = "com.android.settings.flipfont.FontListProgressActivity";
            Intent intent = new Intent();
            intent.setClassName(TAGE_NAME_IN_PKG, SAMSUNG_FONT_ACTIVITY);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e1) {
            try {
                String MMI_CUSTOMER_PKG = "com.sec.android.easysettings";
                String MMI_CUSTOMER_FONT_ACTIVITY = "com.sec.android.easysettings.font.FontSetting";
                Intent intent = new Intent();
                intent.setClassName(MMI_CUSTOMER_PKG, MMI_CUSTOMER_FONT_ACTIVITY);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e2) {
                Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    private static void showInstallSuccessTips(Context context) {
        Toast.makeText(context, R.string.samsung_sucess_tips, Toast.LENGTH_LONG).show();
    }

    @Override
    public void install(final Context context, final BaseAppListAdapter.RankAppInfo info) {

        // Installs only after the user confirms; cancel or a touch outside closes the dialog
        // without installing.
        showChangeFontTipsDialog(context, info);
    }

    private void showChangeFontTipsDialog(final Context context, final BaseAppListAdapter.RankAppInfo info) {
        CustomDialog dialog = new CustomDialog.Builder(context).create();
        dialog.setTitle(R.string.samsung_install_title);
        dialog.setMessage(R.string.samsung_install_dialog_msg);
        dialog.setNegativeButton(context.getString(R.string.cancel), null);
        dialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                installFontApk(context, info);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Passes the downloaded path, package name and version code to PackageUtils; subclasses can
     * override how the APK is installed.
     */
    protected void installFontApk(Context context, BaseAppListAdapter.RankAppInfo info) {
        PackageUtils utils = PackageUtils.instance(context);
        utils.installPackage(info.mDownloadFileName, info.packageName, info.versionCode);
    }

    public static void fontApkInstalled(Context context) {
        showInstallSuccessTips(context);
        openFontSettingsActivity(context);
    }

    @Override
    public void restore(final Activity activity) {
        CustomDialog dialog = new CustomDialog.Builder(activity).create();
        dialog.setTitle(R.string.hw_notice_title);
        dialog.setMessage(R.string.sx_restore_message);
        dialog.setNegativeButton(activity.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.setPositiveButton(activity.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only opens the font settings screen; the user picks the font there, and
                        // nothing is reset by this class.
                        openFontSettingsActivity(activity);
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }
}
