/*
 * Reports internal storage space from StatFs and resolves the host app's publishing channel. A
 * channel is read from the raw resource only while Store holds none; once found there, it is
 * written to Store.
 */
package com.calvilor.appdeliversdk.web.internal.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AppUtils {
	private static final String TAG = "AppUtils";
	private static final String DEFAULT_CHANNEL = "1000";

	@SuppressWarnings("deprecation")
	public static long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// The cast to long comes before the multiply so the product cannot overflow int: 2,000,000
		// blocks of 4096 bytes is 8,192,000,000, above Integer.MAX_VALUE.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	@SuppressWarnings("deprecation")
	public static long getTotalInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return (long) stat.getBlockCount() * stat.getBlockSize();
	}

	/**
	 * The channel the app was published on: the one kept in Store, else the first line of the host app's
	 * raw resource "channel" (then kept), else the default channel.
	 */
	public static String getAppChannel(Context ctx) {
		String channel = Store.getAppChannel(ctx);
		if (!TextUtils.isEmpty(channel)) {
			return channel;
		}
		int resId = ResourceUtil.getResId(ctx, "raw", "channel");
		if (resId != 0) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						ctx.getResources().openRawResource(resId), "UTF-8"));
				try {
					String line = reader.readLine();
					// Only the first line counts, trimmed; an empty resource gives null and so the
					// default.
					channel = line != null ? line.trim() : null;
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				Logger.w(TAG, "getAppChannel, can't read the channel: " + e);
			}
		}
		// An empty or unreadable channel returns the default without storing it, so the next call
		// tries the resource again.
		if (TextUtils.isEmpty(channel)) {
			return DEFAULT_CHANNEL;
		}
		Store.setAppChannel(ctx, channel);
		return channel;
	}
}
