/*
 * Stand-in for SmartImageView of loopj's android-smart-image-view (the app's modified fork, with
 * setIconImageUrl, setToBackground and a listener that gets the cache path), which no registry
 * serves. An ImageView that fetches its picture from a URL on a background thread (SmartImageTask,
 * with a file cache) and shows it on the main thread, as its image or, after setToBackground(), as
 * its background.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {

    private static final int THREADS = 4;
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(THREADS, r -> {
        Thread t = new Thread(r, "SmartImageView");
        t.setDaemon(true);
        return t;
    });

    private static final LruCache<String, Bitmap> sIcons = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    private SmartImageTask mTask;
    private boolean mToBackground;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Pictures loaded from now on go to the view's background instead of its image. */
    public void setToBackground() {
        mToBackground = true;
    }

    public void setImageUrl(String url) {
        setImageUrl(url, null);
    }

    public void setImageUrl(String url, SmartImageTask.OnCompleteListener listener) {
        load(url, listener, false);
    }

    /**
     * For icons in recycled list and grid rows: the latest URL wins, and icons are also kept in
     * memory, so a row bound again shows its icon at once.
     */
    public void setIconImageUrl(String url) {
        Bitmap cached = url == null ? null : sIcons.get(url);
        if (cached != null) {
            cancel();
            show(cached);
            return;
        }
        load(url, null, true);
    }

    private void load(final String url, final SmartImageTask.OnCompleteListener listener, final boolean icon) {
        cancel();
        mTask = new SmartImageTask(getContext(), url, (bitmap, cachePath) -> {
            mTask = null;
            if (bitmap != null) {
                if (icon) {
                    sIcons.put(url, bitmap);
                }
                show(bitmap);
            }
            if (listener != null) {
                listener.onComplete(cachePath);
            }
        });
        sExecutor.execute(mTask);
    }

    private void cancel() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    private void show(Bitmap bitmap) {
        if (mToBackground) {
            setBackground(new BitmapDrawable(getResources(), bitmap));
        } else {
            setImageBitmap(bitmap);
        }
    }
}
