/*
 * Runs as a started background Android service that receives intents, network responses and
 * download-manager callbacks, and moves most of the work onto one background handler thread. There
 * it reconciles the local game, favourite and message databases with the server, checks for and
 * installs its own updates, and resends stored feedback. onStartCommand turns each intent action
 * into a message code for ServiceHandler, and taskCompleted re-posts each network response by
 * request type, so handlers for those messages run one at a time in posting order. Download state
 * and progress callbacks update AppStateManager and the download notifications, and a finished
 * self-update download is passed to tryToUpdateSelf. onCreate must run first, because it builds
 * the thread, both handlers and the window and activity managers that later calls read.
 */
package com.calvilor.gamecenter.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.downloads.Request;
import com.calvilor.gamecenter.feedback.FeedbackDataHelper;
import com.calvilor.gamecenter.feedback.FeedbackInfo;
import com.calvilor.gamecenter.model.CollectionList;
import com.calvilor.gamecenter.model.FavorCollection;
import com.calvilor.gamecenter.model.MessageList;
import com.calvilor.gamecenter.model.UpdateInfo;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.receiver.ExternalReceiver;
import com.calvilor.gamecenter.utils.AccountUtils;
import com.calvilor.gamecenter.utils.AppStateManager;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.LauncherUtil;
import com.calvilor.gamecenter.utils.LocalGameDBHelper;
import com.calvilor.gamecenter.utils.NotificationUtils;
import com.calvilor.gamecenter.utils.PackageUtils;
import com.calvilor.gamecenter.utils.ProfileDBHelper;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

import yi.util.AppUpdateHelper;

/**
 * Serves as the TaskListener for every network request it sends and as the download manager's
 * progress and state listener; both listeners are registered in onCreate and removed in onDestroy.
 */
