/*
 * Keeps a cached display state for each package name and version pair, from which getStateDes
 * derives an action label. A state is worked out by asking PackageManager whether that version or
 * a higher one is installed and, if not, by finding the package in the download manager's list and
 * converting its download state. getState reads the cache and computes a state only on a miss.
 * updateState, appInstalledOrUninstalled, updateStateAsCancel, appInstalling and initFromDownloads
 * overwrite entries when something changes. One instance, built from the application context, is
 * shared through getInstance.
 */
package com.calvilor.gamecenter.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.alrorio.fontcon.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppStateManager {
    /**
     * Codes stored as values in mState. The numbering does not follow a download's progress
     * (downloading is 1, upgrade is 2), so compare against the constants rather than numeric
     * ranges.
     */
    public static final int STATE_INTALLED_OPEN = 0;
    public static final int STATE_INTALLED_UPGRADE = 2;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_NOT_DOWNLOADED = 3;
    public static final int STATE_PAUSING = 4;
    public static final int STATE_DOWNLOAD_SUCCESS = 5;
    public static final int STATE_DOWNLOAD_FAIL = 6;
    public static final int STATE_INSTALLING = 7;

    private static AppStateManager mInstance;
    /**
     * Cache keyed by package name plus version, so one package can hold several entries, one per
     * version asked about. Entries are only overwritten, never removed.
     */
    private Map<AppInfo, Integer> mState = new HashMap<AppInfo, Integer>();

    private Context mCtx;
    private DownloadMgrImpl mDownloadMgr;
    private PackageManager mPacakgeManager;

    private static final String TAG = "AppStateManager";

    public static class AppInfo{

        public AppInfo(String pkgName, int versionCode) {
            mPkgName = pkgName;
            mVersionCode = versionCode;
        }

        public String mPkgName;
        public int mVersionCode;

        @Override
        public boolean equals(Object obj) {
            if (mPkgName == null) {
                return super.equals(obj);
            }
            AppInfo appInfo = (AppInfo) obj;
            boolean ret = mPkgName.equals(appInfo.mPkgName) && (mVersionCode == appInfo.mVersionCode);
            return ret;
        }

        @Override
        public int hashCode() {
            if (mPkgName == null) {
                return super.hashCode();
            }

            // Hashes the concatenated text: "com.a" with 12 hashes "com.a12". The pair ("com.a1",
            // 2) gives the same text and bucket, but equals still tells the two apart.
            return (mPkgName + mVersionCode).hashCode();
        }
    }
    private AppStateManager(Context ctx) {
        // Holds the application context, which lives for the whole process, instead of the
        // caller's context. It also supplies the PackageManager and the download manager instance.
        mCtx = ctx.getApplicationContext();
        mPacakgeManager = mCtx.getPackageManager();
        mDownloadMgr = DownloadMgrImpl.getInstance(mCtx);
    }

    /**
     * Lazily creates the single instance under the class lock; the ctx passed on any later call is
     * ignored.
     */
    public synchronized static AppStateManager getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new AppStateManager(ctx);
        }

        return mInstance;
    }

    /**
     * Returns the installed package only when its versionCode is at least the requested one. With
     * 12 installed, a request for 10 gives the info; a request for 15 gives null, as does a
     * package that is not installed.
     */
    private PackageInfo equalOrHigherVerAppInstalled(AppInfo appInfo) {
        PackageInfo pkgInfo = getPkgInstalledInfo(appInfo.mPkgName);
        if (pkgInfo == null) {
            return null;
        }

        return pkgInfo.versionCode >= appInfo.mVersionCode ? pkgInfo : null;
    }

    private PackageInfo getPkgInstalledInfo(String pkgName) {
        PackageInfo pkgInfo = null;

        try {
            // Flags 0 asks for basic package info. An unknown package raises
            // NameNotFoundException, which becomes a null result.
            pkgInfo = mPacakgeManager.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // do noting
        }

        return pkgInfo;
    }

    // try to identify the install state of an appInfo, wether or not it is in the downloads or installed
    private int queryAppInfoState(AppInfo appInfo) {
        // Always stores its result in mState before returning it. An installed equal or higher
        // version takes precedence over any download; otherwise the download list decides.
        PackageInfo localPkg = equalOrHigherVerAppInstalled(appInfo);
        if (localPkg == null) {
            ArrayList<DownloadMgr.Download> downloadList = (ArrayList<DownloadMgr.Download>) mDownloadMgr.getAllDownloads();
            boolean finded = false;
            for (DownloadMgr.Download iter : downloadList) {
                // Skips downloads with no mRankAppInfo and those whose isGameCenterItSelf returns
                // true.
                if (iter.mRankAppInfo != null
                        && !iter.mRankAppInfo.isGameCenterItSelf()) {
                    String pkg = iter.mRankAppInfo.packageName;
                    if (pkg.equals(appInfo.mPkgName)) {
                        finded = true;
                        // if the state is pause and the download version is lower,
                        // it is deemed to not downloaded and download the new
                        // version instead.
                        if (iter.mRankAppInfo.versionCode >= appInfo.mVersionCode) {
                            mState.put(appInfo, dlStateToAppState(iter.getState()));
                        } else {
                            mState.put(appInfo, STATE_NOT_DOWNLOADED);
                        }
                        // Only the first download with a matching package name is considered, even
                        // if the list holds others for that package.
                        break;
                    }
                }
            }

            if (!finded) {
                mState.put(appInfo, STATE_NOT_DOWNLOADED);
            }

            return mState.get(appInfo);
        } else {
            mState.put(appInfo, STATE_INTALLED_OPEN);
            return mState.get(appInfo);
        }
    }

    /**
     * For an installed package, refreshes the entry for the installed version, which the query
     * finds installed and marks STATE_INTALLED_OPEN; entries for other versions keep their old
     * state. When the package is absent, every cached version of it is reset to
     * STATE_NOT_DOWNLOADED without consulting the downloads.
     */
    public void appInstalledOrUninstalled(String pkgName) {
        PackageInfo pkgInfo = getPkgInstalledInfo(pkgName);
        if (pkgInfo != null) {
            AppInfo tmpAppInfo = new AppInfo(pkgName, pkgInfo.versionCode);
            queryAppInfoState(tmpAppInfo);
        } else {
            for (Map.Entry<AppInfo, Integer> iter : mState.entrySet()) {
                String entryPkgName = iter.getKey().mPkgName;
                if (entryPkgName.equals(pkgName)) {
                    // Replacing the value of a key already in a HashMap is not a structural
                    // change, so this put inside the entrySet loop does not trigger
                    // ConcurrentModificationException.
                    mState.put(iter.getKey(), STATE_NOT_DOWNLOADED);
                }
            }
        }
    }

    public void updateState(String pkgName, int versionCode) {
        Logger.d(TAG, "updateState, pkg = " + pkgName);

        AppInfo appInfo = new AppInfo(pkgName, versionCode);
        queryAppInfoState(appInfo);
    }

    public void updateStateAsCancel() {
        // The unmodifiable map is a read-only view over mState, not a copy. The loop still works
        // because queryAppInfoState only puts keys that are already present, so only values change
        // in place.
        Map<AppInfo, Integer> preState = Collections.unmodifiableMap(mState);
        Iterator<Map.Entry<AppInfo, Integer>> iter = preState.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<AppInfo, Integer> item = iter.next();
            int appState = item.getValue();
            // Only download-related states are rechecked. Installed, installing and not-downloaded
            // entries stay as they are.
            if (appState == STATE_DOWNLOADING ||
                    appState == STATE_DOWNLOAD_FAIL ||
                    appState == STATE_DOWNLOAD_SUCCESS ||
                    appState == STATE_PAUSING) {
                queryAppInfoState(item.getKey());
            }
        }
    }

    /**
     * A cache hit is returned as stored, without checking PackageManager or the downloads again. A
     * miss is computed and cached by queryAppInfoState.
     */
    public int getState(String pkgName, int versionCode) {
        int state;
        AppInfo appInfo = new AppInfo(pkgName, versionCode);

        if (mState.containsKey(appInfo)) {
            state = mState.get(appInfo);
        } else {
            state = queryAppInfoState(appInfo);
        }

        Logger.d(TAG, "getState, pkg = " + pkgName + ", versionCode = " +versionCode + ", return : " + state);

        return state;
    }

    public void appInstalling(String pkgName, int versionCode) {
        AppInfo appInfo = new AppInfo(pkgName, versionCode);
        // Set directly rather than queried, so the entry stays STATE_INSTALLING until an update
        // call overwrites this key. The getState call in the log then hits the cache and reports
        // 7.
        mState.put(appInfo, STATE_INSTALLING);
        Logger.d(TAG, "appInstalling, pkg = "+pkgName+ ", versionCode = " +versionCode
                + "state = "+getState(pkgName, versionCode));
    }

    /**
     * PAUSE and WAITING both map to STATE_PAUSING. CANCEL and any unlisted state map to
     * STATE_NOT_DOWNLOADED; the unlisted case also logs a warning.
     */
    private int dlStateToAppState(DownloadMgr.Download.DownloadState dlState) {
        int finalState;
        switch (dlState) {
            case PAUSE:
            case WAITING:
                finalState = STATE_PAUSING;
                break;
            case DOWNLOADING:
                finalState = STATE_DOWNLOADING;
                break;
            case FAILED:
                finalState = STATE_DOWNLOAD_FAIL;
                break;
            case CANCEL:
                finalState = STATE_NOT_DOWNLOADED;
                break;
            case FINISH:
                finalState = STATE_DOWNLOAD_SUCCESS;
                break;
            default:
                Logger.w(TAG, "Unkown download state:"+dlState);
                finalState = STATE_NOT_DOWNLOADED;
        }
        return finalState;
    }

    /**
     * Seeds the cache from every download in the list, skipping the same entries that
     * queryAppInfoState skips. When several downloads produce the same key, the later one
     * overwrites the earlier.
     */
    public void initFromDownloads() {
        ArrayList<DownloadMgr.Download> downloadList = (ArrayList<DownloadMgr.Download>) mDownloadMgr.getAllDownloads();
        for (DownloadMgr.Download iter : downloadList) {
            if (iter.mRankAppInfo != null
                    && !iter.mRankAppInfo.isGameCenterItSelf()) {
                String pkg = iter.mRankAppInfo.packageName;
                PackageInfo localPkg = equalOrHigherVerAppInstalled(new AppInfo(pkg,
                        iter.mRankAppInfo.versionCode));
                if (localPkg != null) {
                    // Keyed by the installed version, not the download's. A download of version 10
                    // with version 12 installed stores (pkg, 12) as open, so a later getState(pkg,
                    // 10) misses and is computed afresh.
                    AppInfo appInfo = new AppInfo(pkg, localPkg.versionCode);
                    mState.put(appInfo, STATE_INTALLED_OPEN);
                } else {
                    // not installed, like during downloading or download
                    // finished, download failed, etc.
                    DownloadMgr.Download.DownloadState dlState = iter.getState();
                    AppInfo appInfo = new AppInfo(pkg, iter.mRankAppInfo.versionCode);
                    int state = dlStateToAppState(dlState);
                    mState.put(appInfo, state);
                }
            }
        }
    }

    /**
     * Returns null for STATE_DOWNLOADING, STATE_NOT_DOWNLOADED, STATE_INSTALLING and any unknown
     * code, so callers must handle a null label. The other states read a string resource through
     * the stored context.
     */
    public String getStateDes(int state) {
        String res = null;
        switch (state) {
            case STATE_INTALLED_OPEN:
                res =  mCtx.getString(R.string.open_app);
                break;
            case STATE_INTALLED_UPGRADE:
                res = mCtx.getString(R.string.action_update);
                break;
            case STATE_DOWNLOADING:
                res = null;
                break;
            case STATE_DOWNLOAD_FAIL:
                res = mCtx.getString(R.string.action_retry);
                break;
            case STATE_DOWNLOAD_SUCCESS:
                res = mCtx.getString(R.string.action_install);
                break;
            case STATE_NOT_DOWNLOADED:

                break;
            case STATE_PAUSING:
                res = mCtx.getString(R.string.action_continue);

                break;

            default:
                ;
        }
        return res;
    }
}
