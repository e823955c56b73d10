/*
 * Runs the app's home board: a six-cell grid opening the font store, a server-driven ad, the
 * user's fonts, app fonts, cards and tools, plus a "more" dialog and a tappable cat that shows
 * random tips. onCreate loads the cached ad and builds the views, then starts network requests.
 * All of their responses return to taskCompleted and are saved through Store. A self-update check
 * hands its result to the UI thread via the static MyHandler, and the download listeners feed the
 * resulting update dialog. A finished update download goes to updateSelf, which installs it
 * directly or after applying a binary patch.
 */
package com.alrorio.fontcon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.font.InstallFactory;
import com.calvilor.font.InstallFont;
import com.calvilor.font.diy.DiyFontListActivity;
import com.calvilor.gamecenter.GameCenterApp;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.downloads.Helpers;
import com.calvilor.gamecenter.model.AdsInfo;
import com.calvilor.gamecenter.model.RecommTopicInfo;
import com.calvilor.gamecenter.model.RootInfo;
import com.calvilor.gamecenter.model.ServerConfigs;
import com.calvilor.gamecenter.model.SplashInfo;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.ui.AboutActivity;
import com.calvilor.gamecenter.ui.BaseActivity;
import com.calvilor.gamecenter.ui.CategoryAppListActivity;
import com.calvilor.gamecenter.ui.FontDetailActivity;
import com.calvilor.gamecenter.ui.HelpActivity;
import com.calvilor.gamecenter.ui.OldMainActivity;
import com.calvilor.gamecenter.ui.RecommTopicAppListActivity;
import com.calvilor.gamecenter.ui.TemplateActivity;
import com.calvilor.gamecenter.ui.widget.FeedbackDialog;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.font.x.Utils;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import yi.util.AppUpdateHelper;
import yi.util.gdiff.GDiffPatcher;

public class BoardActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, TaskListener, View.OnClickListener {

    private static final String TAG = "BoardActivity";

    /**
     * Number of grid cells. The INDEX_ constants below are the cell positions, and both board
     * label arrays and the switch in onItemClick are indexed by them.
     */
    public static final int COUNT = 6;
    public static final int INDEX_STORE = 0;
    public static final int INDEX_AD = 1;
    public static final int INDEX_MY_FONTS = 2;
    public static final int INDEX_APP_FONT = 3;
    public static final int INDEX_CARD = 4;
    public static final int INDEX_TOOLS = 5;

    /**
     * Web page opened by openTieba when the forum app's own screen cannot be started.
     */
    private static final String TIEBA = "http://tieba.baidu.com/f?kw=%E5%AD%97%E4%BD%93%E6%8E%A7";

    private GridAdapter mAdapter;
    private GridView mGridView;
    /**
     * Ad shown in the INDEX_AD cell; null hides that cell in GridAdapter.getView. onCreate loads
     * it from the Store cache, and showBoardAds replaces it when a fresh response arrives.
     */
    private AdsInfo mAdsInfo;
    private DownloadMgrImpl mDownloadMgr;
    /**
     * Both listeners are created in showUpdateWindow and handed to the update dialog; onDestroy
     * unregisters the state listener from mDownloadMgr.
     */
    private DownladStateChangeListener mDowloadStateChangeListener;
    private DownloadProgressListener mDowloadProgressListener;

    // 更新相关
    private static final int MSG_CODE_APP_UPDATE_INF_GOT = 0;
    /**
     * Message codes handled by MyHandler: update info found, with arg1 carrying the force level,
     * or no update found.
     */
    private static final int MSG_CODE_APP_NO_UPDATE_INF = 2;

    /**
     * Update dialog; it may be built while the activity is not in front and shown later by
     * onResume. It is cleared on back press and in onDestroy.
     */
    private AppUtils.UpdateDialog mUpdateDialog;
    /**
     * Popup created by showCheckingWindow and dismissed on the UI thread once the background check
     * in menuCheckUpdate returns.
     */
    private PopupWindow mCheckingDialog;
    /**
     * In-app feedback dialog used when the forum app cannot be opened; it is kept so onBackPressed
     * can dismiss it.
     */
    private FeedbackDialog mDlg;
    /**
     * Latest update info. The background threads of checkUpdate and menuCheckUpdate write it;
     * updateSelf, showUpdateWindow and onBackPressed read it.
     */
    private AppUpdateHelper.AppUpdateInfoExtra mInfo;

    /**
     * Created in init with a reference to this activity; used for delayed startup work, the tip
     * timers and passing update results from worker threads.
     */
    public static MyHandler mHandler;