public class GameCenterService extends Service implements TaskListener,
        DownloadMgr.OnProgressChangeListener, DownloadMgr.OnStateChangeListener {
    /**
     * Used as the log tag and also returned by getListenName as this listener's name.
     */
    private static final String TAG = "GameCheckService";
    
    /**
     * Set in initRocketResource, not in a field initialiser, so tryToUpdateSelf depends on
     * onCreate having already run.
     */
    private ActivityManager mActivityManager;
    /**
     * Background-priority thread whose looper drives mServiceHandler; onDestroy quits it.
     */
    private HandlerThread mServiceThread;
    /**
     * Every intent action and network completion is posted here, so the database and network work
     * in its handlers never overlaps with itself.
     */
    private ServiceHandler mServiceHandler;
    /**
     * Download manager singleton that this service listens to; other methods also call
     * DownloadMgrImpl.getInstance directly.
     */
    private DownloadMgrImpl mDownloadMgr;
    /**
     * Filled from existing downloads by the first message posted in onCreate, then updated on
     * installs, uninstalls and download state changes.
     */
    private AppStateManager mAppStateManager;

    // feedback
    public static final String ACTION_SEND_FEEDBACK = "send_feedback";

    /**
     * Serves both as the action of the daily alarm's broadcast to ExternalReceiver and as an
     * intent action here that re-registers that alarm.
     */
    public static final String ACTION_ALARM_SCHEDULE = "com.alrorio.fontcon.ALERM_SCHEDULE";

    public static final String ACTION_CHECK_GAME_UPDATE = "check_game_update";
    
    /**
     * Makes onStartCommand post MSG_CODE_CHECK_PACKAGE to the service thread.
     */
    public final static String ACTION_CHECK_GAME_PACKAGE = "check_game_package";

    /**
     * One action covers both installs and uninstalls; INTENT_EXTRA_IS_INSTALL tells them apart.
     */
    public final static String ACTION_GAME_INSTALLED_UNINSTALLED = "game_installed_unstall";

    /**
     * Package name extra read for ACTION_GAME_INSTALLED_UNINSTALLED and passed on as msg.obj.
     */
    public final static String INTENT_EXTRA_PKG_NAME = "pkg_name";

    /**
     * Boolean extra; onStartCommand encodes true as arg1 0 and false or a missing extra as arg1 1.
     */
    public final static String INTENT_EXTRA_IS_INSTALL = "is_install";
    
    public final static String ACTION_STORAGE_INSUFFICIENT = "storage_insufficient";
    
    //widget
    public static final String ACTION_ROCKET_ANIMATION  = "rocket_animation";
    /**
     * Obtained in initRocketResource; the ADD_VIEW and REMOVE_VIEW messages attach and detach
     * mRocketAnimationRoot through it.
     */
    private WindowManager mWindowManager;
    /**
     * Built once in initRocketResource and not changed afterwards.
     */
    private WindowManager.LayoutParams mLayoutParams;
    /**
     * The view that MSG_CODE_ADD_VIEW attaches and MSG_CODE_REMOVE_VIEW detaches, so a remove
     * expects an earlier add of the same view.
     */
    private RelativeLayout mRocketAnimationRoot;
      
    //游戏详情页面，许称赞功能
    private ArrayList<FavorCollection> mNeedReportFavorList = new ArrayList<FavorCollection>();
    /**
     * Bundles the server's read and unread message id lists so that both travel through one
     * Message.obj to isMessageNeedUpdate.
     */
    private class MsgListPair
    {
        /**
         * Ids the server reports as read; isMessageNeedUpdate expects the local state for each of
         * them to be 1.
         */
        public ArrayList<Integer> mReadMsgList;
        /**
         * Ids the server reports as unread; isMessageNeedUpdate flags any of them whose local
         * state is 2.
         */
        public ArrayList<Integer> mUnReadMsgList;
    }

    /**
     * Batches of installed packages to be checked against the server; a batch's index is the task
     * id sent by requestLocalGames and is echoed back as msg.arg1 to onPackageChecked.
     */
    private List<ArrayList<PackageInfo>> mPkgsArray = new ArrayList<ArrayList<PackageInfo>>();
    /**
     * Message code 0 goes to mHandler on the main thread and every other code to mServiceHandler;
     * all codes from 0 to 24 are distinct, so no value is read differently by the two handlers.
     */
    private static final int MSG_CODE_APK_DELETE_HINT = 0;
    private static final int MSG_CODE_CHECK_PACKAGE = 1;
    private static final int MSG_CODE_ON_PACKAGE_CHECKED = 2;
    private static final int MSG_CODE_ON_UPDATED = 3;
    private static final int MSG_CODE_ON_GAME_INSTALLED = 4;
    private static final int MSG_CODE_INIT_APP_STATE = 5;
    private static final int MSG_CODE_SEND_FEEDBACK = 6;
    private static final int MSG_CODE_FEEDBACK_SEND_COMPLETED = 7;
    /**
     * Intent action that runs the self-update check and then the storage-state report on the
     * service thread.
     */
    public static final String ACTION_DAILY_TASK = "daily_task";
    
    /**
     * Intent action that installs a finished download; its id comes in INTENT_EXTRA_GAME_DL_ID.
     */
    public static final String ACTION_INSTALL_GAME = "install_game";
    /**
     * An int extra; when it is missing, onStartCommand reads the default -1 and posts nothing.
     */
    public static final String INTENT_EXTRA_GAME_DL_ID = "game_dl_id";
    
    //for account intent
    public static final String INTENT_EXTRA_ACCOUNT_RD_MSG_LIST = "rd_msg_list";
    /**
     * Integer list extra of unread message ids; it is used only when the read list is also
     * present.
     */
    public static final String INTENT_EXTRA_ACCOUNT_URD_MSG_LIST = "urd_msg_list";
    /**
     * Integer list extra of the server's favourite collection ids; it is checked on its own,
     * independent of the message lists.
     */
    public static final String INTENT_EXTRA_ACCOUNT_FAVOR_LIST = "account_favorgame_list";
    /**
     * Carries the message and favourite id lists described by the extras above.
     */
    public static final String ACTION_ACCOUNT_BASICINFO_COMPLETE = "account_basicinfo";
    /**
     * Whether this becomes a login or a logout is decided by AccountUtils.isLogin at the time the
     * intent is handled, not by an extra.
     */
    public static final String ACTION_ACCOUNT_CHANGE = "account_change";
    
    /**
     * Posted once from onCreate and again for each ACTION_ALARM_SCHEDULE intent; every time it
     * registers the daily alarm again.
     */
    private static final int MSG_CODE_SCHEDULE_ALRAM = 8;
    
    /**
     * Carries a package name in msg.obj to onWidgetIconClicked.
     */
    private static final int MSG_CODE_ROCKET_ANIMATION = 9;
    private static final int MSG_CODE_SMOKE_APPEAR_ANIMATION = 10;
    private static final int MSG_CODE_SMOKE_DISAPPEAR_ANIMATION = 11;
    private static final int MSG_CODE_ADD_VIEW = 12;
    private static final int MSG_CODE_TEXT_APPEAR_ANIMATION = 13;
    private static final int MSG_CODE_REMOVE_VIEW = 14;
    /**
     * Shifts the rocket view right by arg1 squared pixels; for example, arg1 3 moves it 9 pixels.
     */
    private static final int MSG_CODE_UPDATE_ROCKET = 15;
    private static final int MSG_CODE_DAILY_TASK = 16;
    private static final int MSG_CODE_INSTALL_GAME = 17;
    private static final int MSG_CODE_ON_GETCOLLECTION = 18;
    private static final int MSG_CODE_ACCOUNT_INFO = 19;
    private static final int MSG_CODE_ON_GETMESSAGE = 20;
    private static final int MSG_CODE_ACCOUNT_FAVOR_INFO = 21;
    private static final int MSG_CODE_CHECK_MESSAGE_STATE = 22;
    private static final int MSG_CODE_ACCOUNT_LOGOUT = 23;
    private static final int MSG_CODE_ACCOUNT_LOGIN = 24;
    
    /**
     * Together with ALARM_MIN_IN_HOUR this gives a daily alarm time of 20:08 local time.
     */
    private static final int ALARM_HOUR_IN_DAY = 20;
    private static final int ALARM_MIN_IN_HOUR = 8;
    
    /**
     * 3600 * 24 * 1000 = 86,400,000 ms, the repeat interval of the alarm; it fits in an int before
     * being widened to long.
     */
    private static final long ONE_DAY = 3600*24*1000;
    
    /**
     * Static and replaced in every onCreate; onGameInstalled posts the apk-deleted toast through
     * it.
     */
    private static Handler mHandler;

    /**
     * Returns null, so the service can be started but not bound.
     */
    @Override
    public IBinder onBind(Intent arg0) {

        return null;
    }
    
    /**
     * Only a non-system install registers the repeating daily broadcast to ExternalReceiver; a
     * system app returns without scheduling anything.
     */
    private void setAlarm() {
        if (!PackageUtils.isSystemApp(this)) {
            Intent it = new Intent(ACTION_ALARM_SCHEDULE);
            it.setClass(this, ExternalReceiver.class);
            // Request code 0 and flags 0 always produce the same PendingIntent for this intent, so
            // each call replaces the earlier alarm instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, it, 0);
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // Only hour and minute are set; seconds and milliseconds keep their current values,
            // and a time already past today is not moved to tomorrow. For example, at 21:30:15 the
            // first trigger is today at 20:08:15.
            Calendar cla = Calendar.getInstance();
            cla.set(Calendar.HOUR_OF_DAY,ALARM_HOUR_IN_DAY);
            cla.set(Calendar.MINUTE,ALARM_MIN_IN_HOUR);
            long time = cla.getTimeInMillis();
            Log.d(TAG,"next alarm time:" + time);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, ONE_DAY, pendingIntent);
        }
    }
    
    /**
     * Asks LauncherUtil.isLaunchAppUninstalled about the package and logs the answer together with
     * the install flag; no other state is changed.
     */
    private void updateLauncherIcon(String pkg, boolean isInstall) {
        boolean updateNeeded;
        if (isInstall) {
            updateNeeded = LauncherUtil.isLaunchAppUninstalled(this, pkg);
        } else {
            updateNeeded = LauncherUtil.isLaunchAppUninstalled(this, pkg);
        }
        
        Log.d(TAG, "updateLauncherIcon, pkg = " + pkg + ", updateNeeded = "
                + updateNeeded + ", isInstall = " + isInstall);
    }
    
    /**
     * Syncs local favourites against the server's list of collection ids and returns true when a
     * server id has no local row, which tells the caller to fetch the full list. For example,
     * server [5, 7] and local [5, 9]: row 9 is deleted, 7 is missing, and the result is true.
     * collectionids must not be null; onStartCommand only posts a non-null list.
     */
    private boolean preHandleFavorList(ArrayList<Integer> collectionids)
    {
        ProfileDBHelper dbhelper = ProfileDBHelper.instance(this);
        // A snapshot taken before any deletion; the second loop reads it too, but the deleted ids
        // are not in the server list anyway.
        ArrayList<FavorCollection> dbfavorlist = dbhelper.queryAllFavorGames();
        Log.d(TAG, "PreHandleFavorList, server:" + collectionids + ", local:" + dbfavorlist);
        for (FavorCollection dbfavorgame: dbfavorlist) {
            boolean isItemInServer = false;
            int localfavorid = dbfavorgame.getmCollectionId();
            for (Integer serverfavorid: collectionids) {
                // localfavorid is an int, so the Integer is unboxed and the two are compared by
                // value, not by reference.
                if (localfavorid == serverfavorid) {
                    isItemInServer = true;
                    break;
                }
            }
            if (!isItemInServer) {
                dbhelper.deleteCollectionById(localfavorid);
            }
        }
        
        // Stops at the first server id that has no local row; returns false only when every server
        // id already exists locally.
        for (Integer serverfavorid: collectionids) {
            boolean isItemInLocal = false;
            for (FavorCollection dbfavorgame: dbfavorlist) {
                if (dbfavorgame.getmCollectionId() == serverfavorid) {
                    isItemInLocal = true;
                    break;
                }
            }
            if (!isItemInLocal) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the download by id; an unknown id does nothing. The file is handed to
     * installPackage, after an install statistic is recorded, only when startInstallGame for the
     * package returns true.
     */
    private void installDownloadedGame(int dlId) {
        DownloadMgrImpl dm = DownloadMgrImpl.getInstance(this);
        DownloadMgr.Download dl = dm.getDownloadInfo(dlId);
        if (dl != null) {
        	boolean isStart = PackageUtils.instance(this)
                    .startInstallGame(dl.mRankAppInfo.packageName);
        	if(isStart){
        		StatisticsUtils.downloadedAutoInstall(this, dl.mRankAppInfo.appName,
                    dl.mRankAppInfo.docid);
        		PackageUtils.instance(this).installPackage(
                    dl.getDownloadFileName(), dl.mRankAppInfo.appName,
                    dl.mRankAppInfo.versionCode);
        	}
        }
    }
    
    /**
     * Installs an apk from a file path, passing a fixed app name and version code 1 to
     * installPackage; a null or empty path does nothing.
     */
    private void installDownloadedGame(String path) {
        if (!TextUtils.isEmpty(path)) {
            PackageUtils.instance(this).installPackage(path, "Root", 1);
        }
    }

    /**
     * Returns false when this app's activity is the top task, when the app is not a system app, or
     * when a level-2 download is missing or fails isSignedLikeSelf. Otherwise it returns true, and
     * only level 2 actually installs here. Callers show the self-update notification only on
     * false.
     */
    private boolean tryToUpdateSelf(long downloadId) {
        // Only the top task is requested; the check assumes the list holds at least that one
        // entry.
        List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
        String topPkgName = tasks.get(0).topActivity.getPackageName();

        Log.d(TAG, "tryToUpdateSelf, downloadId = " + downloadId
                + ", topPackage = " + topPkgName);

        // if the game center is on top, don't update it
        if (topPkgName.equals(this.getPackageName())) {
            return false;
        } else {

            // only a system app updates itself here
            if (!PackageUtils.isSystemApp(this)) {
                Log.d(TAG, "gamecenter is not system app");
                return false;
            }

            // install the apk directly for update level 2
            if (Store.getLastUpdateLevel(this) == 2) {
                DownloadMgr.Download dl = DownloadMgrImpl.getInstance(this)
                        .getDownloadInfo((int) downloadId);
                if (dl == null || !isSignedLikeSelf(dl.getDownloadFileName())) {
                    Log.d(TAG, "downloaded apk does not match the installed package");
                    return false;
                }
                installDownloadedGame((int) downloadId);
            }
        }
        // Also reached when the level is not 2, in which case nothing is installed and the caller
        // shows no notification.
        return true;
    }

    /**
     * Accepts an apk only when its package name equals this app's and it carries a non-empty
     * signature array equal to the installed app's. Arrays.equals needs the same count and order,
     * so an apk with one matching signer plus an extra signer fails.
     */
    private boolean isSignedLikeSelf(String apkPath) {
        if (TextUtils.isEmpty(apkPath)) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo self = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return self.signatures != null && Arrays.equals(self.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    /**
     * Reports total and available internal storage to StatisticsUtils; it runs right after
     * selfUpdateCheck in the daily task.
     */
    private void submitDataStorageState() {
        StatisticsUtils.deviceDataStorageState(
                this,
                AppUtils.getTotalInternalMemorySize(),
                AppUtils.getAvailableInternalMemorySize());
    }

    /**
     * Runs only when Wi-Fi is available and a valid update answer (non-null, mError 0) comes back.
     * A guide market in the answer leads to a market notification. Without one, an existing
     * download of the same package, version code and version name is reused, or a new download is
     * queued and its id and update level are stored.
     */
    private void selfUpdateCheck() {
        boolean wifiAiaible = AppUtils.isWifiAvailable(this);
        Log.d(TAG, "selfUpdateCheck, wifiAiaible = " + wifiAiaible);
        if (wifiAiaible) {
            AppUpdateHelper.AppUpdateInfoExtra updateInfo = AppUtils.checkGameCenterUpdate(
                    this, false);
            
            Log.d(TAG, "get update info:" + updateInfo);
            if (updateInfo == null || updateInfo.mError != 0) {
                return;
            }
            
            AppUpdateHelper.AppUpdateInfoExtra.GuideMarket marketInfo = AppUtils.getUpdateGuideMarket(this,updateInfo);
            
            if (marketInfo == null) {
                // Shadows the field of the same name but comes from the same getInstance call.
                DownloadMgrImpl mDownloadMgr = DownloadMgrImpl
                        .getInstance(this);

                // An empty path afterwards means no matching download was found; the loop keeps
                // the first match because of the break.
                String lastDownloadPath = "";
                long selfdownlaodId = 0L;
                List<DownloadMgr.Download> allDownloads = mDownloadMgr.getAllDownloads();
                for (DownloadMgr.Download iter : allDownloads) {
                    BaseAppListAdapter.RankAppInfo info = iter.mRankAppInfo;
                    if (info != null
                            && info.packageName.equals(this.getPackageName())
                            && info.versionCode == updateInfo.mVersionCode
                            && info.versionName
                                    .equals(updateInfo.mVersionName)) {
                        Log.d(TAG, updateInfo + " has download");
                        lastDownloadPath = iter.getDownloadFileName();
                        selfdownlaodId = iter.getId();
                        break;
                    }
                }

                if (TextUtils.isEmpty(lastDownloadPath)) {
                    Log.d(TAG, "start download:" + updateInfo);
                    Request req = new Request(Uri.parse(updateInfo.mUrl));
                    req.setAllowedNetworkTypes(2);
                    req.setShowRunningNotification(false);

                    // setEmpty resets the record to its defaults first, then it is tagged with
                    // this app's package and the new version so later scans, here and in
                    // onGameInstalled, can recognise the download.
                    BaseAppListAdapter.RankAppInfo rankInfo = new BaseAppListAdapter.RankAppInfo();
                    rankInfo.setEmpty();
                    rankInfo.packageName = getPackageName();
                    rankInfo.versionCode = updateInfo.mVersionCode;
                    rankInfo.versionName = updateInfo.mVersionName;
                    
                    long id = mDownloadMgr.enqueue(req, rankInfo);
                    // onStateChanged compares finished downloads against this stored id to decide
                    // whether to call tryToUpdateSelf.
                    Store.setSelfUpdateDlId(this, id);
                    Store.setLastUpdateLevel(this, updateInfo.mIsForce);
                } else {
                    // A matching download that already exists is never queued again; the install
                    // is tried, and the notification falls back to that download's id.
                    if (!tryToUpdateSelf(selfdownlaodId)) {
                        NotificationUtils.showSelfUpdateNotification(this, (int)selfdownlaodId);
                    }
                }
            } else {
                NotificationUtils.showSelfUpdateNotificationWithMarket(this, marketInfo.prompt, marketInfo.pkgname);
            }
        }
    }

    /**
     * Turns each stored feedback entry into its own request, using the entry's mId as the task id.
     * taskCompleted passes that id back with the result code to feedbackSendCompleted, which
     * deletes or retries the entry.
     */
    private void sendFeedback() {
        FeedbackDataHelper mFeedbackDataHelper = new FeedbackDataHelper(this);
        ArrayList<FeedbackInfo> feedbacks = mFeedbackDataHelper
                .getInfoList("");

        for (FeedbackInfo tmp : feedbacks) {
            com.calvilor.gamecenter.network.Request request = JSONParser.composeFeedbackReq(this,
                    tmp.getContact(), tmp.getMessage());
            TransportOperator.getInstance(this).sendRequest(this, request,
                    null, this, tmp.mId);
        }
    }

    /**
     * Runs for installs and uninstalls alike and scans every finished download. Game-center
     * downloads are cleaned up separately. The first finished download whose package matches is
     * recorded in the local game DB and, when auto-delete is on, its file, record, notification
     * and folder entry are removed. AppStateManager is told about the package in every case with a
     * non-empty name.
     */
    private void onGameInstalled(String packageName) {
        Log.d(TAG, "onGameInstalled, packageName = " + packageName);

        if (!TextUtils.isEmpty(packageName)) {
            // 1. find out the download
            List<DownloadMgr.Download> allGameList = DownloadMgrImpl
                    .getInstance(this).getAllDownloads();
            Log.d(TAG, packageName + "is installed");
            // Counts loop iterations; it reaches allGameList.size() only if the loop ends without
            // the break below. For example, with three downloads and a match at the second, the
            // count is 2 and onPackageInstalled is skipped.
            int downloadcount = 0;
            for (DownloadMgr.Download d2 : allGameList) {
                downloadcount++;
                // Downloads that are still running, paused or failed are left alone.
                if (DownloadMgr.Download.DownloadState.FINISH != d2.mState){
                	continue;
                }
                
                if (d2.mRankAppInfo == null
                        || d2.mRankAppInfo.isGameCenterItSelf()
                        || d2.mRankAppInfo.packageName
                                .equals(this.getPackageName())) {
                    // delete the download of the game center whose version is
                    // not newer than the installed one

                    if (d2.mRankAppInfo != null && d2.mRankAppInfo.packageName.equals(this
                            .getPackageName())) {
                        PackageManager pm = this.getPackageManager();
                        PackageInfo tmpPkg;
                        // Defaults to the downloaded version, so if the installed package cannot
                        // be found, the comparison below is equal and the file is deleted; for
                        // example, 120 >= 120.
                        int versionCode = d2.mRankAppInfo.versionCode;
                        try {
                            tmpPkg = pm.getPackageInfo(
                                    d2.mRankAppInfo.packageName, 0);
                            versionCode = tmpPkg.versionCode;
                        } catch (PackageManager.NameNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        // installed version is equal or greater than the downloaded one
                        if (versionCode >= d2.mRankAppInfo.versionCode) {
                            new File(d2.mDownloadFileName).delete();
                            DownloadMgrImpl.getInstance(GameCenterService.this)
                                    .delete(d2.mId);
                        }
                    } else {

                        // delete the gamecenter apk
                        new File(d2.mDownloadFileName).delete();
                        DownloadMgrImpl.getInstance(GameCenterService.this)
                                .delete(d2.mId);
                    }

                    // 推荐的市场包安装完成后，通过市场更新
                    String marketpkg = Store.getRecMarketPkgName(this);
                    if (!TextUtils.isEmpty(marketpkg)
                            && d2.mRankAppInfo != null
                            && packageName.equals(marketpkg)
                            && marketpkg.equals(d2.mRankAppInfo.packageName)) {
                        Store.setRecMarketPkgName(this, "");
                        AppUtils.updateFromMarket(this, marketpkg);
                    }
                    continue;
                }

                Log.d(TAG, "pkgName is download is " + d2.mRankAppInfo.packageName);

                if (packageName.equals(d2.mRankAppInfo.packageName)) {
                    // 2. update local DB

                    LocalGameDBHelper.instance(GameCenterService.this).insert(
                            d2.mRankAppInfo, true);
                    StatisticsUtils.gameInstalled(this,
                            d2.mRankAppInfo.appName, d2.mRankAppInfo.docid,
                            d2.mRankAppInfo.versionName);
                    // 3. delete downloaded pkg
                    if (Store.getAutoDeletePackage(this)) {
                        boolean res = new File(d2.mDownloadFileName).delete();
                        Log.d(TAG, "delete " + d2.mDownloadFileName
                                + ", result = " + res);
                        if (res) {
                            // mHandler was created on the main thread in onCreate, so the toast is
                            // shown there rather than on the service thread.
                            mHandler.sendEmptyMessage(MSG_CODE_APK_DELETE_HINT);
                        }

                        DownloadMgrImpl.getInstance(this).delete(
                        		d2.mId);
                        NotificationUtils.clearNotification(this, (int)d2.mId);
                        int folderId = LocalGameDBHelper.instance(this).deleteFolderGameByDownloadId((int)d2.mId);
                        // A result of -1 means no folder entry was removed; any other id records
                        // the download as a widget success.
                        if (folderId != -1) {
                            StatisticsUtils.gameDownloadSuccessFromWidget(this, d2.mRankAppInfo.docid,
                                    d2.mRankAppInfo.appName);
                        }
                       
                    }
                    // Stops after the first matching download, which also keeps downloadcount
                    // below the list size.
                    break;
                }
            }

            if(downloadcount == allGameList.size()){
            	onPackageInstalled(packageName);
            }
            mAppStateManager.appInstalledOrUninstalled(packageName);
        }
    }

    /**
     * Only checks whether PackageManager knows the package, printing the stack trace and returning
     * if not; no state is changed either way.
     */
    private void onPackageInstalled(String packageName) {
        Log.d(TAG, "onPackageInstalled, packageName = " + packageName);
        PackageManager pm = this.getPackageManager();
        try {
            @SuppressWarnings("unused")
			PackageInfo tmpPkg = pm.getPackageInfo(packageName, 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
    }

    private void onPackageUpdated(ArrayList<Object> list) {
        // Item 0 of the response data must be the list of UpdateInfo; an empty data list only logs
        // a warning.
        if (list.size() == 0) {
            Log.w(TAG, "list.size is empty while onPackageUpdated");
            return;
        }

        ArrayList<UpdateInfo> responselist = (ArrayList<UpdateInfo>) list
                .get(0);
        
        if (responselist != null) {
            int s = responselist.size();
        }

        if (responselist != null) {
            // skip ignored versions and updates already downloading
            ArrayList<UpdateInfo> needUpdates = new ArrayList<UpdateInfo>();
            for (UpdateInfo info : responselist) {
            	BaseAppListAdapter.RankAppInfo appInfo = LocalGameDBHelper.instance(this).queryGameByPackageName(info.getPkgName());
            	// An update is kept unless its version code equals the stored ignore string
            	// (checked only when mUpdateInfo is set) or the stored status is
            	// "UPDATE_INFO_DOWNLOADING". For example, ignore "57" with server version 57 is
            	// skipped. Every package must already have a local row, because appInfo is
            	// dereferenced without a null check.
            	if ((appInfo.mUpdateInfo == null || appInfo.mUpdateInfoIgnore == null 
            			|| appInfo.mUpdateInfoIgnore.isEmpty() 
            			|| !appInfo.mUpdateInfoIgnore.equals(String.valueOf(info.getVerCode())))
            			&& (appInfo.mUpdateInfoStatus == null || !appInfo.mUpdateInfoStatus.equals("UPDATE_INFO_DOWNLOADING"))) {
            		needUpdates.add(info);
                }
                // The stored update info is written for every response entry, including the ones
                // filtered out above.
                LocalGameDBHelper.instance(GameCenterService.this)
                        .updateByPackageName(info.getPkgName(), info);
                // Called on each iteration with the list built so far, so the last call carries
                // the full filtered list.
                NotificationUtils.showGameUpdateNotification(GameCenterService.this,
                        needUpdates);
            }
            // Sent once after the whole list is processed.
            Intent intent = new Intent("com.calvilor.gamecenter.ACTION_LOCALGAME_CHECK_COMPLETE");
            sendBroadcast(intent);
        }
    }

    // 返回时发现有新游戏
    private void onPackageChecked(ArrayList<Object> list, int index) {
        // Returns early when the response data is empty or the task id has no batch in mPkgsArray.
        if ((list.size() == 0) || (index >= mPkgsArray.size())) {
            Log.d(TAG, "onPackageChecked, list.size is 0");
            return;
        }
        ArrayList<BaseAppListAdapter.RankAppInfo> responselist = (ArrayList<BaseAppListAdapter.RankAppInfo>) list.get(0);
        Log.d(TAG, "onPackageChecked, responselist:" + responselist);
        if ((responselist == null) && (responselist.size() != 0)) {
            return;
        }
        // Collects games the server recognised that were not yet in the local DB; a non-empty list
        // triggers checkPackageUpdate.
        ArrayList<BaseAppListAdapter.RankAppInfo> newList = new ArrayList<BaseAppListAdapter.RankAppInfo>();

        ArrayList<String> dbList = LocalGameDBHelper.instance(this)
                .queryPackageName();
        Log.d(TAG, "LocalGame dblist:" + dbList);

        if (dbList == null) {
            return;
        }
        
        // A package the server reports as a new game is inserted with flag true and removed from
        // the batch; the packages left over are inserted with flag false. For example, batch {a,
        // b, c} where the server returns a as new gives a true, and b and c false.
        ArrayList<PackageInfo> pkgs = mPkgsArray.get(index);
        for (BaseAppListAdapter.RankAppInfo entry : responselist) {
            if (!dbList.contains(entry.packageName)) {
                newList.add(entry);
                long rowID = LocalGameDBHelper.instance(this)
                        .insert(entry, true);
                Log.d(TAG, "insert row: " + rowID + ", pkg: " + entry.packageName);
                
                removeFromPackageToCheckByPackageName(entry.packageName, pkgs);
                StatisticsUtils.localInstalledGame(this, entry.appName, entry.versionName, entry.docid);
            }
        }
        for (PackageInfo packageInfo : pkgs) {
        	LocalGameDBHelper.instance(this).insert(packageInfo.packageName,false);
        }
       
        // The batch is emptied but not removed, so the later indexes in mPkgsArray still match
        // their task ids.
        pkgs.clear();
        // 有新游戏则查询是否需要更新
        if (newList.size() != 0) {
            checkPackageUpdate();
        }
        //创建游戏文件夹
        if (index == mPkgsArray.size()-1 ) { 
            // Runs only for the last index; for example, with three batches the folder is created
            // while handling index 2.
            LauncherUtil.createGamesFoler(this);   
        }
    }

    /**
     * Sends one batch of packages as a type-10 request with the JSON array in the "apps" post
     * parameter. The batch index becomes the task id, which taskCompleted returns as msg.arg1 of
     * MSG_CODE_ON_PACKAGE_CHECKED.
     */
    private void requestLocalGames(ArrayList<PackageInfo> part, int index) {
        com.calvilor.gamecenter.network.Request request = RequestFactory.build(10);
        
        JSONArray obj = JSONParser.composeJSonObject(part);
        
        Log.d(TAG, "requestLocalGames, index:" + index + ", pkgsToCheck:" + obj.toString());
        request.addPostParameter("apps", obj.toString());
        TransportOperator.getInstance(this).sendRequest(this, request, null, this, index); 
    }

    private void sendLocalGameCheckRequest() {
    }

    /**
     * Removes every entry with the given package name, not just the first; the iterator's remove
     * avoids a ConcurrentModificationException. packageName must not be null.
     */
    private void removeFromPackageToCheckByPackageName(String packageName, ArrayList<PackageInfo> lists) {
        Iterator<PackageInfo> iter = lists.iterator();
        while(iter.hasNext()) {
            PackageInfo info = iter.next();
            if(packageName.equals(info.packageName)) {
                iter.remove();
            }
        }
    }
    
    /**
     * Sends a type-22 request with action 1 for the current account, starting at page 0 and
     * passing the caller's count to setPageNum. The caller uses the size of the server id list as
     * that count. The reply comes back through taskCompleted to the action-1 branch of
     * getCollectionCompleted.
     */
    private void  sendGetFavorGamesRequest(int favorcount)
    {
        Log.d(TAG, "sendGetFavorGamesRequest, favorcount:" + favorcount);
        com.calvilor.gamecenter.network.Request request = RequestFactory.build(22);
        request.setAction(1);
        request.setAccountUid(AccountUtils.getUid());
        request.setPageNum(favorcount);
        request.setPage(0);      
        TransportOperator.getInstance(this).sendRequest(this, request, null, this, 0);
    }
    
    //for message
    private void sendGetServerMsgRequest(int msgcount) {
        // Type-24 request with action 1 and task id 1; the caller uses the number of read plus
        // unread ids as the count, and the reply goes to getMessageCompleted.
        com.calvilor.gamecenter.network.Request request = RequestFactory.build(24);
        request.setAction(1);
        request.setAccountUid(AccountUtils.getUid());
        request.setPageNum(msgcount);
        request.setPage(0);
        Log.d(TAG,"requestmessageby ids:" + request.getUrl());
        TransportOperator.getInstance(this).sendRequest(this, request, null, this, 1);
    }
    
    
    /**
     * Listeners are registered first, then mHandler is created on the calling main thread, then
     * the service thread is started before its looper is given to ServiceHandler. The two startup
     * messages are queued before initRocketResource runs, and neither of them uses the managers it
     * sets.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadMgr = DownloadMgrImpl.getInstance(this);

        mDownloadMgr.registerOnProgressChangeListener(this);
        mDownloadMgr.registerOnStateChangeListener(this);

        mHandler = new MyHandler(this);

        mServiceThread = new HandlerThread(getPackageName(),
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which waits until the looper exists.
        mServiceThread.start();
        mServiceHandler = new ServiceHandler(mServiceThread.getLooper());
        mAppStateManager = AppStateManager.getInstance(this);

        // Rebuilds app state from existing downloads, then schedules the alarm, in that order on
        // the service thread.
        mServiceHandler.sendEmptyMessage(MSG_CODE_INIT_APP_STATE);
        mServiceHandler.sendEmptyMessage(MSG_CODE_SCHEDULE_ALRAM);
        
        initRocketResource();
    }

    /**
     * Turns each known action into a service-thread message and returns at once. Unknown actions
     * and a null intent after a sticky restart post nothing, but START_STICKY is still returned.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg;

        if (intent != null) {
            Log.d(TAG, "onStartCommand, action:" + intent.getAction());

            if (ACTION_CHECK_GAME_PACKAGE.equals(intent.getAction())) {
                mServiceHandler.sendEmptyMessage(MSG_CODE_CHECK_PACKAGE);
            } else if (ACTION_GAME_INSTALLED_UNINSTALLED.equals(intent.getAction())) {
                msg = mServiceHandler.obtainMessage(MSG_CODE_ON_GAME_INSTALLED);
                msg.obj = intent.getStringExtra(INTENT_EXTRA_PKG_NAME);
                // ServiceHandler decodes this again: arg1 1 means uninstall and anything else
                // means install.
                msg.arg1 = intent.getBooleanExtra(INTENT_EXTRA_IS_INSTALL, false) ? 0
                        : 1;
                mServiceHandler.sendMessage(msg);
            } else if (ACTION_SEND_FEEDBACK.equals(intent.getAction())) {
                msg = mServiceHandler.obtainMessage(MSG_CODE_SEND_FEEDBACK);
                mServiceHandler.sendMessage(msg);
            }
            else if(ACTION_ALARM_SCHEDULE.equals(intent.getAction())) {
                mServiceHandler.sendEmptyMessage(MSG_CODE_SCHEDULE_ALRAM);
            }
            else if(ACTION_ROCKET_ANIMATION.equals(intent.getAction())) {
                msg = mServiceHandler.obtainMessage(MSG_CODE_ROCKET_ANIMATION);
                // Reads the extra whose key is the action string itself.
                msg.obj = intent.getStringExtra(ACTION_ROCKET_ANIMATION);
                mServiceHandler.sendMessage(msg);
            }
            else if (ACTION_DAILY_TASK.equals(intent.getAction())) {
                msg = mServiceHandler.obtainMessage(MSG_CODE_DAILY_TASK);
                mServiceHandler.sendMessage(msg);
            }
            else if (ACTION_INSTALL_GAME.equals(intent.getAction())) {
                int dlId = intent.getIntExtra(INTENT_EXTRA_GAME_DL_ID, -1);
                
                if (dlId != -1) {
                    msg = mServiceHandler.obtainMessage(MSG_CODE_INSTALL_GAME);
                    msg.arg1 = dlId;
                    mServiceHandler.sendMessage(msg);
                }
            }
            else if (ACTION_ACCOUNT_BASICINFO_COMPLETE.equals(intent.getAction())) {
                ArrayList<Integer> unReadMsgList = intent.getIntegerArrayListExtra(INTENT_EXTRA_ACCOUNT_URD_MSG_LIST);
                ArrayList<Integer> readMsgList = intent.getIntegerArrayListExtra(INTENT_EXTRA_ACCOUNT_RD_MSG_LIST);
                ArrayList<Integer> favorList = intent.getIntegerArrayListExtra(INTENT_EXTRA_ACCOUNT_FAVOR_LIST);
                // The message check runs only when both lists are present; the favourite check
                // below runs on its own.
                if (unReadMsgList != null && readMsgList != null) {
                    MsgListPair pair = new MsgListPair();
                    pair.mReadMsgList = readMsgList;
                    pair.mUnReadMsgList = unReadMsgList;
                    msg = mServiceHandler.obtainMessage(MSG_CODE_CHECK_MESSAGE_STATE);
                    msg.obj = pair;
                    mServiceHandler.sendMessage(msg); 
                }
                if (favorList != null) {
                    msg = mServiceHandler.obtainMessage(MSG_CODE_ACCOUNT_FAVOR_INFO,favorList);
                    mServiceHandler.sendMessage(msg);
                }
            } else if (ACTION_ACCOUNT_CHANGE.equals(intent.getAction())) {
                if (AccountUtils.isLogin()) {
                    msg = mServiceHandler.obtainMessage(MSG_CODE_ACCOUNT_LOGIN);
                    mServiceHandler.sendMessage(msg);
                }
                else {
                    msg = mServiceHandler.obtainMessage(MSG_CODE_ACCOUNT_LOGOUT);
                    mServiceHandler.sendMessage(msg);
                }
            }
        }

        // Asks the system to recreate the service after it is killed; a recreation with no pending
        // intent arrives with a null intent.
        return Service.START_STICKY;
    }
    

    /**
     * Has a side effect first: it deletes every local server-type message whose id is in neither
     * list. It then returns true when a read id is missing locally or stored with a state other
     * than 1, or when an unread id is missing or stored with state 2. For example, read [4] with
     * local {4: 2} returns true.
     */
    private boolean isMessageNeedUpdate(MsgListPair pair) {
        TreeMap<Integer, Integer> messageMap = ProfileDBHelper.instance(getApplicationContext()).getMessageIdAndState();
        
        TreeMap<Integer, Integer> messageTypes = ProfileDBHelper.instance(getApplicationContext()).getMessageType();
        for (Map.Entry<Integer, Integer> entry : messageTypes.entrySet()) {
            if (com.calvilor.gamecenter.model.Message.isServerMessage(entry.getValue())) {
                if (!pair.mReadMsgList.contains(entry.getKey()) && !pair.mUnReadMsgList.contains(entry.getKey())) {
                    ProfileDBHelper.instance(getApplicationContext()).deleteMessageById(String.valueOf(entry.getKey()));
                }
            }
        }
        
        for (int iter : pair.mReadMsgList) {
            Log.d(TAG, "readMsgList" + iter);
            if (messageMap.containsKey(iter)) {
                // The stored Integer is unboxed and compared by value with 1.
                if (messageMap.get(iter) != 1) {
                    return true;
                }
            }
            else {
                return true;
            }
        }
        for (int iter : pair.mUnReadMsgList) {
            Log.d(TAG, "unreadMsgList" + iter);
            if (messageMap.containsKey(iter)) {
                if (messageMap.get(iter) == 2) {
                    return true;
                }
            }
            else {
                return true;
            }
        }
        
        return false;
    }


    /**
     * Quitting the thread's looper drops messages still queued on it, and unregistering stops
     * further download callbacks to this instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mServiceThread.quit();
        mDownloadMgr.unRegisterOnProgressChangeListener(this);
        mDownloadMgr.unRegisterOnStateChangeListener(this);
    }

    /**
     * Handles every message on the background thread in arrival order; casts of msg.obj rely on
     * the sender putting the matching type in for each code.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ArrayList<Object> list;
            Log.d(TAG, "handleMessage, msg.what = " + msg.what);
            switch (msg.what) {
            case MSG_CODE_CHECK_PACKAGE:
                sendLocalGameCheckRequest();
                break;
            case MSG_CODE_ON_PACKAGE_CHECKED:
                list = (ArrayList<Object>) msg.obj;
                // For this code, arg1 holds the batch index sent as the task id in
                // requestLocalGames.
                int tastId = msg.arg1;
                onPackageChecked(list, tastId);
                break;
            case MSG_CODE_ON_UPDATED:
                list = (ArrayList<Object>) msg.obj;
                onPackageUpdated(list);
                break;
            // Both installs and uninstalls go through onGameInstalled first; arg1 then picks the
            // launcher flag.
            case MSG_CODE_ON_GAME_INSTALLED:
                onGameInstalled((String) msg.obj);
                if (msg.arg1 == 1) {
                    updateLauncherIcon((String) msg.obj, false);
                }
                else {
                    updateLauncherIcon((String) msg.obj, true);
                }
                break;
            case MSG_CODE_INIT_APP_STATE:
                mAppStateManager.initFromDownloads();
                break;
            case MSG_CODE_SEND_FEEDBACK:
                sendFeedback();
                break;
            // arg1 is the feedback entry id and arg2 the server's result code.
            case MSG_CODE_FEEDBACK_SEND_COMPLETED:
                feedbackSendCompleted(msg.arg1, msg.arg2);
                break;
            case MSG_CODE_SCHEDULE_ALRAM:
                setAlarm();
                break;
            case MSG_CODE_ROCKET_ANIMATION:
                String packname = (String)msg.obj;
                onWidgetIconClicked(packname);
                break;
            case MSG_CODE_SMOKE_APPEAR_ANIMATION:
                // Fades the smoke image in over 700 ms.
                AlphaAnimation animation_appear = new AlphaAnimation(0f,1f);
                animation_appear.setDuration(700);
                ((ImageView)msg.obj).startAnimation(animation_appear);
                break;
            case MSG_CODE_SMOKE_DISAPPEAR_ANIMATION:
                // Fades out over 1200 ms, and setFillAfter keeps the image transparent after the
                // animation ends.
                AlphaAnimation animation_disappear = new AlphaAnimation(1f,0f);
                animation_disappear.setDuration(1200);
                animation_disappear.setFillAfter(true);
                ((ImageView)msg.obj).startAnimation(animation_disappear);
                break;
            case MSG_CODE_ADD_VIEW:
                WindowManager.LayoutParams params = (WindowManager.LayoutParams)msg.obj;
                mWindowManager.addView(mRocketAnimationRoot, params);
                break;
            case MSG_CODE_TEXT_APPEAR_ANIMATION:
                TextView desc = (TextView)msg.obj;
                desc.setVisibility(View.VISIBLE);
                AlphaAnimation text_appear = new AlphaAnimation(0f,1f);
                text_appear.setDuration(700);
                desc.startAnimation(text_appear);
                break;
            // Hides the text, then detaches the overlay root added by MSG_CODE_ADD_VIEW.
            case MSG_CODE_REMOVE_VIEW:
                TextView content = (TextView)msg.obj;
                content.setVisibility(View.INVISIBLE);
                mWindowManager.removeView(mRocketAnimationRoot);
                break;
            case MSG_CODE_UPDATE_ROCKET:
                ImageView rocket = (ImageView)msg.obj;
                // Moves left and right edges by the same amount, so the width is kept and only the
                // horizontal position changes.
                rocket.layout(rocket.getLeft() + msg.arg1*msg.arg1, rocket.getTop(),
                        rocket.getRight() + msg.arg1*msg.arg1, rocket.getBottom());
                break;
            // Self-update check first, then the storage report, both on this thread.
            case MSG_CODE_DAILY_TASK:
                selfUpdateCheck();
                submitDataStorageState();
                break;
            case MSG_CODE_INSTALL_GAME:
                int dlId = msg.arg1;
                installDownloadedGame(dlId);
                break;
            case MSG_CODE_ON_GETCOLLECTION:
                Response res = (Response)msg.obj;
                getCollectionCompleted(res);
                break;
            case MSG_CODE_ON_GETMESSAGE:
                Response messageResponse = (Response)msg.obj;
                getMessageCompleted(messageResponse);
                break;
            case MSG_CODE_ACCOUNT_FAVOR_INFO:
                ArrayList<Integer> serverfavor = (ArrayList<Integer>)msg.obj;
                // A true result means a server favourite is missing locally, so the whole list is
                // fetched with the server list's size as the count.
                if (preHandleFavorList(serverfavor)) {
                    int i = serverfavor == null ? 0 :serverfavor.size();
                    sendGetFavorGamesRequest(i);
                }
                break;
            case MSG_CODE_CHECK_MESSAGE_STATE:
                MsgListPair msgPair = (MsgListPair)msg.obj;
                boolean tag = isMessageNeedUpdate(msgPair);
                Log.d(TAG, "isMessageNeedUpdate, return " + tag);
                if (tag) {
                    // The fetch count is the total of read and unread ids, for example 3 + 2 = 5.
                    sendGetServerMsgRequest(msgPair.mReadMsgList.size() + msgPair.mUnReadMsgList.size());
                }
                break;
            case MSG_CODE_ACCOUNT_LOGIN:
                handleAccountLogin();
                break;
            case MSG_CODE_ACCOUNT_LOGOUT:
                handleAccountLogout();
                break;
            default:
                break;
            }
        }
    }

    
    /**
     * On logout, every stored message is removed.
     */
    private void handleAccountLogout() {
        ProfileDBHelper.instance(getApplicationContext()).clearAllMessage();
    }
    
    private void handleAccountLogin() {
        insertGuideMessage();    
    }
    
    /**
     * Inserts a local welcome message with fixed id 0, type 6, state 1 and empty content, target
     * and icon; its title is the welcome string formatted with the app name.
     */
    private void insertGuideMessage() {
        com.calvilor.gamecenter.model.Message guidemsg = new com.calvilor.gamecenter.model.Message();
        guidemsg.setmMsgId(0);
        guidemsg.setmMsgType(6);
        String welcomtitle = String.format(this.getString(R.string.welcome), this.getString(R.string.app_name));
        guidemsg.setmMsgTitle(welcomtitle);
        guidemsg.setmMsgContent("");
        guidemsg.setmMsgTargetContent("");
        guidemsg.setmMsgState(1);
        guidemsg.setmMsgIconUrl("");
        ProfileDBHelper.instance(getApplicationContext()).insertMessage(guidemsg);
    }
 
    /**
     * Static, and it holds only the application context, so a queued toast does not keep the
     * service alive. The constructor binds it to the looper of the creating thread, which is the
     * main thread in onCreate.
     */
    private static class MyHandler extends Handler {
        private Context mCtx;

        public MyHandler(Context ctx) {
            mCtx = ctx.getApplicationContext();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CODE_APK_DELETE_HINT:
                Toast.makeText(mCtx, R.string.apk_file_delete_hint,
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    }

    

    @Override
    public void taskStarted(HttpTask task) {
    }

    @Override
    public void taskProgress(HttpTask task, Progress progress) {
    }

    /**
     * Handles type-22 replies by their action. Action 1 merges the server's favourites into the
     * local DB by content id and reports local favourites back with action 2. Action 2, on result
     * 0, stores the server-assigned collection ids by doc id. Action 3 only logs its result.
     */
    private void getCollectionCompleted(Response resp) {
        if (resp.get_data().size() == 0) {
            return;
        }
        
        // Item 0 of the data must be a CollectionList; an empty data list has already returned.
        CollectionList favorlist = (CollectionList)(resp.get_data().get(0));
        if (favorlist == null) {
            return;
        }
        ProfileDBHelper dbhelper = null;
        ArrayList<FavorCollection> dbfavorlist = null;
        switch(favorlist.getAction()) {
            case 1:
                ArrayList<FavorCollection> favorcollections = favorlist.mFavorCollections;
                if (favorcollections == null) {
                    break;
                }
                dbhelper = ProfileDBHelper.instance(this);                
                dbfavorlist = dbhelper.queryAllFavorGames();
                boolean isServerInLocal;
                for (FavorCollection serverfavergame: favorcollections) {
                    isServerInLocal = false;
                    for (FavorCollection dbfavorgame: dbfavorlist) {
                        // Matches by content id; getmCollectionContentId must not return null for
                        // local rows.
                        if (dbfavorgame.getmCollectionContentId().equals(serverfavergame.getmCollectionContentId())) {
                            // Changes only the in-memory copy; that copy's new id is what makes it
                            // pass the -1 test below and be reported.
                            dbfavorgame.setmCollectionId(serverfavergame.getmCollectionId());
                            isServerInLocal = true;
                            break;
                        }
                    }
                    if (!isServerInLocal){
                        // A server favourite with no local match becomes a new local row.
                        dbhelper.insertCollection(serverfavergame);
                    }
                }
                for (FavorCollection dbfavorgame: dbfavorlist) {
                    if (dbfavorgame.getmCollectionId() != -1) {
                        mNeedReportFavorList.add(dbfavorgame);
                    }
                }
                // The action-2 request uses task id 0, and its reply returns through taskCompleted
                // as type 22 to the case-2 branch here.
                if (mNeedReportFavorList.size() > 0) {
                    com.calvilor.gamecenter.network.Request request = JSONParser.composeCollectionAddReq(GameCenterService.this, mNeedReportFavorList);
                    request.setAction(2);
                    TransportOperator.getInstance(GameCenterService.this)
                            .sendRequest(GameCenterService.this, request,
                                    null, GameCenterService.this, 0);
                }
                break;
            case 2:
                if (resp.getResult() == 0) {
                    Log.d(TAG,"REQ_PARA_ADD success");
                    ArrayList<FavorCollection> reportfavorlist = favorlist.mFavorCollections;
                    if (reportfavorlist != null) {
                        // For each reported favourite, the first reply entry with the same content
                        // id provides the collection id that is stored.
                        for (FavorCollection localfavor: mNeedReportFavorList) {
                            for (FavorCollection retfavor:reportfavorlist) {
                                String gamedocid = localfavor.getmCollectionContentId();
                                if (gamedocid.equals(retfavor.getmCollectionContentId())) {
                                    ProfileDBHelper.instance(this).updateCollectionIdByDocId(gamedocid,retfavor.getmCollectionId());
                                    break;
                                }    
                            }
                        }         
                    }
                } else {
                    Log.d(TAG,"REQ_PARA_ADD fail");
                }
                break;
            case 3:
                if (resp.getResult() == 0) {
                    Log.d(TAG,"REQ_PARA_DEL success");
                } else {
                    Log.d(TAG,"REQ_PARA_DEL fail");
                }
                break;
        }
    }

    /**
     * Handles type-24 replies by their action. Action 1 inserts messages whose id is not stored
     * yet and updates the state of stored ones when it differs. Action 2 stores a message's target
     * content by id. Any exception in this work is caught and printed.
     */
    private void getMessageCompleted(Response resp) {
        if (resp.get_data().size() == 0) {
            return;
        }
          
        try {
            MessageList messagelist = (MessageList)(resp.get_data().get(0));
            switch(messagelist.getAction()) {
                case 1:
                    ArrayList<com.calvilor.gamecenter.model.Message> pullMessages = messagelist.mMessageList;
                    if (pullMessages != null) {
                        TreeMap<Integer, Integer> messageStates = ProfileDBHelper.instance(getApplicationContext()).getMessageIdAndState();
                        for (com.calvilor.gamecenter.model.Message message: pullMessages) {
                            int id = message.getmMsgId(); 
                            if (!messageStates.containsKey(id)) {
                                ProfileDBHelper.instance(getApplicationContext()).insertMessage(message);
                            } else {
                                // The stored Integer is unboxed, so this compares state values.
                                if (message.getmMsgState() != messageStates.get(id)) {
                                    ProfileDBHelper.instance(getApplicationContext()).updateMessageState(id, message.getmMsgState());       
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    com.calvilor.gamecenter.model.Message message = new com.calvilor.gamecenter.model.Message();
                    message = (com.calvilor.gamecenter.model.Message)resp.get_data().get(0);
                    ProfileDBHelper.instance(getApplicationContext()).insertMessageTargetContent(message.getmMsgId(), message.getmMsgTargetContent());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }    
    }
    
    /**
     * Posts each response to the service thread by request type: 10 to onPackageChecked, 11 to
     * onPackageUpdated, 17 to feedbackSendCompleted, 22 to getCollectionCompleted and 24 to
     * getMessageCompleted. Other types are dropped. The task id carries the batch index or the
     * feedback id back to the handler.
     */
    @Override
    public void taskCompleted(HttpTask task, Response obj) {
        ArrayList<Object> list = obj.get_data();
        Log.d(TAG, "request type = " + obj.getRequestType() + ", list.size() = "
                + list.size());

        if (obj.getRequestType() == 10) {
            int taskId = task.getTask_id();
            Message msg = mServiceHandler.obtainMessage(MSG_CODE_ON_PACKAGE_CHECKED);
            msg.obj = list;
            msg.arg1 = taskId;
            mServiceHandler.sendMessage(msg);
        }
        else if (obj.getRequestType() == 11) {
            Message msg = mServiceHandler.obtainMessage(MSG_CODE_ON_UPDATED);
            msg.obj = list;
            mServiceHandler.sendMessage(msg);
        }
        else if (obj.getRequestType() == 17) {
            int id = task.getTask_id();
            Message msg = mServiceHandler
                    .obtainMessage(MSG_CODE_FEEDBACK_SEND_COMPLETED);
            msg.arg1 = id;
            msg.arg2 = obj.getResult();
            mServiceHandler.sendMessage(msg);
        }
        else if(obj.getRequestType() == 22) {
            Message msg = mServiceHandler.obtainMessage(MSG_CODE_ON_GETCOLLECTION);
            msg.obj = obj;
            mServiceHandler.sendMessage(msg);           
        }
        else if (obj.getRequestType() == 24) {
            Message msg = mServiceHandler.obtainMessage(MSG_CODE_ON_GETMESSAGE);
            msg.obj = obj;
            mServiceHandler.sendMessage(msg);
        }
        
    }

    /**
     * Code 0 or 10001 removes the entry; any other code increases its retry count until the count
     * reaches 3, then drops it. For example, failures move the count 0 to 1, 1 to 2 and 2 to 3,
     * and the fourth failure deletes the entry.
     */
    private void feedbackSendCompleted(int id, int code) {
        Log.d(TAG, "feedbackSendCompleted, id = " + id + ", code = " + code);
        FeedbackDataHelper helper = new FeedbackDataHelper(this);
        if (code == 0
                || code == 10001) {
            // success or invalid argument: remove the entry
            helper.deleteFeedbackInfo(id);
        } else {
            FeedbackInfo info = helper.getInfoById(id);
            int retryTime = info.getRetryTime();

            if (retryTime < 3) {
                helper.updateFeedbackInfoColoum(id,
                        "retrytime", (retryTime + 1) + "");
            } else {
                // drop it
                helper.deleteFeedbackInfo(id);
            }
        }
        // Closes the helper created above on every path through the method.
        helper.close();
    }

    /**
     * Builds an update request from all local games. Games without a version code or name get them
     * from PackageManager, and games that are no longer installed are left out. Nothing is sent
     * when the list ends up empty. The filled-in versions are set only on the objects sent with
     * the request; this method writes nothing back to the database.
     */
    private void checkPackageUpdate() {
        ArrayList<BaseAppListAdapter.RankAppInfo> appInfos = new ArrayList<BaseAppListAdapter.RankAppInfo>();
        appInfos.addAll(LocalGameDBHelper.instance(this).queryAllGames());
        PackageManager pm = getPackageManager();
        for (int i = 0; i < appInfos.size(); i++) {
            BaseAppListAdapter.RankAppInfo appInfo = appInfos.get(i);
            if(appInfo.versionCode == 0 || appInfo.versionName == null || appInfo.versionName.isEmpty()) {
                PackageInfo info = null;
                try {
                    info = pm.getPackageInfo(appInfo.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if(info != null) {
                    appInfo.versionCode = info.versionCode;
                    appInfo.versionName = info.versionName;
                }else{
                    appInfos.remove(i);
                    // Steps back because the next game has moved into index i; for example, with
                    // [a, b] and a removed, i becomes -1, then 0, so b is still checked.
                    i--;
                }
            }
        }
        
        if (appInfos.size() != 0) {
            com.calvilor.gamecenter.network.Request request = JSONParser.composeUpdateReq(
                    GameCenterService.this, appInfos);
            // Task id 0; the reply is routed by its request type in taskCompleted.
            TransportOperator.getInstance(GameCenterService.this).sendRequest(
                    GameCenterService.this, request, null,
                    GameCenterService.this, 0);
        }
    }
    
    @Override
    public void taskCancelled(HttpTask task) {
    }

    @Override
    public void taskFailed(HttpTask task, Throwable ex) {
    }

    @Override
    public String getListenName() {
        return TAG;
    }
    
    /**
     * Prepares the overlay window parameters used by MSG_CODE_ADD_VIEW and also obtains the
     * ActivityManager that tryToUpdateSelf reads.
     */
    private void initRocketResource(){
        mWindowManager = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        // With BOTTOM gravity, y is the distance up from the bottom edge.
        mLayoutParams.y = 80;
        // The overlay cannot take focus or touches, so input goes to the window below it, and the
        // screen stays on while it is shown.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        
        mActivityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
    }
    

    public void onWidgetIconClicked(String packname) {
    }
    
    /**
     * Downloads of the game center itself never get notifications. Any state other than
     * DOWNLOADING clears the progress notification and then shows a failed, paused or finished
     * notice. The finished notice appears only when the auto-install remind setting is off.
     * Downloads with no app info get no notification shown.
     */
    private void showDownloadNotification(int downloadId, DownloadMgr.Download download, int percent) {
        DownloadMgr.Download.DownloadState dlState = download.getState();
        BaseAppListAdapter.RankAppInfo appInfo = download.mRankAppInfo;
        if (appInfo != null && appInfo.isGameCenterItSelf()) {
            return;
        }
        
        if (dlState != DownloadMgr.Download.DownloadState.DOWNLOADING) {
            NotificationUtils.clearNotification(this, downloadId);
            if (appInfo != null) {
                if (dlState == DownloadMgr.Download.DownloadState.FAILED) {
                    NotificationUtils.showDownloadFaildNotification(GameCenterService.this,
                            appInfo.appName, downloadId);
                } else if (dlState == DownloadMgr.Download.DownloadState.FINISH) {
                    if (!Store.getAutoInstallRemind(this)) {
                        NotificationUtils.showDownloadSuccessNotification(GameCenterService.this,
                                appInfo.appName, downloadId);
                    }
                }
                else if (dlState == DownloadMgr.Download.DownloadState.PAUSE ) {
                    NotificationUtils.showDownloadPauseNotification(GameCenterService.this,
                            appInfo.appName, downloadId);
                }
            }
        } else {
            if (appInfo != null) {
                NotificationUtils.showProgressNotification(GameCenterService.this,
                        downloadId, percent,
                        getString(R.string.status_downloading),
                        getString(R.string.notification_game_downloading, download.mRankAppInfo.appName), download.mStartTime);
            }
        }
    }

    /**
     * Three cases are handled. A finished download with version code -101 is installed by file
     * path and its record deleted. A finished game-center download whose id equals the stored
     * self-update id goes to tryToUpdateSelf, then returns before the app-state and notification
     * steps. Any other download with app info updates AppStateManager unless its current state is
     * 7. A cancelled download without app info resets state through updateStateAsCancel.
     */
    @Override
    public void onStateChanged(long downloadId, DownloadMgr.Download download) {
        DownloadMgr.Download.DownloadState dlState = download.getState();
        BaseAppListAdapter.RankAppInfo appInfo = download.mRankAppInfo;
        Log.d(TAG, "onStateChanged, dlState = " + dlState + ", appInfo = "
                + appInfo + ", downloadId = " + downloadId);
        if (appInfo != null) {
            if (appInfo.versionCode == -101
                    && dlState == DownloadMgr.Download.DownloadState.FINISH) {
                installDownloadedGame(download.getDownloadFileName());
                mDownloadMgr.delete(downloadId);
            }
            else if (appInfo.isGameCenterItSelf()
                    && dlState == DownloadMgr.Download.DownloadState.FINISH) {

                if (downloadId == Store.getSelfUpdateDlId(this)) {
                    if (!tryToUpdateSelf(downloadId)) {
                        NotificationUtils.showSelfUpdateNotification(this,
                                (int) downloadId);
                    }
                }
                return;
            }
            if (mAppStateManager.getState(appInfo.packageName, appInfo.versionCode) != 7) {
                mAppStateManager.updateState(appInfo.packageName, appInfo.versionCode);
            }
        }
        else if (dlState == DownloadMgr.Download.DownloadState.CANCEL) { 
            mAppStateManager.updateStateAsCancel();
        }

        int progress = 0;
        if (download.mFileLength != 0) {
            // Multiplies before dividing so integer division keeps the percentage; for example,
            // 750 of 3000 bytes gives 25. A zero file length leaves the progress at 0 instead of
            // dividing by zero.
            progress = (int) (download.mCurrentLength * 100 / download.mFileLength);
        }
        
        // Only downloads with app info for packages other than this app get notifications.
        if (download != null && download.mRankAppInfo != null && !getPackageName().equals(download.mRankAppInfo.packageName)) {
            showDownloadNotification((int)downloadId, download, progress);
        }
        
    }

    /**
     * Looks up the download again by id and passes the reported percentage straight to the
     * notification; an unknown id, a download without app info, or this app's own package shows
     * nothing.
     */
    @Override
    public void onProgressChanged(long downloadId, int percentage) {
        Log.d(TAG, "onProgressChanged, downloadId = " + downloadId
                + ", percentage = " + percentage);

        DownloadMgr.Download download = DownloadMgrImpl.getInstance(this).getDownloadInfo(
                downloadId);
        if (download != null && download.mRankAppInfo != null
                && !getPackageName().equals(download.mRankAppInfo.packageName)) {
            showDownloadNotification((int) downloadId, download, percentage);
        }
    }
}
