package com.calvilor.gamecenter.utils;

import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Sizes for scaling bitmaps down to the screen.
 */
public class BitmapScaleDownUtil {

    /** The display's width and height in pixels, as {width, height}. */
    public static int[] getScreenDimension(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return new int[] {
                metrics.widthPixels, metrics.heightPixels
        };
    }
}
