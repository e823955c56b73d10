/*
 * Stores the game center's locally known apps in a SQLite database with two tables. The locals
 * table holds full app records together with pending update JSON and two update flags. The
 * folder_games table holds a smaller record per app plus an optional PNG icon blob. One shared
 * helper is created lazily by instance(), and every public method opens the database through it.
 * Readers turn locals rows into RankAppInfo or UpdateInfo objects, skip rows whose isgame value is
 * not 1, and mostly return lists reversed from the cursor's order.
 */
package com.calvilor.gamecenter.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter.RankAppInfo;
import com.calvilor.gamecenter.model.UpdateInfo;
import com.calvilor.gamecenter.network.JSONParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalGameDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "locals.db";
	/**
	 * onUpgrade steps through every version above the old one, and upgradeTo knows only 110 and
	 * 111. Raising this number needs a matching case there, or the upgrade throws.
	 */
	private static final int DB_VERSION = 111;
	private static final String DB_TABLE = "locals";
	private static final String DB_COLUMN_RANK = "rank";
	private static final String DB_COLUMN_ICON_URL = "iconurl";
	private static final String DB_COLUMN_APP_NAME = "appname";
	private static final String DB_COLUMN_IS_OFFICIAL = "isofficial";
	private static final String DB_COLUMN_IS_EXCLUSIVE = "isexclusive";
	private static final String DB_COLUMN_STATE = "state";
	private static final String DB_COLUMN_APP_INFO_DES = "appinfodes";
	private static final String DB_COLUMN_APP_DETAIL_DES = "appdetaildes";
	private static final String DB_COLUMN_RANK_RATE = "rankrate";
	private static final String DB_COLUMN_APP_DOWNLOAD_URL = "appdownloadurl";
	private static final String DB_COLUMN_PACKAGE_NAME = "packagename";
	private static final String DB_COLUMN_APP_STATE = "appstate";
	private static final String DB_COLUMN_VERSION_CODE = "versioncode";
	private static final String DB_COLUMN_VERSION_NAME = "versionname";
	private static final String DB_COLUMN_DOWNLOAD_TIME = "downloadtimes";
	private static final String DB_COLUMN_DOWNLOAD_INFO_DES = "downloadinfodes";
	private static final String DB_COLUMN_CATE_NAME = "catename";
	private static final String DB_COLUMN_SIZE = "size";
	private static final String DB_COLUMN_DOCID = "docid";
	private static final String DB_COLUMN_IS_GAME = "isgame";
	private static final String DB_COLUMN_UPDATE_INFO = "updateinfo";
	private static final String DB_COLUMN_UPDATE_INFO_STATUS = "updateinfostatus";
	private static final String DB_COLUMN_UPDATE_INFO_IGNORE = "updateinfoignore";
	private static final String FOLDER_GAMES_DB_TABLE = "folder_games";
	/**
	 * These folder_games column names repeat several names used in locals, which is harmless
	 * because each set is only used with its own table.
	 */
	private static final String DB_COLUMN_ICON_URL_FOLER_OP = "iconurl";
	private static final String DB_COLUMN_APP_NAME_FOLDER_OP = "appname";
	private static final String DB_COLUMN_PACKAGE_NAME_FOLDER_OP = "packagename";
	private static final String DB_COLUMN_SIZE_FOLDER_OP = "size";
	private static final String DB_COLUMN_DOC_ID_FOLDER_OP = "doc_id";
	private static final String DB_COLUMN_DOWNLOAD_TIMES_FOLDER_OP = "download_times";
	private static final String DB_COLUMN_DES_FOLDER_OP = "description";
	private static final String DB_COLUMN_VERSION_CODE_FOLDER_OP = "versioncode";
	private static final String DB_COLUMN_DOWNLOAD_ID_FOLDER_OP = "downloadid";
	private static final String DB_COLUMN_ICON_DATA = "icon_data";
	
	/**
	 * Added last in the locals schema and read back as an int, so download ids above the int range
	 * do not round-trip.
	 */
	private static final String DB_COLUMN_DOWNLOAD_ID = "downloadid";
	
	private static final String TAG = "LocalGameDBHelper";
	/**
	 * Shared instance that every public method uses to open the database. The constructor is
	 * private and only instance() calls it, so this is always the same object as this.
	 */
	private static LocalGameDBHelper mHelper = null;
	
	/**
	 * Value of the update-status column that makes queryAllUpdates hide a row's update.
	 */
	public static final String UPDATE_INFO_STATUS_DOWNLOADING = "UPDATE_INFO_DOWNLOADING";
	
	/**
	 * Double-checked creation that builds at most one helper under a lock on the TAG constant.
	 * Later calls ignore their context argument.
	 */
	public static LocalGameDBHelper instance( Context context ){
		if( mHelper == null ) {
			synchronized (TAG) {
				if( mHelper == null ) {
					mHelper = new LocalGameDBHelper( context );
				}
			}
		}
		return mHelper;
	}
	

	private LocalGameDBHelper( Context context ){
		super( context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate( SQLiteDatabase db ){
		Logger.d(TAG, "populating new database" );
		// A fresh database is built by the same path as an upgrade from version 0, which creates
		// both tables directly.
		onUpgrade( db, 0, DB_VERSION );
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		// Version 0 means no tables exist yet, so both are created at once. Any other start
		// applies one step per version, e.g. 109 to 111 runs upgradeTo(110) and then
		// upgradeTo(111).
		if (oldV == 0) {
			createLocalTable( db );
			createFolderGamesDB( db );
		} else {
			int i = oldV;
			while (++i <= newV) {
				upgradeTo(db, i);
			}
		}
	}
    
	/**
	 * Each case drops and recreates its table, so rows in that table are lost on upgrade. Starting
	 * from 108 or below fails with IllegalStateException at the first step.
	 */
	private void upgradeTo(SQLiteDatabase db, int version) {
		switch (version) {
		case 110 : {
			createLocalTable( db );
			break;
		}
		case 111 : {
			createFolderGamesDB( db );
			break;
		}
		default:
			throw new IllegalStateException("Don't know how to upgrade to " + version);
		}
	}
	
	private void createLocalTable( SQLiteDatabase db ) {
		try {
			// Dropping first makes table creation repeatable on an existing database, at the cost
			// of discarding the existing rows.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE );
			db.execSQL( "CREATE TABLE " + DB_TABLE + "(" +
					DB_COLUMN_RANK + " INTEGER, " +
					DB_COLUMN_ICON_URL + " TEXT, " +
					DB_COLUMN_APP_NAME + " TEXT, " +
					DB_COLUMN_IS_OFFICIAL + " INTEGER, " +
					DB_COLUMN_IS_EXCLUSIVE + " INTEGER, " +
					DB_COLUMN_STATE + " INTEGER, " +
					DB_COLUMN_APP_INFO_DES + " TEXT, " +
					DB_COLUMN_APP_DETAIL_DES + " TEXT, " +
					DB_COLUMN_RANK_RATE + " INTEGER, " +
					DB_COLUMN_APP_DOWNLOAD_URL + " TEXT, " +
					DB_COLUMN_PACKAGE_NAME + " TEXT, " +
					DB_COLUMN_APP_STATE + " INTEGER, " +
					DB_COLUMN_VERSION_CODE + " INTEGER, " +
					DB_COLUMN_VERSION_NAME + " TEXT, " +
					DB_COLUMN_DOWNLOAD_TIME + " TEXT, " +
					DB_COLUMN_DOWNLOAD_INFO_DES + " TEXT, " +
					DB_COLUMN_CATE_NAME + " TEXT, " +
					DB_COLUMN_SIZE + " TEXT, " +
					DB_COLUMN_DOCID + " TEXT, " +
					DB_COLUMN_IS_GAME + " INTEGER, " +
					DB_COLUMN_UPDATE_INFO + " TEXT, " +
					DB_COLUMN_UPDATE_INFO_STATUS + " TEXT, " +
					DB_COLUMN_UPDATE_INFO_IGNORE + " TEXT, " +
					DB_COLUMN_DOWNLOAD_ID + " INTEGER" +
					");" );
		} catch( SQLException e ) {
			Logger.e(TAG, "couldn't create table in downloads database");
			// Rethrown after logging so the open or upgrade fails instead of leaving a database
			// without the table.
			throw e;
		}
	}
	
	private void createFolderGamesDB( SQLiteDatabase db ) {
		try {
			db.execSQL("DROP TABLE IF EXISTS " + FOLDER_GAMES_DB_TABLE );
			db.execSQL( "CREATE TABLE " + FOLDER_GAMES_DB_TABLE + "(" +
					DB_COLUMN_APP_NAME_FOLDER_OP + " TEXT, " +
					DB_COLUMN_PACKAGE_NAME_FOLDER_OP + " TEXT, " +
					DB_COLUMN_ICON_URL_FOLER_OP + " TEXT, " +
					DB_COLUMN_DOC_ID_FOLDER_OP + " TEXT, " +
					DB_COLUMN_SIZE_FOLDER_OP + " INTEGER, " +
					DB_COLUMN_VERSION_CODE_FOLDER_OP + " INTEGER, " +
					DB_COLUMN_DOWNLOAD_ID_FOLDER_OP + " INTEGER, " +
					DB_COLUMN_DES_FOLDER_OP + " TEXT, " +
					DB_COLUMN_DOWNLOAD_TIMES_FOLDER_OP + " TEXT, " +
					DB_COLUMN_ICON_DATA + " BLOB" +
					");" );
		} catch( SQLException e ) {
			Logger.e(TAG, "couldn't create table in folder op game database");
			throw e;
		}
	}
	
	/**
	 * Returns true when at least one locals row has this package name. The cursor is closed before
	 * returning.
	 */
	private boolean pkgExist( SQLiteDatabase db, String pkg ){
		boolean ret = false;
		String selection = DB_COLUMN_PACKAGE_NAME + "=?";
		String[] arg = {pkg};
		Cursor cursor = db.query(DB_TABLE, null, selection, arg, null, null, null);
		if( cursor != null ) {
			if( cursor.moveToFirst() ) {
				ret = true;
			}
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * Returns -1 without writing when the package is already present. db.insert also returns -1 if
	 * the insert fails, so callers cannot tell the two cases apart.
	 */
	public long insert( BaseAppListAdapter.RankAppInfo appInfo, boolean isgame ) {
		long rowId = -1;
		SQLiteDatabase db = mHelper.getWritableDatabase();
		if( pkgExist( db, appInfo.packageName) ) {
			Logger.d(TAG, appInfo.packageName + " exists in local game db");
		} else {
			ContentValues values = new ContentValues();
			values.put(DB_COLUMN_RANK, appInfo.rank);
			values.put(DB_COLUMN_ICON_URL, appInfo.mIconUrl);
			values.put(DB_COLUMN_APP_NAME, appInfo.appName);
			values.put(DB_COLUMN_IS_OFFICIAL, appInfo.isOffical ? 1 : 0);
			values.put(DB_COLUMN_IS_EXCLUSIVE, appInfo.isExclusive ? 1 : 0);
			values.put(DB_COLUMN_STATE, appInfo.state);
			values.put(DB_COLUMN_APP_INFO_DES, appInfo.appInfoDes);
			values.put(DB_COLUMN_APP_DETAIL_DES, appInfo.appDetailDes);
			values.put(DB_COLUMN_RANK_RATE, appInfo.rankRate);
			values.put(DB_COLUMN_APP_DOWNLOAD_URL, appInfo.apkDownloadUrl);
			values.put(DB_COLUMN_PACKAGE_NAME, appInfo.packageName);
			values.put(DB_COLUMN_APP_STATE, appInfo.appState);
			values.put(DB_COLUMN_VERSION_CODE, appInfo.versionCode);
			values.put(DB_COLUMN_VERSION_NAME, appInfo.versionName);
			values.put(DB_COLUMN_DOWNLOAD_TIME, appInfo.mDownloadTimes);
			values.put(DB_COLUMN_DOWNLOAD_INFO_DES, appInfo.downloadInfoDes);
			values.put(DB_COLUMN_CATE_NAME, appInfo.mCateName);
			values.put(DB_COLUMN_SIZE, appInfo.mSize);
			values.put(DB_COLUMN_DOCID, appInfo.docid);
			// Narrowed to int to match how readAppInfoFromDB reads the column back.
			values.put(DB_COLUMN_DOWNLOAD_ID, (int) appInfo.mDownloadId);
			// The Boolean is bound as 1 or 0, which is what the == 1 check in the readers expects.
			values.put(DB_COLUMN_IS_GAME, isgame);
			// A null update is stored as an empty string, which both readers treat as no update
			// info.
			values.put(DB_COLUMN_UPDATE_INFO, appInfo.mUpdateInfo == null ? 
					"" : JSONParser.composeJSONObject(appInfo.mUpdateInfo).toString());
			values.put(DB_COLUMN_UPDATE_INFO_STATUS, appInfo.mUpdateInfoStatus);
			values.put(DB_COLUMN_UPDATE_INFO_IGNORE, appInfo.mUpdateInfoIgnore);
			
			rowId = db.insert( DB_TABLE, null, values );
		}
		
		return rowId;
	}
	
	/**
	 * Writes a placeholder row holding only the package name and game flag, without the duplicate
	 * check the other overload makes. Text columns get "" and counts get 0.
	 */
	public long insert( String packageName, boolean isGame ) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DB_COLUMN_RANK, 0);
		values.put(DB_COLUMN_ICON_URL, "");
		values.put(DB_COLUMN_APP_NAME, "");
		values.put(DB_COLUMN_IS_OFFICIAL, 1);
		values.put(DB_COLUMN_IS_EXCLUSIVE, 1);
		values.put(DB_COLUMN_STATE, 0);
		values.put(DB_COLUMN_APP_INFO_DES, "");
		values.put(DB_COLUMN_APP_DETAIL_DES, "");
		values.put(DB_COLUMN_RANK_RATE, 0);
		values.put(DB_COLUMN_APP_DOWNLOAD_URL, "");
		values.put(DB_COLUMN_PACKAGE_NAME, packageName);
		values.put(DB_COLUMN_APP_STATE, 0);
		values.put(DB_COLUMN_VERSION_CODE, 0);
		values.put(DB_COLUMN_VERSION_NAME, "");
		// Stored as the text "0" rather than empty, because readAppInfoFromDB runs Long.parseLong
		// on this column and an empty string would throw.
		values.put(DB_COLUMN_DOWNLOAD_TIME, "0");
		values.put(DB_COLUMN_DOWNLOAD_INFO_DES, "");
		values.put(DB_COLUMN_CATE_NAME, "");
		values.put(DB_COLUMN_SIZE, "0");
		values.put(DB_COLUMN_DOCID, "");
		values.put(DB_COLUMN_DOWNLOAD_ID, 0);
		values.put(DB_COLUMN_IS_GAME, isGame);
		values.put(DB_COLUMN_UPDATE_INFO, "");
		// These empty strings are non-null, so queryLocalList drops placeholder rows like this
		// one.
		values.put(DB_COLUMN_UPDATE_INFO_STATUS, "");
		values.put(DB_COLUMN_UPDATE_INFO_IGNORE, "");
		
		long row = db.insert( DB_TABLE, null, values );
		
		return row;
	}
	
	/**
	 * Returns every game row as a RankAppInfo, skipping rows whose isgame is not 1. Returns null
	 * only when the query yields no cursor.
	 */
	public ArrayList<RankAppInfo> queryAllGames ( ) {
		ArrayList<RankAppInfo> infoList = new ArrayList<RankAppInfo>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.query(DB_TABLE, null, null, null, null, null, null);
		if( cursor != null ) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				RankAppInfo appInfo = readAppInfoFromDB( cursor );
				if( appInfo != null ) infoList.add( appInfo );
				cursor.moveToNext();
			}
			cursor.close();
			// The list is reversed from the cursor's order. With no ORDER BY, that order is
			// whatever SQLite returns.
			Collections.reverse( infoList );
			return infoList;
		} return null;
	}
	
	/**
	 * Collects each game row's stored UpdateInfo, skipping rows with no or unparsable JSON, then
	 * applies two per-package filters using that package's full record.
	 */
	public ArrayList<UpdateInfo> queryAllUpdates ( ) {
		ArrayList<UpdateInfo> infoList = new ArrayList<UpdateInfo>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.query(DB_TABLE, null, null, null, null, null, null);
		if( cursor != null ) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				UpdateInfo appInfo = readUpdateInfoFromDB( cursor );
				if( appInfo != null ) {
					// Runs one extra query per row, and that query returns the first row matching
					// the package name.
					RankAppInfo basic = queryGameByPackageName( appInfo.getPkgName() );
					// Keeps the update unless the ignore column equals its version code as text,
					// or the status is downloading. For example, ignore "57" hides an update with
					// version code 57 but not 58.
					if ( ((basic.mUpdateInfoIgnore==null 
							|| !basic.mUpdateInfoIgnore.equals( String.valueOf( appInfo.getVerCode()))) )
							&& (basic.mUpdateInfoStatus==null 
							|| !basic.mUpdateInfoStatus.equals(UPDATE_INFO_STATUS_DOWNLOADING )) ) {
						infoList.add( appInfo );
					}
				}
				cursor.moveToNext();
			}
			cursor.close();
			Collections.reverse( infoList );
			return infoList;
		} return null;
	}
	
	/**
	 * Returns null for non-game rows, for a null or empty JSON column, and for JSON that fails to
	 * parse. A parse failure is only printed, not rethrown.
	 */
	private UpdateInfo readUpdateInfoFromDB ( Cursor cursor ) {
		UpdateInfo appInfo = null;
		if( 1 == cursor.getInt( cursor.getColumnIndexOrThrow( DB_COLUMN_IS_GAME ))) {
			String info = cursor.getString( cursor.getColumnIndexOrThrow( DB_COLUMN_UPDATE_INFO ));
			if ( null == info || info.isEmpty()) return appInfo;
			
			try {
				JSONObject obj = new JSONObject(info);
				appInfo = JSONParser.parseUpdate(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return appInfo;
	}
	
	/**
	 * Reads only the first matching row. Returns null when no row matches or when that row is not
	 * a game, because readAppInfoFromDB returns null then.
	 */
	public RankAppInfo queryGameByPackageName ( String packageName ) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String selection = DB_COLUMN_PACKAGE_NAME + "=?";
		String[] arg = {packageName};
		Cursor cursor = db.query(DB_TABLE, null, selection, arg, null, null, null);
		if( cursor != null ) {
			cursor.moveToFirst();
			RankAppInfo info =  cursor.isAfterLast() ? 
					null : readAppInfoFromDB( cursor );
			cursor.close();
			return info;
		} 
		return null;
	}
	
	/**
	 * Lists every package name in locals, one per row, including rows with isgame 0 and any
	 * duplicates.
	 */
	public ArrayList<String> queryPackageName (  ) {
		ArrayList<String> infoList = new ArrayList<String>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String[] column = {DB_COLUMN_PACKAGE_NAME};
		Cursor cursor = db.query(DB_TABLE, column, null, null, null, null, null);
		if( cursor != null ) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				infoList.add( cursor.getString( 
						cursor.getColumnIndexOrThrow( DB_COLUMN_PACKAGE_NAME )));
				cursor.moveToNext();
			}
			cursor.close();
			return infoList;
		} return null;
	}
	
	/**
	 * Maps one locals row to a RankAppInfo, or returns null when isgame is not 1. The caller must
	 * have positioned the cursor on a row.
	 */
	private RankAppInfo readAppInfoFromDB ( Cursor cursor ) {
		RankAppInfo appInfo = null;
		if( 1 == cursor.getInt( cursor.getColumnIndexOrThrow( DB_COLUMN_IS_GAME ))) {
			appInfo = new RankAppInfo();
			appInfo.rank =  cursor.getInt( cursor.getColumnIndexOrThrow( DB_COLUMN_RANK ));
			appInfo.mIconUrl = cursor.getString( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_ICON_URL ));
			appInfo.appName = cursor.getString( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_APP_NAME ));
			appInfo.isOffical = cursor.getInt( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_IS_OFFICIAL )) == 1 ;
			appInfo.isExclusive = cursor.getInt( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_IS_EXCLUSIVE )) == 1 ;
			appInfo.state = cursor.getInt( cursor.getColumnIndexOrThrow( DB_COLUMN_STATE ));
			appInfo.appInfoDes = cursor.getString( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_APP_INFO_DES ));
			appInfo.appDetailDes = cursor.getString( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_APP_DETAIL_DES ));
			appInfo.rankRate = cursor.getInt( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_RANK_RATE ));
			appInfo.apkDownloadUrl = cursor.getString( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_APP_DOWNLOAD_URL ));
			appInfo.packageName = cursor.getString( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_PACKAGE_NAME ));
			appInfo.appState = cursor.getInt( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_APP_STATE ));
			appInfo.versionCode = cursor.getInt( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_VERSION_CODE ));
			appInfo.versionName =  cursor.getString( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_VERSION_NAME ));
			// The download-times column is TEXT, and a null or non-numeric value throws
			// NumberFormatException here, which is not caught. Both insert paths store a number.
			appInfo.mDownloadTimes =  Long.parseLong( cursor.getString( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_DOWNLOAD_TIME )));
			appInfo.downloadInfoDes = cursor.getString( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_DOWNLOAD_INFO_DES ));
			appInfo.mCateName = cursor.getString( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_CATE_NAME ));
			// The size column is declared TEXT. SQLite converts numeric text such as "0" to an int
			// on read.
			appInfo.mSize = cursor.getInt( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_SIZE ));
			appInfo.docid = cursor.getString( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_DOCID ));
			appInfo.mDownloadId = cursor.getInt(
					cursor.getColumnIndexOrThrow( DB_COLUMN_DOWNLOAD_ID ));
			
			JSONObject obj = null;
			// IllegalArgumentException covers getColumnIndexOrThrow, and JSONException covers bad
			// JSON. Either leaves obj null, so mUpdateInfo stays unset and the rest of the record
			// is still returned.
			try {
				String jsonString = cursor.getString( cursor.getColumnIndexOrThrow( DB_COLUMN_UPDATE_INFO ));
				if( jsonString != null && !jsonString.isEmpty()) {
					obj = new JSONObject( cursor.getString( 
							cursor.getColumnIndexOrThrow( DB_COLUMN_UPDATE_INFO )));
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			appInfo.mUpdateInfoStatus = cursor.getString( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_UPDATE_INFO_STATUS ));
			appInfo.mUpdateInfoIgnore = cursor.getString( 
					cursor.getColumnIndexOrThrow( DB_COLUMN_UPDATE_INFO_IGNORE ));
			
			// Parsing happens only after all plain columns are read, so a bad update payload never
			// blocks the record itself.
			if( obj != null ) appInfo.mUpdateInfo = JSONParser.parseUpdate(obj);
		}
		return appInfo;
	}
	
	/**
	 * Removes every locals row with this package name and returns how many were deleted, 0 when
	 * none matched.
	 */
	public int deleteByPackageName ( String packageName ) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String whereClause = DB_COLUMN_PACKAGE_NAME + "=?";
		String[] whereArgs = {packageName};
		int result = db.delete(DB_TABLE, whereClause, whereArgs);
		Logger.d(TAG, "deleteByPackageName: " + result );
		return result;
	}
	
	/**
	 * Replaces only the stored update JSON of an existing game row. It reads the row first and
	 * writes all of its other values back unchanged, except that official, exclusive and isgame
	 * are forced to 1.
	 */
	public void updateByPackageName ( String packageName, UpdateInfo updateInfo ) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		RankAppInfo cache_new = queryGameByPackageName(packageName);
		// No matching game row means nothing is written. This includes a row whose isgame is 0.
		if( cache_new == null ) return;
		ContentValues values = new ContentValues();
		values.put(DB_COLUMN_RANK, cache_new.rank);
		values.put(DB_COLUMN_ICON_URL, cache_new.mIconUrl);
		values.put(DB_COLUMN_APP_NAME, cache_new.appName);
		values.put(DB_COLUMN_IS_OFFICIAL, 1 );
		values.put(DB_COLUMN_IS_EXCLUSIVE, 1);
		values.put(DB_COLUMN_STATE, cache_new.state);
		values.put(DB_COLUMN_APP_INFO_DES, cache_new.appInfoDes);
		values.put(DB_COLUMN_APP_DETAIL_DES, cache_new.appDetailDes);
		values.put(DB_COLUMN_RANK_RATE, cache_new.rankRate);
		values.put(DB_COLUMN_APP_DOWNLOAD_URL, cache_new.apkDownloadUrl);
		values.put(DB_COLUMN_PACKAGE_NAME, cache_new.packageName);
		values.put(DB_COLUMN_APP_STATE, cache_new.appState);
		values.put(DB_COLUMN_VERSION_CODE, cache_new.versionCode);
		values.put(DB_COLUMN_VERSION_NAME, cache_new.versionName);
		values.put(DB_COLUMN_DOWNLOAD_TIME, cache_new.mDownloadTimes);
		values.put(DB_COLUMN_DOWNLOAD_INFO_DES, cache_new.downloadInfoDes);
		values.put(DB_COLUMN_CATE_NAME, cache_new.mCateName);
		values.put(DB_COLUMN_SIZE, cache_new.mSize);
		values.put(DB_COLUMN_DOCID, cache_new.docid);
		values.put(DB_COLUMN_DOWNLOAD_ID, (int)cache_new.mDownloadId);
		values.put(DB_COLUMN_IS_GAME, true);
		values.put(DB_COLUMN_UPDATE_INFO, 
				JSONParser.composeJSONObject(updateInfo).toString());
		values.put(DB_COLUMN_UPDATE_INFO_STATUS, cache_new.mUpdateInfoStatus );
		values.put(DB_COLUMN_UPDATE_INFO_IGNORE, cache_new.mUpdateInfoIgnore );
		
		String whereClause = DB_COLUMN_PACKAGE_NAME + "=?";
		String[] whereArgs = {packageName};
		db.update(DB_TABLE, values, whereClause, whereArgs);
	}
	
	/**
	 * Overwrites every column of the rows matching packageName with the values from cache. Because
	 * the package column is also set from cache.packageName, a different value there renames the
	 * row.
	 */
	public void updateByPackageName ( String packageName, RankAppInfo cache ) {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(DB_COLUMN_RANK, cache.rank);
		values.put(DB_COLUMN_ICON_URL, cache.mIconUrl);
		values.put(DB_COLUMN_APP_NAME, cache.appName);
		values.put(DB_COLUMN_IS_OFFICIAL, 1 );
		values.put(DB_COLUMN_IS_EXCLUSIVE, 1);
		values.put(DB_COLUMN_STATE, cache.state);
		values.put(DB_COLUMN_APP_INFO_DES, cache.appInfoDes);
		values.put(DB_COLUMN_APP_DETAIL_DES, cache.appDetailDes);
		values.put(DB_COLUMN_RANK_RATE, cache.rankRate);
		values.put(DB_COLUMN_APP_DOWNLOAD_URL, cache.apkDownloadUrl);
		values.put(DB_COLUMN_PACKAGE_NAME, cache.packageName);
		values.put(DB_COLUMN_APP_STATE, cache.appState);
		values.put(DB_COLUMN_VERSION_CODE, cache.versionCode);
		values.put(DB_COLUMN_VERSION_NAME, cache.versionName);
		values.put(DB_COLUMN_DOWNLOAD_TIME, cache.mDownloadTimes);
		values.put(DB_COLUMN_DOWNLOAD_INFO_DES, cache.downloadInfoDes);
		values.put(DB_COLUMN_CATE_NAME, cache.mCateName);
		values.put(DB_COLUMN_SIZE, cache.mSize);
		values.put(DB_COLUMN_DOCID, cache.docid);
		values.put(DB_COLUMN_DOWNLOAD_ID, (int)cache.mDownloadId);
		values.put(DB_COLUMN_IS_GAME, true);
		values.put(DB_COLUMN_UPDATE_INFO, 
				JSONParser.composeJSONObject(cache.mUpdateInfo).toString());
		values.put(DB_COLUMN_UPDATE_INFO_STATUS, cache.mUpdateInfoStatus );
		values.put(DB_COLUMN_UPDATE_INFO_IGNORE, cache.mUpdateInfoIgnore );
		
		String whereClause = DB_COLUMN_PACKAGE_NAME + "=?";
		String[] whereArgs = {packageName};
		db.update(DB_TABLE, values, whereClause, whereArgs);
	}
	
	/**
	 * Deletes this package's rows whose version code is below the given one. For example, rows at
	 * 55 and 57 with versionCode 57 lose only the 55 row.
	 */
	public int removeLowVersion ( String packageName, int versionCode ) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String whereClause = DB_COLUMN_PACKAGE_NAME + "=? AND " 
				+ DB_COLUMN_VERSION_CODE + "<?";
		// The version is bound as text, but the column's INTEGER affinity makes SQLite compare it
		// as a number, so "9" < "10" behaves numerically.
		String[] whereArgs = {packageName, String.valueOf(versionCode) };
		int result = db.delete(DB_TABLE, whereClause, whereArgs);
		Logger.d(TAG, "deleteByPackageName: " + result );
		return result;
	}
	
	/**
	 * Returns the games from queryAllGames, keeping only rows where both the ignore and status
	 * columns are SQL NULL. Empty strings count as set, so rows from the package-only insert are
	 * dropped.
	 */
	public ArrayList<RankAppInfo> queryLocalList() {
		ArrayList<RankAppInfo> gameList = queryAllGames();
		if( gameList != null ) {
			for( int i = 0; i < gameList.size(); ++i ) {
				RankAppInfo appInfo = gameList.get(i);
				if( appInfo.mUpdateInfoIgnore != null || appInfo.mUpdateInfoStatus != null ) {
					gameList.remove(i);
					// the next element has shifted into index i
					--i;
				}
			}
		}
		
		return gameList;
	}
	
	//========================================folder operations===========================================//
	
	public int deleteFolderGameByPackageName ( String pkgName ) {
		// Deletes every folder_games row with this package name and returns the count.
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String whereClause = DB_COLUMN_PACKAGE_NAME_FOLDER_OP + "=?";
		String[] whereArgs = {pkgName};
		int result = db.delete( FOLDER_GAMES_DB_TABLE, whereClause, whereArgs);
		
		return result;
	}
	
	public int deleteFolderGameByDownloadId( long id ) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String whereClause = DB_COLUMN_DOWNLOAD_ID_FOLDER_OP + "=?";
		// Bound as text. The downloadid column's INTEGER affinity makes the match numeric.
		String[] whereArgs = {id + ""};
		int result = db.delete( FOLDER_GAMES_DB_TABLE, whereClause, whereArgs);
		
		return result;
	}
	
	/**
	 * Builds a partial RankAppInfo from a folder_games row. Fields this table lacks keep
	 * RankAppInfo's defaults, and the icon blob is not read here.
	 */
	private RankAppInfo readFolderGameFromDB( Cursor cursor ) {
		RankAppInfo appInfo = new RankAppInfo();
	
		 appInfo.mIconUrl = cursor.getString( 
				cursor.getColumnIndexOrThrow( DB_COLUMN_ICON_URL_FOLER_OP ));
		appInfo.appName = cursor.getString( 
				cursor.getColumnIndexOrThrow( DB_COLUMN_APP_NAME_FOLDER_OP ));
		appInfo.docid = cursor.getString( 
				cursor.getColumnIndexOrThrow( DB_COLUMN_DOC_ID_FOLDER_OP ));
		appInfo.packageName = cursor.getString( 
				cursor.getColumnIndexOrThrow( DB_COLUMN_PACKAGE_NAME_FOLDER_OP ));
		// download_times is a TEXT column holding the long written by insertFolderGame, parsed
		// back here. Non-numeric text would throw.
		appInfo.mDownloadTimes =  Long.parseLong( cursor.getString( 
				cursor.getColumnIndexOrThrow( DB_COLUMN_DOWNLOAD_TIMES_FOLDER_OP )));
		appInfo.mSize = cursor.getInt( 
				cursor.getColumnIndexOrThrow( DB_COLUMN_SIZE_FOLDER_OP ));
		appInfo.mDownloadId = cursor.getInt(
				cursor.getColumnIndexOrThrow( DB_COLUMN_DOWNLOAD_ID_FOLDER_OP ));
		appInfo.versionCode = cursor.getInt(
				cursor.getColumnIndexOrThrow( DB_COLUMN_VERSION_CODE_FOLDER_OP ));
		appInfo.appInfoDes = cursor.getString( 
				cursor.getColumnIndexOrThrow( DB_COLUMN_DES_FOLDER_OP ));
		
		return appInfo;
	}
	
	/**
	 * Returns all folder_games rows, reversed from the cursor's order. Returns null only when the
	 * query gives no cursor.
	 */
	public ArrayList<RankAppInfo> queryAllFolderGames() {
		ArrayList<RankAppInfo> infoList = new ArrayList<RankAppInfo>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.query( FOLDER_GAMES_DB_TABLE, null, null, null, null, null, null);
		if( cursor != null ) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				RankAppInfo appInfo = readFolderGameFromDB( cursor );
				if( appInfo != null ) infoList.add( appInfo );
				cursor.moveToNext();
			}
			cursor.close();
			Collections.reverse( infoList );
			return infoList;
		} return null;
	}
	
	/**
	 * Decodes the stored icon of the first row with this doc id. Returns null when no row matches,
	 * when the blob is NULL, or when BitmapFactory cannot decode it.
	 */
	public Bitmap getGameIcon ( String docId ) {
		Bitmap ret = null;
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String selection = DB_COLUMN_DOC_ID_FOLDER_OP + "=?";
		String[] arg = {docId};
		Cursor cursor = db.query( FOLDER_GAMES_DB_TABLE, null, selection, arg, null, null, null);
		if( cursor != null ) {
			if( cursor.moveToFirst() ) {
				// getColumnIndex is used rather than the throwing variant. The column exists in
				// every folder_games table created by createFolderGamesDB.
				byte[] data = cursor.getBlob(cursor.getColumnIndex(DB_COLUMN_ICON_DATA));
				if( data != null ) {
					ret = BitmapFactory.decodeByteArray( data, 0, data.length);
				}
			}
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * Replaces the icon of every folder_games row with this doc id. Nothing changes when no row
	 * matches, and bmp must not be null.
	 */
	public void updateFolderGameIcon ( String docId, Bitmap bmp ) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the stored bytes.
        bmp.compress( Bitmap.CompressFormat.PNG, 100, os);
        values.put(DB_COLUMN_ICON_DATA, os.toByteArray());
        String whereClause = DB_COLUMN_DOC_ID_FOLDER_OP + "=?";
        String[] whereArgs = { docId };
        db.update(FOLDER_GAMES_DB_TABLE, values, whereClause, whereArgs);
	}
	
	/**
	 * Adds a folder_games row without checking for an existing package or doc id. It returns the
	 * new row id, or -1 if the insert fails.
	 */
	public long insertFolderGame( RankAppInfo appInfo, Bitmap gameIcon ) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(DB_COLUMN_ICON_URL_FOLER_OP, appInfo.mIconUrl);
		values.put(DB_COLUMN_APP_NAME_FOLDER_OP, appInfo.appName);
		values.put(DB_COLUMN_PACKAGE_NAME_FOLDER_OP, appInfo.packageName);
		values.put(DB_COLUMN_SIZE_FOLDER_OP, appInfo.mSize);
		values.put(DB_COLUMN_DOC_ID_FOLDER_OP, appInfo.docid);
		values.put(DB_COLUMN_DOWNLOAD_TIMES_FOLDER_OP, appInfo.mDownloadTimes);
		values.put(DB_COLUMN_DES_FOLDER_OP, appInfo.appInfoDes);
		values.put(DB_COLUMN_VERSION_CODE_FOLDER_OP, appInfo.versionCode);
		values.put(DB_COLUMN_DOWNLOAD_ID_FOLDER_OP, appInfo.mDownloadId );
		
		// Without an icon the blob column stays NULL, and getGameIcon then returns null for this
		// doc id.
		if( gameIcon != null ) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			gameIcon.compress( Bitmap.CompressFormat.PNG, 100, os);
			values.put(DB_COLUMN_ICON_DATA, os.toByteArray());
		}
		
		long row = db.insert( FOLDER_GAMES_DB_TABLE, null, values );
        
		return row;
	}
	
}
