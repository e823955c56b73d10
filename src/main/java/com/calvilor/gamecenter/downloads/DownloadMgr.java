package com.calvilor.gamecenter.downloads;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;

/**
 * The app's download manager: font packages, the self-update APK and the root tool are fetched through it.
 * Listeners are called on the main thread with a snapshot of the download.
 */
public interface DownloadMgr {

    /** One download as the callers see it: a snapshot, changing it does not change the download. */
    class Download {

        public enum DownloadState {
            WAITING, DOWNLOADING, PAUSE, CANCEL, FAILED, FINISH, UNKNOWN
        }

        public long mId;
        public DownloadState mState = DownloadState.UNKNOWN;
        public BaseAppListAdapter.RankAppInfo mRankAppInfo;
        /** Full path of the downloaded file, null until the transfer has picked it. */
        public String mDownloadFileName;
        /** Total bytes, -1 while unknown. */
        public long mFileLength;
        public long mCurrentLength;
        public long mStartTime;
        /** One of the Downloads.Impl.STATUS_* codes, or the HTTP code of a refused request. */
        public int mStatus;
        /** Request.NETWORK_* flags; 0 means any network. */
        public int mAllowedNetworkTypes;

        public Download() {
        }

        public long getId() {
            return mId;
        }

        public DownloadState getState() {
            return mState;
        }

        public String getDownloadFileName() {
            return mDownloadFileName;
        }

        public long getCurrentLength() {
            return mCurrentLength;
        }

        public long getFileLength() {
            return mFileLength;
        }
    }

    interface OnProgressChangeListener {
        void onProgressChanged(long downloadId, int percentage);
    }

    interface OnStateChangeListener {
        void onStateChanged(long downloadId, Download download);
    }
}
