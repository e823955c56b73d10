/*
 * Serializable wrapper that pairs an id, an action code and the mPn value with a public list of
 * Message items.
 */
package com.calvilor.gamecenter.model;

import java.io.Serializable;
import java.util.ArrayList;

public class MessageList implements Serializable {
	private static final long serialVersionUID = -3833732132505927618L;
	private int mId;
	private int mAction;
	private int mPn;
	/**
	 * Not initialized in this class, so it stays null until a caller assigns a list.
	 */
	public ArrayList<Message> mMessageList;
	
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		this.mId = id;
	}
	public int getAction() {
		return mAction;
	}
	public void setAction(int action) {
		this.mAction = action;
	}
	public int getPn() {
		return mPn;
	}
	public void setPn(int pn) {
		this.mPn = pn;
	}
}
