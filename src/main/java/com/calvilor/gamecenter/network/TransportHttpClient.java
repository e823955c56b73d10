/*
 * Sends one Request with Apache HttpClient and returns the raw response body. sendHttpRequest
 * first appends device, account and app-version query parameters, then builds a GET, or a POST
 * with a UTF-8 form body, and copies the request headers. It executes the request and reads the
 * body only on status 200; any other status yields null, which HttpTask treats as a failure. The
 * last request built is kept so cancelRequest can abort it.
 */
package com.calvilor.gamecenter.network;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.calvilor.gamecenter.ui.OldMainActivity;
import com.calvilor.gamecenter.utils.AccountUtils;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class TransportHttpClient {
	private TelephonyManager mTm;
	private Context mContext;
	private static final String TAG = "TransportHttpClient";
	private DefaultHttpClient mHttpclient;
	private HttpHost mProxy;
	private HttpUriRequest mReq = null;

	public TransportHttpClient(Context ctx) {
		HttpParams pParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(pParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(pParams, "utf-8");
		HttpProtocolParams.setUseExpectContinue(pParams, false);
		// Connect timeout of 6 s and socket read timeout of 50 s, both given in milliseconds.
		HttpConnectionParams.setConnectionTimeout(pParams, 6000);
		HttpConnectionParams.setSoTimeout(pParams, 50000);

		mHttpclient = new DefaultHttpClient(pParams);
		HttpClientParams.setCookiePolicy(mHttpclient.getParams(),
				CookiePolicy.BROWSER_COMPATIBILITY);
		// Retries I/O failures up to 3 times, but not once the request has been fully sent, so a
		// sent POST is not submitted again.
		mHttpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
				3, false));
		mContext = ctx;
		mTm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void setProxy(String proxy, String port) {
		// The port string is parsed as an int, so a non-numeric port throws NumberFormatException;
		// the proxy then applies to every later request through this client.
		mProxy = new HttpHost(proxy, new Integer(port).intValue());
		mHttpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
				mProxy);
	}

	private void addDeviceId(Request request) {
		// Prefers the id from AppUtils; when that is null, the telephony device id is sent under
		// the same chunleiuid key.
		String chunleiuid = AppUtils.getChunleiUid(mContext);
		if (chunleiuid != null) {
			request.setChunleiUid(chunleiuid);
		} else {
			chunleiuid = mTm.getDeviceId();
			request.setChunleiUid(chunleiuid);
			
		}
		

	}

	private void addDeviceImei(Request request) {
		String deviceImei = mTm.getDeviceId();
		request.setDeviceImei(deviceImei);
	}

	private void addBaiduAccountName(Request request) {
		String baiduAccountName = AccountUtils.getUsrName();
		request.setBaiduAccountName(baiduAccountName);
	}

	private void addAppVersionCode(Request request) {
		String appVersionCode = AppUtils.getAppVersionCode(mContext);
		request.setAppVersionCode(appVersionCode);
	}

	private void addCommandPara(Request request) {
		// Runs on every send and appends to the same Request; HttpTask took its cache key before
		// this, so these values are not part of it.
		addDeviceId(request);
		addDeviceImei(request);
		addBaiduAccountName(request);
		addAppVersionCode(request);
		request.setDeviceMode(android.os.Build.MODEL);
		request.setDisplayId(Build.DISPLAY);
		request.setKernelVersion(System.getProperty("os.version"));
		request.setDeviceVersionInfo(android.os.Build.VERSION.RELEASE);
		request.setDeviceDipInfo(OldMainActivity.DEVICE_DPI_INFO);
		request.setDeviceApiLevel(String.valueOf(android.os.Build.VERSION.SDK_INT));
	}

	public byte[] sendHttpRequest(Request request) throws Exception {
		addCommandPara(request);
		// getUrl is read after addCommandPara, so the address sent includes the device parameters.
		Logger.d(TAG, "requesturl = " + request.getUrl());
		if (request.getMethod().equals(Request.METHOD_TYPE_GET)) {
			mReq = new HttpGet(request.getUrl());
		} else {
			mReq = new HttpPost(request.getUrl());
			// The POST body holds only mPostParam, while query parameters still go in the URL.
			// With no POST fields the request is sent with no entity.
			if (request.getParameter() != null
					&& request.getParameter().size() > 0) {
				UrlEncodedFormEntity entity =
						new UrlEncodedFormEntity(request.getParameter(), "utf-8");
				((HttpPost) mReq).setEntity(entity);
				Logger.i(TAG, "sendPost, para = " +
						request.getParameter().toString()
						+ "entity:" + entity.toString());
			}
		}
		Iterator<Entry<String, String>> ite = request.getHeaders().entrySet().iterator();
		while (ite.hasNext()) {
			Entry<String, String> m = ite.next();
			// setHeader replaces any header of the same name already on the request.
			mReq.setHeader(m.getKey(), m.getValue());
		}

		HttpEntity resEntity = null;
		byte[] data = null;
		try {
			Logger.i(TAG, "http reqest[" + mReq.getURI() + "]");
			
			HttpResponse resp = mHttpclient.execute(mReq);
			int httpStatus = resp.getStatusLine()
					.getStatusCode();
			// Non-200 responses leave data null and the body unread.
			if (httpStatus == 200) {
				resEntity = resp.getEntity();
				InputStream in = resEntity.getContent();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				int ch;
				byte[] buf = new byte[1024];
				// Copies the stream in 1024-byte chunks until read returns -1 at the end of the
				// body.
				while ((ch = in.read(buf)) != -1) {
					os.write(buf, 0, ch);
				}
				data = os.toByteArray();
			}

		} finally {
			if (resEntity != null) {
				// Consumes the rest of the body even when reading throws, which releases the
				// connection.
				resEntity.consumeContent();
			}
		}
		return data;

	}

	public void cancelRequest() {
		// Aborts the request built by the last sendHttpRequest; before any send there is nothing
		// to abort.
		if (mReq != null) {
			mReq.abort();
		}
	}

}
