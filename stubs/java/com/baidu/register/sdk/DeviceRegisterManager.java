/*
 * Stand-in for DeviceRegisterManager of Baidu's device register SDK, which no registry serves. The
 * "digest chunlei uid" is a 15-digit device id derived from the Android ID and the package name,
 * in the encoding the caller decodes (AppUtils.getDecIMEI): one leading character, then each
 * character as two hex digits in swapped order.
 */
package com.baidu.register.sdk;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceRegisterManager {

    private static final String TAG = "DeviceRegisterManager";
    private static final int ID_DIGITS = 15;

    private final Context mContext;

    public DeviceRegisterManager(Context context) {
        mContext = context;
    }

    public String getDigestChunleiUid() {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = (androidId == null ? "" : androidId) + "/" + mContext.getPackageName();
        String id = digits(seed);
        StringBuilder enc = new StringBuilder("0");
        for (int i = 0; i < id.length(); i++) {
            String hex = String.format("%02x", (int) id.charAt(i));
            enc.append(hex.charAt(1)).append(hex.charAt(0));
        }
        Log.d(TAG, "chunlei uid for " + seed + ": " + id);
        return enc.toString();
    }

    private static String digits(String seed) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8));
            String dec = "000000000000000" + new BigInteger(1, md5).toString(10);
            return dec.substring(dec.length() - ID_DIGITS);
        } catch (NoSuchAlgorithmException e) {
            return String.format("%015d", seed.hashCode() & 0x7fffffff);
        }
    }
}
