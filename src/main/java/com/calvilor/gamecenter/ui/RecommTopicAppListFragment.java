/*
 * Lists the apps of one recommended topic, page by page. newInstance stores the topic in the
 * arguments under "infos". init reads it back, builds a header with an image and an editor
 * comment, attaches an empty adapter, and calls update. update and loadMore send request type 4
 * with the topic's mBoardId as the category id and mCurrentPage as the page. taskCompleted fills
 * the header from the response, numbers the items from mCurrentPage, then replaces or appends the
 * adapter's contents depending on whether the task was a refresh or a load-more.
 */
package com.calvilor.gamecenter.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvilor.gamecenter.adapter.RecomTopicListAdapter;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.AppList;
import com.calvilor.gamecenter.model.RecommTopicInfo;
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
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapted to show recommended-topic list data to user
 * Pulls List data from server, and then shows in listview
 * which supports pulling down to refresh the list and pulling up to append the list
 *
 */
public class RecommTopicAppListFragment extends BaseListFragment implements TaskListener {
    private static String TAG = "CatergoryAppListFragment";
    private RecomTopicListAdapter mTopicAdapter;
    private RelativeLayout mTopicListHeader;
    private SmartImageView mTopicListHeaderImg;
    private TextView mTopicListHeaderBrief;
    private RecommTopicInfo mInfo;

    /**
     * init overwrites mInfo only when the arguments carry a non-null topic, so a value set here
     * survives only if the arguments lack one.
     */
    public void setRecommTopicInfo(RecommTopicInfo info) {
        mInfo = info;
    }

    public static final RecommTopicAppListFragment newInstance(RecommTopicInfo info) {
        RecommTopicAppListFragment ret = new RecommTopicAppListFragment();
        Bundle args = new Bundle();
        args.putSerializable("infos", info);
        ret.setArguments(args);
        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the rows on every start, which lets them redraw any state that changed while
        // the fragment was stopped.
        mTopicAdapter.notifyDataSetChanged();
    }

    @Override
    public void taskStarted(HttpTask task) {
    }

    @Override
    public void taskProgress(HttpTask task, Progress progress) {
    }

