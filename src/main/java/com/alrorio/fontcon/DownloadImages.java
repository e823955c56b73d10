package com.alrorio.fontcon;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the images of the exit ads (Store.updateExitAds starts it with the URLs in "images_key") into the
 * app's cache, so that ExitAds can show an ad when the user leaves, even offline. An image already in the cache
 * is not fetched again.
 */
public class DownloadImages extends IntentService {
    private static final String TAG = "DownloadImages";
    private static final String EXTRA_IMAGES = "images_key";
    private static final String CACHE_DIR = "exit_ads";
    private static final int TIMEOUT = 15 * 1000;

    public DownloadImages() {
        super(TAG);
    }

    /** The cache file of an exit-ad image URL (it may not exist yet). */
    public static File getImageFile(Context context, String url) {
        return new File(new File(context.getCacheDir(), CACHE_DIR), AppUtils.getKey(url));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String[] images = intent != null ? intent.getStringArrayExtra(EXTRA_IMAGES) : null;
        if (images == null) {
            return;
        }
        for (String url : images) {
            // Store.updateExitAds leaves the slots of installed apps' ads empty
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            File file = getImageFile(this, url);
            if (file.exists()) {
                Logger.d(TAG, "cached already: " + url);
                continue;
            }
            try {
                download(url, file);
                Logger.d(TAG, "cached " + url + " in " + file);
            } catch (IOException e) {
                Logger.w(TAG, "can't fetch " + url + ": " + e);
            }
        }
    }

    /** Fetches the URL into the file, through a temporary file beside it. */
    public static void download(String url, File file) throws IOException {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        File tmp = new File(dir, file.getName() + ".tmp");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            tmp.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("can't move " + tmp + " to " + file);
        }
    }
}
