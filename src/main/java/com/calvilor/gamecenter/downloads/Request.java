package com.calvilor.gamecenter.downloads;

import android.net.Uri;

/**
 * What to download, handed to DownloadMgrImpl.enqueue (the shape of the framework's DownloadManager.Request).
 */
public class Request {
    /** Wi-Fi only. */
    public static final int NETWORK_WIFI = 1 << 1;

    private final Uri mUri;
    /** 0: any network. */
    private int mAllowedNetworkTypes = 0;

    public Request(Uri uri) {
        mUri = uri;
    }

    public Request setAllowedNetworkTypes(int flags) {
        mAllowedNetworkTypes = flags;
        return this;
    }

    /** Nothing reads it: GameCenterService picks the downloads that get a notification. */
    public Request setShowRunningNotification(boolean show) {
        return this;
    }

    Uri getUri() {
        return mUri;
    }

    int getAllowedNetworkTypes() {
        return mAllowedNetworkTypes;
    }
}
