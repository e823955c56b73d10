/*
 * Fetches a banner ad list (request type 2) and a paged app list (request type 1) and shows the
 * ads in a header banner above the app list. init inflates the header and builds an empty adapter,
 * then calls update, which sends both requests. loadMore asks for the next page of apps. Every
 * response arrives in taskCompleted, which picks the handler by request type and fills the banner
 * adapters or the list adapter. mCurrentPage is shared state: update resets it to 0 and each
 * received page advances it by PAGE_NUM, so it serves as both the next request's page value and
 * the base for item positions.
 */
package com.calvilor.gamecenter.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.calvilor.gamecenter.adapter.FontListAdapter;
import com.calvilor.gamecenter.model.AdsInfo;
import com.calvilor.gamecenter.model.AdsList;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.AppList;
import com.calvilor.gamecenter.model.MixedRecommList;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.ubc.UBCHelper;
import com.calvilor.gamecenter.ui.widget.BannerView;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapted to show recommended app list to user
 * Pulls List data from server, and then shows in listview
 * which supports pulling down to refresh the list and pulling up to append the list
 *
 */
public class RecommFontFragment extends BaseListFragment implements TaskListener {
    private static final String TAG = "RecommAppListFragment";

    private RelativeLayout mListHeader;
    private PackageManager mPacakgeManager;

    private BannerView mTopBanner;
    private BannerView.ViewPagerAdapter mViewPagerAdapter;

    private List<AdsInfo> mUpAds = new ArrayList<AdsInfo>();
    private List<AdsInfo> mSecondUpAds = new ArrayList<AdsInfo>();
    private BannerView.ViewPagerAdapter mSecondViewPagerAdapter;

    // banner position for showing
    private static final int TOP_BANNER_START = -1;
    /**
     * Top-banner ads get show positions -1, -2, -3 and so on from TOP_BANNER_START. Bottom ads get
     * -100, -101 and -102 from this value. The two ranges stay apart while fewer than 100 top ads
     * arrive.
     */
    private static final int BOTTOM_BANNER_START = -100;

    @Override
    public void onStart() {
        // Pushes the ad lists kept from the last ads response back into the banner adapters, so a
        // restarted fragment shows them again without a new request. The top banner is only made
        // visible here when it has ads and is never hidden.
        super.onStart();
        mAdapter.notifyDataSetChanged();
        if (mViewPagerAdapter != null) {
            mViewPagerAdapter.updateBanner(mUpAds, 0);
        }
        if (mUpAds != null && mUpAds.size() > 0) {
            mTopBanner.setVisibility(View.VISIBLE);
        }
        if (mSecondViewPagerAdapter != null) {
            mSecondViewPagerAdapter.updateBanner(mSecondUpAds, 1);
        }
    }

    @Override
    protected void update() {
        Log.d(TAG, "update");
        // Both requests are tagged TASK_REFRESH, so taskCompleted tells the ads reply from the
        // app-list reply by request type, not by task id.
        Request request = RequestFactory.build(2);
        TransportOperator.getInstance(getActivity()).sendRequest(getActivity(),
                request, null , this, TASK_REFRESH);

        request = RequestFactory.build(1);
        // A refresh restarts at page 0 and position 0. onReqRecomListGotted then adds PAGE_NUM
        // after each page it receives.
        mCurrentPage = 0;
        request.setPage(mCurrentPage);
        request.setPageNum(PAGE_NUM);
        TransportOperator.getInstance(getActivity()).sendRequest(getActivity(),
                request, null,  this, TASK_REFRESH);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        mPacakgeManager = getActivity().getPackageManager();
        // init header view
        mListHeader = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.recommend_fragment, null, false);
        mTopBanner = (BannerView) mListHeader.findViewById(R.id.banner_pager);
        mViewPagerAdapter = mTopBanner.getViewPagerAdapter();

