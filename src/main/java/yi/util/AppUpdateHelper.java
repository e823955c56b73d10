/*
 * Checks a remote server for newer app versions over HTTP POST and turns the JSON replies into
 * update records that carry numeric error codes. One shared instance holds the context and the
 * values from the setters (host, custom form fields, channel, cuid, debug). Every check reads
 * these values when it builds its request. The single-app path posts this app's package data as a
 * multipart form and fills one AppUpdateInfo whose mError holds the outcome; it can run on the
 * caller's thread, a plain thread or an AsyncTask. The multi-app paths post a JSON list built from
 * AppInfo records, append one result per returned item to the caller's list and return the error
 * code. Helpers hash signatures and APK files to uppercase hex MD5.
 */
package yi.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateHelper {

	/**
	 * Result codes are stored in AppUpdateInfo.mError or returned by the multi-app checks, and
	 * errorCodeString maps them back to their names. ERROR_CODE_SUCCESS is zero, which is also the
	 * default of an int field, so a record's mError means something only after a check has set it.
	 */
	public static final int ERROR_CODE_SUCCESS = 0;
	public static final int ERROR_CODE_INVALID_CONTEXT = 1;
	public static final int ERROR_CODE_NETWORK_EXCEPTION = 2;
	public static final int ERROR_CODE_SERVER_ERROR = 3;
	public static final int ERROR_CODE_REQUEST_CANCELLED = 4;
	public static final int ERROR_CODE_NO_UPDATE_AVAILABLE = 5;
	public static final int ERROR_CODE_INVALID_HTTP_REQUEST = 6;
	public static final int ERROR_CODE_INVALID_HTTP_RESPONSE = 7;
	public static final int ERROR_CODE_REQUEST_FAILED = 8;
	public static final int ERROR_CODE_PARSE_RESPONSE_FAILED = 9;
	public static final int ERROR_CODE_INVALID_REST_PARAMETERS = 10;
	public static final int ERROR_CODE_INVALID_HOST_NAME = 11;
	public static final int ERROR_CODE_INVALID_PARAMETERS = 12;
	public static final int ERROR_CODE_UNKNOWN = 99;





	private static final String TAG = "AppUpdateHelper";

	/**
	 * There are three default endpoints. V1 takes the single-app form post. V2 takes the JSON list
	 * and answers in gzip. V3 takes the JSON list and answers in plain text with market data. A
	 * custom host replaces only the host part and keeps these paths.
	 */
	private static final String SERVER_URL_V1 = "http://updates.example/cloud/app/upgrade";
	private static final String SERVER_URL_V2 = "http://updates.example/cloud/app/appDiffUpgrade";
	private static final String SERVER_URL_V3 = "http://updates.example/cloud/app/appDiffUpgrade3";


	private Context mContext;
	/**
	 * The constructor is private, so instances come only from instance().
	 */
	private AppUpdateHelper(Context context) {
		mContext = context;
	}

	private static AppUpdateHelper mInstance = null;
	/**
	 * Creates the shared instance lazily on the first call. Later calls return that instance and
	 * ignore their context argument, so every check uses the first context passed. The method is
	 * synchronized on the class, so two concurrent first calls cannot each create an instance.
	 */
	public synchronized static AppUpdateHelper instance(Context context) {
		if (mInstance == null) {
			mInstance = new AppUpdateHelper(context);
		}
		return mInstance;
	}

	/*
	 * Use this method to customize server host name
	 */
	public void setCustomURL(String customHostName) {
		// Only a host is taken: each check puts the http scheme in front of it and appends its own
		// fixed path. A null or empty value falls back to the default URLs.
		this.mCustomHostName = customHostName;
	}

	/*
	 * Use this method to customize entity to be submitted to server 
	 */
	public void setCustomEntity(HashMap<String, String> customEntityMap) {
		// When the map is non-empty, the single-app check sends only these key/value pairs as
		// multipart text parts and builds none of its own package fields. The multi-app checks
		// never read this map.
		this.mCustomEntityMap = customEntityMap;
	}

	/*
	 * Use this method to customize REST parameters to be submitted to server 
	 */
	public void setCustomUrlParams(HashMap<String, String> customParams) {
		this.mCustomParams = customParams;
	}

	/*
	 * Use this method to customize channel id
	 */
	public void setChannelId(String id) {
		// The single-app check sends this as channel_id, or as an empty string when it is unset.
		// The multi-app checks take the channel from each AppInfo instead.
		this.mChannelId = id;
	}

	/*
	 * Use this method to set the cuid of user
	 */
	public void setCuid(String cuid) {
		// Added as cuid to the JSON body of the multi-app checks. org.json leaves the key out when
		// the value is null.
		this.mCuid = cuid;
	}
	
	/*
	 * Turn on or turn off debug mode
	 */
	public void setDebug(boolean debug) {
		// Controls only the extra debug logs of URLs, device fields and signatures. Several status
		// and response logs are written whatever this flag is.
		this.isDebug = debug;
	}
	
	/**
	 * Receives the single-app result. Its fields are reliable only when mError is
	 * ERROR_CODE_SUCCESS, because a parse failure can leave some of them filled.
	 */
	public static interface UpdateListener {
		void onCheckUpdateResult(AppUpdateInfo info);
	}
	
	public static interface MultipleUpdatesListener {
		void onCheckUpdateResult(List<AppUpdateInfo> infos , int result);
	}
	
	/**
	 * Wraps one single-app check around its own HTTP client so the check can be cancelled without
	 * touching other checks. Nothing runs until run() is called.
	 */
	public class AppUpdateCheckTask {
		private AppUpdateHttpClient mClient;
		private UpdateListener mListener;
		private boolean mUseAsyncTask;
		
		/**
		 * useAsyncTask chooses AsyncTask delivery, where the listener runs on the main thread.
		 * Otherwise a plain thread runs the check and calls the listener on that worker thread.
		 */
		public AppUpdateCheckTask(boolean useAsyncTask, UpdateListener listener) {
			mClient = new AppUpdateHttpClient(false);
			mListener = listener;
			mUseAsyncTask = useAsyncTask;
		}
		
		/**
		 * Each call starts a new check on the same client, so calling it twice runs two requests.
		 * In the plain-thread branch the listener runs off the main thread, so UI work inside it
		 * must be posted to the main thread.
		 */
		public void run() {
			if (mUseAsyncTask) {
				if (isDebug)
					Log.d(TAG, "Use async task");
				new UpdateCheckAsyncTask(mClient, mListener).execute();
			} else {
				if (isDebug)
					Log.d(TAG, "Use normal thread");
				Thread t = new Thread() {
					public void run() {
						if (mClient != null) {
							AppUpdateInfo info = checkUpdateSyncInternal(mClient);
							if (mListener != null)
								mListener.onCheckUpdateResult(info);
						}
					}
				};
				
				t.setName("CheckTaskThread");
				t.start();
			}
		}
		
		/**
		 * Shuts down the connection manager that this task's check runs through, which closes its
		 * connections. The client is never rebuilt, so a task cannot be reused after cancel.
		 */
		public void cancel() {
			if (mClient != null)
				mClient.cancel();
		}
	}

	/*
	 * Check update for current application synchronously. Make sure not blocking main thread.
	 */
	public AppUpdateInfo checkUpdateSync() {
		// Builds a fresh client for each call and blocks on network I/O. The returned record is
		// never null and carries the outcome in mError.
		AppUpdateHttpClient httpClient = new AppUpdateHttpClient(false);
		AppUpdateInfo info = checkUpdateSyncInternal(httpClient);
		return info;
	}

	/*
	 * Check update for current application asynchronously. Pass in an UpdateListener object
	 * in order to receive the result. This method will return immediately.
	 */
	public AppUpdateCheckTask checkUpdateAsync(boolean useAsyncTask, UpdateListener listener) {
		// Only builds the task. The caller must call run() on it to start the check, and keep it
		// in order to cancel.
		return new AppUpdateCheckTask(useAsyncTask, listener);
	}
	
	/*
	 * Check updates for multiple applications at once.
	 */
	public int checkMultipleUpdatesSync(List<AppInfo> infos , List<AppUpdateInfo> updateinfos) {
		// A null list returns ERROR_CODE_INVALID_PARAMETERS, and an empty infos list returns
		// ERROR_CODE_NO_UPDATE_AVAILABLE; neither sends a request. Otherwise results are appended
		// to updateinfos, which is not cleared first.
		int error = ERROR_CODE_UNKNOWN;
		
		if (infos == null || updateinfos == null) {
			error = ERROR_CODE_INVALID_PARAMETERS;
		}else if (infos.size()==0 ) {
			error = ERROR_CODE_NO_UPDATE_AVAILABLE;
		}else {
			AppUpdateHttpClient httpClient = new AppUpdateHttpClient(false);
			error = checkMultipleUpdateSyncInternal(httpClient, infos, updateinfos);
		}

		return error;
	}

	/**
	 * Does the same input checks as checkMultipleUpdatesSync but posts to the V3 path. It reads a
	 * plain-text reply and fills AppUpdateInfoExtra records, including market data.
	 */
	public int checkMultipleUpdatesSyncExtra(List<AppInfo> infos , List<AppUpdateInfoExtra> updateinfos) {
		int error = ERROR_CODE_UNKNOWN;
		
		if (infos == null || updateinfos == null) {
			error = ERROR_CODE_INVALID_PARAMETERS;
		}else if (infos.size()==0 ) {
			error = ERROR_CODE_NO_UPDATE_AVAILABLE;
		}else {
			AppUpdateHttpClient httpClient = new AppUpdateHttpClient(false);
			error = checkMultipleUpdateSyncExtraInternal(httpClient, infos, updateinfos);
		}

		return error;
	}
	
	/**
	 * A thin wrapper over one DefaultHttpClient with a pooled connection manager. Each check path
	 * creates its own wrapper, so cancel affects one check only.
	 */
	private static class AppUpdateHttpClient {
		private DefaultHttpClient mHttpClient;

		/**
		 * Pool limits are 100 connections in total and 50 per route. All three timeouts are 10
		 * seconds: connecting, waiting on a socket read, and waiting for a pooled connection.
		 */
		private final static int MAX_TOTAL_CONNECTIONS = 100;
		private final static int MAX_ROUTE_CONN = 50;
		private final static int CONNECTION_TIMEOUT = 10000;
		private final static int SOCKET_CONNECTION_TIMEOUT = 10 * 1000;


		public AppUpdateHttpClient(boolean useSSL) {
			HttpParams params = new BasicHttpParams();
			ConnPerRoute connPerRoute = new ConnPerRouteBean(MAX_ROUTE_CONN);
			ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
			ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);      
			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SOCKET_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(params, 2048);
			ConnManagerParams.setTimeout(params, CONNECTION_TIMEOUT);

			mHttpClient = new DefaultHttpClient(params);  // if need ssl, please use SSLSocketFactory()
			mHttpClient.getParams().setParameter(HTTP.CONTENT_TYPE, HTTP.UTF_8);
		}

		/**
		 * Returns null only when there is no client, and the parsers turn a null response into
		 * ERROR_CODE_INVALID_HTTP_RESPONSE. Exceptions from execute pass to the caller, which maps
		 * them to error codes.
		 */
		public HttpResponse checkUpdate(HttpUriRequest request) throws ClientProtocolException, IOException {
			if (mHttpClient == null)
				return null;
			return mHttpClient.execute(request);
		}
		
		public void cancel() {
			if (mHttpClient != null)
				mHttpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Runs the check in doInBackground and hands the record to the listener in onPostExecute on
	 * the main thread. A null client gives the listener a null result.
	 */
	private class UpdateCheckAsyncTask extends AsyncTask<Void, Void, AppUpdateInfo> {
		private AppUpdateHttpClient mClient;
		private UpdateListener mListener;
		
		public UpdateCheckAsyncTask(AppUpdateHttpClient client, UpdateListener listener) {
			mClient = client;
			mListener = listener;
		}
		
		@Override
		protected AppUpdateInfo doInBackground(Void... params) {
			if (mClient == null)
				return null;
			
			return checkUpdateSyncInternal(mClient);
		} 
		
		protected void onPostExecute(AppUpdateInfo result) { 
			if (mListener != null)
				mListener.onCheckUpdateResult(result);
		}
	}
	
	/**
	 * Picks the V2 URL, posts the JSON list and parses the gzip reply into updates. Unlike the
	 * single check, it does not test connectivity first. With no network, the IOException maps to
	 * ERROR_CODE_NETWORK_EXCEPTION, while a ClientProtocolException maps to
	 * ERROR_CODE_INVALID_HTTP_REQUEST.
	 */
	private int checkMultipleUpdateSyncInternal(AppUpdateHttpClient httpClient, List<AppInfo> infos, List<AppUpdateInfo> updates) {
		 int error = ERROR_CODE_UNKNOWN;
		 
		 String hostName = null;
		 if (mCustomHostName != null && !TextUtils.isEmpty(mCustomHostName)) {
			 hostName = "http://" + mCustomHostName + "/cloud/app/appDiffUpgrade";
		 } else {
			 hostName = SERVER_URL_V2;
		 }
		 
		 if (hostName == null || TextUtils.isEmpty(hostName)) {
			return ERROR_CODE_INVALID_HOST_NAME;
		 }

		 StringBuilder url = new StringBuilder();
		 url.append(hostName);
		 HttpUriRequest request = composeMultipleUpdateCheckRequest(url.toString() , infos);

		 if (request == null) {
			return ERROR_CODE_INVALID_HTTP_REQUEST;
		 }

		 try {
			 	HttpResponse response = httpClient.checkUpdate(request);

			 	error = parseResponse(response , updates);
		 } catch (ClientProtocolException e) {
			 Log.w( TAG, " " , e );
			 return ERROR_CODE_INVALID_HTTP_REQUEST;
		 } catch (IOException e) {
			 Log.w( TAG, " " , e );
			 return ERROR_CODE_NETWORK_EXCEPTION;
		 }

		 return error;
	 }

	/**
	 * Follows the same flow as checkMultipleUpdateSyncInternal, but with the V3 path, the
	 * uncompressed entity and parseResponseExtra.
	 */
	private int checkMultipleUpdateSyncExtraInternal(AppUpdateHttpClient httpClient, List<AppInfo> infos, List<AppUpdateInfoExtra> updates) {
		 int error = ERROR_CODE_UNKNOWN;
		 
		 String hostName = null;
		 if (mCustomHostName != null && !TextUtils.isEmpty(mCustomHostName)) {
			 hostName = "http://" + mCustomHostName + "/cloud/app/appDiffUpgrade3";
		 } else {
			 hostName = SERVER_URL_V3;
		 }
		 
		 if (hostName == null || TextUtils.isEmpty(hostName)) {
			return ERROR_CODE_INVALID_HOST_NAME;
		 }

		 StringBuilder url = new StringBuilder();
		 url.append(hostName);
		 HttpUriRequest request = composeMultipleUpdateCheckRequestExtra(url.toString() , infos);

		 if (request == null) {
			return ERROR_CODE_INVALID_HTTP_REQUEST;
		 }

		 try {
			 	HttpResponse response = httpClient.checkUpdate(request);

			 	error = parseResponseExtra(response , updates);
		 } catch (ClientProtocolException e) {
			 Log.w( TAG, " " , e );
			 return ERROR_CODE_INVALID_HTTP_REQUEST;
		 } catch (IOException e) {
			 Log.w( TAG, " " , e );
			 return ERROR_CODE_NETWORK_EXCEPTION;
		 }

		 return error;
	 }
	 
	 /**
	  * The order of checks decides which code is reported: missing context, then no connected
	  * network, then a bad host, then an unbuildable request, then the HTTP outcome. Here both
	  * transport exceptions map to ERROR_CODE_NETWORK_EXCEPTION. The record starts as
	  * ERROR_CODE_UNKNOWN, so it never reads as success by default.
	  */
	 private AppUpdateInfo checkUpdateSyncInternal(AppUpdateHttpClient httpClient) {
		AppUpdateInfo info = new AppUpdateInfo();
		info.mError = ERROR_CODE_UNKNOWN;
		
		if (mContext == null) {
			info.mError = ERROR_CODE_INVALID_CONTEXT;
			return info;
		}
		
		if (!isNetWorkEnabled()) {
			info.mError = ERROR_CODE_NETWORK_EXCEPTION;
			return info;
		}

		String hostName = null;
		if (mCustomHostName != null && !TextUtils.isEmpty(mCustomHostName)) {
			hostName = "http://" + mCustomHostName + "/cloud/app/upgrade";
		} else {
			hostName = SERVER_URL_V1;
		}
		
		if (hostName == null || TextUtils.isEmpty(hostName)) {
			info.mError = ERROR_CODE_INVALID_HOST_NAME;
			return info;
		}

		StringBuilder url = new StringBuilder();
		url.append(hostName);
		// A null request here comes from a failed package lookup or a part that could not be
		// encoded.
		HttpUriRequest request = composeSingleUpdateCheckRequest(url.toString());

		if (request == null) {
			info.mError = ERROR_CODE_INVALID_HTTP_REQUEST;
			return info;
		}

		try {
			HttpResponse response = httpClient.checkUpdate(request);
			// This call goes to the void overload because the argument is an AppUpdateInfo. That
			// overload writes the final outcome into info.mError.
			parseResponse(response, info);
		} catch (ClientProtocolException e) {
			info.mError = ERROR_CODE_NETWORK_EXCEPTION;
			Log.w( TAG, " " , e );
		} catch (IOException e) {
			info.mError = ERROR_CODE_NETWORK_EXCEPTION;
			Log.w( TAG, " " , e );
		}

		return info;
	}

	/*
	 * Builds the request entity for the given apps. A gzip form of the JSON is built,
	 * but the plain JSON string entity is what gets returned.
	 */
	private AbstractHttpEntity getCompressedEntity(List<AppInfo> apps) {
		
		AbstractHttpEntity entity = null;
		ByteArrayOutputStream bao = null;
		OutputStream gzo = null;
		try {							
			JSONObject json = new JSONObject();
			JSONArray body = new JSONArray();
			// Each AppInfo becomes one object in pkgList. version_code is sent as a decimal
			// string, so 42 is sent as "42". Null string fields are left out by org.json.
			for(AppInfo app : apps){
					JSONObject jsonpkg = new JSONObject();
					jsonpkg.put("pkg_name", app.mPkgName);
					jsonpkg.put("version_code", Integer.toString(app.mVersionCode));
					jsonpkg.put("version_name", app.mVersionName);
					jsonpkg.put("signature", app.mSignature);
					jsonpkg.put("channel_id", app.mChannelId);
					jsonpkg.put("hash", app.mApkMd5);
					body.put(jsonpkg);

			}
			json.put("pkgList", body);
			// The device fields describe the phone running this code and are the same for every
			// app in the list.
			json.put("manufacture", Build.MANUFACTURER);
			json.put("model", Build.MODEL);
			json.put("android_sdk", Build.VERSION.SDK_INT);
			json.put("yi_sdk", Build.VERSION.INCREMENTAL);
			json.put("cuid",mCuid);
			
			// 压缩数据
			byte[] data = null;
			data = json.toString().getBytes("UTF-8");
			boolean useGzip = data !=null;

			if (useGzip) {

				bao = new ByteArrayOutputStream();
				gzo = new GZIPOutputStream(bao);
				gzo.write(data);
				gzo.close();
				// Cleared after closing so that the finally block does not close the gzip stream a
				// second time.
				gzo = null;
				entity = new ByteArrayEntity(bao.toByteArray());
				entity.setContentEncoding("gzip");

			}
			entity = new StringEntity(json.toString());
			


		}  catch (JSONException e) {
			Log.w( TAG, " " , e );
			entity = null;
		}catch (UnsupportedEncodingException e) {
			Log.w( TAG, " " , e );
			entity = null;
		} catch (IOException e) {
			Log.d( TAG, "" , e );
			entity = null;
		}finally{
			try {
				if(gzo != null)
					gzo.close();
				if(bao != null)
					bao.close();
			}catch (IOException e) {
				Log.w( TAG, " " , e );
			}
		}
		return entity;

	}


	/**
	 * Builds the same JSON body as getCompressedEntity and wraps it directly in a StringEntity,
	 * with no gzip step.
	 */
	private AbstractHttpEntity getUnCompressedEntity(final List<AppInfo> apps) {

		AbstractHttpEntity entity = null;
		ByteArrayOutputStream bao = null;
		OutputStream gzo = null;
		try {							
			JSONObject json = new JSONObject();
			JSONArray body = new JSONArray();
			for(AppInfo app:apps){
					JSONObject jsonpkg = new JSONObject();
					jsonpkg.put("pkg_name", app.mPkgName);
					jsonpkg.put("version_code", Integer.toString(app.mVersionCode));
					jsonpkg.put("version_name", app.mVersionName);
					jsonpkg.put("signature", app.mSignature);
					jsonpkg.put("channel_id", app.mChannelId);
					jsonpkg.put("hash", app.mApkMd5);
					body.put(jsonpkg);

			}
			json.put("pkgList", body);
			json.put("manufacture", Build.MANUFACTURER);
			json.put("model", Build.MODEL);
			json.put("android_sdk", Build.VERSION.SDK_INT);
			json.put("yi_sdk", Build.VERSION.INCREMENTAL);
			json.put("cuid",mCuid);
			

			entity = new StringEntity(json.toString());			


		}  catch (JSONException e) {
			Log.w( TAG, " " , e );
			entity = null;
		}catch (UnsupportedEncodingException e) {
			Log.w( TAG, " " , e );
			entity = null;
		} catch (IOException e) {
			Log.d( TAG, "" , e );
			entity = null;
		}finally{
			try {
				if(gzo != null)
					gzo.close();
				if(bao != null)
					bao.close();
			}catch (IOException e) {
				Log.w( TAG, " " , e );
			}
		}
		return entity;
	 }
	
	 /**
	  * Returns a POST to url that carries the JSON list. It returns null when url or the list is
	  * null, or when setEntity throws IllegalArgumentException. Callers map null to
	  * ERROR_CODE_INVALID_HTTP_REQUEST.
	  */
	 private HttpUriRequest composeMultipleUpdateCheckRequest(String url , List<AppInfo> updates) {
		 if (isDebug) Log.d(TAG, "composeRequest with url: " + url);

		 HttpPost request = null;
		 AbstractHttpEntity entity=null;
		 if (url != null && updates != null) {
			 request = new HttpPost(url);			
			 entity = getCompressedEntity(updates);

			 try {
				 request.setEntity(entity);
			 } catch (IllegalArgumentException e) {
				 Log.w( TAG, " " , e );
				 request = null;
			 } catch (ParseException e) {
				 Log.w( TAG, " " , e );
			 }
		 } else {
			 Log.d(TAG, "null url or infos: " + url + ", " + updates);
		 }
		 return request;
	 }

	 /**
	  * Same as composeMultipleUpdateCheckRequest except that the body comes from
	  * getUnCompressedEntity.
	  */
	 private HttpUriRequest composeMultipleUpdateCheckRequestExtra(String url , List<AppInfo> updates) {
		 if (isDebug) Log.d(TAG, "composeRequest with url: " + url);

		 HttpPost request = null;
		 AbstractHttpEntity entity=null;
		 if (url != null && updates != null) {
			 request = new HttpPost(url);			
			 entity = getUnCompressedEntity(updates);

			 try {
				 request.setEntity(entity);
			 } catch (IllegalArgumentException e) {
				 Log.w( TAG, " " , e );
				 request = null;
			 } catch (ParseException e) {
				 Log.w( TAG, " " , e );
			 }
		 } else {
			 Log.d(TAG, "null url or infos: " + url + ", " + updates);
		 }
		 return request;
	 }

	 
	/**
	 * Outcome of a V2 reply. A null response or a missing body gives
	 * ERROR_CODE_INVALID_HTTP_RESPONSE. Any status other than 200 gives ERROR_CODE_REQUEST_FAILED,
	 * so a 404 yields 8. Otherwise the result is whatever parseJSONForMultipleUpdates returns.
	 */
	private int parseResponse(HttpResponse response , List<AppUpdateInfo> updates)
	{
		int error = ERROR_CODE_UNKNOWN;

		if (response == null) {
			error = ERROR_CODE_INVALID_HTTP_RESPONSE;
			Log.d(TAG, "check multiple, response is null");
			return error;
		}

		int statusCode = response.getStatusLine().getStatusCode();
		Log.d(TAG, "check multiple, status code is: " + statusCode);
		if (statusCode != HttpStatus.SC_OK) {
			error = ERROR_CODE_REQUEST_FAILED;
			return error;
		}

		HttpEntity entity = response.getEntity();
		ByteArrayOutputStream byteOut = null;
		GZIPInputStream gunzipIn = null;
		ByteArrayInputStream byteIn = null;
		if (entity != null) {
			try {
				// 解压缩服务器响应
				byte[] raw = EntityUtils.toByteArray(entity);
				byteIn = new ByteArrayInputStream(raw);
				// The whole body is buffered first and then gunzipped. A body that is not gzip
				// data makes GZIPInputStream throw an IOException, which is reported as
				// ERROR_CODE_PARSE_RESPONSE_FAILED.
				gunzipIn = new GZIPInputStream(byteIn);
				byte[] readTmp = new byte[1024];
				int readLen = 0;
				byteOut = new ByteArrayOutputStream();
				// Copies the decompressed data in chunks of up to 1024 bytes until read returns -1
				// at the end of the gzip stream.
				while((readLen = gunzipIn.read(readTmp, 0, readTmp.length)) != -1){
					byteOut.write(readTmp, 0, readLen);
				}
				byteOut.flush();
				
				// The text is decoded as UTF-8 only after all chunks are joined, so a multi-byte
				// character split across two chunks still decodes correctly.
				String result = new String(byteOut.toByteArray(), "utf-8");
				Log.d(TAG, "check multiple, response is: " + result);
				error = parseJSONForMultipleUpdates(result,updates);
			}catch(ParseException e){
				Log.w( TAG, " " , e );
				error = ERROR_CODE_PARSE_RESPONSE_FAILED;
			} catch(IOException e) {
				Log.w( TAG, " " , e );
				error = ERROR_CODE_PARSE_RESPONSE_FAILED;
			} finally{
				try{
					if(byteOut != null)
						byteOut.close();
					if(gunzipIn != null)
						gunzipIn.close();
					if(byteIn != null)
						byteIn.close();
				}catch (IOException e){
					Log.w( TAG, " " , e );
				}
			}
		} else {
			Log.d(TAG, "check multiple, entity is null!");
			error = ERROR_CODE_INVALID_HTTP_RESPONSE;
		}

		return error;
	}
	

	/**
	 * Same status and null handling as the V2 parser, but the body is read as plain UTF-8 text
	 * with no decompression.
	 */
	private int parseResponseExtra(HttpResponse response , List<AppUpdateInfoExtra> updates)
	{
		int error = ERROR_CODE_UNKNOWN;

		if (response == null) {
			error = ERROR_CODE_INVALID_HTTP_RESPONSE;
			Log.d(TAG, "check multiple, response is null");
			return error;
		}

		int statusCode = response.getStatusLine().getStatusCode();
		Log.d(TAG, "check multiple, status code is: " + statusCode);
		if (statusCode != HttpStatus.SC_OK) {
			error = ERROR_CODE_REQUEST_FAILED;
			return error;
		}

		HttpEntity entity = response.getEntity();
		ByteArrayOutputStream byteOut = null;
		GZIPInputStream gunzipIn = null;
		ByteArrayInputStream byteIn = null;
		boolean bosSet = false, gzipSet = false, bisSet=false;
		if (entity != null) {
			try {
				String result = EntityUtils.toString(entity, "utf-8");
				Log.d(TAG, "check multiple, response is: " + result);
				error = parseJSONForMultipleUpdatesExtra(result,updates);
			}catch(ParseException e){
				Log.w( TAG, " " , e );
				error = ERROR_CODE_PARSE_RESPONSE_FAILED;
			} catch(IOException e) {
				Log.w( TAG, " " , e );
				error = ERROR_CODE_PARSE_RESPONSE_FAILED;
			} finally{
				try{
					if(bosSet)
						byteOut.close();
					if(gzipSet)
						gunzipIn.close();
					if(bisSet)
						byteIn.close();
				}catch (IOException e){
					Log.w( TAG, " " , e );
				}
			}
		} else {
			Log.d(TAG, "check multiple, entity is null!");
			error = ERROR_CODE_INVALID_HTTP_RESPONSE;
		}

		return error;
	}



	/**
	 * Expects an object with a status and, when status is "0", an items array. Status 0 returns
	 * ERROR_CODE_SUCCESS even when the array is empty. -1 returns the server error code, 30001 no
	 * update, and 30002 invalid parameters. Any other number, an empty string or a null list
	 * leaves ERROR_CODE_UNKNOWN. Items are appended in array order, so a JSON error in item 3
	 * keeps items 0 to 2 in the list but still returns ERROR_CODE_PARSE_RESPONSE_FAILED.
	 */
	private int parseJSONForMultipleUpdates(String jsonString , List<AppUpdateInfo> updates)
	{
		int result = ERROR_CODE_UNKNOWN;

		if (jsonString == null || TextUtils.isEmpty(jsonString))
			return result;

		if (updates == null) {
			return result;
		}

		try {
			JSONObject parsedcontent = new JSONObject(jsonString);
			String status = parsedcontent.getString("status");

			if (status == null || TextUtils.isEmpty(status)) {
				return result;
			}

			// A status that is not an integer string, such as "ok", throws NumberFormatException
			// and ends as ERROR_CODE_PARSE_RESPONSE_FAILED.
			int code = Integer.valueOf(status);
			if(code == 0) {
				JSONArray data = parsedcontent.getJSONArray("items");
				if(data != null){
					for(int i = 0; i < data.length(); i++)
					{
						JSONObject response = data.getJSONObject(i);
						if (response == null) {
							continue;
						}
						AppUpdateInfo info = new AppUpdateInfo();
						// getString and getInt throw on a missing key, so every listed field is
						// required. One missing field fails the whole parse rather than skipping
						// that item.
						info.mAppName = response.getString("app_name");
						info.mPkgName = response.getString("pkg_name");
						info.mUrl = response.getString("url");
						info.mSize = response.getInt("size");
						info.mMd5 = response.getString("hash");
						info.mChangeLog = response.getString("change_log");
						info.mVersionCode = response.getInt("version_code");
						info.mVersionName = response.getString("version_name");
						info.mIsForce = response.getInt("force");
						info.mIsPatch = response.getInt("patch");
						// old_apk_hash is required only for patch items. For full packages,
						// mOldApkMd5 stays null.
						if(info.mIsPatch != 0){
							info.mOldApkMd5 = response.getString("old_apk_hash");
						}
						info.mError = ERROR_CODE_SUCCESS;
						updates.add(info);
					}

				}
				result = ERROR_CODE_SUCCESS;
			} else if (code == -1) {
				result = ERROR_CODE_SERVER_ERROR;
			} else if (code == 30001) {
				result = ERROR_CODE_NO_UPDATE_AVAILABLE;
			}else if (code == 30002) {
				result = ERROR_CODE_INVALID_REST_PARAMETERS;
			} 

		} catch (JSONException e) {
			Log.w( TAG, " " , e );
			result = ERROR_CODE_PARSE_RESPONSE_FAILED;
		}catch(NumberFormatException e){
			e.printStackTrace();
			result = ERROR_CODE_PARSE_RESPONSE_FAILED;
		}

		return result;
	}

	/**
	 * Follows the same status rules as parseJSONForMultipleUpdates. In addition, each item must
	 * carry a markets array and a rec_market object, because getJSONArray and getJSONObject throw
	 * when either is absent.
	 */
	private int parseJSONForMultipleUpdatesExtra(String jsonString , List<AppUpdateInfoExtra> updates)
	{
		int result = ERROR_CODE_UNKNOWN;

		if (jsonString == null || TextUtils.isEmpty(jsonString))
			return result;

		if (updates == null) {
			return result;
		}

		try {
			JSONObject parsedcontent = new JSONObject(jsonString);
			String status = parsedcontent.getString("status");

			if (status == null || TextUtils.isEmpty(status)) {
				return result;
			}

			int code = Integer.valueOf(status);
			if(code == 0) {
				JSONArray data = parsedcontent.getJSONArray("items");
				if(data != null){
					for(int i = 0; i < data.length(); i++)
					{
						JSONObject response = data.getJSONObject(i);
						if (response == null) {
							continue;
						}
						AppUpdateInfoExtra info = new AppUpdateInfoExtra();
						info.mAppName = response.getString("app_name");
						info.mPkgName = response.getString("pkg_name");
						info.mUrl = response.getString("url");
						info.mSize = response.getInt("size");
						info.mMd5 = response.getString("hash");
						info.mChangeLog = response.getString("change_log");
						info.mVersionCode = response.getInt("version_code");
						info.mVersionName = response.getString("version_name");
						info.mIsForce = response.getInt("force");
						info.mIsPatch = response.getInt("patch");
						if(info.mIsPatch != 0){
							info.mOldApkMd5 = response.getString("old_apk_hash");
						}
						info.mError = ERROR_CODE_SUCCESS;
						
						JSONArray marketsarr = response.getJSONArray("markets");
						// An empty markets array leaves mGuidemarkets null rather than an empty
						// list, so readers must test for null. A missing name, pkgname or prompt
						// becomes an empty string through optString.
						if(marketsarr!=null && marketsarr.length()!=0){
							info.mGuidemarkets = new ArrayList<AppUpdateInfoExtra.GuideMarket>();
							for(int j=0;j<marketsarr.length();++j){
								JSONObject marketobj = marketsarr.getJSONObject(j);
								if(marketobj!=null){
									AppUpdateInfoExtra.GuideMarket tempmarket = new AppUpdateInfoExtra.GuideMarket();
									tempmarket.name = marketobj.optString("name");
									tempmarket.pkgname = marketobj.optString("pkgname");
									tempmarket.prompt = marketobj.optString("prompt");
									info.mGuidemarkets.add(tempmarket);
								}
							}
						}
						
						// The recommended market's fields come from optString, so any absent field
						// reads as an empty string, not null.
						JSONObject rec_market = response.getJSONObject("rec_market");
						if(rec_market!=null){
							info.mRecmarketname = rec_market.optString("name");
							info.mRecmarketpkgname = rec_market.optString("pkgname");
							info.mRecmarketurl = rec_market.optString("url");
							info.mRecmarketprompt = rec_market.optString("prompt");
						}
						updates.add(info);
					}

				}
				result = ERROR_CODE_SUCCESS;
			} else if (code == -1) {
				result = ERROR_CODE_SERVER_ERROR;
			} else if (code == 30001) {
				result = ERROR_CODE_NO_UPDATE_AVAILABLE;
			}else if (code == 30002) {
				result = ERROR_CODE_INVALID_REST_PARAMETERS;
			} 

		} catch (JSONException e) {
			Log.w( TAG, " " , e );
			result = ERROR_CODE_PARSE_RESPONSE_FAILED;
		}catch(NumberFormatException e){
			e.printStackTrace();
			result = ERROR_CODE_PARSE_RESPONSE_FAILED;
		}

		return result;
	}
	
	/**
	 * Sets info.mError for the single check. A null info returns with no change, a null response
	 * gives ERROR_CODE_INVALID_HTTP_RESPONSE, and a status other than 200 gives
	 * ERROR_CODE_REQUEST_FAILED.
	 */
	private void parseResponse(HttpResponse response , AppUpdateInfo info){
		
		if (info == null) {
			return;
		}
		
		if (response == null) {
			info.mError = ERROR_CODE_INVALID_HTTP_RESPONSE;
			return;
		}
		
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			// Set before parsing so that a missing or unreadable body, a JSON error or an unknown
			// status all end as ERROR_CODE_PARSE_RESPONSE_FAILED. parseJSON overwrites it for the
			// known server codes, and success is set only when parseJSON returns true.
			info.mError = ERROR_CODE_PARSE_RESPONSE_FAILED;
			if (entity != null) {
				try {
					String result = EntityUtils.toString(entity, "utf-8");
					Log.d(TAG, "response is: " + result);
					if (parseJSON(result, info)) {
						info.mError = ERROR_CODE_SUCCESS;
					}
				} catch (ParseException e) {
					Log.w( TAG, " " , e );
				} catch (IOException e) {
					Log.w( TAG, " " , e );
				}		
			}			
		} else {
			info.mError = ERROR_CODE_REQUEST_FAILED;
		}
	}
	
	/**
	 * Reads the single-app reply, where the update is a data object rather than an items array.
	 * Returns true only when status is 0 and every required field parsed. Known error statuses
	 * write their code into info.mError and return false. Patch fields are not read here, so
	 * mIsPatch and mOldApkMd5 keep their defaults. Exceptions are caught and give false, and any
	 * fields set before the failing key remain in info.
	 */
	private boolean parseJSON(String jsonString, AppUpdateInfo info) {
		
		boolean result = false;
			
		if (jsonString == null || TextUtils.isEmpty(jsonString))
			return result;
		
		if (info == null) {
			return result;
		}
		
		try {
			JSONObject parsedcontent = new JSONObject(jsonString);
			String status = parsedcontent.getString("status");

			if (status == null || TextUtils.isEmpty(status)) {
				return result;
			}

			int code = Integer.valueOf(status);
			if(code == 0) {
				JSONObject data = parsedcontent.getJSONObject("data");
				if(data != null){
					info.mAppName = data.getString("app_name");
					info.mPkgName = data.getString("pkg_name");
					info.mUrl = data.getString("url");
					info.mSize = data.getInt("size");
					info.mMd5 = data.getString("hash");
					info.mChangeLog = data.getString("change_log");
					info.mVersionCode = data.getInt("version_code");
					info.mVersionName = data.getString("version_name");
					info.mIsForce = data.getInt("force");
					result = true;
				}
			} else if (code == -1) {
				info.mError = ERROR_CODE_SERVER_ERROR;
			} else if (code == 30001) {
				info.mError = ERROR_CODE_NO_UPDATE_AVAILABLE;
			}else if (code == 30002) {
				info.mError = ERROR_CODE_INVALID_REST_PARAMETERS;
			} 

		} catch (JSONException e) {
			Log.w( TAG, " " , e );
		}catch(NumberFormatException e){
			e.printStackTrace();
		}

		return result;
	}


	/*
	 * Fetch signature md5 of current application.
	 */
	public String getSignatureMD5(String packageName) {
		// Hashes the bytes of the first signature to uppercase hex MD5. Returns null when
		// packageName is null, when the package lookup fails or when no signature is present.
		String md5 = null;

		if (packageName != null) {
			PackageManager pm = mContext.getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);  
				if (info != null && info.signatures != null && info.signatures[0] != null)
					md5 = md5(info.signatures[0].toByteArray());
			} catch (PackageManager.NameNotFoundException e) {
				Log.w( TAG, " " , e );
			} 
		} 

		return md5;
	}


	/*
	 * Fetch APK md5 of given application.
	 */
	public String getApkMD5(String packageName)
	{
		// Streams the installed APK at publicSourceDir through an MD5 DigestInputStream in
		// 4096-byte reads, so the file is never held in memory whole. Returns 32 uppercase hex
		// characters. Returns null when packageName is null, when the package is not found, when
		// the file cannot be opened or read, or when MD5 is unavailable.
		String md5 = null;

		if (packageName == null) {
			return md5;
		}

		PackageManager packageManager = mContext.getPackageManager();

		try {
			PackageInfo packageinfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

			if (packageinfo != null && packageinfo.applicationInfo != null) {
				InputStream is = new FileInputStream(packageinfo.applicationInfo.publicSourceDir);
				try {

				MessageDigest md = MessageDigest.getInstance("MD5");
		        DigestInputStream dis = new DigestInputStream(is, md);
		        byte[] buf = new byte[4096];
		        while(dis.read(buf) > 0) ;
		        // The digest covers the whole file only because the loop reads until read stops
		        // returning data.
		        byte[] digest = md.digest();

		        md5 = bytesToHex(digest);
				} finally {
					// Closing in finally releases the file even when reading throws.
					is.close();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w( TAG, " " , e );
		} catch (FileNotFoundException e) {
			Log.w( TAG, " " , e );
		} catch (NoSuchAlgorithmException e) {
			Log.w( TAG, " " , e );
		} catch (IOException e) {
			Log.w( TAG, " " , e );
		}

		return md5;
	}

	/**
	 * Returns the uppercase hex MD5 of the bytes, or an empty string when the MD5 algorithm is
	 * unavailable.
	 */
	private String md5(byte[] str) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(str);
		} catch (NoSuchAlgorithmException e) {
			Log.w( TAG, " " , e );
		}

		return digest == null ? "": bytesToHex(digest.digest());
	}

	/**
	 * Turns each byte into two uppercase hex digits, high nibble first. For 0xAF, v = 175; 175 >>>
	 * 4 = 10 gives 'A', and 175 & 0x0F = 15 gives 'F'. The & 0xFF turns the signed byte -81 into
	 * 175, so the shift always yields an index from 0 to 15. A null array returns null, and an
	 * empty array returns an empty string.
	 */
	private String bytesToHex(byte[] bytes)
	{
		if (bytes != null) {
			char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
			char[] hexChars = new char[bytes.length * 2];
			int v;
			for ( int j = 0; j < bytes.length; j++ ) {
				v = bytes[j] & 0xFF;
				hexChars[j * 2] = hexArray[v >>> 4];
				hexChars[j * 2 + 1] = hexArray[v & 0x0F];
			}

			return new String(hexChars);
		}

		return null;
	}

	/**
	 * Builds the V1 multipart POST. A non-empty custom entity map is sent on its own. Otherwise
	 * the parts are this app's label, package, version, SDK level, build incremental and channel,
	 * plus the signature MD5 when a signature is present. Encoding or package lookup failures
	 * return null, which the caller reports as ERROR_CODE_INVALID_HTTP_REQUEST.
	 */
	private HttpUriRequest composeSingleUpdateCheckRequest(String url) {
		if (isDebug) Log.d(TAG, "composeRequest with url: " + url);

		HttpPost request = new HttpPost(url);
		MultipartEntity reqEntity = new MultipartEntity();

		if (mCustomEntityMap != null && !mCustomEntityMap.isEmpty()) {
			try {
				Iterator<Map.Entry<String, String>> ite = mCustomEntityMap.entrySet().iterator();    
				while (ite.hasNext()) {
					Map.Entry<String, String> entry = ite.next();
					// Each entry becomes one text part named by its key. HashMap iteration gives
					// no fixed order of parts.
					reqEntity.addPart(entry.getKey(), new StringBody(entry.getValue()));
				}
				request.setEntity(reqEntity);
			} catch (UnsupportedEncodingException e) {
				Log.w( TAG, " " , e );
				request = null;
			} catch (IllegalArgumentException e) {
				Log.w( TAG, " " , e );
				request = null;
			} catch (ParseException e) {
				Log.w( TAG, " " , e );
			}
		} else {
			PackageManager pm = mContext.getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
				if (isDebug) {
					Log.d(TAG, "android_sdk code: " + Integer.toString(Build.VERSION.SDK_INT));
					Log.d(TAG, "manufacture: " + Build.MANUFACTURER);
					Log.d(TAG, "model: " + Build.MODEL);
					Log.d (TAG, "yi sdk: " + Build.VERSION.INCREMENTAL);
				}
				reqEntity.addPart("app_name", new StringBody(mContext.getApplicationInfo().loadLabel(pm).toString()));
				reqEntity.addPart("pkg_name", new StringBody(mContext.getPackageName()));
				reqEntity.addPart("version_code", new StringBody(Integer.toString(info.versionCode)));
				reqEntity.addPart("version_name", new StringBody(info.versionName));
				reqEntity.addPart("manufacture", new StringBody("ExampleVendor"));
				reqEntity.addPart("model", new StringBody("100B"));
				reqEntity.addPart("android_sdk", new StringBody(Integer.toString(Build.VERSION.SDK_INT)));
				reqEntity.addPart("yi_sdk", new StringBody(Build.VERSION.INCREMENTAL));
				reqEntity.addPart("channel_id", new StringBody(mChannelId == null ? "" : mChannelId));
				// When no signature is present, the signature part is left out rather than sent
				// empty.
				if (info != null && info.signatures != null && info.signatures[0] != null) {
					reqEntity.addPart("signature", new StringBody(md5(info.signatures[0].toByteArray())));
					if (isDebug) Log.d(TAG, "signature: " + md5(info.signatures[0].toByteArray()));
				}
				request.setEntity(reqEntity);
			} catch (UnsupportedEncodingException e) {
				Log.w( TAG, " " , e );
				request = null;
			} catch (PackageManager.NameNotFoundException e) {
				Log.w( TAG, " " , e );
				request = null;
			} catch (ParseException e) {
				Log.w( TAG, " " , e );
				request = null;
			} catch (IllegalArgumentException e) {
				Log.w( TAG, " " , e );
				request = null;
			} 
		}

		return request;
	}

	/**
	 * Returns true as soon as any network listed by getAllNetworkInfo is connected. Returns false
	 * when none is connected or the connectivity service is unavailable.
	 */
	private boolean isNetWorkEnabled() {
		boolean bNetworkEnabled = false;
		ConnectivityManager conmanager = (ConnectivityManager)mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( conmanager != null ) {
			NetworkInfo[] netinfo = conmanager.getAllNetworkInfo();
			for ( NetworkInfo ni : netinfo ) {
				if ( ni != null && ni.isConnected() ) {
					bNetworkEnabled = true;
					break;
				}
			}
		}
		
		return bNetworkEnabled;
	}
	
	/**
	 * Settings shared by every check on the shared instance. Each is read when a request is built,
	 * so a change applies only to requests built after it.
	 */
	private String mCustomHostName;
	private HashMap<String, String> mCustomEntityMap;
	private HashMap<String, String> mCustomParams;
	private boolean isDebug = false;
	private String mChannelId;
	private String mCuid;

	/**
	 * Returns the constant's name for each listed code. Any other value, including 99, keeps the
	 * initial "ERROR_CODE_UNKNOWN".
	 */
	public String errorCodeString(int errorCode) {
		String retstring = "ERROR_CODE_UNKNOWN";	
		switch (errorCode) {
		case AppUpdateHelper.ERROR_CODE_SUCCESS:
			retstring = "ERROR_CODE_SUCCESS";	
			break;
		case AppUpdateHelper.ERROR_CODE_INVALID_CONTEXT:
			retstring = "ERROR_CODE_INVALID_CONTEXT";
			break;
		case AppUpdateHelper.ERROR_CODE_NETWORK_EXCEPTION:
			retstring = "ERROR_CODE_NETWORK_EXCEPTION";
			break;
		case AppUpdateHelper.ERROR_CODE_SERVER_ERROR:
			retstring = "ERROR_CODE_SERVER_ERROR";
			break;
		case AppUpdateHelper.ERROR_CODE_REQUEST_CANCELLED:
			retstring = "ERROR_CODE_REQUEST_CANCELLED";
			break;
		case AppUpdateHelper.ERROR_CODE_NO_UPDATE_AVAILABLE:
			retstring = "ERROR_CODE_NO_UPDATE_AVAILABLE";
			break;
		case AppUpdateHelper.ERROR_CODE_INVALID_HTTP_REQUEST:
			retstring = "ERROR_CODE_INVALID_HTTP_REQUEST";
			break;
		case AppUpdateHelper.ERROR_CODE_INVALID_HTTP_RESPONSE:
			retstring = "ERROR_CODE_INVALID_HTTP_RESPONSE";	
			break;
		case AppUpdateHelper.ERROR_CODE_REQUEST_FAILED:
			retstring = "ERROR_CODE_REQUEST_FAILED";
			break;
		case AppUpdateHelper.ERROR_CODE_PARSE_RESPONSE_FAILED:
			retstring = "ERROR_CODE_PARSE_RESPONSE_FAILED";
			break;
		case AppUpdateHelper.ERROR_CODE_INVALID_REST_PARAMETERS:
			retstring = "ERROR_CODE_INVALID_REST_PARAMETERS";
			break;
		default:
			break;
		} 
		return retstring;
	}

	/**
	 * One update item from the V3 reply: the AppUpdateInfo fields plus guide markets and one
	 * recommended market. The parser adds an item only after setting its mError to
	 * ERROR_CODE_SUCCESS.
	 */
	public static class AppUpdateInfoExtra implements Serializable {
		private static final long serialVersionUID = -5225665879055336258L;
		public String mAppName;
		public String mPkgName;
		public String mUrl;
		public int mSize;
		public String mMd5;
		public String mChangeLog;
		public int mVersionCode;
		public String mVersionName;
		public int mIsForce;
		public int mError;
		public int mIsPatch;
		public String mOldApkMd5;
		public ArrayList<GuideMarket> mGuidemarkets;
		public String mRecmarketname;
		public String mRecmarketpkgname;
		public String mRecmarketurl;
		public String mRecmarketprompt;
		
		/**
		 * Leaves out the guide markets and every recommended-market field except the name.
		 */
		@Override
		public String toString() {
			return "appname: " + mAppName + "\n" +
					"pkgName: " + mPkgName + "\n" +
					"url: " + mUrl + "\n" +
					"size: " + mSize + "\n" + 
					"version_code: " + mVersionCode + "\n" + 
					"version_name: " + mVersionName + "\n" + 
					"md5: " + mMd5 + "\n" + 
					"change_log: " + mChangeLog + "\n" + 
					"force: " + mIsForce + "\n" +
					"is_patch: " + mIsPatch + "\n" + 
					"old_apk_hash: " + mOldApkMd5 + "\n" + 
					"rec_market_name: " + mRecmarketname + "\n" +
					"error_code: " + mError;
		}
		
		
		/**
		 * One entry of the markets array. Fields that are absent in the reply are empty strings.
		 */
		public static class GuideMarket {
			public String name;
			public String pkgname;
			public String prompt;
		}
	}

	/**
	 * Result of one update check. The single path fills the first nine data fields plus mError,
	 * and the V2 path also fills mIsPatch and mOldApkMd5.
	 */
	public static class AppUpdateInfo implements Serializable {
		private static final long serialVersionUID = 2212778817982529474L;
		public String mAppName;
		public String mPkgName;
		public String mUrl;
		public int mSize;
		public String mMd5;
		public String mChangeLog;
		public int mVersionCode;
		public String mVersionName;
		public int mIsForce;
		public int mError;
		public int mIsPatch;
		public String mOldApkMd5;

		@Override
		public String toString() {
			return "appname: " + mAppName + "\n" +
					"pkgName: " + mPkgName + "\n" +
					"url: " + mUrl + "\n" +
					"size: " + mSize + "\n" + 
					"version_code: " + mVersionCode + "\n" + 
					"version_name: " + mVersionName + "\n" + 
					"md5: " + mMd5 + "\n" + 
					"change_log: " + mChangeLog + "\n" + 
					"force: " + mIsForce + "\n" +
					"is_patch: " + mIsPatch + "\n" + 
					"old_apk_hash: " + mOldApkMd5 + "\n" + 
					"error_code: " + mError;
		}
	}

	/**
	 * Describes one installed app for the multi-app checks. mApkMd5 is sent as hash and mSignature
	 * as signature, while mAppName is never sent.
	 */
	public static class AppInfo implements Serializable {
		
		private static final long serialVersionUID = -4372078205032164592L;
		public String mAppName;
		public String mPkgName;
		public int mVersionCode;
		public String mChannelId;
		public String mVersionName;
		public String mApkMd5;
		public String mSignature;
		
		@Override
		public String toString() {
			return "appname: " + mAppName + "\n" +
					"pkgName: " + mPkgName + "\n" +
					"version_code: " + mVersionCode + "\n" + 
					"version_name: " + mVersionName + "\n" + 
					"md5: " + mApkMd5 + "\n" + 
					"channel_id: " + mChannelId + "\n" + 
					"signature: " + mSignature;
		}
	}

}
