/*
 * Runs one Request off the UI thread and delivers the resulting Response to a weakly held
 * TaskListener. doInBackground answers from JsonCache when the request is a cacheable non-POST
 * with a stored entry. Otherwise it sends the request through a fresh TransportHttpClient, parses
 * the bytes, and caches newly fetched non-empty results. A missing or failed response is replaced
 * by one built as failed and tagged with the task id. onPostExecute records request statistics
 * before notifying the listener.
 */
package com.calvilor.gamecenter.network;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.calvilor.gamecenter.utils.Constants;
import com.calvilor.gamecenter.utils.JsonCache;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;

import java.lang.ref.WeakReference;

public class HttpTask extends AsyncTask<Request, Progress, Response> implements
		Comparable<HttpTask> {
	private static final String TAG = "HttpTask";
	private Context mCtx = null;
	/**
	 * Creation time in milliseconds; compareTo orders tasks by it, newest first.
	 */
	protected long mTimeStamp;
	protected boolean mIsRunning;
	protected boolean mIsCanceled;
	/**
	 * Held weakly so a pending task does not keep its listener alive; once the listener is
	 * collected, every callback is skipped.
	 */
	protected WeakReference<TaskListener> mListener;
	private int mTaskId;
	public Request mRequest;
	public String  mToken = "";

	public HttpTask(Context ctx, TaskListener pListener, int tid) {
		mListener = new WeakReference<TaskListener>(pListener);

		mTimeStamp = System.currentTimeMillis();
		mIsRunning = false;
		mIsCanceled = false;

		mTaskId = tid;
		mCtx = ctx;
	}

	@Override
	protected Response doInBackground(Request... requests) {
		Response responce = null;
		// Only the first request passed to execute is used; any extra ones are ignored.
		mRequest = requests[0];
		TransportHttpClient httpclient = new TransportHttpClient(mCtx);

		Logger.d(TAG, "do in back");
		String err_msg = "";
		if (mRequest != null) {
			try {
				responce = null;
				byte[] data = null;
				JsonCache cache = JsonCache.getInstance(mCtx);
				// The cache key is the URL before TransportHttpClient appends device and account
				// parameters, so those parameters never affect cache lookups.
				String partUrl = mRequest.getUrl();
				String cachedJson = cache.get(partUrl);
				// cached data is only used for GET requests that allow caching
				if (cachedJson != null
						&& !mRequest.getMethod().equals(Request.METHOD_TYPE_POST)
						&& mRequest.isNeedCache()) {
					Log.d(TAG, "get json from cache, cachedJson = " + cachedJson
							+ "type = " + mRequest.getReqType());

					data = cachedJson.getBytes();
				} else {
					// 发送请求
					Log.d(TAG,"cache missed, send request, type = " + mRequest.getReqType()
							+ ", url = " + mRequest.getUrl());
					data = httpclient.sendHttpRequest(mRequest);
				}
				if (null != data) {
					responce = Response.parse(data, mRequest);
					// Writes only when no entry existed and the parse produced at least one data
					// item; an empty parse leaves the cache untouched, so the next call goes to
					// the network again.
					if (null == cachedJson && responce.get_data().size() > 0) {
						String jsonString = new String(data, "UTF-8");
						cache.put(partUrl, jsonString);
					}
					Logger.i(TAG, "receive data size: " + data.length);
				} else {
					Logger.w(TAG, "data is null, type = " + mRequest.getReqType());
				}
			} catch (Exception e) {
				// The message is kept to become the raw content of the failed response built
				// below.
				err_msg = e.getMessage();
				e.printStackTrace();
				Logger.e(TAG, "doInBackground, parse http responce error:"
						+ e.getMessage());
			} finally {
				if (responce != null)
					responce.setTaskId(mTaskId);
			}
		}
		if (null == responce) {
			responce = Response.build_failed(mRequest);
			responce.setTaskId(mTaskId);
			// A failed response starts with null raw content, so the error message is stored here;
			// onPostExecute passes it to StatisticsUtils.requestFail as the failure detail.
			if (TextUtils.isEmpty(responce.getRawContent())) {
				responce.setRawContent(err_msg);
			}
		}
		return responce;
	}

	/**
	 * Notifies the listener directly, without the statistics that onPostExecute records.
	 */
	protected void onExecute(Response result) {
		if (mListener.get() != null) {
			Logger.d(TAG, "onExecute, taskCompleted, listener:" + mListener.get().getListenName());
			mListener.get().taskCompleted(this, result);
		}
	}

	@Override
	protected void onPreExecute() {
		if (mListener.get() != null) {
			mListener.get().taskStarted(this);
		}
	}

	@Override
	protected void onPostExecute(Response result) {
		TaskListener listener = mListener.get();
		if (listener != null) {
			Logger.d(TAG, "onPostExecute, taskCompleted, listener:" + mListener.get().getListenName());
			//统计
			int reqType = result.getRequestType();
			// Types 10 and 11 (the check and update paths in RequestFactory) are left out of
			// statistics. For the rest, result 0 counts as success and anything else as failure,
			// e.g. a failed build carrying 10000.
			if (reqType != 10
					&& reqType != 11) {
				int respResult = result.getResult();
				if (respResult == 0) {
					StatisticsUtils.requestSuccess(mCtx, Constants.getRequestTypeString(result.getRequestType()));
				} else {
					StatisticsUtils.requestFail(mCtx, Constants.getRequestTypeString(result.getRequestType()), result.getRawContent());
				}
			}
			
			listener.taskCompleted(this, result);
		}
	}

	@Override
	protected void onProgressUpdate(Progress... values) {
		TaskListener listener = mListener.get();
		if (listener != null) {
			// Only the first Progress value is forwarded.
			listener.taskProgress(this, values[0]);
		}
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	public int compareTo(HttpTask t) {
		if (t != null) {
			long tts = t.getTimeStamp();
			// Reversed comparison so sorting puts newer tasks first: this at 2000 against t at
			// 1000 gives -1.
			return mTimeStamp > tts ? -1 : (mTimeStamp < tts ? 1 : 0);
		}
		// A null argument sorts after this task.
		return -1;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}

	public int getReqType() {
		return (mRequest == null) ? 0 : mRequest.getReqType();
	}
	
	public void setTask_id(int task_id) {
		mTaskId = task_id;
	}

	public int getTask_id() {
		return mTaskId;
	}

}
