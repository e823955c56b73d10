/*
 * Runs as a started background service that turns each incoming intent event into a message on one
 * handler thread, so submit, network-connected and stop requests are handled one at a time in
 * arrival order. Submitted metric data is stored only after its metric id is valid and storage
 * space is confirmed or purgeable, and an upload is triggered on the transport thread when one is
 * due. On connectivity it may report SDK traffic as metric 1007, run the daily checkin and start
 * an upload, all driven by timestamps and counters kept in the Configuration registry. It stops
 * itself only when neither a checkin nor an upload is still running.
 */
package com.calvilor.appdeliversdk.web.internal.ubc;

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
import com.calvilor.appdeliversdk.web.internal.ubc.client.UBCTransportThread;
import com.calvilor.appdeliversdk.web.internal.ubc.parser.ProfileManager;
import com.calvilor.appdeliversdk.web.internal.ubc.parser.UBCProfile;
import com.calvilor.appdeliversdk.web.internal.ubc.storage.StorageManager;
import com.calvilor.appdeliversdk.web.internal.ubc.util.BytesUtil;
import com.calvilor.appdeliversdk.web.internal.ubc.util.Configuration;
import com.calvilor.appdeliversdk.web.internal.ubc.util.ConnectionPolicyHelper;
import com.calvilor.appdeliversdk.web.internal.ubc.util.TimeUtil;
import com.calvilor.appdeliversdk.web.internal.util.Logger;
import com.baidu.yi.sdk.ubc.util.UBCConstants;

import java.util.Calendar;
import java.util.HashMap;

public class UBCService extends Service {

    private static final String TAG = "UBCServiceImpl";

    /**
     * Message codes for ServiceHandler; each corresponds to one UBCConstants.Event value mapped in
     * onStartCommand.
     */
    private static final int MSG_SUBMIT_DATA = 1;
    private static final int MSG_NETWORK_CONNECTED = 2;
    private static final int MSG_STOP_SERVICE = 3;

    private Configuration mRegistry;
    private StorageManager mStorageManager;
    private Service mService;
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mHandler;
    private ProfileManager mProfileManager;
    private UBCClient mClient;

