package com.baidu.yi.sdk.ubc.util;

import com.calvilor.appdeliversdk.web.internal.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

/**
 * Byte helpers of the UBC SDK: byte order, the upload head of a metric item, gzip, MD5 and hex text.
 */
public class BytesUtil {
    private static final String TAG = BytesUtil.class.getSimpleName();

    /**
     * @return the len bytes of data from off, last one first
     */
    public static byte[] reverse(byte[] data, int off, int len) {
        byte[] reversed = new byte[len];
        for (int i = 0; i < len; i++) {
            reversed[i] = data[off + len - 1 - i];
        }
        return reversed;
    }

    /**
     * The head written before each metric item of an upload: the metric id and the length of the
     * item's data, each an unsigned 32-bit little-endian number (the UINT layout of MetricBuilder).
     */
    public static byte[] getUploadMetaInfo(long metricId, int len) {
        ByteBuffer head = ByteBuffer.allocate(8);
        head.order(ByteOrder.LITTLE_ENDIAN);
        head.putInt((int) metricId);
        head.putInt(len);
        return head.array();
    }

    /**
     * @return data gzipped, or null if it cannot be
     */
    public static byte[] gzip(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bout);
            gzip.write(data);
            gzip.close();
            return bout.toByteArray();
        } catch (IOException e) {
            Logger.e(TAG, "gzip failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return the MD5 of data in lower-case hex
     */
    public static String toMD5(byte[] data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return toHexString(md5.digest(data), "");
        } catch (NoSuchAlgorithmException e) {
            Logger.e(TAG, "no MD5: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return each byte of data as two lower-case hex digits, separator between them
     */
    public static String toHexString(byte[] data, String separator) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * (2 + separator.length()));
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(Character.forDigit((data[i] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(data[i] & 0xf, 16));
        }
        return sb.toString();
    }
}
