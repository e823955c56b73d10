/*
 * Central singleton for installing APKs and applying font packages, plus static helpers for
 * system-app checks, unzipping and ad-wall app downloads. Font work is stateful: setFontData
 * stores the source and derives the English and Chinese TTF paths, unzipFontFile extracts them,
 * and copyFontFiles writes them into place, so calls must follow that order on the one instance. A
 * static list tracks packages being installed so the same package is not started twice. Ad-wall
 * helpers look up downloads through DownloadReceiver and hand finished APKs to installPackage.
 */
package com.calvilor.gamecenter.utils;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter.RankAppInfo;
import com.calvilor.gamecenter.downloads.Helpers;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.ui.DialogActivity;
import com.alrorio.fontcon.DownloadReceiver;
import com.alrorio.fontcon.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class PackageUtils {

	private static final String TAG = "PackageUtils";
	/**
	 * Codes kept in the style of the platform's install and delete results; the public INSTALL_
	 * values form a separate numbering starting at 0.
	 */
	private static final int INSTALL_SUCCESS = 1;
	private static final int INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = -104;
	private static final int INSTALL_ALLOW_DOWNGRADE = 128;
	private static final int DELETE_SUCCEEDED = 1;
	private static final String INSTALL_SOURCE = "GameCenter";
	public static final int INSTALL_SUCCEED = 0;
	public static final int INSTALL_INSUFFICIENT_STORAGE = 1;
	public static final int INSTALL_INVALID_PACKAGE = 2;
	public static final int INSTALL_INTERNAL_ERROR = 3;
	private static final int INSTALL_REPLACE_EXISTING = 2;
	private static final long TIMEOUT_INTERVAL = 180000;

	/**
	 * Created lazily by instance() with the application context, so the stored context does not
	 * hold an activity.
	 */
	static private PackageUtils mInstance = null;
	private Context mContext;
	/**
	 * Static and shared by every caller; startInstallGame and endInstallGame lock the single
	 * instance, which guards it in practice.
	 */
	private static ArrayList<String> mInstallingPackages = new ArrayList<String>();
	private PackageInstallListener mListener;
	private RankAppInfo mInfo;
	private String mFontType;
	private String mZhFontPath;
	private int mFontSize;
	private String mApkPath;
	private String mEnFontPath;
	private String mTempPath; //用于恢复默认字体，覆盖原字体文件

	public static synchronized PackageUtils instance(Context cxt) {
		if (mInstance == null) {
			mInstance = new PackageUtils(cxt.getApplicationContext());
		}
		return mInstance;
	}

	private PackageUtils(Context cxt) {
		mContext = cxt;
	}

	public static boolean isSystemApp(ApplicationInfo pInfo) {
		return ((pInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	public static boolean isSystemUpdateApp(ApplicationInfo pInfo) {
		return ((pInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	}

	/**
	 * Reports whether one fixed package is installed; a missing package leaves pinfo null and the
	 * stack trace is printed, not thrown.
	 */
	public static boolean isYiPlatform(Context cxt) {
		PackageManager pm = cxt.getPackageManager();
		ApplicationInfo pinfo = null;
		try {
			pinfo = pm.getApplicationInfo("com.baidu.bsf.system", 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return pinfo != null;
	}

	/**
	 * True when this app is either preinstalled or an updated preinstalled app; if its own info
	 * cannot be read, the result is false.
	 */
	public static boolean isSystemApp(Context cxt) {
		// check if system app
		PackageManager pm = cxt.getPackageManager();
		ApplicationInfo pinfo = null;
		try {
			pinfo = pm.getApplicationInfo(cxt.getPackageName(), 0);
		} catch (NameNotFoundException ex) {
			Logger.d(TAG, "" + ex);
		}
		if (pinfo != null
				&& (isSystemApp(pinfo) || isSystemUpdateApp(pinfo))) {
			return true;
		}
		return false;
	}

	public boolean unInstallPackage(String packageName, int flag) {
		return true;
	}

	/**
	 * Passes when free internal memory exceeds the smaller of 60MB and a tenth of total memory.
	 * With 32GB total, a tenth is about 3.2GB, so the 60MB reserve applies; with 400MB total the
	 * reserve drops to 40MB.
	 */
	private boolean storageSufficient() {
		long availSize = AppUtils.getAvailableInternalMemorySize();
		long totalSize = AppUtils.getTotalInternalMemorySize();
		long suitableSize = 500 * 1024 * 1024;
		Log.e(
				TAG,
				"storageInsufficient, availSize = " + availSize
						+ ", totalSize = " + totalSize
						+ ", 500MB = " + suitableSize
						+ ", totalSize / 10 = " + totalSize / 10);
		// the reserve actually applied is the smaller of 60MB and a tenth of the total
		long minReserveSize = Math.min(60 * 1024 * 1024, totalSize / 10);
		if (availSize > minReserveSize) {
			return true;
		} else {
			return false;
		}
	}

	public interface PackageInstallListener {
		void packageInstalled(long downloadId, String packageName, int stat);
	}

	/**
	 * Returns -1 when the path is null, the file is missing or storage is short, and 0 once the
	 * system installer activity has been started, which does not mean the install finished. The
	 * storage failure is also reported to statistics and opens DialogActivity.
	 */
	public int installPackage(String pkgPath, String pkgName, int appVer) {
		Logger.d(TAG, "installPackage, pkgPath = " +
				pkgPath);
		int installStat = -1;
		if (pkgPath != null) {
			File src = new File(pkgPath);
			if (!src.exists()) {
				Toast.makeText(mContext, R.string.apk_not_exist, Toast.LENGTH_SHORT).show();
				return installStat;
			}
			if (!storageSufficient()) {
				StatisticsUtils.passInstallAsStorageLess(mContext, pkgName,
						appVer);
				Toast.makeText(mContext, R.string.install_fail_as_storage, Toast.LENGTH_LONG).show();
				Intent it = new Intent(mContext, DialogActivity.class);
				// Needed because the application context is not an activity.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(it);
				return installStat;
			}
					Logger.d(TAG, "install with intent");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(new File(pkgPath)),
							"application/vnd.android.package-archive");
					Logger.d(TAG, "apk uri:"
							+ Uri.fromFile(new File(pkgPath)));
					mContext.startActivity(intent);
					installStat = 0;
		}
		return installStat;
	}

	/**
	 * Reads the archive's package metadata with flags 0; the platform returns null when the file
	 * cannot be parsed.
	 */
	private PackageInfo getPackageInfo(Uri packageURI) {
		final String archiveFilePath = packageURI.getPath();
		Logger.d(TAG, "package path: " + archiveFilePath);
		PackageManager pm = mContext.getPackageManager();
		PackageInfo pkg = pm.getPackageArchiveInfo(archiveFilePath, 0);
		return pkg;
	}

	/**
	 * Returns false for a package already listed, so a second concurrent install is refused;
	 * endInstallGame must be called afterwards or the package stays blocked.
	 */
	public synchronized boolean startInstallGame(String packageName) {
		Log.d(TAG, "startInstallGame, packageName = " + packageName);
		if (mInstallingPackages.contains(packageName)) {
			Logger.d(TAG, packageName + " is already in the installing list.");
			return false;
		}
		mInstallingPackages.add(packageName);
		return true;
	}

	public synchronized void endInstallGame(String packageName) {
		if (mInstallingPackages.contains(packageName)) {
			mInstallingPackages.remove(packageName);
		} else {
			Logger.d(TAG, packageName + " is not in the installing list.");
		}
	}

	/**
	 * The reflective lookup only checks that the process-manager class and its method exist; any
	 * throwable ends the call before the memory-clean broadcast, which names this app as the one
	 * to keep.
	 */
	public void cleanCriticalAll() {
		Class<?> processManager = null;
		Method cleanCriticalAllMethod = null;
		try {
			processManager = Class
					.forName("com.baidu.security.sysop.YiProcessManager");
			cleanCriticalAllMethod = processManager
					.getMethod("cleanCriticalAll");
		} catch (Throwable e) {
			System.err.println(e);
			return;
		}
		Intent inte = new Intent("com.baidu.sysutils.action.CLEANMEM");
		inte.putExtra("lockapp", mContext.getPackageName());
		mContext.sendBroadcast(inte);
		Logger.d(TAG, "cleanCriticalAll before start a game");
	}

	public RankAppInfo getRankAppInfo(){
		return mInfo;
	}
	
	public String getFontType() {
		return mFontType;
	}

	public String getZhFontPath() {
		return mZhFontPath;
	}

	/**
	 * A path ending in .ttf is used directly for both languages; any other path is treated as an
	 * archive whose pieces go to the downloads directory as name-en.ttf and name-zh.ttf, where
	 * name comes from FontUtils.getFontFileName. A null apkPath fails at endsWith.
	 */
	public void setFontData(RankAppInfo info, String apkPath, int size, String fontType) {
		mInfo = info;
		mApkPath = apkPath;
		mFontSize = size;
		mFontType = fontType;
		if(apkPath.endsWith(".ttf")){
			mZhFontPath = apkPath;
			mEnFontPath = apkPath;
		}else{
			File dir = Helpers.getDownloadsDir(mContext, size);
			String fileName = FontUtils.getFontFileName(apkPath);
			mEnFontPath = dir.getAbsolutePath() + File.separator + fileName+"-en.ttf";
			mZhFontPath = dir.getAbsolutePath() + File.separator + fileName+"-zh.ttf";
		}
	}

	/**
	 * False while no font data is set, since equals on a null argument returns false.
	 */
	public boolean isDefaultFont(){
		return FontUtils.DEFAULT_BAK_FONT_PATH.equals(mApkPath);
	}
	
	/**
	 * 
	 * @return 	-1: error
	 * 			-2:ioexception, unzip error
	 * 			-100: 备份字体文件无效
	 * 			0: 解压缩字体成功或者字体文件已存在
	 */
	public int unzipFontFile() {
		Logger.d(TAG, "installPackage, mApkPath = " + mApkPath);
		int stat = 0;
		// For the default font with both backups present, no extraction is done; a backup under 50
		// bytes is treated as broken and yields -100, which copyFontFiles handles by restoring
		// instead.
		if(isDefaultFont() && FontUtils.fileExist(FontUtils.EN_BAK_PATH, FontUtils.FALLBACK_BAK_PATH)){
			File enfile = new File(FontUtils.EN_BAK_PATH);
			File zhfile = new File(FontUtils.FALLBACK_BAK_PATH);
			if(enfile.length() < 50 || zhfile.length() < 50){
				return -100; // 字体文件无效
			}
			return stat;
		}else if(TextUtils.isEmpty(mApkPath)){
			return -1;
		}
		
		// A bare TTF needs no extraction.
		if(mApkPath.endsWith(".ttf")){
        	return stat;
        }
		
		File src = new File(mApkPath);
		if (!src.exists()) {
			// A missing default archive is recreated from the app's bundled copy; any other
			// missing source is an error.
			if(!isDefaultFont()){
				return -1;
			}else{
				FontUtils.copyDefaultFontToSdcard(mContext);
			}
		}
		if (!storageSufficient()) {
			Intent it = new Intent(mContext, DialogActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(it);
			stat =  -1;
		} else {
			try {
				// Extraction is skipped when both target files already exist, so repeated calls
				// are cheap; an IOException becomes -2.
				if (!FontUtils.fileExist(mEnFontPath, mZhFontPath)) {
					if(isDefaultFont()){
						FontUtils.unzipDefaultFontToSdcard(mContext);
					}
					FontUtils.unzip(mApkPath, mEnFontPath, mZhFontPath);
				}
			} catch (IOException e) {
				e.printStackTrace();
				stat = -2;
			}
		}
		return stat;
	}
	
	/**
	 * Works only from its arguments, not from setFontData's fields, deriving the same -en.ttf and
	 * -zh.ttf names, extracting if needed, and copying both. Returns 0 only when both copies
	 * succeed, -1 otherwise.
	 */
	public int installFont(String pkgPath, String pkgName, int size) {
		Logger.d(TAG, "installPackage, pkgPath = " + pkgPath);
		int installStat = -1;
		if (pkgPath == null || !new File(pkgPath).exists()) {
			return installStat;
		}
		if (!storageSufficient()) {
			StatisticsUtils.passInstallAsStorageLess(mContext, pkgName, 0);
			Toast.makeText(mContext, R.string.install_fail_as_storage, Toast.LENGTH_LONG).show();
			Intent it = new Intent(mContext, DialogActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(it);
			return installStat;
		}else{
			File dir = Helpers.getDownloadsDir(mContext, size);
			String fileName = FontUtils.getFontFileName(pkgPath);
			String enttf = dir.getAbsolutePath() + File.separator + fileName+"-en.ttf";
			String zhttf = dir.getAbsolutePath() + File.separator + fileName+"-zh.ttf";	
			
			try {
				if(!FontUtils.fileExist(enttf, zhttf)){
					FontUtils.unzip(pkgPath, enttf, zhttf);
				}
				boolean copied = FontUtils.copyEnFontFile(enttf);
				// The Chinese copy runs even when the English copy failed, because it is evaluated
				// before the && test.
				copied = FontUtils.copyZhFontFile(zhttf) && copied;
				if (!copied) {
					return installStat;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return installStat;
			} 
		}
		return 0;
	}

	/**
	 * Backs up the current fonts first, then chooses by result: -100 restores the original backup
	 * through f.ttf in the app files directory, 1 copies English only, 2 Chinese only, and any
	 * other value copies both. Java matches case labels regardless of where default appears.
	 */
	public boolean copyFontFiles(int result) {
		boolean success = false;
		FontUtils.backupFontFiles();
		switch(result){
		default:
			boolean success1 = FontUtils.copyEnFontFile(mEnFontPath);
			boolean success2 = FontUtils.copyZhFontFile(mZhFontPath);
			success = success1 && success2;
			break;
		case -100:
			mTempPath = mContext.getFilesDir().getAbsolutePath() + File.separator + "f.ttf";
			success = FontUtils.restore(mTempPath); //拷贝原始备份字体文件
			break;
		case 1:
			success = FontUtils.copyEnFontFile(mEnFontPath);
			break;
		case 2:
			success = FontUtils.copyZhFontFile(mZhFontPath);
			break;
		}
		return success;
	}
	
	/**
	 * 获得临时 备份原始字体文件的路径
	 */
	public String getTempFontPath() {
		return mTempPath;
	}
	
	/**
	 * Entry paths are built as location plus entry name with no separator added, so location must
	 * end with one; for location /a/b and entry c the path /a/bc fails the prefix test and is
	 * skipped.
	 */
	public static void unzip(String zipname, String location) throws IOException {
		try {
			File f = new File(location);
			if (!f.isDirectory()) {
				f.mkdirs();
			}
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipname));
			try {
				ZipEntry ze = null;
				// Canonical form resolves .. segments, so entries that would escape the target
				// directory are filtered by the prefix check below.
				String base = f.getCanonicalPath() + File.separator;
				while ((ze = zin.getNextEntry()) != null) {
					String path = location + ze.getName();
					// skip entries that would land outside the target directory
					if (!new File(path).getCanonicalPath().startsWith(base)) {
						continue;
					}

					if (ze.isDirectory()) {
						File unzipFile = new File(path);
						if (!unzipFile.isDirectory()) {
							unzipFile.mkdirs();
						}
					} else {
						FileOutputStream fout = new FileOutputStream(path, false);
						try {
							// Copies one byte at a time until the current entry ends.
							for (int s = zin.read(); s != -1; s = zin.read()) {
								fout.write(s);
							}
							zin.closeEntry();
						} finally {
							fout.close();
						}
					}

				}
			} finally {
				zin.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Unzip exception", e);
		}
	}

	

	/** Opens an installed app, e.g. from the ad wall. */
	public static void launchApp(Context ctx, Intent intent) {
		// Required when ctx is not an activity; a missing target activity is only logged.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.w(TAG, "launchApp, no activity for " + intent);
		}
	}

	/** Whether the ad wall's app was downloaded (downloadApp) and its APK is still there. */
	public static boolean downloadFinised(Context ctx, AppItemInfo info) {
		return queryAppDownload(ctx, info.getDownloadurl(), true) != null;
	}

	/** Opens the installer for the ad wall's app downloaded by downloadApp. */
	public static void installApp(Context ctx, AppItemInfo info) {
		String apk = queryAppDownload(ctx, info.getDownloadurl(), true);
		if (apk == null) {
			Toast.makeText(ctx, R.string.apk_not_exist, Toast.LENGTH_SHORT).show();
			return;
		}
		instance(ctx).installPackage(apk, info.getPackageName(), info.getVersioncode());
	}

	/**
	 * Downloads the ad wall's app with the system DownloadManager (DownloadReceiver opens the installer when it
	 * is done), unless it is being downloaded already.
	 */
	public static void downloadApp(Context ctx, AppItemInfo info) {
		if (queryAppDownload(ctx, info.getDownloadurl(), false) != null) {
			Toast.makeText(ctx, R.string.already_downloading, Toast.LENGTH_SHORT).show();
			return;
		}
		DownloadReceiver.downloadAndInstallApp(ctx, info.getDownloadurl(), info.getSname());
	}

	/**
	 * The system download of url: with finished true, the path of a successful one whose file still exists;
	 * with finished false, the file path of one pending, running or paused. Null when there is none.
	 */
	private static String queryAppDownload(Context ctx, String url, boolean finished) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		String result = null;
		// Scans all system downloads and keeps the first one matching the URL; later matches are
		// skipped once result is set.
		for (DownloadReceiver.DownloadStatus download : DownloadReceiver.query(ctx, new DownloadManager.Query())) {
			if (result != null || !url.equals(download.mUri)) {
				continue;
			}
			int status = download.mStatus;
			if (finished) {
				if (status == DownloadManager.STATUS_SUCCESSFUL && download.mPath != null
						&& new File(download.mPath).isFile()) {
					result = download.mPath;
				}
			} else if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
					|| status == DownloadManager.STATUS_PAUSED) {
				// String.valueOf turns a null path into a non-null string, so an active download
				// without a path still reports as in progress and blocks a duplicate download.
				result = String.valueOf(download.mPath);
			}
		}
		Logger.d(TAG, "queryAppDownload, url = " + url + ", finished = " + finished + ", result = " + result);
		return result;
	}
}
