/*
 * Shows the list of font downloads, with a synthetic "restore default font" entry placed first
 * whenever a default font is available, and keeps that list in step with package installs and
 * removals. onCreateView builds the adapter from getDownloads and registers two broadcast
 * receivers, which onDestroy unregisters along with the adapter's download-manager listeners.
 * onResume rebuilds the list each time the fragment returns to the foreground. As a network
 * TaskListener, taskCompleted handles two request types: type 10 records newly reported games in
 * the local game database and may start checkPackageUpdate, whose request type 11 response writes
 * update info back to that database.
 */
package com.calvilor.gamecenter.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter.RankAppInfo;
import com.calvilor.gamecenter.adapter.FontDownloadListAdapter;
import com.calvilor.gamecenter.downloads.DownloadMgr.Download;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.model.UpdateInfo;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.LocalGameDBHelper;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;

import java.util.ArrayList;

public class DownloadFragment extends Fragment implements TaskListener {

    private static final String TAG = "DownloadFragment";

    private ListView mListView;

    private View mEmptyView;

    private FontDownloadListAdapter mAdapter;

    /**
     * Created lazily in initIntentFilter and set back to null in onDestroy after unregistering, so
     * a null value means the receiver is not registered.
     */
    private IntentReceiver mReceiver = null;

    private PackageReceiver mPackageReceiver = null;

