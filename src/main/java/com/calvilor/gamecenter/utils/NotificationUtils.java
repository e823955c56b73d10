/*
 * Builds each notification through newBuilder, which on API 26 and later uses a low-importance
 * channel created on first need, and posts it through notify, which drops it when no
 * NotificationManager is available. A download's progress, pause, failure and success
 * notifications all use the download id, so each replaces the previous one for that download; the
 * update notifications use fixed negative ids. Taps open DownloadManagementActivity through
 * downloadListIntent, start GameCenterService to install, or view the app in a market app.
 */
package com.calvilor.gamecenter.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.calvilor.gamecenter.model.UpdateInfo;
import com.calvilor.gamecenter.service.GameCenterService;
import com.calvilor.gamecenter.ui.DownloadManagementActivity;
import com.alrorio.fontcon.R;

import java.util.ArrayList;

/**
 * The app's notifications, posted by GameCenterService: a download's progress, pause, failure and end
 * (notification id = download id, tap opens the download list), the self-update and the font updates.
 */
public class NotificationUtils {
    private static final String TAG = "NotificationUtils";

    /**
     * Created by newBuilder the first time it is missing; its name is the
     * notification_channel_downloads string.
     */
    private static final String CHANNEL_ID = "downloads";
    /** Download ids are positive: the other notifications take negative ids. */
    private static final int ID_GAME_UPDATE = -1;
    /**
     * Also the request code of its PendingIntent.
     */
    private static final int ID_SELF_UPDATE_MARKET = -2;

    /** The extra DownloadManagementActivity reads to go back to the store on "back". */
    private static final String EXTRA_FROM_NOTIFICATION = "startFromDownloadNotification";

    /**
     * Ongoing and alerting only once, so calling this again for every percent just updates the bar
     * in place. Percent is drawn against a maximum of 100, and startTime as the when keeps the
     * shown time fixed. For example, status "Downloading" and percent 42 give the text
     * "Downloading 42%".
     */
    public static void showProgressNotification(Context ctx, int downloadId, int percent, String status,
            String title, long startTime) {
        Notification.Builder builder = newBuilder(ctx)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(status + " " + percent + "%")
                .setProgress(100, percent, false)
                .setWhen(startTime)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(downloadListIntent(ctx, downloadId));
        notify(ctx, downloadId, builder);
    }

    public static void showDownloadFaildNotification(Context ctx, String appName, int downloadId) {
        showDownloadEndNotification(ctx, downloadId, android.R.drawable.stat_notify_error,
                ctx.getString(R.string.notification_download_failed, appName));
    }

    public static void showDownloadSuccessNotification(Context ctx, String appName, int downloadId) {
        showDownloadEndNotification(ctx, downloadId, android.R.drawable.stat_sys_download_done,
                ctx.getString(R.string.notification_download_success, appName));
    }

    public static void showDownloadPauseNotification(Context ctx, String appName, int downloadId) {
        showDownloadEndNotification(ctx, downloadId, R.drawable.ic_launcher,
                ctx.getString(R.string.notification_download_paused, appName));
    }

    /**
     * Posted under the same id as the progress notification, so it replaces it; unlike progress it
     * is not ongoing and disappears when tapped.
     */
    private static void showDownloadEndNotification(Context ctx, int downloadId, int icon, String title) {
        Notification.Builder builder = newBuilder(ctx)
                .setSmallIcon(icon)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(ctx.getString(R.string.notification_open_download_list))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(downloadListIntent(ctx, downloadId));
        notify(ctx, downloadId, builder);
    }

