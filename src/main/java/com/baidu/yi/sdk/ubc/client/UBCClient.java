/*
 * Runs check-in for a hosting Service as a process-wide singleton. checkin starts a RequestTask,
 * which composes the request XML, gzips it and posts it synchronously off the main thread.
 * onPostExecute then passes the response bytes to onResponse, which lets ProfileManager parse
 * them, drains its task queue and asks the service to stop. The mIsCheckIn flag keeps a second
 * check-in from starting while one is running. It is cleared after every attempt, when the "lct"
 * registry value is also set to the current time.
 */
package com.baidu.yi.sdk.ubc.client;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;

import com.baidu.yi.sdk.ubc.util.UBCConstants;
import com.baidu.yi.sdk.ubc.bean.MessageFactory;
import com.baidu.yi.sdk.ubc.bean.Metric;
import com.baidu.yi.sdk.ubc.bean.RawResponse;
import com.baidu.yi.sdk.ubc.bean.ResponseType;
import com.baidu.yi.sdk.ubc.parser.ProfileManager;
import com.baidu.yi.sdk.ubc.parser.UBCProfile;
import com.baidu.yi.sdk.ubc.storage.StorageManager;
import com.baidu.yi.sdk.ubc.util.BytesUtil;
import com.baidu.yi.sdk.ubc.util.Configuration;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;

public class UBCClient {

    private final static String TAG = UBCClient.class.getSimpleName();

    private Service mService = null;
    private RequestTask mRequestTask = null;
    private Configuration mRegistry = null;
    private ProfileManager mProfileManager = null;
    private StorageManager mStorageManager = null;

    private static UBCClient mInstance = null;
    private boolean mIsCheckIn = false;

    /**
     * Configuration and StorageManager are obtained first because ProfileManager.getInstance takes
     * both.
     */
    private UBCClient(Service server) {
        Logger.d(TAG, "UBCClient created");
        mService = server;
        mRegistry = Configuration.getInstance(server);
        mStorageManager = StorageManager.getInstance(server);
        mProfileManager = ProfileManager.getInstance(server, mRegistry, mStorageManager);
    }

    /**
     * Only the Service passed on the first call is kept; later arguments are ignored once the
     * instance exists.
     */
    public static synchronized UBCClient getInstance(Service server) {
        if (mInstance == null) {
            mInstance = new UBCClient(server);
        }
        return mInstance;
    }

    /**
     * Does nothing while a check-in is marked as running. The flag is set before the task starts
     * and cleared in onPostExecute.
     */
    public void checkin(String pl_ver) {
        if (!getCheckinStatus()) {
            Logger.d(TAG, "Start checkin......");
            setCheckinStatus(true);
            mRequestTask = new RequestTask();
            mRequestTask.execute(pl_ver);
        }
    }

    /**
     * Blocks until the transport returns, so it is only called from doInBackground. The request
     * string is encoded with the platform default charset before gzip.
     */
    private RawResponse sendRequest_sync(String request) {
        Logger.d(TAG, "Write out......");
        return Transport.getInstance(mService).postRequest_sync(
                mRegistry.getServerUrl(), BytesUtil.gzip(request.getBytes()));
    }

    /**
     * Runs on the main thread, called from onPostExecute. Null bytes or a failed parse return
     * without stopping the service. Otherwise the queue is drained, and the stop intent is sent
     * once poll returns null.
     */
    public void onResponse(byte [] rawXml) {
        Logger.d(TAG, "onResponse in thread "+Thread.currentThread().getId());
        if (rawXml != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(rawXml);
            if (!mProfileManager.parseResponse(in)) {
                Logger.e(TAG, "failed in parsing response content");
            }
            else {
                Queue<Integer> taskQueue = mProfileManager.getTaskQueue();
                while (true) {
                    Integer taskType = taskQueue.poll();
                    if (taskType!=null) {
                        switch (taskType.intValue()) {
                            case ResponseType.UPDATE_PROFILE:
                                // update profile
                            {
                                Logger.d(TAG, "UPDATE_PROFILE: look through the updated metric list");
                                UBCProfile profile = mProfileManager.getProfile();
                                if (profile == null) {
                                    Logger.e(TAG, "cannot get profile instance");
                                }
                                else {
                                    HashMap<Long, Metric> list = profile.getMetricsMap();
                                    if (list == null) {
                                        Logger.e(TAG, "cannot get metric list from profile instance");
                                        // This break leaves only the switch, so the while loop
                                        // goes on polling the next task.
                                        break;
                                    }
                                    Collection<Metric> avList = list.values();
                                    Iterator<Metric> lit = avList.iterator();
                                    while (lit.hasNext()) {
                                        Metric mt = lit.next();
                                        Logger.d(TAG, mt.toString());
                                    }
                                }
                                break;
                            }
                            default:
                                Logger.e(TAG, "Invalid task type - "+taskType.intValue());
                                break;
                        }
                    }
                    else {
                        // stop the service
                        Intent intent = new Intent();
                        // The stop request goes to the service class by name, with EVENT set to
                        // STOP_SERVICE, through startService.
                        ComponentName comp = new ComponentName(mService,
                                "com.baidu.yi.sdk.ubc.UBCService");
                        intent.setComponent(comp);
                        intent.putExtra("EVENT", UBCConstants.Event.STOP_SERVICE);
                        mService.startService(intent);
                        break;
                    }
                }
            }
        }
    }

    /**
     * doInBackground does the network work and keeps the response in mResponse. onPostExecute runs
     * back on the main thread to process it and reset the check-in state.
     */
    private class RequestTask extends AsyncTask<String, Void, Boolean> {
        private RawResponse mResponse = null;

        @Override
        protected Boolean doInBackground(String... params) {
            String plver = params[0];
            boolean result = true;
            Logger.d(TAG, "start to do check-in with version("+plver+")");
            String request = MessageFactory.composeCheckinContent(plver);
            RawResponse response = sendRequest_sync(request);
            // Only the presence of response bytes decides success here; the status code inside the
            // RawResponse is not consulted.
            if (response == null || response.getRespXml() == null) {
                result = false;
                Logger.d(TAG, "In transport thread: CheckIn is failed.");
            } else {
                result = true;
                mResponse = response;
                Logger.d(TAG, "In transport thread: CheckIn is successful! ");
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // mResponse is set only on success, so a failed attempt skips onResponse.
            if (result && mResponse != null) {
                Logger.d(TAG, "In Client thread: response xml file is: " + new String(mResponse.getRespXml()));
                onResponse(mResponse.getRespXml());
            }
            // Runs whatever the result, so a failed check-in still allows the next one. "lct" is
            // updated even on failure.
            setCheckinStatus(false);
            mRequestTask = null;
            mRegistry.setLong("lct", System.currentTimeMillis());
        }
    }

    /**
     * Synchronized on the client instance, like getCheckinStatus, so the flag is read and written
     * under the same lock.
     */
    private synchronized void setCheckinStatus(boolean state) {
        mIsCheckIn = state;
    }

    public synchronized boolean getCheckinStatus() {
        return mIsCheckIn;
    }
}
