/*
 * Loads the category list and shows it as a grid. Tapping a category opens CategoryAppListActivity
 * with that category's name, id, type and grid position. onCreateViewImpl inflates the layout,
 * binds the views that BaseListFragment's loading and empty helpers use, and wires a retry button
 * and a scroll listener. It then calls init, which attaches an empty grid adapter and sends a
 * type-3 refresh request. taskCompleted fills the grid from the first element of the response
 * data, or shows the empty view when there is none. loadMore has no body, so the scroll-triggered
 * load-more sends no request from this fragment.
 */
package com.calvilor.gamecenter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calvilor.gamecenter.adapter.CategoryAppGridAdapter;
import com.calvilor.gamecenter.model.CategoryInfo;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

import java.util.ArrayList;
import java.util.List;

public class CatergoryFragment extends BaseListFragment implements TaskListener {

    private static final String TAG = CatergoryFragment.class.getName();
    private GridView mCategoryGridView;
    private CategoryAppGridAdapter mAppGridViewAdapter;
    private ListAdapter mAdapter;
    /**
     * Puts each value under the activity's own key constants so that its onCreate reads them back;
     * the grid position pos becomes KEY_CATEGORY_POSITION. The click is recorded in statistics
     * after the activity is started.
     */
    private CategoryAppGridAdapter.OnCategoryClickListener mListener =
            new CategoryAppGridAdapter.OnCategoryClickListener () {
                @Override
                public void onClick(CategoryInfo info, int pos) {
                    Activity activity = getActivity();
                    Intent it = new Intent(activity,
                            CategoryAppListActivity.class);
                    it.putExtra(CategoryAppListActivity.KEY_CATEGORY_NAME,
                            info.mName);
                    it.putExtra(CategoryAppListActivity.KEY_CATEGORY_ID,
                            info.mId);
                    it.putExtra(CategoryAppListActivity.KEY_CATEGORY_TYPE,
                            info.mType);
                    it.putExtra(CategoryAppListActivity.KEY_CATEGORY_POSITION,
                            pos);
                    activity.startActivity(it);
                    StatisticsUtils.categoryClick(activity, pos, info.mName);
                }
    };

    @Override
    protected void update() {
        // No page, page size or category is set, so the whole category list is expected in one
        // response.
        Request request = RequestFactory.build(3);
        TransportOperator instance = TransportOperator.getInstance(getActivity());
        instance.sendRequest(getActivity(), request, null, this, TASK_REFRESH);
    }

    @Override
    protected void loadMore() {
        // empty
    }

    @Override
    protected View onCreateViewImpl(LayoutInflater inflater,ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.categories_fragment, container, false);

        mCategoryGridView = (GridView) rootView.findViewById(R.id.category_app_grid_view);
        mLoadingView = rootView.findViewById(R.id.loading_view);
        mListViewZone = rootView.findViewById(R.id.list_view);
        mEmptyView = rootView.findViewById(R.id.empty);
        // Retry hides the empty view, shows the loading view and sends the same refresh request
        // again.
        mRetryBtn = (Button) mEmptyView.findViewById(R.id.retry_btn);
        mRetryBtn.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mEmptyView.setVisibility(View.GONE);
                setLoadingVisible(true);
                update();
            }
        });
        mListEmptyView = rootView.findViewById(R.id.list_empty);

        // load more
        mPullRefreshListView = (ListView) rootView.findViewById(R.id.listview);
        mLoadingMore = (LinearLayout)inflater.inflate(R.layout.list_foot_loading_more,null);
        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // This fires once the next-to-last row is visible: with 10 items, first 3 and 6
                // visible, 3 + 6 = 9 >= 9. The totalItemCount check keeps an empty list from
                // triggering it.
                boolean mLastItemVisible = (totalItemCount > 0)
                        && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
                if (mLastItemVisible) {
                    // A visible footer serves as the in-progress flag, so repeated scroll
                    // callbacks do not start more threads until it is hidden.
                    if (mLoadingMore.getVisibility() == View.VISIBLE) {
                        Log.d(TAG, "loading more is going as LoadingView is visible, ignore this");
                    } else {
                        mLoadingMore.setVisibility(View.VISIBLE);
                        // loadMore runs off the UI thread while holding BaseListFragment.mLock, so
                        // load-more calls that use that lock run one at a time.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (BaseListFragment.mLock) {
                                    loadMore();
                                }
                            }
                        }).start();
                    }
                }
            }
        });

        // Loading is shown before init builds the grid and sends the first request.
        setLoadingVisible(true);
        init(savedInstanceState);
        return rootView;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // The grid starts empty and is filled by updateCategory when the reply arrives.
        final List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
        mAppGridViewAdapter = new CategoryAppGridAdapter(getActivity(), categories, mListener);
        mCategoryGridView.setAdapter(mAppGridViewAdapter);
        update();
        setLoadingVisible(true);
    }

    @Override
    public void taskStarted(HttpTask task) {
        // do nothing.
    }

    @Override
    public void taskProgress(HttpTask task, Progress progress) {
        // do nothing.
    }

    @Override
    public void taskCompleted(HttpTask task, Response obj) {
        Log.d(TAG, "taskCompleted, requestType = " + obj.getRequestType());
        int taskId = obj.getTaskId();
        boolean isEmpty = obj.get_data().size() == 0 ? true : false;
        if(taskId == TASK_LOADMORE) {
            finishLoadMore(isEmpty);
            if (isEmpty) {
                return;
            }
        }
        if (obj.get_data().size() == 0) {
            // If the fragment is detached, it returns before touching any views.
            if (getActivity() == null) return;
            Log.w(TAG, "taskCompleted obj.get_data() is empty");
            if(mPullRefreshListView != null){
            }
            showEmptyView();
        } else {
            if (getActivity() != null) {
                hideEmptyView();
            }
            setLoadingVisible(false);
            // mCurrentPage grows by PAGE_NUM here even though requests from this fragment never
            // send a page.
            mCurrentPage += PAGE_NUM;
            @SuppressWarnings("unchecked")
            List<CategoryInfo> cateInfo = (List<CategoryInfo>)obj.get_data().get(0);

            mAppGridViewAdapter.updateCategory(cateInfo);
        }
    }

    @Override
    public void taskFailed(HttpTask task, Throwable ex) {
        // do nothing.
    }

    @Override
    public void taskCancelled(HttpTask task) {
        // do nothing.
    }

    @Override
    public String getListenName() {
        // The listener name is the simple class name, while TAG holds the fully qualified name.
        return CatergoryFragment.class.getSimpleName();
    }

    @Override
    protected void onFragmentSelected() {
        Logger.d(TAG, "fragment selected");
        super.onFragmentSelected();
        // Unlike the app list fragment, statistics are reported here without checking for an
        // attached activity.
        StatisticsUtils.onResume(this);
    }

    @Override
    protected void onFragmentUnSelected() {
        Logger.d(TAG, "fragment unselected");
        super.onFragmentUnSelected();
        StatisticsUtils.onPause(this);
    }
}
