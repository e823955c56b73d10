/*
 * Background service that stores submitted metric records and drives checkin, traffic reporting
 * and upload. onStartCommand turns the "EVENT" extra of each Intent into a message for a
 * ServiceHandler on a background HandlerThread, so all handling runs one message at a time off the
 * main thread. Submitted data is checked against the profile and the storage limit, inserted into
 * storage, and then either wakes the transport thread or queues a stop request. A
 * network-connected event runs whichever jobs are due, and the service stops itself only when
 * neither checkin nor upload is in progress.
 */
package com.baidu.yi.sdk.ubc;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.baidu.yi.sdk.ubc.bean.AppConfig;
import com.baidu.yi.sdk.ubc.bean.Metric;
import com.baidu.yi.sdk.ubc.bean.UBCData;
import com.baidu.yi.sdk.ubc.client.UBCClient;
import com.baidu.yi.sdk.ubc.client.UBCTransportThread;
import com.baidu.yi.sdk.ubc.parser.ProfileManager;
import com.baidu.yi.sdk.ubc.parser.UBCProfile;
import com.baidu.yi.sdk.ubc.storage.StorageManager;
import com.baidu.yi.sdk.ubc.util.BytesUtil;
import com.baidu.yi.sdk.ubc.util.Configuration;
import com.baidu.yi.sdk.ubc.util.ConnectionPolicyHelper;
import com.calvilor.appdeliversdk.web.internal.util.Logger;
import com.baidu.yi.sdk.ubc.util.TimeUtil;
import com.baidu.yi.sdk.ubc.util.UBCConstants;

import java.util.Calendar;
import java.util.HashMap;

public final class UBCService extends Service {
    private final static String TAG = UBCService.class.getSimpleName();

    /**
     * Message codes, one per event that ServiceHandler dispatches.
     */
    private static final int MSG_SUBMIT_DATA = 1;
    private static final int MSG_NETWORK_CONNECTED = 2;
    private static final int MSG_STOP_SERVICE = 3;

