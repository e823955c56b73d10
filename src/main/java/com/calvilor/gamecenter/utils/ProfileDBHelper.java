/*
 * Keeps a local SQLite database with two tables, one for messages and one for favourite
 * collections, and maps their rows to and from Message and FavorCollection objects. Callers get
 * one shared helper through instance(). Each data method opens the database through that shared
 * instance and runs one query, insert, update or delete. It returns a row id, an affected-row
 * count, or the mapped objects. Both tables are dropped and rebuilt when the database is created
 * or its version changes, so stored rows do not survive a schema change. Collection icons are
 * Bitmaps in memory and PNG bytes in a BLOB column.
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
import android.util.Log;

import com.calvilor.gamecenter.model.FavorCollection;
import com.calvilor.gamecenter.model.Message;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class ProfileDBHelper extends SQLiteOpenHelper {
	
    private static final String TAG = "ProfileDBHelper";
    
    private static final String DB_NAME = "profiles.db";
    private static final String DB_TABLE_MESSAGE = "message_table";
    private static final String DB_TABLE_COLLECTIONS = "collections_table";
    private static final int DB_VERSION = 1;
    
    public static final int INVALID_COLLECTION_ID = -1;
    

    private static final String DB_COLUMN_COLLECTION_ID = "collection_id";
    private static final String DB_COLUMN_COLLECTION_TYPE = "collection_type";
    private static final String DB_COLUMN_COLLECTION_TITLE = "collection_title";
    private static final String DB_COLUMN_COLLECTION_ICON_URL = "collection_icon_url";
    private static final String DB_COLUMN_COLLECTION_CONTENT_ID = "collection_content_id";
    private static final String DB_COLUMN_COLLECTION_STRATEGY = "collection_strategy";
    private static final String DB_COLUMN_COLLECTION_ICON = "collection_icon";

    private static final String DB_COLUMN_MESSAGE_ID = "message_id";
    private static final String DB_COLUMN_MESSAGE_TYPE = "message_type";
    private static final String DB_COLUMN_MESSAGE_TITLE = "message_title";
    private static final String DB_COLUMN_MESSAGE_TARGET_CONTENT = "message_target_content";
    private static final String DB_COLUMN_MESSAGE_STATE = "message_state";
    private static final String DB_COLUMN_MESSAGE_CONTENT = "message_content";
    private static final String DB_COLUMN_MESSAGE_ICON_URL = "message_icon_url";


    /**
     * Created lazily by instance(). The data methods read and write through this field rather than
     * through this, so a maintainer must make sure instance() has run before any of them is
     * called.
     */
    private static ProfileDBHelper mHelper = null;
    
    // make it singleton
    public static ProfileDBHelper instance(Context context) {
    	if(mHelper == null) {
    		synchronized(TAG) {
    			if(mHelper == null) {
    				mHelper = new ProfileDBHelper(context);
    			}
    		}
    	}
    	
    	return mHelper;
    }
    
    private ProfileDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.d(TAG, "populating new database");
        // Creation goes through the upgrade path with old version 0, so building the schema lives
        // in one place.
        onUpgrade(db, 0, DB_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
    	// Both tables are dropped and recreated whatever oldV and newV are. An upgrade therefore
    	// discards every stored message and collection.
    	createMessageTable(db);
        createCollectionsTable(db);
    }
    
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls this when the stored version is above DB_VERSION. In that case
        // both tables are rebuilt empty at the current schema instead of the open failing.
        if (oldVersion > DB_VERSION) {
        	createMessageTable(db);
            createCollectionsTable(db);
        }
   
    }
    
    
    private void createCollectionsTable(SQLiteDatabase db) {
		try {
			// Dropping first lets this routine act as a reset as well as a first-time creation.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_COLLECTIONS);
			// The table has no primary key or unique constraint, so several rows may share a
			// collection id. Updates and deletes by id then affect every matching row.
			db.execSQL(
					"CREATE TABLE " + DB_TABLE_COLLECTIONS + "("
							+ DB_COLUMN_COLLECTION_ID + " INT, "
							+ DB_COLUMN_COLLECTION_TYPE + " TEXT, "
							+ DB_COLUMN_COLLECTION_TITLE + " TEXT, "
							+ DB_COLUMN_COLLECTION_ICON_URL + " TEXT, "
							+ DB_COLUMN_COLLECTION_CONTENT_ID + " TEXT, "
							+ DB_COLUMN_COLLECTION_STRATEGY + " INT, "
							+ DB_COLUMN_COLLECTION_ICON + " BLOB"
							+ ");");
		} catch (SQLException ex) {
			Logger.e(TAG, "couldn't create table in folder op game database");
			// The exception is rethrown so that opening the database fails, rather than handing
			// out a helper whose table was not built.
			throw ex;
		}
	}
    
    private void createMessageTable(SQLiteDatabase db) {
		try {
			// Dropping first lets this routine act as a reset as well as a first-time creation.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_MESSAGE);
			// The message id column is not unique either, so the id-based methods below act on
			// every row that carries the id.
			db.execSQL(
					"CREATE TABLE " + DB_TABLE_MESSAGE + "("
							+ DB_COLUMN_MESSAGE_ID + " INTEGER, "
							+ DB_COLUMN_MESSAGE_TYPE + " INTEGER, "
							+ DB_COLUMN_MESSAGE_TITLE + " TEXT, "
							+ DB_COLUMN_MESSAGE_TARGET_CONTENT + " TEXT, "
							+ DB_COLUMN_MESSAGE_STATE + " INTEGER, "
							+ DB_COLUMN_MESSAGE_ICON_URL + " TEXT, "
							+ DB_COLUMN_MESSAGE_CONTENT + " TEXT"
							+ ");");
		} catch (SQLException ex) {
			Logger.e(TAG, "couldn't create table in folder op game database");
			throw ex;
		}
	}
    
    /**
     * The id is bound as text against an INTEGER column. SQLite's column affinity turns numeric
     * text into a number, so "7" matches a stored 7. Returns the number of rows removed, 0 when
     * none match.
     */
    public int deleteMessageById(String id) {
    	SQLiteDatabase db = mHelper.getWritableDatabase();
    	int result;
    	String[] whereArgs = new String[1];
    	whereArgs[0] = id;
    	String whereClause = DB_COLUMN_MESSAGE_ID + "=?";
    	result = db.delete(DB_TABLE_MESSAGE, whereClause, whereArgs);
    	return result;
    }
    
    /**
     * Sets the state on every row with msgId. When no row matches, nothing changes and no error is
     * raised.
     */
    public void updateMessageState(int msgId, int state) {
    	SQLiteDatabase db = mHelper.getWritableDatabase();
    	ContentValues insertVal = new ContentValues();
    	insertVal.put(DB_COLUMN_MESSAGE_STATE, state);
    	String[] whereArgs = new String[1];
    	whereArgs[0] = String.valueOf(msgId);
    	String whereClause = DB_COLUMN_MESSAGE_ID + "=?";
    	db.update(DB_TABLE_MESSAGE, insertVal, whereClause, whereArgs);
    }
    
    /**
     * Returns the new rowid, or -1 if SQLiteDatabase.insert fails. An existing row with the same
     * id is not checked for, so inserting a message twice leaves two rows.
     */
    public long insertMessage(Message msg) {
    	SQLiteDatabase db = mHelper.getWritableDatabase();
    	ContentValues insertVal = new ContentValues();
    	insertVal.put(DB_COLUMN_MESSAGE_ID, msg.getmMsgId());
    	insertVal.put(DB_COLUMN_MESSAGE_TYPE, msg.getmMsgType());
    	insertVal.put(DB_COLUMN_MESSAGE_TITLE, msg.getmMsgTitle());
    	insertVal.put(DB_COLUMN_MESSAGE_TARGET_CONTENT, msg.getmMsgTargetContent());
    	insertVal.put(DB_COLUMN_MESSAGE_STATE, msg.getmMsgState());
    	insertVal.put(DB_COLUMN_MESSAGE_CONTENT, msg.getmMsgContent());
    	insertVal.put(DB_COLUMN_MESSAGE_ICON_URL, msg.getmMsgIconUrl());
        String content = msg.getmMsgContent();
        String target = msg.getmMsgTargetContent();
        Log.d(TAG, "insert message: content: " + content + "target: " + target);
        return db.insert(DB_TABLE_MESSAGE, null, insertVal);
    }
    
    /**
     * A null where clause deletes every row, and the count of rows removed is returned.
     */
    public long clearAllMessage() {
    	SQLiteDatabase db = mHelper.getWritableDatabase();
    	int result = db.delete(DB_TABLE_MESSAGE, null, null);
    	return result;
    }
    
    /**
     * Replaces only the content column on rows with this id. The other columns keep their values.
     */
    public void updateMessageContent(int id,String content) {
    	SQLiteDatabase db = mHelper.getWritableDatabase();
    	ContentValues insertVal = new ContentValues();
    	insertVal.put(DB_COLUMN_MESSAGE_CONTENT, content);
    	String[] whereArgs = new String[1];
    	whereArgs[0] = String.valueOf(id);
    	String whereClause = DB_COLUMN_MESSAGE_ID + "=?";
    	db.update(DB_TABLE_MESSAGE, insertVal, whereClause , whereArgs);
    }
    
    /**
     * This is an update: it overwrites the target content of rows that already have this id. It
     * adds no row, so an id that is not stored is left absent.
     */
    public void insertMessageTargetContent(int id,String targetContent) {
    	SQLiteDatabase db = mHelper.getWritableDatabase();
    	ContentValues insertVal = new ContentValues();
    	insertVal.put(DB_COLUMN_MESSAGE_TARGET_CONTENT, targetContent);
    	String[] whereArgs = new String[1];
    	whereArgs[0] = String.valueOf(id);
    	String whereClause = DB_COLUMN_MESSAGE_ID + "=?";
    	db.update(DB_TABLE_MESSAGE, insertVal, whereClause, whereArgs);
    }
    
    public List<Message> getAllMessages() {
		List<Message> msgs = new ArrayList<Message>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.query(DB_TABLE_MESSAGE, null, null, null, null,
				null, null);
		if (cursor != null) {
			// Walking from last to first returns rows in the reverse of the cursor's order; cursor
			// rows A, B, C come back as C, B, A. On an empty table the cursor sits before the
			// first row, so the loop is skipped and an empty list is returned. Null is returned
			// only when the query gives no cursor.
			cursor.moveToLast();
			while (!cursor.isBeforeFirst()) {
				Message info = readMessageFromDB(cursor);
				if (info != null) {
					msgs.add(info);
				}
				cursor.moveToPrevious();
			}
			cursor.close();
		} 
		else {
			return null;
		}

		return msgs;
	}
    
    /**
     * Builds a Message from the first matching row only. Returns null when no row has this id.
     */
    public Message getMessageById(int id){
    	Message message = null;
    	SQLiteDatabase db = mHelper.getReadableDatabase();
    	String whereClause = DB_COLUMN_MESSAGE_ID + "=?";
    	String[] whereArgs = new String[1];
    	whereArgs[0] = String.valueOf(id);
    	Cursor cursor = db.query(DB_TABLE_MESSAGE, null, whereClause, whereArgs, null, null, null);
    	if(cursor != null) {
    		if(cursor.moveToFirst()) {
    		message = new Message();
    		message.setmMsgId(cursor.getInt(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_ID)));
    		message.setmMsgType(cursor.getInt(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_TYPE)));
    		message.setmMsgTitle(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_TITLE)));
    		message.setmMsgTargetContent(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_TARGET_CONTENT)));
    		message.setmMsgState(cursor.getInt(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_STATE)));
    		message.setmMsgContent(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_CONTENT)));
    		}
    		cursor.close();
    	}
    	return message;
    }
    
    /**
     * Counts rows with state 1 whose type Message.isServerMessage rejects. For example, states 1,
     * 0, 1 where the third row has a server type give 1.
     */
    public int getUnReadLocalMsgCount() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		int ret = 0;
		Cursor cursor = db.query(DB_TABLE_MESSAGE, new String[] {
				DB_COLUMN_MESSAGE_STATE, DB_COLUMN_MESSAGE_TYPE }, null, null,
				null, null, null, null);
		if (cursor == null) {
			Log.d(TAG, "getUnReadLocalMsgCount, cursor is null");
			return ret;
		} else {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int state = cursor.getInt(cursor
						.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_STATE));
				int type = cursor.getInt(cursor
						.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_TYPE));
				Log.d(TAG, "getUnReadLocalMsgCount, state = " + state
						+ ", type = " + type);
				// state 1 marks an unread message
				if (1 == state
						&& !Message.isServerMessage(type)) {
					ret++;
				}
				cursor.moveToNext();
			}
			cursor.close();
			return ret;
		}
	}
    
    /**
     * Counts every row with state 1 whatever its type, so the result is never below
     * getUnReadLocalMsgCount for the same data.
     */
    public int getUnReadMsgCount() {
   		SQLiteDatabase db = mHelper.getReadableDatabase();
   		int ret = 0;
   		Cursor cursor = db.query(DB_TABLE_MESSAGE, new String[]{DB_COLUMN_MESSAGE_STATE}, null, null, null, null, null, null);
   		if(cursor != null){
   			cursor.moveToFirst();
   			while(!cursor.isAfterLast()){
   				int state = cursor.getInt(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_STATE));
   				if(1 == state){
   					ret ++;
   				}
   				cursor.moveToNext();
   			}
   			cursor.close();
   		}
   		return ret;
   	}
    
    /**
     * The TreeMap orders entries by ascending message id. If two rows share an id, the later row
     * read wins: rows (5,1) then (5,0) give {5=0}. Returns null only when no cursor comes back.
     */
    public TreeMap<Integer, Integer> getMessageIdAndState() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.query(DB_TABLE_MESSAGE, new String[] {
				DB_COLUMN_MESSAGE_ID, DB_COLUMN_MESSAGE_STATE }, null, null,
				null, null, null, null);
		if (cursor != null) {
			TreeMap<Integer, Integer> messageMap = new TreeMap<Integer, Integer>();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int id = cursor.getInt(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_ID));
				int state = cursor.getInt(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_STATE));
				messageMap.put(id, state);
				cursor.moveToNext();
			}
			cursor.close();
			return messageMap;
		}
		return null;
	}

	/**
	 * Same walk as getMessageIdAndState, but each value is the message type. Duplicate ids keep
	 * the last row read.
	 */
	public TreeMap<Integer, Integer> getMessageType() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.query(DB_TABLE_MESSAGE, new String[] {
				DB_COLUMN_MESSAGE_ID, DB_COLUMN_MESSAGE_TYPE }, null, null,
				null, null, null);
		if (cursor != null) {
			TreeMap<Integer, Integer> messageMap = new TreeMap<Integer, Integer>();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int id = cursor.getInt(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_ID));
				int state = cursor.getInt(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_TYPE));
				messageMap.put(id, state);
				cursor.moveToNext();
			}
			cursor.close();
			return messageMap;
		}
		return null;
	}
    
    /**
     * The cursor must already sit on a row. getColumnIndexOrThrow throws IllegalArgumentException
     * if the projection lacks a column, so callers query with all columns (a null projection).
     */
    private Message readMessageFromDB(Cursor cursor) {
		Message msg = new Message();
		msg.setmMsgId(cursor.getInt(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_ID)));
		msg.setmMsgType(cursor.getInt(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_TYPE)));
		msg.setmMsgTitle(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_TITLE)));
		msg.setmMsgTargetContent(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_TARGET_CONTENT)));
		msg.setmMsgState(cursor.getInt(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_STATE)));
		msg.setmMsgContent(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_CONTENT)));
		msg.setmMsgIconUrl(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_MESSAGE_ICON_URL)));
		return msg;
	}

	/**
	 * Rows come back in cursor order, unlike getAllMessages and queryAllFavorGames. The result is
	 * empty for an empty table and null only when no cursor comes back.
	 */
	public List<FavorCollection> getAllCollections() {
		List<FavorCollection> cols = new ArrayList<FavorCollection>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor = db.query(DB_TABLE_COLLECTIONS, null, null, null, null,
				null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				FavorCollection info = readCollectionFromDB(cursor);
				if (info != null) {
					cols.add(info);
				}
				cursor.moveToNext();
			}
			cursor.close();
		} 
		else {
			return null;
		}

		return cols;
	}

	private FavorCollection readCollectionFromDB(Cursor cursor) {
		FavorCollection col = new FavorCollection();
		col.setmCollectionId(cursor.getInt(cursor.getColumnIndexOrThrow(DB_COLUMN_COLLECTION_ID)));
		col.setmCollectionType(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_COLLECTION_TYPE)));
		col.setmCollectionTitle(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_COLLECTION_TITLE)));
		col.setmCollectionIconUrl(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_COLLECTION_ICON_URL)));
		col.setmCollectionContentId(cursor.getString(cursor.getColumnIndexOrThrow(DB_COLUMN_COLLECTION_CONTENT_ID)));
		col.setmCollectionStrategy(cursor.getInt(cursor.getColumnIndexOrThrow(DB_COLUMN_COLLECTION_STRATEGY)));
		// A NULL blob, stored when a collection was inserted without an icon, leaves the icon
		// unset instead of decoding.
		byte[] bitmapbyte = cursor.getBlob(cursor
				.getColumnIndex(DB_COLUMN_COLLECTION_ICON));
		if(bitmapbyte!=null){
			col.setmCollectionIcon(BitmapFactory.decodeByteArray(bitmapbyte, 0,
					bitmapbyte.length));
		}
		return col;
	}
	
	/**
	 * Returns the new rowid, or -1 on failure. The same collection id can be inserted more than
	 * once.
	 */
	public long insertCollection(FavorCollection collection) {
		Log.d(TAG,"insertCollection, title:"+collection.getmCollectionTitle()+", id:"+collection.getmCollectionId());
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues insertVal = new ContentValues();
		insertVal.put(DB_COLUMN_COLLECTION_ID, collection.getmCollectionId());
		insertVal.put(DB_COLUMN_COLLECTION_TYPE, collection.getmCollectionType());
		insertVal.put(DB_COLUMN_COLLECTION_TITLE, collection.getmCollectionTitle());
		insertVal.put(DB_COLUMN_COLLECTION_ICON_URL, collection.getmCollectionIconUrl());
		insertVal.put(DB_COLUMN_COLLECTION_CONTENT_ID, collection.getmCollectionContentId());
		insertVal.put(DB_COLUMN_COLLECTION_STRATEGY, collection.getmCollectionStrategy());
		// With no icon the column stays NULL, which readCollectionFromDB treats as "no icon".
		if(collection.getmCollectionIcon()!=null){
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			collection.getmCollectionIcon().compress(Bitmap.CompressFormat.PNG, 100, os);
			insertVal.put(DB_COLUMN_COLLECTION_ICON, os.toByteArray());
		}
		return db.insert(DB_TABLE_COLLECTIONS, null, insertVal);
	}
	
	/**
	 * icon must not be null, because it is compressed straight away. The id string is matched
	 * against the INT id column through SQLite affinity. Every row with that id gets the same PNG
	 * bytes.
	 */
	public void updateCollectionIcon(String id, Bitmap icon){
		Log.d(TAG, "updateCollectionIcon, id:"+id);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues updateVal = new ContentValues();
		ByteArrayOutputStream os=new ByteArrayOutputStream();        
		icon.compress(Bitmap.CompressFormat.PNG, 100, os);
		updateVal.put(DB_COLUMN_COLLECTION_ICON, os.toByteArray());
		String whereClause = DB_COLUMN_COLLECTION_ID + "=?";
		String[] whereArgs = new String[1];
		whereArgs[0] = id;
		db.update(DB_TABLE_COLLECTIONS, updateVal, whereClause, whereArgs);
	}
	
	/**
	 * Returns the number of rows removed, 0 when the id is absent.
	 */
	public int deleteCollectionById(int id) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int result;
    	String[] whereArgs = new String[1];
    	whereArgs[0] = String.valueOf(id);
    	String whereClause = DB_COLUMN_COLLECTION_ID + "=?";
    	result = db.delete(DB_TABLE_COLLECTIONS, whereClause, whereArgs);
    	Log.d(TAG, "deleteCollectionById, id:"+id+", result:"+result);
    	return result;
	}
	
	/**
	 * Removes only rows whose type is "game" and whose content id equals docid. A null docid
	 * returns 0 without opening the database.
	 */
	public int deleteFavorGameByDocid(String docid){
		int retId = 0;
		if(docid != null){
			SQLiteDatabase db = mHelper.getWritableDatabase();
			String[] whereArgs = new String[2];
			whereArgs[0] = "game";
			whereArgs[1] = docid;
			String queryclause = "collection_type=? AND collection_content_id=?";
			retId = db.delete(DB_TABLE_COLLECTIONS, queryclause, whereArgs);
		}
		return retId;
	}
	
	/**
	 * Gives a new collection id to the "game" rows with this content id. Returns the number of
	 * rows changed, or 0 without touching the database when docid is null.
	 */
	public int updateCollectionIdByDocId(String docid, int collectionid){
		int retId = 0;
		if(docid != null){
			SQLiteDatabase db = mHelper.getWritableDatabase();
			ContentValues updateVal = new ContentValues();
			updateVal.put(DB_COLUMN_COLLECTION_ID, collectionid);
			String[] whereArgs = new String[2];
			whereArgs[0] = "game";
			whereArgs[1] = docid;
			String queryclause = "collection_type=? AND collection_content_id=?";
			retId = db.update(DB_TABLE_COLLECTIONS, updateVal, queryclause, whereArgs);
		}
		return retId;
	}
	
	/**
	 * Reads only "game" rows. Returns null when no cursor comes back and an empty list when there
	 * are no game rows.
	 */
	public ArrayList<FavorCollection> queryAllFavorGames(){
		SQLiteDatabase db = mHelper.getReadableDatabase();
		ArrayList<FavorCollection> infoList = new ArrayList<FavorCollection>();
		String[] whereArgs = new String[1];
		whereArgs[0] = "game";
		String whereClause = DB_COLUMN_COLLECTION_TYPE + "=?";
		Cursor cursor = db.query(DB_TABLE_COLLECTIONS, null, whereClause, whereArgs, null, null, null);
		if(cursor != null){
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				FavorCollection col = readCollectionFromDB(cursor);
				if(col != null){
					infoList.add(col);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		else{
			return null;
		}
		
		// Reversing puts the last row read first, so cursor rows A, B, C come back as C, B, A.
		Collections.reverse(infoList);
		return infoList;
	}
	
	/**
	 * Collects the id of every collection row whatever its type, duplicates included. Unlike the
	 * other list methods, it returns an empty list rather than null when no cursor comes back.
	 */
	public ArrayList<Integer> getAllFavorId(){
		SQLiteDatabase db = mHelper.getReadableDatabase();
		ArrayList<Integer> ret = new ArrayList<Integer>();
		Cursor cursor = db.query(DB_TABLE_COLLECTIONS, new String[]{DB_COLUMN_COLLECTION_ID}, null, null, null, null, null, null);
		if(cursor != null){
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				int temp = cursor.getInt(cursor.getColumnIndexOrThrow(DB_COLUMN_COLLECTION_ID));
				ret.add(temp);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return ret;
	}

}
