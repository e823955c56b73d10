/*
 * Shows app search results for the search word held by the hosting AppSearchActivity in a
 * pull-to-refresh list. init installs an empty adapter and calls update, which resets paging and
 * sends one request through TransportOperator with this fragment as the listener and TASK_REFRESH
 * as the task id. taskCompleted receives the response: on success it fills or extends the adapter,
 * or treats the returned apps as recommendations when the result count is zero. On a non-zero
 * result it flags an error instead. showEmptyView reads mResponseError and mSearchNoResRecGames,
 * so taskCompleted sets both before calling it.
 */
package com.calvilor.gamecenter.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvilor.gamecenter.adapter.SearchAppListAdapter;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.AppList;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.ui.widget.AppGridView;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

import java.util.ArrayList;
import java.util.List;

public class AppSearchListFrament extends BaseListFragment implements TaskListener {
    /** tag for debug. */
    private static final String TAG = "AppSearchListFrament";
    private AppGridView mRecGamesGrid;
    /**
     * Apps returned with a zero result count, shown in the empty view's grid; set to null on a
     * server error.
     */
    private List<AppItemInfo> mSearchNoResRecGames;
    /**
     * Chooses between the no-results text and the server-error text in showEmptyView.
     */
    private boolean mResponseError = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach!, this = " + this.hashCode());
    }

    @Override
    public void update() {
        Log.d(TAG, "update, searchWord = " + getSearchWord());
        String query = getSearchWord();
        // The page counter is reset even when the query is empty and no request is sent.
        mCurrentPage = 0;
        if (!TextUtils.isEmpty(query)) {
            // The reply arrives asynchronously in taskCompleted, tagged TASK_REFRESH so that it
            // replaces the adapter contents.
            Request request = RequestFactory.build(6);
            request.setSearchword(getSearchWord());
            request.setPage(mCurrentPage);
            request.setPageNum(PAGE_NUM);
            TransportOperator.getInstance(getActivity()).sendRequest(getActivity(), request, null, this,
                    TASK_REFRESH);
        }
    }

    @Override
    protected void loadMore() {
        // Ends the load-more gesture at once with true; no page request is sent from here.
        finishLoadMore(true);
    }

    private String getSearchWord() {
        String mSearchWord;
        if (getActivity() != null) {
            // The cast requires the fragment to be hosted by AppSearchActivity; when detached it
            // returns null, which update treats like an empty word.
            mSearchWord = ((AppSearchActivity) getActivity()).mSearchWord;
        } else {
            mSearchWord = null;
            Log.d(TAG, "activity is null, this = " + this.hashCode());
        }
        return mSearchWord;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        Log.d(TAG, "init, searchWord = " + getSearchWord());
        // The recommendation grid lives inside the empty view and is only filled by showEmptyView.
        mRecGamesGrid = (AppGridView) mEmptyView.findViewById(R.id.search_fail_recommand_grid);
        final List<AppItemInfo> apps = new ArrayList<AppItemInfo>(0);
        // Starts with no rows; update's reply fills them.
        mAdapter = new SearchAppListAdapter(getActivity(), mPullRefreshListView, apps);
        mPullRefreshListView.setAdapter(mAdapter);
        mPullRefreshListView.setClipToPadding(false);
        // With clipping to padding off, rows scroll through the top padding instead of being cut
        // at it.
        mPullRefreshListView.setPadding(0,
                this.getResources().getDimensionPixelSize(R.dimen.listview_top_padding_catelist), 0, 0);
        update();
    }

    @Override
    public void taskStarted(HttpTask task) {

    }

    @Override
    public void taskProgress(HttpTask task, Progress progress) {

    }

    @Override
    protected void showEmptyView() {
        Log.d(TAG, "showEmptyView");
        TextView tv = (TextView) mEmptyView.findViewById(R.id.empty_text);
        ImageView imgView = (ImageView) mEmptyView.findViewById(R.id.empty_icon);
        if (!mResponseError) {
            tv.setText(R.string.no_data_tips);
            imgView.setImageResource(R.drawable.gc_search_failed);
            // The recommendation title, divider and grid are shown only when at least one
            // recommended app came back.
            if ((mSearchNoResRecGames != null) && (mSearchNoResRecGames.size() > 0)) {
                TextView titleTv = (TextView) mEmptyView.findViewById(R.id.searchempty_recommand_title_area);
                titleTv.setVisibility(View.VISIBLE);
                RelativeLayout line = (RelativeLayout) mEmptyView.findViewById(R.id.searchempty_recommand_devider);
                line.setVisibility(View.VISIBLE);
                mRecGamesGrid.setAdapter(new SearchAppListAdapter(getActivity(), mSearchNoResRecGames));
                mRecGamesGrid.setVisibility(View.VISIBLE);
            }
            mRetryBtn.setText(R.string.search);
        } else {
            tv.setText(R.string.server_error);
            imgView.setImageResource(R.drawable.gc_search_broken);
            mRetryBtn.setText(R.string.action_retry);
        }
        // Clears any earlier result rows so they do not remain behind the empty view.
        mAdapter.updateAppInfo(new ArrayList<AppItemInfo>(0));
        super.showEmptyView();
    }

    @Override
    public void taskCompleted(HttpTask task, Response obj) {
        Log.d(TAG, "taskCompleted, requestType = " + obj.getRequestType() + "   " + obj.getResult());
        int taskId = obj.getTaskId();
        ArrayList<AppItemInfo> apps = null;
        if (obj.getResult() == 0) {
            // On success the data holds the total result count first and an AppList second; a
            // missing count stays 0 and leads to the empty view.
            ArrayList<Object> list = obj.get_data();
            int SearchResNum = 0;
            if (list.size() > 0) {
                SearchResNum = (Integer) list.get(0);
            }
            if (list.size() > 1) {
                AppList applist = (AppList) list.get(1);
                apps = applist.mApps;

            }
            mResponseError = false;

            if (SearchResNum == 0) {
                // With zero results, the apps in the response are treated as recommendations
                // rather than as search hits.
                mSearchNoResRecGames = apps;
                showEmptyView();
            } else {
                setLoadingVisible(false);
                int index = 0;
                if (apps != null) {
                    for (AppItemInfo app : apps) {
                        Log.d(TAG, "get app info:[" + app + "]");
                        // Positions continue from the page offset: a first page of three apps gets
                        // 0, 1 and 2, and the next page starts at PAGE_NUM even if fewer apps
                        // arrived.
                        app.mPosition = mCurrentPage + index++;
                    }
                    mCurrentPage += PAGE_NUM;

                    // The task id picks between replacing the list on refresh and appending on
                    // load-more.
                    if (taskId == TASK_REFRESH) {
                        mAdapter.updateAppInfo(apps);
                    } else if (taskId == TASK_LOADMORE) {
                        mAdapter.appendMoreAppInfo(apps);
                    }
                }
            }
        } else {
            mResponseError = true;
            // Drops earlier recommendations so a later no-results view cannot show stale ones.
            mSearchNoResRecGames = null;
            showEmptyView();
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
        return TAG;
    }

    @Override
    protected void onFragmentSelected() {
        Logger.d(TAG, "fragment selected");
        super.onFragmentSelected();
        // Statistics are only reported while the fragment is attached to an activity.
        if (getActivity() != null) {
            StatisticsUtils.onResume(this);
        }
    }

    @Override
    protected void onFragmentUnSelected() {
        Logger.d(TAG, "fragment unselected");
        super.onFragmentUnSelected();
        if (getActivity() != null) {
            StatisticsUtils.onPause(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
