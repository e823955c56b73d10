package com.calvilor.gamecenter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.calvilor.font.SamsungInstall;
import com.calvilor.gamecenter.feedback.FeedbackDataHelper;
import com.calvilor.gamecenter.service.GameCenterService;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.Store;

/**
 * Broadcasts from outside the app's screens, handed to GameCenterService:
 * - the daily alarm GameCenterService sets (ACTION_ALARM_SCHEDULE) starts the daily task (self-update check),
 *   at most once a day, and sends again the feedbacks kept after a failed sending;
 * - a package added or removed starts "game_installed_unstall" with the package name; a FlipFont package the
 *   Samsung installer is waiting for also gets the font-settings step.
 */
public class ExternalReceiver extends BroadcastReceiver {
    private static final String TAG = "ExternalReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d(TAG, "onReceive, action = " + action);

        if (GameCenterService.ACTION_ALARM_SCHEDULE.equals(action)) {
            AppUtils.checkGameCenterUpdate(context);
            FeedbackDataHelper feedbacks = new FeedbackDataHelper(context);
            boolean hasFeedback = !feedbacks.getInfoList("").isEmpty();
            feedbacks.close();
            if (hasFeedback) {
                Intent it = new Intent(GameCenterService.ACTION_SEND_FEEDBACK);
                it.setClass(context, GameCenterService.class);
                context.startService(it);
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            Uri data = intent.getData();
            String pkgName = data != null ? data.getSchemeSpecificPart() : null;
            if (TextUtils.isEmpty(pkgName)) {
                return;
            }
            boolean isInstall = Intent.ACTION_PACKAGE_ADDED.equals(action);
            if (!isInstall && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // an update: its PACKAGE_ADDED follows
                return;
            }

            Intent it = new Intent(GameCenterService.ACTION_GAME_INSTALLED_UNINSTALLED);
            it.setClass(context, GameCenterService.class);
            it.putExtra(GameCenterService.INTENT_EXTRA_PKG_NAME, pkgName);
            it.putExtra(GameCenterService.INTENT_EXTRA_IS_INSTALL, isInstall);
            context.startService(it);

            if (isInstall && pkgName.equals(Store.getInstallFontPackageName(context))) {
                Store.saveInstallFontPackageName(context, null);
                SamsungInstall.fontApkInstalled(context);
            }
        }
    }
}
