/*
 * Keeps a local SQLite record of APK downloads handed to the system DownloadManager, one row per
 * enqueued download. Later code uses it to map a download id back to its app and to undo a
 * download by package. downloadApp enqueues the request first and then inserts the row. The lookup
 * methods read rows back through fromCursor. The remove methods delete rows, and the package
 * variant also cancels the system download and deletes the file. Every query goes through the
 * single shared instance returned by instance().
 */
package com.calvilor.appdeliversdk.web.internal.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadUtil extends SQLiteOpenHelper {
	private static final String TAG = "DownloadUtil";
	private static final String DB_NAME = "profiles.db";
	/**
	 * These column names must match the CREATE TABLE statement in createDownloadTable, because
	 * every query and insert refers to the columns through these constants.
	 */
	private static final String DB_COLUMN_DOWNLOAD_ID = "download_id";
	private static final String DB_COLUMN_PACKAGE_NAME = "package_name";
	private static final String DB_COLUMN_APP_NAME = "app_name";
	private static final String DB_COLUMN_PACKAGE_VERSION_CODE = "package_version_code";
	private static final String DB_COLUMN_DOWNLOAD_VIEW_TYPE = "view_type";
	private static final String DB_COLUMN_DOWNLOAD_VIEW_POS = "view_pos";
	private static final String DB_COLUMN_DOWNLOAD_APP_POS = "app_pos";
	private static final String DB_COLUMN_DOWNLOAD_ACTIVITY_ID = "activity_id";
	private static final String DB_COLUMN_DOWNLOAD_PATH = "download_path";
	private static final String DB_COLUMN_YI_SOURCE_ID = "yi_source_id";
	/**
	 * Raising DB_VERSION makes onUpgrade drop and recreate the table, which discards every stored
	 * download row.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_TABLE_DOWNLOAD = "download_table";
	private DownloadManager mDownloadManager;

	/**
	 * This is the lazily created shared instance. Instance methods read and write through it
	 * rather than through this; both are the same object, because the constructor is only reached
	 * from instance().
	 */
	private static DownloadUtil mHelper = null;
	private Context mCtx;

	/**
	 * Creation is double-checked under a lock on the TAG string. The Context from the first call
	 * is kept for the life of the process, and ctx arguments passed later are ignored.
	 */
	public static DownloadUtil instance(Context ctx) {
		if (mHelper == null) {
			synchronized (TAG) {
				if (mHelper == null) {
					mHelper = new DownloadUtil(ctx);
				}
			}
		}
		return mHelper;
	}

	private DownloadUtil(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
		mCtx = ctx;
		mDownloadManager = (DownloadManager) mCtx.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Returns every stored download id by walking the cursor from the last row back to the first,
	 * so ids come out in reverse of the cursor's row order. An empty table gives an empty list.
	 */
	public List<Long> getAllDownloadIds() {
		List<Long> ret = new ArrayList<Long>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.query(DB_TABLE_DOWNLOAD,
				new String[] { DB_COLUMN_DOWNLOAD_ID }, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToLast();
			while (!cursor.isBeforeFirst()) {
				long id = cursor.getLong(cursor.getColumnIndex(DB_COLUMN_DOWNLOAD_ID));
				ret.add(Long.valueOf(id));
				cursor.moveToPrevious();
			}
			cursor.close();
			return ret;
		}
		return ret;
	}

	/**
	 * Returns true only when the system accepted the request (id not -1) and the row insert
	 * succeeded; insert returns -1 on failure. The download-start statistic is submitted whenever
	 * the request was accepted, even if the insert then fails.
	 */
	@SuppressLint("NewApi")
	public boolean downloadApp(AppInfo appInfo, String url) {
		Logger.d(TAG, "downloadApp, app name:" + appInfo.mAppName);
		Uri resource = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(resource);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.allowScanningByMediaScanner();
		}
		request.setVisibleInDownloadsUi(true);
		request.setTitle(appInfo.mAppName);
		request.setMimeType(".apk application/vnd.android.package-archive");
		// The file lands at the external storage root as the package name plus ".apk", so a repeat
		// download of one package targets the same path. The path is stored so
		// removeDownload(String) can delete the file later.
		String path = Environment.getExternalStorageDirectory()
				.getAbsoluteFile() + File.separator + appInfo.mPkg + ".apk";
		File destFile = new File(path);
		request.setDestinationUri(Uri.fromFile(destFile));

		long id = mDownloadManager.enqueue(request);
		if (id != -1L) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(DB_COLUMN_DOWNLOAD_ID, Long.valueOf(id));
			values.put(DB_COLUMN_PACKAGE_NAME, appInfo.mPkg);
			values.put(DB_COLUMN_APP_NAME, appInfo.mAppName);
			values.put(DB_COLUMN_PACKAGE_VERSION_CODE, Integer.valueOf(appInfo.mVersionCode));
			values.put(DB_COLUMN_YI_SOURCE_ID, appInfo.mYiSourceId);
			values.put(DB_COLUMN_DOWNLOAD_VIEW_TYPE, Integer.valueOf(appInfo.mViewType));
			values.put(DB_COLUMN_DOWNLOAD_VIEW_POS, Integer.valueOf(appInfo.mViewPos));
			values.put(DB_COLUMN_DOWNLOAD_APP_POS, Integer.valueOf(appInfo.mAppPos));
			values.put(DB_COLUMN_DOWNLOAD_ACTIVITY_ID, appInfo.mActivityId);
			values.put(DB_COLUMN_DOWNLOAD_PATH, path);
			long res = db.insert(DB_TABLE_DOWNLOAD, null, values);
			Logger.d(TAG, "downloadApp, id:" + id + ", res:" + res);
			StatisticUtil.getInstance(mCtx).submitAppDownloadStart(appInfo);
			if (res >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Returns the app recorded for a system download id, or null when no row matches.
	 */
	public AppInfo getAppInfoByDownloadId(long id) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.query(DB_TABLE_DOWNLOAD, null, DB_COLUMN_DOWNLOAD_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null);
		return fromCursor(cursor);
	}

	/**
	 * Builds an AppInfo from the first row only; any further matching rows are ignored. The cursor
	 * is closed whenever it is non-null, so callers must not reuse it. Returns null for a null
	 * cursor or an empty result.
	 */
	private AppInfo fromCursor(Cursor cursor) {
		AppInfo appInfo = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				appInfo = new AppInfo();
				appInfo.mPkg = cursor.getString(cursor
						.getColumnIndex(DB_COLUMN_PACKAGE_NAME));
				appInfo.mAppName = cursor.getString(cursor
						.getColumnIndex(DB_COLUMN_APP_NAME));
				appInfo.mVersionCode = cursor.getInt(cursor
						.getColumnIndex(DB_COLUMN_PACKAGE_VERSION_CODE));
				appInfo.mYiSourceId = cursor.getString(cursor
						.getColumnIndex(DB_COLUMN_YI_SOURCE_ID));
				appInfo.mViewType = cursor.getInt(cursor
						.getColumnIndex(DB_COLUMN_DOWNLOAD_VIEW_TYPE));
				appInfo.mViewPos = cursor.getInt(cursor
						.getColumnIndex(DB_COLUMN_DOWNLOAD_VIEW_POS));
				appInfo.mAppPos = cursor.getInt(cursor
						.getColumnIndex(DB_COLUMN_DOWNLOAD_APP_POS));
				appInfo.mActivityId = cursor.getString(cursor
						.getColumnIndex(DB_COLUMN_DOWNLOAD_ACTIVITY_ID));
				appInfo.mDownloadId = cursor.getLong(cursor
						.getColumnIndex(DB_COLUMN_DOWNLOAD_ID));
			}
			cursor.close();
		}
		return appInfo;
	}

	/**
	 * For the first row with this package, cancels the system download and deletes the APK file.
	 * It then deletes every row with this package and returns how many rows were removed, 0 when
	 * none matched. The results of the cancel and the file delete are only logged.
	 */
	public int removeDownload(String pkg) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Cursor cursor = db.query(DB_TABLE_DOWNLOAD, new String[] {
				DB_COLUMN_DOWNLOAD_ID, DB_COLUMN_DOWNLOAD_PATH },
				DB_COLUMN_PACKAGE_NAME + "=?", new String[] { String.valueOf(pkg) },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				long downloadId = cursor.getLong(cursor.getColumnIndex(DB_COLUMN_DOWNLOAD_ID));
				int ret = mDownloadManager.remove(downloadId);
				String path = cursor.getString(cursor
						.getColumnIndex(DB_COLUMN_DOWNLOAD_PATH));
				boolean res = new File(path).delete();
				Logger.d(TAG, "removeDownload, ret = " + ret + ", res = " + res);
			}
			cursor.close();
		}
		return db.delete(DB_TABLE_DOWNLOAD, DB_COLUMN_PACKAGE_NAME + "=?",
				new String[] { pkg });
	}

	/**
	 * Deletes only the database row for this download id and returns the number of rows removed.
	 * The system download and the file are left in place.
	 */
	public int removeDownload(long id) {
		Logger.d(TAG, "removeDownload, id:" + id);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		return db.delete(DB_TABLE_DOWNLOAD, DB_COLUMN_DOWNLOAD_ID + "=?",
				new String[] { new StringBuilder().append(id).toString() });
	}

	public AppInfo getAppInfoByPkg(String pkg) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.query(DB_TABLE_DOWNLOAD, null, DB_COLUMN_PACKAGE_NAME
				+ "=?", new String[] { String.valueOf(pkg) }, null, null, null);
		return fromCursor(cursor);
	}

	/**
	 * Returns the download id of the first row for the package, or -1 when there is none; -1 is
	 * the same sentinel that enqueue uses for failure.
	 */
	public long getDownloadIdByPkg(String pkg) {
		long ret = -1L;
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.query(DB_TABLE_DOWNLOAD, new String[] { DB_COLUMN_DOWNLOAD_ID },
				DB_COLUMN_PACKAGE_NAME + "=?", new String[] { String.valueOf(pkg) },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor.getLong(cursor.getColumnIndex(DB_COLUMN_DOWNLOAD_ID));
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Schema creation reuses the upgrade path, so a fresh install and an upgrade both end with the
	 * same empty table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.d(TAG, "populating new database");
		onUpgrade(db, 0, DB_VERSION);
	}

	/**
	 * Any upgrade, whatever the versions, drops and recreates the table, so stored download
	 * records do not survive a version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		createDownloadTable(db);
	}

	/**
	 * Only a move down from a version above 1 recreates the table. Overriding this method replaces
	 * SQLiteOpenHelper's default downgrade exception, so in other cases the existing table is
	 * simply kept.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion > 1)
			createDownloadTable(db);
	}

	/**
	 * Drops any existing table first so the new schema always replaces the old one. An
	 * SQLException is logged and rethrown, so opening the database fails rather than continuing
	 * without the table.
	 */
	private void createDownloadTable(SQLiteDatabase db) {
		try {
			db.execSQL("DROP TABLE IF EXISTS download_table");
			db.execSQL("CREATE TABLE download_table(download_id INT, package_name TEXT, app_name TEXT, "
					+ "package_version_code INT, view_type INT, view_pos INT, app_pos INT, download_path TEXT, "
					+ "activity_id TEXT, yi_source_id TEXT);");
		} catch (SQLException ex) {
			Logger.e(TAG, "couldn't create table in folder op game database");
			throw ex;
		}
	}
}
