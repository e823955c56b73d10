package com.calvilor.appdeliversdk.web.internal.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The delivery apps being installed: PackageUtils marks an app when it hands the APK to the package manager,
 * and the mark holds until that version (or a newer one) is installed.
 */
public class AppStateManager {
	private static final String TAG = "AppStateManager";

	private static AppStateManager mInstance;
	private final Map<String, Integer> mInstalling = new HashMap<String, Integer>();
	private Context mCtx;

	private AppStateManager(Context ctx) {
		mCtx = ctx.getApplicationContext();
	}

	public static synchronized AppStateManager getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new AppStateManager(ctx);
		}
		return mInstance;
	}

	public synchronized void appInstalling(String pkgName, int versionCode) {
		Logger.d(TAG, "appInstalling, pkg = " + pkgName + ", versionCode = " + versionCode);
		mInstalling.put(pkgName, Integer.valueOf(versionCode));
	}

	/** Whether that version of the app is being installed and is not installed yet. */
	public synchronized boolean isInstalling(String pkgName, int versionCode) {
		Integer installing = mInstalling.get(pkgName);
		if (installing == null || installing.intValue() < versionCode) {
			return false;
		}
		PackageInfo pkgInfo = PackageUtils.getPkgInstalledInfo(mCtx, pkgName);
		if (pkgInfo != null && pkgInfo.versionCode >= installing.intValue()) {
			mInstalling.remove(pkgName);
			return false;
		}
		return true;
	}
}
