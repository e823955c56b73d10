/*
 * Installs and uninstalls Android packages. When the host app is a system or updated-system app,
 * it calls hidden PackageManager methods by reflection; otherwise it opens the system installer or
 * uninstaller screens. A lazily created singleton keeps the first Context it is given and the
 * listener of the latest URI-based install. Reflective installs report through binder observer
 * stubs: one maps platform codes to this class's INSTALL_* results, and another retries a
 * certificate-mismatch install by uninstalling first. A delete observer lets the uninstall path
 * block until the platform answers or three minutes pass, and a static list tracks package names
 * being installed.
 */
package com.calvilor.appdeliversdk.web.internal.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public final class PackageUtils {
	private static final String TAG = "PackageUtils";
	/**
	 * Results reported to PackageInstallListener, separate from the private platform codes below;
	 * for example, platform success code 1 is reported as INSTALL_SUCCEED 0.
	 */
	public static final int INSTALL_SUCCEED = 0;
	public static final int INSTALL_INSUFFICIENT_STORAGE = 1;
	public static final int INSTALL_INVALID_PACKAGE = 2;
	public static final int INSTALL_INTERNAL_ERROR = 3;
	/**
	 * Flag bits ORed into the installFlags argument of the hidden installPackage method; the
	 * path-based install sets both, giving 2 | 128 = 130.
	 */
	private static final int INSTALL_REPLACE_EXISTING = 2;
	private static final int INSTALL_ALLOW_DOWNGRADE = 128;
	private static final int INSTALL_SUCCESS = 1;
	private static final int INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = -104;
	/**
	 * 1000 * 60 * 3 = 180000 ms, the three-minute limit used by both waitForCompletion loops.
	 */
	private static final long TIMEOUT_INTERVAL = 1000 * 60* 3;
	private static final int DELETE_SUCCEEDED = 1;
	/**
	 * Passed as the installer package name argument in the path-based reflective install.
	 */
	private static final String INSTALL_SOURCE = "GameCenter";

	private static PackageUtils mInstance = null;
	/**
	 * Static, so it outlives any one instance; only the synchronized startInstallApp and
	 * endInstallApp touch it.
	 */
	private static ArrayList<String> mInstallingPackages = new ArrayList<String>();
	private Context mContext;
	/**
	 * Overwritten by every URI-based installPackage call, so every PackageInstallObserver reports
	 * to whichever listener was set last.
	 */
	private PackageInstallListener mListener;

	public interface PackageInstallListener {
		void packageInstalled(long taskId, String packageName, int returnCode);
	}

	/**
	 * Only the first call's Context is kept; once the instance exists, later ctx arguments are
	 * ignored.
	 */
	public static synchronized PackageUtils instance(Context ctx) {
		if (mInstance == null) {
			mInstance = new PackageUtils(ctx);
		}
		return mInstance;
	}

	private PackageUtils(Context ctx) {
		mContext = ctx;
	}

	public static boolean isSystemApp(ApplicationInfo appInfo) {
		return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	public static boolean isSystemUpdateApp(ApplicationInfo appInfo) {
		return ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	}

	/**
	 * Returns true only when getApplicationInfo finds pkg; a NameNotFoundException leaves
	 * applicationInfo null and yields false.
	 */
	public static boolean isPkgInstalled(Context ctx, String pkg) {
		boolean result = false;
		PackageManager pm = ctx.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = pm.getApplicationInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (applicationInfo != null) {
			result = true;
		}
		return result;
	}

	/**
	 * Checks the calling app itself and counts both preinstalled and updated system apps; returns
	 * false if its own info cannot be looked up.
	 */
	public static boolean isSystemApp(Context ctx) {
		boolean result = false;
		PackageManager pm = ctx.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.d(TAG, ex + "");
		}
		if (appInfo != null) {
			result = (isSystemApp(appInfo) || isSystemUpdateApp(appInfo));
		}
		return result;
	}

	/**
	 * On a system app, clears the package's cache and deletes it through hidden methods, then
	 * blocks until the delete observer reports or three minutes pass; any reflection failure
	 * returns false. Otherwise it only opens the system uninstall screen and returns true at once,
	 * so true then means the screen was launched, not that the package is gone.
	 */
	public boolean unInstallPackage(String packageName, int state) {
		boolean result = false;
		PackageManager pm = mContext.getPackageManager();
		boolean isSystemApp = isSystemApp(mContext);
		if (isSystemApp) {
			PackageDeleteObserver observer = new PackageDeleteObserver();
			try {
				Method method = pm.getClass().getDeclaredMethod(
						"deleteApplicationCacheFiles",
						new Class[] { String.class,
								IPackageDataObserver.class });
				if (method != null) {
					// The observer is null, so the cache clear is not awaited before deletePackage
					// is called.
					method.invoke(pm, packageName,
							null);
					method = pm.getClass().getDeclaredMethod(
							"deletePackage",
							new Class[] { String.class,
									IPackageDeleteObserver.class,
									int.class });
					if (method != null) {
						method.invoke(pm, packageName,
								observer,
								0);
						// Blocks this thread until packageDeleted fires; a return code other than
						// 1, or a timeout, gives false.
						result = observer.waitForCompletion();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Uri packageURI = Uri.parse("package:" + packageName);
			Intent intent = new Intent(
					Intent.ACTION_DELETE, packageURI);
			// Needed because mContext may not be an Activity, and starting an activity from a
			// non-Activity context requires a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			result = true;
		}

		return result;
	}

	private boolean storageSufficient() {
		long availSize = AppUtils.getAvailableInternalMemorySize();
		long totalSize = AppUtils.getTotalInternalMemorySize();
		Logger.w(TAG, "storageInsufficient, availSize = " + availSize
				+ ", totalSize = " + totalSize + ", 500MB = " + 1024L * 1024L
				* 500 + ", totalSize / 10 = " + totalSize / 10L);
		// The threshold is the smaller of 500 MB and a tenth of total storage. For example, a
		// total of 4294967296 gives 429496729, which is below 524288000, so available space must
		// exceed 429496729.
		long base = Math.min(1024L * 1024L * 500, totalSize / 10L);
		if (availSize > base) {
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 without installing for a null path, a missing file or too little storage, and 0
	 * otherwise. A 0 only means the install was started; the reflective result arrives later on a
	 * PackageInstallOb callback.
	 */
	public int installPackage(final String pkgPath, final String pkgName,
			final int versionCode) {
		Logger.d(TAG, "installPackage, pkgPath = " + pkgPath);
		if (pkgPath == null) {
			return -1;
		}
		File apkFile = new File(pkgPath);
		if (!apkFile.exists()) {
			return -1;
		} else {
			if (!storageSufficient()) {
				Toast.makeText(
						mContext,
						ResourceUtil.getStringId(mContext,
								"install_fail_as_storage"), Toast.LENGTH_LONG)
						.show();
				return -1;
			}
		}
		final PackageManager pm = mContext.getPackageManager();

		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.d(TAG, ex + "");
		}
		int permission = pm
				.checkPermission(Manifest.permission.INSTALL_PACKAGES,
						mContext.getPackageName());
		// The reflective install needs all three: the app's own info found, system or
		// updated-system status, and INSTALL_PACKAGES granted; otherwise the installer screen is
		// opened.
		if (appInfo != null
				&& (isSystemApp(appInfo) || isSystemUpdateApp(appInfo))
				&& permission == PackageManager.PERMISSION_GRANTED) {
			// Runs on a new thread so the reflective call does not block the caller.
			new Thread(new Runnable() {
				public void run() {
					PackageInstallOb observer = new PackageInstallOb(pkgPath,
							pkgName, versionCode);
					int installFlags = INSTALL_REPLACE_EXISTING
							| INSTALL_ALLOW_DOWNGRADE;
					try {
						Method methodInstallPackage = pm.getClass()
								.getDeclaredMethod(
										"installPackage",
										new Class[] {
												Uri.class,
												android.content.pm.IPackageInstallObserver.class,
												int.class, String.class });
						if (methodInstallPackage != null) {
							Logger.d(TAG,
									"install with installPackage Method");
							methodInstallPackage.invoke(pm, Uri.fromFile(new File(
											pkgPath)),
											observer, installFlags,
											INSTALL_SOURCE);
							// Marks the package as installing only after invoke returns without
							// throwing.
							AppStateManager.getInstance(mContext)
									.appInstalling(pkgName, versionCode);
						} else {
							Logger.d(TAG, "not found installPackage Method");
						}
					} catch (Exception e) {
						Logger.d(TAG,
								"catch Exception: " + e.getMessage());
						e.printStackTrace();
						// Any reflection failure falls back to the system installer screen for the
						// same file.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.fromFile(new File(pkgPath)),
								"application/vnd.android.package-archive");
						mContext.startActivity(intent);
					}
				}
			}).start();
		} else {
			Logger.d(TAG, "install with intent");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(pkgPath)),
					"application/vnd.android.package-archive");
			Logger.d(TAG, "apk uri:"
                    + Uri.fromFile(new File(pkgPath)));
			mContext.startActivity(intent);
		}
		return 0;
	}

	/**
	 * Reports every outcome to listener with taskId: INSTALL_INVALID_PACKAGE when the archive
	 * cannot be parsed, INSTALL_INTERNAL_ERROR when reflection throws, otherwise the mapped
	 * platform result from PackageInstallObserver. Unlike the path-based overload, it makes no
	 * system-app, permission or storage checks and runs on the calling thread.
	 */
	public void installPackage(long taskId, Uri packageURI,
			PackageInstallListener listener, int flags, String installerPackageName) {
		mListener = listener;
		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = getPackageInfo(packageURI);
			if (packageInfo == null) {
				if (listener != null) {
					Logger.d(TAG, "parse pkg: " + packageURI.toString() + " failed");
					listener.packageInstalled(taskId, "unknown", INSTALL_INVALID_PACKAGE);
				}
				return;
			}
			// Starts at 0 and adds INSTALL_REPLACE_EXISTING only when the package is already
			// known, including uninstalled packages whose data was kept; a NameNotFoundException
			// leaves 0 for a fresh install.
			int installFlags = 0;
			try {
				PackageInfo pi = pm.getPackageInfo(
						packageInfo.packageName,
						PackageManager.GET_UNINSTALLED_PACKAGES);
				if (pi != null) {
					installFlags |= INSTALL_REPLACE_EXISTING;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Logger.d(TAG, "NameNotFoundException: " + e.getMessage());
				e.printStackTrace();
			}

			PackageInstallObserver packageInstallObserver = new PackageInstallObserver(
					taskId);
			Logger.d(TAG, "install with installPackage Method");
			Method methodInstallPackage = pm.getClass().getDeclaredMethod(
					"installPackage",
					new Class[] { Uri.class,
							android.content.pm.IPackageInstallObserver.class,
							int.class, String.class });
			if (methodInstallPackage != null) {
				methodInstallPackage.invoke(pm, packageURI,
						packageInstallObserver, installFlags,
						installerPackageName);
			} else {
				listener.packageInstalled(taskId, "unknown", INSTALL_INTERNAL_ERROR);
			}
		} catch (Exception e) {
			Logger.d(TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
			if (listener != null) {
				listener.packageInstalled(taskId, "unknown", INSTALL_INTERNAL_ERROR);
			}
		}
	}

	/**
	 * Uses the URI's path as a file path for getPackageArchiveInfo, which returns null when the
	 * archive cannot be read or parsed.
	 */
	private PackageInfo getPackageInfo(Uri packageURI) {
		final String archiveFilePath = packageURI.getPath();
		Logger.d(TAG, "package path: " + archiveFilePath);
		PackageInfo pkgInfo = mContext.getPackageManager()
				.getPackageArchiveInfo(archiveFilePath, 0);
		return pkgInfo;
	}

	/**
	 * Returns false and changes nothing when packageName is already listed, so the result tells a
	 * caller whether the same install is already under way.
	 */
	public synchronized boolean startInstallApp(String packageName) {
		Logger.d(TAG, "startInstallGame, packageName = " + packageName);
		if (mInstallingPackages.contains(packageName)) {
			Logger.d(
					TAG,
					packageName
							+ " is already in the installing list.");
			return false;
		} else {
			mInstallingPackages.add(packageName);
			return true;
		}
	}

	/**
	 * Removes one occurrence of the name; an unknown name is only logged.
	 */
	public synchronized void endInstallApp(String packageName) {
		if (mInstallingPackages.contains(packageName)) {
			mInstallingPackages.remove(packageName);
		} else {
			Logger.d(
					TAG,
					packageName
							+ " is not in the installing list.");
		}
	}

	class PackageInstallObserver extends IPackageInstallObserver.Stub {
		private long mTaskId;

		public PackageInstallObserver(long taskId) {
			mTaskId = taskId;
		}

		/**
		 * Maps only platform success code 1 to INSTALL_SUCCEED; any other code, for example -104,
		 * becomes INSTALL_INTERNAL_ERROR, and the exact code survives only in the log.
		 */
		public void packageInstalled(String packageName, int returnCode) {
			Logger.d(TAG, "install package " + packageName
					+ " returns: " + returnCode);
			if (mListener != null) {
				if (returnCode != INSTALL_SUCCESS) {
					mListener.packageInstalled(mTaskId, packageName, INSTALL_INTERNAL_ERROR);
				} else {
					mListener.packageInstalled(mTaskId, packageName, INSTALL_SUCCEED);
				}
			}
		}
	}

	private class PackageDeleteObserver extends
			IPackageDeleteObserver.Stub {
		boolean finished;
		boolean result;

		public void packageDeleted(String packageName, int returnCode) {
			packageDeleted(returnCode == DELETE_SUCCEEDED);
		}

		/**
		 * Sets finished before notifyAll under the same lock, so waitForCompletion sees the result
		 * whether it was already waiting or starts waiting later.
		 */
		public void packageDeleted(boolean succeeded) {
			synchronized (this) {
				finished = true;
				result = succeeded;
				notifyAll();
			}
		}

		/**
		 * Waits in slices of up to 18 s, rechecking finished and the 180000 ms deadline after each
		 * wake, so a spurious wakeup or an interrupt just loops. About ten slices fit before it
		 * gives up and returns false.
		 */
		public boolean waitForCompletion() {
			synchronized (this) {
				long timeMillis = System.currentTimeMillis()
						+ TIMEOUT_INTERVAL;
				while (!finished) {
					if (System.currentTimeMillis() >= timeMillis) {
						break;
					}
					try {
						wait(18000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
				if (!finished) {
					Logger.d(TAG, "Timeout waiting for restore ");
					return false;
				} else {
					Logger.d(TAG,
							"blocking restore finished ");
					return result;
				}
			}
		}
	}

	private class PackageInstallOb extends IPackageInstallObserver.Stub {
		boolean finished;
		int result;
		String mApkPath;
		String mPkgName;
		int mVersionCode;

		public PackageInstallOb(String apkpath, String pkgName,
				int versionCode) {
			mApkPath = apkpath;
			mPkgName = pkgName;
			mVersionCode = versionCode;
		}

		@Override
		public void packageInstalled(String pkgName, int status) {
			synchronized (this) {
				Logger.d(TAG, "packageInstalled, " + pkgName + " :" + status);
				if (status == INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES) {
					if (unInstallPackage(pkgName, 0)) {
						installPackage(mApkPath, mPkgName,
								mVersionCode);
					} else {
						Logger.d(
								TAG,
								"inconsistent cerificate, and uninstall , "
										+ pkgName + "failed");
						status = -1;
					}
				}
				finished = true;
				result = status;
				notifyAll();
			}
		}

		/**
		 * Uses the same timed wait as the delete observer; returns INSTALL_SUCCEED only for
		 * platform code 1, and -1 for any other code or a timeout.
		 */
		public int waitForCompletion() {
			synchronized (this) {
				long timeMillis = System.currentTimeMillis()
						+ TIMEOUT_INTERVAL;
				while (!finished) {
					if (System.currentTimeMillis() >= timeMillis) {
						break;
					}
					try {
						wait(18000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
				if (!finished) {
					Logger.d(TAG,
							"Timeout waiting for restore ");
					return -1;
				} else {
					Logger.d(
							TAG,
							"blocking restore finished ");
					if (result == INSTALL_SUCCESS) {
						return INSTALL_SUCCEED;
					} else {
						return -1;
					}
				}
			}
		}
	}

	/**
	 * Returns null instead of throwing when pkg is not installed.
	 */
	public static PackageInfo getPkgInstalledInfo(Context ctx, String pkg) {
		Logger.d(TAG, "getPkgInstalledInfo, pkg = " + pkg);
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = ctx.getPackageManager().getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {}
		return pkgInfo;
	}
}