    // common
    private volatile Looper mServiceLooper;
    /**
     * Assigned in onCreate on the main thread but read from both the main thread and the handler
     * thread, hence volatile.
     */
    private volatile ServiceHandler mHandler;
    private ConnectionPolicyHelper mPolicy = null;
    private UBCTransportThread mTransportThread = null;
    private StorageManager mStorageManager;
    private ProfileManager mProfileManager;
    private UBCClient mClient;
    private Configuration mRegistry; // 归纳各路变量，存储到Registy中

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "onBind");
        // Returning null means the service cannot be bound; it is only driven through startService
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.d(TAG, "UBC Service create...");

        // Preparation
        AppConfig.init(this);
        mPolicy = ConnectionPolicyHelper.getInstance(this);
        mStorageManager = StorageManager.getInstance(this);
        mClient = UBCClient.getInstance(this);
        mRegistry = Configuration.getInstance(this);
        // ProfileManager is built from the registry and the storage manager, so those must be
        // obtained first.
        mProfileManager = ProfileManager.getInstance(this, mRegistry, mStorageManager);

        UBCProfile profile = mProfileManager.getProfile();
        if (profile != null) {
            // initialize the mft value (KB to bytes) if it is not set yet
            int mftTemp = mRegistry.getInt("mft");
            // Only a zero value is replaced, so an already stored value is kept; for example a
            // threshold of 64 stores 64 * 1024 = 65536.
            if (mftTemp == 0) {
                mRegistry.setInt("mft", profile.getThroughputThreshold() * 1024);
            }
        }

        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // The transport thread performs uploads when notified by notifyUploadTask and reports
        // progress through getUploadStatus.
        mTransportThread = UBCTransportThread.getInstance(this);
        mTransportThread.start();

        // getLooper waits until the started HandlerThread has prepared its looper, which is why
        // thread.start() must run first.
        mServiceLooper = thread.getLooper();
        mHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "UBC Service start...");

        // With no intent or no extras there is no event to dispatch; START_NOT_STICKY keeps the
        // system from recreating the service just to redeliver.
        if (intent == null) {
            Logger.d(TAG, "intent is null");
            return START_NOT_STICKY;
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {
            Logger.d(TAG, "bundle is null");
            return START_NOT_STICKY;
        }

        // The sender stores the enum as a Serializable extra, so it is cast back to the same enum
        // type.
        UBCConstants.Event event = (UBCConstants.Event) extras
                .get("EVENT");

        // send message to handler thread
        switch (event) {
            case SUBMIT_DATA:
                // UBCData is built from the intent on the main thread and handed to the handler
                // thread as the message object.
                sendMessage(MSG_SUBMIT_DATA, new UBCData(intent));
                break;

            case NETWORK_CONNECTED:
                sendMessage(MSG_NETWORK_CONNECTED, null);
                break;

            case STOP_SERVICE:
                sendMessage(MSG_STOP_SERVICE, null);
                break;

            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "UBC Service destory...");
        // Quitting ends the handler thread's loop; messages still queued are not processed.
        mServiceLooper.quit();

        super.onDestroy();
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.d(TAG, "handleMessage: " + msg.what
                    + " thread " + Thread.currentThread().getId());
            switch (msg.what) {
                case MSG_SUBMIT_DATA:
                    handleSubmitData((UBCData) msg.obj);
                    break;
                case MSG_NETWORK_CONNECTED:
                    handleNetworkConnected();
                    break;
                case MSG_STOP_SERVICE:
                    handleStopService();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @SuppressWarnings("boxing")
    private void handleSubmitData(UBCData usrData) {
        if (usrData == null) {
            Logger.d(TAG, "handleSubmitData received null");
            return;
        }

        long metricId = usrData.mMetricId;

        // Records whose metric id the profile does not accept are dropped without storing.
        if (!mProfileManager.isValidMetric(metricId)) {
            return;
        }

        // If tryPurge finds no room for the payload, the record is dropped.
        if (!tryPurge(usrData.mData.length)) {
            return;
        }

        Logger.d(TAG, String.format("0x%08x, data=%s\n",
                metricId, BytesUtil.toHexString(usrData.mData, ", ")));

        // store the data into db
        mStorageManager.insertMetricData(usrData, System.currentTimeMillis(),
                mProfileManager.getProfile().getCapacity(metricId));
        // When no upload is due, a stop request is queued on the same handler, so it runs only
        // after this message has finished.
        if (needToUpload()) {
            // if yes, start uploading right now, and no need to schedule it
            mTransportThread.notifyUploadTask();
        } else {
            // no need to upload for now
            // check if the service process can be stopped
            sendMessage(MSG_STOP_SERVICE, null);
        }

        Logger.d(TAG, "Leave handleSubmitData");
    }

    private void handleNetworkConnected() {
        Logger.d(TAG, "handleNetworkConnected()");

        // All three checks are evaluated before any action runs, so the actions below cannot
        // change each other's decisions within this event.
        boolean needSdkTrafficCollect = needToCollectSdkTraffic();
        boolean needCheckin = needToCheckin();
        boolean needUploadData = needToUpload();

        if (needSdkTrafficCollect) {
            Logger.d(TAG, "need collect sdk traffic...");
            collectSdkTraffic();
        }

        if (needCheckin) {
            Logger.d(TAG, "need checkin....");
            handleRegularCheckin();
        }

        if (needUploadData) {
            Logger.d(TAG, "need upload data....");
            mTransportThread.notifyUploadTask();
        }
    }

    private void handleStopService() {
        Logger.d(TAG, "handleStopService()");

        // The service stops only when both flags are false; otherwise this request does nothing.
        boolean isCheckin = mClient.getCheckinStatus();
        boolean isUpload = mTransportThread.getUploadStatus();

        if (isCheckin) {
            Logger.d(TAG, "checkin not finish, can't stop service");
        } else if (isUpload) {
            Logger.d(TAG, "upload data not finish, can't stop service");
        } else {
            Logger.d(TAG, "stop service now...");
            stopSelf();
        }
    }

    /**
     * check whether there is enough storage space for the new data
     *
     * @param length size of the data to be stored
     * @return whether the data may be stored.
     */
    @SuppressWarnings("boxing")
    private synchronized boolean tryPurge(long length) {
        // Synchronized so the size check and the purge count are not interleaved with another call
        // on this instance.
        long dbSize = mStorageManager.getSize();
        Logger.d(TAG, "[ DB " + dbSize / 1024 + " Kb used ]");

        Logger.d(TAG, "Apply for " + length + " bytes");

        // check : how much of the request to be purged
        long oldsize = mRegistry.getStorageMaxsize();
        // Example: a limit of 1000 bytes with 900 used leaves 100; a 300-byte request then needs
        // 300 - 100 = 200 bytes purged.
        long left = oldsize - dbSize;
        long purgeSize = 0;
        if (left > 0) {
            if (left >= length) {
                Logger.d(TAG, "there is free space to store data, no need to do purge. (DONE)");
                return true;
            } else {
                Logger.d(TAG, "Need to do purge, leftSize = " + left + "; length = " + length);
                purgeSize += length - left;
            }
        } else {
            Logger.d(TAG, "Need to do purge & leftSize < 0, leftSize = " + left + "; length = " + length);
            // A non-positive left increases the amount, e.g. 1100 used of 1000 gives left = -100,
            // so a 300-byte request needs 400.
            purgeSize += length - left;
        }

        // count the old logs that would have to be purged
        UBCProfile profile = mProfileManager.getProfile();

        if (profile != null) {
            // Metric type & logs' count & size.
            HashMap<Long, Metric> metrics = profile.getMetricsMap();
            // A positive count from the storage manager for the needed size lets the data be
            // stored; zero, or a missing profile, rejects it.
            int count = mStorageManager.getPurgetCount(metrics, purgeSize);

            if (count > 0) {
                return true;
            } else {
                Logger.d(TAG, "cannot purge with db (" + mStorageManager.getSize() + " bytes)");
            }
        } else {
            Logger.d(TAG, "cannot obtain profile");
        }
        return false;
    }

    private void sendMessage(int msgWhat, Object obj) {
        // obtainMessage takes a message bound to this handler; the object is attached only when
        // given, so events without data carry none.
        Message mesg = mHandler.obtainMessage(msgWhat);
        if (obj != null) {
            mesg.obj = obj;
        }
        mHandler.sendMessage(mesg);
    }

    private void handleRegularCheckin() {
        UBCProfile profile = mProfileManager.getProfile();

        Logger.d(TAG, "start checkin, exist profile == " + (profile != null));

        int check_profileVersion = mRegistry.getInt("pv");
        // The stored "pv" int is sent to checkin as its decimal string.
        String profileVersion = String.valueOf(check_profileVersion);
        mClient.checkin(profileVersion);
    }

    private boolean needToCheckin() {
        // Checkin needs a non-zero connection type and a stored "lct" time that is not on today's
        // date.
        return mPolicy.connectionType() != 0
                && !TimeUtil.sameDayWithNow(mRegistry.getLong("lct"));
    }

    private boolean needToUpload() {
        // Upload needs a non-zero connection type, the next upload cycle after "lut" to have come,
        // and either connection type 1 or WIFI_ONLY being false.
        return mPolicy.connectionType() != 0
                && TimeUtil.isNextUploadCycleComing(mRegistry.getLong("lut"))
                && (mPolicy.connectionType() == 1 || !AppConfig.WIFI_ONLY);
    }

    /**
     * Whether to collect the sdk traffic cost
     */
    private boolean needToCollectSdkTraffic() {
        // Runs at most once per calendar day as long as "stct" is updated, which collectSdkTraffic
        // does at its end.
        return !TimeUtil.sameDayWithNow(mRegistry
                .getLong("stct"));
    }

    /**
     * Collect sdk traffic cost
     */
    private void collectSdkTraffic() {
        // Builds metric 1007 as INT seconds from "stut", two STRINGZ decimal texts of "smmt" and
        // "smwt" divided by 1024, and SHORT 0; e.g. "smmt" of 5000000 becomes "4882".
        MetricBuilder metricBuilder =
                new MetricBuilder((long) 1007,(int) (mRegistry.getLong("stut")/1000), // milliseconds to seconds
                        mRegistry.getLong("smmt") / 1024 + "",
                        mRegistry.getLong("smwt") / 1024 + "",
                        (short) 0);
        // The metric goes back through startService as SUBMIT_DATA, so it is stored by a later
        // handleSubmitData on the handler thread.
        UBCStatistic.getInstance(getApplicationContext(), UBCStatistic.getUID(),
                UBCStatistic.getChannelId()).submit(metricBuilder);
        int lastMonth = TimeUtil.getCalendarField(
                mRegistry.getLong("stct"), Calendar.MONTH);
        int currentMonth = TimeUtil.getCalendarField(System.currentTimeMillis(),
                Calendar.MONTH);

        // The two counters are cleared when the month of the last collection differs from the
        // current month, e.g. a last month of 0 and a current month of 1.
        if (currentMonth != lastMonth) {
            mRegistry.setLong("smmt", 0);
            mRegistry.setLong("smwt", 0);
        }

        // Stamping the time makes needToCollectSdkTraffic false for the rest of the day.
        mRegistry.setLong("stct",
                System.currentTimeMillis());
    }

}
