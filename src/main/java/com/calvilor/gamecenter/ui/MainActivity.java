/*
 * MainActivity is the home board screen. On creation it either forwards to the older list screen
 * when the drawer preference is stored, or builds a grid of six cells, a cat view with timed tips,
 * and a "more" dialog. After a short delay it sends several background requests with itself as
 * listener; taskCompleted stores each response in Store, keyed by request type. Update checks run
 * on worker threads and post their result to the static MyHandler, which shows the update dialog.
 * The download listeners attached to that dialog watch for this app's package to finish
 * downloading, then either hand the APK to the installer or apply a patch first.
 */
package com.calvilor.gamecenter.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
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
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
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
import com.calvilor.gamecenter.ui.widget.FeedbackDialog;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.font.x.Utils;
import com.alrorio.fontcon.DownloadReceiver;
import com.alrorio.fontcon.ExitAds;
import com.alrorio.fontcon.R;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import yi.util.AppUpdateHelper;
import yi.util.gdiff.GDiffPatcher;

/**
 * 我的主窗口
 */
public class MainActivity
        extends BaseActivity
        implements AdapterView.OnItemClickListener, TaskListener, View.OnClickListener,
        View.OnLongClickListener {

    private static final String TAG = "MainActivity";

    /**
     * Grid positions of the board cells. onItemClick switches on these values and GridAdapter
     * reports COUNT cells, so both label arrays and mIcons need at least COUNT entries in this
     * order.
     */
    public static final int INDEX_STORE = 0;

    /**
     * The ad cell. GridAdapter hides it while mAdsInfo is null and fills it from the ad, and
     * onItemClick never updates its first-use label.
     */
    public static final int INDEX_AD = 1;

    public static final int INDEX_MY_FONTS = 2;

    public static final int INDEX_APP_FONT = 3;

    public static final int INDEX_CARD = 4;

    public static final int INDEX_TOOLS = 5;

    public static final int COUNT = 6;

    /**
     * Message codes read by MyHandler. For the first code, arg1 carries the update level taken
     * from mInfo.mIsForce.
     */
    public static final int MSG_CODE_APP_UPDATE_INF_GOT = 0;

    public static final int MSG_CODE_APP_NO_UPDATE_INF = 2;

    /**
     * The update dialog while one exists. When it is non-null, onBackPressed dismisses it first,
     * onResume re-shows it if hidden, and the download listeners push progress into it.
     */
    private AppUtils.UpdateDialog mUpdateDialog;

    /**
     * Fallback feedback dialog, set only when the external forum activity cannot be started.
     * onBackPressed dismisses it if it is showing.
     */
    private FeedbackDialog mDlg;

    /**
     * Popup created by showCheckingWindow during a manual update check. The worker thread in
     * menuCheckUpdate dismisses it through mHandler.
     */
    private PopupWindow mCheckingDialog;

    /**
     * Latest update info, or null when there is none. Worker threads in checkUpdate and
     * menuCheckUpdate write it; showUpdateWindow, updateSelf and onBackPressed read it.
     */
    private AppUpdateHelper.AppUpdateInfoExtra mInfo;

    /**
     * Static and reassigned by every init call, so it refers to the most recent board instance. It
     * is created in onCreate on the main thread, so its messages and runnables run there.
     */
    public static MyHandler mHandler;

    /**
     * The "more" dialog last shown, kept so the grid item listener can dismiss it before acting.
     */
    private Dialog mDialog;

    private GridAdapter mAdapter;

    /**
     * Ad shown in the INDEX_AD cell. It is loaded from the cached JSON in onCreate and replaced by
     * showBoardAds when a fresh response arrives.
     */
    private AdsInfo mAdsInfo;

    /**
     * Cat taps counted since mLastCatTouchTime. handleClickCat resets the count to 1 once more
     * than 60 seconds have passed.
     */
    private int mCatTouchCount;

    private long mLastCatTouchTime;

    /**
     * True until the first tip has ever been shown. getTips then clears it here and in Store.
     */
    private boolean mIsFirstTips;

    private GridView mGridView;

    private View mCatView;

    private TextView mTipsView;

    /**
     * Parallel to mMoreLabels. Both are filled lazily by initMoreData and indexed by MoreAdapter
     * over positions 0 to 8.
     */
    private int[] mMoreIcons;

    private String[] mMoreLabels;

    /**
     * Labels used only as statistics names in onItemClick. GridAdapter declares its own field with
     * this name, which hides this one inside the adapter.
     */
    String[] mLabels;

    private BaseAdapter mMoreAdapter;

    private AdapterView.OnItemClickListener mMoreListener;

    private DownloadMgrImpl mDownloadMgr;

    /**
     * Posted by showTips(false) with a 2000 ms delay. showTips and hideTips both remove it first.
     */
    private Runnable mShowTipsRunnable = new Runnable() {
        @Override
        public void run() {
            mTipsView.setVisibility(View.VISIBLE);
        }

    };

    /**
     * Posted 7000 ms after every showTips call, so pending tips always disappear on their own.
     */
    private Runnable mHideTipsRunnable = new Runnable() {
        @Override
        public void run() {
            mTipsView.setVisibility(View.INVISIBLE);
        }

    };

    /**
     * True between onResume and onPause. showUpdateWindow shows its dialog only while this is set;
     * otherwise onResume shows the dialog later.
     */
    private boolean mIsSelfInFront = false;

    /**
     * Both listener fields are replaced on every showUpdateWindow call. Only the state listener is
     * unregistered, in onDestroy.
     */
    private DownloadProgressListener mDowloadProgressListener;

    private DownladStateChangeListener mDowloadStateChangeListener;

    /**
     * Length of the double-back exit window in milliseconds: a second back press within 10000 ms
     * of the exit toast finishes the activity.
     */
    private long mWaitTime = 10000;

    /**
     * Time of the last exit toast. It starts at 0, so the first back press always shows the toast,
     * because now minus 0 is far above mWaitTime.
     */
    private long mTouchTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the drawer preference stored, the activity starts the older screen and finishes in
        // onCreate. The platform then skips onStart and onResume, so the tips code in onResume,
        // which needs mHandler and mTipsView, never runs with them unset.
        if (Store.isUsingDrawer(this)) {
            OldMainActivity.startOldMainActivity(this);
            finish();
        } else {

            // Parsed before the layout is set, so the first GridAdapter.getView already knows
            // whether the ad cell is visible.
            mAdsInfo = JSONParser.parseAdsInfoFromString(Store.getBoardAds(this));
            setContentView(R.layout.activity_board);

            mLabels = getResources().getStringArray(R.array.board_label);
            mIsFirstTips = Store.isFirestShowTips(this);
            // init must run before onResume because it creates mHandler, which showTips and
            // hideTips use. initViews sets mTipsView for the same methods.
            init();
            initViews();

            checkAds();

            checkExitAds();
            checkRate();
        }
    }

    /**
     * Prompts only while Store.donotRate returns true. Each launch increments the stored start
     * count. Once the value returned before the increment reaches 10, two statistics are logged,
     * the count is reset and the invite dialog opens. For example, the launch on which the getter
     * returns 10 shows the dialog, and counting then starts again from the reset value.
     */
    private void checkRate() {

        if (Store.donotRate(this)) {
            int exlauncTimes_old = Store.getAndIncreaseStartTimes(this);
            if (exlauncTimes_old >= 10) {
                StatisticsUtils.rateMenuClick(this);
                StatisticsUtils.rateMenuAutoShow(this);
                Store.resetStartTimes(this);
                showInviteCommentDialog();
            }
        }
    }

    private void init() {
        //硬件加速
        AppUtils.enableHdAcceIfCan(this);

        createShortcut();// 创建桌面快捷键
        mDownloadMgr = DownloadMgrImpl.getInstance(this);
        // Worker threads in checkUpdate, menuCheckUpdate and updateSelf post back through this
        // handler to reach the UI thread.
        mHandler = new MyHandler(this);

        // Network refreshes wait 4 seconds (4 * 1000 ms) after start. Each request names this
        // activity as listener, so replies arrive in taskCompleted.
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

        }, 4 * 1000);
        AppUtils.checkPackageUpdate(this);
        // 联网情况
        StatisticsUtils.launchNetworkType(this, AppUtils.getNetworkType(this));

        // Refreshes the application's font MD5 record 5 seconds after start, on the main thread
        // through mHandler.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                final GameCenterApp app = (GameCenterApp) getApplication();
                app.updateCurrentFontFilesMD5();
            }
        }, 5 * 1000);

    }

    /**
     * Sends the launcher install-shortcut broadcast once per install. The Store flag is set right
     * after sending, because sendBroadcast gives no result to check.
     */
    private void createShortcut() {
        if (!Store.getShortcutCreated(this)) {
            Logger.d(TAG, "createShortcut");
            // createShortcut
            Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this,
                    R.drawable.game);

            Intent myIntent = new Intent(this, MainActivity.class);
            addIntent.putExtra("android.intent.extra.shortcut.NAME", getResources().getString(
                    R.string.app_name));
            addIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", iconRes);
            addIntent.putExtra("android.intent.extra.shortcut.INTENT", myIntent);
            this.sendBroadcast(addIntent);
            Store.setShortcutCreated(this, true);
        }
    }

    /**
     * Runs the update check off the main thread and sends the result to MyHandler. For any level
     * except 2, a 24-hour throttle applies. If the stored show time is non-zero and within
     * 86400000 ms (24 hours) of now, the message is dropped. For example, a dialog shown 10 hours
     * ago suppresses a level-1 result, while level 2 is always sent. A stored time of 0 means the
     * dialog was never shown.
     */
    private void checkUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Written from this worker thread and read later on the main thread by
                // showUpdateWindow and updateSelf.
                mInfo = AppUtils.checkGameCenterUpdate(MainActivity.this, true);
                if (mInfo != null) {
                    Message msg = mHandler.obtainMessage(MSG_CODE_APP_UPDATE_INF_GOT);
                    msg.arg1 = mInfo.mIsForce;
                    if (msg.arg1 != 2) {
                        Context ctx = MainActivity.this;
                        long last = Store.getUpdateDlgShowTime(ctx);
                        if (last != 0
                                && (System.currentTimeMillis() - last) <= 86400000L) {
                            Log.d(TAG, "update dlg has shown in recent 24 hours!");
                            return;
                        }
                    }
                    mHandler.sendMessage(msg);
                }
            }
        }).start();

    }

    private void checkPopAds() {
        // Request type 130. taskCompleted stores its non-empty string reply, which menu item 4
        // later passes to joinQQGroup as the group key.
        Request qq = RequestFactory.build(130);
        TransportOperator.getInstance(this)
                .sendRequest(this, qq, null, this, 130);
    }


    private void checkAds() {
        // Request type 131. taskCompleted validates the reply, caches it and refreshes the ad
        // cell.
        Request qq = RequestFactory.build(131);
        TransportOperator.getInstance(this).sendRequest(this, qq, null, this, 131);
    }

    // 退出广告
    private void checkExitAds() {
        ExitAds.checkAds(this, this);
    }

    /**
     * Sends request type 14 with the cached splash URL, URL-encoded, as the imgurl parameter. The
     * reply's state then clears, keeps or replaces the cached picture. If encoding throws, encode
     * stays null and null is what gets passed.
     */
    private void updateSplash() {
        Request request = RequestFactory.build(14);
        String encode = null;
        try {
            encode = URLEncoder.encode(Store.getCachedSplashUrl(this), "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "UnsupportedEncodingException");
            e.printStackTrace();
        }
        request.addGetParameter("imgurl", encode);
        TransportOperator.getInstance(this)
                .sendRequest(this, request, null, this, 0);
    }

    private void updateRootTips() {
        // Request type 101. Its reply either stores a RootInfo or clears the root tips.
        Request request = RequestFactory.build(101);
        Log.d("ROOT", request.getUrl());
        TransportOperator.getInstance(this).sendRequest(this, request, null, this, 0);
    }

    private void updatePackageUrl() {
        // Request type 16. A non-empty string reply is stored as the package URL.
        Request request = RequestFactory.build(16);
        TransportOperator.getInstance(this)
                .sendRequest(this, request, null, this, 0);
    }

    /**
     * Times here are in seconds (currentTimeMillis / 1000), unlike the millisecond throttle in
     * checkUpdate. A fetch happens when no configs are cached or more than 86400 seconds (one day)
     * have passed. For example, a last check at 1,000,000 and now 1,086,401 gives 86,401, so the
     * configs are refetched.
     */
    private void updateServerConfigs() {

        long nowtime = System.currentTimeMillis() / 1000;
        long lasttime = Store.getServerConfigsCheckTime(this);
        String strServerConfigs = Store.getServerConfigs(this);

        if (TextUtils.isEmpty(strServerConfigs) || nowtime - lasttime > 86400) {
            Request request = RequestFactory.build(112);
            TransportOperator.getInstance(this).sendRequest(this, request, null, this,
                    112);
            // The check time is saved when the request is sent, not when a reply arrives. Until
            // configs are cached, the empty check above still forces a fetch on every launch.
            Store.setServerConfigsCheckTime(this, nowtime);
        }
    }

    /**
     * 显示评论对话框
     */
    @SuppressLint("InflateParams")
    private void showInviteCommentDialog() {
        // A modal dialog that is not closed by outside touches. The positive button leads to the
        // store rating flow; the negative button records feedback status and opens the feedback
        // path.
        final Dialog dialog = new Dialog(this, R.style.Xdialog);
        View view = LayoutInflater.from(this).inflate(R.layout.invitecomment_dialog, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Button inviteButton = (Button) view.findViewById(R.id.invate_comment_positive);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StatisticsUtils.rateMenuButton(MainActivity.this);
                JumpToCommentPage();
            }
        });

        Button  commentButton = (Button) view.findViewById(R.id.invate_comment_negative);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsUtils.feedbackMenuButton(MainActivity.this);
                dialog.dismiss();
                Store.setFeedbackStatus(MainActivity.this);
                showFeedbackDialog();
            }
        });
    }

    /**
     * 跳转到商店评论 如果通过服务器跳转到指定应用商店
     */
    private void JumpToCommentPage() {

        // Marks the app as rated before trying any target. It picks the first entry of the
        // server's market list that is installed (getPackageInfo does not throw) and not disabled.
        // If none qualifies and a rewards URL is set, that URL opens with ACTION_VIEW and the
        // method returns; if starting it throws, control falls through. Without parseable configs,
        // pkgName stays null.
        Store.setRateStatus(this);
        String pkgName = null;
        ServerConfigs serverConfigs = JSONParser.parseServerConfigFromString(Store
                .getServerConfigs(this));
        if (null != serverConfigs) {
            PackageManager pm = getPackageManager();
            // 查找已安装且未禁用的应用市场
            for (String aMarketPkg : serverConfigs.mRewardsMarkets) {
                try {
                    pm.getPackageInfo(aMarketPkg, 0);
                    if (AppUtils.pkgDisabled(pm, aMarketPkg)) {
                        continue;
                    }
                    pkgName = aMarketPkg;
                    break;
                } catch (PackageManager.NameNotFoundException ex) {
                }
            }

            if (null == pkgName && !TextUtils.isEmpty(serverConfigs.mRewardsUrl)) {
                try {//指定网址
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(serverConfigs.mRewardsUrl);
                    intent.setData(content_url);
                    startActivity(intent);
                    return;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // pkgName may be null here, which leaves the market intent unbound to any package.
        PopUpDefaultMarkets(pkgName);

    }

    /**
     * 弹出默认应用商城
     */
    private void PopUpDefaultMarkets(String pkgName) {
        // Opens the market details page for this app's own package name. An empty or null pkgName
        // lets the system choose a handler. Any exception, such as no activity being able to
        // handle the URI, is caught and only printed.
        try {
            Intent intent2read = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("market://details?id=" + getPackageName()); // 这里getPackageName得到的是你的程序包名。
            // A package name containing this fragment gets that store's own URI scheme instead of
            // the market URI.
            if (pkgName != null && pkgName.contains("meizu.mstore")) {
                uri = Uri.parse("mstore:http://app.meizu.com/phone/apps/" + getPackageName());
            }
            intent2read.setData(uri);
            if (!TextUtils.isEmpty(pkgName)) {
                intent2read.setPackage(pkgName);
            }
            intent2read.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent2read);
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Returns the first entry of upInfo.mGuidemarkets whose package is installed, or null when the
     * list is null or none are installed. Unlike JumpToCommentPage, it does not check whether the
     * package is disabled. upInfo itself must not be null.
     */
    public static AppUpdateHelper.AppUpdateInfoExtra.GuideMarket getUpdateGuideMarket(
            Context ctx, AppUpdateHelper.AppUpdateInfoExtra upInfo
    ) {
        AppUpdateHelper.AppUpdateInfoExtra.GuideMarket result = null;
        if (null != upInfo.mGuidemarkets) {
            PackageManager pm = ctx.getPackageManager();
            for (AppUpdateHelper.AppUpdateInfoExtra.GuideMarket aMarket : upInfo.mGuidemarkets) {
                try {
                    pm.getPackageInfo(aMarket.pkgname, 0);
                    result = aMarket;
                    break;
                } catch (PackageManager.NameNotFoundException ex) {
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when startActivity returned without throwing. A null context or package
     * name returns false without trying.
     */
    public static boolean updateFromMarket(Context ctx, String aMarketPackageName) {
        boolean result = false;
        if (null != ctx && null != aMarketPackageName) {
            try {
                Intent intent2read = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName()); // 这里getPackageName得到的是你的程序包名。
                intent2read.setData(uri);
                intent2read.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2read.setPackage(aMarketPackageName);
                ctx.startActivity(intent2read);
                result = true;
            } catch (Exception ex) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsSelfInFront = true;
        // Re-shows an update dialog that was built while the activity was in the background, when
        // showUpdateWindow skipped show, or that was hidden since. It also records the show time
        // that the 24-hour throttle in checkUpdate reads.
        if (null != mUpdateDialog) {
            if (!mUpdateDialog.isShowing() && null != mUpdateDialog.mDlg) {
                Log.w(TAG, "showUpdateDialog again!");
                mUpdateDialog.show();
                Store.setUpdateDlgShowTime(this, System.currentTimeMillis());
            }
        }
        // Does nothing once the cat is hidden forever; otherwise tips appear after 2 seconds.
        showTips();
        StatisticsUtils.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticsUtils.onPause(this);
        mIsSelfInFront = false;
        // Cancels pending tip runnables, so a delayed show cannot fire while the screen is not in
        // front.
        hideTips();
    }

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
     * Both callbacks are removed first, so rapid cat taps leave only one show/hide pair pending.
     * With now false, the text appears at 2000 ms and hides at 7000 ms, visible for 5 seconds.
     * With now true, it is visible at once for the full 7 seconds.
     */
    private void showTips(boolean now) {
        mHandler.removeCallbacks(mShowTipsRunnable);
        mHandler.removeCallbacks(mHideTipsRunnable);
        String tips = getTips();
        mTipsView.setText(tips);
        if (now) {
            mTipsView.setVisibility(View.VISIBLE);
        } else {
            mHandler.postDelayed(mShowTipsRunnable, 2000);
        }
        mHandler.postDelayed(mHideTipsRunnable, 7000);
    }

    /**
     * The first call ever returns tips[0] and clears the first-tip flag both in memory and in
     * Store. Later calls pick a random index in [0, length), which can also be 0. The array must
     * not be empty, because Random.nextInt throws on a bound of 0.
     */
    private String getTips() {
        String[] tips = getResources().getStringArray(R.array.board_cat_tips);
        String s;
        if (mIsFirstTips) {
            mIsFirstTips = false;
            Store.setFirestShowTips(this);
            s = tips[0];
        } else {
            int index = new Random().nextInt(tips.length);
            s = tips[index];
        }
        return s;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The state listener exists only if showUpdateWindow ran, so nothing is unregistered when
        // no update was found.
        if (mDowloadStateChangeListener != null) {
            mDownloadMgr.unRegisterOnStateChangeListener(mDowloadStateChangeListener);
        }

        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
            mUpdateDialog = null;
        }
    }

    /**
     * handler for handling update info
     */
    public static class MyHandler extends Handler {
        /**
         * Holds a strong reference to the activity that created it and forwards update results to
         * that activity's UI methods on the main thread.
         */
        private MainActivity mActivity;

        public MyHandler(MainActivity activity) {
            this.mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CODE_APP_UPDATE_INF_GOT:
                    int level = msg.arg1;
                    // Level comes from mInfo.mIsForce. A value of 2 also changes back-press
                    // behaviour and bypasses the 24-hour throttle.
                    mActivity.showUpdateWindow(level);
                    break;

                case MSG_CODE_APP_NO_UPDATE_INF:
                    Toast.makeText(mActivity,
                            R.string.update_loading_toast_newest,
                            Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Manual check started from the "more" menu. Unlike checkUpdate, it has no 24-hour throttle
     * and passes false instead of true. A null result sends MSG_CODE_APP_NO_UPDATE_INF, so the
     * user gets a toast.
     */
    public void menuCheckUpdate() {
        showCheckingWindow();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mInfo = AppUtils.checkGameCenterUpdate(MainActivity.this, false);
                StatisticsUtils.settingsItemCheckUpate(MainActivity.this, mInfo != null);
                // The popup is a view, so it is dismissed through the main-thread handler rather
                // than from this worker thread.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (null != mCheckingDialog) {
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
     * @param path path of update file(patch or apk)
     */
    private void updateSelf(final String path) {
        // mIsPatch 0 means path is a full APK: it goes straight to the package installer and this
        // activity finishes. mIsPatch 1 means path is a patch applied on a worker thread before
        // installing. Any other value, or a null mInfo, does nothing.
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
                finish();
            } else if (mInfo.mIsPatch == 1) {
                Log.d(TAG, "get a update patch");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Context ctx = MainActivity.this;
                        String oriPkgName = ctx.getPackageName();
                        AppUpdateHelper helper = AppUpdateHelper.instance(ctx);
                        String oriMD5 = helper.getApkMD5(oriPkgName);
                        // The update info names the MD5 of the installed APK the patch expects. On
                        // a mismatch the method logs and stops, so nothing is written or
                        // installed.
                        if (!oriMD5.equals(mInfo.mOldApkMd5)) {
                            Log.w(TAG, "apk md5 is not equal that in update info!");
                        } else {
                            File patch = new File(path);
                            GDiffPatcher patcher = new GDiffPatcher();
                            PackageManager pm = ctx.getPackageManager();
                            PackageInfo pi = null;
                            try {
                                pi = pm.getPackageInfo(getPackageName(),
                                        PackageManager.GET_SIGNATURES);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            if (null != pi) {
                                String srcPath = pi.applicationInfo.publicSourceDir;
                                File src = new File(srcPath);
                                // The merged APK is written beside the patch as the package name
                                // plus ".apk". For example, a patch in /dl/ for package p produces
                                // /dl/p.apk.
                                String targetPath = new File(new File(path).getParent(), pi.packageName
                                        + ".apk").getPath();
                                Log.d(TAG, "path merge target path:" + targetPath);
                                File dest = new File(targetPath);
                                // isCreate becomes true when the target already exists or
                                // createNewFile succeeds. Patching requires it together with an
                                // existing source APK and patch file.
                                boolean isCreate = dest.exists();
                                if (!isCreate) {
                                    try {
                                        isCreate = dest.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (isCreate && src.exists() && patch.exists()) {
                                    try {
                                        patcher.patch(src, patch, dest);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setDataAndType(Uri.fromFile(dest),
                                            "application/vnd.android.package-archive");
                                    Log.d(TAG, "apk uri:" + Uri.fromFile(new File(path)));
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }

    @SuppressLint("InflateParams")
    private PopupWindow showCheckingWindow() {
        Logger.d(TAG, "showCheckingWindow");
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_checking_dialog, null);
        mCheckingDialog = new PopupWindow(contentView,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        mCheckingDialog.setOutsideTouchable(false);
        return mCheckingDialog;
    }

    /**
     * Tries an activity in a fixed external forum package, passing a fixed forum name as the
     * "name" extra. The toast follows only if startActivity did not throw. Any exception, such as
     * the app not being installed, falls back to the in-app FeedbackDialog, which is kept in mDlg
     * for onBackPressed.
     */
    private void showFeedbackDialog() {
        try {
            Intent intent = new Intent();
            intent.setPackage("com.baidu.tieba"); // 包名
            intent.setClassName("com.baidu.tieba", "com.baidu.tieba.frs.FrsActivity"); // 包名 + 类名
            intent.putExtra("name", "字体控");
            startActivity(intent);
            Toast.makeText(this, R.string.tieba_feedback_tips, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            mDlg = new FeedbackDialog(this,
                    R.style.MyDialog);
            mDlg.show();
        }
    }

    /**
     * Builds the dialog on every call with new download listeners, even when not in front. It is
     * shown, and the show time recorded, only while mIsSelfInFront; otherwise onResume shows it
     * later.
     */
    private AppUtils.UpdateDialog showUpdateWindow(int level) {
        Log.d(TAG, "showUpdateWindow, level = " + level + ", mIsSelfInFront = " + mIsSelfInFront);
        mDowloadStateChangeListener = new DownladStateChangeListener();
        mDowloadProgressListener = new DownloadProgressListener();
        mUpdateDialog = AppUtils.getUpdateDlg(this, mInfo, level, mDowloadStateChangeListener,
                mDowloadProgressListener);
        if (mIsSelfInFront) {
            Store.setUpdateDlgShowTime(this, System.currentTimeMillis());
            mUpdateDialog.show();
        }
        return mUpdateDialog;
    }

    /**
     * Handles the first matching case in order: open update dialog, open feedback dialog, then
     * double-back exit. For example, a first press at t=100000 shows the exit toast and exit ads
     * and sets mTouchTime. A press at t=105000 (5000 ms later, under 10000) finishes. A press at
     * t=111000 would show the toast again.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
            Log.d(TAG, "finish");
            // Dismissing a level-2 update dialog closes the activity as well. A lower level only
            // warns when its download is still running.
            if (mInfo != null
                    && mInfo.mIsForce == 2) {
                this.finish();
            } else if (mUpdateDialog.mDownloadInPrgress) {
                Toast.makeText(MainActivity.this, R.string.update_downloading_toast_hide,
                        Toast.LENGTH_SHORT).show();
            }
            mUpdateDialog = null;
        } else if (mDlg != null && mDlg.isShowing()) {
            mDlg.dismiss();
            mDlg = null;
        } else {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - mTouchTime) >= mWaitTime) {
                Toast.makeText(this, R.string.exit_tips, Toast.LENGTH_SHORT).show();
                mTouchTime = currentTime;
                ExitAds.showExitAds(this);
            } else {
                finish();
            }
        }
    }

    private void initViews() {
        mAdapter = new GridAdapter(this);
        mGridView = (GridView) findViewById(R.id.board_grid);
        mGridView.setAdapter(mAdapter);

        ViewTreeObserver observer = mGridView.getViewTreeObserver();
        // Runs once, after the first layout, when the grid height is known. The listener removes
        // itself with the API-level-specific method, then gives each cell a minimum of one third
        // of the grid height. For example, a 900 px grid gives cells at least 300 px tall.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
                    mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                mAdapter.setItemHeight(mGridView.getHeight() / 3);
            }
        });

        mGridView.setOnItemClickListener(this);

        mCatView = findViewById(R.id.board_cat);

        mCatView.setOnClickListener(this);
        mCatView.setOnLongClickListener(this);

        mTipsView = (TextView) findViewById(R.id.board_cat_tips);
        findViewById(R.id.board_more).setOnClickListener(this);
        // A cat hidden forever by handleClickCat stays hidden on every later start.
        if (Store.isHideCatForever(this)) {
            mCatView.setVisibility(View.INVISIBLE);
            mTipsView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The first click on any cell except the ad switches its label from the board_label_first
        // text to board_label immediately, through the Holder tag that GridAdapter set.
        if (position != INDEX_AD && Store.isFirstBoardItem(this, position)) {
            Store.setFirstBoardItem(this, position);
            Holder holder = (Holder) view.getTag();
            String[] labels = getResources().getStringArray(R.array.board_label);
            holder.label.setText(labels[position]);
        }
        switch (position) {
            case INDEX_STORE:
                StatisticsUtils.boardFontStoreClick(this, mLabels[INDEX_STORE]);
                OldMainActivity.startOldMainActivity(this);
                break;
            case INDEX_AD:
                StatisticsUtils.boardAdsClick(this, mLabels[INDEX_AD]);
                handlerAdClick();
                break;
            case INDEX_MY_FONTS:
                StatisticsUtils.boardMyFontClick(this, mLabels[INDEX_MY_FONTS]);
                DiyFontListActivity.startActivity(this);
                break;
            case INDEX_APP_FONT:
                StatisticsUtils.boardXposedClick(this, mLabels[INDEX_APP_FONT]);
                Utils.launchInstaller(MainActivity.this);
                break;
            case INDEX_CARD:
                StatisticsUtils.boardCardClick(this, mLabels[INDEX_CARD]);
                TemplateActivity.startActivity(this);
                break;
            case INDEX_TOOLS:
                StatisticsUtils.boardToolClick(this, mLabels[INDEX_TOOLS]);
                if (FontUtils.isMeizu()) {
                    FontUtils.showMeizuNoRootDialog(this);
                } else {
                    FontUtils.showInstallRootDialog(this);
                }
                break;
        }
    }

    /**
     * Needs a loaded ad with a non-empty type. It logs a click statistic, then dispatches on the
     * type: font, url, board, category and app have their own handlers. Any other type is parsed
     * as an intent URI, and a URISyntaxException is silently ignored.
     */
    private void handlerAdClick() {
        if (mAdsInfo != null && !TextUtils.isEmpty(mAdsInfo.mType)) {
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
                DownloadReceiver.downloadAndInstallApp(this, mAdsInfo.mData, mAdsInfo.mTitle);
            } else {
                try {
                    Intent intent = Intent.parseUri(mAdsInfo.mData, 0);
                    startActivity(intent);
                } catch (URISyntaxException e) {
                }
            }
        }
    }

    /**
     * mData is used as the category name and mDocId as its id. A non-numeric id, for example
     * "abc", falls back to category 1.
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
     * A non-numeric mDocId falls back to board 1. The topic is sent to the next activity as a JSON
     * string extra.
     */
    private void openFontBoard() {
        Log.d(TAG, "Top Banner Item Clicked!");
        RecommTopicInfo topicInfo = new RecommTopicInfo();

        {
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
    }

    /**
     * URLs with the forum prefix first try the external forum app. If that throws, or the URL does
     * not match, the URL opens with ACTION_VIEW, and failures are only printed.
     */
    private void openUrl() {
        Log.d(TAG, "Top Banner Item Clicked!1111");
        boolean isTb = false;
        if (isTieba(mAdsInfo.mData)) {
            try {
                Intent intent = new Intent();
                intent.setPackage("com.baidu.tieba"); // 包名
                intent.setClassName("com.baidu.tieba", "com.baidu.tieba.frs.FrsActivity"); // 包名 + 类名
                intent.putExtra("name", "字体控");
                this.startActivity(intent);
                isTb = true;
            } catch (Exception e) {
            }
        }
        if (!isTb) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(mAdsInfo.mData);
                intent.setData(content_url);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only for non-empty URLs starting with this exact http prefix, so an https link with the
     * same host does not match.
     */
    private boolean isTieba(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.startsWith("http://tieba.baidu.com");
    }

    private void openFont() {
        Log.d(TAG, "Top Banner Item Clicked!!!!");

        Intent it = new Intent(this, FontDetailActivity.class);

        try {
            // Works on a clone, so clearing mIconUrl does not change the ad that the grid cell
            // displays. The detail screen receives only the doc id and a download id of 0.
            AdsInfo tmp = (AdsInfo) mAdsInfo.clone();
            tmp.mIconUrl = "";
            String detail = JSONParser.composeJSONObject(tmp).toString();
            Log.d(TAG, "banner position = 1, detail: " + detail);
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
     * Dispatches on the reply's request type; each branch reads the parsed list from get_data.
     * Type 131 keeps only the first ad. An "intent" ad is dropped when its URI fails to parse or
     * resolveActivity finds no handler. The ad is then cached as JSON, or as an empty string when
     * dropped or when the list is empty, and showBoardAds refreshes the cell.
     */
    @Override
    public void taskCompleted(HttpTask task, Response obj) {
        Log.d(TAG, "get package game check response, type: " + obj.getRequestType());
        if (obj.getRequestType() == 131) {
            ArrayList<Object> list = obj.get_data();
            if (list.size() > 0) {
                AdsInfo ads = (AdsInfo) obj.get_data().get(0);
                if (ads.mType.equals("intent")) {
                    try {
                        Intent intent = Intent.parseUri(ads.mData, 0);
                        ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
                        if (info == null) {
                            ads = null;
                        }
                    } catch (URISyntaxException e) {
                        ads = null;
                    }
                }
                if (ads == null) {
                    Store.setBoardAds(this, "");
                } else {
                    Store.setBoardAds(this, JSONParser.composeAds(ads).toString());
                }
                showBoardAds(ads);
            } else {
                Store.setBoardAds(this, "");
                showBoardAds(null);
            }
        } else if (obj.getRequestType() == 101) {//delete some old infomation
            ArrayList<Object> list = obj.get_data();
            if (list.size() == 0) {
                Store.clearRootTips(this);
            } else {
                RootInfo info = (RootInfo) list.get(0);
                if (info != null) {
                    Store.setRootInfo(this, info);
                } else {
                    Store.clearRootTips(this);
                }
            }
        } else if (obj.getRequestType() == 14) {
            ArrayList<Object> list = obj.get_data();
            Logger.d(TAG, "REQ_SPLASH list.size(): " + list.size());
            if (list.size() != 0) {
                SplashInfo splashInfo = (SplashInfo) list.get(0);
                if (splashInfo.getState() == 0) {
                    Log.d(TAG, "splash picture restore default!");
                    clearSplashPicture(this);
                } else if (splashInfo.getState() == 1) {
                    Log.d(TAG, "splash picture unchanged!");
                } else if (splashInfo.getState() == 2) {
                    Log.d(TAG, "splash picture changes to new one!");
                    if (splashInfo.getImgUrl() == null) {
                        Log.d(TAG, "splash picture img url is null!");
                    } else {
                        saveSplashPicture(this, splashInfo.getImgUrl());
                    }
                } else {
                    Log.d(TAG, "splash picture state not handled! State is " + splashInfo.getState());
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
                String qq = (String) list.get(0);
                if (!TextUtils.isEmpty(qq)) {
                    Store.setQQUrl(this, qq);
                }
            }
        } else if (obj.getRequestType() == 132) {
            ArrayList<Object> list = obj.get_data();
            Log.d(TAG, "ads size: " + list.size());
            if (list != null) {
                if (list.size() != 1) {
                    Store.updateExitAds(this, list);
                } else {
                    ArrayList<Object> adslist = (ArrayList<Object>) list.get(0);
                    Store.updateExitAds(this, adslist);
                }
            }

        } else if (obj.getRequestType() == 112) {
            ArrayList<Object> list = obj.get_data();
            Logger.d(TAG, "REQ_CONFIGS list.size(): " + list.size());
            if (list.size() != 0) {
                ServerConfigs serverconfigs = (ServerConfigs) list.get(0);
                if (serverconfigs != null) {
                    Store.setServerConfigs(this, JSONParser.composeServerConfig(serverconfigs).toString());
                }
            }
        }
    }

    /**
     * Skips the grid refresh only when the current ad equals the new one by AdsInfo.equals. A null
     * ads value makes GridAdapter hide the ad cell on the next redraw.
     */
    private void showBoardAds(AdsInfo ads) {
        if (mAdsInfo == null) {
            mAdsInfo = ads;
        } else if (mAdsInfo.equals(ads)) {
            return;
        } else {
            mAdsInfo = ads;
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true only when both clears return true. Because && short-circuits, the cached URL is
     * not cleared when clearing the image path returns false.
     */
    public boolean clearSplashPicture(Context ctx) {
        if (Store.clearCachedSplashImgPath(ctx) && Store.clearCachedSplashUrl(ctx)) {
            return true;
        }
        return false;
    }

    /**
     * Save splash picture.
     *
     * @param imgUrl the picture's url
     */
    public void saveSplashPicture(final Context ctx, String imgUrl) {
        // Loads the image through a throwaway SmartImageView, and the cache path is stored only
        // when loading completes. The URL is stored at once, so the cached URL can be ahead of the
        // cached path until then. updateSplash sends that URL back on the next start.
        new SmartImageView(ctx).setImageUrl(imgUrl, new SmartImageTask.OnCompleteListener() {
            @Override
            public void onComplete(String cachePath) {
                Log.d(TAG, "cachePath : " + cachePath);
                Store.setCachedSplashImgPath(ctx, cachePath);
            }
        });

        Store.setCachedSplashUrl(ctx, imgUrl);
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.board_more:
                openMoreSettings();
                break;

            case R.id.board_cat:
                handleClickCat();
                break;
        }
    }

    /**
     * Every tap shows tips at once. A tap more than 60 seconds after the window start opens a new
     * window with a count of 1; otherwise the count grows. The window start does not move on
     * counted taps. The 81st tap within one window hides the cat and tips and stores the
     * hide-forever flag, which also stops showTips in onResume.
     */
    private void handleClickCat() {
        StatisticsUtils.boardTouchCatClick(this, "cat");
        showTips(true);
        long now = System.currentTimeMillis();
        if (now - mLastCatTouchTime > 60 * 1000) {
            mLastCatTouchTime = now;
            mCatTouchCount = 1;
        } else {
            mCatTouchCount++;
        }

        if (mCatTouchCount > 80) {
            mTipsView.setVisibility(View.INVISIBLE);
            mCatView.setVisibility(View.INVISIBLE);
            Store.hideCatForever(this);
        }
    }

    /**
     * A long press on the cat opens the drawer-switch dialog only after more than 20 counted taps
     * within the current 60-second window. Returning true consumes the press, so no click follows
     * it.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean handled;
        switch (v.getId()) {
            case R.id.board_cat:
                long now = System.currentTimeMillis();
                if (mCatTouchCount > 20 && now - mLastCatTouchTime < 60 * 1000) {
                    showSwitchToDrawerDialog();
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Confirming stores the drawer preference, so every later onCreate forwards straight to the
     * older screen. Cancelling resets the tap count to 1, so another 20 taps are needed before the
     * dialog can appear again.
     */
    private void showSwitchToDrawerDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        final CustomDialog dialog = builder.create();
        dialog.setTitle(R.string.dialog_drawer_title);
        dialog.setMessage(R.string.dialog_drawer_msg);
        dialog.setPositiveButton(getString(R.string.dialog_drawer_ok),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        Store.setUsingDrawer(MainActivity.this);
                        OldMainActivity.startOldMainActivity(MainActivity.this);
                        finish();
                    }
                }
        );
        dialog.setNegativeButton(getString(android.R.string.cancel),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        mCatTouchCount = 1;
                        d.dismiss();
                    }
                }
        );
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The adapter and listener are built once and reused. A new dialog is created on every open
     * and kept in mDialog for the item listener.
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
        mDialog = dialog;
        dialog.show();
    }

    /**
     * The nine icons must line up with the nine entries of the board_more_settings label array,
     * because MoreAdapter always reports 9 items and indexes both arrays by position.
     */
    private void initMoreData() {
        mMoreLabels = getResources().getStringArray(R.array.board_more_settings);
        mMoreIcons = new int[]{R.drawable.ic_restore, R.drawable.ic_font_size, R.drawable.ic_rate,
                R.drawable.ic_tieba, R.drawable.ic_qq, R.drawable.ic_feedback, R.drawable.ic_faq,
                R.drawable.ic_upgrade, R.drawable.ic_about};
        mMoreAdapter = new MoreAdapter(this);
        mMoreListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                handleMoreClicked(position);
            }
        };
    }

    /**
     * Positions follow the mMoreIcons order: 0 restore font, 1 display settings, 2 rating flow, 3
     * forum, 4 group join with the key stored from the type-130 reply, 5 feedback, 6 help, 7
     * manual update check, 8 about.
     */
    protected void handleMoreClicked(int position) {
        switch (position) {
            case 0:
                StatisticsUtils.restoreFontClick(this, 0);
                InstallFont installer = InstallFactory.getInstaller(getActivity());
                installer.restore(getActivity());
                break;

            case 1:
                Intent it = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                startActivity(it);
                break;
            case 2:
                JumpToCommentPage();
                break;

            case 3:
                StatisticsUtils.tiebaClick(this, 3);
                openTieba();
                break;

            case 4:
                joinQQGroup(Store.getQQUrl(this));
                break;

            case 5:
                showFeedbackDialog();
                break;

            case 6:
                StatisticsUtils.menuHelpClick(this);
                Intent help = new Intent();
                help.setClass(this, HelpActivity.class);
                startActivity(help);
                break;

            case 7:
                menuCheckUpdate();
                break;

            case 8:
                Intent intent = new Intent();
                intent.setClass(this, AboutActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Tries the external forum app first and, if starting it throws, opens the web address in
     * TIEBA with ACTION_VIEW.
     */
    private void openTieba() {
        try {
            Intent intent = new Intent();
            intent.setPackage("com.baidu.tieba");
            intent.setClassName("com.baidu.tieba",
                    "com.baidu.tieba.frs.FrsActivity");
            intent.putExtra("name", "字体控");
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(TIEBA));
            startActivity(intent);
        }
    }

    private static final String TIEBA = "http://tieba.baidu.com/f?kw=%E5%AD%97%E4%BD%93%E6%8E%A7";

    /**
     * The key is appended as is to a fixed deep-link URI. If no installed app can start it, the
     * method shows a toast and returns false.
     */
    public boolean joinQQGroup(String key) {
        boolean ret = true;
        Intent intent = new Intent();
        intent.setData(Uri
                .parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
                        + key));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.qq_group_fail_tips,
                    Toast.LENGTH_LONG).show();
            ret = false;
        }
        return ret;
    }

    private Activity getActivity() {
        return this;
    }

    /**
     * Fixed nine-item adapter. Each item is a TextView with its icon drawn above the label, and a
     * convertView is reused when offered.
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
            TextView view = (TextView) (convertView == null ? mInflater.inflate(
                    R.layout.board_more_item, parent, false) : convertView);
            view.setCompoundDrawablesWithIntrinsicBounds(0, mMoreIcons[position], 0, 0);
            view.setText(mMoreLabels[position]);

            return view;
        }

    }

    /**
     * View holder stored as each grid cell's tag by GridAdapter.getView and read back by
     * onItemClick to relabel a cell.
     */
    static class Holder {
        public SmartImageView icon;
        public TextView label;
    }

    /**
     * Supplies the COUNT board cells. mIcons has 0 at the ad position because that cell's image
     * comes from the ad's icon URL. mHeight stays 0 until the layout listener in initViews sets
     * it.
     */
    class GridAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private int mHeight;
        private int[] mIcons;
        private String[] mLabels;
        private String[] mFirstLabels;

        public GridAdapter(Context ctx) {
            mContext = ctx;
            mFirstLabels = ctx.getResources().getStringArray(R.array.board_label_first);
            mLabels = ctx.getResources().getStringArray(R.array.board_label);

            mInflater = LayoutInflater.from(ctx);
            mIcons = new int[]{R.drawable.ic_board_online_fonts, 0, R.drawable.ic_board_my_fonts,
                    R.drawable.ic_board_app_fonts, R.drawable.ic_board_card, R.drawable.ic_board_tools};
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
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.board_item, parent, false);
                Holder holder = new Holder();
                holder.icon = (SmartImageView) convertView.findViewById(R.id.board_icon);
                holder.label = (TextView) convertView.findViewById(R.id.board_icon_label);
                convertView.setTag(holder);
            }

            // Visibility is reset first because a recycled view may have been the hidden ad cell.
            convertView.setVisibility(View.VISIBLE);
            Holder h = (Holder) convertView.getTag();
            if (mHeight > 0) {
                convertView.setMinimumHeight(mHeight);
            }
            // Cells not yet clicked show the board_label_first text. onItemClick clears the flag
            // on the first click.
            if (Store.isFirstBoardItem(mContext, position)) {
                h.label.setText(mFirstLabels[position]);
            } else {
                h.label.setText(mLabels[position]);
            }
            h.icon.setBackgroundResource(mIcons[position]);
            // Position 1 is INDEX_AD. With an ad, the icon and label come from it; without one,
            // the cell stays invisible but keeps its grid slot.
            if (position == 1) {
                if (mAdsInfo != null) {
                    convertView.setVisibility(View.VISIBLE);
                    h.icon.setToBackground();
                    h.icon.setIconImageUrl(mAdsInfo.mIconUrl);
                    h.label.setText(mAdsInfo.mTitle);
                } else {
                    convertView.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }

    }

    /**
     * Passes progress to the update dialog only for the download id that dialog started.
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
     * When a download finishes and its package is either this app or the stored recommended market
     * package, the dialog shows 100 percent and updateSelf installs the file. updateSelf uses
     * mInfo to decide between a full APK and a patch in both cases.
     */
    public class DownladStateChangeListener implements DownloadMgr.OnStateChangeListener {

        @Override
        public void onStateChanged(long downloadId, DownloadMgr.Download download) {
            if (download != null) {
                DownloadMgr.Download.DownloadState state = download.getState();
                Log.d(TAG, "onStateChanged, downloadId = " + downloadId + ", state = " + state);

                boolean isSelfDownload = false;
                if (download.mRankAppInfo != null && download.mRankAppInfo.packageName != null) {
                    isSelfDownload = download.mRankAppInfo.packageName.equals(getPackageName());
                }

                boolean isMarketDownload = download.mRankAppInfo != null && download.mRankAppInfo.packageName != null
                        && download.mRankAppInfo.packageName.equals(Store.getRecMarketPkgName(getApplicationContext()));
                if (state == DownloadMgr.Download.DownloadState.FINISH && (isSelfDownload || isMarketDownload)) {
                    if (mUpdateDialog != null) {
                        mUpdateDialog.setProgress(100);
                    }
                    String path = download.getDownloadFileName();
                    updateSelf(path);
                }
            }
        }

    }

}
