package com.calvilor.gamecenter.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calvilor.font.PreviewFont;
import com.calvilor.font.PreviewFontCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A TextView shown in a font: setFontUrl takes a font file path, or the http URL of a preview font,
 * which is downloaded in the background as FontEditText does (same task, same cache).
 */
public class FontTextView extends TextView {
    private String mFontUrl;
    private FontEditText.DownloadPreviewFontTask currentTask;
    private Context mCtx;

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCtx = context.getApplicationContext();
    }

    /** The font path or URL last set, so that list rows can skip setting the same font again. */
    public String getFontUrl() {
        return mFontUrl;
    }

    public void setFontUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // a font still loading for an earlier url must not land on this view
        cancelTask();
        mFontUrl = url;
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            try {
                Typeface type = Typeface.createFromFile(url);
                if (type != null) {
                    setTypeface(type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Typeface typeface = PreviewFontCache.getInstance(mCtx).get(url);
            if (typeface != null) {
                setTypeface(typeface);
            } else {
                setFont(url, new PreviewFont(url));
            }
        }
    }

    private void setFont(final String url, PreviewFont font) {
        currentTask = new FontEditText.DownloadPreviewFontTask(getContext(), font);
        currentTask.setOnCompleteHandler(new FontEditText.DownloadPreviewFontTask.OnCompleteHandler() {
            @Override
            public void onComplete(Typeface typeface, String filePath) {
                if (typeface != null && url.equals(mFontUrl)) {
                    setTypeface(typeface);
                }
            }
        });

        threadPool.execute(currentTask);
    }

    private void cancelTask() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
    }

    private static final int LOADING_THREADS = 4;
    private static ExecutorService threadPool = Executors.newFixedThreadPool(LOADING_THREADS);
}
