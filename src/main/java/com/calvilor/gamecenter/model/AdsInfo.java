package com.calvilor.gamecenter.model;

import java.util.Arrays;

/**
 * An ad (banner, pop ad, home grid ad). mType: font / url / board / category / app / intent.
 */
public class AdsInfo implements Cloneable {
	public String mType;
	public String mData;
	public String mDocId;
	public String mSname;
	public String mTitle;
	public String mIconUrl;
	public String mImgUrl;
	public String mCateName;
	public String mPackageName;
	public String mDownloadUrl;
	public String versionName;
	public String mBreif;
	public int mPosition; // 1 top banner, 2 bottom banner, 3 second top banner
	public int mShowPosition; // set by the client when laying out, not part of the ad
	public int versionCode;
	public long mChannelId;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	private Object[] content() {
		return new Object[] { mType, mData, mDocId, mSname, mTitle, mIconUrl, mImgUrl, mCateName,
				mPackageName, mDownloadUrl, versionName, mBreif, mPosition, versionCode, mChannelId };
	}

	@Override
	public boolean equals(Object o) {
		return o == this || (o instanceof AdsInfo && Arrays.equals(content(), ((AdsInfo) o).content()));
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(content());
	}

	@Override
	public String toString() {
		return mType + ":" + mDocId + ":" + mSname + "@" + mPosition;
	}
}
