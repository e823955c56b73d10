/*
 * Pages through the apps of one category from the network and shows them in BaseListFragment's
 * pull-refresh list. init reads the CategoryInfo passed as "infos", attaches an empty adapter and
 * calls update, which asks for page 0. loadMore asks for the page at mCurrentPage. Both send a
 * type-9 request with this fragment as listener, and taskCompleted uses the task id to tell
 * refresh from load-more, numbers each app and advances mCurrentPage. The category name is copied
 * into static CATEGORY_NAME, so the static adapter can tag its detail and download click
 * statistics with it.
 */
package com.calvilor.gamecenter.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.AppList;
import com.calvilor.gamecenter.model.CategoryInfo;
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

public class CatergoryAppListFragment extends BaseListFragment implements
		TaskListener {
	private static String TAG = "CatergoryAppListFragment";
	/**
	 * Static, so it is shared by every instance: the last setCategoryInfo call decides which name
	 * the adapter statistics use.
	 */
	public static String CATEGORY_NAME = "";
	private CategoryInfo mInfo;

	public void setCategoryInfo(CategoryInfo info) {
		mInfo = info;
		CATEGORY_NAME = mInfo.mName;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Redraws the rows from the adapter's current data each time the fragment starts again.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void taskStarted(HttpTask task) {
		// do nothing
	}

	@Override
	public void taskProgress(HttpTask task, Progress progress) {
		// do nothing
	}

	@Override
	public void taskCompleted(HttpTask task, Response obj) {
		Log.d(TAG, "taskCompleted");
		int taskId = obj.getTaskId();
		boolean isEmpty = obj.get_data().size() == 0 ? true : false;
		// An empty load-more result only ends the footer loading and keeps the current rows; an
		// empty refresh result shows the empty view instead.
		if (taskId == TASK_LOADMORE) {
			finishLoadMore(isEmpty);
			if (isEmpty) {
				return;
			}
		}
		if (obj.get_data().size() == 0) {
			Log.w(TAG, "taskCompleted obj.get_data() is empty");
			showEmptyView();
		} else {
			setLoadingVisible(false);
			if (getActivity() != null) {
				UBCHelper.getInstance(getActivity()).submitAppListReqCount(
						2,
						PAGE_NUM);
			}
			// The first element of the response data is taken as the AppList; any further elements
			// are ignored.
			AppList applist = (AppList) obj.get_data().get(0);
			ArrayList<AppItemInfo> apps = applist.mApps;
			int i = 0;
			for (AppItemInfo app : apps) {
				Log.d(TAG, "get app info:[" + app + "]");
				// Positions continue from mCurrentPage: with PAGE_NUM 10, the second page's apps
				// get 10 to 19. mCurrentPage then grows by PAGE_NUM, not by the number of apps
				// that came back.
				app.mPosition = mCurrentPage + i++;
			}
			mCurrentPage += PAGE_NUM;
			// A refresh replaces the adapter's list, while load-more appends to it.
			if (taskId == TASK_REFRESH) {
				mAdapter.updateAppInfo(apps);
			} else if (taskId == TASK_LOADMORE) {
				mAdapter.appendMoreAppInfo(apps);
			}
		}
	}

	@Override
	public void taskFailed(HttpTask task, Throwable ex) {
		// do nothing
	}

	@Override
	public void taskCancelled(HttpTask task) {
		// do nothing
	}

	@Override
	public String getListenName() {
		return TAG;
	}

	@Override
	protected void update() {
		Request request = RequestFactory.build(9);
		// Resetting to 0 here makes the refresh reply number its apps from 0 again.
		mCurrentPage = 0;
		request.setPage(mCurrentPage);
		request.setPageNum(PAGE_NUM);
		// Without a CategoryInfo, the request is sent with no category id or type set.
		if (mInfo != null) {
			request.setCategoryId(mInfo.mId);
			request.setCategoryType(mInfo.mType);
		}
		TransportOperator instance = TransportOperator
				.getInstance(getActivity());
		instance.sendRequest(getActivity(), request, null, this, TASK_REFRESH);
	}

	@Override
	protected void loadMore() {
		Request request = RequestFactory.build(9);
		// Unlike update, this keeps mCurrentPage as taskCompleted last advanced it, so it requests
		// the next page.
		request.setPage(mCurrentPage);
		request.setPageNum(PAGE_NUM);
		if (mInfo != null) {
			request.setCategoryId(mInfo.mId);
			request.setCategoryType(mInfo.mType);
		}
		TransportOperator instance = TransportOperator
				.getInstance(getActivity());
		instance.sendRequest(getActivity(), request, null, this, TASK_LOADMORE);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		if (getArguments() != null) {
			CategoryInfo info = (CategoryInfo) getArguments().getSerializable(
					"infos");
			if (info != null) {
				setCategoryInfo(info);
			}
		}
		List<AppItemInfo> apps = new ArrayList<AppItemInfo>(0);
		// The adapter starts with an empty list. The footer is added before setAdapter because
		// older ListView versions accept footers only before an adapter is set.
		mAdapter = new CategoryAppListAdapter(getActivity(),
				mPullRefreshListView, apps);
		mPullRefreshListView.addFooterView(mLoadingMore);
		mPullRefreshListView.setAdapter(mAdapter);
		// With clipToPadding off, rows can scroll into the top padding instead of being cut off at
		// it.
		mPullRefreshListView.setClipToPadding(false);
		mPullRefreshListView.setPadding(
				0,
				getResources().getDimensionPixelSize(
						R.dimen.listview_top_padding_catelist), 0, 0);
		update();
	}

	@Override
	protected void onFragmentSelected() {
		Logger.d(TAG, "fragment selected");
		super.onFragmentSelected();
		// Statistics are reported only while the fragment is attached to an activity.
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

	public static class CategoryAppListAdapter extends BaseAppListAdapter {
		public CategoryAppListAdapter(Context ctx, ListView view,
				List<AppItemInfo> appInfos) {
			super(ctx, view, appInfos);
		}

		@Override
		public void detailClickStatistics(int pos) {
			// Uses the static CATEGORY_NAME rather than a per-adapter name, so it reports
			// whichever category was set last.
			StatisticsUtils.categoryAppListDetailClick(mContext,
					CATEGORY_NAME, mAppInfos.get(pos).appName);
		}

		@Override
		public void downloadClickStatistics(int pos) {
			StatisticsUtils.categoryAppListDownloadClick(mContext,
					CATEGORY_NAME, mAppInfos.get(pos).appName);

		}
	}

}