    private ConnectionPolicyHelper mPolicy = null;
    private UBCTransportThread mTransportThread = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "UBC Service create...");
        mService = this;
        AppConfig.init(mService);
        mPolicy = ConnectionPolicyHelper.getInstance(mService);
        mStorageManager = StorageManager.getInstance(mService);
        mClient = UBCClient.getInstance(mService);
        mRegistry = Configuration.getInstance(mService);
        mProfileManager = ProfileManager.getInstance(mService,
                mRegistry, mStorageManager);
        UBCProfile profile = mProfileManager.getProfile();
        // The "mft" value is seeded only once: while it is still 0 it becomes the profile's
        // throughput threshold times 1024, e.g. a threshold of 5 stores 5120; a non-zero stored
        // value is left as is.
        if (profile != null) {
            int mft = mRegistry.getInt("mft");
            if (mft == 0) {
                mRegistry.setInt("mft",
                        profile.getThroughputThreshold() * 1024);
            }
        }
        // The thread must be started before getLooper is called, and the handler built on that
        // looper is what sendMessage posts to, so it has to exist before any onStartCommand, which
        // Android calls only after onCreate.
        HandlerThread thread = new HandlerThread("UBCServiceImpl",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mTransportThread = UBCTransportThread.getInstance(mService);
        mTransportThread.start();

        mServiceLooper = thread.getLooper();
        mHandler = new ServiceHandler(mServiceLooper);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "UBC Service start...");
        // A null intent or one without extras is ignored; START_NOT_STICKY means the system does
        // not recreate the service with a null intent after killing it.
        if (null == intent) {
            Logger.d(TAG, "intent is null");
            return START_NOT_STICKY;
        }
        Bundle bundle = intent.getExtras();
        if (null == bundle) {
            Logger.d(TAG, "bundle is null");
            return START_NOT_STICKY;
        }
        // The event is read back as the enum that UBCReceiver and UBCStatistic put in; for
        // SUBMIT_DATA the UBCData is built from the same intent here and then handed to the
        // handler thread.
        UBCConstants.Event event = (UBCConstants.Event) bundle.get(UBCConstants.ExtraName.EVENT);
        switch (event) {
            case SUBMIT_DATA:
                UBCData data = new UBCData(intent);
                sendMessage(MSG_SUBMIT_DATA,
                        data);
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
        // Quitting the looper ends the handler thread; messages still queued are discarded.
        if (null != mServiceLooper) {
            mServiceLooper.quit();
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.d(TAG, "handleMessage: " + msg.what + " thread "
                    + Thread.currentThread().getId());
            // Runs on the background looper thread, so the three handlers never overlap with each
            // other.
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

    private void handleSubmitData(UBCData userData) {
        if (null == userData) {
            Logger.d(TAG, "handleSubmitData received null");
            return;
        }
        long metricId = userData.mMetricId;
        byte[] metricData = userData.mData;
        // Because of the short-circuit &&, tryPurge runs only for valid metric ids; data for an
        // unknown id or data that cannot be made to fit is dropped without storing.
        if (mProfileManager.isValidMetric(metricId)
                && tryPurge(metricData.length)) {
            Logger.d(TAG, String.format("0x%08x, data=%s\n",
                    metricId, BytesUtil.toHexString(metricData, ", ")));
            long currtime = System.currentTimeMillis();
            UBCProfile profile = mProfileManager.getProfile();
            int capacity = profile.getCapacity(metricId);
            mStorageManager.insertMetricData(
                    userData, currtime, capacity);
            // When no upload is due, a stop request is queued behind the current message, and
            // handleStopService then decides whether stopping is allowed.
            if (needToUpload()) {
                Logger.d(TAG, "start to notifyUploadTask");
                mTransportThread.notifyUploadTask();
            } else {
                Logger.d(TAG, "noneedToUpload, stopSelf");
                sendMessage(MSG_STOP_SERVICE, null);
            }
        }
        Logger.d(TAG, "Leave handleSubmitData");
    }

    private void handleNetworkConnected() {
        Logger.d(TAG, "handleNetworkConnected()");
        // All three conditions are read before any action runs, so the decisions reflect the
        // registry state on entry.
        boolean sdkTrafficCollect = needToCollectSdkTraffic();
        boolean checkinComing = needToCheckin();
        boolean uploadComing = needToUpload();

        if (sdkTrafficCollect) {
            Logger.d(TAG, "need collect sdk traffic...");
            collectSdkTraffic();
        }
        if (checkinComing) {
            Logger.d(TAG, "need checkin....");
            handleRegularCheckin();
        }
        if (uploadComing) {
            Logger.d(TAG, "need upload data....");
            mTransportThread.notifyUploadTask();
        }
    }

    private void handleStopService() {
        Logger.d(TAG, "handleStopService()");
        boolean checkinStatus = mClient.getCheckinStatus();
        boolean uploadStatus = mTransportThread.getUploadStatus();

        // The service keeps running while a checkin or an upload is still in progress; it stops
        // itself only when both report idle.
        if (checkinStatus) {
            Logger.d(TAG, "checkin not finish, can't stop service");
            return;
        } else if (uploadStatus) {
            Logger.d(TAG, "upload data not finish, can't stop service");
            return;
        } else {
            Logger.d(TAG, "stop service now...");
            mService.stopSelf();
        }
    }

    /**
     * Free space is the storage max size minus the used size; when it covers the request the
     * answer is true at once, otherwise the shortfall becomes the purge target. Example: max 1000,
     * used 900, request 300 gives left 100 and a target of 200; with used 1100, left is -100 and
     * the target becomes 400, so the overrun is reclaimed as well.
     */
    private synchronized boolean tryPurge(long requestspace) {
        long usedSize = mStorageManager.getSize();
        Logger.d(TAG, "[ DB "
                + usedSize / 1024L + " Kb used ]");
        Logger.d(TAG, "Apply for " + requestspace + " bytes");
        long maxsize = mRegistry.getStorageMaxsize();
        long leftsize = maxsize - usedSize;

        if (leftsize > 0) {
            if (leftsize >= requestspace) {
                Logger.d(TAG, "there is free space to store data, "
                        + "no need to do purge. (DONE)");
                return true;
            } else {
                Logger.d(TAG, "Need to do purge, leftSize = " + leftsize
                        + "; length = " + requestspace);
                //need to do purge for extra space
                requestspace = requestspace - leftsize;
            }
        } else {
            Logger.d(TAG, "Need to do purge & leftSize < 0, "
                    + "leftSize = " + leftsize + "; length = " + requestspace);
            requestspace = requestspace - leftsize;
        }

        long needpurge = requestspace;
        boolean canpurge = true;
        UBCProfile profile = mProfileManager.getProfile();
        if (profile != null) {
            HashMap<Long, Metric> metrics = profile.getMetricsMap();
            // The result is true only when the storage manager returns a positive count for the
            // needed amount; without a profile nothing is purged and the data is rejected.
            int cnt = mStorageManager.getPurgetCount(metrics, needpurge);
            if (cnt > 0) {
                canpurge = true;
            } else {
                Logger.d(TAG, "cannot purge with db ("
                        + mStorageManager.getSize() + " bytes)");
                canpurge = false;
            }
        } else {
            Logger.d(TAG, "cannot obtain profile");
            canpurge = false;
        }

        return canpurge;
    }

    private void sendMessage(int msgid, Object data) {
        // obj stays unset for events that carry no payload.
        Message msg = mHandler.obtainMessage(msgid);
        if (data != null) {
            msg.obj = data;
        }
        mHandler.sendMessage(msg);
    }

    private void handleRegularCheckin() {
        UBCProfile profile = mProfileManager.getProfile();
        Logger.d(TAG, "start checkin, exist profile == "
                + (profile != null));
        // The stored "pv" integer is sent as a decimal string; a missing profile is only logged
        // and does not prevent the checkin.
        int pid = mRegistry.getInt("pv");
        String pv = String.valueOf(pid);
        mClient.checkin(pv);
    }

    private boolean needToCheckin() {
        // A checkin is due at most once per calendar day: only with a non-zero connection type and
        // when "lct" does not fall on today.
        return mPolicy.connectionType() != 0
                && !TimeUtil.sameDayWithNow(mRegistry.getLong("lct"));
    }

    private boolean needToUpload() {
        // An upload needs a non-zero connection type and a due upload cycle after "lut"; when
        // AppConfig.WIFI_ONLY is set, the connection type must also be exactly 1.
        return mPolicy.connectionType() != 0
                && TimeUtil.isNextUploadCycleComing(mRegistry.getLong("lut"))
                && (mPolicy.connectionType() == 1
                || !AppConfig.WIFI_ONLY);
    }

    private boolean needToCollectSdkTraffic() {
        // Independent of connectivity: true whenever "stct" does not fall on the current day.
        return !TimeUtil.sameDayWithNow(mRegistry.getLong("stct"));
    }

    private void collectSdkTraffic() {
        //sdk traffic values, reported in KB
        long mobileSended = mRegistry.getLong("smmt");
        long mobileReceived = mRegistry.getLong("smwt");
        // Byte counters are reported in whole KB by integer division, e.g. 5000 bytes becomes "4".
        String sended = new StringBuilder(String.valueOf(mobileSended / 1024L)).toString();
        String received = new StringBuilder(String.valueOf(mobileReceived / 1024L)).toString();

        // Metric 1007 carries "stut" converted from milliseconds to whole seconds as an int, then
        // both KB strings and a count of 0, each string length-prefixed by MetricBuilder.
        MetricBuilder metricbuilder = new MetricBuilder(1007L,
                (int) (mRegistry.getLong("stut") / 1000), sended, received, (short) 0);

        // The submission returns to this same service through startService as a SUBMIT_DATA
        // intent, so it is stored later on the handler thread, not here.
        UBCStatistic.getInstance(mService.getApplicationContext()).submit(metricbuilder);
        int collectOneMonth = TimeUtil.getCalendarField(mRegistry.getLong("stct"), Calendar.MONTH);
        int currentMonth = TimeUtil.getCalendarField(System.currentTimeMillis(), Calendar.MONTH);
        // Counters are zeroed only when the month of the last collection differs from the current
        // month, after the old totals were already submitted; "stct" is then set to now so the
        // next report waits for another day.
        if (currentMonth != collectOneMonth) {
            mRegistry.setLong("smmt", 0);
            mRegistry.setLong("smwt", 0);
        }
        mRegistry.setLong("stct", System.currentTimeMillis());
    }
}
