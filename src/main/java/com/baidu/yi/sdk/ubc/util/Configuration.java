package com.baidu.yi.sdk.ubc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The UBC SDK's settings and registry.
 * Settings: key=value lines of assets/ubcconfig.xml (read as AppConfig reads it): "server_url", the
 * statistics server the data and check-ins are posted to, and "storage_maxsize", the bytes the
 * local metric database may take.
 * Registry: the numbers the SDK keeps between runs (last upload "lut", last failed upload "luft",
 * last check-in "lct", profile version "pv", flow threshold "mft", SDK traffic "smmt"/"smwt"/"stut"/"stct", ...),
 * in the shared preferences "ubc_registry"; a key never set reads 0.
 */
public class Configuration {
    private static final String TAG = Configuration.class.getSimpleName();

    private static final String CONFIG_FILE = "ubcconfig.xml";
    private static final String REGISTRY_NAME = "ubc_registry";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_STORAGE_MAXSIZE = "storage_maxsize";
    private static final long DEFAULT_STORAGE_MAXSIZE = 1024 * 1024;

    private static Configuration mInstance = null;

    private final SharedPreferences mRegistry;
    private final Properties mSettings = new Properties();

    private Configuration(Context context) {
        mRegistry = context.getSharedPreferences(REGISTRY_NAME, Context.MODE_PRIVATE);
        loadSettings(context);
    }

    public static synchronized Configuration getInstance(Context context) {
        if (mInstance == null) {
            Context appContext = context.getApplicationContext();
            mInstance = new Configuration(appContext != null ? appContext : context);
        }
        return mInstance;
    }

    private void loadSettings(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open(CONFIG_FILE);
            mSettings.load(new InputStreamReader(in, "utf-8"));
            Logger.d(TAG, "settings loaded: " + mSettings);
        } catch (IOException e) {
            Logger.e(TAG, "cannot read " + CONFIG_FILE + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    public int getInt(String key) {
        return mRegistry.getInt(key, 0);
    }

    public void setInt(String key, int value) {
        mRegistry.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        return mRegistry.getLong(key, 0L);
    }

    public void setLong(String key, long value) {
        mRegistry.edit().putLong(key, value).apply();
    }

    /**
     * @return the statistics server's URL, or null if ubcconfig.xml names none
     */
    public String getServerUrl() {
        String url = mSettings.getProperty(KEY_SERVER_URL);
        return TextUtils.isEmpty(url) ? null : url.trim();
    }

    /**
     * @return the bytes the metric database may take (1 MB unless ubcconfig.xml sets it)
     */
    public long getStorageMaxsize() {
        String size = mSettings.getProperty(KEY_STORAGE_MAXSIZE);
        if (!TextUtils.isEmpty(size)) {
            try {
                return Long.parseLong(size.trim());
            } catch (NumberFormatException e) {
                Logger.e(TAG, "bad " + KEY_STORAGE_MAXSIZE + ": " + size);
            }
        }
        return DEFAULT_STORAGE_MAXSIZE;
    }
}
