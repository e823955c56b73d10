/*
 * Stand-in for CommonParam of Baidu's bba common library, which no registry serves: the CUID
 * (Baidu's client user id) is the upper-case MD5 of the Android ID and the package name.
 */
package com.baidu.android.bba.common.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonParam {

    private static final String TAG = "CommonParam";

    public static String getCUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = (androidId == null ? "" : androidId) + "/" + context.getPackageName();
        String cuid;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", b & 0xff));
            }
            cuid = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            cuid = Integer.toHexString(seed.hashCode()).toUpperCase();
        }
        Log.d(TAG, "CUID for " + seed + ": " + cuid);
        return cuid;
    }
}
