/*
 * A serializable holder for one message: numeric type and read-state codes as constants, plus id,
 * type, title, content, state, target content, creation time and icon URL, each with a plain
 * getter and setter. isServerMessage sorts a type code by excluding the two client-side kinds.
 */
package com.calvilor.gamecenter.model;

import java.io.Serializable;

public class Message implements Serializable {
	/**
	 * Type codes stored in mMsgType; the setter takes any Integer, so nothing ties the field to
	 * this set.
	 */
	public static final int MESSAGE_TYPE_INVALID = -2;
	public static final int MESSAGE_TYPE_LOCAL = -1;
	public static final int MESSAGE_TYPE_TEXT = 0;
	public static final int MESSAGE_TYPE_GAMEINFO = 1;
	public static final int MESSAGE_TYPE_BOARD = 2;
	public static final int MESSAGE_TYPE_URL = 3;
	public static final int MESSAGE_TYPE_STRATEGY = 4;
	public static final int MESSAGE_TYPE_WEBVIEW = 5;// some servers' msg need
														// to display in
														// webview
	public static final int MESSAGE_TYPE_GUIDE = 6; // client local saved msg

	/**
	 * Read-state codes for mMsgState, which the setter does not check either.
	 */
	public static final int MESSAGE_STATE_UNREAD = 1;
	public static final int MESSAGE_STATE_READ = 2;

	/**
	 * Fields are boxed, so any never set stays null rather than zero.
	 */
	private Integer mMsgId; // 消息的ID
	private Integer mMsgType; // 消息的类型
	private String mMsgTitle; // 消息的标题
	private String mMsgContent; // 消息的内容
	private Integer mMsgState; // 消息的状态,已读or未读
	private String mMsgTargetContent; // 目的内容，根据消息类型，表示一次跳转的目的
										// content，可能是某一个应用描述、活动、资讯、专题列表等
	private String mMsgCreateTime; // 消息的创建时间
	private String mMsgIconUrl; // 消息图标的Url

	public String getmMsgIconUrl() {
		return mMsgIconUrl;
	}

	public void setmMsgIconUrl(String mMsgIconUrl) {
		this.mMsgIconUrl = mMsgIconUrl;
	}

	public Integer getmMsgId() {
		return mMsgId;
	}

	public void setmMsgId(Integer mMsgId) {
		this.mMsgId = mMsgId;
	}

	public Integer getmMsgType() {
		return mMsgType;
	}

	public void setmMsgType(Integer mMsgType) {
		this.mMsgType = mMsgType;
	}

	public String getmMsgTitle() {
		return mMsgTitle;
	}

	public void setmMsgTitle(String mMsgTitle) {
		this.mMsgTitle = mMsgTitle;
	}

	public String getmMsgContent() {
		return mMsgContent;
	}

	public void setmMsgContent(String mMsgContent) {
		this.mMsgContent = mMsgContent;
	}

	public Integer getmMsgState() {
		return mMsgState;
	}

	public void setmMsgState(Integer mMsgState) {
		this.mMsgState = mMsgState;
	}

	public String getmMsgTargetContent() {
		return mMsgTargetContent;
	}

	public void setmMsgTargetContent(String mMsgTargetContent) {
		this.mMsgTargetContent = mMsgTargetContent;
	}

	public String getmMsgCreateTime() {
		return mMsgCreateTime;
	}

	public void setmMsgCreateTime(String mMsgCreateTime) {
		this.mMsgCreateTime = mMsgCreateTime;
	}
	
	/**
	 * Returns true for every code except LOCAL (-1) and GUIDE (6), so INVALID (-2) and unknown
	 * codes count as server messages; e.g. 3 gives true, 6 gives false. Passing a null
	 * getmMsgType() result throws NullPointerException on unboxing.
	 */
	public static boolean isServerMessage(int type) {
		if (type != MESSAGE_TYPE_LOCAL && type != MESSAGE_TYPE_GUIDE) {
			return true;
		}
		return false;
	}
}
