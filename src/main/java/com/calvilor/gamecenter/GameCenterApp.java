package com.calvilor.gamecenter;

import android.app.Application;
import android.text.TextUtils;

import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The application: keeps what the app needs everywhere without a context at hand (the channel for
 * the requests, the temp file the font copies go through, the MD5s of the fonts the phone uses now).
 */
public class GameCenterApp extends Application {

    private static final String TAG = "GameCenterApp";

    /**
     * The app-private file a font goes through on its way into /system/fonts: FontUtils copies to it
     * with plain file IO and RootTools copies from it. Null until the application is created.
     */
    public static String TEMP_FILE;

    /** MD5 (lowercase hex) of the phone's current English system font file, null when unknown. */
    public static volatile String EN_MD5;

    /** MD5 (lowercase hex) of the phone's current Chinese system font file, null when unknown. */
    public static volatile String ZH_MD5;

    private static GameCenterApp mInstance;

    private static String sChannel;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        TEMP_FILE = new File(getFilesDir(), "font.ttf").getAbsolutePath();
        Logger.d(TAG, "onCreate, TEMP_FILE = " + TEMP_FILE);
    }

    /**
     * The channel id sent with every request, as AppUtils.getAppChannel reads it (preferences, else
     * res/raw/channel). Empty before the application is created.
     */
    public static synchronized String getChannel() {
        if (TextUtils.isEmpty(sChannel) && mInstance != null) {
            sChannel = AppUtils.getAppChannel(mInstance);
        }
        return sChannel != null ? sChannel : "";
    }

    /**
     * Recomputes EN_MD5 and ZH_MD5 from the system font files the app replaces when it installs a
     * font (FontUtils.EN_FONT_PATH and FontUtils.FALLBACK_FONT_PATH). The files are read on a worker
     * thread; a missing or unreadable file gives null.
     */
    public void updateCurrentFontFilesMD5() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EN_MD5 = getFileMD5(FontUtils.EN_FONT_PATH);
                ZH_MD5 = getFileMD5(FontUtils.FALLBACK_FONT_PATH);
                Logger.d(TAG, "updateCurrentFontFilesMD5, EN_MD5 = " + EN_MD5 + ", ZH_MD5 = " + ZH_MD5);
            }
        }, "FontFilesMD5").start();
    }

    /** Lowercase hex MD5 of a file's content (as the server writes a font's md5), or null. */
    private static String getFileMD5(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            Logger.w(TAG, "getFileMD5, no file " + path);
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digester.update(buffer, 0, len);
            }
            return AppUtils.byteArrayToHex(digester.digest()).toLowerCase(Locale.US);
        } catch (IOException e) {
            Logger.w(TAG, "getFileMD5, cannot read " + path + ": " + e);
        } catch (NoSuchAlgorithmException e) {
            Logger.e(TAG, "getFileMD5: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
}
