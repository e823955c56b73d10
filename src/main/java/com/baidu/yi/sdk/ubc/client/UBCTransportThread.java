/*
 * Runs one background worker that uploads stored metric records from the local database to a
 * server. The run loop waits on mObjLock until canUploadData passes. That check requires no forced
 * wait, stored rows, an allowed network and a due upload cycle. loadFromDB then fills the shared
 * cluster list with a size-capped batch, and generateUploadData merges those records into one
 * stream, which is gzipped, hashed and posted through Transport. On success the rows are deleted
 * and traffic and "lut" are recorded; on failure mForceWait makes the next pass wait. Other
 * threads call notifyUploadTask to wake the loop, and start launches it once.
 */
package com.baidu.yi.sdk.ubc.client;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.baidu.yi.sdk.ubc.UBCService;
import com.baidu.yi.sdk.ubc.bean.AppConfig;
import com.baidu.yi.sdk.ubc.bean.MessageFactory;
import com.baidu.yi.sdk.ubc.bean.Metric;
import com.baidu.yi.sdk.ubc.bean.RawResponse;
import com.baidu.yi.sdk.ubc.parser.ProfileManager;
import com.baidu.yi.sdk.ubc.parser.UBCProfile;
import com.baidu.yi.sdk.ubc.parser.XmlParser;
import com.baidu.yi.sdk.ubc.storage.StorageManager;
import com.baidu.yi.sdk.ubc.util.BytesUtil;
import com.baidu.yi.sdk.ubc.util.Configuration;
import com.baidu.yi.sdk.ubc.util.ConnectionPolicyHelper;
import com.calvilor.appdeliversdk.web.internal.util.Logger;
import com.baidu.yi.sdk.ubc.util.TimeUtil;
import com.baidu.yi.sdk.ubc.util.UBCConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Lazily created singleton; the worker thread it starts runs run() on this same instance.
 */
public class UBCTransportThread implements Runnable {
    private static final String TAG = UBCTransportThread.class.getSimpleName();
    /**
     * Set once under the class lock in getInstance, so the Context passed on the first call is the
     * one kept.
     */
    private static UBCTransportThread instance = null;
    /**
     * Besides guarding mList, this is also the monitor the run loop waits on and notifyUploadTask
     * notifies.
     */
    private Object mObjLock = new Object(); // the lock for mList
    private Context mContext = null;
    private Thread mThread = null;
    private ConnectionPolicyHelper mPolicy = null;
    /**
     * Holds the current batch; filled by loadFromDB, read by run and emptied after every upload
     * attempt.
     */
    private MetricUploadDataCluster mDataCluster = new MetricUploadDataCluster();
    /**
     * Set after a failed upload or an empty load so canUploadData refuses. The finally block in
     * run resets it after each check, so it blocks only one pass until the next notify.
     */
    private boolean mForceWait = false; // force wait or not
    private StorageManager mStorageManager;
    private ProfileManager mProfileManager;
    private Configuration mRegistry;
    private SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
    /**
     * Added per record to the chunk size estimate on top of the raw blob length.
     */
    private static final int BINARY_HEAD_LEN = 8;
    /**
     * Chunk caps on the uncompressed estimate: 102400 bytes on Wi-Fi and other connected types,
     * 20480 bytes on mobile.
     */
    private static final int CHUNCK_SIZE_WIFI = 100 * 1024;
    private static final int CHUNCK_SIZE_GPRS = 20 * 1024;

    /**
     * Only read or written through the synchronized accessors below.
     */
    private boolean mIsUploading = false;

    private UBCTransportThread(Context context) {
        this.mContext = context;
        mRegistry = Configuration.getInstance(mContext);
        mStorageManager = StorageManager.getInstance(mContext);
        mProfileManager = ProfileManager.getInstance(mContext, mRegistry, mStorageManager);
        mPolicy = ConnectionPolicyHelper.getInstance(mContext);
        Logger.d(TAG, "GOD! Enter UBCTransportThread!");
        clear();
    }

    public static synchronized UBCTransportThread getInstance(Context context) {
        if (instance == null) {
            Logger.d(TAG, "GOD! Enter Create UBCTransportThread!");
            instance = new UBCTransportThread(context);
        }

        return instance;
    }

    /**
     * Clears any leftover batch; the thread is created only while mThread is null, so repeated
     * calls never start a second worker.
     */
    public void start() {
        clear();
        Logger.d(TAG, "GOD! Enter start()!");
        if (mThread == null) {
            mThread = new Thread(this);
            mThread.start();
        }
    }