    private TextView mTipsView;
    /**
     * Posted by showTips to reveal and later hide the tip text. Both are removed before reposting,
     * so at most one pair is pending at a time.
     */
    private Runnable mShowTipsRunnable = new Runnable() {
        @Override
        public void run() {
            mTipsView.setVisibility(View.VISIBLE);
        }
    };
    private Runnable mHideTipsRunnable = new Runnable() {
        @Override
        public void run() {
            mTipsView.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Board labels used as the statistics names in onItemClick, indexed by grid position.
     */
    String[] mLabels;
    private View mCatView;
    /**
     * Taps on the cat inside the current 60-second window, and when that window began; see
     * handleClickCat.
     */
    private int mCatTouchCount;
    private long mLastCatTouchTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cached ad is parsed before the views exist, so the adapter can show the ad cell on
        // first layout; checkAds then fetches a fresh one.
        mAdsInfo = JSONParser.parseAdsInfoFromString(Store.getBoardAds(this));
        setContentView(R.layout.activity_board);
        mLabels = getResources().getStringArray(R.array.board_label);
        init();
        initViews();
        checkAds();
        checkRate();
    }

    /**
     * Only while Store.donotRate returns true, and once the launch counter from
     * getAndIncreaseStartTimes reaches 10, this logs both rating statistics, resets the counter
     * and shows the invite dialog. The count then starts again from the reset value.
     */
    private void checkRate() {
        if (Store.donotRate(this)) {
            if (Store.getAndIncreaseStartTimes(this) >= 10) {
                StatisticsUtils.rateMenuClick(this);
                StatisticsUtils.rateMenuAutoShow(this);
                Store.resetStartTimes(this);
                showInviteCommentDialog();
            }
        }
    }

    /**
     * The handler must exist before the delayed tasks and worker threads use it. Network checks
     * run 4 seconds after this call and the font MD5 refresh 5 seconds after it, both on the main
     * thread through mHandler.
     */
    private void init() {
        AppUtils.enableHdAcceIfCan(this);
        createShortcut();
        mDownloadMgr = DownloadMgrImpl.getInstance(this);
        mHandler = new MyHandler(this);
        // Each check below only sends a request or starts its own thread; results arrive later in
        // taskCompleted or MyHandler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUpdate();
                checkPopAds();
                updateSplash();
                updateRootTips();
                updatePackageUrl();
                updateServerConfigs();
            }
        }, 4000L);
        AppUtils.checkPackageUpdate(this);
        StatisticsUtils.launchNetworkType(this, AppUtils.getNetworkType(this));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GameCenterApp app = (GameCenterApp) getApplication();
                app.updateCurrentFontFilesMD5();
            }
        }, 5000L);
    }

    /**
     * Adds a launcher shortcut at most once. The Store flag is set right after the broadcast
     * whether or not the launcher accepted it, so later launches skip this.
     */
    private void createShortcut() {
        if (!Store.getShortcutCreated(this)) { // 未创建快捷图标的话创建之
            Logger.d(TAG, "createShortcut");

            // Launcher broadcast action; the extras give the label, the icon resource and the
            // intent that reopens this activity.
            Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

            Parcelable icon = Intent.ShortcutIconResource.fromContext(BoardActivity.this,
                    R.drawable.game);
            Intent myIntent = new Intent(BoardActivity.this,
                    BoardActivity.class);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    getResources().getString(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
            sendBroadcast(addIntent);

            Store.setShortcutCreated(BoardActivity.this, true);
        }
    }

    /**
     * Checks for an app update on a worker thread. A found update whose force level is not 2 is
     * dropped when the dialog was shown within the last 24 hours; level 2 always reaches
     * MyHandler. Example: shown at t = 1,000,000 ms and checked at 87,400,000 ms, the gap is
     * exactly 86,400,000 ms and the update is still held back because the test is <=; one
     * millisecond later it goes through.
     */
    private void checkUpdate() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                mInfo = AppUtils.checkGameCenterUpdate(BoardActivity.this, true);
                if (mInfo != null) {
                    Message msg = mHandler.obtainMessage(MSG_CODE_APP_UPDATE_INF_GOT);
                    msg.arg1 = mInfo.mIsForce;
                    if (msg.arg1 != 2) {
                        Context ctx = BoardActivity.this;
                        long lastShowTime = Store.getUpdateDlgShowTime(ctx);
                        long oneDay = 24 * 3600 * 1000L;
                        // A stored time of 0 is treated as never shown, so the 24-hour limit does
                        // not apply.
                        if (lastShowTime != 0
                                && (System.currentTimeMillis() - lastShowTime) <= oneDay) {
                            Log.d(TAG, "update dlg has shown in recent 24 hours!");
                            return; //in one day, not show
                        }
                    }
                    mHandler.sendMessage(msg);
                }
            }

        }).start();
    }

    /**
     * Request type 130; taskCompleted stores the first returned string with Store.setQQUrl, and
     * joinQQGroup later uses it as the group key.
     */
    private void checkPopAds() {
        Request qq = RequestFactory.build(130);
        TransportOperator.getInstance(this).sendRequest(this, qq, null, this,
                130);
    }

    /**
     * Request type 131; taskCompleted turns the reply into the board ad, caches it and refreshes
     * the grid.
     */
    private void checkAds() {
        Request request = RequestFactory.build(131);
        TransportOperator.getInstance(this).sendRequest(this, request, null, this,
                131);
    }

    /**
     * Sends the cached splash URL, URL-encoded, as the imgurl parameter. The type 14 reply carries
     * a state that tells taskCompleted to reset, keep or replace the splash image.
     */
    private void updateSplash() {
        Request request = RequestFactory.build(14);
        String encodeUrl = null;
        try {
            encodeUrl = URLEncoder.encode(Store.getCachedSplashUrl(this), "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "UnsupportedEncodingException");
            e.printStackTrace();
        }
        request.addGetParameter("imgurl", encodeUrl);
        TransportOperator.getInstance(this).sendRequest(this, request, null, this,
                0);
    }

    /**
     * Type 101 request. taskCompleted stores the RootInfo in its reply, or clears the root tips
     * when the reply is empty.
     */
    private void updateRootTips() {
        Request request = RequestFactory.build(101);
        Log.d("ROOT", request.getUrl());
        TransportOperator.getInstance(this).sendRequest(this, request, null, this,
                0);
    }

    /**
     * Type 16 request; taskCompleted saves a non-empty URL from the reply with
     * Store.setGameCenterPackageUrl.
     */
    private void updatePackageUrl() {
        Request request = RequestFactory.build(16);
        TransportOperator.getInstance(this).sendRequest(this, request, null, this,
                0);
    }

    /**
     * Fetches server configs at most once per day unless none are stored. Times are in seconds.
     * With the last check at 1,000,000 s, a call at 1,086,400 s does not fetch, since 86,400 is
     * not greater than 86,400, but a call at 1,086,401 s does. The check time is saved when the
     * request is sent, not when the reply arrives.
     */
    private void updateServerConfigs() {
        long curr = System.currentTimeMillis() / 1000;
        long lastCheckTime = Store.getServerConfigsCheckTime(this);
        if (TextUtils.isEmpty(Store.getServerConfigs(this)) || (curr - lastCheckTime > 24 * 3600)) {
            Request request = RequestFactory.build(112);
            TransportOperator.getInstance(this).sendRequest(this, request, null, this,
                    112);
            Store.setServerConfigsCheckTime(this, curr);
        }
    }

    /**
     * Rating invitation with two buttons. The positive one opens a store page through
     * JumpToCommentPage; the negative one records feedback status and opens feedback. Touching
     * outside does not close it.
     */
    @SuppressLint("InflateParams")
    private void showInviteCommentDialog() {
        final Dialog dialog = new Dialog(this, R.style.Xdialog);
        View view = LayoutInflater.from(this).inflate(R.layout.invitecomment_dialog, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Button optionButton = (Button) view.findViewById(R.id.invate_comment_positive);
        optionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                StatisticsUtils.rateMenuButton(BoardActivity.this);
                JumpToCommentPage();
            }
        });
        optionButton = (Button) view.findViewById(R.id.invate_comment_negative);
        optionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                StatisticsUtils.feedbackMenuButton(BoardActivity.this);
                dialog.dismiss();
                Store.setFeedbackStatus(BoardActivity.this);
                showFeedbackDialog();
            }
        });
    }

    /**
     * Picks where to rate the app. With stored server configs, it takes the first package in
     * mRewardsMarkets that is installed and not disabled. If none qualifies and a rewards URL
     * exists, it opens that URL and returns. Every other path ends in PopUpDefaultMarkets: no
     * configs, a matching market, or the URL failing to open. The package passed is null when no
     * market matched.
     */
    private void JumpToCommentPage() {
        // Recorded before any screen opens, so it is set even if no store can be launched.
        Store.setRateStatus(this);
        ServerConfigs configs = JSONParser.parseServerConfigFromString(Store
                .getServerConfigs(BoardActivity.this));
        String installedpkg = null;
        if (configs != null) {
            PackageManager pm = getPackageManager();
            for (String marketpkg : configs.mRewardsMarkets) {
                try {
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed, which moves on to the next candidate.
                    pm.getPackageInfo(marketpkg, 0);
                    if (!AppUtils.pkgDisabled(pm, marketpkg)) {
                        installedpkg = marketpkg;
                        break;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
            }
            if (installedpkg == null && !TextUtils.isEmpty(configs.mRewardsUrl)) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(configs.mRewardsUrl);

                    intent.setData(content_url);
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        PopUpDefaultMarkets(installedpkg);
    }

    private void PopUpDefaultMarkets(String marketpkg) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri data = Uri.parse("market://details?id=" + getPackageName());
            if (marketpkg != null && marketpkg.contains("meizu.mstore")) {
                data = Uri.parse("mstore:http://app.meizu.com/phone/apps/" + getPackageName());
            }
            intent.setData(data);
            if (!TextUtils.isEmpty(marketpkg)) {
                intent.setPackage(marketpkg);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first guide market in upInfo's list whose package is installed. Returns null
     * when the list is null or none of its packages is installed.
     */
    public static AppUpdateHelper.AppUpdateInfoExtra.GuideMarket getUpdateGuideMarket(Context ctx,
            AppUpdateHelper.AppUpdateInfoExtra upInfo) {
        if (upInfo.mGuidemarkets != null) {
            PackageManager pm = ctx.getPackageManager();
            for (AppUpdateHelper.AppUpdateInfoExtra.GuideMarket market : upInfo.mGuidemarkets) {
                try {
                    pm.getPackageInfo(market.pkgname, 0);
                    return market;
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * Opens this app's store page inside the given market package. Returns false on a null
     * argument or when starting the activity throws, and true otherwise.
     */
    public static boolean updateFromMarket(android.content.Context context, String aMarketPackageName) {
        boolean ret = false;
        if (context == null || aMarketPackageName == null) {
            return ret;
        }

        try {
            // launch market
            Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri data = Uri.parse("market://details?id=" + context.getPackageName());
            intent.setData(data);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(aMarketPackageName);
            context.startActivity(intent);
            ret = true;

        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * True between onResume and onPause; showUpdateWindow shows its dialog only while this is set.
     */
    private boolean mIsSelfInFront = false;

    @Override
    public void onResume() {
        super.onResume();
        mIsSelfInFront = true;

        // Shows an update dialog that was built while the activity was in the background, and
        // records the show time used by the 24-hour limit in checkUpdate.
        if (mUpdateDialog != null && !mUpdateDialog.isShowing() && mUpdateDialog.mDlg != null) {
            Log.w(TAG, "showUpdateDialog again!");
            mUpdateDialog.show();
            Store.setUpdateDlgShowTime(this, System.currentTimeMillis());
        }
        // The no-argument showTips skips tips once the cat has been hidden for good in
        // handleClickCat.
        showTips();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsSelfInFront = false;
        hideTips();
    }

    /**
     * Cancels pending show and hide tasks before hiding; otherwise a queued show could make the
     * tip appear after the activity left the front.
     */
    private void hideTips() {
        mHandler.removeCallbacks(mShowTipsRunnable);
        mHandler.removeCallbacks(mHideTipsRunnable);
        mTipsView.setVisibility(View.INVISIBLE);
    }

    private void showTips() {
        if (!Store.isHideCatForever(this)) {
            showTips(false);
        }
    }

    /**
     * Shows a random tip, immediately when now is true or after 2 seconds otherwise, and hides it
     * 7 seconds after the call. A delayed tip is therefore visible for 5 seconds and an immediate
     * one for 7. Pending tasks are removed first, so repeated calls restart the timing instead of
     * stacking.
     */
    private void showTips(boolean now) {
        mHandler.removeCallbacks(mShowTipsRunnable);
        mHandler.removeCallbacks(mHideTipsRunnable);
        String tips = getTips();
        mTipsView.setText(tips);
        if (now) {
            mTipsView.setVisibility(View.VISIBLE);
        } else {
            mHandler.postDelayed(mShowTipsRunnable, 2000); // 2 seconds later to show tips
        }
        mHandler.postDelayed(mHideTipsRunnable, 7000); // 7 seconds later to hide tips
    }

    /**
     * Picks an index from 0 to length - 1; an empty tips array would make nextInt throw.
     */
    private String getTips() {
        String[] tips = getResources().getStringArray(R.array.board_cat_tips);
        int index = new Random().nextInt(tips.length);
        return tips[index];
    }

    /**
     * Unregisters the state listener only if showUpdateWindow created one, and dismisses the
     * update dialog so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDowloadStateChangeListener != null) {
            mDownloadMgr.unRegisterOnStateChangeListener(mDowloadStateChangeListener);
        }
        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
            mUpdateDialog = null;
        }
    }

    /**
     * Manual update check from the more dialog. Unlike checkUpdate it has no 24-hour limit, and it
     * also reports the no-update case, which MyHandler shows as a toast. The check runs on a
     * worker thread, so the checking popup is dismissed by a task posted to the UI thread.
     */
    public void menuCheckUpdate() {
        showCheckingWindow();
        new Thread(new Runnable() {

            @Override
            public void run() {
                mInfo = AppUtils.checkGameCenterUpdate(BoardActivity.this, false);
                StatisticsUtils.settingsItemCheckUpate(BoardActivity.this, (mInfo != null));
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mCheckingDialog != null) {
                            Logger.d(TAG, "dismiss Check dlg");
                            mCheckingDialog.dismiss();
                        }
                    }
                });
                if (mInfo != null) {
                    Message msg = mHandler.obtainMessage(MSG_CODE_APP_UPDATE_INF_GOT);
                    msg.arg1 = mInfo.mIsForce;
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendEmptyMessage(MSG_CODE_APP_NO_UPDATE_INF);

                }
            }

        }).start();
    }

    /**
     * Installs the downloaded update at path according to mInfo.mIsPatch. 0 means a full APK
     * handed straight to the package installer; 1 means a binary diff applied on a worker thread
     * first. Other values, or a null mInfo, do nothing. Both install paths finish this activity
     * after starting the installer.
     */
    private void updateSelf(final String path) {
        if (mInfo != null) {
            Log.d(TAG, "updateSelf, mInfo.mIsPatch = " + mInfo.mIsPatch);
            if (mInfo.mIsPatch == 0) {
                Log.d(TAG, "update file is not a patch");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(new File(path)),
                        "application/vnd.android.package-archive");
                Log.d(TAG, "apk uri:" + Uri.fromFile(new File(path)));
                startActivity(intent);
                this.finish();
            } else if (mInfo.mIsPatch == 1) {
                Log.d(TAG, "get a update patch");
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Context ctx = BoardActivity.this;
                        String pkgName = ctx.getPackageName();
                        // The diff only fits the exact APK it was made from, so the installed
                        // APK's MD5 must match mOldApkMd5 or the update is abandoned.
                        String md5 = AppUpdateHelper.instance(ctx).getApkMD5(pkgName);
                        if (!md5.equals(mInfo.mOldApkMd5)) {
                            Log.w(TAG, "apk md5 is not equal that in update info!");
                            return;
                        }
                        File patch = new File(path);
                        GDiffPatcher patcher = new GDiffPatcher();
                        PackageManager pm = ctx.getPackageManager();
                        PackageInfo pi = null;
                        try {
                            pi = pm.getPackageInfo(BoardActivity.this.getPackageName(),
                                    PackageManager.GET_SIGNATURES);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (pi != null) {
                            // The installed APK file is the source the patch is applied to.
                            String srcPath = pi.applicationInfo.publicSourceDir;
                            File src = new File(srcPath);
                            // The rebuilt APK goes beside the patch file, named after the package.
                            // For example, a patch at dir/upd.patch for package
                            // com.alrorio.fontcon gives dir/com.alrorio.fontcon.apk.
                            String targetPath = new File(path).getParent() + File.separator
                                    + pi.packageName + ".apk";
                            Log.d(TAG, "path merge target path:" + targetPath);
                            File dest = new File(targetPath);
                            boolean isCreate = dest.exists();
                            if (!isCreate) {
                                try {
                                    isCreate = dest.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Patching needs an existing or newly created target plus both input
                            // files; otherwise the update stops here without starting the
                            // installer.
                            if (isCreate && src.exists() && patch.exists()) {
                                try {
                                    patcher.patch(src, patch, dest);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.fromFile(dest),
                                    "application/vnd.android.package-archive");
                            Log.d(TAG, "apk uri:" + Uri.fromFile(new File(path)));
                            startActivity(intent);
                            BoardActivity.this.finish();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Builds the checking popup at wrap-content size (-2) with focus, and stores it in
     * mCheckingDialog so menuCheckUpdate can dismiss it.
     */
    @SuppressLint("InflateParams")
    private PopupWindow showCheckingWindow() {
        Logger.d(TAG, "showCheckingWindow");
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_checking_dialog, null);
        mCheckingDialog = new PopupWindow(contentView, -2, -2, true);
        mCheckingDialog.setOutsideTouchable(false);
        return mCheckingDialog;
    }

    /**
     * Opens the forum app's board screen by explicit component. If that throws, for example when
     * the app is not installed, the in-app FeedbackDialog is shown instead and kept in mDlg.
     */
    private void showFeedbackDialog() {
        try {
            Intent intent = new Intent();
            intent.setPackage("com.baidu.tieba");
            intent.setClassName("com.baidu.tieba", "com.baidu.tieba.frs.FrsActivity");
            intent.putExtra("name", "\u5b57\u4f53\u63a7");
            startActivity(intent);
            Toast.makeText(this, R.string.tieba_feedback_tips, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            mDlg = new FeedbackDialog(this, R.style.MyDialog);
            mDlg.show();
        }

    }

    /**
     * Creates fresh download listeners and the update dialog for the given level, stored in
     * mUpdateDialog. The dialog is shown, and its show time saved, only when the activity is in
     * front; otherwise onResume shows it later.
     */
    private AppUtils.UpdateDialog showUpdateWindow(int updateLevel) {

        Log.d(TAG, "showUpdateWindow, level = " + updateLevel + ", mIsSelfInFront = "
                + mIsSelfInFront);
        mDowloadStateChangeListener = new DownladStateChangeListener();
        mDowloadProgressListener = new DownloadProgressListener();

        mUpdateDialog = AppUtils.getUpdateDlg(this, mInfo, updateLevel, mDowloadStateChangeListener,
                mDowloadProgressListener);
        if (mIsSelfInFront) {
            Store.setUpdateDlgShowTime(this, System.currentTimeMillis());
            mUpdateDialog.show();
        }

        return mUpdateDialog;
    }

    /**
     * Two back presses less than mWaitTime ms apart exit; see onBackPressed.
     */
    private long mWaitTime = 2000;
    private long mTouchTime = 0;

    /**
     * Back closes the topmost thing first: the update dialog, then the feedback dialog, otherwise
     * it applies double-press-to-exit. Closing the update dialog also finishes the activity when
     * the update's force level is 2; otherwise, if a download is in progress, it shows a toast.
     * Example: with mTouchTime 0, a press at 10,000 ms shows the exit toast and stores 10,000. A
     * press at 11,500 ms is 1,500 ms later, below 2,000, and finishes.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
            Log.d(TAG, "finish");
            if (mInfo != null && mInfo.mIsForce == 2) {
                finish();
            } else if (mUpdateDialog.mDownloadInPrgress) {
                Toast.makeText(this, R.string.update_downloading_toast_hide, Toast.LENGTH_SHORT)
                        .show();
            }
            mUpdateDialog = null;
        } else if (mDlg != null && mDlg.isShowing()) {
            mDlg.dismiss();
            mDlg = null;
        }
        else {
            long currentTime = System.currentTimeMillis();
            if (currentTime - mTouchTime >= mWaitTime) {
                Toast.makeText(this, R.string.exit_tips, Toast.LENGTH_SHORT).show();
                mTouchTime = currentTime;
            } else {
                finish();
            }
        }
    }

    /**
     * Sets up the grid, the cat, the tips and the more button. The cat and tips start hidden when
     * the user has hidden the cat for good.
     */
    private void initViews() {
        mAdapter = new GridAdapter(this);
        mGridView = (GridView) findViewById(R.id.board_grid);
        mGridView.setAdapter(mAdapter);
        // The grid's height is known only after layout, so a one-shot global layout listener reads
        // it and then removes itself, avoiding a resize on every layout pass. Before API 16 only
        // the older removal method exists.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // remove listener
                        int sdkInt = Build.VERSION.SDK_INT;
                        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
                            mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            // old version
                            mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // For example, a 900 px tall grid gives each cell a minimum height of 300
                        // px.
                        int itemHeight = mGridView.getHeight() / 3; // one third of the grid height

                        mAdapter.setItemHeight(itemHeight);
                    }
                });
        mGridView.setOnItemClickListener(this);
        mCatView = findViewById(R.id.board_cat);
        mCatView.setOnClickListener(this);
        mTipsView = (TextView) findViewById(R.id.board_cat_tips);
        findViewById(R.id.board_more).setOnClickListener(this);
        if (Store.isHideCatForever(this)) {
            mCatView.setVisibility(View.INVISIBLE);
            mTipsView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The first tap on a cell switches its label from the first-time text to the normal text and
     * records that in Store, then the cell's action runs. The cases must match the INDEX_
     * constants and the order of the label arrays.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
        if (Store.isFirstBoardItem(this, position)) {
            Store.setFirstBoardItem(this, position);
            Holder holder = (Holder) view.getTag();
            String[] labels = getResources().getStringArray(R.array.board_label);
            holder.label.setText(labels[position]);
        }
        switch (position) {
            case INDEX_MY_FONTS: // my fonts
                StatisticsUtils.boardMyFontClick(this, mLabels[position]);
                DiyFontListActivity.startActivity(this);
                break;
            case INDEX_STORE: // font store
                StatisticsUtils.boardFontStoreClick(this, mLabels[position]);
                OldMainActivity.startOldMainActivity(this);
                break;
            case INDEX_APP_FONT: // App font
                StatisticsUtils.boardXposedClick(this, mLabels[position]);
                Utils.launchInstaller(this);
                break;
            case INDEX_CARD: // Card
                StatisticsUtils.boardCardClick(this, mLabels[position]);
                TemplateActivity.startActivity(this);
                break;
            case INDEX_AD: // Ads
                StatisticsUtils.boardAdsClick(this, mLabels[position]);
                handlerAdClick();
                break;
            case INDEX_TOOLS: // Tools
                StatisticsUtils.boardToolClick(this, mLabels[position]);
                if (FontUtils.isMeizu()) {
                    FontUtils.showMeizuNoRootDialog(this);
                } else {
                    FontUtils.showInstallRootDialog(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on the cached ad's type; a null ad or an empty type does nothing. Types other
     * than the five named ones are treated as an intent URI in mData, the same form taskCompleted
     * checks for the intent type. A malformed URI is ignored.
     */
    private void handlerAdClick() {
        if (mAdsInfo == null || TextUtils.isEmpty(mAdsInfo.mType)) {
            return;
        }
        StatisticsUtils.recommTopBannerClick(this, mAdsInfo.mSname, mAdsInfo.mDocId, 1);
        String type = mAdsInfo.mType;
        if (type.equals("font")) {
            openFont();
        } else if (type.equals("url")) {
            openUrl();
        } else if (type.equals("board")) {
            openFontBoard();
        } else if (type.equals("category")) {
            openFontCategory();
        } else if (type.equals("app")) {
            downloadAndInstallApp();
        } else {
            try {
                Intent intent = Intent.parseUri(mAdsInfo.mData, 0);
                startActivity(intent);
            } catch (URISyntaxException e) {
            }
        }
    }

    /**
     * Downloads the advertised app with the system DownloadManager into the app directory under a
     * random UUID file name, so repeated downloads never share a file. It needs mounted external
     * storage; otherwise it shows a toast and queues nothing. The notification visibility call
     * exists only from API 11.
     */
    @SuppressLint("InlinedApi")
    private void downloadAndInstallApp() {
        if (!Helpers.isExternalMediaMounted()) {
            Toast.makeText(this, R.string.sdcard_not_mounted, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.downloading_app_tips, Toast.LENGTH_LONG).show();
        File dir = FontUtils.getAppPathDir(this);
        File file = new File(dir, UUID.randomUUID() + ".apk");
        DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(mAdsInfo.mData);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("下载中...");
        Uri destination = Uri.fromFile(file);
        request.setDestinationUri(destination);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setTitle(mAdsInfo.mTitle);
        request.setVisibleInDownloadsUi(true);
        mgr.enqueue(request);
    }

    /**
     * mDocId is the category id and mData the category name; an id that is not a number falls back
     * to 1.
     */
    private void openFontCategory() {
        String name = mAdsInfo.mData;
        int cateId;
        try {
            cateId = Integer.parseInt(mAdsInfo.mDocId);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            cateId = 1;
        }
        Intent it = new Intent(this, CategoryAppListActivity.class);
        it.putExtra(CategoryAppListActivity.KEY_CATEGORY_NAME, name);
        it.putExtra(CategoryAppListActivity.KEY_CATEGORY_ID, cateId);
        startActivity(it);
        StatisticsUtils.categoryClick(this, 1, name);
    }

    /**
     * Opens a recommended-topic list built from the ad and passed as JSON in an extra. mDocId
     * becomes the board id, falling back to 1 when not numeric, and mSname the name.
     */
    private void openFontBoard() {
        Log.d(TAG, "Top Banner Item Clicked!");
        RecommTopicInfo topicInfo = new RecommTopicInfo();
        try {
            topicInfo.mBoardId = Integer.parseInt(mAdsInfo.mDocId);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            topicInfo.mBoardId = 1;
        }
        topicInfo.mName = mAdsInfo.mSname;
        Intent it = new Intent(this, RecommTopicAppListActivity.class);
        String detail = JSONParser.composeJSONObject(topicInfo).toString();
        Log.d(TAG, "detail: " + detail);
        it.putExtra("com.alrorio.fontcon.RECOMMTOPIC_INFO", detail);
        startActivity(it);
    }

    private void openUrl() {
        Log.d(TAG, "Top Banner Item Clicked!1111");
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(mAdsInfo.mData);
            intent.setData(content_url);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the font detail screen for the ad's doc id, with a download id of 0. A clone is used
     * so that blanking its icon URL for the logged JSON leaves mAdsInfo unchanged.
     */
    private void openFont() {
        Log.d(TAG, "Top Banner Item Clicked!!!!");
        Intent it = new Intent(this, FontDetailActivity.class);
        try {
            AdsInfo tmp = (AdsInfo) mAdsInfo.clone();
            tmp.mIconUrl = "";
            String detail = JSONParser.composeJSONObject(tmp).toString();
            Log.d(TAG, "banner position = " + 1 + ", detail: " + detail);
            it.putExtra("com.calvilor.gamecenter.DETAIL_DOCID", tmp.mDocId);
            it.putExtra("com.calvilor.gamecenter.DOWNLOAD_ID", 0);
            startActivity(it);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void taskStarted(HttpTask task) {
    }

    @Override
    public void taskProgress(HttpTask task, Progress progress) {
    }

    /**
     * Single callback for all network requests sent by this activity. It branches on the
     * response's request type, not on the id passed to sendRequest. Each branch reads only the
     * first element of the data list and saves it through Store for later launches and other
     * methods.
     */
    @Override
    public void taskCompleted(HttpTask task, Response obj) {
        Logger.d(TAG, "get package game check response, type: " + obj.getRequestType());
        if (obj.getRequestType() == 131) {
            ArrayList<Object> list = obj.get_data();
            if (list.size() > 0) {
                AdsInfo ads = (AdsInfo) obj.get_data().get(0);
                // An intent ad is kept only if its URI parses and some installed activity can
                // handle it; otherwise it is dropped as if the server had sent none.
                if (ads.mType.equals("intent")) {
                    try {
                        Intent intent = Intent.parseUri(ads.mData, 0);
                        ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
                        if (info == null) { // don't resolve ad item if not having app support this
                            ads = null;
                        }
                    } catch (URISyntaxException e) {
                        ads = null;
                    }
                }
                // Cache what will be shown, so the next onCreate starts from the same ad.
                if (ads == null) {
                    Store.setBoardAds(BoardActivity.this, "");
                } else {
                    Store.setBoardAds(BoardActivity.this, JSONParser.composeAds(ads).toString());
                }
                showBoardAds(ads);
            } else {
                Store.setBoardAds(BoardActivity.this, "");
                showBoardAds(null);
            }
        } else if (obj.getRequestType() == 101) {
            ArrayList<Object> list = obj.get_data();
            if (list.size() == 0) {
                Store.clearRootTips(this);
                return;
            }
            RootInfo info = (RootInfo) list.get(0);
            if (info != null) {
                Store.setRootInfo(this, info);
            } else {
                Store.clearRootTips(this);
            }
        } else if (obj.getRequestType() == 14) {
            ArrayList<Object> list = obj.get_data();
            Logger.d(TAG, "REQ_SPLASH list.size(): " + list.size());
            if (list.size() != 0) {
                SplashInfo info = (SplashInfo) list.get(0);
                // State 0 resets to the default image, 1 keeps the current one and 2 downloads the
                // new URL; other states are only logged.
                if (info.getState() == 0) { //change splash img to default image
                    Log.d(TAG, "splash picture restore default!");
                    clearSplashPicture(this);
                } else if (info.getState() == 1) { //no change
                    Log.d(TAG, "splash picture unchanged!");
                } else if (info.getState() == 2) { //changed to a new img
                    Log.d(TAG, "splash picture changes to new one!");
                    if (info.getImgUrl() == null) {
                        Log.d(TAG, "splash picture img url is null!");
                    } else { //download and save the img url
                        saveSplashPicture(this, info.getImgUrl());
                    }
                } else {
                    Log.d(TAG, "splash picture state not handled! State is " +
                            info.getState());
                }
            }
        } else if (obj.getRequestType() == 16) {
            ArrayList<Object> list = obj.get_data();
            Logger.d(TAG, "REQ_PACKAGE_URL list.size(): " + list.size());
            if (list.size() != 0) {
                String packageUrl = (String) list.get(0);
                if (!TextUtils.isEmpty(packageUrl)) {
                    Store.setGameCenterPackageUrl(this, packageUrl);
                }
            }
        } else if (obj.getRequestType() == 130) {
            ArrayList<Object> list = obj.get_data();
            Logger.d(TAG, "REQ_PACKAGE_URL list.size(): " + list.size());
            if (list.size() != 0) {
                // Saved for joinQQGroup, which handleMoreClicked calls.
                String qq = (String) list.get(0);
                if (!TextUtils.isEmpty(qq)) {
                    Store.setQQUrl(this, qq);
                }
            }
        }
        else if (obj.getRequestType() == 112) {
            ArrayList<Object> list = obj.get_data();
            Logger.d(TAG, "REQ_CONFIGS list.size(): " + list.size());
            if (list.size() != 0) {
                // Saved as JSON; JumpToCommentPage parses it back for the rating markets and the
                // rewards URL.
                ServerConfigs serverconfigs = (ServerConfigs) list.get(0);
                if (serverconfigs != null) {
                    Store.setServerConfigs(this, JSONParser.composeServerConfig(serverconfigs)
                            .toString());
                }
            }
        }
    }

    /**
     * Replaces the ad and redraws the grid unless the new ad equals the current non-null one; a
     * null ads hides the ad cell.
     */
    private void showBoardAds(AdsInfo ads) {
        if (mAdsInfo == null || !mAdsInfo.equals(ads)) {
            mAdsInfo = ads;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Returns true only when both stored values are cleared. Because of &&, a failed path clear
     * leaves the URL in place.
     */
    public boolean clearSplashPicture(Context ctx) {
        return Store.clearCachedSplashImgPath(ctx)
                && Store.clearCachedSplashUrl(ctx);
    }

    /**
     * The SmartImageView is never attached to the screen; it only downloads and caches the image
     * and reports the cache path in the callback. The URL is stored right away, before the
     * download completes, so the path arrives later.
     */
    public void saveSplashPicture(final Context ctx, String splashUrl) {
        // 下载图片到缓存并保存缓存路径
        SmartImageView imgView = new SmartImageView(ctx);
        imgView.setImageUrl(splashUrl, new SmartImageTask.OnCompleteListener() {
            @Override
            public void onComplete(String cachePath) {
                Log.d(TAG, "cachePath : " + cachePath);
                Store.setCachedSplashImgPath(ctx, cachePath);
            }
        });
        Store.setCachedSplashUrl(ctx, splashUrl);
    }

    @Override
    public void taskFailed(HttpTask task, Throwable ex) {
    }

    @Override
    public void taskCancelled(HttpTask task) {
    }

    @Override
    public String getListenName() {
        return null;
    }

    /**
     * View holder stored as each grid cell's tag; onItemClick reads it to update the label after
     * the first tap.
     */
    static class Holder {
        public SmartImageView icon;
        public TextView label;
    }

    /**
     * Fixed six-cell adapter; its item objects and ids are just the positions.
     */
    class GridAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private String[] mFirstLabels;
        private String[] mLabels;
        /**
         * Minimum cell height set by the layout listener. It stays 0 until then, which leaves
         * cells at their natural height.
         */
        private int mHeight;

        public GridAdapter(Context ctx) {
            mContext = ctx;
            mFirstLabels = ctx.getResources().getStringArray(R.array.board_label_first);
            mLabels = ctx.getResources().getStringArray(R.array.board_label);
            mInflater = LayoutInflater.from(ctx);
        }

        public void setItemHeight(int height) {
            mHeight = height;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return COUNT;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates and tags a new cell only when there is no view to reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.board_item, parent, false);
                Holder holder = new Holder();
                holder.icon = (SmartImageView) convertView.findViewById(R.id.board_icon);
                holder.label = (TextView) convertView.findViewById(R.id.board_icon_label);
                convertView.setTag(holder);
            }
            // A recycled view may have been hidden as the ad cell, so visibility is reset before
            // the ad check.
            convertView.setVisibility(View.VISIBLE);
            Holder h = (Holder) convertView.getTag();
            if (mHeight > 0) {
                convertView.setMinimumHeight(mHeight);
            }
            // Both label arrays must have at least COUNT entries, indexed by position.
            if (Store.isFirstBoardItem(mContext, position)) {
                h.label.setText(mFirstLabels[position]);
            } else {
                h.label.setText(mLabels[position]);
            }
            // Only the ad cell loads a remote icon; the other cells keep the icon set by the
            // layout.
            if (position == INDEX_AD) { // ad only
                if (mAdsInfo != null) {
                    convertView.setVisibility(View.VISIBLE);
                    h.icon.setIconImageUrl(mAdsInfo.mIconUrl);
                } else {
                    convertView.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }

    }

    /**
     * Static handler holding the activity it was created for; it turns worker-thread update
     * results into a toast or the update dialog on the main thread.
     */
    public static class MyHandler extends Handler {

        private BoardActivity mActivity;

        public MyHandler(BoardActivity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CODE_APP_NO_UPDATE_INF:
                    Toast.makeText(mActivity, R.string.update_loading_toast_newest,
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_CODE_APP_UPDATE_INF_GOT:
                    int updateLevel = msg.arg1;
                    mActivity.showUpdateWindow(updateLevel);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Forwards progress to the update dialog only for the download it tracks by mDownloadId; other
     * downloads, and progress when no dialog exists, are ignored.
     */
    public class DownloadProgressListener implements DownloadMgr.OnProgressChangeListener {

        @Override
        public void onProgressChanged(long downloadId, int percentage) {
            if (mUpdateDialog != null) {
                Log.d(TAG, "onProgressChanged, downloadId = " + downloadId + ", percentage = "
                        + percentage);

                if (downloadId == mUpdateDialog.mDownloadId) {
                    mUpdateDialog.setProgress(percentage);
                }

            }
        }
    }

    /**
     * When a download of this app or of the stored recommended market package finishes, this sets
     * the dialog to 100 percent and passes the file to updateSelf. updateSelf then uses mInfo to
     * decide between a direct install and a patch.
     */
    public class DownladStateChangeListener implements DownloadMgr.OnStateChangeListener {
        @Override
        public void onStateChanged(long downloadId, DownloadMgr.Download download) {
            if (download != null) {
                DownloadMgr.Download.DownloadState state = download.getState();
                Log.d(TAG, "onStateChanged, downloadId = " + downloadId + ", state = " + state);

                // Matches by package name; a missing app info or package name counts as no match.
                boolean isSelfDownload = (download.mRankAppInfo != null
                        && download.mRankAppInfo.packageName != null && download.mRankAppInfo.packageName
                        .equals(getPackageName()));
                boolean isRecMarketDownload = (download.mRankAppInfo != null
                        && download.mRankAppInfo.packageName != null && download.mRankAppInfo.packageName
                        .equals(Store.getRecMarketPkgName(getApplicationContext())));

                if (state == DownloadMgr.Download.DownloadState.FINISH
                        && (isSelfDownload || isRecMarketDownload)) {

                    if (mUpdateDialog != null) {
                        mUpdateDialog.setProgress(100);
                    }
                    String path = download.getDownloadFileName();
                    updateSelf(path);
                }
            }
        }
    }

    /**
     * Builds the more dialog on every call, but creates its adapter, labels, icons and click
     * listener only once.
     */
    @SuppressLint("InflateParams")
    private void openMoreSettings() {
        StatisticsUtils.boardMoreClick(this, "more");
        if (mMoreAdapter == null) {
            initMoreData();
        }
        Dialog dialog = new Dialog(this, R.style.MyDialog);
        GridView view = (GridView) LayoutInflater.from(this).inflate(R.layout.board_more_dialog,
                null);
        view.setAdapter(mMoreAdapter);
        view.setOnItemClickListener(mMoreListener);
        dialog.setContentView(view);
        dialog.show();
    }

    private void initMoreData() {
        mMoreLabels = getResources().getStringArray(R.array.board_more_settings);
        // Icons in the order handled by handleMoreClicked positions 0 to 8. The
        // board_more_settings array must follow the same order and have at least 9 entries.
        mMoreIcons = new int[]{R.drawable.ic_restore, R.drawable.ic_font_size, R.drawable.ic_rate,
                R.drawable.ic_tieba, R.drawable.ic_qq, R.drawable.ic_feedback, R.drawable.ic_faq,
                R.drawable.ic_upgrade, R.drawable.ic_about};
        mMoreAdapter = new MoreAdapter(this);

        mMoreListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleMoreClicked(position);
            }
        };
    }

    /**
     * Positions follow the icon order set in initMoreData. Case 0 restores the default font
     * through the installer chosen by InstallFactory.
     */
    protected void handleMoreClicked(int position) {
        switch (position) {
            case 0: // 恢复默认字体
                StatisticsUtils.restoreFontClick(this, 0);
                InstallFont installer = InstallFactory.getInstaller(getActivity());
                installer.restore(getActivity());
                break;
            case 1: // 字体大小
                Intent it = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                startActivity(it);
                break;
            case 2: // 评价
                JumpToCommentPage();
                break;
            case 3: // 贴吧
                StatisticsUtils.tiebaClick(this, 3);
                openTieba();
                break;
            case 4: // QQ群
                joinQQGroup(Store.getQQUrl(this));
                break;
            case 5: // 反馈
                showFeedbackDialog();
                break;
            case 6: // 使用指南
                StatisticsUtils.menuHelpClick(this);
                Intent help = new Intent();
                help.setClass(this, HelpActivity.class);
                startActivity(help);
                break;
            case 7: // 检查更新
                menuCheckUpdate();
                break;
            case 8: // 关于字体控
                Intent intent = new Intent();
                intent.setClass(this, AboutActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Same explicit launch as showFeedbackDialog; if it throws, the forum page opens in a browser
     * through TIEBA instead.
     */
    private void openTieba() {
        try {
            Intent intent = new Intent();
            intent.setPackage("com.baidu.tieba");
            intent.setClassName("com.baidu.tieba", "com.baidu.tieba.frs.FrsActivity");
            intent.putExtra("name", "字体控");
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(TIEBA));
            startActivity(intent);
        }
    }

    /**
     * Appends the stored key to the group-join deep link. Returns false and shows a toast when no
     * app handles the link, and true otherwise.
     */
    public boolean joinQQGroup(String key) {
        boolean b = true;
        Intent intent = new Intent();
        intent.setData(Uri
                .parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
                        + key));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.qq_group_fail_tips, Toast.LENGTH_LONG).show();
            b = false;
        }
        return b;
    }

    /**
     * Returns this activity for calls that need an Activity.
     */
    private Activity getActivity() {
        return this;
    }

    private String[] mMoreLabels;
    private int[] mMoreIcons;
    private BaseAdapter mMoreAdapter;
    private AdapterView.OnItemClickListener mMoreListener;

    /**
     * Nine-cell adapter for the more dialog; each cell is a TextView with its icon set as the
     * background.
     */
    class MoreAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public MoreAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return 9;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View target = convertView;
            if (target == null) {
                target = mInflater.inflate(R.layout.board_more_item, parent, false);
            }
            // board_more_item must have a TextView as its root for this cast.
            TextView view = (TextView) target;
            view.setBackgroundResource(mMoreIcons[position]);
            view.setText(mMoreLabels[position]);
            return view;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.board_more:
                openMoreSettings();
                break;
            case R.id.board_cat:
                handleClickCat();
                break;
            default:
                break;
        }
    }

    /**
     * Each tap shows a tip immediately and counts taps in a 60-second window. The window starts
     * with the first tap after a longer gap, and later taps do not move its start. The opening tap
     * resets mCatTouchCount to 0, so the 22nd tap inside the window raises it to 21. That is above
     * 20, which hides the cat and tips and stores that choice for good.
     */
    private void handleClickCat() {
        StatisticsUtils.boardTouchCatClick(this, "cat");
        showTips(true);
        long now = System.currentTimeMillis();
        if (now - mLastCatTouchTime > 60 * 1000) {
            mLastCatTouchTime = now;
            mCatTouchCount = 0;
        } else {
            mCatTouchCount++;
        }
        if (mCatTouchCount > 20) {
            mTipsView.setVisibility(View.INVISIBLE);
            mCatView.setVisibility(View.INVISIBLE);
            Store.hideCatForever(this);
        }
    }


}