    @Override
    public void taskCompleted(HttpTask task, Response obj) {
        Log.d(TAG, "taskCompleted");
        int taskId = obj.getTaskId();
        // An empty load-more reply only ends the loading state and returns. An empty refresh reply
        // shows the empty view if the fragment is still attached.
        boolean empty = obj.get_data().size() == 0 ? true : false;
        if (taskId == TASK_LOADMORE) {
            finishLoadMore(empty);
            if (empty) {
                return;
            }
        }
        if (obj.get_data().size() == 0) {
            Log.w(TAG, "taskCompleted obj.get_data() is empty");
            if (getActivity() != null) {
                showEmptyView();
            }
        } else {
            setLoadingVisible(false);
            if (getActivity() != null) {
                // Each received page is reported to the counter as one request of PAGE_NUM items,
                // using the first argument 2.
                UBCHelper.getInstance(getActivity()).submitAppListReqCount(2, PAGE_NUM);
            }
            AppList applist = (AppList) obj.get_data().get(0);
            ArrayList<AppItemInfo> apps = applist.mApps;
            // The header is only updated from a page that has apps. An empty image URL or editor
            // comment hides that header view instead of leaving old content.
            if (apps.size() > 0) {
                String imgurl = applist.getImgUrl();
                String editorcomment = applist.getEditorComment();
                if (!TextUtils.isEmpty(imgurl)) {
                    mTopicListHeaderImg.setImageUrl(imgurl);
                    mTopicListHeaderImg.setVisibility(View.VISIBLE);
                } else {
                    mTopicListHeaderImg.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(editorcomment)) {
                    mTopicListHeaderBrief.setText(editorcomment);
                    mTopicListHeaderBrief.setVisibility(View.VISIBLE);
                } else {
                    mTopicListHeaderBrief.setVisibility(View.GONE);
                }
            }
            int i = 0;
            // Numbers items from mCurrentPage. With mCurrentPage equal to PAGE_NUM and two apps,
            // positions are PAGE_NUM and PAGE_NUM + 1, and mCurrentPage then grows by PAGE_NUM
            // regardless of how many came back.
            for (AppItemInfo app : apps) {
                Log.d(TAG, "get app info:[" + app + "]");
                app.mPosition = mCurrentPage + (i++);
            }
            mCurrentPage += PAGE_NUM;
            // A refresh replaces the adapter's list and a load-more appends to it.
            if (taskId == TASK_REFRESH) {
                mTopicAdapter.updateAppInfo(apps);
                mTopicAdapter.updateAppInfo(apps);
            } else if (taskId == TASK_LOADMORE) {
                mTopicAdapter.appendMoreAppInfo(apps);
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
    protected void update() {
        // A refresh restarts at page 0 and asks for the topic's mBoardId as the category, or 0
        // when no topic was given.
        Request request = RequestFactory.build(4);
        mCurrentPage = 0;
        request.setPage(mCurrentPage);
        request.setPageNum(PAGE_NUM);
        if (mInfo != null) {
            request.setCategoryId(mInfo.mBoardId);
        } else { //should not go here
            request.setCategoryId(0);
        }
        TransportOperator.getInstance(getActivity()).sendRequest(getActivity(), request,
                null, this, TASK_REFRESH);
    }

    @Override
    protected void loadMore() {
        // Continues from mCurrentPage without resetting it. Without a topic the category id is
        // left as the request was built.
        Request request = RequestFactory.build(4);
        request.setPage(mCurrentPage);
        request.setPageNum(PAGE_NUM);
        if (mInfo != null) {
            request.setCategoryId(mInfo.mBoardId);
        }
        TransportOperator.getInstance(getActivity()).sendRequest(getActivity(), request,
                null, this, TASK_LOADMORE);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The topic comes back from the arguments as the Serializable that newInstance stored
            // under "infos".
            RecommTopicInfo info = (RecommTopicInfo) getArguments().getSerializable("infos");
            if (info != null) {
                mInfo = info;
            }
        }
        mTopicListHeader = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.recommtopic_header, null, false);
        mTopicListHeaderImg = (SmartImageView) mTopicListHeader.findViewById(R.id.recommtopic_headerimg);
        mTopicListHeaderBrief = (TextView) mTopicListHeader.findViewById(R.id.recommtopic_headerbrief);
        mPullRefreshListView.addHeaderView(mTopicListHeader);
        List<AppItemInfo> apps = new ArrayList<AppItemInfo>(0);
        // The adapter gets the topic name, or an empty string when there is no topic.
        mTopicAdapter = new RecomTopicListAdapter(getActivity(), apps, mPullRefreshListView, (mInfo==null?"":mInfo.mName));
        // Top padding comes from a dimension resource. With clipToPadding off, rows scroll up
        // through that padding instead of being cut at it.
        int top = (int) getResources().getDimension(R.dimen.list_padding_top);
        mPullRefreshListView.setPadding(0, top, 0, 0);
        mPullRefreshListView.setClipToPadding(false);
        // Header and footer are both added before setAdapter, which older ListView versions
        // require.
        mPullRefreshListView.addFooterView(mLoadingMore);
        mPullRefreshListView.setAdapter(mTopicAdapter);
        // update runs last because its response handling uses the header views and mTopicAdapter
        // set above.
        update();
    }

    @Override
    protected void onFragmentSelected() {
        Logger.d(TAG, "fragment selected");
        if (getActivity() != null) {
            StatisticsUtils.onResume(this);
        }
        super.onFragmentSelected();
        // The adapter's resume and pause follow tab selection, just like the statistics calls
        // above.
        mTopicAdapter.onResume();
    }

    @Override
    protected void onFragmentUnSelected() {
        Logger.d(TAG, "fragment unselected");
        if (getActivity() != null) {
            StatisticsUtils.onPause(this);
        }
        super.onFragmentUnSelected();
        mTopicAdapter.onPause();
    }

    @Override
    public void onDestroyView() {
        // The adapter is released before the view is torn down. The null check covers a view
        // destroyed before init created the adapter.
        if (mTopicAdapter != null) {
            mTopicAdapter.CustomerDestroy();
        }
        super.onDestroyView();
    }
}
