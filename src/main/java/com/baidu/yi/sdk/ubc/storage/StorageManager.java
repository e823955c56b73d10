/*
 * Stores metric records as rows of mt through the shared DatabaseOperator and keeps each metric
 * within a row capacity: insert trims the oldest rows before adding, setCapacitys re-trims after a
 * profile change and drops metrics no longer listed, and getPurgetCount deletes oldest rows until
 * enough bytes are freed. Returned cursors must be closed by the caller. insert, count,
 * setCapacitys and clear call mDBOperator.open() first, because every operator call needs the
 * handle open() caches; delete and deleteOneMetricItem(id, false) rely on an earlier call having
 * opened it.
 */
package com.baidu.yi.sdk.ubc.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.baidu.yi.sdk.ubc.bean.Metric;
import com.baidu.yi.sdk.ubc.bean.UBCData;
import com.baidu.yi.sdk.ubc.parser.UBCProfile;
import com.baidu.yi.sdk.ubc.util.BytesUtil;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class StorageManager extends BaseStorage {
    private static final String TAG = StorageManager.class.getSimpleName();
    private static StorageManager instance = null;
    private DatabaseOperator mDBOperator;
    private Context mContext;

    public static final int READ_BLOCK_SIZE = 1024 * 100;

    /**
     * Created on first call; later calls return the same instance and ignore their context.
     */
    public static StorageManager getInstance(Context context) {
        if (instance == null)
            instance = new StorageManager(context);
        return instance;
    }

    private StorageManager(Context context) {
        mDBOperator = DatabaseOperator.getInstance(context);
        mContext = context;
        Logger.d(TAG, " created");
    }

    public StorageManager open() {
        mDBOperator.open();
        return this;
    }

    public void close() {
        mDBOperator.close();
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insert(long metricId, long timestamp, byte[] data, int capacity) {
        // delete old items if necessary
        int currentItems = count(metricId);
        if (currentItems != 0) {
            Logger.d(TAG, "metric " + String.format("0x%08x", metricId) + " num: " + currentItems);
        }
        Logger.d(TAG, "destination capacity is " + capacity);
        mDBOperator.open();
        // Leaves capacity minus one rows before adding. Example: capacity 3 and ids 1 to 5 stored;
        // the limit query returns 5, 4, 3, its last id is 3, rows with id <= 3 go, leaving 4 and
        // 5, and the new row brings the count back to 3. With capacity 0 the limit query returns
        // no rows and nothing is deleted.
        if (currentItems >= capacity) {
            Logger.d(TAG, "start to delete old items...");
            Cursor cursor = null, tmp = null;
            try {
                cursor = query(metricId, "DESC");
                if (cursor != null && cursor.moveToLast()) {
                    // cursor will be closed in finally block
                    String sql = "select " + BaseStorage.KEY_ID + " from " + DATABASE_METRIC_TABLE
                            + " where " + BaseStorage.KEY_METRIC_ID + " = " + metricId
                            + " order by " + BaseStorage.KEY_ID + " desc limit " + capacity;
                    tmp = mDBOperator.rawQuery(sql);
                    if (tmp != null && tmp.moveToLast()) {
                        // tmp will be closed in finally block
                        int minid = tmp.getInt(0);
                        mDBOperator.delete(DATABASE_METRIC_TABLE, KEY_ID + "<=" + minid + " AND "
                                + KEY_METRIC_ID + " = " + metricId, null);
                    }
                }
            } catch (Exception e) {
                // Any failure while trimming is logged and the insert still proceeds.
                Logger.d(TAG, e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                if (tmp != null && !tmp.isClosed()) {
                    tmp.close();
                }
            }
        }

        ContentValues item = new ContentValues();
        item.put(KEY_METRIC_ID, metricId);
        item.put(KEY_METRIC_SUBMISSION_TIMESTAMP, timestamp);
        item.put(KEY_METRIC_DATA, data);

        long rowId = mDBOperator.insert(DATABASE_METRIC_TABLE, null, item);
        mDBOperator.close();
        return rowId;
    }

    public Cursor query(long metricId) {
        return query(metricId, "ASC");
    }

    /**
     * Returns the listed metrics' rows in ascending id order; a null or empty list, or one
     * matching no stored row, returns every row instead. Example: ids 1 and 2 build the clause "
     * IN ( 1, 2 ) ".
     */
    public Cursor queryMetricList(ArrayList<Long> metricIdList) {
        Cursor cursor = null;
        if (metricIdList == null || metricIdList.size() == 0) {
            Logger.d(TAG, "In queryMetricList(), query all items in DB.");
            cursor = getAll();
            return cursor;
        }
        Logger.d(TAG, "In queryMetricList(), metricId list is not null.");
        StringBuilder str = new StringBuilder(" IN ( ");
        for (int i = 0; i < metricIdList.size(); i++) {
            long metricId = metricIdList.get(i);
            str.append(metricId);
            if (i < metricIdList.size() - 1) {
                // get ", "
                str.append(", ");
            }
        }
        str.append(" ) ");

        cursor = mDBOperator.rawQuery("select * from " + DATABASE_METRIC_TABLE + " where "
                + KEY_METRIC_ID + str + " order by " + KEY_ID + " "
                + "ASC".toUpperCase(Locale.getDefault()) + " ");

        if (cursor == null || cursor.getCount() == 0) {
            // If the local file doesn’t have corresponding metric items with that particular metric,
            // send all the metric items from the local file to the server.
            Logger.d(TAG, "In queryMetricList(), No this particular metric items," +
                    " so query all items in DB.");
            // Closes the empty cursor before replacing it with getAll's.
            if (cursor != null) {
                cursor.close();
            }
            cursor = getAll();
        }

        return cursor;
    }

    /**
     * A negative metricId counts every row in the table, otherwise only that metric's rows; any
     * exception is logged and gives 0.
     */
    public int count(long metricId) {
        int count = 0;
        Cursor cursor = null;
        try {
            mDBOperator.open();

            if (metricId < 0) {
                // count all items
                cursor = mDBOperator.rawQuery("select count(*) from " + DATABASE_METRIC_TABLE);
            } else {
                cursor = mDBOperator.rawQuery("select count(*) from " + DATABASE_METRIC_TABLE
                        + " where " + BaseStorage.KEY_METRIC_ID + " = " + metricId);
            }

            if (cursor != null) {
                // cursor will be closed in finally block
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.d(TAG, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            mDBOperator.close();
        }
        Logger.d(
                TAG,
                String.format("metric 0x%08x has %d items in database", metricId, count));
        return count;
    }

    /**
     * Trims the stored items of every metric kept in the new profile down to the metric's
     * capacity, and removes the stored items of metrics the new profile no longer contains.
     */
    public void setCapacitys(UBCProfile oldProfile, UBCProfile newProfile) {
        if (oldProfile == null || newProfile == null) {
            Logger.d(TAG, "setCapacitys parameter is null");
        } else {
            // Old metric ids still in the new profile are paired with the new Metric, so its
            // maxItem applies; the rest are queued for deletion. Metrics only in the new profile
            // are not visited.
            ArrayList<Metric> sameMetrics = new ArrayList<Metric>();
            ArrayList<Long> diffMetrics = new ArrayList<Long>();
            Long metricId;
            for (Iterator<Long> iterator = oldProfile.getMetricsMap().keySet()
                    .iterator(); iterator.hasNext();) {
                metricId = iterator.next();
                if (newProfile.getMetricsMap().containsKey(metricId)) {
                    sameMetrics.add(newProfile.getMetricsMap().get(metricId));
                } else {
                    diffMetrics.add(metricId);
                }
            }

            mDBOperator.open();
            for (Metric metric : sameMetrics) {
                metricId = metric.id;
                int capacity = metric.maxItem;
                int count = count(metricId);
                Cursor cursor = null, tmp = null;
                // Unlike insert, this keeps exactly capacity rows: with capacity 3 and ids 1 to 5,
                // the limit query's last id is 3 and only ids below 3 are deleted, leaving 3, 4
                // and 5.
                if (count > capacity) {
                    try {
                        cursor = query(metricId, "DESC");
                        if (cursor != null && cursor.moveToLast()) {
                            Logger.d(TAG, "try to shrink the capacity");

                            // cursor will be closed in finally block
                            String sql = "select " + BaseStorage.KEY_ID + " from "
                                    + DATABASE_METRIC_TABLE + " where " + BaseStorage.KEY_METRIC_ID
                                    + " = " + metricId + " order by " + BaseStorage.KEY_ID
                                    + " desc limit " + capacity;
                            tmp = mDBOperator.rawQuery(sql);
                            if (tmp != null && tmp.moveToLast()) {
                                // tmp will be closed in finally block
                                int minid = tmp.getInt(0);
                                mDBOperator.delete(DATABASE_METRIC_TABLE, KEY_ID + "<" + minid
                                        + " AND " + KEY_METRIC_ID + " = " + metricId, null);
                            }
                            Logger.d(TAG, "change capacity:" + String.format("0x%08x", metric.id));
                        }
                    } catch (Exception e) {
                        Logger.d(TAG, e.getMessage());
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (tmp != null) {
                            tmp.close();
                        }
                    }
                }
            }
            for (int i = 0; i < diffMetrics.size(); i++) {
                Long mId = diffMetrics.get(i);
                Logger.d(TAG, "remove metric data for (" + String.format("0x%08x", mId) + ")");
                delete(mId);
            }
            mDBOperator.close();
        }
    }

    /**
     * needOpen false assumes the caller already opened the database, as getPurgetCount has through
     * count. Returns true when a row with that _id was removed.
     */
    public boolean deleteOneMetricItem(long primaryId, boolean needOpen) {
        boolean ret = false;
        if (needOpen)
            mDBOperator.open();
        int affected = mDBOperator.delete(DATABASE_METRIC_TABLE, KEY_ID + "=" + primaryId, null);
        ret = affected > 0;
        if (needOpen)
            mDBOperator.close();
        return ret;
    }

    /**
     * Removes every row of the metric and returns true when at least one was deleted; any
     * exception is logged and gives false.
     */
    public boolean delete(long metricId) {
        Cursor cursor = null;
        boolean ret = false;
        try {
            cursor = query(metricId);
            int affected = mDBOperator.delete(DATABASE_METRIC_TABLE,
                    KEY_METRIC_ID + "=" + metricId, null);
            if (affected > 0)
                ret = true;
            else
                ret = false;
        } catch (Exception e) {
            Logger.d(TAG, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Size in bytes of the database file on disk, or 0 when the file does not exist yet; rows are
     * not counted.
     */
    public long getSize() {
        File dbfile = mContext.getDatabasePath(DATABASE_NAME);
        long databaseSize = 0;
        if (dbfile.exists())
            databaseSize = dbfile.length();
        else
            databaseSize = 0;
        return databaseSize;
    }

    /**
     * @param metricId 通过metric
     * @param order    [ASC|DESC]
     */
    private Cursor query(long metricId, String order) {
        // order is appended after "_id ", so rows sort by insertion id; this class passes only
        // "ASC" or "DESC".
        return mDBOperator.query(DATABASE_METRIC_TABLE, new String[] {
                KEY_ID, KEY_METRIC_ID, KEY_METRIC_SUBMISSION_TIMESTAMP, KEY_METRIC_DATA
        }, KEY_METRIC_ID + "=" + metricId, null, null, null, KEY_ID + " "
                + order.toUpperCase(Locale.getDefault()));
    }

    /**
     * Every row in no requested order, with the same four-column projection so the COLUMN_*
     * indexes apply.
     */
    public Cursor getAll() {
        return mDBOperator.query(DATABASE_METRIC_TABLE, new String[] {
                KEY_ID, KEY_METRIC_ID, KEY_METRIC_SUBMISSION_TIMESTAMP, KEY_METRIC_DATA
        }, null, null, null, null, null);
    }

    /**
     * Appends a header from BytesUtil.getUploadMetaInfo, built from the metric id and data length,
     * then the raw bytes; submitTime is not written. Empty data still gets its header and makes
     * the result false; null rawData throws NullPointerException.
     */
    public static boolean writeData2UploadData(long metricId, long submitTime, byte[] rawData,
            ByteArrayOutputStream out) throws IOException {
        out.write(BytesUtil.getUploadMetaInfo(metricId, rawData.length));
        out.write(rawData);
        int dataLen = rawData.length;
        Logger.d(TAG, "write " + dataLen + " bytes");
        return dataLen != 0;
    }

    /**
     * Synchronized so concurrent callers' count-trim-insert sequences on this instance do not
     * interleave. Null data is logged and dropped.
     */
    public synchronized void insertMetricData(UBCData data, long time, int capacity) {
        if (data == null) {
            // 如果数据为空,不存储
            Logger.e(TAG, "data is empty");
        } else if (insert(data.mMetricId,
                time, data.mData, capacity) == -1) {
            Logger.e(TAG, "insert data to db failed!!!!");
        } else {
            Logger.d(TAG, "inserted " + new String(data.mData));
        }
    }

    /**
     * @param freeBytes  需要找服务器侧清除内存
     */
    public int getPurgetCount(HashMap<Long, Metric> metricsMap, long freeBytes) {
        // Walks metrics in the map's iteration order, deleting each one's oldest rows first and
        // summing their blob sizes until the total reaches freeBytes; returns how many metrics had
        // rows deleted. Example: freeBytes 150 and one metric with rows of 100 and 100 bytes: both
        // are deleted, size reaches 200, and 1 is returned. With freeBytes 0 the first deleted row
        // ends it.
        if (metricsMap == null)
            return 0;
        Cursor cursor = null;
        long size = 0;
        int count = 0;
        Long metricId;
        for (Iterator<Long> iterator = metricsMap.keySet().iterator(); iterator.hasNext();) {
            metricId = iterator.next();
            if (count(metricId) == 0) {
                continue;
            }
            try {
                cursor = query(metricId);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        byte[] raw = cursor.getBlob(StorageManager.COLUMN_METRIC_DATA);
                        if (raw != null) {
                            Logger.d(TAG, raw.length + " bytes freed");
                            size += raw.length;
                        }

                        int primaryId = cursor.getInt(StorageManager.COLUMN_ID);
                        deleteOneMetricItem(primaryId, false);
                        if (size >= freeBytes)
                            break;
                    } while (cursor.moveToNext());
                    Logger.d(TAG, "purge for " + String.format("0x%08x", metricId));
                    count++;
                }
            } catch (Exception e) {
                Logger.d(TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Stops the outer loop too once enough bytes are freed.
            if (size >= freeBytes)
                break;
        }
        Logger.d(TAG, size + " bytes freed on server side");
        return count;
    }

    /**
     * The where clause "1" is true for every row, so all rows are deleted and their count
     * returned.
     */
    public int clear() { // delete all
        mDBOperator.open();
        int affect = mDBOperator.delete(DATABASE_METRIC_TABLE, "1", null);
        mDBOperator.close();
        return affect;
    }
}
