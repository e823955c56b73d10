package com.calvilor.gamecenter.model;

import android.graphics.Bitmap;

/**
 * A favourite. mCollectionId is the server's id, -1 until reported.
 */
public class FavorCollection {
	private int mCollectionId;
	private String mCollectionType; // "game"
	private String mCollectionTitle;
	private String mCollectionIconUrl;
	private String mCollectionContentId; // docid
	private int mCollectionStrategy;
	private Bitmap mCollectionIcon;

	public int getmCollectionId() {
		return mCollectionId;
	}

	public void setmCollectionId(int id) {
		mCollectionId = id;
	}

	public String getmCollectionType() {
		return mCollectionType;
	}

	public void setmCollectionType(String type) {
		mCollectionType = type;
	}

	public String getmCollectionTitle() {
		return mCollectionTitle;
	}

	public void setmCollectionTitle(String title) {
		mCollectionTitle = title;
	}

	public String getmCollectionIconUrl() {
		return mCollectionIconUrl;
	}

	public void setmCollectionIconUrl(String iconUrl) {
		mCollectionIconUrl = iconUrl;
	}

	public String getmCollectionContentId() {
		return mCollectionContentId;
	}

	public void setmCollectionContentId(String contentId) {
		mCollectionContentId = contentId;
	}

	public int getmCollectionStrategy() {
		return mCollectionStrategy;
	}

	public void setmCollectionStrategy(int strategy) {
		mCollectionStrategy = strategy;
	}

	public Bitmap getmCollectionIcon() {
		return mCollectionIcon;
	}

	public void setmCollectionIcon(Bitmap icon) {
		mCollectionIcon = icon;
	}
}
