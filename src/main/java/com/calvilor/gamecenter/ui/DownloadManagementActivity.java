/*
 * Shows the download list, refreshes it on resume, and lets the user leave for the main screen.
 * The list comes from the download manager singleton, minus entries with an empty app name, plus a
 * fixed "restore default font" entry at the top when FontUtils reports one. Package added and
 * removed broadcasts are passed to the adapter so its rows can follow install state. As the
 * TaskListener for its own server requests, it writes package-check and update responses into the
 * LocalGameDBHelper database. Other methods enqueue every stored update after a Wi-Fi-only check
 * and mark those rows as downloading.
 */
package com.calvilor.gamecenter.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.adapter.FontDownloadListAdapter;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.downloads.Request;
import com.calvilor.gamecenter.model.UpdateInfo;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.LocalGameDBHelper;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;

import java.util.ArrayList;

/**
 * The activity passes itself as the listener to TransportOperator, so server responses arrive in
 * taskCompleted; the other TaskListener callbacks do nothing.
 */
public class DownloadManagementActivity extends BaseActivity implements TaskListener {

    private static final String       TAG                 = "DownloadManagementActivity";

    /**
     * Created lazily in initIntentFilter, then unregistered and set to null in onDestroy, so each
     * registration is undone exactly once.
     */
    private IntentReceiver            mReceiver           = null;

    private PackageReceiver           mPackageReceiver    = null;

    /**
     * In taskCompleted, packages the server returns as games are removed from this list; any
     * entries still left are stored as non-games and the list is then cleared.
     */
    private ArrayList<PackageInfo>    mPackagesToCheck    = new ArrayList<PackageInfo>();

    private FontDownloadListAdapter  mAdapter;

    private ListView                  mListView;

    private View                      mEmptyView;

