package com.calvilor.gamecenter.utils;

import android.content.Context;

import com.baidu.yi.sdk.ubc.parser.ProfileManager;
import com.baidu.yi.sdk.ubc.parser.UBCProfile;
import com.baidu.yi.sdk.ubc.storage.StorageManager;
import com.baidu.yi.sdk.ubc.util.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The statistics event log. Each event StatisticsUtils reports is written with its time to
 * ubc_events.log in the app's external files folder (the internal one when there is none).
 * enableUbc also tells whether the UBC statistics are on: the UBC profile (assets/ubcprofile.xml,
 * replaced by the statistics server at check-in) is loaded and enabled.
 */
public class LogToFile {
    private static final String TAG = "LogToFile";
    private static final String LOG_NAME = "ubc_events.log";

    private static LogToFile mInstance;

    private final Context mContext;
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private LogToFile(Context ctx) {
        mContext = ctx;
    }

    public static synchronized LogToFile getInstance(Context ctx) {
        if (mInstance == null) {
            Context appCtx = ctx.getApplicationContext();
            mInstance = new LogToFile(appCtx != null ? appCtx : ctx);
        }
        return mInstance;
    }

    /**
     * Logs the event and tells whether it is to be reported.
     *
     * @param event the event's name and values, e.g. "detailActivityVisited:name:id"
     * @return true if the UBC statistics are on
     */
    public synchronized boolean enableUbc(String event) {
        boolean enabled = isUbcEnabled();
        write(mTimeFormat.format(new Date()) + (enabled ? " " : " (ubc off) ") + event + "\n");
        return enabled;
    }

    private boolean isUbcEnabled() {
        UBCProfile profile = ProfileManager.getInstance(mContext, Configuration.getInstance(mContext),
                StorageManager.getInstance(mContext)).getProfile();
        return profile != null && profile.isEnabled();
    }

    private void write(String line) {
        File dir = mContext.getExternalFilesDir(null);
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            dir = mContext.getFilesDir();
        }
        File log = new File(dir, LOG_NAME);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(log, true);
            out.write(line.getBytes("UTF-8"));
        } catch (IOException e) {
            Logger.w(TAG, "cannot write " + log + ": " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.w(TAG, "cannot close " + log + ": " + e.getMessage());
                }
            }
        }
    }
}
