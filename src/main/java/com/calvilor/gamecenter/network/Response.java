/*
 * Holds one parsed API reply: the raw text, a list of parsed data items, a result code, and the
 * request type and task id that link it back. parse decodes the bytes as UTF-8 and hands the
 * object to JSONParser.parseResponse, letting its exceptions reach HttpTask. build_failed makes an
 * empty response with result 10000.
 */
package com.calvilor.gamecenter.network;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Response {
	private int mTaskId; // 对于的vtask
	private int mRequestType; // request 类型
	private ArrayList<Object> mDataList;
	private String mRawContent;
	public String mCacheDir = null;

	/**
	 * Default when nothing sets it; HttpTask statistics treat anything but 0 as failure.
	 */
	private int mResult = 1000;
	public boolean mIsJsonValid = true;

	public Response(int rt) {
		mDataList = new ArrayList<Object>();
		mRawContent = null;
		mRequestType = rt;
	}

	public int getTaskId() {
		return mTaskId;
	}

	public void setTaskId(int taskId) {
		mTaskId = taskId;
	}

	public static Response build_failed(Request req) {
		Response r = new Response(req.mRequestType);
		r.setResult(10000);
		return r;
	}

	public static Response parse(byte[] data, Request req) throws Exception {
		Response r = new Response(req.mRequestType);
		try {
			r.setRawContent(new String(data, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		JSONParser.parseResponse(r);
		return r;
	}

	public void setRawContent(String rawContent) {
		mRawContent = rawContent;
	}

	public String getRawContent() {
		return mRawContent;
	}

	public void setResult(int result) {
		mResult = result;
	}

	public int getResult() {
		return mResult;
	}

	public int getRequestType() {
		return mRequestType;
	}

	public void add_data(Object obj) {
		mDataList.add(obj);
	}

	public ArrayList<Object> get_data() {
		return mDataList;
	}
}