    /**
     * Opens storage just for the count and closes it again; true when count(-1L) reports at least
     * one row.
     */
    private boolean isAvailableDataInDB() {
        boolean isAvailableData = false;
        mStorageManager.open();
        int count = mStorageManager.count(-1L);
        mStorageManager.close();

        if (count > 0) {
            isAvailableData = true;
        }

        return isAvailableData;
    }

    /**
     * Fills mDataCluster.mList from a cursor and returns true if the query yielded any row,
     * closing storage only on that path. Rows are added in cursor order until the next one would
     * reach the cap. Example on Wi-Fi with blobs of 40000, 40000 and 30000 bytes: 40008 is added,
     * then 80016 is still under 102400 and is added. The third would make 110024, so the loop
     * breaks with two records. The first row is always taken even if larger than the cap.
     */
    private boolean loadFromDB() {
        int chunckSize = 0;
        int chunckMaxSize = CHUNCK_SIZE_WIFI;
        int connectiontype = mPolicy.connectionType();
        ArrayList<Long> metricIdArray = null;

        // 2 is the mobile network
        if (connectiontype == 2) {
            Logger.d(TAG, "In loadFromDB(), GPRS NetWork. ");
            chunckMaxSize = CHUNCK_SIZE_GPRS;

            // loadFromDB by priority when on mobile network
            metricIdArray = this.getMetricIdByPriority(0);
            Logger.d(TAG, "In loadFromDB(), High priority metric size is:" + metricIdArray.size());
        }

        mStorageManager.open();
        Cursor c = mStorageManager.queryMetricList(metricIdArray);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            // Column 1 is the metric id. The first row's priority is stamped on every record in
            // the batch, and run sends that value with the upload.
            long firstItemId = c.getLong(1);
            int firstItemPriority = this.getMetricPriority(firstItemId);

            Logger.d(TAG, "In loadFromDB(), Size of items is:" + c.getCount());
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                MetricUploadData mUploadData = new MetricUploadData();
                mUploadData.mId = c.getLong(0);
                mUploadData.mMetricId = c.getLong(1);
                mUploadData.mMetricRawData = c.getBlob(3);

                Logger.d(TAG, "data len = " + ((mUploadData.mMetricRawData == null) ? "NULL" : mUploadData.mMetricRawData.length));

                mUploadData.mMetricSubmissionTime = c.getLong(2);
                mUploadData.mPriorityType = firstItemPriority;

                Logger.d(TAG, "In loadFromDB(), items metric Id:" + mUploadData.mMetricId);
                // Only the raw data and its binary head are counted.
                int dataLength = BINARY_HEAD_LEN + mUploadData.mMetricRawData.length;
                Logger.d(TAG, "In loadFromDB(), dataLength == " + dataLength);

                // The chunckSize == 0 test lets a single oversized record still go out alone
                // instead of blocking the queue forever.
                if ((chunckSize + dataLength) < chunckMaxSize || chunckSize == 0) {
                    chunckSize += dataLength;
                    Logger.d(TAG, "In loadFromDB(), chunckSize == " + chunckSize);
                } else {
                    // Rows left in the cursor stay in the database for a later cycle.
                    break;
                }
                synchronized (mObjLock) {
                    Logger.d(TAG, "GOD! Enter mList add!");
                    mDataCluster.mList.add(mUploadData);
                }

                c.moveToNext();
            }
            Logger.d(TAG, String.format("In loadFromDB(), Finally upload metric count = %d, dataSize = %d", mDataCluster.mList.size(),
                    chunckSize));
            // Cursor and storage are closed only once the batch is built.
            c.close();
            mStorageManager.close();
            return true;
        }
        Logger.d(TAG, "In loadFromDB(), no fit item in DB, return from loadFromDB()");
        if (c != null) {
            c.close();
        }
        return false;
    }

    /**
     * get metric priority by id
     * 
     * @param metricId
     * @return the metric weight, or -1 if the metric is unknown
     */
    private int getMetricPriority(long metricId) {
        UBCProfile profile = mProfileManager.getProfile();
        HashMap<Long, Metric> metricsMap = profile.getMetricsMap();

        int priority = -1;

        if (metricsMap.containsKey(metricId)) {
            priority = metricsMap.get(metricId).weight;
        }
        return priority;
    }

    // load high priority metricId
    // if current network is 2g, 3g
    private ArrayList<Long> getMetricIdByPriority(int currentPriority) {
        ArrayList<Long> metricIdArray = new ArrayList<Long>();

        UBCProfile profile = mProfileManager.getProfile();
        HashMap<Long, Metric> metricsMap = profile.getMetricsMap();

        if (currentPriority > 0) {
            for (Metric m : metricsMap.values()) {
                metricIdArray.add(m.id);
            }

            return metricIdArray;
        }

        for (Metric m : metricsMap.values()) {
            if (m.weight == 0) {
                metricIdArray.add(m.id);
            }
        }

        return metricIdArray;
    }

    /**
     * create raw message for upload
     */
    private void generateUploadData(ArrayList<MetricUploadData> metricDataList) {
        Logger.d(TAG, "Enter generateUploadData()");
        UBCProfile profile = mProfileManager.getProfile();
        HashMap<Long, Metric> metricsMap = profile.getMetricsMap();

        if (metricsMap == null || metricsMap.isEmpty()) {
            Logger.d(TAG, "metric profile is null, return");
            return;
        }

        if (metricDataList == null || metricDataList.size() <= 0) {
            Logger.d(TAG, "metricDataList is null or empty, return");
            return;
        }

        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();// merge many binary from array
            for (MetricUploadData mUploadData : metricDataList) {
                // form Upload packet
                if (!StorageManager.writeData2UploadData(mUploadData.mMetricId, mUploadData.mMetricSubmissionTime, mUploadData.mMetricRawData, bout)) {
                    Logger.d(TAG, "Merge some metric item error, skip it; _id =  " + mUploadData.mId);
                }
            }

            if (bout == null) {
                return;
            }
            try {
                // Closing a ByteArrayOutputStream leaves its bytes readable, so toByteArray in run
                // still works.
                bout.close();
                mDataCluster.mUploadData = bout;
                Logger.d(TAG, "Generated upload OutStream Data!!!!!! Data size is: " + bout.size());
            } catch (IOException e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks in order: forced wait, rows present, connection type 0 (none), then mobile (type 2)
     * when AppConfig.WIFI_ONLY. Only when all pass does the time since "lut" decide.
     */
    private boolean canUploadData() {
        boolean ret = false;

        if (mForceWait) {
            Logger.d(TAG, "Can't upload now, last upload is failed");
        } else if (!isAvailableDataInDB()) {
            Logger.d(TAG, "Can't upload now, no data.");
        } else {
            int type = mPolicy.connectionType();
            // no network connected
            if (type == 0) {
                Logger.d(TAG, "Can't upload now, no network!!");
            } else if (AppConfig.WIFI_ONLY && type == 2) {
                Logger.d(TAG, "Can't upload now, WiFi Only. current is mobile network.");
            } else {
                String networkInfo = (type == 1) ? "WIFI" : "MOBILE";
                long lastUploadTime = mRegistry.getLong("lut");

                // TimeUtil compares the stored last upload time against the upload cycle; false
                // means the cycle has not elapsed yet.
                ret = TimeUtil.isNextUploadCycleComing(lastUploadTime);
                Logger.d(
                        TAG,
                        String.format("In canUploadData(), CurrentNetwork=%s, WifiOnly=%b, LastUploadTime=%s, currentTime=%s, UploadCycle=%dh, CanUpload=%b",
                                networkInfo, AppConfig.WIFI_ONLY, TIME_FORMATTER.format(new Date(lastUploadTime)), TIME_FORMATTER.format(new Date()), AppConfig.UPLOAD_CYCLE,
                                ret));
            }
        }

        return ret;
    }

    // wakes the upload thread, unless an upload is in progress
    public void notifyUploadTask() {
        try {
            synchronized (mObjLock) {
                if (getUploadStatus() == false) {
                    Logger.d(TAG, "notify success");
                    mObjLock.notify();
                } else {
                    Logger.d(TAG, "handle last upload, wait for next notify");
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void run() {
        // The loop never ends; each pass is either one wait or one upload attempt.
        while (true) {
            try {
                if (!this.canUploadData()) {
                    synchronized (mObjLock) {
                        Logger.d(TAG, "can not upload now, so enter wait()...");
                        // No timeout: only notifyUploadTask or an interrupt resumes the loop.
                        mObjLock.wait();
                    }
                    // After waking, the conditions are evaluated again; the finally below has
                    // already cleared mForceWait, so a forced wait lasts for one notify.
                    continue;
                }
            } catch (InterruptedException e) {
                // an interrupted wait goes on to the upload
                e.printStackTrace();
            } finally {
                mForceWait = false;
            }

            Logger.d(TAG, "Can upload data now...");

            // Marked before loading so notifyUploadTask stops notifying during the whole attempt.
            setUploadStatus(true);

            if (this.loadFromDB()) {
                // upload data
                int dataSize = 0;
                MetricUploadData mMetricUploadData = null;
                Logger.d(TAG, "GOD! Enter mList read!");
                synchronized (mObjLock) {
                    // An empty batch resets the status and restarts the loop without posting.
                    if (mDataCluster.mList.size() > 0) {
                        mMetricUploadData = mDataCluster.mList.get(0);
                    } else {
                        this.setUploadStatus(false);
                        continue;
                    }
                }

                this.generateUploadData(mDataCluster.mList);
                boolean uploadSucceed;
                try {
                    // The MD5 is taken over the gzipped bytes, and dataSize counts compressed
                    // bytes for traffic accounting.
                    byte[] originalData = mDataCluster.mUploadData.toByteArray();
                    byte[] gzipedData = BytesUtil.gzip(originalData);
                    String md5Str = BytesUtil.toMD5(gzipedData);

                    dataSize += gzipedData.length;
                    Logger.d(TAG, "UploadData....");

                    // The first record's priority stands for the whole batch, as loadFromDB
                    // stamped the same value on all of them.
                    uploadSucceed = this.doUploadData(gzipedData, mMetricUploadData.mPriorityType, md5Str);
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                    this.setUploadStatus(false);
                    uploadSucceed = false;
                }

                if (uploadSucceed) {
                    Logger.d(TAG, "UploadData successfully!!!!!!");
                    // Only successful uploads add to traffic, delete rows and move "lut" forward.
                    this.updateSdkTraffic(dataSize);
                    synchronized (mObjLock) {
                        this.handleDeleteRecord(mDataCluster.mList);
                    }
                    // set last upload time
                    mRegistry.setLong("lut", System.currentTimeMillis());
                } else {
                    // A second failure within one cycle also sets "lut", pushing the next attempt
                    // a full cycle out. Example: a first failure with an old "luft" only records
                    // "luft"; a second failure before the cycle passes sets "lut" too.
                    long lastFailTime = mRegistry.getLong("luft");

                    if (!TimeUtil.isNextUploadCycleComing(lastFailTime)) {
                        Logger.d(TAG, "UploadData failed 2 times!!! save upload time");
                        // set last upload time
                        mRegistry.setLong("lut", System.currentTimeMillis());
                    }

                    mRegistry.setLong("luft", System.currentTimeMillis());

                    // upload failed, wait for next upload
                    mForceWait = true;
                }

                // The batch and stream are dropped after every attempt, so a failed batch is
                // reloaded from the database next time.
                synchronized (mObjLock) {
                    Logger.d(TAG, "GOD! Enter mList clear in run()!");
                    mDataCluster.clear();
                }
                setUploadStatus(false);
                // After each attempt, successful or not, UBCService is sent the STOP_SERVICE
                // event.
                Intent intent = new Intent();
                intent.setClass(mContext, UBCService.class);
                intent.putExtra("EVENT", UBCConstants.Event.STOP_SERVICE);
                mContext.startService(intent);
            } else {
                // No row matched the query, for instance on mobile with no weight 0 metrics. The
                // forced wait keeps the loop from spinning, because canUploadData would still see
                // rows in the database.
                Logger.d(TAG, "loadFromDB failed, return beginning of loop");
                setUploadStatus(false);
                mForceWait = true;
            }
        }
    }

    /**
     * Deletes each uploaded row by its database id (mId).
     */
    private void handleDeleteRecord(ArrayList<MetricUploadData> arrayList) {
        for (MetricUploadData mUploadData : arrayList) {
            mStorageManager.deleteOneMetricItem(mUploadData.mId, true);
        }
    }

    /**
     * Empties the batch under the list lock.
     */
    private void clear() {
        Logger.d(TAG, "GOD! Enter UBCTransportThread clear()!");
        synchronized (mObjLock) {
            if (mDataCluster != null) {
                mDataCluster.clear();
            }
        }
    }

    // upload the gziped chunck
    // return "true"  if upload success
    //        "false" if upload failed
    private boolean doUploadData(byte[] uploadData, int priority, String md5Str) {
        boolean ret = false;
        if (uploadData == null) {
            Logger.e(TAG, "no data to be uploaded");
        } else {
            Logger.d(TAG, "[UPLOAD DATA]: Start upload. md5 is: " + md5Str);

            // A blocking post to the configured server URL, carrying the batch priority and the
            // MD5 of the body.
            RawResponse mRawResponse = Transport.getInstance(this.mContext).postData_sync(mRegistry.getServerUrl(), uploadData, priority, md5Str);
            int sign = this.parseServerResponse(mRawResponse, uploadData);

            if (sign == -2) {
                Logger.d(TAG, "[UPLOAD CHUNK]: upload chunk is successs, but response is not gzipped!!. ");
                // chunck upload is done, successfully, but response is not gziped.
                ret = true;
            } else if (sign == -1) {
                Logger.d(TAG, "[UPLOAD CHUNK]: upload chunk is failed. ");
                // chunck upload is failed.
            } else if (sign == 0) {
                Logger.d(TAG, "[UPLOAD CHUNK]: All chunk is finished. ");
                // chunck upload is done, successfully, and all chunk is finished.
                ret = true;
            }
        }
        return ret;
    }

    // return -1, failed
    //        -2, upload is successful, but the response is not gziped
    //        0,  all metrics have been uploaded
    //        1,  metrics need to upload again
    private int parseServerResponse(RawResponse mRawResponse, byte[] dataBody) {
        int ret = -1;
        try {
            int mineTypes = mRawResponse.getStatus();

            // server return succesfull response
            if (mineTypes == 0) {
                byte[] res = mRawResponse.getRespXml();

                if (res == null) {
                    Logger.e(TAG, "server's response is empty");
                } else {
                    XmlParser parser = new XmlParser(res);
                    int responseType = MessageFactory.parseUploadDataResponse(parser);

                    if (4 == responseType) {
                        Logger.d(TAG, "Metrics need to upload again");
                        ConnectionPolicyHelper.getInstance(mContext).updateDataUsage(dataBody.length);
                        ret = 1;
                    } else if (6 == responseType) {
                        Logger.d(TAG, "All metrics have been uploaded completely");
                        ConnectionPolicyHelper.getInstance(mContext).updateDataUsage(dataBody.length);
                        ret = 0;
                    } else {
                        // unknown response
                        Logger.e(TAG, "STAGE: UploadData processs aborted");
                    }
                }
            } else {
                // server return http response is 0x0105(the upload data is not gziped)
                if (mineTypes == 261) {
                    Logger.d(TAG, "upload is succesfull, but response is not gziped!!");
                    ConnectionPolicyHelper.getInstance(mContext).updateDataUsage(dataBody.length);

                    ret = -2;
                } else {
                    Logger.d(TAG, " cannot be sent to server.");
                }
            }
        } catch (Exception e) {
            Logger.d(TAG, "Exception" + e.getMessage());
        }
        return ret;
    }

    /**
     * Synchronized on this instance rather than mObjLock, so notifyUploadTask holds both locks
     * while reading the status.
     */
    private synchronized void setUploadStatus(boolean status) {
        mIsUploading = status;
    }

    public synchronized boolean getUploadStatus() {
        return mIsUploading;
    }

    /**
     * Adds the compressed size to "smmt" on mobile or "smwt" on Wi-Fi and stamps "stut" with the
     * current time; other types record nothing. Example: stored 5000 plus an upload of 1200 stores
     * 6200.
     */
    private void updateSdkTraffic(int dataSize) {
        String uploadKey = "";
        int connectiontype = mPolicy.connectionType();

        if (connectiontype == 2) {
            uploadKey = "smmt";
        } else if (connectiontype == 1) {
            uploadKey = "smwt";
        } else {
            Logger.d(TAG, "unkown network type");
            return;
        }

        long lastUploadSize = mRegistry.getLong(uploadKey);

        mRegistry.setLong(uploadKey, lastUploadSize + dataSize);
        mRegistry.setLong("stut", System.currentTimeMillis());
    }

    /**
     * One database row in the batch: mId is the row id used for deletion, mMetricId the metric id
     * and mPriorityType the batch priority.
     */
    private static class MetricUploadData {
        public long mId = -1;
        public long mMetricId;
        public long mMetricSubmissionTime;
        public byte[] mMetricRawData;
        public int mPriorityType = -1;
    }

    /**
     * upload data Cluster
     */
    public static class MetricUploadDataCluster {
        public ArrayList<MetricUploadData> mList = new ArrayList<MetricUploadData>();
        ByteArrayOutputStream mUploadData = null;

        /**
         * Closes and drops the stream so the next attempt must rebuild it from the list.
         */
        public void clear() {
            Logger.d(TAG, "GOD! Enter mList clear!");
            mList.clear();
            if (mUploadData != null) {
                try {
                    mUploadData.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mUploadData = null;
            }
        }
    }
}
