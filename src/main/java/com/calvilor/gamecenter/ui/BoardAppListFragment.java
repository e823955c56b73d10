/*
 * Shows a ranking list with two sub-tabs, each tied to a board fetched from the server. init
 * installs an empty adapter and calls getBoradIds, which sends request type 18. Its reply, handled
 * in taskCompleted, fills up to two board infos and tab labels and then calls update, which sends
 * a type 4 request for the current board's first page. taskCompleted routes type 4 replies by task
 * id: TASK_REFRESH replaces the adapter's rows and TASK_LOADMORE appends them. mBoardGeneration
 * rises on every update, and a load-more that began under an older generation is dropped, so
 * switching tabs never appends the previous board's page.
 */
package com.calvilor.gamecenter.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilor.gamecenter.adapter.BoardAppListAdapter;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.AppList;
import com.calvilor.gamecenter.model.BoardTabInfoList;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.ubc.UBCHelper;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

import java.util.ArrayList;
import java.util.List;

public class BoardAppListFragment extends BaseListFragment implements
        TaskListener {
   
    private final static String TAG = "BoardAppListFragment";

    public final static int ONLINE_BOARD = 0;
    public final static int HOT_BOARD = 1;
    public final static int ROCKET_UP_BOARD = 2;

    private final static int SUB_TAB_COUNT = 2;
    private TextView[] mSubTabBtn = new TextView[SUB_TAB_COUNT];
    /**
     * Filled from the type 18 reply at the same index as mSubTabBtn; an entry stays null until
     * then, and requests for a null board go out without a category id.
     */
    private BoardTabInfoList.BoardTabInfo[] mBoardInfos = new BoardTabInfoList.BoardTabInfo[SUB_TAB_COUNT]; 

    /**
     * Index into both arrays, 0 or 1.
     */
    private int mCurrentBoard = 0;
    /**
     * Incremented by each update; compared against mLoadMoreGeneration when a load-more reply
     * arrives.
     */
    private int mBoardGeneration = 0;
    private int mLoadMoreGeneration = 0;

    /**
     * Index 0 is the left tab and index 1 the middle; board 0 starts selected.
     */
    private void initSubTab(View rootView) {      
        mSubTabBtn[0] = (TextView) rootView
                .findViewById(R.id.left);
        mSubTabBtn[1] = (TextView) rootView
                .findViewById(R.id.middle);

        mCurrentBoard = 0;
        mSubTabBtn[mCurrentBoard].setSelected(true);
        for (int i = 0; i < SUB_TAB_COUNT; i++) {
            mSubTabBtn[i].setOnClickListener(new SubTabClickListener(i));
        }
    }

    /**
     * Replaces the base layout setup rather than calling it, so the base scroll and retry
     * listeners are not installed here.
     */
    @Override
    protected View onCreateViewImpl(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateViewImpl");
        View rootView = inflater.inflate(R.layout.board_app_lists_fragment,
                container, false);

        initSubTab(rootView);    

        mLoadingView = rootView.findViewById(R.id.loading_view);
        mListViewZone = rootView.findViewById(R.id.list_view);

        mEmptyView = rootView.findViewById(R.id.empty);
        mRetryBtn = (Button) mEmptyView.findViewById(R.id.retry_btn);
        mRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry asks for the board ids again, not just the page, so a failed board-list
                // request is retried as well.
                mPullRefreshListView.setEmptyView(null);
                mEmptyView.setVisibility(View.GONE);
                setLoadingVisible(true);
                getBoradIds();
            }
        });
        
        mPullRefreshListView = (ListView) rootView
                .findViewById(R.id.listview);
        mLoadingMore = (LinearLayout) inflater.inflate(
                R.layout.list_foot_loading_more, null);
        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {



            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                boolean mLastItemVisible = false;

                if (totalItemCount > mPullRefreshListView.getHeaderViewsCount() + mPullRefreshListView.getFooterViewsCount()
                        && (firstVisibleItem + visibleItemCount >= totalItemCount - 1)) {

                    mLastItemVisible = true;

                }

                // Unlike the base class, mLoadingFinished is checked before the footer is shown,
                // so once the data ends the footer is not made visible again.
                if (mLastItemVisible && !mLoadingFinished) {
                    if (mLoadingMore.getVisibility() == View.VISIBLE) {
                        Log.d(TAG,
                                "loading more is going as LoadingView is visible, ignore this");
                        return;
                    }
                    mLoadingMore.setVisibility(View.VISIBLE);
                    // Records which board load this page belongs to; taskCompleted drops the reply
                    // if update has run since.
                    mLoadMoreGeneration = mBoardGeneration;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mLock) {
                                loadMore();
                            }

                        }
                    }).start();

                }

            }

        });

        init(savedInstanceState);

        return rootView;
    }

    private class SubTabClickListener implements View.OnClickListener {
        private int mIndex;

        SubTabClickListener(int index) {
            mIndex = index;
        }

        @Override
        public void onClick(View arg0) {
            // Tapping the current tab does nothing, which avoids a needless reload.
            if (mIndex == mCurrentBoard) {
                return;
            }
            mCurrentBoard = mIndex;

            setLoadingVisible(true);

            mSubTabBtn[mCurrentBoard].setSelected(true);
            for (int i = 0; i < SUB_TAB_COUNT; i++) {
                if (i != mCurrentBoard) {
                    mSubTabBtn[i].setSelected(false);
                }
            }

            update();
        }

    }

    @Override
    protected void update() {
        // Resets the paging state for a fresh board. Example: generation 3 becomes 4, so a
        // load-more begun under 3 that completes later only hides its footer and is dropped.
        mCurrentPage = 0;
        mBoardGeneration++;
        mLoadingFinished = false;
        // The footer may have been removed when the previous board reached its end.
        if (mPullRefreshListView.getFooterViewsCount() == 0) {
            mPullRefreshListView.addFooterView(mLoadingMore);
        }
        // Type 4 replies carry an AppList, which taskCompleted turns into rows.
        Request request = RequestFactory.build(4);
        request.setPage(mCurrentPage);
        request.setPageNum(PAGE_NUM);
        if(mBoardInfos[mCurrentBoard] != null) {
            // The board id is cast to int to match setCategoryId.
            request.setCategoryId((int)mBoardInfos[mCurrentBoard].boardid);
            Log.d(TAG, "setCategoryId : " + mBoardInfos[mCurrentBoard].boardid);
        } else {
            Log.w(TAG, mCurrentBoard + "  broad is null!");
        }
        TransportOperator.getInstance(getActivity()).sendRequest(getActivity(),
                request, null, this,
                TASK_REFRESH);
    }

    private void getBoradIds() {
        setLoadingVisible(true);
        // Type 18 replies carry the BoardTabInfoList used to label the sub-tabs.
        Request request = RequestFactory.build(18);
        TransportOperator.getInstance(getActivity()).sendRequest(getActivity(),
                request, null, this,
                TASK_REFRESH);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mAdapter is set in init during onCreateView, which the fragment lifecycle runs before
        // onStart.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void loadMore() {
        Request request = RequestFactory.build(4);
        request.setPage(mCurrentPage);
        request.setPageNum(PAGE_NUM);
        if(mBoardInfos[mCurrentBoard] != null) {
            request.setCategoryId((int)mBoardInfos[mCurrentBoard].boardid);
        }
        TransportOperator.getInstance(getActivity()).sendRequest(getActivity(),
                request, null, this, TASK_LOADMORE);
    }

    @Override
    protected void init(Bundle savedInstanceState) {

        List<AppItemInfo> apps = new ArrayList<AppItemInfo>(0);
        mAdapter = new BoardAppListAdapter(getActivity(),
                mPullRefreshListView, apps);
        // The footer is added before setAdapter, an order older ListView releases require.
        mPullRefreshListView.addFooterView(mLoadingMore);
        mPullRefreshListView.setAdapter(mAdapter);
        mPullRefreshListView.setScrollbarFadingEnabled(true);
        mPullRefreshListView.setClipToPadding(false);

        getBoradIds();
    }

    @Override
    public void taskStarted(HttpTask task) {
    }

    @Override
    public void taskProgress(HttpTask task, Progress progress) {

    }

    @Override
    public void taskCompleted(HttpTask task, Response obj) {        
        int taskId = obj.getTaskId();
        Log.d(TAG, "taskCompleted, taskId = " + taskId + "requestType = " + obj.getRequestType());
        // An empty data list means no more rows remain.
        boolean isEnd = obj.get_data().size() == 0;
        if (taskId == TASK_LOADMORE) {
            // A stale reply hides the footer but passes false, so loading stays enabled for the
            // new board.
            if (mLoadMoreGeneration != mBoardGeneration) {
                finishLoadMore(false);
                return;
            }
            finishLoadMore(isEnd);
            if (isEnd) {              
                return ;
            }
        } 
        // Reached by a refresh or board-list reply; with no data, the retry screen is shown.
        if (obj.get_data().size() == 0) {
            if (getActivity() != null)
            {
                Log.w(TAG, "taskCompleted obj.get_data() is empty, requestType = " + obj.getRequestType());
                showEmptyView();
            }
            return;
        } else if (obj.getRequestType() == 18) { 
            BoardTabInfoList list = (BoardTabInfoList)obj.get_data().get(0);
            // Bounded by both the tab count and the reply size; with fewer than two boards, the
            // rest stay null.
            for(int i = 0; i < SUB_TAB_COUNT && i < list.mBoardTabInfos.size(); i ++) {
                mBoardInfos[i] = list.mBoardTabInfos.get(i);
                mSubTabBtn[i].setText(mBoardInfos[i].sname);
            }
            mSubTabBtn[mCurrentBoard].setSelected(true);
            // Chains straight into the first page request for the selected board.
            update();
        } else if (obj.getRequestType() == 4) {
            setLoadingVisible(false);
            if (getActivity() != null) {
                UBCHelper.getInstance(getActivity()).submitAppListReqCount(3, PAGE_NUM);
            }

            AppList applist = (AppList) obj.get_data().get(0);
            ArrayList<AppItemInfo> apps = applist.mApps;
            // Positions continue from the offset. Example: mCurrentPage 12 and 12 apps give
            // positions 12 to 23, and mCurrentPage then becomes 24.
            int i = 0;
            for (AppItemInfo app:apps) {
                app.mPosition =  mCurrentPage + i++;
            }

            mCurrentPage += PAGE_NUM;
            if (taskId == TASK_REFRESH) {
                if (mAdapter != null) {
                	((BoardAppListAdapter)mAdapter).setBoardType(mCurrentBoard);
                    mAdapter.updateAppInfo(apps);
                }
            } else if (taskId == TASK_LOADMORE) {
                if (mAdapter != null) {
                    mAdapter.appendMoreAppInfo(apps);
                }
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
        return TAG;
    }
    
    @Override
    protected void onFragmentSelected() {
        Logger.d(TAG, "fragment selected");
        super.onFragmentSelected();
        // Statistics resume only after the adapter has been resumed by the base class.
        StatisticsUtils.onResume(this);
    }

    @Override
    protected void onFragmentUnSelected() {
        Logger.d(TAG, "fragment unselected");
        super.onFragmentUnSelected();
        StatisticsUtils.onPause(this);

    }
}
