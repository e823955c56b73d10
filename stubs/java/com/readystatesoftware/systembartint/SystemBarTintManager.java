/* Stand-in for jgilfelt's SystemBarTint SystemBarTintManager (not served from a registry): it records which
 * system bars are tinted and with what, and where the platform lets an app colour its bars itself (API 21+)
 * it sets that colour on the activity's window. It adds no views. */
package com.readystatesoftware.systembartint;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Window;

public class SystemBarTintManager {
    private final Window mWindow;
    private boolean mStatusBarTintEnabled;
    private boolean mNavBarTintEnabled;
    private Integer mStatusBarColor;
    private Integer mNavBarColor;

    public SystemBarTintManager(Activity activity) {
        mWindow = activity.getWindow();
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintEnabled = enabled;
        apply();
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        mNavBarTintEnabled = enabled;
        apply();
    }

    /** Tints both bars with one colour. */
    public void setTintColor(int color) {
        mStatusBarColor = color;
        mNavBarColor = color;
        apply();
    }

    public void setStatusBarTintDrawable(Drawable drawable) {
        Integer color = colorOf(drawable);
        if (color != null) {
            mStatusBarColor = color;
            apply();
        }
    }

    public void setNavigationBarTintDrawable(Drawable drawable) {
        Integer color = colorOf(drawable);
        if (color != null) {
            mNavBarColor = color;
            apply();
        }
    }

    private static Integer colorOf(Drawable drawable) {
        return drawable instanceof ColorDrawable ? ((ColorDrawable) drawable).getColor() : null;
    }

    @SuppressWarnings("deprecation")
    private void apply() {
        if (mWindow == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (mStatusBarTintEnabled && mStatusBarColor != null) {
            mWindow.setStatusBarColor(mStatusBarColor);
        }
        if (mNavBarTintEnabled && mNavBarColor != null) {
            mWindow.setNavigationBarColor(mNavBarColor);
        }
    }
}
