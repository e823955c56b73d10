package com.alrorio.font.x;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;

/**
 * Entry to per-app fonts: the app's Xposed module is run by the Xposed installer.
 */
public class Utils {

    private static final String TAG = "XUtils";

    /** Opens a section of the Xposed installer (extra "section"; "module" names the module). */
    private static final String ACTION_OPEN_SECTION = "de.robv.android.xposed.installer.OPEN_SECTION";
    private static final String SECTION_MODULES = "modules";

    /**
     * The "app font" entry: opens the Xposed installer's modules, where the app's module is
     * enabled (with a one-time explanation first); without the Xposed installer, explains that
     * per-app fonts need it and offers to get it.
     */
    public static void launchInstaller(final Activity activity) {
        if (!Installer.isXInstalled(activity)) {
            Logger.d(TAG, "Xposed installer not installed");
            showNoInstallerDialog(activity);
        } else if (Store.showXposedAppTips(activity)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.xposed_app_font_title);
            builder.setMessage(R.string.xposed_app_tips_msg);
            builder.setPositiveButton(R.string.xposed_open_installer, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Store.setXposedAppTips(activity);
                    openInstaller(activity);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        } else {
            openInstaller(activity);
        }
    }

    private static void openInstaller(Activity activity) {
        Intent intent = new Intent(ACTION_OPEN_SECTION);
        intent.setPackage(Installer.PACKAGE_NAME);
        intent.putExtra("section", SECTION_MODULES);
        intent.putExtra("module", activity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!FontUtils.isAvailable(activity, intent)) {
            // older or newer installers have no section intent: open the installer itself
            intent = activity.getPackageManager().getLaunchIntentForPackage(Installer.PACKAGE_NAME);
        }
        if (intent == null) {
            Toast.makeText(activity, R.string.xposed_open_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        Logger.d(TAG, "open Xposed installer: " + intent);
        activity.startActivity(intent);
    }

    private static void showNoInstallerDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.xposed_app_font_title);
        builder.setMessage(R.string.xposed_not_installed_msg);
        builder.setPositiveButton(R.string.xposed_get_installer, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent market = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + Installer.PACKAGE_NAME));
                market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (FontUtils.isAvailable(activity, market)) {
                    activity.startActivity(market);
                } else {
                    Toast.makeText(activity, R.string.xposed_no_market, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }
}
