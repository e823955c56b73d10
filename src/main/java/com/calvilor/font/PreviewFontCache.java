package com.calvilor.font;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;

import com.calvilor.gamecenter.utils.AppUtils;

import java.io.File;

/**
 * The preview fonts: their Typefaces in memory, by URL, and their files on disk
 * (&lt;cache dir&gt;/preview_fonts/&lt;MD5 of the URL&gt;.ttf), where PreviewFont downloads them.
 */
public class PreviewFontCache {

    private static final String DIR_NAME = "preview_fonts";

    /** Typefaces kept in memory; a store page shows a few dozen fonts at most. */
    private static final int MAX_TYPEFACES = 64;

    private static PreviewFontCache mInstance;

    private final LruCache<String, Typeface> mTypefaces = new LruCache<String, Typeface>(MAX_TYPEFACES);

    private final File mDir;

    private PreviewFontCache(Context context) {
        mDir = new File(context.getApplicationContext().getCacheDir(), DIR_NAME);
    }

    public static synchronized PreviewFontCache getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PreviewFontCache(context);
        }
        return mInstance;
    }

    /** The Typeface of the preview font at url if it is in memory, else null. */
    public Typeface get(String url) {
        if (url == null) {
            return null;
        }
        return mTypefaces.get(url);
    }

    void put(String url, Typeface typeface) {
        mTypefaces.put(url, typeface);
    }

    /** The file the preview font at url is downloaded to. */
    File getCacheFile(String url) {
        return new File(mDir, AppUtils.getKey(url) + ".ttf");
    }
}
