/*
 * Shows one font's details and drives its download and install, using a two- or three-page
 * ViewPager and a bottom button that swaps between a main action and a progress panel. The font
 * comes from the intent in one of two ways: a JSON payload parsed directly, or a document id. A
 * document id is matched against the download manager and the local game database and, when
 * needed, fetched from the server through a type-7 request answered in taskCompleted.
 * Download-manager progress and state callbacks, filtered by mDownloadId, keep the button in step.
 * A finished download adds the third install-preview page and unzips the font files on a
 * background task. The favorite toggle writes to the local profile database and, for signed-in
 * users, mirrors the change to the server with type-22 requests.
 */
package com.calvilor.gamecenter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.downloads.Downloads;
import com.calvilor.gamecenter.downloads.Helpers;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.CollectionList;
import com.calvilor.gamecenter.model.FavorCollection;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.utils.AccountUtils;
import com.calvilor.gamecenter.utils.AppStateManager;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.LocalGameDBHelper;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.PackageUtils;
import com.calvilor.gamecenter.utils.ProfileDBHelper;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FontDetailActivity extends BaseActivity implements TaskListener,
        DownloadMgr.OnProgressChangeListener, DownloadMgr.OnStateChangeListener, View.OnClickListener, DialogInterface.OnClickListener {
    private static final String TAG = "FontDetailActivity";

    /**
     * Page indexes are used both by the factory to pick a fragment type and by the adapter as
     * positions. MAX_PAGER_COUNT sizes the fragment cache, and it is the page count only when the
     * install-preview page is shown.
     */
    private static final int GAME_DETAIL_TAB_BASIC = 0;
    private static final int GAME_DETAIL_PREVIEW = 1;
    private static final int GAME_DETAIL_TAB_STRATEGY = 2;
    private static final int MAX_PAGER_COUNT = 3;
    private static String DEVICE_DPI_INFO = "";

    private Context mContext;
    private View mLoadingView;
    private View mErrorView;
    /**
     * Download-manager id of the font being shown, or -100 for the bundled default font, or 0 when
     * the intent carries none. getExtraData, showMainButton, handleDownloadStatusButtonClicked and
     * downloadGame can all replace it, and every download callback compares against it.
     */
    private int mDownloadId;

    private RelativeLayout mDownloadButtonArea;
    private RelativeLayout mDownloadProgress;
    private TextView mDownloadBtn;
    private MyReceiver mReceiver;
    /**
     * Read from an intent extra; when true, leaving through back or through the title bar also
     * starts MainActivity.
     */
    private boolean mIsPushStart = false;
    /**
     * Server-side collection id of this font's favorite entry, or -1 while unknown; a delete
     * request is sent only when it is not -1.
     */
    private int mFavorGameId = -1;
    private CirclePageIndicator mIndicator;
    private DetailPagerAdapter mDetailPagerAdapter;

    /**
     * Document id that keys the detail request, the download lookup and the favorite entry.
     */
    private String mDocid;
    /**
     * Font data shown on the pages, or null while nothing is known yet. Its state field is
     * rewritten by showMainButton, taskCompleted and onStateChanged.
     */
    private BaseAppListAdapter.RankAppInfo mRankInfo;

    /**
     * Number of pages the adapter reports: MAX_PAGER_COUNT when mRankInfo.state is 5, otherwise
     * one fewer, as set by updatePagerCount. A notifyDataSetChanged must follow any change so the
     * ViewPager sees it.
     */
    private int GAME_DETAIL_TAB_COUNT = 3;

    /**
     * Index of the selected page, kept so PageChangedListener can tell the previous page that it
     * lost focus.
     */
    private int mCurrPageIndex = 0;
    private PageChangedListener mPageChangedListener = new PageChangedListener();

    private ViewPager mViewPager;
    private int mCursorImgWidth;
    private int mCursorImgOffset = 0;

    /**
     * Picks the largest unit whose threshold the count strictly exceeds and divides with
     * truncation. For example, 25000 gives 2 in the wan format, while exactly 10000 falls to the
     * next branch and gives 10 in the qian format. 150 gives 1 in the bai format, and 100 or less
     * is printed as is.
     */
    protected String getDownloadString(long downloadCount) {
        if (downloadCount > 10000l)
            return mContext.getResources().getString(R.string.count_format_wan, downloadCount / 10000l);
        else if (downloadCount > 1000)
            return mContext.getResources().getString(R.string.count_format_qian, downloadCount / 1000l);
        else if (downloadCount > 100)
            return mContext.getResources().getString(R.string.count_format_bai, downloadCount / 100l);
        else
            return mContext.getResources().getString(R.string.count_format, downloadCount);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the two listeners registered in initButton so the download manager stops calling
        // back into this activity.
        DownloadMgrImpl.getInstance(this).unRegisterOnProgressChangeListener(this);
        DownloadMgrImpl.getInstance(this).unRegisterOnStateChangeListener(this);
        // The null check and reset keep the receiver from being unregistered twice, which Android
        // rejects with an exception.
        if (null != mReceiver) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The font's state can change while the activity is paused, so the button is rebuilt on
        // every resume once font data exists.
        if (mRankInfo != null) {
            updateButton();
        }

        // With no network the error view replaces the menu and the scroll view; the loading view
        // is left as it is.
        if (!AppUtils.isNetworkAvailable(this)) {
            mErrorView.setVisibility(View.VISIBLE);
            View view = findViewById(R.id.menu);
            view.setVisibility(View.GONE);
            findViewById(R.id.scroll_view).setVisibility(View.GONE);
        }

        StatisticsUtils.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        StatisticsUtils.onPause(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.font_info_frame);
        setupActionBar();


        mLoadingView = findViewById(R.id.detail_loading_view);
        mErrorView = findViewById(R.id.network_failed_view);

        // Order matters: getExtraData fills mRankInfo, updatePagerCount reads its state, and the
        // adapter created next reports that count from getCount.
        getExtraData(getIntent());
        updatePagerCount();
        mDetailPagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mDetailPagerAdapter);
        // A limit of two keeps all three possible pages alive, so their fragments are not
        // destroyed while swiping.
        mViewPager.setOffscreenPageLimit(MAX_PAGER_COUNT - 1);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        // Opens on the last page, which is the install preview when three pages are shown.
        mViewPager.setCurrentItem(mDetailPagerAdapter.getCount() - 1);

        // initButton must run after getExtraData, because its showMainButton call reads mRankInfo
        // to choose the label.
        initButton();
        mIsPushStart = getIntent().getBooleanExtra("com.calvilor.gamecenter.ISPUSHSTART", false);

        // Listens only for package installs. The data scheme is required because these broadcasts
        // carry a package URI, and a filter without a scheme would not match them.
        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        registerReceiver(mReceiver, filter);

        Button btn = (Button) findViewById(R.id.retry_btn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry re-sends the detail request and swaps the error view for the loading view;
                // the result arrives in taskCompleted.
                sendRequest();
                mLoadingView.setVisibility(View.VISIBLE);
                mErrorView.setVisibility(View.GONE);
            }
        });

        // Starts the background unzip only when the font already has three pages, that is, state 5
        // at launch.
        unzipFontFiles();

        // Font data from the intent or the local database fills the pages at once; otherwise the
        // pages wait for the server reply in taskCompleted.
        if (mRankInfo != null) {
            updateBasicInfoFragment();
        } else {
            sendRequest();
            mLoadingView.setVisibility(View.VISIBLE);
        }

    }

    // A download id of -100 stands for the bundled default font, which needs no unzipping
    private void unzipFontFiles() {
        // The unzip needs the downloaded archive, so it is tied to the three-page case;
        // onPostExecute then refreshes the install preview.
        if (GAME_DETAIL_TAB_COUNT == MAX_PAGER_COUNT && mDownloadId != -100) {
            new UnzipFontTask(this, mLoadingView, mDownloadId).execute();
        }
    }

    private void updatePagerCount() {
        // For example, state 5 gives 3 pages (basic info, preview, install preview). Any other
        // state, or a null mRankInfo, gives 2 and hides the install preview.
        if (mRankInfo != null && 5 == mRankInfo.state)
            GAME_DETAIL_TAB_COUNT = MAX_PAGER_COUNT;
        else
            GAME_DETAIL_TAB_COUNT = MAX_PAGER_COUNT - 1;
    }

    private void getExtraData(Intent data) {
        // Defaults to 0 when the extra is missing; the docid branch below may overwrite it from
        // the download list.
        mDownloadId = data.getIntExtra("com.calvilor.gamecenter.DOWNLOAD_ID", 0);
        mDocid = data.getStringExtra("com.calvilor.gamecenter.DETAIL_DOCID");
        Logger.d(TAG, "mDownloadId: " + mDownloadId + ", mDocid: " + mDocid);
        // A missing or blank docid means the caller passed the whole font as JSON, and the docid
        // is then taken from the parsed record.
        if (mDocid == null || TextUtils.isEmpty(mDocid.trim())) {
            String getInfoString = data.getStringExtra("com.calvilor.gamecenter.GAME_INFO");
            Logger.d(TAG, "getInfoString:" + getInfoString);
            if (!TextUtils.isEmpty(getInfoString)) {
                try {
                    JSONObject jobject = new JSONObject(
                            getInfoString);
                    mRankInfo = JSONParser.parseRankListAppItem(jobject);
                    statistics();

                    mDocid = mRankInfo.docid;
                } catch (JSONException e) {

                    // On bad JSON the error is only printed and mRankInfo stays null, so onCreate
                    // falls back to sendRequest with whatever docid the intent held.
                    e.printStackTrace();
                }
            }
        } else {
            // With a docid, the download list is searched for a record with the same docid, so
            // mDownloadId follows an existing download rather than the intent extra. The first
            // match wins.
            List<DownloadMgr.Download> downloads = DownloadMgrImpl.getInstance(this).getAllDownloads();
            // Cleared first, so on this path the local game database below is the only source of
            // font data. Both lookups run only when the download list is non-null.
            mRankInfo = null;
            if (downloads != null) {
                for (DownloadMgr.Download download : downloads) {
                    if (download.mRankAppInfo != null && mDocid.equals(download.mRankAppInfo.docid)) {
                        mDownloadId = (int) download.mId;
                        break;
                    }
                }
                // Local games are matched by docid. The first match supplies mRankInfo with
                // whatever state the database stored, which updatePagerCount reads next.
                ArrayList<BaseAppListAdapter.RankAppInfo> localList = LocalGameDBHelper.instance(this).queryAllGames();

                if (mRankInfo == null && localList != null) {
                    for (BaseAppListAdapter.RankAppInfo info : localList) {
                        if (info.docid.equals(mDocid)) {
                            mRankInfo = info;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Records a detail-page visit; it is called right after mRankInfo has been filled from the
     * intent or from the server.
     */
    private void statistics() {
        if (mRankInfo != null) {
            StatisticsUtils.detailActivityVisited(this, mRankInfo.docid, mRankInfo.appName);
        }
    }

    /**
     * The back area and the title text close the page through the same listener, which also
     * honours mIsPushStart.
     */
    private void initTitleBar() {
        BackOnClickListener ls = new BackOnClickListener();
        TextView tv = (TextView) findViewById(R.id.title_text);
        tv.setText(R.string.font_detail_header_title);
        View titleZone = findViewById(R.id.titlebar_back);
        titleZone.setOnClickListener(ls);
        tv.setOnClickListener(ls);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed ");

        // When the page was opened from a push, MainActivity is started before the default back
        // handling finishes this activity.
        if (mIsPushStart) {
            startMainActivity();
        }

        super.onBackPressed();
    }

    private void startMainActivity() {
        // Asks MainActivity to skip its splash and show tab 0.
        Intent it = new Intent(this, MainActivity.class);
        it.putExtra("com.calvilor.gamecenter.ACTION_EXTRA_SHOW_SPLASH_ACTIVITY", false);
        it.putExtra("com.calvilor.gamecenter.ACTION_EXTRA_MAIN_TAB_INDEX", 0);

        startActivity(it);

    }

    /**
     * Both the main button and the progress panel's button route to onClick. The download
     * listeners registered here are removed again in onDestroy.
     */
    private void initButton() {
        mDownloadButtonArea = (RelativeLayout) findViewById(R.id.game_download_button);
        mDownloadProgress = (RelativeLayout) findViewById(R.id.game_download_progress);

        mDownloadBtn = (TextView) mDownloadButtonArea.findViewById(R.id.game_download_button_text);
        mDownloadBtn.setOnClickListener(this);

        TextView t = (TextView) findViewById(R.id.download_progress_btn);
        t.setOnClickListener(this);
        DownloadMgrImpl.getInstance(this).registerOnProgressChangeListener(this);
        DownloadMgrImpl.getInstance(this).registerOnStateChangeListener(this);

        // The argument to showMainButton is only logged; the display is decided by mRankInfo and
        // the download list.
        showMainButton(1);
    }

    /**
     * Linear scan that returns the first download whose attached RankAppInfo matches appInfo by
     * RankAppInfo.equals, or null when none does.
     */
    private DownloadMgr.Download getDownload(BaseAppListAdapter.RankAppInfo appInfo) {
        ArrayList<DownloadMgr.Download> downloadList = (ArrayList<DownloadMgr.Download>) DownloadMgrImpl.getInstance(this)
                .getAllDownloads();
        for (DownloadMgr.Download download : downloadList) {
            if (download.mRankAppInfo != null && download.mRankAppInfo.equals(appInfo)) {
                return download;
            }
        }
        return null;
    }

    /**
     * Resets to the main button with the progress panel hidden, then refreshes mRankInfo.state and
     * picks the label. A matching download in state 1 or 4 switches back to the progress panel.
     */
    private void showMainButton(int buttonType) {

        Logger.d(TAG, "showMainButton : " + buttonType);

        mDownloadProgress.setVisibility(View.GONE);
        TextView t = (TextView) findViewById(R.id.download_progress_btn);
        t.setVisibility(View.GONE);

        mDownloadButtonArea.setVisibility(View.VISIBLE);

        if (null != mRankInfo) {
            // A versionCode of -100 forces state 5 without consulting AppStateManager.
            if (mRankInfo.versionCode == -100) {
                mRankInfo.state = 5;
            } else {
                mRankInfo.state = AppStateManager.getInstance(this).getState(
                        mRankInfo.packageName, mRankInfo.versionCode);
            }

            Logger.d(TAG, "showMainButton state: " + mRankInfo.state);
            if (mRankInfo.state == 0) {
                mDownloadBtn.setText(R.string.open_app);

            } else if (5 == mRankInfo.state) {
                // State 5 also refreshes the install-preview page, which exists only when three
                // pages are shown.
                updatePreviewFragment();
                mDownloadBtn.setText(R.string.action_install);
            } else if (1 == mRankInfo.state
                    || 4 == mRankInfo.state) {
                DownloadMgr.Download d = getDownload(mRankInfo);

                if (null == d) {

                    String downButtonText = getString(R.string.download_game_button_default);
                    mDownloadBtn.setText(downButtonText);
                    // With a known size the label includes it, passed through adjustSizeByBracket
                    // with 14; otherwise the plain default label set above stays.
                    if (mRankInfo.mSize > 0) {
                        downButtonText = getString(
                                R.string.download_game_button_default_with_size,
                                AppUtils.getSizeString(mRankInfo.mSize));
                        Logger.d(TAG, "setText1");
                        mDownloadBtn.setText(AppUtils.adjustSizeByBracket(
                                downButtonText, 14));
                    }
                } else {
                    // An existing download takes over mDownloadId, so later progress and state
                    // callbacks are matched to it.
                    mDownloadId = (int) d.getId();
                    mDownloadProgress.setVisibility(View.VISIBLE);
                    mDownloadButtonArea.setVisibility(View.GONE);
                    t = (TextView) findViewById(R.id.download_progress_btn);
                    t.setVisibility(View.VISIBLE);
                    // The percentage uses long arithmetic (the 100l literal), so bytes times 100
                    // cannot overflow an int: 3,000,000 of 12,000,000 bytes gives 25.
                    updateDownloadProgressText((int) (d.mCurrentLength * 100l / d.mFileLength));

                    Logger.d(TAG, "updateDownloadProgressDisplay: " + d.mState);
                    t = (TextView) findViewById(R.id.download_progress_btn);
                    int textId = R.string.pause;
                    // Chooses the progress button's action: pause while running or waiting, resume
                    // when paused or cancelled, and retry on unknown or failed.
                    switch (d.mState) {
                        case DOWNLOADING:
                        case WAITING:
                            textId = R.string.pause;
                            break;
                        case PAUSE:
                        case CANCEL:
                            textId = R.string.resume;
                            break;
                        case UNKNOWN:
                        case FAILED:
                            textId = R.string.action_retry;
                            break;
                        case FINISH:

                            // A finished download returns to the main button labelled as install;
                            // the progress button is hidden again, so its label no longer shows.
                            mDownloadProgress.setVisibility(View.GONE);
                            t = (TextView) findViewById(R.id.download_progress_btn);
                            t.setVisibility(View.GONE);

                            mDownloadButtonArea.setVisibility(View.VISIBLE);
                            mDownloadBtn.setText(R.string.action_install);

                            break;
                    }
                    t.setText(textId);
                }
            } else if (7 == mRankInfo.state) {
                // State 7 disables the button. updateButton is the only place in this class that
                // enables it again.
                mDownloadBtn.setText(R.string.installing);
                mDownloadBtn.setEnabled(false);
            } else {
                // Any other state gets the same download label as a font with no download record.
                String downButtonText = getString(R.string.download_game_button_default);
                mDownloadBtn.setText(downButtonText);
                if (mRankInfo.mSize > 0) {
                    downButtonText = getString(
                            R.string.download_game_button_default_with_size,
                            AppUtils.getSizeString(mRankInfo.mSize));
                    Logger.d(TAG, "setText2");
                    mDownloadBtn.setText(AppUtils.adjustSizeByBracket(
                            downButtonText, 14));
                }
            }
        } else {
            // Without font data only the default label is shown.
            Logger.d(TAG, "mRankInfo is null");
            String downButtonText = getString(R.string.download_game_button_default);
            mDownloadBtn.setText(downButtonText);
        }
    }

    /**
     * Needs a non-empty docid. The type-7 request carries it as the id parameter, and the reply
     * comes back to taskCompleted because this activity is passed as the listener.
     */
    public void sendRequest() {
        if (!TextUtils.isEmpty(mDocid)) {
            Logger.d(TAG, "send detail request");
            Request request = RequestFactory.build(7);
            request.addGetParameter("id", mDocid);
            Logger.d(TAG, "getUrl: " + request.getUrl());
            TransportOperator.getInstance(this).sendRequest(this, request, null, this,
                    0);
        }
    }

    /**
     * Called by the download manager on state changes. Only the tracked id is handled, and FINISH
     * or CANCEL also change the pages or the button.
     */
    @Override
    public void onStateChanged(long downloadId, DownloadMgr.Download download) {
        if (downloadId == mDownloadId) {
            Logger.d(TAG, "onStateChanged, download.mState: " + download.mState);
            // The panel is refreshed first; for FINISH this already switches back to the main
            // button through showMainButton(6).
            updateDownloadProgressDisplay();

            if (DownloadMgr.Download.DownloadState.FINISH == download.mState && null != download.mRankAppInfo && null != mRankInfo) {
                // 安装后，刷新UI界面，刷新字体state
                mRankInfo.state = 5;
                // Setting state 5 and recounting adds the install-preview page. The unzip, adapter
                // notify and jump to the last page must follow the recount, so the new page exists
                // before it is filled.
                updatePagerCount();
                unzipFontFiles();
                mDetailPagerAdapter.notifyDataSetChanged();
                mViewPager.setCurrentItem(mDetailPagerAdapter.getCount() - 1);
                updatePreviewFragment();

                // With auto-install on, the button shows installing and is disabled. updateButton
                // then runs only when startInstallGame reports success.
                if (Store.getAutoInstallRemind(this)) {
                    showMainButton(2);
                    mDownloadBtn.setText(R.string.installing);
                    mDownloadBtn.setEnabled(false);

                    if (PackageUtils.instance(mContext).startInstallGame(download.mRankAppInfo.packageName)) {
                        StatisticsUtils.downloadedAutoInstall(mContext, download.mRankAppInfo.appName, download.mRankAppInfo.docid);
                        FontUtils.installPackage(this, download.mDownloadFileName, mRankInfo, true);
                        updateButton();
                    } else {
                        Logger.d(TAG, "startInstallGame fail");
                    }
                } else {
                    updateButton();

                }

            } else if (DownloadMgr.Download.DownloadState.CANCEL == download.mState) {
                // A cancelled download goes back to the main button, labelled from the refreshed
                // state.
                showMainButton(5);
            }
        }
    }

    @Override
    public void onProgressChanged(long downloadId, int percentage) {
        // Only progress for the tracked download moves the bar.
        if (downloadId == mDownloadId){
            updateDownloadProgressText(percentage);
        }
    }

    /**
     * Builds a type-22 request with action 3 for the signed-in user. The reply is read in
     * taskCompleted under action 3, which only logs the outcome.
     */
    private void sendCollectionDelRequset(int collectionid) {
        Request request = RequestFactory
                .build(22);
        request.setAction(3);
        request.setAccountUid(AccountUtils.getUid());
        request.SetDelCollectionId(collectionid);
        TransportOperator.getInstance(this).sendRequest(this,
                request, null, this, 0);

    }

    private void sendCollectionAddRequset(ArrayList<FavorCollection> favorgames) {
        // JSONParser builds the add request from the favorites; a successful reply under action 2
        // supplies the server collection ids.
        Request request = JSONParser.composeCollectionAddReq(mContext, favorgames);
        TransportOperator.getInstance(this).sendRequest(this,
                request, null, this, 0);

    }

    @Override
    public void taskCompleted(HttpTask task, Response response) {
        Logger.d(TAG, "get detail response");

        Logger.d(TAG, "type: " + response.getRequestType());
        // Type 7 is the detail reply; an empty data list shows the error view in place of the
        // content.
        if (response.getRequestType() == 7) {
            ArrayList<Object> list = response.get_data();
            Logger.d(TAG, "list.size(): " + list.size());
            View menuView = findViewById(R.id.menu);
            View scrollView = findViewById(R.id.scroll_view);
            if (list.size() == 0) {
                mErrorView.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                menuView.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
            } else {
                mErrorView.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.GONE);
                menuView.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);

                // Only the first item is used, and its state comes from AppStateManager rather
                // than from the reply.
                AppItemInfo detail = (AppItemInfo) list.get(0);
                mRankInfo = BaseAppListAdapter.AppItemInfo2RankAppInfo(detail);
                mRankInfo.state = AppStateManager.getInstance(this).getState(
                        mRankInfo.packageName, mRankInfo.versionCode);
                statistics();
                // The recount must come before the fragment updates, since their
                // notifyDataSetChanged makes the ViewPager read the new count. updateButton needs
                // mRankInfo, which is now set.
                updatePagerCount();
                updateButton();

                updatePreviewFragment();
                updateBasicInfoFragment();
                mViewPager.setCurrentItem(mDetailPagerAdapter.getCount() - 1);
            }
        } else if (response.getRequestType() == 22) {
            CollectionList favorlist = null;
            // The first data item is taken as the collection list; an empty list leaves favorlist
            // null, and the reply is only logged.
            if (response.get_data().size() > 0) {
                favorlist = (CollectionList) response.get_data().get(0);
            }
            if (null == favorlist) {
                Log.d(TAG, "REQ_COLLECTION get_data null");
            } else {
                ArrayList<FavorCollection> favorcollections;
                switch (favorlist.getAction()) {
                    case 3:
                        // A result of 0 counts as success for both actions.
                        if (response.getResult() == 0) {
                            Log.d(TAG, "REQ_PARA_DEL success");
                        } else {
                            Log.d(TAG, "REQ_PARA_DEL fail");
                        }
                        break;
                    case 2:
                        if (response.getResult() == 0) {
                            Log.d(TAG, "REQ_PARA_ADD success");
                            favorcollections = favorlist.mFavorCollections;
                            // Entries whose content id equals this docid give the server
                            // collection id. It is stored both in mFavorGameId and in the profile
                            // database so a later removal can send it; a later match overwrites an
                            // earlier one.
                            for (FavorCollection favorgame : favorcollections) {
                                if (mDocid != null
                                        && mDocid.equals(favorgame.getmCollectionContentId())) {
                                    mFavorGameId = favorgame.getmCollectionId();
                                    ProfileDBHelper.instance(mContext).updateCollectionIdByDocId(
                                            mDocid, mFavorGameId);
                                }
                            }
                        } else {
                            Log.d(TAG, "REQ_PARA_ADD fail");
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Only taskCompleted acts. The start, progress, failure and cancel callbacks do nothing, so a
     * failed request leaves the views as they were.
     */
    @Override
    public void taskStarted(HttpTask task) {

    }

    @Override
    public void taskProgress(HttpTask task, com.calvilor.gamecenter.network.Progress progress) {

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
     * Static nested task that holds the activity only through the field passed in. It unzips the
     * downloaded font into two TrueType files and then refreshes the install preview.
     */
    static class UnzipFontTask extends AsyncTask<Void, Void, Boolean> {

        FontDetailActivity activity;
        View lodingView;
        int downloadId;

        UnzipFontTask(FontDetailActivity activity, View lv, int downloadId) {
            this.activity = activity;
            this.lodingView = lv;
            this.downloadId = downloadId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the work, so the loading view is visible for the whole
            // unzip.
            this.lodingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The Boolean result is not checked: the loading view is hidden and the preview
            // refreshed whether the unzip worked or not.
            this.lodingView.setVisibility(View.GONE);
            if (null != activity) {
                activity.updatePreviewFragment();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            this.lodingView.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The default font has nothing to unzip; a missing download record further down also
            // counts as done.
            if (downloadId == -100) {
                return true;
            } else {
                // With no downloads directory there is nowhere to write, so the task reports
                // false.
                File dir = Helpers.getDownloadsDir(activity, 1L);
                if (null == dir) {
                    return false;
                } else {
                    DownloadMgr.Download download = DownloadMgrImpl.getInstance(activity).getDownloadInfo(downloadId);
                    if (null == download) {
                        return true;
                    } else {
                        String fileName = FontUtils.getFontFileName(download.mDownloadFileName);
                        // Both paths share the directory and the base name from
                        // FontUtils.getFontFileName: base name abc in directory /d gives
                        // /d/abc-en.ttf and /d/abc-zh.ttf.
                        String enttf = dir.getAbsolutePath() + File.separator + fileName + "-en.ttf";
                        String zhttf = dir.getAbsolutePath() + File.separator + fileName + "-zh.ttf";
                        try {
                            // The archive is unzipped only when FontUtils.fileExist does not
                            // report the pair present, so later visits reuse the earlier output.
                            // Any exception ends the task with false.
                            if (!FontUtils.fileExist(enttf, zhttf))
                                FontUtils.unzip(download.mDownloadFileName, enttf, zhttf);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }
                }
            }
        }
    }

    /**
     * Only logs the installed package name; getSchemeSpecificPart takes the part of the data URI
     * after the package scheme.
     */
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d(TAG, "MyReceiver, action = " + action);
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                String packageName = intent.getData().getSchemeSpecificPart();
                Logger.d(TAG, packageName + "is installed");
            }
        }
    }

    /**
     * Acts like onBackPressed, but calls finish directly instead of going through the default back
     * handling.
     */
    private class BackOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mIsPushStart) {
                startMainActivity();
            }
            finish();
        }
    }

    /**
     * getItem creates and caches each fragment on first use, so these calls work before the
     * ViewPager has built its pages. The basic-info and preview pages both receive the same
     * mRankInfo before the adapter is notified.
     */
    public void updateBasicInfoFragment() {
        FontBasicInfoFragment fragmeng = (FontBasicInfoFragment) mDetailPagerAdapter.getItem(GAME_DETAIL_TAB_BASIC);
        fragmeng.setGameDetailInfo(mRankInfo);

        FontPreviewFragment f = (FontPreviewFragment) mDetailPagerAdapter.getItem(GAME_DETAIL_PREVIEW);
        f.setGameDetailInfo(mRankInfo);

        mDetailPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Acts only with three pages, where index 2 holds the install preview. The default font uses
     * FontUtils.DEFAULT_BAK_FONT_PATH, otherwise the downloaded file's name; with no download
     * record the path is left unchanged, but the adapter is still notified.
     */
    public void updatePreviewFragment() {
        if (GAME_DETAIL_TAB_COUNT == MAX_PAGER_COUNT) {
            FontInstallPreviewFragment fragmeng = (FontInstallPreviewFragment) mDetailPagerAdapter.getItem(MAX_PAGER_COUNT - 1);
            if (mDownloadId == -100) {
                fragmeng.setFontPath(FontUtils.DEFAULT_BAK_FONT_PATH);
            } else {
                DownloadMgr.Download d = DownloadMgrImpl.getInstance(this).getDownloadInfo(mDownloadId);
                if (null != d) {
                    fragmeng.setFontPath(d.mDownloadFileName);
                }
            }

            mDetailPagerAdapter.notifyDataSetChanged();
        }

    }

	/**
	 * state starts at 0 and dl at FINISH, so the default font (-100) skips both lookups and lands
	 * on the enabled main button.
	 */
	public void updateButton() {
        int state = 0;
        DownloadMgr.Download.DownloadState dl = DownloadMgr.Download.DownloadState.FINISH;
        if (mDownloadId != -100) {
            state = AppStateManager.getInstance(this)
                    .getState(mRankInfo.packageName, mRankInfo.versionCode);
            DownloadMgr.Download download = DownloadMgrImpl
                    .getInstance(this)
                    .getDownloadInfo(mDownloadId);

            // Without a download record there is no progress to show, so the main button is
            // rebuilt and the method stops.
            if (download == null) {

                Logger.d(TAG, "download is null, mDownloadId is " + mDownloadId);
                showMainButton(3);
                return;
            } else {
                Logger.d(TAG, "showMainButton state: " + state);
                Logger.d(TAG, "download.mState: " + download.mState);
                dl = download.mState;
            }

        }

        if (mRankInfo != null) {
            // Progress is shown only when the state is not 0 and the download is unfinished. For
            // example, state 1 with DOWNLOADING shows the panel, while state 0 or a FINISH
            // download shows the enabled main button.
            if (state != 0
                    && dl != DownloadMgr.Download.DownloadState.FINISH) {
                updateDownloadProgressDisplay();
            } else {

                showMainButton(4);
                mDownloadBtn.setEnabled(true);
            }
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        // The share menu item behaves like the share buttons; other items go to the base class.
        if (item.getItemId() == R.id.menu_share) {
            handleShareButtonClicked();
            ret = true;
        } else
            ret = super.onOptionsItemSelected(item);
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tem_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        // Routes the share, main, progress-panel and favorite buttons to their handlers; ids not
        // listed are ignored.
        switch(v.getId()){
            case R.id.share_btn:
            case R.id.game_share_button_img:
                handleShareButtonClicked();
                break;
            case R.id.game_download_button_text:
                handleMainButtonClicked();
                break;
            case R.id.download_progress_btn:
                handleDownloadStatusButtonClicked();
                break;
            case R.id.game_collection_button_img:
                handleFavorButtonClicked();
                break;
        }
    }

    private void handleMainButtonClicked(){
        // Nothing to act on until font data exists.
        if (null == mRankInfo)
            return;

        // The default font installs straight from its bundled path, with no download.
        if (mDownloadId == -100) {
            FontUtils.installPackage(this, FontUtils.DEFAULT_BAK_FONT_PATH, mRankInfo, true);
        } else {
            int state = AppStateManager.getInstance(this)
                    .getState(mRankInfo.packageName, mRankInfo.versionCode);
            Logger.d(TAG, "mDownloadBtn onClick: " + state);
            StatisticsUtils.gameDetailDownloadBtnClicked(this, mRankInfo.appName, mRankInfo.docid);
            // In state 0 the click does nothing here. Otherwise a missing download record starts
            // one after the Wi-Fi check, a finished download is installed, and any other download
            // state is left to the progress panel's button.
            if (state != 0) {
                DownloadMgr.Download download = DownloadMgrImpl.getInstance(this)
                        .getDownloadInfo(mDownloadId);

                if (download == null) {
                    checkBeforeDownload();
                } else {
                    if (download.mState == DownloadMgr.Download.DownloadState.FINISH) {
                        FontUtils.installPackage(this
                                , download.mDownloadFileName
                                , mRankInfo, true);
                        showMainButton(6);
                    }
                }
            }
        }
    }

    private void handleShareButtonClicked() {
        // Without font data there is nothing to serialise, so a toast is shown instead.
        if (mRankInfo == null) {
            Toast.makeText(this, "字体资源获取失败，无法分享", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            intent.setClass(mContext, ShareActivity.class);
            String detail = JSONParser
                    .composeJSONObject(mRankInfo).toString();
            Log.d(TAG, "share: " + detail);
            // Passes the font as JSON, together with the download id, under the same extra keys
            // that getExtraData reads.
            intent.putExtra("com.calvilor.gamecenter.DOWNLOAD_ID", mDownloadId);
            intent.putExtra("com.calvilor.gamecenter.GAME_INFO", detail);
            StatisticsUtils.shareBtnClick(this, mRankInfo.packageName, mRankInfo.appName);
            startActivity(intent);
        }

    }

    /**
     * Marks the favorite button selected when the local profile database holds this docid, and
     * picks up its server collection id. The loop does not stop at a match, so the last one wins.
     */
    private void initFavorButton() {
            ImageView favorbtn = (ImageView) findViewById(R.id.game_collection_button_img);
            favorbtn.setOnClickListener(this);
            ProfileDBHelper dbhelper = ProfileDBHelper
                    .instance(mContext);
            ArrayList<FavorCollection> favorlist = dbhelper.queryAllFavorGames();
		boolean hasBeenCollect = false;
		if (favorlist != null && mDocid != null) {
            for (FavorCollection favorgame : favorlist) {
				if (mDocid.equals(favorgame.getmCollectionContentId())) {
					hasBeenCollect = true;
					mFavorGameId = favorgame.getmCollectionId();
				}
			}
		}
		if (hasBeenCollect) {
			favorbtn.setSelected(true);
		} else {
			favorbtn.setSelected(false);
		}
	}


    /**
     * Toggles the favorite by the button's selected state: selected removes, unselected adds. Each
     * outcome is shown in a toast that uses a styled TextView as its view.
     */
    private void handleFavorButtonClicked() {
        ImageView favorbtn = (ImageView) findViewById(R.id.game_collection_button_img);
        ProfileDBHelper dbhelper = ProfileDBHelper
                .instance(mContext);
        Toast favorToast = new Toast(mContext);
        TextView tv = new TextView(mContext);
        tv.setBackgroundResource(R.drawable.toast_bk);
        tv.setTextColor(getResources().getColor(R.color.white));

        if (mDocid != null) {
            if (!favorbtn.isSelected()) {
                FavorCollection favorGame = new FavorCollection();
                // A new entry gets collection id -1 until the server's add reply supplies the real
                // id through taskCompleted.
                favorGame.setmCollectionId(-1);
                favorGame.setmCollectionType("game");
                favorGame.setmCollectionContentId(mDocid);

                // An insert result of -1 is treated as failure and leaves the button unselected.
                if (dbhelper.insertCollection(favorGame) != -1) {
                    favorbtn.setSelected(true);
                    StatisticsUtils.collectGameClicked(this, favorGame.getmCollectionTitle(), favorGame.getmCollectionContentId());
                    tv.setText(R.string.add_favorgame_success);
                    favorToast.setView(tv);
                    favorToast.show();
                    ArrayList<FavorCollection> addlist = new ArrayList<FavorCollection>();
                    addlist.add(favorGame);
                    // For signed-out users the favorite is kept only locally.
                    if (AccountUtils.isLogin()) {
                        sendCollectionAddRequset(addlist);
                    }
                } else {
                    tv.setText(R.string.add_favorgame_fail);
                    favorToast.setView(tv);
                    favorToast.show();
                }
            } else {
                // A delete count of 0 means no row matched and is reported as a failure.
                if (dbhelper.deleteFavorGameByDocid(mDocid) != 0) {
                    favorbtn.setSelected(false);
                    String appName = "AppName";
                    StatisticsUtils.unCollectGameClicked(this, appName, mDocid);
                    tv.setText(R.string.remove_favorgame_success);
                    favorToast.setView(tv);
                    favorToast.show();
                    // The server delete needs the server collection id, so it is skipped while
                    // mFavorGameId is -1 or while the user is signed out.
                    if (mFavorGameId != -1 && AccountUtils.isLogin()) {
                        sendCollectionDelRequset(mFavorGameId);
                    }
                } else {
                    tv.setText(R.string.remove_favorgame_fail);
                    favorToast.setView(tv);
                    favorToast.show();
                }
            }
        }
    }

    private void handleDownloadStatusButtonClicked() {
        // Acts on the download found for mRankInfo rather than on mDownloadId, then adopts its id;
        // without such a download the click does nothing.
        DownloadMgr.Download download = getDownload(mRankInfo);

        if (null == download) {
            return;
        }

        Logger.d(TAG, "onClick: " + download.mState);
        mDownloadId = (int) download.getId();
        switch (download.mState) {
            case DOWNLOADING:
            case WAITING:
                // A download that FontUtils reports as being unzipped is not paused, and the
                // method returns without refreshing the panel.
                if (!FontUtils.isUnzippingFont(mContext, mDownloadId, mRankInfo.mSize))
                    DownloadMgrImpl.getInstance(this).pause(mDownloadId);
                else
                    return;
                break;
            case FAILED:
            case UNKNOWN:
                if (AppUtils.isNetworkAvailable(mContext)) {
                    // With a network, a download whose status Downloads.isStatusError flags is
                    // deleted along with its local game row and started over through the Wi-Fi
                    // check. Other failures are simply resumed.
                    if (Downloads.isStatusError(download.mStatus)) {
                        DownloadMgrImpl.getInstance(this).delete(mDownloadId);
                        LocalGameDBHelper.instance(this).deleteFolderGameByDownloadId(mDownloadId);
                        checkBeforeDownload();
                    } else {
                        DownloadMgrImpl.getInstance(this).resume(mDownloadId);
                    }
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.network_unavailable_for_download), Toast.LENGTH_LONG).show();
                }
                break;
            case PAUSE:
            case CANCEL:
                // Resuming is refused with a toast when there is no Wi-Fi, the Wi-Fi-only setting
                // is on, and the download carries network-type flag 2, the flag downloadGame sets
                // for Wi-Fi-only downloads.
                if (!AppUtils.isWifiAvailable(this) && Store.getWifiOnly(this)
                        && ((download.mAllowedNetworkTypes & 2) == 2)) {
                    Toast.makeText(this, getResources().getString(R.string.retry_in_wifi_only), Toast.LENGTH_LONG).show();
                } else {
                    DownloadMgrImpl.getInstance(this).resume(mDownloadId);
                }
                break;
        }
        // Refreshes the panel so the progress button's label matches the new state.
        updateDownloadProgressDisplay();

    }

    /**
     * Sets the bar and the rate text to the same value; for example, 42 shows as 42%.
     */
    private void updateDownloadProgressText(int progress) {
        Logger.d(TAG, "updateDownloadProgressText: " + progress);
        ProgressBar pb = (ProgressBar) mDownloadProgress.findViewById(R.id.download_progress);
        pb.setProgress(progress);
        TextView tv = (TextView) mDownloadProgress.findViewById(R.id.download_rate);
        tv.setText(progress + "%");
    }

    /**
     * Shows the progress panel before looking up the download, so when there is no record the
     * panel stays up with its previous values.
     */
    private void updateDownloadProgressDisplay() {
        mDownloadProgress.setVisibility(View.VISIBLE);
        TextView t = (TextView) findViewById(R.id.download_progress_btn);
        t.setVisibility(View.VISIBLE);

        mDownloadButtonArea.setVisibility(View.GONE);

        DownloadMgr.Download d = DownloadMgrImpl.getInstance(this).getDownloadInfo(mDownloadId);
        if (d != null) {
            // Same long-based percentage as in showMainButton: 512 of 2048 bytes gives 25.
            updateDownloadProgressText((int) (d.mCurrentLength * 100l / d.mFileLength));

            Logger.d(TAG, "updateDownloadProgressDisplay: " + d.mState);
            t = (TextView) findViewById(R.id.download_progress_btn);
            int textId = R.string.pause;
            switch (d.mState) {
                case DOWNLOADING:
                case WAITING:
                    textId = R.string.pause;
                    break;
                case PAUSE:
                case CANCEL:
                    textId = R.string.resume;
                    break;
                case UNKNOWN:
                case FAILED:
                    textId = R.string.action_retry;
                    break;
                case FINISH:
                    // A finished download hands back to showMainButton, which hides this panel;
                    // returning skips setting the hidden label.
                    showMainButton(6);
                    return;
            }
            t.setText(textId);
        }

    }

    /**
     * When Wi-Fi-only is on and Wi-Fi is absent, the user is asked first; otherwise the download
     * is queued at once, and downloadGame applies the Wi-Fi restriction.
     */
    private void checkBeforeDownload() {
        if (Store.getWifiOnly(mContext) && !AppUtils
                .isWifiAvailable(mContext)) {
            CustomDialog dialog = new CustomDialog.Builder(mContext).create();
            dialog.setTitle(R.string.prompt_title);
            // The cancel button shows a toast and still queues the download, passing false so the
            // Wi-Fi-only restriction stays on.
            dialog.setNegativeButton(mContext.getResources()
                            .getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            Toast.makeText(mContext,
                                    R.string.wifi_continue_info,
                                    Toast.LENGTH_SHORT).show();
                            downloadGame(false);
                        }
                    });

            // The resume button passes true, so the download is not restricted to network type 2.
            dialog.setPositiveButton(mContext.getResources()
                            .getString(R.string.resume),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            downloadGame(true);
                        }
                    });

            dialog.setMessage(R.string.mobiledata_download_promp);
            // Outside taps cannot dismiss the dialog, so one of its two buttons decides.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            downloadGame(false);
        }
    }

    private void downloadGame(boolean is3Gforce) {
        // Requires a network; without one, only a toast is shown and mDownloadId is unchanged.
        if (AppUtils.isNetworkAvailable(mContext)) {

            // A missing or empty download URL leaves an empty string, which is still parsed and
            // queued.
            String url = "";
            if (null != mRankInfo.apkDownloadUrl
                    && !TextUtils.isEmpty(mRankInfo.apkDownloadUrl)) {
                url = mRankInfo.apkDownloadUrl;
            }
            com.calvilor.gamecenter.downloads.Request req = new com.calvilor.gamecenter.downloads.Request(
                    Uri.parse(url));
            // Network type 2 is set only when Wi-Fi-only is on and the user did not force the
            // download; handleDownloadStatusButtonClicked checks this same flag before resuming.
            if (Store.getWifiOnly(mContext) && !is3Gforce) {
                req.setAllowedNetworkTypes(2);
            }
            // The new id replaces mDownloadId so later callbacks match this download, and the
            // panel then starts at 0%.
            mDownloadId = (int) DownloadMgrImpl.getInstance(this).enqueue(req, mRankInfo);
            Logger.d(TAG, "mDownloadId: " + mDownloadId);
            updateDownloadProgressDisplay();
            updateDownloadProgressText(0);

        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.network_unavailable_for_download), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any button closes the dialog; only the positive one queues a download, with the Wi-Fi-only
     * restriction applied as usual.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            downloadGame(false);
        }
    }

    /**
     * Tells the previously selected page that it lost focus and the new page that it gained focus,
     * tracking the index in mCurrPageIndex.
     */
    private class PageChangedListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int currtPageIndex) {
            Logger.d(TAG, "onPageSelected: " + currtPageIndex);
            int one = mCursorImgOffset * 2 + mCursorImgWidth;
            int lastPageIndex = mCurrPageIndex;
            mCurrPageIndex = currtPageIndex;

            Log.d(TAG, "start animation!");

            DetailPagerAdapter adapter = (DetailPagerAdapter) mViewPager.getAdapter();
            if (adapter != null) {
                // getItem creates a fragment on first use, so these lookups can return a page
                // never shown before; the null checks cover indexes the factory does not map.
                BaseFragment fragment = (BaseFragment) adapter.getItem(lastPageIndex);
                if (fragment != null)
                    fragment.onFragmentUnSelected();
                fragment = (BaseFragment) adapter.getItem(currtPageIndex);
                if (fragment != null)
                    fragment.onFragmentSelected();
            }

        }

    }

    /**
     * Lazy, synchronized singleton that maps a page index to a new fragment: 0 gives basic info, 1
     * gives preview, and 2 gives install preview. Any other index gives null.
     */
    public static class DetailFragmentFactory {

        private DetailFragmentFactory() {}

        private static DetailFragmentFactory mInstance;

        public synchronized static DetailFragmentFactory instance() {
            if (mInstance == null) {
                mInstance = new DetailFragmentFactory();
            }
            return mInstance;
        }

        public BaseFragment createFragment(int type) {
            BaseFragment fragment = null;
            if (type == GAME_DETAIL_TAB_BASIC) {
                fragment = new FontBasicInfoFragment();
            } else if (type == GAME_DETAIL_TAB_STRATEGY) {
                fragment = new FontInstallPreviewFragment();
            }  else if(type == GAME_DETAIL_PREVIEW){
                fragment = new FontPreviewFragment();
            }
            return fragment;
        }
    }

    public class DetailPagerAdapter extends FragmentPagerAdapter {

        /**
         * Cache holding one fragment per page index, sized for the largest page count and filled
         * lazily by getItem, so each position reuses one instance.
         */
        public Fragment[] mFragments = new Fragment[MAX_PAGER_COUNT];

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            if (mFragments[pos] == null) {
                mFragments[pos] = DetailFragmentFactory.instance().createFragment(pos);
            }

            return mFragments[pos];
        }

        /**
         * Reads the outer page count, so changing GAME_DETAIL_TAB_COUNT and then notifying the
         * adapter adds or removes the install-preview page.
         */
        @Override
        public int getCount() {
            return GAME_DETAIL_TAB_COUNT;
        }

        /**
         * Returns one fewer than updatePagerCount picks for the same state: 2 for state 5,
         * otherwise 1.
         */
        private int getPagerCount() {
            if(mRankInfo != null && 5 == mRankInfo.state){
                return MAX_PAGER_COUNT - 1;
            }else
                return MAX_PAGER_COUNT - 2;
        }

    }

}
