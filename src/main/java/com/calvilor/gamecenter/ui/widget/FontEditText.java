/*
 * Sets an EditText's typeface from a local font file or a remote preview font. Local paths are
 * loaded directly. Remote URLs starting with "http:" are looked up first in PreviewFontCache. On a
 * miss, a DownloadPreviewFontTask runs on a shared four-thread pool, calls PreviewFont.getTypeface
 * off the calling thread, and posts the result through an OnCompleteHandler created on the thread
 * that called setFont, where the view's typeface is then set. setFont cancels the view's previous
 * task, so only the latest one reports back.
 */
package com.calvilor.gamecenter.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.EditText;

import com.calvilor.font.PreviewFont;
import com.calvilor.font.PreviewFontCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FontEditText extends EditText {
    private String mFontUrl;
    /**
     * This is the only task whose result this view accepts, and each setFont call replaces it.
     */
    private DownloadPreviewFontTask currentTask;
    private Context mCtx;
    static class DownloadPreviewFontTask implements Runnable {
        private static final int FONT_READY = 0;
        private PreviewFont font;
        private OnCompleteHandler onCompleteHandler;
        /**
         * The flag is checked only in complete, so a cancelled task still loads the typeface and
         * just does not post the result.
         */
        private boolean cancelled = false;
        private Context context;
        
        public DownloadPreviewFontTask(Context context, PreviewFont font) {
            this.font = font;
            this.context = context;
        }

        @Override
        public void run() {
            if (font != null) {
                complete(font.getTypeface(context));
                // The context reference is dropped once the typeface is loaded, but only when a
                // font was given.
                context = null;
            }
        }

        public void setOnCompleteHandler(OnCompleteHandler handler) {
            onCompleteHandler = handler;
        }

        public void cancel() {
            cancelled = true;
        }
        
        public void complete(Typeface typeface) {
            // A message is posted only when a handler is set and the task was not cancelled. Its
            // obj is the typeface, which may be null, and its data bundle carries the font's cache
            // path.
            if (onCompleteHandler != null && !cancelled) {
                Message msg = onCompleteHandler.obtainMessage(FONT_READY, typeface);
                Bundle bundle = new Bundle();
                bundle.putString("cachePath", font.getCachePath());
                msg.setData(bundle);
                onCompleteHandler.sendMessage(msg);
            }
        }

        public abstract static class OnCompleteListener {
            public abstract void onComplete(String filePath);
        }

        /**
         * handleMessage unpacks the typeface and cache path and calls onComplete, which does
         * nothing here; callers override it, as setFont does.
         */
        public static class OnCompleteHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                Typeface typeface = (Typeface) msg.obj;
                onComplete(typeface, msg.getData().getString("cachePath")) ;
            }
            
            public void onComplete(Typeface typeface, String filePath) {
                
            }
        }
    }
    
    public FontEditText(Context context) {
        super(context);
        // The application context, not the view's own, is what gets passed to PreviewFontCache.
        mCtx = context.getApplicationContext();
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCtx = context.getApplicationContext();
    }

    public FontEditText(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        mCtx = context.getApplicationContext();
    }

    /**
     * This returns the last remote URL that missed the cache; local paths and cache hits leave it
     * unchanged.
     */
    public String getFontUrl() {
        return mFontUrl;
    }
    
    public void setFontUrl(String url) {
        // Anything not starting with "http:" is treated as a file path, including "https:" URLs.
        // Errors from createFromFile are printed and the typeface stays as it was; a null url
        // throws before this check.
        if (!url.startsWith("http:")) {
            Typeface type;
            try {
                type = Typeface.createFromFile(url);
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
                mFontUrl = url;
                setFont(new PreviewFont(url));
            }
        }
    }
    
    /**
     * This cancels any pending task first, so a slower earlier load cannot overwrite a newer font.
     */
    public void setFont(PreviewFont image) {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }

        // The task gets the view's own context and drops it after loading.
        currentTask = new DownloadPreviewFontTask(getContext(), image);
        currentTask.setOnCompleteHandler(new DownloadPreviewFontTask.OnCompleteHandler() {
            @Override
            public void onComplete(Typeface typeface, String filePath) {
                // A null typeface is ignored and the current one is kept.
                if (typeface != null) {
                    setTypeface(typeface);
                }
            }
        });

        threadPool.execute(currentTask);
    }

    private static final int LOADING_THREADS = 4;
    /**
     * The pool is static and shared by every instance, so at most four fonts load at once and the
     * rest wait in its queue.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(LOADING_THREADS);

    public static void cancelAllTasks() {
        // shutdownNow interrupts running loads and drops queued ones, which then never post. A new
        // pool is created right after so later setFont calls still run.
        threadPool.shutdownNow();
        threadPool = Executors.newFixedThreadPool(LOADING_THREADS);
    }
}
