/*
 * Runs one background thread that batches stored metric records, uploads them to the configured
 * server, and removes them from storage once the upload succeeds. Each pass of run() first asks
 * canUploadData(), then loadFromDB() fills the shared cluster with records up to a size limit set
 * by the network type. generateUploadData() then merges those records into one byte stream, which
 * is gzipped, hashed with MD5 and posted through doUploadData(). Other threads wake the waiting
 * loop with notifyUploadTask(). The mObjLock monitor guards the cluster and carries the
 * wait/notify handshake, while the upload flag uses the object's own monitor.
 */
package com.calvilor.appdeliversdk.web.internal.ubc.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.baidu.yi.sdk.ubc.util.UBCConstants;
import com.baidu.yi.sdk.ubc.bean.AppConfig;
import com.baidu.yi.sdk.ubc.bean.MessageFactory;
import com.baidu.yi.sdk.ubc.bean.Metric;
import com.baidu.yi.sdk.ubc.bean.RawResponse;
import com.calvilor.appdeliversdk.web.internal.ubc.parser.ProfileManager;
import com.calvilor.appdeliversdk.web.internal.ubc.parser.UBCProfile;
import com.calvilor.appdeliversdk.web.internal.ubc.parser.XmlParser;
import com.calvilor.appdeliversdk.web.internal.ubc.storage.StorageManager;
import com.calvilor.appdeliversdk.web.internal.ubc.util.BytesUtil;
import com.calvilor.appdeliversdk.web.internal.ubc.util.Configuration;
import com.calvilor.appdeliversdk.web.internal.ubc.util.ConnectionPolicyHelper;
import com.calvilor.appdeliversdk.web.internal.ubc.util.TimeUtil;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class UBCTransportThread implements Runnable {

	private static final String TAG = UBCTransportThread.class.getSimpleName();

	private static UBCTransportThread instance = null;

	/**
	 * Serves two roles: it is the monitor that run() waits on and notifyUploadTask() notifies, and
	 * it guards every read and change of mDataCluster.
	 */
	private Object mObjLock = new Object();

	private Context mContext = null;

	private Thread mThread = null;

	private ProfileManager mProfileManager;

	private StorageManager mStorageManager;

	private Configuration mRegistry;

	private ConnectionPolicyHelper mPolicy = null;

	/**
	 * Holds the records picked for the current pass and, once merged, their byte stream; it is
	 * emptied after each pass.
	 */
	private MetricUploadDataCluster mDataCluster = new MetricUploadDataCluster();

	/**
	 * Set after a failed load or upload so that the next canUploadData() check refuses and the
	 * loop waits; run() resets it in its finally block.
	 */
	private boolean mForceWait = false;

	private SimpleDateFormat TIME_FORMATTER = new java.text.SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");

	/**
	 * Per-record overhead counted against the chunk limit, added to each blob's length in
	 * loadFromDB().
	 */
	private static final int BINARY_HEAD_LEN = 8;
	private static final int CHUNCK_SIZE_GPRS = 20 * 1024;
	private static final int CHUNCK_SIZE_WIFI = 100 * 1024;

	/**
	 * Read through getUploadStatus() so notifyUploadTask() skips the notify while a pass is in
	 * progress.
	 */
	private boolean mIsUploading = false;

	private UBCTransportThread(Context c) {
		mContext = c;
		mRegistry = Configuration.getInstance(c);
		mStorageManager = StorageManager.getInstance(c);
		mProfileManager = ProfileManager.getInstance(mContext, mRegistry, mStorageManager);
		mPolicy = ConnectionPolicyHelper.getInstance(mContext);
		clear();

	}

	public static synchronized UBCTransportThread getInstance(Context c) {
		if (instance == null) {
			instance = new UBCTransportThread(c);
		}
		return instance;
	}

	/**
	 * The thread is created only once; later calls only empty the cluster.
	 */
	public void start() {
		clear();
		if (mThread == null) {
			mThread = new Thread(this);
			mThread.start();
		}
	}

	private boolean isAvailableDataInDB() {
		mStorageManager.open();
		int count = mStorageManager.count(-1L);
		mStorageManager.close();
		return (count > 0) ? true : false;
	}

	/**
	 * Fills mDataCluster.mList from storage and returns false when the query finds no rows. On
	 * mobile (type 2) it queries only metrics whose profile weight is 0 and caps the batch at 20
	 * KB; otherwise it passes a null id list and caps at 100 KB.
	 */
	private boolean loadFromDB() {
		int networkType = mPolicy.connectionType();
		int limitSize = 0;
		ArrayList<Long> metricsList = null;
		// 2: mobile network, only high priority metrics are uploaded
		if (networkType == 2) {
			Logger.d(TAG, "In loadFromDB(), GPRS NetWork. ");
			metricsList = getMetricIdByPriority(0);
			Logger.d(TAG, "In loadFromDB(), High priority metric size is:" + metricsList.size());
			limitSize = CHUNCK_SIZE_GPRS;
		} else {
			limitSize = CHUNCK_SIZE_WIFI;
		}
		mStorageManager.open();
		Cursor c = mStorageManager.queryMetricList(metricsList);

		int dataSize = 0;

		if (c != null && c.getCount() > 0) {
			int priority_type;

			c.moveToFirst();

			// The priority is looked up once, from the first row's metric, and every item in this
			// batch is given that same value.
			long metric_id = c.getLong(1);

			priority_type = getMetricPriority(metric_id);

			Logger.d(TAG, "In loadFromDB(), Size of items is:" + c.getCount());

			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

				MetricUploadData data = new MetricUploadData();
				data.mId = c.getLong(0);
				data.mMetricId = c.getLong(1);
				data.mMetricRawData = c.getBlob(3);
				String dataLen = data.mMetricRawData == null ? "NULL" : String.valueOf(data.mMetricRawData.length);
				Logger.d(TAG, "data len = " + dataLen);
				data.mMetricSubmissionTime = c.getLong(2);

				data.mPriorityType = priority_type;

				Logger.d(TAG, "In loadFromDB(), items metric Id:" + data.mMetricId);

				// Example on mobile: blobs of 10000, 10000 and 5000 bytes cost 10008, 10008 and
				// 5008. The running total goes 10008, then 20016 (below 20480), and the third
				// would make 25024, so the loop stops with two items.
				long itemLen = BINARY_HEAD_LEN + (data.mMetricRawData == null ? 0 : data.mMetricRawData.length);

				Logger.d(TAG, "In loadFromDB(), dataLength == " + itemLen);

				// The dataSize > 0 test lets the first row through even when it alone exceeds the
				// limit, so a pass never loads zero rows from a non-empty cursor.
				if (dataSize > 0 && dataSize + itemLen >= limitSize) {
					break;
				}
				dataSize += itemLen;
				Logger.d(TAG, "In loadFromDB(), chunckSize == " + dataSize);

				synchronized (mObjLock) {
					mDataCluster.mList.add(data);
				}
			}

			Logger.d(TAG, String.format("In loadFromDB(), Finally upload metric count = %d, dataSize = %d",
					mDataCluster.mList.size(), dataSize));

			c.close();
			mStorageManager.close();

			return true;
		} else {
			Logger.d(TAG, "In loadFromDB(), no fit item in DB, return from loadFromDB()");

			if (c != null) {
				c.close();
			}

			return false;
		}
	}

	/**
	 * Returns the profile weight of the metric, or -1 when the profile has no entry for that id.
	 */
	private int getMetricPriority(long id) {
		UBCProfile profile = mProfileManager.getProfile();
		HashMap<Long, Metric> metricList = profile.getMetricsMap();
		int priority = -1;
		if (metricList.containsKey(id)) {
			Metric metric = metricList.get(id);
			priority = metric.weight;
		}

		return priority;
	}

	/**
	 * Any positive priority returns every metric id in the profile; zero or a negative value
	 * returns only ids whose weight is 0.
	 */
	private ArrayList<Long> getMetricIdByPriority(int priority) {
		ArrayList<Long> list = new ArrayList<Long>();

		UBCProfile profile = mProfileManager.getProfile();
		HashMap<Long, Metric> metricList = profile.getMetricsMap();
		if (priority > 0) {
			for (Metric metric : metricList.values()) {
				list.add(metric.id);

			}

			return list;
		}

		for (Metric metric : metricList.values()) {
			if (metric.weight == 0) {
				list.add(metric.id);
			}
		}

		return list;
	}

	/**
	 * Writes each item into one in-memory stream via StorageManager.writeData2UploadData. A false
	 * return only logs and skips that item, and the stream is stored in the cluster only if
	 * building it throws nothing.
	 */
	private void generateUploadData(ArrayList<MetricUploadData> list) {
		Logger.d(TAG, "Enter generateUploadData()");

		UBCProfile profile = mProfileManager.getProfile();
		HashMap<Long, Metric> metricList = profile.getMetricsMap();
		if (metricList == null || metricList.isEmpty()) {
			Logger.d(TAG, "metric profile is null, return");
			return;
		}

		if (list == null || list.size() <= 0) {
			Logger.d(TAG, "metricDataList is null or empty, return");
			return;
		}
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();

			for (MetricUploadData item : list) {
				boolean result = StorageManager.writeData2UploadData(item.mMetricId, item.mMetricSubmissionTime,
						item.mMetricRawData, data);
				if (!result) {
					Logger.d(TAG, "Merge some metric item error, skip it; _id =  " + item.mId);
				}
			}

			if (data == null) {
				return;
			}

			try {
				data.close();

				mDataCluster.mUploadData = data;

				Logger.d(TAG, "Generated upload OutStream Data!!!!!! Data size is: " + data.size());
			} catch (IOException e) {
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Checks, in order, the forced-wait flag, whether storage holds any rows, whether a network
	 * exists, the WiFi-only setting, and finally whether the upload cycle since the "lut" time has
	 * passed.
	 */
	private boolean canUploadData() {
		if (mForceWait) {
			Logger.d(TAG, "Can't upload now, last upload is failed");
			return false;
		}

		if (!isAvailableDataInDB()) {
			Logger.d(TAG, "Can't upload now, no data.");
			return false;
		}

		// 0: no network, 1: WiFi, 2: mobile network
		int connectiontype = mPolicy.connectionType();
		if (connectiontype == 0) {
			Logger.d(TAG, "Can't upload now, no network!!");
			return false;
		}

		if (AppConfig.WIFI_ONLY && connectiontype == 2) {
			Logger.d(TAG, "Can't upload now, WiFi Only. current is mobile network.");
			return false;
		}

		String currentNetworkType =
				(connectiontype == 1) ?
						"WIFI" : "MOBILE";

		long registryLastUploadTime = mRegistry.getLong("lut");
		boolean timeCondition = TimeUtil.isNextUploadCycleComing(registryLastUploadTime);

		Logger.d(TAG, String.format("In canUploadData(), CurrentNetwork=%s, WifiOnly=%b, LastUploadTime=%s, currentTime=%s, UploadCycle=%dh, CanUpload=%b",
				currentNetworkType, AppConfig.WIFI_ONLY, TIME_FORMATTER.format(new Date(registryLastUploadTime)),
				TIME_FORMATTER.format(new Date()), AppConfig.UPLOAD_CYCLE, timeCondition));

		if (timeCondition) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Notifying only while no pass is running means a wake-up sent mid-upload is dropped rather
	 * than queued; the next check happens after the loop waits again.
	 */
	public void notifyUploadTask() {
		try {
			synchronized (mObjLock) {
				if (!getUploadStatus()) {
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
		while (true) {
			// The finally block runs both after wait() returns and before continue, so mForceWait
			// holds for exactly one refused check and the next notify starts a fresh check.
			try {
				if (!canUploadData()) {
					synchronized (mObjLock) {
						Logger.d(TAG, "can not upload now, so enter wait()...");
						mObjLock.wait();
					}
					continue;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				mForceWait = false;
			}

			Logger.d(TAG, "Can upload data now...");

			// Marked before loading so notifyUploadTask() stops notifying while this pass runs.
			setUploadStatus(true);

			boolean result = loadFromDB();
			if (!result) {
				Logger.d(TAG, "loadFromDB failed, return beginning of loop");
				setUploadStatus(false);
				// An empty query makes the loop wait for a notify instead of querying again at
				// once.
				mForceWait = true;
				continue;
			}

			int priorityType = -1;

			// The first item's priority is sent as the upload priority for the whole batch.
			synchronized (mObjLock) {
				if (mDataCluster.mList.size() > 0) {
					MetricUploadData item = mDataCluster.mList.get(0);
					priorityType = item.mPriorityType;

				} else {
					setUploadStatus(false);
					continue;
				}
			}

			synchronized (mObjLock) {
				generateUploadData(mDataCluster.mList);
			}

			int dataSize;
			boolean uploadResult;
			try {
				// The MD5 is taken over the gzipped bytes, and that same compressed length is what
				// is counted as traffic on success.
				byte[] unzippedData = mDataCluster.mUploadData.toByteArray();
				byte[] zippedData = BytesUtil.gzip(unzippedData);
				String md5 = BytesUtil.toMD5(zippedData);
				dataSize = zippedData.length;
				Logger.d(TAG, "UploadData....");
				uploadResult = doUploadData(zippedData, priorityType, md5);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage());
				synchronized (mObjLock) {
					mDataCluster.clear();
				}
				setUploadStatus(false);
				mForceWait = true;
				continue;
			}

			if (uploadResult) {
				Logger.d(TAG, "UploadData successfully!!!!!!");

				updateSdkTraffic(dataSize);

				synchronized (mObjLock) {
					// Records are deleted only after the server accepts the upload; a failed pass
					// leaves them in storage.
					handleDeleteRecord(mDataCluster.mList);
				}

				mRegistry.setLong("lut", System.currentTimeMillis());
			} else {
				// "luft" holds the time of the last failed upload. If a second failure comes
				// within one upload cycle of the first, "lut" is set to now, which puts off the
				// next attempt by a full cycle.
				boolean canFirstUploadAgain =
						TimeUtil.isNextUploadCycleComing(mRegistry.getLong("luft"));

				if (!canFirstUploadAgain) {
					Logger.d(TAG, "UploadData failed 2 times!!! save upload time");
					mRegistry.setLong("lut", System.currentTimeMillis());
				}

				mRegistry.setLong("luft", System.currentTimeMillis());
				mForceWait = true;
			}

			synchronized (mObjLock) {
				mDataCluster.clear();
			}

			setUploadStatus(false);

			// Every pass that reaches this point, successful or not, sends STOP_SERVICE to the UBC
			// service.
			Intent intent = new Intent();
			ComponentName componentname = new ComponentName(mContext, "com.calvilor.appdeliversdk.web.internal.ubc.UBCService");
			intent.setComponent(componentname);
			intent.putExtra("EVENT", UBCConstants.Event.STOP_SERVICE);
			mContext.startService(intent);

		}

	}

	private void handleDeleteRecord(ArrayList<MetricUploadData> list) {
		for (MetricUploadData item : list) {
			mStorageManager.deleteOneMetricItem(item.mId, true);
		}
	}

	private void clear() {
		synchronized (mObjLock) {
			if (mDataCluster != null) {
				mDataCluster.clear();
			}
		}
	}

	/**
	 * Only parse results 0 and -2 count as success here; -1, 1 and any other value leave flag
	 * false.
	 */
	private boolean doUploadData(byte[] data, int priorityType, String md5) {
		boolean flag = false;
		if (data == null) {
			Logger.e(TAG, "no data to be uploaded");

		} else {
			Logger.d(TAG, "[UPLOAD DATA]: Start upload. md5 is: " + md5);
			Transport transport = Transport.getInstance(mContext);
			RawResponse resp = transport.postData_sync(mRegistry.getServerUrl(),
					data, priorityType, md5);

			int parseResult = parseServerResponse(resp, data);

			switch (parseResult) {
			case -2:
				Logger.d(TAG, "[UPLOAD CHUNK]: upload chunk is successs, but response is not gzipped!!. ");
				flag = true;
				break;
			case 0:
				Logger.d(TAG, "[UPLOAD CHUNK]: All chunk is finished. ");
				flag = true;
				break;
			case -1:
				Logger.d(TAG, "[UPLOAD CHUNK]: upload chunk is failed. ");
				break;

			default:
				break;
			}

		}
		return flag;
	}

	/**
	 * 解析响应结果并更新状态
	 *
	 * @return 服务器返回状态4：当前Chunk返回成功且后面的chunk需要继续上传，返回1；
	 * 服务器返回状态6：后面的chunk不用继续上传，返回0；
	 * 上传成功但响应未gzip压缩，返回-2；
	 * 失败返回-1
	 */
	private int parseServerResponse(RawResponse resp, byte[] data) {
		// Transport status 0 means a response body to parse; 261 means the post went through but
		// the reply was not gzipped; any other status keeps -1. Each accepted case also adds the
		// payload length to the data-usage count.
		int ret = -1;
		try {
			int rawStatus = resp.getStatus();
			switch (rawStatus) {
			case 0:
				byte[] raw = resp.getRespXml();// 服务器返回的状态值
				if (raw == null) {
					Logger.e(TAG, "server's response is empty");
				} else {
					int state = 0;
					XmlParser parser = new XmlParser(raw);

					// Any parsed state other than 4 or 6 leaves ret at -1.
					state = MessageFactory.parseUploadDataResponse(parser);
					if (4 == state) {
						Logger.d(TAG, "Metrics need to upload again");
						ConnectionPolicyHelper.getInstance(mContext).updateDataUsage(data.length);
						ret = 1;
					} else if (6 == state) {
						Logger.d(TAG, "All metrics have been uploaded completely");
						ConnectionPolicyHelper.getInstance(mContext).updateDataUsage(data.length);
						ret = 0;
					} else {
						Logger.e(TAG, "STAGE: UploadData processs aborted");
					}
				}
				break;
			case 261:
				Logger.d(TAG, "upload is succesfull, but response is not gziped!!");
				ConnectionPolicyHelper.getInstance(mContext).updateDataUsage(data.length);
				ret = -2;
				break;
			default:
				Logger.d(TAG, " cannot be sent to server.");
				break;
			}
		} catch (Exception e) {
			Logger.d(TAG, "Exception" + e.getMessage());
		}
		return ret;
	}

	/**
	 * One stored record. mId is the storage row id used for deletion, and mPriorityType stays -1
	 * until loadFromDB sets it.
	 */
	private static class MetricUploadData {
		public long mId = -1;
		public long mMetricId;
		public byte[] mMetricRawData;
		public long mMetricSubmissionTime;
		public int mPriorityType = -1;
	}

	public static class MetricUploadDataCluster {
		public ArrayList<MetricUploadData> mList = new ArrayList<MetricUploadData>();
		/**
		 * Package-private and null until generateUploadData succeeds; run() reads it right after
		 * that call.
		 */
		ByteArrayOutputStream mUploadData = null;

		/**
		 * Closing and nulling the stream ensures a later pass cannot reuse bytes from an earlier
		 * batch.
		 */
		public void clear() {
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

	/**
	 * Uses the object's own monitor rather than mObjLock, so it can be called while mObjLock is
	 * held.
	 */
	private synchronized void setUploadStatus(boolean isUploading) {
		mIsUploading = isUploading;
	}

	public synchronized boolean getUploadStatus() {
		return mIsUploading;
	}

	/**
	 * Adds the uploaded byte count to the stored traffic total and records the time in "stut".
	 * Nothing is counted when there is no connection.
	 */
	private void updateSdkTraffic(int amount) {
		int networkType = mPolicy.connectionType();
		String key;
		if (networkType == 1) {
			key = "smwt";
		} else if (networkType == 2) {
			key = "smwt";
		} else {
			Logger.d(TAG, "unkown network type");
			return;
		}
		long last = mRegistry.getLong(key);
		mRegistry.setLong(key, last + amount);

		mRegistry.setLong("stut", System.currentTimeMillis());

	}
}
