/*
 * Holds the detail record for one game as public mutable fields, and dump() writes most of them to
 * the debug log. The two lists start empty rather than null, so strategy entries and recommended
 * items can be appended without a null check. The scalar strings start null and the numbers start
 * at zero until something assigns them.
 */
package com.calvilor.gamecenter.model;

import com.calvilor.gamecenter.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class GameDetailInfo {
	private static final String TAG = "GameDetailInfo";

	public GameDetailInfo() {
	}

	public String mSname = null;	
	public String mCateName = null;
	public int mCateId = 0;
	public String mDocId;
	public int mMinSdcVersion = 0;
	public String mType = null;
	public String mDownloadUrl = null;
	public String mUpdateDate = null;
	public String mLanguage = null;
	public int mPackageSize = 0;
	public String mIconUrl = null;
	public int mVersionCode = 0;
	public String mVersionName = null;
	public String mPackageName = null;
	public String mDownloadTimes = null;
	public int mScore = 0;
	public String mDescription = null;
	public String mScreenShotsUrl = null;
	public String mSize = null;
	public long mChannelId;
	public String mBrief = null;
	public String mTags = null;
	public String mShortUrl = null;
	public String mGamePermission = null;
	public boolean mHasStrategy;
	/**
	 * Each entry is a GameStrategyInfo that carries an id, a title and a position.
	 */
	public List<GameStrategyInfo> mStrategyList = new ArrayList<GameStrategyInfo>();
	public List<AppItemInfo> mRecGamesList = new ArrayList<AppItemInfo>();

	/**
	 * Logs one field per line between separator lines. mChannelId, mHasStrategy and mStrategyList
	 * are not printed. mRecGamesList is printed through the list's toString, so its output depends
	 * on how AppItemInfo renders itself.
	 */
	public void dump() {
		Logger.d(TAG, "++++++++++++++++++++++++++++++++++++");
		Logger.d(TAG, "mSname: " + mSname);
		Logger.d(TAG, "mCateName: " + mCateName);
		Logger.d(TAG, "mCateId: " + mCateId);
		Logger.d(TAG, "mDocId: " + mDocId);
		Logger.d(TAG, "mMinSdcVersion: " + mMinSdcVersion);
		Logger.d(TAG, "mType: " + mType);
		Logger.d(TAG, "mDownloadUrl: " + mDownloadUrl);
		Logger.d(TAG, "mUpdateDate: " + mUpdateDate);
		Logger.d(TAG, "mLanguage" + mLanguage);
		Logger.d(TAG, "mPackageSize: " + mPackageSize);
		Logger.d(TAG, "mIconUrl: " + mIconUrl);
		Logger.d(TAG, "mVersionCode: " + mVersionCode);
		Logger.d(TAG, "mVersionName: " + mVersionName);
		Logger.d(TAG, "mPackageName: " + mPackageName);
		Logger.d(TAG, "mDownloadTimes: " + mDownloadTimes);
		Logger.d(TAG, "mScore: " + mScore);
		Logger.d(TAG, "mDescription: " + mDescription);
		Logger.d(TAG, "mScreenShotsUrl: " + mScreenShotsUrl);
		Logger.d(TAG, "mSize: " + mSize);
		Logger.d(TAG, "mBrief: " + mBrief);
		Logger.d(TAG, "mTags: " + mTags);
		Logger.d(TAG, "mShortUrl: " + mShortUrl);
		Logger.d(TAG, "mGamePermission: " + mGamePermission);
		Logger.d(TAG, "mRecGamesList: " + mRecGamesList);
		Logger.d(TAG, "++++++++++++++++++++++++++++++++++++");
	}
}
