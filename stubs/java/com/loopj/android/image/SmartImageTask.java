/*
 * Stand-in for SmartImageTask of loopj's android-smart-image-view (the app's modified fork, whose
 * OnCompleteListener gets the cache file path), which no registry serves. It fetches an image URL
 * over HTTP into a file cache (<cache dir>/web_image_cache/<md5 of the URL>), decodes it, and hands
 * the bitmap and the cache path back on the main thread.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SmartImageTask implements Runnable {

    private static final String TAG = "SmartImageTask";
    private static final String CACHE_DIR = "web_image_cache";
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;

    /** Called on the main thread once the image is shown (or failed to load: then the path is null). */
    public abstract static class OnCompleteListener {
        public abstract void onComplete(String cachePath);
    }

    /** What the view does with the result, on the main thread. */
    interface Result {
        void onResult(Bitmap bitmap, String cachePath);
    }

    private final Context mContext;
    private final String mUrl;
    private final Result mResult;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mCancelled;

    SmartImageTask(Context context, String url, Result result) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUrl = url;
        mResult = result;
    }

    void cancel() {
        mCancelled = true;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        String path = null;
        if (!TextUtils.isEmpty(mUrl) && !mCancelled) {
            File file = cacheFile(mContext, mUrl);
            try {
                if (!file.isFile() || file.length() == 0) {
                    download(mUrl, file);
                }
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    path = file.getAbsolutePath();
                } else {
                    Log.w(TAG, "not an image: " + mUrl);
                    file.delete();
                }
            } catch (IOException e) {
                Log.w(TAG, "fetch failed: " + mUrl + ": " + e);
            }
        }
        final Bitmap shown = bitmap;
        final String cachePath = path;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled) {
                    mResult.onResult(shown, cachePath);
                }
            }
        });
    }

    static File cacheFile(Context context, String url) {
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        return new File(dir, md5(url));
    }

    private static void download(String url, File file) throws IOException {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setInstanceFollowRedirects(true);
        File tmp = File.createTempFile(file.getName(), ".part", dir);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            conn.disconnect();
            tmp.delete();
        }
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(s.hashCode());
        }
    }
}
