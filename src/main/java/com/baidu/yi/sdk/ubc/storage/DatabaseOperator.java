/*
 * Wraps one SQLite database file for the whole process: getInstance builds the single instance,
 * open() obtains and caches the writable handle through the nested helper, and update, delete,
 * query, insert and rawQuery forward to that handle. open() must run before any forwarding method,
 * because each calls mDB.isOpen() and mDB stays null until then. When the handle is closed they
 * log and return 0, -1 or null without touching the database.
 */
package com.baidu.yi.sdk.ubc.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvilor.appdeliversdk.web.internal.util.Logger;

public class DatabaseOperator extends BaseStorage {
    private static final String TAG = DatabaseOperator.class.getSimpleName();

    private static DatabaseOperator _INSTANCE = null;
    private Context mContext;
    private SQLiteDatabase mDB;
    private DatabaseHelper mHelper;

    private DatabaseOperator(Context context) {
        mContext = context;
        mHelper = new DatabaseHelper(mContext);
        Logger.d(TAG, " created");
    }

    /**
     * Synchronized so concurrent first calls build one instance. A null context on the first call
     * logs and returns null; once built, later calls return the same instance and ignore their
     * context.
     */
    public synchronized static DatabaseOperator getInstance(Context context) {
        if (_INSTANCE == null) {
            if (context == null) {
                Logger.e(TAG, "context is null");
            } else {
                _INSTANCE = new DatabaseOperator(context);
            }
        }
        return _INSTANCE;
    }

    public SQLiteDatabase open() {
        // Opened at most once; the cached handle is reused by every later call.
        if (mDB == null) {
            mDB = mHelper.getWritableDatabase();
        }
        return mDB;
    }

    /**
     * Has an empty body, so the handle cached by open() stays in mDB.
     */
    public void close() {
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int affected = 0;
        if (mDB.isOpen()) {
            affected = mDB.update(table, values, whereClause, whereArgs);
        } else {
            Logger.e(TAG, "Database is not opened");
        }
        return affected;
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        int affected = 0;
        if (mDB.isOpen()) {
            affected = mDB.delete(table, whereClause, whereArgs);
        } else {
            Logger.e(TAG, "Database is not opened");
        }
        return affected;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        Cursor cursor = null;
        if (mDB.isOpen()) {
            cursor = mDB
                    .query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        } else {
            cursor = null;
            Logger.e(TAG, "Database is not opened");
        }
        return cursor;
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        // -1 matches what SQLiteDatabase.insert returns on failure, so callers test one value
        // either way.
        long row = -1;
        if (mDB.isOpen()) {
            row = mDB.insert(table, nullColumnHack, values);
        } else {
            Logger.e(TAG, "Database is not opened");
        }
        return row;
    }

    public Cursor rawQuery(String sql) {
        Cursor cursor = null;
        if (mDB.isOpen()) {
            cursor = mDB.rawQuery(sql, null);
        } else {
            cursor = null;
            Logger.e(TAG, "Database is not opened");
        }
        return cursor;
    }

    public class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.d(TAG, "mt table has been created.");
            db.execSQL(DATABASE_METRIC_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            Logger.d(TAG, "upgrading database from version " + oldVer + " to " + newVer);
            // Raising DATABASE_VERSION drops mt and recreates it, so every stored row is lost on
            // upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_METRIC_TABLE);
            Logger.d(TAG, "drop table " + DATABASE_METRIC_TABLE);
            onCreate(db);
        }
    }
}
