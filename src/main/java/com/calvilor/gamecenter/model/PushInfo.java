/*
 * Carries a push payload as a document id string and a message string, with bean accessors and a
 * dump() that logs both between marker lines at debug level.
 */
package com.calvilor.gamecenter.model;

import com.calvilor.gamecenter.utils.Logger;

public class PushInfo {
	private static final String TAG = "PushInfo";
	
	private String mDocid;
	private String mMsg;
	
	public void dump() {
		Logger.d(TAG, "++++++++++++++++++PushInfo++++++++++++++++++++");
		Logger.d(TAG, "mDocid: " + mDocid);
		Logger.d(TAG, "mMsg: " + mMsg);
		Logger.d(TAG, "++++++++++++++++++PushInfo++++++++++++++++++++");
	}
	
	public void setDocid(String docid) {
		this.mDocid = docid;
	}
	
	public String getDocid() {
		return this.mDocid;
	}
	
	public void setMsg(String msg) {
		this.mMsg = msg;
	}
	
	public String getMsg() {
		return this.mMsg;
	}
}