        // Header and footer are added before setAdapter, because ListView on older platform
        // versions rejects addHeaderView once an adapter is set.
        mPullRefreshListView.addHeaderView(mListHeader);
        mPullRefreshListView.addFooterView(mLoadingMore);
        List<AppItemInfo> apps = new ArrayList<AppItemInfo>(0);
        // The adapter starts empty and is filled by the first refresh response.
        mAdapter = new FontListAdapter(getActivity(), mPullRefreshListView, apps);
        mPullRefreshListView.setAdapter(mAdapter);
        mPullRefreshListView.setScrollbarFadingEnabled(true);
        mPullRefreshListView.setSmoothScrollbarEnabled(false);
        // FIXME: should add one more params to jigger the empharsis of whether the footer is clipable or not
        mPullRefreshListView.setClipToPadding(false);
        mCurrentPage = 0;
        // update runs last because its responses use mAdapter, mTopBanner and mViewPagerAdapter,
        // which are all set above.
        update();
    }

    /**
     * Returns the installed package's info, fetched with flags 0, or null when the package manager
     * cannot find the name.
     */
    protected PackageInfo getPkgInstalledInfo(String pkg) {
        Log.d(TAG, "getPkgInstalledInfo, pkg = " + pkg);
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = mPacakgeManager.getPackageInfo(pkg, 0);

        } catch (PackageManager.NameNotFoundException e) {
            // no need to handle for the pkg is not installed yet
        }
        return pkgInfo;
    }

    /**
     * Numbers each app from mCurrentPage before advancing it. With mCurrentPage 0 and three apps,
     * positions are 0, 1 and 2, and mCurrentPage then becomes PAGE_NUM even though only three came
     * back.
     */
    private void onReqRecomListGotted(int taskId, ArrayList<AppItemInfo> apps) {
        int i = 0;
        for (AppItemInfo app : apps) {
            app.mPosition = mCurrentPage + (i++);
        }
        mCurrentPage += PAGE_NUM;
        // A refresh replaces the adapter's contents and a load-more appends to them. Any other
        // task id leaves the adapter as it was.
        if (taskId == TASK_REFRESH) {
            mAdapter.updateAppInfo(apps);
        } else if (taskId == TASK_LOADMORE) {
            mAdapter.appendMoreAppInfo(apps);
        }
        // A page shorter than PAGE_NUM immediately requests the next page, so the list keeps
        // filling until a full page or an empty load-more reply arrives.
        if (apps.size() < PAGE_NUM) { /* app's count is less then 12 */
            Log.d(TAG, "app's count is too little as installed is removed");
            loadMore();
        }
        setLoadingVisible(false);
    }

    private void onReqAdsGotted(ArrayList<AdsInfo> apps) {
        // The header is removed when an ads reply comes back empty. ListView only accepts
        // addHeaderView without an adapter on older platforms, so the adapter is detached, the
        // header re-added, and the adapter restored.
        if (mPullRefreshListView.getHeaderViewsCount() < 1) {
            Log.d(TAG, "headview is removed, add it");
            mPullRefreshListView.setAdapter(null);
            mPullRefreshListView.addHeaderView(mListHeader);
            mPullRefreshListView.setAdapter(mAdapter);
        }

        List<AdsInfo> downAds = new ArrayList<AdsInfo>();
        // Both banner lists are cleared before sorting, so each ads reply fully replaces the
        // previous banners.
        mUpAds.clear();
        mSecondUpAds.clear();

        int upBannerPosition = 0;
        int bottomBannerPosition = 0;
        int secondUpBannerPosition = 0;
        // Sorts ads by mPosition: 1 goes to the top banner, 2 to the bottom list (at most 3), 3 to
        // the second top banner, and any other value is dropped. For input positions [1, 2, 1, 3],
        // the top ads get -1 and -2, the bottom ad -100, and the second-banner ad -1.
        for (AdsInfo i : apps) {
            Log.d(TAG, "get ads info:[" + i + "]");
            if (i.mPosition == 1) {
                i.mShowPosition = TOP_BANNER_START - upBannerPosition;
                upBannerPosition++;
                mUpAds.add(i);
            } else if (i.mPosition == 2) {
                if (downAds.size() < 3) {
                    i.mShowPosition = BOTTOM_BANNER_START - bottomBannerPosition;
                    bottomBannerPosition++;
                    downAds.add(i);
                }
            } else if (i.mPosition == 3) {
                i.mShowPosition = TOP_BANNER_START - secondUpBannerPosition;
                secondUpBannerPosition++;
                mSecondUpAds.add(i);
            }
        }

        if (mViewPagerAdapter != null) {
            mViewPagerAdapter.updateBanner(mUpAds, 0);
        }
        // Unlike onStart, this path also hides the top banner when the reply has no position-1
        // ads.
        if (mUpAds.size() > 0) {
            mTopBanner.setVisibility(View.VISIBLE);
        } else {
            mTopBanner.setVisibility(View.GONE);
        }

        if (mSecondViewPagerAdapter != null) {
            mSecondViewPagerAdapter.updateBanner(mSecondUpAds, 1);
        }
    }

    @Override
    public void taskStarted(HttpTask task) {
    }

    @Override
    public void taskProgress(HttpTask task, Progress progress) {
    }

    @Override
    public void taskCompleted(HttpTask task, Response obj) {
        Log.d(TAG, "taskCompleted, requestType = " + obj.getRequestType());
        int taskId = obj.getTaskId();
        // An empty load-more reply only ends the loading state and stops here. An empty refresh
        // reply falls through to the empty-view handling below.
        boolean empty = obj.get_data().size() == 0 ? true : false;
        if (taskId == TASK_LOADMORE) {
            finishLoadMore(empty);
            if (empty) {
                return;
            }
        }
        if (empty) {
            // getActivity() is null once the fragment is detached, and the empty view is not
            // touched then.
            if (getActivity() != null) {
                Log.w(TAG, "taskCompleted obj.get_data() is empty, taskId = " + taskId);
                if (obj.getRequestType() == 1) {
                    mAdapter.notifyDataSetChanged();
                    showEmptyView();
                } else if (obj.getRequestType() == 2) {
                    // An empty ads reply drops the banner header. onReqAdsGotted puts it back when
                    // a later ads reply arrives.
                    mPullRefreshListView.removeHeaderView(mListHeader);
                    showEmptyView();
                }
            }
        } else {
            if (getActivity() != null) {
                hideEmptyView();
            }
            setLoadingVisible(false);
            if (obj.getRequestType() == 1) {
                if (getActivity() != null) {
                    // Only app-list pages are reported to the counter, each as one request of
                    // PAGE_NUM items.
                    UBCHelper.getInstance(getActivity())
                            .submitAppListReqCount(1, PAGE_NUM);
                }
                // Only the first element of the response data is read, cast to the model that
                // matches the request type.
                AppList applist = (AppList) obj.get_data().get(0);
                ArrayList<AppItemInfo> apps = applist.mApps;
                onReqRecomListGotted(taskId, apps);
            } else if (obj.getRequestType() == 2) {
                AdsList applist = (AdsList) obj.get_data().get(0);
                ArrayList<AdsInfo> apps = applist.adsInfos;
                onReqAdsGotted(apps);
            } else if (obj.getRequestType() == 12) {
                MixedRecommList mixedlist = (MixedRecommList) obj.get_data().get(0);
                if (mixedlist != null) {
                    MixedRecommList applist = new MixedRecommList();
                    MixedRecommList topiclist = new MixedRecommList();
                    // Splits the mixed list by its parallel type list: type 1 items go to applist
                    // with type 1, and every other type goes to topiclist with type 2.
                    for (int i = 0; i < mixedlist.mMixedRecommList.size(); i++) {
                        Object item = mixedlist.mMixedRecommList.get(i);
                        int type = mixedlist.mMixedRecommTypeList.get(i).intValue();
                        if (type == 1) {
                            applist.mMixedRecommList.add(item);
                            applist.mMixedRecommTypeList.add(1);
                        } else {
                            topiclist.mMixedRecommList.add(item);
                            topiclist.mMixedRecommTypeList.add(2);
                        }
                    }
                }
                setLoadingVisible(false);
            }
        }

    }

    @Override
    protected void loadMore() {
        Log.d(TAG, "loadMore, mCurrentPage = " + mCurrentPage);
        // Unlike update, this keeps mCurrentPage, so it requests the page after the last one
        // received. The reply is tagged TASK_LOADMORE so taskCompleted appends it.
        Request request = RequestFactory.build(1);
        request.setPageNum(PAGE_NUM);
        request.setPage(mCurrentPage);
        TransportOperator.getInstance(getActivity()).sendRequest(getActivity(), request, null,
                this, TASK_LOADMORE);
    }

    @Override
    public void taskFailed(HttpTask task, Throwable ex) {
    }

    @Override
    public void taskCancelled(HttpTask task) {
    }

    @Override
    public String getListenName() {
        // Returns the simple class name, "RecommFontFragment", which differs from TAG.
        return RecommFontFragment.class.getSimpleName();
    }

    @Override
    protected void onFragmentSelected() {
        Logger.d(TAG, "fragment selected");
        super.onFragmentSelected();
        StatisticsUtils.onResume(this);
    }

    @Override
    protected void onFragmentUnSelected() {
        Logger.d(TAG, "fragment unselected");
        if (mListHeader != null) {
            // Stops the top banner's automatic switching while the fragment is not shown.
            mTopBanner.stopSwitch();
        }
        super.onFragmentUnSelected();
        // Statistics pause and resume follow tab selection here, not the fragment lifecycle.
        StatisticsUtils.onPause(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
