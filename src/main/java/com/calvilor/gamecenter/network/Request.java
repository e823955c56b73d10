/*
 * Describes one API call: HTTP method, path, headers, POST form fields and query parameters. It
 * also assembles the full URL, which HttpTask uses both as the address and as the cache key. Query
 * parameters keep insertion order, and the constructor always seeds three of them, so every URL
 * has a query string. Most typed setters append one named query parameter each; name-only
 * parameters live in a separate list and go after the key/value ones. TransportHttpClient reads
 * the method, headers and POST list to build the real request.
 */
package com.calvilor.gamecenter.network;

import com.calvilor.gamecenter.GameCenterApp;
import com.calvilor.gamecenter.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class Request {
	private static final String TAG = "Request";
	private static final String Server = "http://cloud.gamecenter.example/yi_source_api/font/"; // 字体服务器

	public static final String FILE_SERVER = "http://cloud.gamecenter.example/file_service/uploader/uploadfont";
	public static final String HELP_URL = "http://cloud.gamecenter.example/yi_source_api/font/help?v=";
	public static final String DEFAULT_HOST_NAME = "http://cloud.gamecenter.example/gamecenter/api/";
	public static final String METHOD_TYPE_GET = "GET";
	public static final String METHOD_TYPE_POST = "POST";
	public static final String TEST_SERVER = "http://cloud.gamecenter.example/yi_source_api/font/";

	/**
	 * Set by RequestFactory; Response reads this field directly, and HttpTask uses it for
	 * statistics.
	 */
	protected int mRequestType;
	/**
	 * When false, HttpTask does not answer from a cached entry; a freshly fetched result may still
	 * be written to the cache.
	 */
	private boolean mNeedCache = true;
	private String mMethod = METHOD_TYPE_GET;
	private String mPath;

	private Map<String, String> mHeaders = new HashMap<String, String>();

	public List<NameValuePair> mPostParam = new ArrayList<NameValuePair>();
	public List<NameValuePair> mGetParam = new ArrayList<NameValuePair>();
	public List<NameValuePair> mGetNameParam = new ArrayList<NameValuePair>();

	public Request() {
		addGetParameter("from", "baidu");
		addGetParameter("token", "YOUR_TOKEN");
		addGetParameter("channel",  GameCenterApp.getChannel());
	}

	/**
	 * The switch has only a default branch, so every request type gets the same base.
	 */
	private String getServer() {
		switch (mRequestType) {
		default:
			return Server;
		}
	}

	/**
	 * Kept for callers; neither getUrl nor the POST body includes it.
	 */
	private List<String> mDelList = null;

	public List<String> getmDelList() {
		return mDelList;
	}

	public void setmDelList(List<String> mDelList) {
		this.mDelList = mDelList;
	}

	public void setRequestType(int requestType) {
		mRequestType = requestType;
	}

	public int getReqType() {
		return mRequestType;
	}

	public boolean isNeedCache() {
		return mNeedCache;
	}

	public void setNeedCache(boolean isneed) {
		mNeedCache = isneed;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public String getPath() {
		return mPath;
	}

	public void setAccountUserName(String value) {
		addGetParameter("bd_username", value);
	}

	public void setAccountUid(String value) {
		addGetParameter("bd_account", value);
	}

	public void setAccountAction(String value) {
		// Uses the same key as setAction, so calling both puts two action entries in the query.
		addGetParameter("action", value);
	}

	public void setChunleiUid(String chunleiuid) {
		addGetParameter("chunleiuid", chunleiuid);
	}

	public void setDeviceImei(String deviceImei) {
		addGetParameter("imei", deviceImei);
	}

	public void setBaiduAccountName(String baiduAccountName) {
		addGetParameter("bdaccount", baiduAccountName);
	}

	public void setAppVersionCode(String versionCode) {
		addGetParameter("versioncode", versionCode);
	}

	public void setDeviceMode(String mode) {
		addGetParameter("model", mode);
	}

	public void setDisplayId(String display) {
		addGetParameter("display", display);
	}

	public void setKernelVersion(String version) {
		addGetParameter("kernel", version);
	}

	public void setDeviceDipInfo(String dipInfo) {
		addGetParameter("dpi", dipInfo);
	}

	public void setDeviceApiLevel(String api) {
		addGetParameter("apilevel", api);
	}

	public void setDeviceVersionInfo(String versionInfo) {
		addGetParameter("swv", versionInfo);
	}

	public void setMethod(String method) {
		mMethod = method;
	}

	public String getMethod() {
		return mMethod;
	}

	public Map<String, String> getHeaders() {
		// Returns the live map, so changes made by callers go straight into the request.
		return mHeaders;
	}

	public void addHeader(String key, String value) {
		mHeaders.put(key, value);
	}

	public String getUrl() {
		// Example: path reclist with params from=a and pn=2 gives the server base plus
		// reclist?from=a&pn=2. Values are form-encoded in UTF-8, so a space becomes +.
		StringBuffer url = new StringBuffer();
		url.append(getServer());
		url.append(mPath);

		if (mGetParam.size() > 0) {
			String getParam = URLEncodedUtils.format(mGetParam, "UTF-8");
			url.append("?").append(getParam);
		}

		// name-only parameters are appended without '='
		if (mGetNameParam.size() > 0) {
			// A name-only pair formats as key= with an empty value, and stripping every = leaves
			// the bare name: adding flag and debug gives flag&debug.
			String getName = URLEncodedUtils.format(mGetNameParam, "UTF-8")
					.replace("=", "");
			// The constructor always adds key/value parameters, so this ? branch runs only if
			// mGetParam has been emptied from outside.
			if (mGetParam.size() == 0) {
				url.append("?").append(getName);
			} else {
				url.append("&").append(getName);
			}
		}
		Logger.i(TAG, "get url = " + url.toString());
		return url.toString();
	}

	// ---------------------------------------------------------------------------
	// POST param.
	// ---------------------------------------------------------------------------
	public void addPostParameter(String key, String value) {
		mPostParam.add(new BasicNameValuePair(key, value));
	}

	/**
	 * Get parameters.
	 * 
	 * @param key
	 *            Key.
	 * @return Value or null if cannot find parameter.
	 */
	public String getPostParameter(String key) {
		// Returns the first match; later entries with the same key are never seen.
		for (NameValuePair param : mPostParam) {
			if (param.getName().equals(key))
				return param.getValue();
		}
		return null;
	}

	public List<NameValuePair> getParameter() {
		return mPostParam;
	}

	public void setPage(int page) {
		addGetParameter("pn", String.valueOf(page));
	}

	public void setPageNum(int num) {
		addGetParameter("rn", String.valueOf(num));
	}

	public void setTemplateId(int templateId) {
	}

	public void setCategoryType(String type) {
		addGetParameter("type", type);
	}

	public void setCategoryId(int categoryId) {
		// Shares the id key with setStratetyId.
		addGetParameter("id", String.valueOf(categoryId));
	}

	public void setSearchword(String word) {
		// Spaces are removed, not encoded, so "a b" is sent as ab; a null word adds nothing.
		if (word != null)
			addGetParameter("keyword", word.replace(" ", ""));
	}

	public void setTipsword(String word) {
		if (word != null)
			addGetParameter("word", word.replace(" ", ""));
	}

	public void setStratetyId(int id) {
		addGetParameter("id", String.valueOf(id));
	}

	public void setScreenDensity(float densty) {
		addGetParameter("density", String.valueOf(densty));
	}

	public void setAction(int action) {
		addGetParameter("action", String.valueOf(action));
	}

	public void SetDelCollectionId(int collectionid) {
		addGetParameter("c_ids", String.valueOf(collectionid));
	}

	// ---------------------------------------------------------------------------
	// GET param.
	// ---------------------------------------------------------------------------
	public void addGetParameter(String key) {
		// Stored with a null value and rendered by getUrl as a bare name with no =.
		mGetNameParam.add(new BasicNameValuePair(key, null));
	}

	public void addGetParameter(String key, String value) {
		// Appends without replacing, so the same key can appear more than once in the URL.
		mGetParam.add(new BasicNameValuePair(key, value));
	}

	public String getGetParameter(String key) {
		// First match wins, as in getPostParameter.
		for (NameValuePair i : mGetParam) {
			if (i.getName().equals(key))
				return i.getValue();
		}
		return null;
	}
}
