/*
 * Holds the schema shared by the storage classes: a single SQLite table, mt, storing per row an
 * id, a metric id, a submission timestamp and a data blob.
 */
package com.baidu.yi.sdk.ubc.storage;

public abstract class BaseStorage {
    
    protected static final String DATABASE_NAME = "u.db";
    protected static final String DATABASE_METRIC_TABLE = "mt";
    protected static final String KEY_ID = "_id";
    protected static final String KEY_METRIC_ID = "m";
    protected static final String KEY_METRIC_SUBMISSION_TIMESTAMP = "t";
    protected static final String KEY_METRIC_DATA = "d";
    protected static final int DATABASE_VERSION = 1;
    protected static final String DATABASE_METRIC_CREATE = "CREATE TABLE mt   (                                                      _id INTEGER PRIMARY KEY AUTOINCREMENT,              m INTEGER NOT NULL,                         t INTEGER NOT NULL,       d BLOB                             );                                               ";
    
    /**
     * Cursor column indexes, valid only for projections listing _id, m, t, d in that order, as
     * StorageManager's queries do.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_METRIC_ID = 1;
    public static final int COLUMN_METRIC_SUBMISSION_TIMESTAMP = 2;
    public static final int COLUMN_METRIC_DATA = 3;

}
