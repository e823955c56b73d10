package com.calvilor.font;

import android.content.Context;
import android.graphics.Typeface;

import com.alrorio.fontcon.DownloadImages;
import com.calvilor.gamecenter.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A font's preview font: a small TTF at an http URL (a font's "iconurl"). getTypeface downloads it
 * into the cache once (PreviewFontCache) and makes a Typeface of it. It blocks: call it off the
 * main thread.
 */
public class PreviewFont {

    private static final String TAG = "PreviewFont";

    /** One lock per URL, so that views asking for the same font at once download it once. */
    private static final Map<String, Object> sLocks = new HashMap<String, Object>();

    private final String mUrl;

    private String mCachePath;

    public PreviewFont(String url) {
        mUrl = url;
    }

    /**
     * The preview font's Typeface: from memory, else from the cached file, else downloaded first.
     * Null when it cannot be had (no network, not a font).
     */
    public Typeface getTypeface(Context context) {
        if (mUrl == null || context == null) {
            return null;
        }
        PreviewFontCache cache = PreviewFontCache.getInstance(context);
        File file = cache.getCacheFile(mUrl);
        Typeface typeface = cache.get(mUrl);
        if (typeface != null) {
            mCachePath = file.getAbsolutePath();
            return typeface;
        }

        synchronized (lockFor(mUrl)) {
            typeface = cache.get(mUrl);
            if (typeface == null) {
                try {
                    if (!file.isFile() || file.length() == 0) {
                        DownloadImages.download(mUrl, file);
                    }
                    typeface = Typeface.createFromFile(file);
                } catch (IOException e) {
                    Logger.w(TAG, "cannot download " + mUrl + ": " + e);
                } catch (RuntimeException e) {
                    Logger.w(TAG, "not a font: " + mUrl + ": " + e);
                    file.delete();
                }
                if (typeface != null) {
                    cache.put(mUrl, typeface);
                }
            }
        }
        if (typeface != null) {
            mCachePath = file.getAbsolutePath();
        }
        return typeface;
    }

    /** The cached font file once getTypeface has given a Typeface, else null. */
    public String getCachePath() {
        return mCachePath;
    }

    private static Object lockFor(String url) {
        synchronized (sLocks) {
            Object lock = sLocks.get(url);
            if (lock == null) {
                lock = new Object();
                sLocks.put(url, lock);
            }
            return lock;
        }
    }
}
