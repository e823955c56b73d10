/*
 * Runs the app's main screen: a three-tab ViewPager with a tab strip, plus an optional navigation
 * drawer chosen from a stored preference. In drawer mode, init() creates the shared static handler
 * and, after a delay, fires background requests whose replies come back through taskCompleted,
 * which saves them in Store or shows a pop-up ad. The self-update path runs in this order: a
 * worker thread checks for an update and stores it in mInfo; the handler shows the update dialog;
 * the download listeners follow the download; updateSelf installs either the full package or a
 * package rebuilt from a patch. The same screen also shows a rating prompt after repeated launches
 * and needs a second back press within ten seconds to exit.
 */
package com.calvilor.gamecenter.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.calvilor.font.InstallFactory;
import com.calvilor.font.InstallFont;
import com.calvilor.font.diy.DiyFontListActivity;
import com.calvilor.gamecenter.GameCenterApp;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.adapter.DrawerAdapter;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.downloads.Request;
import com.calvilor.gamecenter.model.AdsInfo;
import com.calvilor.gamecenter.model.AdsList;
import com.calvilor.gamecenter.model.FragmentFactory;
import com.calvilor.gamecenter.model.RootInfo;
import com.calvilor.gamecenter.model.ServerConfigs;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.ui.widget.CustomDialogSimple;
import com.calvilor.gamecenter.ui.widget.FeedbackDialog;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.BitmapScaleDownUtil;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.font.x.Utils;
import com.alrorio.fontcon.ExitAds;
import com.alrorio.fontcon.R;
import com.loopj.android.image.SmartImageView;
import com.mcxiaoke.popupmenu.PopupMenuCompat;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import yi.util.AppUpdateHelper;
import yi.util.gdiff.GDiffPatcher;

/**
 * Implements TaskListener because every network request here is sent with this activity as its
 * listener, so all replies arrive in taskCompleted. The other listener callbacks are empty, so
 * failed or cancelled requests leave the values already in Store unchanged.
 */
@SuppressLint("ValidFragment")
public class OldMainActivity extends BaseActivity implements TaskListener {

    /**
     * The tag comes from MainActivity's simple name, so this class logs under that tag and not its
     * own.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Bundle key that keeps mFontScaleChanged across re-creation. onSaveInstanceState writes it
     * and onCreate reads it back.
     */
    private static final String FONT_SCALE_CHANGED = "font_scale_changed";
    /**
     * Message code for MyHandler; arg1 carries the update level, and 2 is the level that bypasses
     * the 24-hour limit in checkUpdate.
     */
    private static final int MSG_CODE_APP_UPDATE_INF_GOT = 0;
    /**
     * Message code that makes MyHandler show the "already newest" toast after a manual check finds
     * no update.
     */
    private static final int MSG_CODE_APP_NO_UPDATE_INF = 2;
    /**
     * Web address that openTieba opens with ACTION_VIEW when the forum app's activity cannot be
     * started.
     */
    private static final String TIEBA = "http://tieba.baidu.com/f?kw=%E5%AD%97%E4%BD%93%E6%8E%A7";
    /**
     * Used three ways: the pager page count, the offscreen page limit, and the size of the
     * fragment cache. getPageTitle has titles for positions 0 to 2 only.
     */
    private static final int TAB_COUNT = 3;
    private static final int POP_ADS_COUNT = 1;
    /**
     * onCreate divides the screen size by this value; for example, a 1080x1920 screen gives
     * imageWidth 135 and imageHeight 240.
     */
    private static final int SCALE_FACTOR = 8;
    
    
    private ViewPager mViewPager;
    private Context mContext;
    public static String DEVICE_DPI_INFO = "";
    /**
     * The next touch anywhere on the activity dismisses this popup and clears the field, in
     * dispatchTouchEvent.
     */
    private PopupWindow mPopupMenu;
    private BroadcastReceiver mReceiver;
    /**
     * Static, so every run of onCreate overwrites these values for all readers in the process.
     */
    public static int imageWidth;
    public static int imageHeight;

