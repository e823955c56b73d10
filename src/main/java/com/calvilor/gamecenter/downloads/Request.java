package com.calvilor.gamecenter.downloads;

import android.net.Uri;

/**
 * What to download, handed to DownloadMgrImpl.enqueue (the shape of the framework's DownloadManager.Request).
 */
public class Request {
    /** Allowed over a mobile network. */
    public static final int NETWORK_MOBILE = 1 << 0;
    /** Allowed over Wi-Fi; set alone it means "Wi-Fi only". */
    public static final int NETWORK_WIFI = 1 << 1;

    private final Uri mUri;
    /** 0: any network. */
    private int mAllowedNetworkTypes = 0;
    private boolean mShowRunningNotification = true;

    public Request(Uri uri) {
        mUri = uri;
    }

    public Request setAllowedNetworkTypes(int flags) {
        mAllowedNetworkTypes = flags;
        return this;
    }

    public Request setShowRunningNotification(boolean show) {
        mShowRunningNotification = show;
        return this;
    }

    Uri getUri() {
        return mUri;
    }

    int getAllowedNetworkTypes() {
        return mAllowedNetworkTypes;
    }

    boolean isShowRunningNotification() {
        return mShowRunningNotification;
    }
}
