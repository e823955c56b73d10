package com.calvilor.gamecenter.model;

import java.util.ArrayList;

/**
 * One page of a font list; a topic list also has a header image and a brief.
 */
public class AppList {
	public ArrayList<AppItemInfo> mApps = new ArrayList<AppItemInfo>();
	public boolean haveMoreItems;
	private String mImgUrl;
	private String mEditorComment;

	public String getImgUrl() {
		return mImgUrl;
	}

	public void setImgUrl(String imgUrl) {
		mImgUrl = imgUrl;
	}

	public String getEditorComment() {
		return mEditorComment;
	}

	public void setEditorComment(String editorComment) {
		mEditorComment = editorComment;
	}
}
