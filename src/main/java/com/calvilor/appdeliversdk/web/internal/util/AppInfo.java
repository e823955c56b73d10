package com.calvilor.appdeliversdk.web.internal.util;

/**
 * A delivery app as DownloadUtil keeps its download and StatisticUtil reports it: the app (name, package,
 * version, source id) and where it was shown (view type and position, position in the list, activity id).
 */
public class AppInfo {
	public String mAppName;
	public String mPkg;
	public int mVersionCode;
	public String mYiSourceId;
	public int mViewType;
	public int mViewPos;
	public int mAppPos;
	public String mActivityId;
	public long mDownloadId;
}
