/*
 * Carries the transport outcome code and the raw response bytes of one server request. The status
 * starts as HTTP_STATUS_UNKNOWN until set, and isPostResponseValid is the combined check callers
 * can use.
 */
package com.baidu.yi.sdk.ubc.bean;

/**
 * raw response from the server, usually in xml format, need to be parsed to furthermost data
 *
 */
public class RawResponse {

	/**
	 * These are module-local result codes, not HTTP status codes: success is 0, and the failures
	 * use 257–261.
	 */
	public final static int HTTP_STATUS_OK = 0;
	public final static int HTTP_STATUS_UNKNOWN = 511;
	public final static int HTTP_STATUS_URL_ERROR = 257;
	public final static int HTTP_STATUS_CONNECTION_FAILURE = 258;
	public final static int HTTP_STATUS_PROTOCOL_ERROR = 259;
	public final static int HTTP_STATUS_IO_ERROR = 260;
	public final static int HTTP_STATUS_GZIP_ERROR = 261;

	private int mHttpStatus = HTTP_STATUS_UNKNOWN;
    private byte [] mRawXml = null;


    public RawResponse() {

    }

	public RawResponse(int status) {
	    mHttpStatus = status;
    }

	public int getStatus() {
	    return mHttpStatus;
    }

	public void setStatus(int status) {
	    mHttpStatus = status;
    }

	public byte [] getRespXml() {
	    return mRawXml;
    }

	/**
	 * The array reference is stored as given, so later changes by the caller show through.
	 */
	public void setRespXml(byte [] xml) {
	    mRawXml = xml;
    }

	/**
	 * Returns true only for a non-null response whose status is HTTP_STATUS_OK and whose bytes are
	 * non-null; an empty array still counts as valid.
	 */
	public static boolean isPostResponseValid(RawResponse rawResp) {
	    boolean valid = false;
	    if (rawResp != null) {
	        int status = rawResp.getStatus();
	        if (status == RawResponse.HTTP_STATUS_OK) {
	            if (rawResp.getRespXml() != null) {
	                valid = true;
	            }
	        }
	    }
	    return valid;
	}
}
