/*
 * Serializable splash record with an int state and an image URL, reachable through public fields
 * or accessors.
 */
package com.calvilor.gamecenter.model;

import java.io.Serializable;

public class SplashInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	
	public int mState;
	
	public String mImgUrl;
	
	public int getState() {
		return mState;
	}
	
	public String getImgUrl() {
		return mImgUrl;
	}
	
	public void setState(int state) {
		mState = state;
	}
	
	public void setImgUrl(String imgUrl) {
		mImgUrl = imgUrl;
	}
	
	/**
	 * Made public so callers can copy the object; Object.clone makes a shallow copy, which is
	 * enough because the fields are an int and an immutable String.
	 */
	public Object clone() throws CloneNotSupportedException {  
	    return super.clone();  
	}
}
