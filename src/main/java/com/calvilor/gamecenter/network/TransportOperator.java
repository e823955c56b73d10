package com.calvilor.gamecenter.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.calvilor.gamecenter.utils.Logger;

/**
 * Sends a Request through an HttpTask (cache, HTTP, JSONParser) and reports to the listener on the main thread.
 */
public class TransportOperator {
	private static final String TAG = "TransportOperator";
	private static TransportOperator mInstance;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public static synchronized TransportOperator getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new TransportOperator();
		}
		return mInstance;
	}

	public void sendRequest(Context ctx, final Request req, Object extra, TaskListener listener, int taskId) {
		Logger.d(TAG, "sendRequest, type = " + req.getReqType() + ", taskId = " + taskId);
		final HttpTask task = new HttpTask(ctx.getApplicationContext(), listener, taskId);
		// AsyncTask must start on the main thread: loadMore() and the service send from other threads
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
		} else {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
				}
			});
		}
	}
}
