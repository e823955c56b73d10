package com.calvilor.gamecenter.downloads;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.calvilor.gamecenter.utils.Logger;

/**
 * Serves the download table at Downloads.Impl.CONTENT_URI for reading. DownloadMgrImpl
 * keeps the downloads in memory and writes this database itself through DatabaseHelper, so changes made
 * through the resolver would pass it by: the provider refuses them.
 */
public class DownloadProvider extends ContentProvider {
    private static final String TAG = "DownloadProvider";

    private static final int DOWNLOADS = 1;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(Downloads.Impl.AUTHORITY, Downloads.Impl.TABLE, DOWNLOADS);
    }

    private SQLiteOpenHelper mHelper;

    static final class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "downloads.db";
        private static final int DB_VERSION = 1;

        private static DatabaseHelper mInstance;

        static synchronized DatabaseHelper getInstance(Context ctx) {
            if (mInstance == null) {
                mInstance = new DatabaseHelper(ctx.getApplicationContext());
            }
            return mInstance;
        }

        private DatabaseHelper(Context ctx) {
            super(ctx, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + Downloads.Impl.TABLE + " ("
                    + Downloads.Impl._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Downloads.Impl.COLUMN_URI + " TEXT, "
                    + Downloads.Impl._DATA + " TEXT, "
                    + Downloads.Impl.COLUMN_STATUS + " INTEGER, "
                    + Downloads.Impl.COLUMN_TOTAL_BYTES + " INTEGER DEFAULT -1, "
                    + Downloads.Impl.COLUMN_CURRENT_BYTES + " INTEGER DEFAULT 0, "
                    + Downloads.Impl.COLUMN_ALLOWED_NETWORK_TYPES + " INTEGER DEFAULT 0, "
                    + Downloads.Impl.COLUMN_RANK_APP_INFO + " TEXT, "
                    + Downloads.Impl.COLUMN_START_TIME + " INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.w(TAG, "upgrade " + oldVersion + " -> " + newVersion + ", dropping the downloads");
            db.execSQL("DROP TABLE IF EXISTS " + Downloads.Impl.TABLE);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = DatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            case DOWNLOADS:
                return "vnd.android.cursor.dir/download";
            default:
                return null;
        }
    }

    private static String where(Uri uri, String selection) {
        switch (sMatcher.match(uri)) {
            case DOWNLOADS:
                return selection;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(Downloads.Impl.TABLE, projection,
                where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("downloads are added through DownloadMgrImpl.enqueue");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("downloads are changed through DownloadMgrImpl");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("downloads are removed through DownloadMgrImpl.delete");
    }
}