    /**
     * Set from the launching intent; when true, pressing back opens the main activity before this
     * one finishes.
     */
    private boolean                   mIsStartExternal    = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.download_frag_layout);
        setupActionBar();
        // Defaults to false when the intent lacks the extra.
        mIsStartExternal = getIntent().getBooleanExtra("startFromDownloadNotification", false);
        mListView = (ListView) findViewById(R.id.local_game_list);
        mEmptyView = findViewById(R.id.empty);
        ArrayList<DownloadMgr.Download> downloads = getDownloads();
        mAdapter = new FontDownloadListAdapter(this, downloads);
        mListView.setAdapter(mAdapter);
        // The list view shows mEmptyView whenever the adapter has no rows.
        mListView.setEmptyView(mEmptyView);
        mListView.requestFocus();

        TextView recommBtn = (TextView) findViewById(R.id.recomm_text);
        recommBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main activity is started and this one finished, so it does not stay on the
                // back stack behind it.
                startMainActivity();
                finish();
            }
        });
        // Both receivers are registered here and unregistered in onDestroy, so they live exactly
        // as long as the activity.
        initIntentFilter();
    }

    /**
     * Builds the rows for the adapter. Downloads whose RankAppInfo has an empty appName are
     * dropped, while downloads with a null RankAppInfo are kept. Example: three downloads, one
     * with an empty name, and a default font present gives three rows, with the restore entry
     * first.
     */
    private ArrayList<DownloadMgr.Download> getDownloads() {
        // The cast needs getAllDownloads to return an ArrayList, or it throws ClassCastException.
        ArrayList<DownloadMgr.Download> downloadList = (ArrayList<DownloadMgr.Download>) DownloadMgrImpl.getInstance(this).getAllDownloads();
        // Matches are collected and removed after the loop, because removing inside the for-each
        // loop would throw ConcurrentModificationException.
        ArrayList<DownloadMgr.Download> delete = new ArrayList<DownloadMgr.Download>();
        if (downloadList != null) {
            for (DownloadMgr.Download d: downloadList) {
                if (d.mRankAppInfo != null && TextUtils.isEmpty(d.mRankAppInfo.appName)) {
                    delete.add(d);
                }
            }
        }
        downloadList.removeAll(delete);
        if (FontUtils.haveDefaultFont()) {
            // Inserted at index 0 so the restore entry is always the first row.
            downloadList.add(0, getDefaultBackupFont());
        }

        return downloadList;
    }

    /**
     * Builds a synthetic finished download pointing at the default backup font path, using no
     * activity state, which is why it can be static. mId, mDownloadId and versionCode all hold
     * -100, so code that compares any of these ids sees the same value for this entry.
     */
    public static DownloadMgr.Download getDefaultBackupFont() {
        DownloadMgr.Download dl = new DownloadMgr.Download();
        dl.mFileLength = FontUtils.getDefaultFontFileSize();
        dl.mState = DownloadMgr.Download.DownloadState.FINISH;
        dl.mDownloadFileName = FontUtils.DEFAULT_BAK_FONT_PATH;
        dl.mId = -100L;
        BaseAppListAdapter.RankAppInfo info = new BaseAppListAdapter.RankAppInfo();
        info.appName = "恢复默认字体";
        info.mSize = 4629707;
        // packageName holds the same fixed label as appName.
        info.packageName = "恢复默认字体";
        info.versionName = "bak";
        info.versionCode = -100;
        info.mDownloadId = -100L;
        info.mDownloadFileName = FontUtils.DEFAULT_BAK_FONT_PATH;
        info.mIconUrl = FontUtils.FALLBACK_BAK_PATH;
        info.state = 5;
        info.docid = "-1";
        dl.mRankAppInfo = info;
        return dl;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed, mIsStartExternal = " + mIsStartExternal);
        // When started from the download notification, back first launches the main activity, and
        // then super.onBackPressed finishes this one.
        if (mIsStartExternal) {
            startMainActivity();
        }
        super.onBackPressed();
    }

    private void startMainActivity() {
        Intent it = new Intent(this, OldMainActivity.class);
        // Asks the main activity to skip its splash and open tab index 0.
        it.putExtra("com.calvilor.gamecenter.ACTION_EXTRA_SHOW_SPLASH_ACTIVITY", false);
        it.putExtra("com.calvilor.gamecenter.ACTION_EXTRA_MAIN_TAB_INDEX", 0);
        startActivity(it);
    }

    /**
     * If the Wi-Fi-only preference is on and Wi-Fi is not available, asks the user first. The
     * negative button clears the preference and downloads. The positive button only opens Wi-Fi
     * settings and downloads nothing. Otherwise it downloads at once.
     */
    private void checkBeforeDownload() {
        boolean needKeep = Store.getWifiOnly(this); // true：仅wifi下载，false：wifi,手机都可下载
        if (needKeep && !AppUtils.isWifiAvailable(this)) {
            CustomDialog dialog = new CustomDialog.Builder(this).create();
            dialog.setTitle(R.string.prompt_title);
            dialog.setNegativeButton(getResources().getString(R.string.turn_off_wifi_only_and_continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dg, int which) {
                    Store.setWifiOnly(DownloadManagementActivity.this, false);
                    downloadGame();
                }
            });
            dialog.setPositiveButton(getResources().getString(R.string.set_wifi_now), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dg, int which) {
                    dg.dismiss();
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                }
            });
            dialog.setMessage(R.string.download_mobile_notify);
            // Touching outside the dialog does not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            downloadGame();
        }
    }

    /**
     * Needs a network connection, otherwise it only shows a toast. Each stored UpdateInfo is
     * copied into a RankAppInfo and enqueued as a Request for its URL. The matching database row
     * is then marked "UPDATE_INFO_DOWNLOADING", which the type 11 branch of taskCompleted checks
     * to avoid listing it again.
     */
    private void downloadGame() {
        if (AppUtils.isNetworkAvailable(this)) {
            ArrayList<UpdateInfo> updateList = LocalGameDBHelper.instance(DownloadManagementActivity.this).queryAllUpdates();
            BaseAppListAdapter.RankAppInfo appInfo;
            int count = 0;
            for (UpdateInfo info: updateList) {
                appInfo = new BaseAppListAdapter.RankAppInfo();
                appInfo.apkDownloadUrl = info.getUrl();
                appInfo.appName = info.getSname();
                appInfo.versionCode = info.getVerCode();
                appInfo.versionName = info.getVerName();
                appInfo.packageName = info.getPkgName();

                Request request = new Request(Uri.parse(info.getUrl()));
                count++;
                DownloadMgrImpl.getInstance(DownloadManagementActivity.this).enqueue(request, appInfo);
                // appInfo now refers to the database row, not the object that was enqueued; only
                // this row gets the status change.
                appInfo = LocalGameDBHelper.instance(DownloadManagementActivity.this).queryGameByPackageName(info.getPkgName());
                appInfo.mUpdateInfoStatus = "UPDATE_INFO_DOWNLOADING";
                LocalGameDBHelper.instance(DownloadManagementActivity.this).updateByPackageName(info.getPkgName(), appInfo);

            }
            ArrayList<DownloadMgr.Download> downloadList = (ArrayList<DownloadMgr.Download>) DownloadMgrImpl.getInstance(DownloadManagementActivity.this).getAllDownloads();
            // The stored count is the size of the whole download list, not just this batch.
            // Example: with 2 existing downloads and 3 updates enqueued, 5 is stored and 3 is
            // reported to statistics.
            Store.setPackageDownloadCount(DownloadManagementActivity.this, downloadList.size());
            StatisticsUtils.mgrClickUpdateAll(DownloadManagementActivity.this, count);
        } else {
            Toast.makeText(DownloadManagementActivity.this, getResources().getString(R.string.network_unavailable_for_download), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills in a missing version code or name for each stored game from PackageManager and drops
     * games that PackageManager cannot find. If any games remain, it sends a single update
     * request, whose response comes back through taskCompleted.
     */
    @SuppressLint("NewApi")
    private void checkPackageUpdate() {
        ArrayList<BaseAppListAdapter.RankAppInfo> appInfos = new ArrayList<BaseAppListAdapter.RankAppInfo>();
        appInfos.addAll(LocalGameDBHelper.instance(this).queryAllGames());

        PackageManager pm = getPackageManager();
        for (int i = 0; i < appInfos.size(); i++) {
            BaseAppListAdapter.RankAppInfo appInfo = appInfos.get(i);

            if (appInfo.versionCode == 0 || appInfo.versionName == null || appInfo.versionName.isEmpty()) {
                PackageInfo info = null;
                try {
                    info = pm.getPackageInfo(appInfo.packageName, 0);
                } catch (PackageManager.NameNotFoundException e2) {
                    e2.printStackTrace();
                }
                if (info != null) {
                    appInfo.versionCode = info.versionCode;
                    appInfo.versionName = info.versionName;
                } else {
                    // Decrementing i makes the next pass look at the same index, which now holds
                    // the shifted element. Example: in [A,B,C], B is missing at i=1, gets removed,
                    // i becomes 0 and then 1, and C is checked.
                    appInfos.remove(i);
                    i--;
                }
            }
        }
        // No request is sent for an empty list.
        if (appInfos.size() != 0) {
            com.calvilor.gamecenter.network.Request request = JSONParser.composeUpdateReq(this, appInfos);
            TransportOperator.getInstance(this).sendRequest(this, request, null, this, 0);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");

        // Rebuilds the rows from the download manager each time the activity comes to the
        // foreground.
        if (mAdapter != null) {
            ArrayList<DownloadMgr.Download> downloads = getDownloads();
            mAdapter.updateDownloadList(downloads);
            mAdapter.notifyDataSetChanged();
        }
        StatisticsUtils.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticsUtils.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart");

        mListView.invalidate();
    }

    @Override
    public void onDestroy() {
        // Removes the adapter from the manager's progress and state listeners before the activity
        // is torn down.
        DownloadMgrImpl.getInstance(this).unRegisterOnProgressChangeListener(mAdapter);
        DownloadMgrImpl.getInstance(this).unRegisterOnStateChangeListener(mAdapter);
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mPackageReceiver != null) {
            unregisterReceiver(mPackageReceiver);
            mPackageReceiver = null;
        }
        super.onDestroy();
    }

    private void initIntentFilter() {
        if (mReceiver == null) {
            mReceiver = new IntentReceiver();
        }
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.calvilor.gamecenter.ACTION_DOWNLOAD_UPDATE");
        filter.addAction("com.calvilor.gamecenter.CHECK_UPDATE");
        filter.addAction("com.calvilor.gamecenter.ACTION_LOCALGAME_CHECK_COMPLETE");

        registerReceiver(mReceiver, filter);

        if (mPackageReceiver == null) {
            mPackageReceiver = new PackageReceiver();
        }
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        ifilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package added and removed broadcasts carry a "package:" data URI, so the filter must
        // declare that scheme or they will not match.
        ifilter.addDataScheme("package");
        registerReceiver(mPackageReceiver, ifilter);

    }
    @Override
    public void taskStarted(HttpTask task) {
    }

    @Override
    public void taskProgress(HttpTask task, Progress prog) {
    }

    @SuppressLint("NewApi")
    @Override
    public void taskCompleted(HttpTask task, Response obj) {
        Logger.d(TAG, "get package game check response");
        Logger.d(TAG, "type: " + obj.getRequestType());
        // Type 10: the first element of the data is a list of packages the server recognises.
        // Those not yet in the database are inserted as games, those still pending in
        // mPackagesToCheck are inserted as non-games, and if any new games were found an update
        // request follows.
        if (obj.getRequestType() == 10) {
            @SuppressWarnings("unchecked")
            ArrayList<Object> list = obj.get_data();
            Logger.d(TAG, "list.size(): " + list.size());

            // Returns when the response carries no data at all.
            if (list.size() == 0)return;
            @SuppressWarnings("unchecked")
            ArrayList<BaseAppListAdapter.RankAppInfo> responselist = (ArrayList<BaseAppListAdapter.RankAppInfo>) list.get(0);
            if (responselist == null)return;

            ArrayList<BaseAppListAdapter.RankAppInfo> newList = new ArrayList<BaseAppListAdapter.RankAppInfo>();
            ArrayList<String> dbList = LocalGameDBHelper.instance(this).queryPackageName();

            if (dbList != null) {
                for (BaseAppListAdapter.RankAppInfo entry: responselist) {
                    // Only packages missing from the database count as new, so calling this again
                    // with the same response inserts nothing twice.
                    if (!dbList.contains(entry.packageName)) {
                        newList.add(entry);
                        long rowID = LocalGameDBHelper.instance(this).insert(entry, true);
                        Logger.d(TAG, "insert row: " + rowID + ", pkg: " + entry.packageName);
                        removeFromPackageToCheckByPackageName(entry.packageName);
                    }
                }

                for (PackageInfo packageInfo: mPackagesToCheck) {
                    long rowID = LocalGameDBHelper.instance(this).insert(packageInfo.packageName, false); // not a game
                    Logger.d(TAG, "insert row: " + rowID);
                }
                mPackagesToCheck.clear();

                if (newList.size() != 0) {
                    checkPackageUpdate();
                }
            }
        } else if (obj.getRequestType() == 11) {
            @SuppressWarnings("unchecked")
            ArrayList<Object> list = obj.get_data();
            Logger.d(TAG, "list.size(): " + list.size());
            if (list.size() == 0) return;
            @SuppressWarnings("unchecked")
            ArrayList<UpdateInfo> responselist = (ArrayList<UpdateInfo>) list.get(0);
            // A null list counts as 0, so the broadcast can still fire before the null return.
            // Example: stored count 2 and a null list gives 0 ≠ 2, so it broadcasts and returns.
            int i = responselist ==null ? 0: responselist.size();
            if (Store.getPackageUpdateCount(DownloadManagementActivity.this) != i) {
                if (Store.getNotificationRemind(this)) {
                    Intent intent = new Intent("com.calvilor.gamecenter.CHECK_UPDATE");
                    sendBroadcast(intent);
                }
            }
            if (responselist == null) return;
            ArrayList<UpdateInfo> needUpdates = new ArrayList<UpdateInfo>();
            for (UpdateInfo info: responselist) {
                BaseAppListAdapter.RankAppInfo appInfo = LocalGameDBHelper.instance(this).queryGameByPackageName(info.getPkgName());
                // A version is skipped when mUpdateInfoIgnore equals its version code as text.
                // Example: ignore "120" with verCode 120 leaves it out of needUpdates.
                if (appInfo.mUpdateInfo != null && appInfo.mUpdateInfoIgnore != null && !appInfo.mUpdateInfoIgnore.isEmpty()
                    && appInfo.mUpdateInfoIgnore.equals(String.valueOf(info.getVerCode()))) {
                    //该版本缺省不更新，不冒泡提示
                } else {
                    if (appInfo.mUpdateInfoStatus == null
                            || !appInfo.mUpdateInfoStatus.equals("UPDATE_INFO_DOWNLOADING")) {
                        needUpdates.add(info);
                    }
                }
                // Written for every entry, including skipped and downloading ones.
                LocalGameDBHelper.instance(this).updateByPackageName(info.getPkgName(), info);
            }
        }
    }

    /**
     * Removes entries from mPackagesToCheck whose packageName equals the given name, comparing by
     * index.
     */
    private void removeFromPackageToCheckByPackageName(String packageName) {
        for (int i = 0; i < mPackagesToCheck.size(); i++) {
            PackageInfo info = mPackagesToCheck.get(i);
            if (packageName.equals(info.packageName)) {
                mPackagesToCheck.remove(i);
            }
        }
    }

    @Override
    public void taskFailed(HttpTask task, Throwable ex) {
    }

    @Override
    public void taskCancelled(HttpTask task) {
    }

    @Override
    public String getListenName() {
        // Returns null as this listener's name.
        return null;
    }

    /**
     * The download update and check update actions are logged but do nothing else; when the local
     * game check completes, it queries all games from the database.
     */
    class IntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Logger.d(TAG, "receive: " + action);
                if (action.equals("com.calvilor.gamecenter.ACTION_DOWNLOAD_UPDATE")
                    || "com.calvilor.gamecenter.CHECK_UPDATE".equals(action)) {
                } else if ("com.calvilor.gamecenter.ACTION_LOCALGAME_CHECK_COMPLETE".equals(action)) {
                    LocalGameDBHelper.instance(DownloadManagementActivity.this).queryAllGames();
                }
            }
        }
    }

    /**
     * Gets the package name from the scheme-specific part of the data URI, so "package:a.b" gives
     * "a.b", and tells the adapter whether that package was removed or installed.
     */
    public class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Logger.d(TAG, "receive: " + action);

                if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    String packageName = intent.getData().getSchemeSpecificPart();

                    mAdapter.removeUninstalledPackage(packageName);
                } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    String packageName = intent.getData().getSchemeSpecificPart();
                    mAdapter.moveInstalledPackage(packageName);
                }
            }
        }
    }
}
