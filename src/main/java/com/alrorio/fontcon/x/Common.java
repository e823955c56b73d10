package com.alrorio.fontcon.x;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvilor.gamecenter.utils.Logger;

import java.io.File;
import java.util.Map;

/**
 * What the app and its Xposed module share: the per-app fonts, kept in a preferences file the
 * module reads from the app's data folder. For each app package P, "path_P" is the TTF to use in
 * that app and "name_P" the name of the font it came from.
 */
public class Common {

    private static final String TAG = "XCommon";

    /** Name of the shared preferences file with the per-app fonts. */
    public static final String PREFS_NAME = "app_fonts";
    /** Prefix of the key that maps an app package to the TTF path used in it. */
    public static final String KEY_PATH_PREFIX = "path_";
    /** Prefix of the key that maps an app package to the name of its font. */
    public static final String KEY_NAME_PREFIX = "name_";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives an app its own font: the TTF at ttfPath, from the font called fontName.
     */
    public static boolean setAppFont(Context context, String packageName, String fontName, String ttfPath) {
        boolean done = getPreferences(context).edit()
                .putString(KEY_PATH_PREFIX + packageName, ttfPath)
                .putString(KEY_NAME_PREFIX + packageName, fontName)
                .commit();
        makeReadable(context);
        Logger.d(TAG, "app font " + packageName + " -> " + fontName + " (" + ttfPath + "): " + done);
        return done;
    }

    /**
     * Gives an app back the system font.
     */
    public static boolean clearAppFont(Context context, String packageName) {
        boolean done = getPreferences(context).edit()
                .remove(KEY_PATH_PREFIX + packageName)
                .remove(KEY_NAME_PREFIX + packageName)
                .commit();
        makeReadable(context);
        Logger.d(TAG, "app font " + packageName + " cleared: " + done);
        return done;
    }

    /**
     * The name of the font an app uses, or null when it uses the system font.
     */
    public static String getAppFontName(Context context, String packageName) {
        return getPreferences(context).getString(KEY_NAME_PREFIX + packageName, null);
    }

    /**
     * Whether some app uses the font called fontName.
     */
    public static boolean isFontUsing(Context context, String fontName) {
        if (fontName == null) {
            return false;
        }
        Map<String, ?> all = getPreferences(context).getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (entry.getKey().startsWith(KEY_NAME_PREFIX) && fontName.equals(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** Lets the module, which runs inside other apps, read the preferences file. */
    private static void makeReadable(Context context) {
        String data = context.getApplicationInfo().dataDir;
        if (data == null) {
            return;
        }
        File dataDir = new File(data);
        File prefsDir = new File(dataDir, "shared_prefs");
        File prefs = new File(prefsDir, PREFS_NAME + ".xml");
        dataDir.setExecutable(true, false);
        prefsDir.setExecutable(true, false);
        prefs.setReadable(true, false);
    }
}