    /**
     * Shows the same main_menu as a popup anchored to a view. Clicks go through handleMenuClick,
     * and the listener always reports the click as consumed.
     */
    protected void showMenu(View anchor) {
        PopupMenuCompat menu = new PopupMenuCompat(this, anchor);
        menu.inflate(R.menu.main_menu);
        menu.setOnMenuItemClickListener(new PopupMenuCompat.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                handleMenuClick(item);
                return true;
            }
        });
        menu.show();
    }

    /**
     * Inflates main_menu into the options menu, after the base class has added its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * The home button opens or closes the drawer only in drawer mode. Otherwise, and for every
     * other item, handleMenuClick runs first and super handles only what it rejects.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == android.R.id.home || id == R.id.home) {
            if (usingDrawer()) {
                // Toggles by the drawer's current state, so the same button both opens and closes
                // the left drawer.
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
                return handled;
            }
        }

        // handleMenuClick returns false for ids it doesn't know, and only those fall back to the
        // base class.
        if (!handleMenuClick(item)) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Overflow action menu
     */
    protected boolean handleMenuClick(android.view.MenuItem item) {
        boolean handled = true;
        // Each known item logs a statistics event before it starts its activity; unknown ids
        // return false so the caller can delegate them.
        switch (item.getItemId()) {
            case R.id.menu_search:
                StatisticsUtils.searchMenuClick(this);
                Intent intent = new Intent(this, AppSearchActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_download:
                StatisticsUtils.goToDownload(this, "dl");
                intent = new Intent();
                intent.setClass(this, DiyFontListActivity.class);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
    

    /**
     * The order of steps matters: the layout must be set before setupNavDrawer and the ViewPager
     * lookup can find their views. init() and checkRate run last and only in drawer mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        hideOverlay();

        // Uses the full display size; the eighth-size values are shared through the static fields.
        int[] dm = BitmapScaleDownUtil.getScreenDimension(getWindowManager()
                .getDefaultDisplay());
        imageWidth = dm[0] / SCALE_FACTOR;
        imageHeight = dm[1] / SCALE_FACTOR;
	
        // The drawer preference is read once here and decides three things: the layout, whether
        // init() runs, and whether the rating counter advances.
        boolean usingDrawer = usingDrawer();
        // Set up the layout.
        if (usingDrawer)
            setContentView(R.layout.main_with_drawer);
        else
            setContentView(R.layout.recomm_main);

        // Does nothing when the chosen layout has no drawer_layout view; the non-drawer layout
        // relies on this.
        setupNavDrawer();

        // Kept for the Store and toast calls made from callbacks and from download code later on.
        mContext = getApplicationContext();

        setupActionBar();

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter builds its fragments lazily through FragmentFactory, one per tab position.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit of TAB_COUNT (3) is more than the two neighbours a middle page has, so all three
        // pages stay alive once created.
        mViewPager.setOffscreenPageLimit(TAB_COUNT);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        // The tab strip reads its titles from getPageTitle and follows the pager's page changes.
        tabs.setViewPager(mViewPager);

        // set first tab, from intent
        mViewPager
        	.setCurrentItem(getIntent().getIntExtra(
        			"com.calvilor.gamecenter.ACTION_EXTRA_MAIN_TAB_INDEX", 0));

        // Registered here and unregistered in onDestroy. Both actions reach CheckDownloadReceiver,
        // which only logs them.
        mReceiver = new CheckDownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calvilor.gamecenter.CHECK_UPDATE");
        filter.addAction("com.calvilor.gamecenter.CHECK_DOWNLOAD");
        registerReceiver(mReceiver, filter);

        // Restores the flag before the splash and last-tab checks below read it.
        if (savedInstanceState != null) {
            mFontScaleChanged = savedInstanceState.getBoolean(
                    FONT_SCALE_CHANGED, false);
        }
        
        // The splash starts only when the extra is missing or true, the font scale flag is clear,
        // and a cached splash image path exists. startOldMainActivity passes false to skip it.
        if (getIntent().getBooleanExtra(
                "com.calvilor.gamecenter.ACTION_EXTRA_SHOW_SPLASH_ACTIVITY", true)
                && !mFontScaleChanged) {
            // do we have a cached splash img?
        	String path = Store.getCachedSplashImgPath(mContext);
        	
        	if (!TextUtils.isEmpty(path)) {
        	    Intent i = new Intent(this, SplashActivity.class);
        	    startActivity(i);
        	}
        	
        }
        
        // After a font scale change the pager opens on the last tab: index 3 - 1 = 2.
        if (mFontScaleChanged) {
            mViewPager.setCurrentItem(mSectionsPagerAdapter.getCount() - 1);
        }
        
        // Only drawer mode runs these, so the static mHandler, the startup requests and the rating
        // counter exist only then.
        if (usingDrawer) {
            init();
            checkRate();
        }
        
    }

    /**
     * Reuses the running activity and only moves to the tab named in the new intent, defaulting to
     * tab 0.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mViewPager.setCurrentItem(intent.getIntExtra("com.calvilor.gamecenter.ACTION_EXTRA_MAIN_TAB_INDEX", 0));
    }

    /**
     * Saves the font scale flag so that re-creation skips the splash and opens the last tab again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putBoolean(FONT_SCALE_CHANGED, mFontScaleChanged);
    }

    /**
     * The foreground flag set here controls whether showUpdateWindow shows its dialog right away.
     */
    @Override
    public void onResume() {
        super.onResume();
        mIsSelfInFront = true;
        
        // Shows again a pop-up ad dialog that was built but is not visible. The non-null mDlg
        // check leaves out dialogs already dismissed, because dismiss() clears mDlg.
        if (mPopDialog != null && !mPopDialog.isShowing() && mPopDialog.mDlg != null) {
            mPopDialog.show();
        }

        // Calling getCurrentFragment can create the fragment through the adapter if none is cached
        // yet.
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null)
            fragment.onFragmentSelected();
    }

    /**
     * Returns the fragment for the current page through adapter.getItem, which builds it if
     * needed. As a side effect it records the index in mCurrPageIndex.
     */
    private BaseFragment getCurrentFragment() {
        SectionsPagerAdapter adapter = (SectionsPagerAdapter) mViewPager
                .getAdapter();
        mCurrPageIndex = mViewPager.getCurrentItem();
        BaseFragment fragment = (BaseFragment) adapter
                .getItem(mCurrPageIndex);
        return fragment;
    }

    /**
     * Clears the foreground flag and notifies every fragment already cached that it is no longer
     * selected.
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsSelfInFront = false;

        SectionsPagerAdapter adapter = (SectionsPagerAdapter) mViewPager
                .getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Reads the cache array directly, not getItem, so pausing never creates a fragment;
            // slots still empty are skipped.
            BaseFragment fragment = (BaseFragment) adapter.mFragments[i];
            if (fragment != null)
                fragment.onFragmentUnSelected();
        }
    }
    
    /**
     * Any touch first closes the popup menu if it is open, then dispatches normally, so the touch
     * still reaches the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mPopupMenu != null && mPopupMenu.isShowing()){
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Unregisters the receiver from onCreate and closes any pop-up ad dialog so it is not left
     * attached to a finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) unregisterReceiver(mReceiver);
        
        if (mPopDialog != null) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
    }

    /**
     * Only logs each fragment's id and tag as it attaches; the fragments themselves come from
     * SectionsPagerAdapter.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        Logger.d(TAG, "adding fragment, id = " + fragment.getId() + ", tag = " + fragment.getTag());
    }

    /**
     * Non-null while the update dialog counts as open; onBackPressed dismisses it and clears the
     * field.
     */
    private AppUtils.UpdateDialog mUpdateDialog;
    /**
     * Built by showCheckingWindow and dismissed by the manual update-check thread through a post
     * to mHandler.
     */
    private PopupWindow mCheckingDialog;
    private int mCurrPageIndex = 0;

    /**
     * Set through setFontScaleChanged or restored from the saved state. It suppresses the splash
     * and selects the last tab in onCreate.
     */
    private boolean mFontScaleChanged;

    @Override
    public void taskStarted(HttpTask task) {
    }

    @Override
    public void taskProgress(HttpTask task, Progress progress) {
    }

    /**
     * Dispatches on the response's request type, and each branch reads the first element of
     * get_data. The types handled are 15, 101, 16, 130, 112 and 132; any other type is ignored.
     */
    @Override
    public void taskCompleted(HttpTask task, Response obj) {
        Logger.d(TAG, "get package game check response, type: " + obj.getRequestType());
        // Times are in seconds. Once at least 86,400 s have passed since the last saved check, ads
        // are shown: the fresh list when the response has one (it is stored and the time reset),
        // or else the cached list. Within the window, new ads are stored and shown only when the
        // cached list lacks at least one of them.
        if (obj.getRequestType() == 15) {
            long current = System.currentTimeMillis() / 1000;
            long last = Store.getPopAdsLastCheckTime(this);
            ArrayList<Object> list = obj.get_data();
            ArrayList<AdsInfo> lastList = JSONParser.parseAdsFromString(Store.getPopAds(this));
            Logger.d(TAG, "REQ_POP_ADS list.size(): " + list.size() + ", current = " + current + ", last = " + last);
            // Example: last = 1,000 and current = 87,400 gives 86,400 ≥ 86,400, so this is the
            // refresh branch; at current = 87,399 the within-window branch runs instead.
            if (current - last >= (24 * 60 * 60)) {
                if (list.size() == 0) {
                    showPopAds(lastList);
                } else {
                    AdsList applist = (AdsList) obj.get_data().get(0);
                    ArrayList<AdsInfo> ads = applist.adsInfos;
                    Store.setPopAds(this,
                            JSONParser.composeAdsList(ads).toString());
                    Store.setPopAdsLastCheckTime(this, current);
                    showPopAds(ads);
                }
            } else {
                if (list.size() > 0) {
                    AdsList applist = (AdsList) obj.get_data().get(0);
                    ArrayList<AdsInfo> ads = applist.adsInfos;
                    for (AdsInfo iter : ads) {
                        Logger.d(TAG, "iter :" + iter);
                    }
                    for (AdsInfo iter : lastList) {
                        Logger.d(TAG, "iter2 :" + iter);
                    }
                    // containsAll compares by AdsInfo.equals. A reply whose ads all equal cached
                    // entries shows nothing and keeps the old check time.
                    if (lastList != null && !lastList.containsAll(ads)) {
                        Store.setPopAds(this,
                                JSONParser.composeAdsList(ads).toString());
                        Store.setPopAdsLastCheckTime(this, current);
                        showPopAds(ads);
                    }
                }
            }
        } else if (obj.getRequestType() == 101) {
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
        } else if (obj.getRequestType() == 16) {
            ArrayList<Object> list = obj.get_data();
            Logger.d(TAG, "REQ_PACKAGE_URL list.size(): " + list.size());
            if (list.size() != 0) {
                String packageUrl = (String) list.get(0);
                if (!TextUtils.isEmpty(packageUrl)) {
                    Store.setGameCenterPackageUrl(mContext, packageUrl);
                }
            }
        } else if (obj.getRequestType() == 130) {
            ArrayList<Object> list = obj.get_data();
            Logger.d(TAG, "REQ_PACKAGE_URL list.size(): " + list.size());
            if (list.size() != 0) {
                String qq = (String) list.get(0);
                if (!TextUtils.isEmpty(qq)) {
                    Store.setQQUrl(mContext, qq);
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
        }
        
    }

    /**
     * The pop-up ad currently on offer. onResume shows it again and onDestroy dismisses it;
     * showPopAds replaces it, even with null.
     */
    private PopAdDialog mPopDialog;

    /**
     * Returns null when no ad in the list qualifies, that is, when each one is either installed or
     * already among the download manager's downloads.
     */
    static PopAdDialog getPopAdDialog(OldMainActivity activity,
            ArrayList<AdsInfo> list) {
        AdsInfo adsInfo = getPopsAdsInfos(activity, list);
        if (adsInfo == null) return null;

        return new PopAdDialog(activity, adsInfo);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the only false case.
     */
    static boolean isPkgInstalled(PackageManager pm, String pkg) {
        boolean result = false;
        try {
            pm.getPackageInfo(pkg, 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Matches the package against download records without regard to case. A null list, a record
     * without app info, or an empty package name never matches.
     */
    static boolean isPkgDownloaded(
            ArrayList<DownloadMgr.Download> downloads,
            String pkg) {
        boolean result = false;

        if (downloads != null) {
            for (DownloadMgr.Download download : downloads) {
                if (download.mRankAppInfo != null) {
                    String downloadPkg = download.mRankAppInfo.packageName;
                    if (!TextUtils.isEmpty(downloadPkg)) {
                        if (downloadPkg.equalsIgnoreCase(pkg)) {
                            return true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Picks the first ad, in list order, whose package is neither installed nor already in the
     * download list. It returns null for an empty list or when every ad is excluded.
     */
    static AdsInfo getPopsAdsInfos(Context ctx,
            ArrayList<AdsInfo> list) {
        AdsInfo adsInfo = null;
        PackageManager pm = ctx.getPackageManager();
        ArrayList<DownloadMgr.Download> downloads = (ArrayList<DownloadMgr.Download>) DownloadMgrImpl
                .getInstance(ctx).getAllDownloads();
        for (AdsInfo iter : list) {
            String pkg = iter.mPackageName;
            if (isPkgInstalled(pm, pkg)) {
                Log.d(TAG, iter.mSname + " has installed");
                continue;
            }
            if (isPkgDownloaded(downloads, pkg)) {
                Log.d(TAG, iter.mSname + " has downloaded");
                continue;
            }
            adsInfo = iter;
            break;
        }

        return adsInfo;
    }

    /**
     * Wraps a CustomDialogSimple showing one ad. dismiss() sets mDlg to null, so after dismissal
     * show() does nothing and isShowing() returns false.
     */
    static class PopAdDialog {
        OldMainActivity mActivity;
        public AdsInfo mPopAdsInfo;
        public CustomDialogSimple mDlg;
        ClickToDetail mClickListener = new ClickToDetail();

        /**
         * Inflates the ad layout and wires the clicks. The close icon dismisses; the description,
         * "more detail" text and image open the detail page; the install button starts a download.
         */
        public PopAdDialog(final OldMainActivity activity, AdsInfo adsInfo) {
            mPopAdsInfo = adsInfo;
            mActivity = activity;
            mDlg = new CustomDialogSimple(activity);
            View view = activity.getLayoutInflater().inflate(
                    R.layout.pop_ads_dialog, null);

            ImageView closeImg = (ImageView) view.findViewById(R.id.pop_ad_close);
            closeImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    StatisticsUtils.popAdsSkipClick(activity, mPopAdsInfo.mSname, mPopAdsInfo.mDocId, ""+mPopAdsInfo.versionCode);
                    dismiss();
                }
            });

            TextView tv = (TextView) view.findViewById(R.id.ad_des);
            // The layout's default text stays when the ad has no brief.
            if (!TextUtils.isEmpty(mPopAdsInfo.mBreif)) {
                tv.setText(mPopAdsInfo.mBreif);
            }

            tv.setOnClickListener(mClickListener);
            TextView mDetailTv = (TextView) view.findViewById(R.id.more_detail);
            mDetailTv.setOnClickListener(mClickListener);
            
            Button installBtn = (Button) view.findViewById(R.id.update_now_btn);
            installBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    StatisticsUtils.popAdsOneKeyInstallClick(activity, mPopAdsInfo.mSname, mPopAdsInfo.mDocId, mPopAdsInfo.versionName);

                    // Copies the ad's fields into a RankAppInfo so that the download path and the
                    // download manager treat it like any list entry.
                    BaseAppListAdapter.RankAppInfo rankInfo = new BaseAppListAdapter.RankAppInfo();
                    rankInfo.apkDownloadUrl = mPopAdsInfo.mDownloadUrl;
                    rankInfo.packageName = mPopAdsInfo.mPackageName;
                    rankInfo.versionName = mPopAdsInfo.versionName;
                    rankInfo.versionCode = mPopAdsInfo.versionCode;
                    rankInfo.mIconUrl = mPopAdsInfo.mIconUrl;
                    Log.d(TAG, "mPopAdsInfo.mIconUrl:"+mPopAdsInfo.mIconUrl);
                    rankInfo.mChannelId = mPopAdsInfo.mChannelId;
                    rankInfo.docid = mPopAdsInfo.mDocId;
                    rankInfo.appName = mPopAdsInfo.mSname;

                    // Goes through the Wi-Fi-only check first, so the download may wait for the
                    // user's choice in another dialog; this dialog closes either way.
                    mActivity.checkBeforeDownload(rankInfo);
                    dismiss();
                }
            });

            SmartImageView image = (SmartImageView) view.findViewById(R.id.pop_img);
            // Sets a placeholder drawable as the background behind the image loaded from the ad's
            // URL.
            image.setBackgroundDrawable(mActivity.getResources()
                    .getDrawable(R.drawable.default_category_pager));

            image.setImageUrl(mPopAdsInfo.mImgUrl);
            // FIT_XY stretches the image to the view's bounds without keeping its aspect ratio.
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setOnClickListener(mClickListener);

            mDlg.setView(view);

        }

        public boolean isShowing() {
            return mDlg != null ? mDlg.isShowing() : false;
        }

        /**
         * Clears mDlg after dismissing, so later calls to dismiss or show do nothing.
         */
        public void dismiss() {
            if (mDlg != null) {
                mDlg.dismiss();
                mDlg = null;
            }
        }

        public void show() {
            if (mDlg != null) mDlg.show();
        }

        /**
         * Shared by the description, detail text and image. It dismisses first, logs a click, then
         * opens FontDetailActivity with the ad's doc id. The intent carries NEW_TASK plus the MAIN
         * action and LAUNCHER category.
         */
        class ClickToDetail implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                dismiss();
                StatisticsUtils.popAdsImageClick(mActivity, mPopAdsInfo.mSname, mPopAdsInfo.mDocId, mPopAdsInfo.versionName);
                Intent intent = new Intent(mActivity, FontDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.putExtra("com.calvilor.gamecenter.DETAIL_DOCID", mPopAdsInfo.mDocId);
                mActivity.startActivity(intent);
            }
        }
    }

    /**
     * Null or empty lists are ignored. Otherwise the field takes whatever getPopAdDialog returns,
     * and the dialog is logged and shown only when an eligible ad exists.
     */
    private void showPopAds(ArrayList<AdsInfo> list) {
        if (list != null && list.size() != 0) {
            ArrayList<AdsInfo> adsInfos = list;
            mPopDialog = getPopAdDialog(this, adsInfos);

            if (mPopDialog != null) {
                StatisticsUtils.showPopAds(this, mPopDialog.mPopAdsInfo.mSname,
                        mPopDialog.mPopAdsInfo.mDocId, mPopDialog.mPopAdsInfo.versionName);
                mPopDialog.show();
            }
        }
    }

    /**
     * With Wi-Fi-only on and no Wi-Fi, asks first: the negative button turns Wi-Fi-only off and
     * downloads, and the positive one opens Wi-Fi settings without downloading. In every other
     * case the download starts at once.
     */
    void checkBeforeDownload(final BaseAppListAdapter.RankAppInfo rankInfo) {
        final boolean wifiOnly = Store.getWifiOnly(this);
        if (wifiOnly && !AppUtils.isWifiAvailable(this)) {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            CustomDialog dialog = builder.create();
            dialog.setTitle(R.string.prompt_title);
            dialog.setNegativeButton(
                    getResources().getString(
                            R.string.turn_off_wifi_only_and_continue),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Store.setWifiOnly(mContext, false);
                            downloadGame(rankInfo);
                        }
                    }
                    );

            dialog.setPositiveButton(
                    getResources().getString(R.string.set_wifi_now),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    }
                    );
            dialog.setMessage(R.string.download_mobile_notify);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            downloadGame(rankInfo);
        }
    }

    /**
     * Needs some network. The Wi-Fi-only preference is read again here, so a user who just turned
     * it off gets no network-type limit on the request.
     */
    private void downloadGame(final BaseAppListAdapter.RankAppInfo rankInfo) {
        if (AppUtils.isNetworkAvailable(mContext)) {
            Request req = new Request(Uri.parse(rankInfo.apkDownloadUrl));
            if (Store.getWifiOnly(mContext)) {
                // This limit is applied only while the Wi-Fi-only preference is on.
                req.setAllowedNetworkTypes(2);
            }
            // The RankAppInfo travels with the request; later, isPkgDownloaded and the state
            // listener match downloads by its packageName.
            DownloadMgrImpl.getInstance(this).enqueue(req, rankInfo);
            Toast.makeText(
                    mContext,
                    mContext.getResources().getString(
                            R.string.already_downloading),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(
                    mContext,
                    mContext.getResources().getString(
                            R.string.network_unavailable_for_download),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * One slot per tab, filled on first request. It is public so onPause can read the cached
         * fragments without creating any.
         */
        public Fragment[] mFragments = new Fragment[TAB_COUNT];

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates a position's fragment on first use and returns the same instance after that.
         * Positions outside 0 to 2 throw ArrayIndexOutOfBoundsException.
         */
        @Override
        public Fragment getItem(int position) {
            if (mFragments[position] == null) {
                mFragments[position] = FragmentFactory.instance().createFragment(position);
            }
            
            return mFragments[position];
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        /**
         * Positions 0, 1 and 2 get the recommend, rank and category titles; any other position
         * falls back to the recommend title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            int id = R.string.dl_recommend;
            switch (position) {
                case 0:
                    id = R.string.dl_recommend;
                    break;
                case 1:
                    id = R.string.dl_rank;
                    break;
                case 2:
                    id = R.string.dl_category;
                    break;
            }
            return getResources().getString(id);
        }
    }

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

    /**
     * The value is saved in onSaveInstanceState, so it takes effect when the activity is next
     * re-created.
     */
    public void setFontScaleChanged(boolean b) {
        this.mFontScaleChanged = b;
    }

    /**
     * Receives the two actions registered in onCreate; both branches are empty, so the only effect
     * is the log line.
     */
    private class CheckDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d(TAG, "receive: " + action);
            if ("com.calvilor.gamecenter.CHECK_UPDATE".equals(action)) {
                
            }
            if ("com.calvilor.gamecenter.CHECK_DOWNLOAD".equals(action)) {
            }
        }

    }
    
    /**
     * Opens the main screen on tab 0 and skips the splash, because the splash extra is explicitly
     * false.
     */
    public static void startOldMainActivity(Activity activity) {
        Intent intent = new Intent(activity, OldMainActivity.class);
        intent.putExtra("com.calvilor.gamecenter.ACTION_EXTRA_SHOW_SPLASH_ACTIVITY", false);
        intent.putExtra("com.calvilor.gamecenter.ACTION_EXTRA_MAIN_TAB_INDEX", 0);
        activity.startActivity(intent);
    }

    /**
     * Manual update check. It builds the checking popup, then a worker thread stores the result in
     * mInfo, posts the popup's dismissal, and messages mHandler. mHandler is created in init(), so
     * this needs drawer mode.
     */
    public void menuCheckUpdate() {
        showCheckingWindow();

        new Thread(new Runnable() {
            public void run() {
                // Passes false here, where checkUpdate passes true. mInfo is written on this
                // worker thread and read later on the main thread by showUpdateWindow and
                // updateSelf.
                mInfo = AppUtils.checkGameCenterUpdate(OldMainActivity.this, false);
                
                boolean needUpdate = (mInfo != null);
                StatisticsUtils.settingsItemCheckUpate(OldMainActivity.this, needUpdate);

                // Posted to mHandler so that the popup is dismissed on the thread that owns the
                // handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mCheckingDialog != null) {
                            Logger.d(TAG, "dismiss Check dlg");
                            mCheckingDialog.dismiss();
                        }
                    }
                });

                // Unlike checkUpdate, a manual check skips the 24-hour limit and sends the level
                // every time an update exists.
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
     * Called with the downloaded file's path. mIsPatch 0 opens the package installer on the file
     * and finishes; mIsPatch 1 rebuilds a full package from a patch on a worker thread; any other
     * value does nothing.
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
                finish();
            } else if (mInfo.mIsPatch == 1) {
                Log.d(TAG, "get a update patch");
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Context ctx = OldMainActivity.this;
                        AppUpdateHelper updater = AppUpdateHelper
                                .instance(ctx);
                        String pkgName = ctx.getPackageName();

                        // The patch applies only to the exact installed package: if its MD5
                        // differs from mOldApkMd5, the code logs a warning and stops without
                        // installing.
                        String md5 = updater.getApkMD5(pkgName);

                        if (!md5.equals(mInfo.mOldApkMd5)) {
                            Log.w(TAG,
                                    "apk md5 is not equal that in update info!");
                        } else {
                            File patch = new File(path);
                            GDiffPatcher p = new GDiffPatcher();

                            PackageManager pm = ctx.getPackageManager();
                            PackageInfo pi = null;
                            try {
                                pi = pm.getPackageInfo(getPackageName(),
                                        PackageManager.GET_SIGNATURES);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            if (pi != null) {
                                // The patch source is the currently installed package file, found
                                // through publicSourceDir.
                                String srcPath = pi.applicationInfo.publicSourceDir;
                                File src = new File(srcPath);
                                // The output goes next to the patch, named after the package. For
                                // example, a patch at /d/u.patch for package a.b gives /d/a.b.apk.
                                String targetPath = new File(path).getParent() + File.separator + pi.packageName + ".apk";
                                Log.d(TAG, "path merge target path:" + targetPath);
                                File dest = new File(targetPath);

                                // An existing file is reused; otherwise the code tries to create
                                // it. Patching goes ahead only if the target exists and both the
                                // installed package and the patch file are present.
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
                                        // An IOException while patching is only printed; the code
                                        // then goes on to launch the installer on dest.
                                        p.patch(src, patch, dest);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // install the patched apk
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setDataAndType(Uri.fromFile(dest),
                                            "application/vnd.android.package-archive");

                                    Log.d(TAG,
                                            "apk uri:"
                                                    + Uri.fromFile(new File(
                                                            path)));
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

    /**
     * Update info from the latest check. It is shared by the worker threads, showUpdateWindow,
     * updateSelf and onBackPressed, and replaced on each check.
     */
    private AppUpdateHelper.AppUpdateInfoExtra mInfo;

    /**
     * Static, assigned in init(). Worker threads use it to reach the main thread, and it holds a
     * reference to the activity that created it.
     */
    public static MyHandler mHandler;

    /**
     * Created in init() on the main thread, so it runs messages on that thread's looper. Code 0
     * shows the update window at level arg1, and code 2 shows the "newest" toast.
     */
    public static class MyHandler extends Handler {

        private OldMainActivity mActivity;

        public MyHandler(OldMainActivity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CODE_APP_UPDATE_INF_GOT:
                    int level = msg.arg1;
                    mActivity.showUpdateWindow(level);
                    break;
                case MSG_CODE_APP_NO_UPDATE_INF:
                    Toast.makeText(mActivity, R.string.update_loading_toast_newest, android.widget.Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Builds a focusable, wrap-content popup that ignores outside touches, and keeps it in
     * mCheckingDialog so the update thread can dismiss it.
     */
    @SuppressLint("InflateParams")
    private PopupWindow showCheckingWindow() {
        Logger.d(TAG, "showCheckingWindow");

        View contentView = LayoutInflater.from(this).inflate(
                R.layout.pop_checking_dialog, null);
        mCheckingDialog = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mCheckingDialog.setOutsideTouchable(false);

        return mCheckingDialog;

    }

    /**
     * Fallback feedback dialog; onBackPressed dismisses it before handling any exit logic.
     */
    private FeedbackDialog mDlg;
    
    /**
     * Tries to open an explicit activity in an external forum app, passing a name extra. If
     * startActivity throws, for example because that app is missing, the in-app FeedbackDialog
     * opens instead.
     */
    private void showFeedbackDialog() {
    	try {
    		Intent intent = new Intent();
            intent.setPackage("com.baidu.tieba");
            intent.setClassName("com.baidu.tieba",
                    "com.baidu.tieba.frs.FrsActivity");
            intent.putExtra("name", "字体控");
            startActivity(intent);
            Toast.makeText(this, R.string.tieba_feedback_tips, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			mDlg = new FeedbackDialog(this, R.style.MyDialog);
			mDlg.show();
		}
    }
    
    /**
     * True between onResume and onPause; showUpdateWindow shows its dialog right away only while
     * this is true.
     */
    private boolean mIsSelfInFront = false;
    
    /**
     * Milliseconds allowed between two back presses for the second one to exit.
     */
    private long mWaitTime = 10000;
	/**
	 * Time of the last back press that showed the exit toast; 0 means none yet.
	 */
	private long mTouchTime=0;

    /**
     * Builds the update dialog with fresh download listeners on each call. It is shown, and the
     * show time recorded for checkUpdate's 24-hour limit, only while the activity is in front.
     * Otherwise the dialog is built but left hidden, yet mUpdateDialog is still set.
     */
    private AppUtils.UpdateDialog showUpdateWindow(int level) {
        Log.d(TAG, "showUpdateWindow, level = " + level + ", mIsSelfInFront = " + mIsSelfInFront);

        mDowloadStateChangeListener = new DownladStateChangeListener();
        mDowloadProgressListener = new DownloadProgressListener();
        mUpdateDialog = AppUtils.getUpdateDlg(this, mInfo, level, mDowloadStateChangeListener, mDowloadProgressListener);
        if (mIsSelfInFront) {
            Store.setUpdateDlgShowTime(this, System.currentTimeMillis());
            mUpdateDialog.show();
        }

        return mUpdateDialog;
    }

    /**
     * Startup work in drawer mode. It creates mHandler, runs the package update check and the
     * network-type report at once, posts the request batch for 4 s later, and posts the font-file
     * MD5 refresh for 5 s later.
     */
    private void init() {

        AppUtils.enableHdAcceIfCan(this);
        mDownloadMgr = DownloadMgrImpl.getInstance(this);

        // Must exist before the posted tasks and before any update check, because they all send to
        // mHandler.
        mHandler = new MyHandler(this);

        // Runs on the main thread, 4 s after start. checkUpdate starts its own thread; the other
        // calls hand requests to TransportOperator, and their replies come back to taskCompleted.
        Runnable initTask = new Runnable() {
            @Override
            public void run() {
                
                checkUpdate();
                updateSplash();
                checkPopAds();
                updateRootTips();
                updatePackageUrl();
                updateServerConfigs();
                checkExitAds();
            }
        };
        
        mHandler.postDelayed(initTask, 4000);

        // check update download
        AppUtils.checkPackageUpdate(this);
        
        // report network type
        StatisticsUtils.launchNetworkType(this, AppUtils.getNetworkType(this));

        // After 5 seconds, update md5s
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Refreshes the application's record of the current font files' MD5 values on the
                // main thread, 5 s after init.
                final GameCenterApp app = (GameCenterApp) getApplication();
                app.updateCurrentFontFilesMD5();
            }
        };
        mHandler.postDelayed(task, 5000);
    }

    /**
     * Startup update check; it passes true, unlike the manual check. Every level except 2 is
     * limited to once per 24 hours through the stored show time. Example: shown at T and checked
     * again at T + 3,600,000 ms (1 h), the check returns without a message; a show time of 0
     * always passes.
     */
    private void checkUpdate() {
        new Thread(new Runnable() {
            public void run() {
                mInfo = AppUtils.checkGameCenterUpdate(OldMainActivity.this, true);
                if (mInfo != null) {
                    Message msg = mHandler.obtainMessage(MSG_CODE_APP_UPDATE_INF_GOT);
                    msg.arg1 = mInfo.mIsForce;
                    // a forced update is shown every time
                    if (msg.arg1 != 2) {
                        Context ctx = OldMainActivity.this;
                        long lastShowTime = Store.getUpdateDlgShowTime(ctx);
                        if (lastShowTime != 0
                                && (System.currentTimeMillis() - lastShowTime) <=  24 * 3600 * 1000) {
                            Log.d(TAG, "update dlg has shown in recent 24 hours!");
                            return;
                        }
                    }
                    mHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Builds request type 130 and sends it with 130 as the last argument, so its reply is handled
     * by the 130 branch of taskCompleted.
     */
    private void checkPopAds() {
        com.calvilor.gamecenter.network.Request qq = RequestFactory.build(130);
        TransportOperator.getInstance(this).sendRequest(this, qq, null,
                this, 130);
    }

    /**
     * Sends the cached splash URL, URL-encoded as UTF-8, as the imgurl parameter; if encoding
     * throws, the parameter value is null.
     */
    private void updateSplash() {
        com.calvilor.gamecenter.network.Request request = RequestFactory.build(14);
        String encodeUrl = null;
        try {
            encodeUrl = URLEncoder.encode(Store.getCachedSplashUrl(this), "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "UnsupportedEncodingException");
            e.printStackTrace();
        }
        request.addGetParameter("imgurl", encodeUrl);
        TransportOperator.getInstance(this).sendRequest(this, request, null,
                this, 0);
    }

    /**
     * Logs the request URL under "ROOT" and sends it; taskCompleted's 101 branch saves or clears
     * the root tips.
     */
    private void updateRootTips() {
        com.calvilor.gamecenter.network.Request request = RequestFactory.build(101);
        Log.d("ROOT", request.getUrl());
        TransportOperator.getInstance(this).sendRequest(this, request, null,
                this, 0);
    }

    /**
     * Requests the package URL; the 16 branch of taskCompleted stores it only when it is
     * non-empty.
     */
    private void updatePackageUrl() {
        com.calvilor.gamecenter.network.Request request = RequestFactory.build(16);
        TransportOperator.getInstance(this).sendRequest(this, request, null,
                this, 0);
    }
    
    /**
     * Fetches only when no configs are cached or more than 86,400 s have passed. The check time is
     * saved when the request is sent, not when it succeeds, so a failed fetch with a cache present
     * waits another day. Example: last = 0 means the difference is the full epoch time, so a fetch
     * happens.
     */
    private void updateServerConfigs() {
        long current = System.currentTimeMillis() / 1000;
        long last = Store.getServerConfigsCheckTime(this);
        if (TextUtils.isEmpty(Store.getServerConfigs(this))
                || (current - last) > (24 * 60 * 60)) {
            com.calvilor.gamecenter.network.Request request = RequestFactory.build(112);
            TransportOperator.getInstance(this).sendRequest(this, request, null,
                    this, 112);

            Store.setServerConfigsCheckTime(this, current);
        }
    }

    /**
     * Runs only while Store.donotRate returns true. Each drawer-mode launch adds to the counter;
     * when the count read back reaches 10, the counter resets and the invite dialog appears, so a
     * return of 10 shows it and 9 does not.
     */
    private void checkRate() {
        if (Store.donotRate(this)) {
            int times = Store.getAndIncreaseStartTimes(this);

            if (times >= 10) {
                StatisticsUtils.rateMenuClick(this);
                StatisticsUtils.rateMenuAutoShow(this);
                Store.resetStartTimes(this);
                showInviteCommentDialog();
            }
        }
    }

    /**
     * Marks the rating as done, then tries three targets in order. First is the first installed,
     * enabled market from the server configs. If none is found and a rewards URL exists, it opens
     * that URL and returns. Otherwise it opens the market page through PopUpDefaultMarkets, bound
     * to the chosen market or to none.
     */
    private void JumpToCommentPage() {
        Store.setRateStatus(this);

        String installedpkg = null;
        ServerConfigs configs = JSONParser.parseServerConfigFromString(Store.getServerConfigs(this));
        if(configs != null) {
            
            PackageManager pm = getPackageManager();
            for (String marketpkg : configs.mRewardsMarkets) {
                try {
                    // Throws NameNotFoundException for a market that is not installed; the catch
                    // skips it and moves on to the next one.
                    pm.getPackageInfo(marketpkg, 0);
                    boolean disabled = AppUtils.pkgDisabled(pm, marketpkg);
                    if (disabled) continue;
                    installedpkg = marketpkg;
                    break;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            // If opening the rewards URL throws, the code falls through to the default market
            // page.
            if(installedpkg == null && !TextUtils.isEmpty(configs.mRewardsUrl)) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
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
    
    /**
     * Opens this app's market details page. A market package whose name contains the matched
     * substring gets that store's own URI scheme instead, and a non-empty package name binds the
     * intent to that market. Any exception, such as no app handling the URI, is printed and
     * ignored.
     */
    private void PopUpDefaultMarkets(String marketpkg){
        try
        {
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
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first guide market, in list order, that is installed, or null when none is
     * installed or the list is null. upInfo itself must not be null.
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
                }
            }
        }
        return null;
    }

    /**
     * Opens this app's details page inside the named market. It returns true only if startActivity
     * did not throw, and false for a null context or package.
     */
    public static boolean updateFromMarket(Context ctx, String aMarketPackageName) {
        boolean result = false;
        if (ctx != null && aMarketPackageName != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse("market://details?id=" + ctx.getPackageName());
                intent.setData(data);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(aMarketPackageName);
                ctx.startActivity(intent);
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Outside touches cannot close this dialog. The positive button leads to the market page and
     * the negative one records feedback status, then opens feedback. Both close the dialog.
     */
    @SuppressLint("InflateParams")
    private void showInviteCommentDialog() {
        final Dialog dialog = new Dialog(this, R.style.Xdialog);
        View view = LayoutInflater.from(this).inflate(R.layout.invitecomment_dialog, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Button btn = (Button)view.findViewById(R.id.invate_comment_positive);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                StatisticsUtils.rateMenuButton(OldMainActivity.this);
                JumpToCommentPage();
            }
        });
        
        btn = (Button)view.findViewById(R.id.invate_comment_negative);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StatisticsUtils.feedbackMenuButton(OldMainActivity.this);
                dialog.dismiss();
                Store.setFeedbackStatus(OldMainActivity.this); 
                showFeedbackDialog();
            }
        });
    }

    /**
     * In drawer mode, a back press closes whatever is on top first: the update dialog, then the
     * feedback dialog. Only when neither is open does the two-press exit check run.
     */
    @Override
    public void onBackPressed() {
        if (!usingDrawer()) {
            super.onBackPressed();
        } else {
            Log.d(TAG, "onBackPressed");
            if (mUpdateDialog != null) {
                mUpdateDialog.dismiss();
                Log.d(TAG, "finish");
                // Level 2 finishes the activity on back instead of just hiding the dialog; other
                // levels only warn if the download is still running.
                if (mInfo != null && mInfo.mIsForce == 2) {
                    finish();
                } else if (mUpdateDialog.mDownloadInPrgress) {
                    Toast.makeText(this, R.string.update_downloading_toast_hide, Toast.LENGTH_SHORT).show();
                }
                mUpdateDialog = null;
            } else if (mDlg != null && mDlg.isShowing()) {
                mDlg.dismiss();
                mDlg = null;
            } else {
                long currentTime = System.currentTimeMillis();
                // Example: with mTouchTime 0, a press at 50,000 ms shows the toast and exit ads. A
                // press at 55,000 is 5,000 < 10,000 later and finishes; a press at 70,000 would
                // show the toast again.
                if ((currentTime - mTouchTime) >= mWaitTime) {
                    Toast.makeText(this, R.string.exit_tips, Toast.LENGTH_SHORT).show();
                    mTouchTime = currentTime;
                    ExitAds.showExitAds(this);
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Positions follow the rows of DrawerAdapter. The drawer closes before every action, and
     * positions outside 0 to 12 do nothing.
     */
    protected void handleNavItem(int position) {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        switch (position) {
            case 0:
                DiyFontListActivity.startActivity(this);
                break;
            case 1:
                Utils.launchInstaller(this) ;
                break;
            case 2:
                TemplateActivity.startActivity(this);
                break;
                
            // Picks which root dialog to show based on FontUtils.isMeizu().
            case 3: {
                if (FontUtils.isMeizu()) {
                    FontUtils.showMeizuNoRootDialog(this);
                } else {
                    FontUtils.showInstallRootDialog(this);
                }
                break;
            }
            
            // Uses the font installer for this device to restore fonts.
            case 4:
                InstallFont installer = InstallFactory.getInstaller(this);
                installer.restore(this);
                break;
            case 5:
                // system display settings
                Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                startActivity(intent);
                break;
            case 6:
                JumpToCommentPage();
                break;
            case 7:
                openTieba();
                break;
            case 8:
                // The key is the value saved from the type 130 reply; it may be empty if that
                // reply never arrived.
                joinQQGroup(Store.getQQUrl(this));
                break;
			case 9:
				showFeedbackDialog();
	            break;
			case 10:
            	Intent help = new Intent();
				help.setClass(this, HelpActivity.class);
				startActivity(help);
				break;
            case 11:
                menuCheckUpdate();
                break;
            case 12:
                intent = new Intent();
                intent.setClass(this, AboutActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Tries the forum app's explicit activity first. If that throws, it opens TIEBA in whatever
     * app handles ACTION_VIEW, and this fallback call has no catch of its own.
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
    
    /**
     * Appends the key unchanged to an already-encoded URL inside a custom-scheme URI. If no app
     * can open it, the user sees a toast and the method returns false.
     */
    public boolean joinQQGroup(String key) {
        boolean result = true;
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.qq_group_fail_tips, Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    /**
     * Sets up the drawer only when the layout has drawer_layout. It stores the drawer, fills the
     * list through DrawerAdapter, wires a toggle that refreshes the options menu on open and
     * close, and opens the drawer on every creation.
     */
    private void setupNavDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            this.mDrawerLayout = drawer;
            ListView lv = (ListView) findViewById(R.id.navigation_drawer);
            
            try {
                // A failure to set the background is ignored, so the drawer still gets its adapter
                // and listener.
                lv.setBackgroundResource(R.drawable.board_bg);
            } catch (Exception e) {
                // do nothing
            }
            lv.setAdapter(new DrawerAdapter(this));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    handleNavItem(position);
                }

            });
            
            drawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,
                    drawer, R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    OldMainActivity.this.invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    OldMainActivity.this.invalidateOptionsMenu();
                }
            };

            // syncState is posted so it runs after the drawer has been laid out and restored its
            // open or closed state.
            drawer.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState();
                }
            });
            drawer.setDrawerListener(mDrawerToggle);
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Reads the stored preference on each call, so onCreate and onBackPressed see its value at
     * that moment.
     */
    private boolean usingDrawer() {
        return Store.isUsingDrawer(this);
    }
    
    private DrawerLayout mDrawerLayout;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    
    /**
     * Passes this activity in both argument positions of ExitAds.checkAds.
     */
    private void checkExitAds() {
        ExitAds.checkAds(this, this);
    }
    
    private DownladStateChangeListener mDowloadStateChangeListener;

    private DownloadProgressListener mDowloadProgressListener;

    private DownloadMgrImpl mDownloadMgr;

    /**
     * Updates the update dialog's progress only for the download id that the dialog tracks; all
     * other downloads are ignored.
     */
    public class DownloadProgressListener implements DownloadMgr.OnProgressChangeListener {
        @Override
        public void onProgressChanged(long downloadId, int percentage) {
            if (mUpdateDialog != null) {
                Log.d(TAG, "onProgressChanged, downloadId = " + downloadId + ", percentage = " + percentage);
                if (downloadId == mUpdateDialog.mDownloadId) {
                    mUpdateDialog.setProgress(percentage);
                }
            }
        }
    }

    /**
     * Acts only when a download of this app's own package, or of the stored recommended market
     * package, reaches FINISH. It then sets the dialog to 100% and hands the file to updateSelf,
     * which decides by mInfo's patch flag.
     */
    public class DownladStateChangeListener implements DownloadMgr.OnStateChangeListener {

        @Override
        public void onStateChanged(long downloadId, DownloadMgr.Download download) {
            if (download != null) {
                DownloadMgr.Download.DownloadState state = download.getState();
                Log.d(TAG, "onStateChanged, downloadId = " + downloadId + ", state = " + state);

                boolean isSelfDownload = false;
                boolean isMarketDownload = false;
                if(download.mRankAppInfo != null && download.mRankAppInfo.packageName != null
                        && download.mRankAppInfo.packageName.equals(getPackageName())) {
                    isSelfDownload = true;
                }

                if(download.mRankAppInfo != null && 
                        download.mRankAppInfo.packageName != null &&
                        download.mRankAppInfo.packageName.equals(Store.getRecMarketPkgName(getApplicationContext()))) {
                    isMarketDownload = true;
                }
                
                if (isSelfDownload || isMarketDownload) {
                    if (state == DownloadMgr.Download.DownloadState.FINISH) {
                        if (mUpdateDialog != null)
                            mUpdateDialog.setProgress(100);

                        String path = download.getDownloadFileName();
                        updateSelf(path);
                    } 
                }
            }
        }
    }
    
}
