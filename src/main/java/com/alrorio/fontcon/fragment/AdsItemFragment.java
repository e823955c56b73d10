/*
 * Shows a paged list of app ads for one board and lets the user launch, install or download the
 * app behind a row. onCreateView sets the item offset to 0 and sends a type 201 refresh request.
 * Scrolling near the end sends a load-more request from a new thread under a static lock. Both
 * results come back through taskCompleted, which numbers the items, advances mCurrentPage and then
 * replaces or appends to mAdsList. The adapter reads mAdsList directly, so each change is followed
 * by notifyDataSetChanged. mLoadingFinished and the footer's visibility together decide whether
 * another page may be requested.
 */
package com.alrorio.fontcon.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.AppList;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.ubc.UBCHelper;
import com.calvilor.gamecenter.utils.AdsStatisticUtil;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.PackageUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

public class AdsItemFragment extends Fragment implements TaskListener,
		AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String TAG = "AdsItemFragment";

	/**
	 * Keys under which newInstance stores the board id and name in the arguments Bundle; onCreate
	 * reads them back.
	 */
	private static final String ARG_ID = "param_id";
	private static final String ARG_NAME = "param_name";

	private String mParamId;
	private String mParamName;
	private ListView mListView;
	private ArrayList<AppItemInfo> mAdsList = new ArrayList<AppItemInfo>();
	private AdsItemAdapter mAdapter;
	/**
	 * Holds the offset of the next item to request, not a page index: it starts at 0 and grows by
	 * PAGE_NUM after each non-empty result, so requests go out with 0, 12, 24 and so on.
	 */
	protected int mCurrentPage = 0;
	public static final int PAGE_NUM = 12;
	private View mLoadingView;
	private View mEmptyView;
	private Handler mHandler = new Handler();
	/**
	 * Passed to sendRequest and read back through Response.getTaskId, so taskCompleted can tell a
	 * replacing refresh from an append.
	 */
	protected static int TASK_REFRESH = 11110;
	protected static int TASK_LOADMORE = 11111;
	/**
	 * Static, so every instance of this fragment shares it; it serializes the background threads
	 * that call loadMore.
	 */
	protected static Object mLock = new Object();

	/**
	 * Set by finishLoadMore; once it is true the scroll listener stops requesting pages.
	 */
	private boolean mLoadingFinished;
	private View mListViewZone;
	private View mLoadingMore;
	private OnFragmentInteractionListener mListener;

	/**
	 * Puts the id and name into arguments so they are still there when the framework recreates the
	 * fragment through the empty constructor.
	 */
	public static AdsItemFragment newInstance(String id, String name) {
		AdsItemFragment fragment = new AdsItemFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ID, id);
		args.putString(ARG_NAME, name);
		fragment.setArguments(args);
		return fragment;
	}

	public AdsItemFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParamId = getArguments().getString(ARG_ID);
			mParamName = getArguments().getString(ARG_NAME);
		}
	}

	/**
	 * Asks for PAGE_NUM items starting at mCurrentPage, filtered by board id, tagged TASK_REFRESH
	 * so the result replaces the list.
	 */
	private void requestAds() {
		Request request = RequestFactory.build(201);
		request.setPage(mCurrentPage);
		request.setPageNum(PAGE_NUM);
		request.addGetParameter("boardid", mParamId);
		TransportOperator.getInstance(getActivity()).sendRequest(getActivity(),
				request, null, this, TASK_REFRESH);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_ads_item_layout,
				container, false);
		mListView = (ListView) root.findViewById(R.id.listview);
		mLoadingView = root.findViewById(R.id.loading_view);
		mEmptyView = root.findViewById(R.id.empty);
		root.findViewById(R.id.retry_btn).setOnClickListener(this);
		mListViewZone = root.findViewById(R.id.list_view);
		mLoadingMore = root.findViewById(R.id.loading_more);
		mListView.setOnItemClickListener(this);
		mAdapter = new AdsItemAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The end counts as reached once the visible window covers the second-to-last row:
				// with 12 rows, first 5 and 6 visible gives 11 >= 11. A totalItemCount of 0 never
				// triggers a request.
				boolean mLastItemVisible = (totalItemCount > 0)
						&& (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
				if (mLastItemVisible && !mLoadingFinished) {
					// The footer's visibility acts as an in-flight flag: it is shown before the
					// thread starts and hidden by finishLoadMore, so repeated scroll callbacks
					// start no second request.
					if (mLoadingMore.getVisibility() == View.VISIBLE) {
						Log.d(TAG,
								"loading more is going as LoadingView is visible, ignore this");
					} else {
						mLoadingMore.setVisibility(View.VISIBLE);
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
			}
		});
		// The offset goes back to 0 before the first request, so a recreated view starts again
		// from the first item.
		mCurrentPage = 0;
		requestAds();
		return root;
	}

	/**
	 * Builds the same request as requestAds but tagged TASK_LOADMORE, so taskCompleted appends the
	 * result.
	 */
	protected void loadMore() {
		Request request = RequestFactory.build(201);
		request.setPage(mCurrentPage);
		request.setPageNum(PAGE_NUM);
		request.addGetParameter("boardid", mParamId);
		TransportOperator.getInstance(getActivity()).sendRequest(getActivity(),
				request, null, this, TASK_LOADMORE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails as soon as the fragment is attached to a host that lacks the callback
			// interface, and the rethrown message names that activity.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Must be implemented by activities that contain this fragment.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(String id);
	}

	@Override
	public void taskStarted(HttpTask task) {
	}

	@Override
	public void taskProgress(HttpTask task, Progress progress) {
	}

	@Override
	public void taskCompleted(HttpTask task, Response obj) {
		// For load-more results finishLoadMore runs first and hides the footer; an empty load-more
		// ends paging and returns, so rows already shown are never replaced by the empty view.
		int taskId = obj.getTaskId();
		Log.d(TAG, "taskCompleted, taskId = " + taskId + "requestType = "
				+ obj.getRequestType());

		boolean isEmpty = obj.get_data().size() == 0 ? true : false;
		if (taskId == TASK_LOADMORE) {
			finishLoadMore(isEmpty);
			if (isEmpty) {
				return;
			}
		}

		// Only an empty refresh result gets this far; the empty view is shown only while an
		// activity is attached.
		if (obj.get_data().size() == 0) {
			if (getActivity() != null) {
				Log.w(TAG,
						"taskCompleted obj.get_data() is empty, requestType = "
								+ obj.getRequestType());
				showEmptyView();
			}
		} else if (obj.getRequestType() == 201) {
			setLoadingVisible(false);
			hideEmptyView();
			if (getActivity() != null) {
				UBCHelper.getInstance(getActivity()).submitAppListReqCount(
						3,
						AdsItemFragment.PAGE_NUM);
			}
			// Only the first data element is read, cast to AppList.
			AppList applist = (AppList) obj.get_data().get(0);
			// When the server reports no more items, paging closes at once, so the scroll listener
			// sends no further requests.
			if (!applist.haveMoreItems) {
				finishLoadMore(true);
			}

			ArrayList<AppItemInfo> apps = applist.mApps;
			// Gives each app its absolute position: with mCurrentPage at 12 and a full page, the
			// items get 12 through 23.
			int i = 0;
			for (AppItemInfo app : apps) {
				Log.d(TAG, "ads item info " + app.getSname());
				app.mPosition = mCurrentPage + i;
				i++;
			}
			// The offset moves forward by the page size, not by the number of apps returned.
			mCurrentPage += PAGE_NUM;
			if (taskId == TASK_REFRESH) {
				mAdsList.clear();
				mAdsList.addAll(apps);
				mAdapter.notifyDataSetChanged();
			} else if (taskId == TASK_LOADMORE) {
				mAdsList.addAll(apps);
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Records isEnd on the calling thread, then posts the view changes through mHandler, whose
	 * looper belongs to the thread that built the fragment.
	 */
	protected void finishLoadMore(final boolean isEnd) {
		Log.d(TAG, "finishLoadMore, isEnd = " + isEnd);
		mLoadingFinished = isEnd;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mLoadingMore.setVisibility(View.GONE);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				if (isEnd) {
					// At the end of paging the footer is taken off the list.
					mListView.removeFooterView(mLoadingMore);
					if (getActivity() != null) {
					}
				}

			}
		});

	}

	private void setLoadingVisible(boolean visible) {
		mLoadingView.setVisibility(visible ? View.VISIBLE : View.GONE);

	}

	/**
	 * The empty state hides the loading view and the whole list zone.
	 */
	protected void showEmptyView() {
		Log.d(TAG, "showEmptyView");
		mLoadingView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
		mListViewZone.setVisibility(View.GONE);
	}

	/**
	 * Leaves the loading view alone; taskCompleted hides it separately.
	 */
	protected void hideEmptyView() {
		Log.d(TAG, "hideEmptyView");
		mListViewZone.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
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

	static class ViewHolder {

		public TextView mDownloadView;
		public SmartImageView mImageView;
		public SmartImageView mIconView;
		public TextView mNameView;
		public TextView mDesView;
		public TextView mSizeView;
	}

	/**
	 * Shows each entry of mAdsList either as a full app card or as a single banner image.
	 */
	class AdsItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mAdsList.size();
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
			// The holder is built only for new views; recycled views keep theirs in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.tools_ads_item, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);
				viewHolder.mNameView = (TextView) convertView
						.findViewById(R.id.name);
				viewHolder.mDesView = (TextView) convertView
						.findViewById(R.id.description);
				viewHolder.mSizeView = (TextView) convertView
						.findViewById(R.id.size_tv);
				viewHolder.mDownloadView = (TextView) convertView
						.findViewById(R.id.download_text);
				viewHolder.mImageView = (SmartImageView) convertView
						.findViewById(R.id.image);
				viewHolder.mIconView = (SmartImageView) convertView
						.findViewById(R.id.icon);
			}
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			AppItemInfo appItemInfo = mAdsList.get(position);
			String imgUrl = appItemInfo.getmImgUrl();
			// With no banner URL the row shows name, brief, size, icon and download label;
			// otherwise only the banner shows. Each branch sets every view's visibility because a
			// recycled row may come from the other branch.
			if (TextUtils.isEmpty(imgUrl)) {
				viewHolder.mNameView.setText(appItemInfo.getSname());
				// A ribbon value adds a badge to the right of the name unless it is empty or the
				// literal "undefined"; clearing the drawable keeps recycled rows from showing an
				// old badge.
				if (TextUtils.isEmpty(appItemInfo.mRibbons)
						|| appItemInfo.mRibbons.equals("undefined")) {
					viewHolder.mNameView
							.setCompoundDrawablesWithIntrinsicBounds(0, 0,
									0, 0);
				} else {
					viewHolder.mNameView
							.setCompoundDrawablesWithIntrinsicBounds(0, 0,
									R.drawable.ic_ad_new, 0);
				}

				viewHolder.mDesView.setText(appItemInfo.mBrief);
				viewHolder.mSizeView.setText(AppUtils.getSizeString(appItemInfo
						.getSize()));
				viewHolder.mIconView.setIconImageUrl(appItemInfo.getIconUrl());
				viewHolder.mImageView.setVisibility(View.GONE);

				viewHolder.mNameView.setVisibility(View.VISIBLE);
				viewHolder.mDesView.setVisibility(View.VISIBLE);
				viewHolder.mSizeView.setVisibility(View.VISIBLE);
				viewHolder.mIconView.setVisibility(View.VISIBLE);
				viewHolder.mDownloadView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.mNameView.setVisibility(View.GONE);
				viewHolder.mDesView.setVisibility(View.GONE);
				viewHolder.mSizeView.setVisibility(View.GONE);
				viewHolder.mIconView.setVisibility(View.GONE);
				viewHolder.mDownloadView.setVisibility(View.GONE);

				viewHolder.mImageView.setVisibility(View.VISIBLE);
				viewHolder.mImageView.setIconImageUrl(appItemInfo.getmImgUrl());
			}

			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AppItemInfo info = mAdsList.get(position);
		handleItemClick(info);
	}

	/**
	 * Saves the package and category through Store first. Then it starts the app if the package
	 * has a launch intent, installs it if the download is finished, or else starts a download and
	 * reports it.
	 */
	private void handleItemClick(AppItemInfo info) {
		String pkgName = info.getPackageName();
		Store.setAdWallAdPackageName(getActivity(), pkgName, info.getCateid());
		PackageManager pm = getActivity().getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(pkgName);
		if (intent != null) {
			PackageUtils.launchApp(getActivity(), intent);
		} else {
			if (PackageUtils.downloadFinised(getActivity(), info)) {
				PackageUtils.installApp(getActivity(), info);
			} else {
				downloadApp(info);
			}
		}
	}

	private void downloadApp(AppItemInfo info) {
		PackageUtils.downloadApp(getActivity(), info);
		AdsStatisticUtil.getInstance(getActivity()).submitAppDownloadStart(info);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Retry sends the refresh request again from the current offset.
		case R.id.retry_btn:
			requestAds();
			break;

		default:
			break;
		}
	}

}