    /**
     * Takes a download id or one of the negative ids above.
     */
    public static void clearNotification(Context ctx, int id) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
        }
    }

    /** The new version is downloaded: a tap has GameCenterService install it. */
    public static void showSelfUpdateNotification(Context ctx, int downloadId) {
        Intent it = new Intent(ctx, GameCenterService.class);
        it.setAction(GameCenterService.ACTION_INSTALL_GAME);
        it.putExtra(GameCenterService.INTENT_EXTRA_GAME_DL_ID, downloadId);
        // The download id as request code keeps one PendingIntent per download. With the same
        // request code and intent, FLAG_UPDATE_CURRENT would reuse one PendingIntent and overwrite
        // its download id extra.
        PendingIntent pi = PendingIntent.getService(ctx, downloadId, it, pendingFlags());
        Notification.Builder builder = newBuilder(ctx)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(ctx.getString(R.string.notification_self_update_title))
                .setContentTitle(ctx.getString(R.string.notification_self_update_title))
                .setContentText(ctx.getString(R.string.notification_self_update_text))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pi);
        notify(ctx, downloadId, builder);
    }

    /** An update is to be had from the given market app: a tap opens the app's page there. */
    public static void showSelfUpdateNotificationWithMarket(Context ctx, String prompt, String marketPkgName) {
        // the same page AppUtils.updateFromMarket opens
        Uri data = Uri.parse("market://details?id=" + ctx.getPackageName());
        if (marketPkgName != null && marketPkgName.contains("meizu.mstore")) {
            data = Uri.parse("mstore:http://app.meizu.com/phone/apps/" + ctx.getPackageName());
        }
        Intent it = new Intent(Intent.ACTION_VIEW, data);
        // Without a package, the view intent can be handled by any app that opens that URI.
        if (!TextUtils.isEmpty(marketPkgName)) {
            it.setPackage(marketPkgName);
        }
        // Needed because the PendingIntent starts the activity from outside an activity.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(ctx, ID_SELF_UPDATE_MARKET, it, pendingFlags());
        String title = ctx.getString(R.string.app_name);
        // The ticker falls back to the app name when prompt is empty.
        Notification.Builder builder = newBuilder(ctx)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(TextUtils.isEmpty(prompt) ? title : prompt)
                .setContentTitle(title)
                .setContentText(prompt)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pi);
        notify(ctx, ID_SELF_UPDATE_MARKET, builder);
    }

    /** The fonts with a newer version; a tap opens the download list, which offers the updates. */
    public static void showGameUpdateNotification(Context ctx, ArrayList<UpdateInfo> updates) {
        // No updates clears any update notification shown before.
        if (updates == null || updates.isEmpty()) {
            clearNotification(ctx, ID_GAME_UPDATE);
            return;
        }
        StringBuilder names = new StringBuilder();
        // Joins the non-empty short names with the ideographic comma. For names "A", "" and "B"
        // the text is "A、B", while the title, built from updates.size(), counts 3.
        for (UpdateInfo info : updates) {
            if (!TextUtils.isEmpty(info.getSname())) {
                if (names.length() > 0) {
                    names.append("、");
                }
                names.append(info.getSname());
            }
        }
        String title = ctx.getString(R.string.notification_game_update_title, updates.size());
        Notification.Builder builder = newBuilder(ctx)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(names)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(downloadListIntent(ctx, ID_GAME_UPDATE));
        notify(ctx, ID_GAME_UPDATE, builder);
    }

    private static PendingIntent downloadListIntent(Context ctx, int requestCode) {
        Intent it = new Intent(ctx, DownloadManagementActivity.class);
        it.putExtra(EXTRA_FROM_NOTIFICATION, true);
        // NEW_TASK is needed from a non-activity context; CLEAR_TOP finishes the activities above
        // an existing DownloadManagementActivity in its task.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, requestCode, it, pendingFlags());
    }

    private static int pendingFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23; before that the flags stay FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    @SuppressWarnings("deprecation")
    private static Notification.Builder newBuilder(Context ctx) {
        // Channels exist from API 26, where a builder without a channel id is deprecated, hence
        // the suppressed warning.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating the channel only when missing leaves an existing one as it is;
            // IMPORTANCE_LOW shows the notifications without sound.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        ctx.getString(R.string.notification_channel_downloads),
                        NotificationManager.IMPORTANCE_LOW));
            }
            return new Notification.Builder(ctx, CHANNEL_ID);
        }
        return new Notification.Builder(ctx);
    }

    private static void notify(Context ctx, int id, Notification.Builder builder) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a manager the notification is logged and dropped rather than thrown.
        if (nm == null) {
            Logger.w(TAG, "no NotificationManager");
            return;
        }
        nm.notify(id, builder.build());
    }
}
