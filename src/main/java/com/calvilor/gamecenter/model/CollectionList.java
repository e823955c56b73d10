package com.calvilor.gamecenter.model;

import java.util.ArrayList;

/**
 * The answer to a collection request; the server echoes the action (1 get, 2 add, 3 delete).
 */
public class CollectionList {
	private int mAction;
	public ArrayList<FavorCollection> mFavorCollections = new ArrayList<FavorCollection>();

	public int getAction() {
		return mAction;
	}

	public void setAction(int action) {
		mAction = action;
	}
}
