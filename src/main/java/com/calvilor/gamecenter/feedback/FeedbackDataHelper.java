package com.calvilor.gamecenter.feedback;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.calvilor.gamecenter.utils.Logger;

import java.util.ArrayList;

/**
 * The feedbacks not yet sent. FeedbackDialog saves one here and starts GameCenterService "send_feedback",
 * which sends every kept feedback (request 17, the row id as task id) and, on the reply, deletes the row
 * (sent, or refused as invalid) or counts a retry.
 */
public class FeedbackDataHelper extends SQLiteOpenHelper {

    private static final String TAG = "FeedbackDataHelper";

    private static final String DB_NAME = "feedback.db";
    private static final int DB_VERSION = 1;
    private static final String DB_TABLE_FEEDBACK = "feedback_table";

    private static final String DB_COLUMN_ID = "_id";
    private static final String DB_COLUMN_CONTACT = "contact";
    private static final String DB_COLUMN_MESSAGE = "message";
    private static final String DB_COLUMN_RETRY_TIME = "retrytime";

    public FeedbackDataHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.d(TAG, "populating new database");
        onUpgrade(db, 0, DB_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        createFeedbackTable(db);
    }

    private void createFeedbackTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_FEEDBACK);
            db.execSQL("CREATE TABLE " + DB_TABLE_FEEDBACK + "("
                    + DB_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DB_COLUMN_CONTACT + " TEXT, "
                    + DB_COLUMN_MESSAGE + " TEXT, "
                    + DB_COLUMN_RETRY_TIME + " INTEGER"
                    + ");");
        } catch (SQLException ex) {
            Logger.e(TAG, "couldn't create table in feedback database");
            throw ex;
        }
    }

    /** Keeps a feedback to send; its id is set on the info. */
    public void saveFeedbackInfo(FeedbackInfo info) {
        ContentValues values = new ContentValues();
        values.put(DB_COLUMN_CONTACT, info.getContact());
        values.put(DB_COLUMN_MESSAGE, info.getMessage());
        values.put(DB_COLUMN_RETRY_TIME, info.getRetryTime());
        long id = getWritableDatabase().insert(DB_TABLE_FEEDBACK, null, values);
        info.mId = (int) id;
        Logger.d(TAG, "saveFeedbackInfo, id = " + id);
    }

    /**
     * The kept feedbacks, oldest first.
     * @param selection an SQL where clause on the columns contact, message and retrytime; empty for all
     */
    public ArrayList<FeedbackInfo> getInfoList(String selection) {
        ArrayList<FeedbackInfo> list = new ArrayList<FeedbackInfo>();
        Cursor cursor = getReadableDatabase().query(DB_TABLE_FEEDBACK, null,
                TextUtils.isEmpty(selection) ? null : selection, null, null, null, DB_COLUMN_ID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
            cursor.close();
        }
        return list;
    }

    /** The feedback with that id, or null. */
    public FeedbackInfo getInfoById(int id) {
        FeedbackInfo info = null;
        Cursor cursor = getReadableDatabase().query(DB_TABLE_FEEDBACK, null, DB_COLUMN_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                info = fromCursor(cursor);
            }
            cursor.close();
        }
        return info;
    }

    /** Sets one column (e.g. "retrytime") of the feedback with that id. */
    public void updateFeedbackInfoColoum(int id, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        int rows = getWritableDatabase().update(DB_TABLE_FEEDBACK, values, DB_COLUMN_ID + "=?",
                new String[] { String.valueOf(id) });
        Logger.d(TAG, "updateFeedbackInfoColoum, id = " + id + ", " + column + " = " + value + ", rows = " + rows);
    }

    public void deleteFeedbackInfo(int id) {
        int rows = getWritableDatabase().delete(DB_TABLE_FEEDBACK, DB_COLUMN_ID + "=?",
                new String[] { String.valueOf(id) });
        Logger.d(TAG, "deleteFeedbackInfo, id = " + id + ", rows = " + rows);
    }

    private FeedbackInfo fromCursor(Cursor cursor) {
        FeedbackInfo info = new FeedbackInfo();
        info.mId = cursor.getInt(cursor.getColumnIndex(DB_COLUMN_ID));
        info.setContact(cursor.getString(cursor.getColumnIndex(DB_COLUMN_CONTACT)));
        info.setMessage(cursor.getString(cursor.getColumnIndex(DB_COLUMN_MESSAGE)));
        info.setRetryTime(cursor.getInt(cursor.getColumnIndex(DB_COLUMN_RETRY_TIME)));
        return info;
    }
}
