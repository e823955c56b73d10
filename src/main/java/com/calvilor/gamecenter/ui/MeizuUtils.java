package com.calvilor.gamecenter.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.ActionBar;

import com.calvilor.gamecenter.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Meizu phones (Flyme) have a SmartBar: the bottom bar that shows the split action bar, and their
 * framework ActionBar has setBackButtonDrawable for the back icon in it. Both are Meizu additions,
 * so they are reached by reflection and do nothing elsewhere.
 */
public class MeizuUtils {

    private static final String TAG = "MeizuUtils";

    /** Whether the phone has a Meizu SmartBar (Build.hasSmartBar() on Flyme, else its model). */
    private static boolean hasSmartBar() {
        try {
            Method method = Build.class.getMethod("hasSmartBar");
            return ((Boolean) method.invoke(null)).booleanValue();
        } catch (Exception e) {
            // not Flyme: decide by the device name
        }
        if (!"Meizu".equalsIgnoreCase(Build.BRAND) && !"Meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
            return false;
        }
        // MX and M9 have a menu key, the later ones (MX2, MX3, ...) a SmartBar
        return !"mx".equals(Build.DEVICE) && !"m9".equals(Build.DEVICE);
    }

    /**
     * Puts the activity's action items into the SmartBar: splits the action bar when the phone has
     * one. Call before the window's decor is made (before the action bar or content is set up).
     */
    public static void setupMeizuSmartBar(Activity activity) {
        if (activity == null || !hasSmartBar()) {
            return;
        }
        activity.getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
        Logger.d(TAG, "setupMeizuSmartBar, split action bar for " + activity.getClass().getSimpleName());
    }

    /**
     * Shows backIcon as the back (up) icon of the action bar: Flyme's setBackButtonDrawable, else the
     * framework's home-as-up indicator.
     */
    public static void setBackIcon(ActionBar actionBar, Drawable backIcon) {
        android.app.ActionBar bar = getFrameworkActionBar(actionBar);
        if (bar == null || backIcon == null) {
            return;
        }
        try {
            Method method = android.app.ActionBar.class.getMethod("setBackButtonDrawable",
                    Drawable.class);
            method.invoke(bar, backIcon);
            return;
        } catch (Exception e) {
            // not Flyme
        }
        if (Build.VERSION.SDK_INT >= 18) {
            bar.setHomeAsUpIndicator(backIcon);
        }
    }

    /** The framework ActionBar the v7 one passes its calls on to, or null. */
    private static android.app.ActionBar getFrameworkActionBar(ActionBar actionBar) {
        if (actionBar == null) {
            return null;
        }
        for (Class<?> cls = actionBar.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (android.app.ActionBar.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        return (android.app.ActionBar) field.get(actionBar);
                    } catch (Exception e) {
                        Logger.w(TAG, "getFrameworkActionBar: " + e);
                        return null;
                    }
                }
            }
        }
        return null;
    }
}