    // for local game update check
    private ArrayList<PackageInfo> mPackagesToCheck = new ArrayList<PackageInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The empty view is handed to the ListView so the placeholder shows by itself whenever the
        // adapter has zero items, including when getDownloads returns an empty list.
        View view = inflater.inflate(R.layout.download_frag_layout, container, false);
        mListView = (ListView)view.findViewById(R.id.local_game_list);
        mEmptyView = view.findViewById(R.id.empty);
        ArrayList<Download> downloads = getDownloads();
        mAdapter = new FontDownloadListAdapter(getActivity(), downloads);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mEmptyView);
        mListView.requestFocus();
        TextView recommBtn = (TextView)view.findViewById(R.id.recomm_text);
        // The recommendation link opens the main activity on its first tab and then finishes the
        // hosting activity, so Back does not return to this list.
        recommBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startMainActivity();
                getActivity().finish();
            }
        });
        // Receivers are registered on the activity here and unregistered from the same activity in
        // onDestroy; the two calls must stay paired.
        initIntentFilter();
        return view;
    }
    
    
    /**
     * Takes every download from the shared manager and drops those whose RankAppInfo has an empty
     * app name; entries with a null RankAppInfo are kept. It then inserts the backup-font entry at
     * index 0 when FontUtils reports a default font. Example: [A("x"), B(""), C(null info)]
     * becomes [A, C], and then [backup, A, C].
     */
    private ArrayList<Download> getDownloads() {
        @SuppressWarnings("unchecked")
        ArrayList<Download> downloadList = (ArrayList<Download>) DownloadMgrImpl.getInstance(
                getActivity()).getAllDownloads();
        ArrayList<Download> delete = new ArrayList<Download>();
        if (downloadList != null) {
            for (Download d : downloadList) {
                if (d.mRankAppInfo != null && TextUtils.isEmpty(d.mRankAppInfo.appName)) {
                    delete.add(d);
                }
            }
        }
        downloadList.removeAll(delete);
        // Inserting at index 0 keeps the restore entry at the top of the list, above the real
        // downloads.
        if (FontUtils.haveDefaultFont()) {
            downloadList.add(0, getDefaultBackupFont());
        }
        return downloadList;
    }

    /**
     * Builds a finished Download that the download manager does not hold, pointing at the default
     * backup font file. The same -100 is used for mId, mDownloadId and versionCode, keeping this
     * entry's identifiers consistent with one another. mFileLength comes from FontUtils, while the
     * RankAppInfo size is a fixed constant.
     */
    public static Download getDefaultBackupFont() {
        Download dl = new Download();
        dl.mFileLength = FontUtils.getDefaultFontFileSize();
        dl.mState = Download.DownloadState.FINISH;
        dl.mDownloadFileName = FontUtils.DEFAULT_BAK_FONT_PATH;
        dl.mId = -100L;
        BaseAppListAdapter.RankAppInfo info = new BaseAppListAdapter.RankAppInfo();
        info.appName = "恢复默认字体";
        info.mSize =  4629707;
        info.packageName = "恢复默认字体";
        info.versionName = "bak";
        info.versionCode = -100;
        info.mDownloadId = -100L;
        info.mDownloadFileName = FontUtils.DEFAULT_BAK_FONT_PATH;
        info.mIconUrl = FontUtils.FALLBACK_BAK_PATH;
        info.state =5;
        info.docid = "-1";
        dl.mRankAppInfo = info;
        return dl;
    }
    
    /**
     * Opens the main activity without its splash screen and selects tab index 0.
     */
    private void startMainActivity() {
        Intent it = new Intent(getActivity(), OldMainActivity.class);
        it.putExtra("com.calvilor.gamecenter.ACTION_EXTRA_SHOW_SPLASH_ACTIVITY", false);
        it.putExtra("com.calvilor.gamecenter.ACTION_EXTRA_MAIN_TAB_INDEX", 0);
        startActivity(it);
    }

    /**
     * Loads every game from the local database and fills in a missing version code or name from
     * PackageManager. Games that are no longer installed are dropped, and the rest go to the
     * server in one update request whose response arrives in taskCompleted, since this fragment is
     * passed as the listener. Entries that already have a nonzero code and a non-empty name skip
     * the lookup.
     */
    @SuppressLint("NewApi")
    private void checkPackageUpdate() {
        ArrayList<RankAppInfo> appInfos = new ArrayList<RankAppInfo>();
        appInfos.addAll(LocalGameDBHelper.instance(getActivity()).queryAllGames());

        PackageManager pm = getActivity().getPackageManager();
        for (int i = 0; i < appInfos.size(); i++) {
            RankAppInfo appInfo = appInfos.get(i);
            if (appInfo.versionCode == 0 || appInfo.versionName == null
                    || appInfo.versionName.isEmpty()) {
                PackageInfo info = null;
                try {
                    info = pm.getPackageInfo(appInfo.packageName, 0);
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (info != null) {
                    appInfo.versionCode = info.versionCode;
                    appInfo.versionName = info.versionName;
                } else {
                    // Decrementing i after the removal makes the next pass look at the element
                    // that slid into slot i. Example: in [a, b, c], removing b at i=1 gives [a,
                    // c]; i drops to 0 and then steps to 1, so c is still checked.
                    appInfos.remove(i);
                    i--;
                }
            }
        }

        // No request is sent when no installed games remain.
        if (appInfos.size() != 0) {
            Request request = JSONParser.composeUpdateReq(getActivity(), appInfos);
            TransportOperator.getInstance(getActivity()).sendRequest(getActivity(), request, null,
                    this, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        // The list is rebuilt on every resume, because downloads can start, finish or be deleted
        // while the fragment is paused.
        if (mAdapter != null) {
            ArrayList<Download> downloads = getDownloads();
            mAdapter.updateDownloadList(downloads);
            mAdapter.notifyDataSetChanged();
        }
        // Paired with StatisticsUtils.onPause in onPause.
        StatisticsUtils.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticsUtils.onPause(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart");
        mListView.invalidate();
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter from the shared download-manager singleton so that progress and
        // state callbacks stop reaching it once the fragment is destroyed.
        DownloadMgrImpl.getInstance(getActivity()).unRegisterOnProgressChangeListener(mAdapter);
        DownloadMgrImpl.getInstance(getActivity()).unRegisterOnStateChangeListener(mAdapter);
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            // Clearing the field after unregistering prevents a second unregister of the same
            // receiver.
            mReceiver = null;
        }
        if (mPackageReceiver != null) {
            getActivity().unregisterReceiver(mPackageReceiver);
            mPackageReceiver = null;
        }
        super.onDestroy();
    }

    private void initIntentFilter() {
        if (mReceiver == null) {
            mReceiver = new IntentReceiver();
        }
        // Listens for three app-specific actions; CHECK_UPDATE is also the action that
        // taskCompleted broadcasts when the update count changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calvilor.gamecenter.ACTION_DOWNLOAD_UPDATE");
        filter.addAction("com.calvilor.gamecenter.CHECK_UPDATE");
        filter.addAction("com.calvilor.gamecenter.ACTION_LOCALGAME_CHECK_COMPLETE");
        getActivity().registerReceiver(mReceiver, filter);

        if (mPackageReceiver == null) {
            mPackageReceiver = new PackageReceiver();
        }
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        ifilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package add and remove broadcasts carry a "package:" data URI. Without this data scheme
        // the filter would not match them.
        ifilter.addDataScheme("package");
        getActivity().registerReceiver(mPackageReceiver, ifilter);
    }

    class IntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the local-game-check-complete action triggers work, a query of the local game
            // database; the other two actions are only logged.
            if (intent != null) {
                String action = intent.getAction();
                Logger.d(TAG, "receive: " + action);
                if (action.equals("com.calvilor.gamecenter.ACTION_DOWNLOAD_UPDATE")) {

                } else if ("com.calvilor.gamecenter.CHECK_UPDATE".equals(action)) {

                } else if ("com.calvilor.gamecenter.ACTION_LOCALGAME_CHECK_COMPLETE".equals(action)) {
                    LocalGameDBHelper.instance(getActivity()).queryAllGames();
                }
            }
        }
    }

    public class PackageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Logger.d(TAG, "receive: " + action);
                if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    // For a data URI such as "package:com.example.game", getSchemeSpecificPart
                    // returns "com.example.game", which the adapter uses to find its row.
                    String packageName = intent.getData().getSchemeSpecificPart();
                    mAdapter.removeUninstalledPackage(packageName);
                } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    String packageName = intent.getData().getSchemeSpecificPart();
                    mAdapter.moveInstalledPackage(packageName);
                }
            }
        }
    }

    @Override
    public void taskStarted(HttpTask task) {
    }

    @Override
    public void taskProgress(HttpTask task, Progress progress) {
    }

    @SuppressLint("NewApi")
    @Override
    public void taskCompleted(HttpTask task, Response obj) {
        Logger.d(TAG, "get package game check response");
        Logger.d(TAG, "type: " + obj.getRequestType());
        // Type 10: the first element of the response data is a list of RankAppInfo. An empty data
        // list returns before get(0) is reached.
        if (obj.getRequestType() == 10) {
            ArrayList<Object> list = (ArrayList<Object>) obj.get_data();
            Logger.d(TAG, "list.size(): " + list.size());
            if (list.size() == 0) {
                return;
            }
            @SuppressWarnings("unchecked")
            ArrayList<BaseAppListAdapter.RankAppInfo> responselist = (ArrayList<BaseAppListAdapter.RankAppInfo>) list
            .get(0);

            if (responselist != null) {
                ArrayList<BaseAppListAdapter.RankAppInfo> newList = new ArrayList<RankAppInfo>();
                ArrayList<String> dbList = LocalGameDBHelper.instance(getActivity())
                        .queryPackageName();
                if (dbList != null) {
                    // Only games whose package name is not yet in the database are inserted, with
                    // the flag true, and dropped from mPackagesToCheck. Example: with the database
                    // holding [a] and a response of [a, b], b is inserted and newList becomes [b],
                    // which triggers an update check.
                    for (BaseAppListAdapter.RankAppInfo entry : responselist) {
                        if (!dbList.contains(entry.packageName)) {
                            newList.add(entry);
                            long rowID = LocalGameDBHelper.instance(getActivity()).insert(entry,
                                    true);
                            Logger.d(TAG, "insert row: " + rowID + ", pkg: " + entry.packageName);
                            removeFromPackageToCheckByPackageName(entry.packageName);
                        }
                    }
                    // Any packages still waiting are inserted with the flag false, and the list is
                    // then cleared so the next response starts empty.
                    for (PackageInfo packageInfo : mPackagesToCheck) {
                        long rowID = LocalGameDBHelper.instance(getActivity()).insert(
                                packageInfo.packageName, false);
                        Logger.d(TAG, "insert row: " + rowID);
                    }
                    mPackagesToCheck.clear();

                    if (newList.size() != 0) {
                        checkPackageUpdate();
                    }
                }
            }
        } else if (obj.getRequestType() == 11) {
            ArrayList<Object> list = (ArrayList<Object>) obj.get_data();
            Logger.d(TAG, "list.size(): " + list.size());
            if (list.size() == 0) {
                return;
            }
            @SuppressWarnings("unchecked")
            ArrayList<UpdateInfo> responselist = (ArrayList<UpdateInfo>) list.get(0);
            int i = responselist == null ? 0 : responselist.size();
            // CHECK_UPDATE is broadcast only when the update count differs from the stored count
            // and notification reminders are on.
            if (Store.getPackageUpdateCount(getActivity()) != i) {
                if (Store.getNotificationRemind(getActivity())) {
                    Intent intent = new Intent("com.calvilor.gamecenter.CHECK_UPDATE");
                    getActivity().sendBroadcast(intent);
                }
            }
            if (responselist != null) {
                ArrayList<UpdateInfo> needUpdates = new ArrayList<UpdateInfo>();
                for (UpdateInfo info : responselist) {
                    RankAppInfo appInfo = LocalGameDBHelper.instance(getActivity())
                            .queryGameByPackageName(info.getPkgName());

                    // An update is skipped when the game has update info and an ignored version
                    // equal to the offered version code, for example ignore "12" with verCode 12.
                    // It is also skipped while its status is "UPDATE_INFO_DOWNLOADING". Either
                    // way, the new info is written to the database.
                    if (appInfo.mUpdateInfo == null
                            || appInfo.mUpdateInfoIgnore == null
                            || appInfo.mUpdateInfoIgnore.isEmpty()
                            || !appInfo.mUpdateInfoIgnore.equals(String.valueOf(info.getVerCode()))) {
                        if (appInfo.mUpdateInfoStatus == null
                                || !appInfo.mUpdateInfoStatus.equals("UPDATE_INFO_DOWNLOADING")) {
                            needUpdates.add(info);
                        }
                    }
                    LocalGameDBHelper.instance(getActivity()).updateByPackageName(
                            info.getPkgName(), info);
                }
            }
        }
    }

    /**
     * Removes every entry with a matching package name, not only the first; decrementing i keeps
     * the element that shifts into slot i from being skipped.
     */
    private void removeFromPackageToCheckByPackageName(String packageName) {
        for (int i = 0; i < mPackagesToCheck.size(); i++) {
            PackageInfo info = mPackagesToCheck.get(i);
            if (packageName.equals(info.packageName)) {
                mPackagesToCheck.remove(i);
                i--;
            }
        }
    }

    /**
     * Failed and cancelled requests are ignored, so the database and list stay as they were.
     */
    @Override
    public void taskFailed(HttpTask task, Throwable ex) {
    }

    @Override
    public void taskCancelled(HttpTask task) {
    }

    /**
     * Returns null as this listener's name.
     */
    @Override
    public String getListenName() {
        return null;
    }
}
