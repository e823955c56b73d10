/*
 * Acts as a clickable list-item button that both shows and drives an app's download across eight
 * states. Callers bind a download record, app info or update info, and setState updates the label
 * and progress bar to match. onClick dispatches on the current mState: it can launch the app,
 * pause or resume through DownloadMgrImpl, install the downloaded file, or start an update
 * download. The update path goes through checkBeforeDownload, which may ask about the Wi-Fi-only
 * setting. downloadGame then enqueues the request, marks the local game record and broadcasts the
 * update one second later.
 */
package com.calvilor.gamecenter.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.downloads.Request;
import com.calvilor.gamecenter.model.UpdateInfo;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.service.GameCenterService;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.LocalGameDBHelper;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.PackageUtils;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;

public class DownloadListItemButton2 extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = "DownloadListItemButton";
    public static final int STATE_OPEN = 0;
    public static final int STATE_SUSPEND = 1;
    public static final int STATE_DOWNLOAD = 2;
    public static final int STATE_INSTALL = 3;
    public static final int STATE_INSTALLING = 4;
    public static final int STATE_FAILED = 5;
    public static final int STATE_UPDATE = 6;
    public static final int STATE_RESTORE = 7;

    private int mState;

    private TextView mTextView;

    private ProgressBar mProgress;

    /**
     * This holds the last percentage accepted by setProgress in STATE_DOWNLOAD or STATE_SUSPEND,
     * and setState replays it when the button re-enters either state.
     */
    private int mDownloadProgress = 0;

    /**
     * The suspend/failed, download and install/restore click branches dereference this without a
     * null check, so a download must be bound before those states are clickable.
     */
    private DownloadMgr.Download mDownload;

    private BaseAppListAdapter.RankAppInfo mAppInfo;

    /**
     * The Handler is created at construction on the constructing thread's looper and delays the
     * update broadcast in downloadGame.
     */
    private Handler mHander = new Handler();

    private UpdateInfo mUpdateInfo;

    private Activity mParentActivity;

    private View mParentView;

    private Context mContext;

    public DownloadListItemButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initFromRes();
    }

    public DownloadListItemButton2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initFromRes();
    }

    private void initFromRes() {
        // The view listens to its own clicks, so every tap anywhere on the button goes through
        // onClick.
        setOnClickListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mProgress = (ProgressBar) findViewById(R.id.download_progress);
        mTextView = (TextView) findViewById(R.id.download_text);
    }

    /**
     * If d has no RankAppInfo, the previous mAppInfo is kept. A null d clears mDownload, which
     * makes startGame fall back to mAppInfo.
     */
    public void setDownload(DownloadMgr.Download d) {
        mDownload = d;
        if (d != null && d.mRankAppInfo != null) {
            mAppInfo = d.mRankAppInfo;
        }
    }

    public void setAppInfo(BaseAppListAdapter.RankAppInfo info) {
        mAppInfo = info;
    }

    public void setUpdateInfo(UpdateInfo info) {
        mUpdateInfo = info;
        // The button switches to the update label at once. mUpdateInfo must be set before a click,
        // because the STATE_UPDATE branch and downloadGame read it.
        setState(STATE_UPDATE);
    }


    public void setState(int state) {
        mState = state;
        switch (mState) {
            case STATE_OPEN:
                mTextView.setText(R.string.open_app);
                break;
            case STATE_SUSPEND:
                // mState is already STATE_SUSPEND, so setProgress restores the bar from
                // mDownloadProgress without writing a percent text, and the resume label is set
                // afterwards.
                setProgress(mDownloadProgress);
                mTextView.setText(R.string.resume);
                break;
            case STATE_DOWNLOAD:
                // The label is left to setProgress, which writes the stored value as text, for
                // example "37%".
                setProgress(mDownloadProgress);
                break;

            case STATE_INSTALL:
                mTextView.setText(R.string.action_install);
                // Only STATE_INSTALL clears the bar; the open, installing, failed, update and
                // restore states leave it as it was.
                mProgress.setProgress(0);

                break;
            case STATE_INSTALLING:
                mTextView.setText(R.string.installing);
                break;
            case STATE_FAILED:
                mTextView.setText(R.string.action_retry);
                break;
            case STATE_UPDATE:
                mTextView.setText(R.string.action_update);
                break;
            case STATE_RESTORE:
                mTextView.setText(R.string.action_restore);
                break;
            default:
                break;
        }
    }

    public void setParentView(Activity pActivity, View pView){
        mParentView = pView;
        mParentActivity = pActivity;
    }

    @Override
    public void onClick(View v) {
        switch (mState) {
            case STATE_OPEN:
                startGame();
                break;
            case STATE_FAILED:
            case STATE_SUSPEND:
                // The toast appears only when all three hold: no Wi-Fi, the stored Wi-Fi-only
                // setting is on, and the download's allowed-network mask has the bit value 2. That
                // is the value downloadGame sets under Wi-Fi-only. Otherwise the download resumes.
                if (!AppUtils.isWifiAvailable(getContext())
                        && Store.getWifiOnly(getContext())
                        && (mDownload.mAllowedNetworkTypes & 2) == 2) {
                    Toast.makeText(
                            getContext(),
                            getContext().getResources().getString(
                                    R.string.retry_in_wifi_only), Toast.LENGTH_LONG).show();
                } else {
                    // The state changes before resume so the label switches to progress text at
                    // once; with mDownloadProgress at 37 it reads "37%".
                    setState(STATE_DOWNLOAD);
                    DownloadMgrImpl.getInstance(getContext()).resume(mDownload.getId());
                }
                break;
            case STATE_DOWNLOAD:
                // While FontUtils reports the font is being unzipped, the tap does nothing. This
                // branch reads mAppInfo, so mAppInfo must be set as well as mDownload.
                if (!FontUtils.isUnzippingFont(mContext, mAppInfo.mDownloadId, mAppInfo.mSize)) {
                    setState(STATE_SUSPEND);
                    DownloadMgrImpl.getInstance(getContext()).pause(mDownload.getId());
                }

                break;
            case STATE_INSTALL:
            case STATE_RESTORE:
                // info is the download's own app info; when it is null, the FontUtils path is
                // taken and no statistics are recorded.
                BaseAppListAdapter.RankAppInfo info = mDownload.mRankAppInfo;
                if (info != null && info.versionCode == -101) {
                    // -101 marks a cached package that is installed directly
                    PackageUtils.instance(getContext()).installPackage(mDownload.mDownloadFileName,
                            info.packageName, 0);
                } else {
                    // Every other download, including those with no app info, is installed through
                    // FontUtils with the bound RankAppInfo.
                    FontUtils.installPackage(getContext(), mDownload.mDownloadFileName,
                            mDownload.mRankAppInfo, false);
                }
                if (info != null) {
                    StatisticsUtils.mgrClickInstall(getContext(), mDownload.mRankAppInfo.appName,
                            mDownload.mRankAppInfo.docid);
                }
                break;
            case STATE_INSTALLING:
                // Taps during installation are ignored.
                break;
            case STATE_UPDATE:
                // A fresh RankAppInfo is built, and only these six fields are copied from the
                // update info; the rest keep their defaults.
                BaseAppListAdapter.RankAppInfo appInfo = new BaseAppListAdapter.RankAppInfo();
                appInfo.apkDownloadUrl = mUpdateInfo.getUrl();
                appInfo.appName = mUpdateInfo.getSname();
                appInfo.versionCode = mUpdateInfo.getVerCode();
                appInfo.versionName = mUpdateInfo.getVerName();
                appInfo.packageName = mUpdateInfo.getPkgName();
                appInfo.docid = mUpdateInfo.getDocId();
                checkBeforeDownload(appInfo);
                break;
            default:
                break;
        }
    }

    private void checkBeforeDownload(final BaseAppListAdapter.RankAppInfo appInfo) {

        // The dialog appears only when Wi-Fi-only is on and Wi-Fi is unavailable; in every other
        // case the download starts directly.
        if (Store.getWifiOnly(getContext()) && !AppUtils.isWifiAvailable(getContext())) {
            CustomDialog dialog = new CustomDialog.Builder(getContext()).create();
            dialog.setTitle(R.string.prompt_title);
            dialog.setNegativeButton(getContext().getResources().getString(
                    R.string.turn_off_wifi_only_and_continue),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This clears the stored Wi-Fi-only setting before downloading, so
                            // later checks in this class see it as off and skip the prompt.
                            Store.setWifiOnly(getContext(), false);
                            downloadGame(appInfo);
                        }
                    });
            dialog.setPositiveButton(getContext().getResources().getString(R.string.set_wifi_now),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This button only opens the Wi-Fi settings screen; no download
                            // starts, so the user has to tap again afterwards.
                            dialog.dismiss();
                            getContext()
                                    .startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                        }
                    });

            dialog.setMessage(R.string.download_mobile_notify);
            // Touches outside the dialog do not close it, so the user must pick one of the two
            // buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            downloadGame(appInfo);
        }

    }

    private void downloadGame(BaseAppListAdapter.RankAppInfo appInfo) {
        if (AppUtils.isNetworkAvailable(getContext())) {
            Request req = new Request(Uri.parse(appInfo.apkDownloadUrl));
            // Allowed network types are limited to 2 only under Wi-Fi-only; this is the bit
            // onClick tests before resuming.
            if (Store.getWifiOnly(getContext())) {
                req.setAllowedNetworkTypes(2);
            }
            final long id = (int) DownloadMgrImpl.getInstance(getContext()).enqueue(req, appInfo);
            Logger.d(TAG, "mDownloadId: " + id);
            // An id of 0 skips the database update, the broadcast and the count bump, but
            // statistics are still recorded below.
            if (id != 0) {
                // appInfo is replaced by the database record for the update's package, so after a
                // successful enqueue the statistics call reports that record's name and version.
                appInfo = LocalGameDBHelper.instance(getContext()).queryGameByPackageName(
                        mUpdateInfo.getPkgName());
                appInfo.mUpdateInfoStatus = "UPDATE_INFO_DOWNLOADING";
                LocalGameDBHelper.instance(getContext()).updateByPackageName(
                        mUpdateInfo.getPkgName(), appInfo);
                // The broadcast is delayed 1000 ms and carries the download id plus mUpdateInfo as
                // JSON. The runnable reads mUpdateInfo only when it runs, so a setUpdateInfo call
                // within that second changes what is sent.
                mHander.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(
                                "com.calvilor.gamecenter.ACTION_DOWNLOAD_UPDATE");
                        intent.putExtra("com.calvilor.gamecenter.DOWNLOAD_ID", id);
                        intent.putExtra(
                                "com.calvilor.gamecenter.ACTION_EXTRA_DOWNLOAD_UPDATE_INFO",
                                JSONParser.composeJSONObject(mUpdateInfo).toString());
                        getContext().sendBroadcast(intent);
                    }
                }, 1000);
                // The stored package download count rises by one for each enqueue that returned a
                // non-zero id.
                Store.setPackageDownloadCount(getContext(),
                        Store.getPackageDownloadCount(getContext()) + 1);
            }

            StatisticsUtils.mgrClickUpdate(getContext(), appInfo.appName, appInfo.versionName,
                    appInfo.docid);
        } else {
            Toast.makeText(getContext(),
                    getContext().getResources().getString(R.string.network_unavailable_for_download),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void startGame() {

        String packageName;
        // The package name comes from the bound download's app info when there is one, otherwise
        // from mAppInfo; whichever is used must be non-null.
        if (mDownload == null) {
            packageName = mAppInfo.packageName;
        } else {
            packageName = mDownload.mRankAppInfo.packageName;
        }
        // With the rocket setting on, the service gets the "rocket_animation" action, plus the
        // package name as an extra only when it is non-empty. Otherwise the app's launch intent is
        // started, and nothing opens if the package has none.
        if (Store.getRocketEnableState(getContext())) {
            Intent it = new Intent(getContext(), GameCenterService.class);
            if (!TextUtils.isEmpty(packageName)) it.putExtra("rocket_animation", packageName);
            it.setAction("rocket_animation");
            getContext().startService(it);
        } else {
            PackageManager mPm = getContext().getPackageManager();
            Intent lIt = mPm
                    .getLaunchIntentForPackage(packageName);
            if (lIt != null) {
                getContext().startActivity(lIt);
            }
        }
        // This runs in both branches, even when no activity was started.
        PackageUtils.instance(getContext()).cleanCriticalAll();
    }

    public void setProgress(int progress) {
        // Progress is stored only in STATE_DOWNLOAD or STATE_SUSPEND. The percent text is written
        // only in STATE_DOWNLOAD, so a suspended button keeps its resume label.
        if (mState == STATE_DOWNLOAD || mState == STATE_SUSPEND) {
            mProgress.setProgress(progress);
            mDownloadProgress = progress;
            if (mState == STATE_DOWNLOAD) {
                mTextView.setText(String.valueOf(mDownloadProgress) + "%");
            }
        }
    }

}
