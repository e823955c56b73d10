/*
 * Backs a ListView of downloadable items, turning AppItemInfo lists into RankAppInfo rows and
 * drawing each row with a download button whose look follows an integer row state. Download sizes
 * and progress are filled in on the "async_load" HandlerThread, which then asks a handler on the
 * constructing thread to call notifyDataSetChanged. The download manager's state and progress
 * callbacks find the row by its stored download id, update it, and redraw only that row through
 * updateView. Package add and remove broadcasts refresh the matching row the same way. Button
 * clicks branch on the row state to launch, start, pause, resume, restart or install, and the
 * owner calls CustomerDestroy to unregister the receiver and the listeners.
 */
package com.calvilor.gamecenter.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.gamecenter.GameCenterApp;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.downloads.Request;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.GameDetailInfo;
import com.calvilor.gamecenter.model.UpdateInfo;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.ui.FontDetailActivity;
import com.calvilor.gamecenter.ui.widget.DownloadItemButton;
import com.calvilor.gamecenter.ui.widget.FontTextView;
import com.calvilor.gamecenter.utils.AppStateManager;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.LocalGameDBHelper;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.PackageUtils;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The rows in mAppInfos are changed on the main thread and also read on the worker thread by
 * initAppDownloadInfo, so that loop guards each get and stops if the list has shrunk.
 */
public class BaseAppListAdapter extends BaseAdapter implements
		DownloadMgr.OnProgressChangeListener, DownloadMgr.OnStateChangeListener {

	private final static String TAG = "BaseAppListAdapter";

	protected LayoutInflater mLayoutInflater;
	protected Context mContext;
	private PackageManager mPacakgeManager;

	/**
	 * Shared singleton; this adapter registers itself for both state and progress callbacks in
	 * init.
	 */
	protected DownloadMgrImpl mDownloadMgr;
	private PackageReceiver mPkgEventReceiver = null;
	private IntentFilter mIntentFilter = new IntentFilter();
	/**
	 * Set by registerEventListener and cleared in CustomerDestroy, so the listeners are
	 * unregistered at most once per registration.
	 */
	private boolean mRegistered = false;

	/**
	 * Started in init; its looper runs MyThreadHander, so initAppDownloadInfo never runs on the UI
	 * thread.
	 */
	private HandlerThread mHanderThread = new HandlerThread("async_load");
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the adapter, so
	 * construction must happen on a Looper thread, normally the main thread. That is where
	 * notifyDataSetChanged then runs.
	 */
	private MyUIHandler mHandler = new MyUIHandler();
	private MyThreadHander mMyThreadHandler;

	private static final int MSG_NOTIFY_DATESET_CHANGED = 2001;
	private static final int MSG_UPDATE_DOWNLOAD_INFO = 3001;

	protected ListView mListview;
	/**
	 * Row model for every position; getCount, getItem and every callback index into this list
	 * directly.
	 */
	protected ArrayList<RankAppInfo> mAppInfos = new ArrayList<RankAppInfo>();

	/**
	 * No ListView is kept here, so updateView does nothing and rows refresh only through
	 * notifyDataSetChanged.
	 */
	public BaseAppListAdapter(Context ctx) {
		init(ctx);
	}

	/**
	 * infos must not be null because its size is read first. No MSG_UPDATE_DOWNLOAD_INFO is
	 * queued, so size strings and progress stay empty until onResume, updateAppInfo or
	 * appendMoreAppInfo runs.
	 */
	public BaseAppListAdapter(Context ctx, ListView view,
			List<AppItemInfo> infos) {

		Log.d(TAG, "BaseAppListAdapter, infos.size = " + infos.size());

		init(ctx);
		mListview = view;
		mAppInfos.addAll(itemInfo2RankAppInfo(infos));
	}

	/**
	 * Hook called with the row index after the detail screen is started; only logs here.
	 */
	public void detailClickStatistics(int index) {
		Log.d(TAG, "detailClickStatistics");
	}

	/**
	 * Hook called with the row index after a download is queued; only logs here.
	 */
	public void downloadClickStatistics(int index) {
		Log.d(TAG, "downloadClickStatistics");
	}

	public BaseAppListAdapter(Context ctx, List<AppItemInfo> infos) {

		Log.d(TAG, "BaseAppListAdapter, infos.size = " + infos.size());

		init(ctx);
		mAppInfos.addAll(itemInfo2RankAppInfo(infos));
	}

	/**
	 * arg1 = 1 with arg2 = 0 makes initAppDownloadInfo start at index 0, so every row's size and
	 * progress are recomputed off the UI thread.
	 */
	public void onResume() {

		Log.d(TAG, "Adapter onresume, mRegistered = " + mRegistered);

		mMyThreadHandler
				.sendMessage(mMyThreadHandler.obtainMessage(
						MSG_UPDATE_DOWNLOAD_INFO, 1, 0));
	}

	private void registerEventListener() {
		if (!mRegistered) {

			mDownloadMgr.registerOnStateChangeListener(this);
			mDownloadMgr.registerOnProgressChangeListener(this);

			mRegistered = true;
		}
	}

	public void onPause() {
		Log.d(TAG, "Adapter onpause, mRegistered = " + mRegistered);

	}

	/**
	 * Unregisters the package receiver and the download listeners. The receiver reference is
	 * nulled so a second call does not unregister it twice.
	 */
	public void CustomerDestroy() {
		if (mPkgEventReceiver != null) {

			mContext.unregisterReceiver(mPkgEventReceiver);
			mPkgEventReceiver = null;
		}
		if (mRegistered) {

			mDownloadMgr.unRegisterOnStateChangeListener(this);
			mDownloadMgr.unRegisterOnProgressChangeListener(this);
			mRegistered = false;
		}
	}

	/**
	 * Static single-item conversion: rank is fixed at 1, and state and mPosition are left at their
	 * defaults. rankRate halves the score and truncates, so a score of 7 gives (int) 3.5 = 3. A
	 * null input returns null.
	 */
	public static RankAppInfo AppItemInfo2RankAppInfo(AppItemInfo appInfo) {

		RankAppInfo rankInfo = null;

		if (appInfo == null) {
			rankInfo = null;
		} else {
			rankInfo = new RankAppInfo();
			rankInfo.rank = 1;
			rankInfo.mIconUrl = appInfo.getIconUrl();
			rankInfo.appName = appInfo.getSname();
			rankInfo.rankRate = (int) (appInfo.getScore() / 2.0f);
			rankInfo.appInfoDes = appInfo.getDescription();
			rankInfo.apkDownloadUrl = appInfo.getDownloadurl();

			rankInfo.packageName = appInfo.getPackageName();
			rankInfo.versionCode = appInfo.getVersioncode();
			rankInfo.versionName = appInfo.getVersionname();

			rankInfo.mDownloadTimes = appInfo.mDownloadTimes;
			rankInfo.mCateName = appInfo.getCategoryShowName();
			rankInfo.mSize = appInfo.getSize();
			rankInfo.docid = appInfo.getDocid();
			rankInfo.mChannelId = appInfo.mChannelId;
			rankInfo.mTags = appInfo.mTags;

			rankInfo.appDetailDes = appInfo.getEditorComment();

			rankInfo.mRibbons = appInfo.mRibbons;
			rankInfo.mShortUrl = appInfo.mShortUrl;
			rankInfo.mCateTags = appInfo.mCateTags;
			rankInfo.mContentTags = appInfo.mContentTags;
			rankInfo.mRocket = appInfo.mRocket;
			rankInfo.mWeekDownload = appInfo.mWeekDownload;

			rankInfo.mHasStratgy = appInfo.mHasStrategy;
		}

		return rankInfo;
	}

	/**
	 * Asks AppStateManager for the state of this package and version; the result uses the same
	 * integer codes that buttons and callbacks switch on.
	 */
	private int getAppState(RankAppInfo rankAppInfo) {

		return AppStateManager
				.getInstance(mContext)
				.getState(rankAppInfo.packageName, rankAppInfo.versionCode);
	}

	/**
	 * Ranks count from 1 within each call, so a batch appended after 20 rows is still ranked 1, 2,
	 * 3 and so on. Each row's state is looked up through AppStateManager while it is converted.
	 */
	protected List<RankAppInfo> itemInfo2RankAppInfo(List<AppItemInfo> infos) {

		List<RankAppInfo> ret = new ArrayList<RankAppInfo>();
		int i = 0;

		for (AppItemInfo itemInfo : infos) {
			RankAppInfo rankAppInfo = new RankAppInfo();

			rankAppInfo.rank = ++i;
			rankAppInfo.mIconUrl = itemInfo.getIconUrl();
			rankAppInfo.appName = itemInfo.getSname();
			rankAppInfo.rankRate = (int) (itemInfo.getScore() / 2.0f);
			rankAppInfo.appInfoDes = itemInfo.getDescription();
			rankAppInfo.apkDownloadUrl = itemInfo.getDownloadurl();

			rankAppInfo.packageName = itemInfo.getPackageName();
			rankAppInfo.versionCode = itemInfo.getVersioncode();
			rankAppInfo.versionName = itemInfo.getVersionname();

			rankAppInfo.mDownloadTimes = itemInfo.mDownloadTimes;
			rankAppInfo.mCateName = itemInfo.getCategoryShowName();
			rankAppInfo.mSize = itemInfo.getSize();
			rankAppInfo.docid = itemInfo.getDocid();
			rankAppInfo.mChannelId = itemInfo.mChannelId;
			rankAppInfo.state = getAppState(rankAppInfo);
			rankAppInfo.mPosition = itemInfo.mPosition;
			rankAppInfo.mTags = itemInfo.mTags;

			rankAppInfo.appDetailDes = itemInfo.getEditorComment();

			rankAppInfo.mRibbons = itemInfo.mRibbons;
			rankAppInfo.mShortUrl = itemInfo.mShortUrl;
			rankAppInfo.mCateTags = itemInfo.mCateTags;
			rankAppInfo.mContentTags = itemInfo.mContentTags;
			rankAppInfo.mRocket = itemInfo.mRocket;
			rankAppInfo.mWeekDownload = itemInfo.mWeekDownload;

			rankAppInfo.mHasStratgy = itemInfo.mHasStrategy;

			ret.add(rankAppInfo);
		}

		return ret;

	}

	/**
	 * The old size goes in arg2 while arg1 is 0. initAppDownloadInfo only starts at oldsize when
	 * arg1 > 0, so here it rescans from index 0. notifyDataSetChanged runs at once to show the new
	 * rows, and the worker posts a second refresh when sizes and progress are ready.
	 */
	public void appendMoreAppInfo(List<AppItemInfo> infos) {
		int appInfosOldSize = mAppInfos.size();

		mAppInfos.addAll(itemInfo2RankAppInfo(infos));

		mMyThreadHandler
				.sendMessage(mMyThreadHandler.obtainMessage(
						MSG_UPDATE_DOWNLOAD_INFO, 0, appInfosOldSize));
		notifyDataSetChanged();
	}

	/**
	 * Replaces all rows, then queues a full rescan from index 0 and redraws right away with the
	 * raw data.
	 */
	public void updateAppInfo(List<AppItemInfo> infos) {
		mAppInfos.clear();
		mAppInfos.addAll(itemInfo2RankAppInfo(infos));
		mMyThreadHandler
				.sendMessage(mMyThreadHandler.obtainMessage(
						MSG_UPDATE_DOWNLOAD_INFO, 1, 0));
		notifyDataSetChanged();
	}

	/**
	 * Fills mSizeString for each row from the start cursor onward, and copies id, file name and
	 * percent from any matching download. For example, expand = 1, oldsize = 20 and 25 rows
	 * touches indices 20 to 24; expand = 0 always starts at 0.
	 */
	private void initAppDownloadInfo(int expand, int oldsize) {
		DownloadMgr.Download download = null;
		RankAppInfo rankapp = null;
		int startcursor = 0;
		if (expand > 0) {
			startcursor = oldsize;
		}
		int appSize = mAppInfos.size();
		if (startcursor < appSize) {
			for (int i = startcursor; i < appSize; i++) {
				try {
					// The list can change on the main thread while this loop runs; an index that
					// no longer exists ends the pass instead of throwing on the worker thread.
					rankapp = mAppInfos.get(i);
				} catch (Exception e) {
					return;
				}
				if (rankapp == null) {
					continue;
				}
				rankapp.mSizeString = AppUtils.getSizeString(rankapp.mSize);

				download = getDownload(rankapp);

				if (download != null) {
					int state = rankapp.state;

					rankapp.mDownloadId = download.getId();
					rankapp.mDownloadFileName = download.getDownloadFileName();

					// The multiply is done in long before dividing, so the value truncates only
					// once: 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
					int percent = (int) ((download.getCurrentLength() * 100) / download
							.getFileLength());
					rankapp.mDownloadPercent = percent;

					// State 4 is the code that WAITING and PAUSE map to, so it gets the paused
					// prefix; any other state gets the downloading prefix.
					if (state == 4) {
						rankapp.mDownloadProgressString = mContext.getString(
								R.string.paused_prefix, percent + "%");
					} else {
						rankapp.mDownloadProgressString = mContext.getString(
								R.string.downloading_prefix, percent + "%");
					}
				}

			}
		}
	}

	/**
	 * Linear scan of all downloads. It returns the first one whose attached row info equals
	 * appInfo, skips downloads that carry no row info, and returns null when nothing matches.
	 */
	protected DownloadMgr.Download getDownload(RankAppInfo appInfo) {
		DownloadMgr.Download download = null;
		ArrayList<DownloadMgr.Download> downloadList = (ArrayList<DownloadMgr.Download>) mDownloadMgr
				.getAllDownloads();

		for (Iterator<DownloadMgr.Download> iterator = downloadList.iterator(); iterator
				.hasNext();) {
			download = iterator.next();

			if (download.mRankAppInfo == null) {
				continue;
			}
			if (download.mRankAppInfo.equals(appInfo)) {
				return download;
			}
		}

		download = null;
		return download;

	}

	/**
	 * Shared by all constructors. The thread must be started before getLooper, because getLooper
	 * waits for the looper that start creates.
	 */
	private void init(Context ctx) {

		mContext = ctx;

		mHanderThread.start();
		mMyThreadHandler = new MyThreadHander(mHanderThread.getLooper());

		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPacakgeManager = mContext.getPackageManager();
		mDownloadMgr = DownloadMgrImpl.getInstance(mContext);
		mDownloadMgr.registerOnStateChangeListener(this);
		// Registers directly before the package receiver is set up; registerEventListener below
		// only sets mRegistered, because its guard is still false at this point.
		mDownloadMgr.registerOnProgressChangeListener(this);
		// install/unstall event receiver
		mIntentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		mIntentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		// PACKAGE_ADDED and PACKAGE_REMOVED intents carry a package: data URI, so without this
		// scheme the filter would match none of them.
		mIntentFilter.addDataScheme("package");
		if (mPkgEventReceiver == null) {
			mPkgEventReceiver = new PackageReceiver();
			mContext.registerReceiver(mPkgEventReceiver, mIntentFilter);
		}

		registerEventListener();
	}

	@Override
	public int getCount() {
		return mAppInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; the adapter identifies rows by position throughout, never by id.
		return 0;
	}

	/**
	 * Attached to each inflated row as its tag by applyViewsToHolder, then read back by getView
	 * and updateView so findViewById runs only once per row view.
	 */
	protected static class ViewHolder {
		TextView mRankTv;
		ImageView mRankIcon;
		FontTextView mAppNameTv;
		TextView mDownloadInfoTv;
		DownloadItemButton mButton;
		TextView mSizeTv;
		ViewGroup mBodyView;
	}

	/**
	 * Runs on the async_load thread. The no-argument constructor would bind to the calling
	 * thread's looper instead.
	 */
	private class MyThreadHander extends Handler {

		public MyThreadHander(Looper looper) {
			super(looper);
		}

		public MyThreadHander() {

		}

		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "MyHandler-->handleMessage-->threadid = "
					+ Thread.currentThread().getId());
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_DOWNLOAD_INFO:
				int expand = msg.arg1;
				int oldsize = msg.arg2;
				initAppDownloadInfo(expand, oldsize);
				// notifyDataSetChanged must not run on this worker thread, so the refresh is
				// handed to the handler created on the constructing thread.
				mHandler.sendEmptyMessage(MSG_NOTIFY_DATESET_CHANGED);
				break;
			default:
				break;
			}
		}
	}

	protected void applyViewsToHolder(View convertView, ViewHolder mHolder) {

		mHolder.mRankTv = (TextView) convertView.findViewById(R.id.rank);
		mHolder.mRankIcon = (ImageView) convertView.findViewById(R.id.rank_icon);
		mHolder.mAppNameTv = (FontTextView) convertView.findViewById(R.id.name);
		mHolder.mDownloadInfoTv = (TextView) convertView
				.findViewById(R.id.download_times);
		mHolder.mButton = (DownloadItemButton) convertView
				.findViewById(R.id.button);
		mHolder.mSizeTv = (TextView) convertView.findViewById(R.id.size_tv);
		mHolder.mBodyView = (ViewGroup) convertView.findViewById(R.id.body);

		convertView.setTag(mHolder);

		
	}

	/**
	 * A null view or an empty string changes nothing, so a recycled row keeps its previous text
	 * and visibility when the new value is empty.
	 */
	protected void setTextView(TextView tv, String string) {

		if (tv == null || TextUtils.isEmpty(string)) {
			return;
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(string);
		}
	}

	/**
	 * Picks the largest bucket the count strictly exceeds and divides with integer division:
	 * 25,000 uses count_format_wan with 2, exactly 10,000 uses count_format_qian with 10, 150 uses
	 * count_format_bai with 1, and 100 uses count_format with 100.
	 */
	protected String getDownloadString(long downloadCount) {
		return (downloadCount > 10000) ? mContext.getResources().getString(
				R.string.count_format_wan, downloadCount / 10000)
				: (downloadCount > 1000) ? mContext.getResources().getString(
						R.string.count_format_qian, downloadCount / 1000)
						: (downloadCount > 100) ? mContext.getResources()
								.getString(R.string.count_format_bai,
										downloadCount / 100) : mContext
								.getResources().getString(
										R.string.count_format, downloadCount);
	}

	/**
	 * Redraws one row from its RankAppInfo; getView and updateView both call this. The button
	 * listener set here has no parent view, and getView replaces it right after with one that has.
	 */
	protected void buildItemView(int position, ViewHolder holder) {
		RankAppInfo appInfo = mAppInfos.get(position);

		if (appInfo == null || holder == null)
			return;


		holder.mButton.setState(appInfo.state);

		holder.mButton.setOnClickListener(new AppListButtonClickListener(
				position));

		setTextView(holder.mAppNameTv, appInfo.appName);

		// Depends on FontUtils.isUsingFont for this row's category name and the two app constants.
		// When it returns true, the size slot shows font_is_using in a separate colour instead of
		// the size.
		if (FontUtils.isUsingFont(appInfo.mCateName,
				GameCenterApp.EN_MD5, GameCenterApp.ZH_MD5)) {
			setTextView(holder.mSizeTv, mContext.getString(R.string.font_is_using));
			holder.mSizeTv.setTextColor(FontUtils.getIsUsingColor());
		} else {
			holder.mSizeTv.setTextColor(FontUtils.getFontSizeColor());
			setTextView(holder.mSizeTv, appInfo.mSizeString);
		}

		int percent = appInfo.mDownloadPercent;
		// Progress is pushed to the button only in states 1 and 4, the codes for DOWNLOADING and
		// for WAITING or PAUSE. The percent label below is added only in state 1.
		if (appInfo.state == 1
				|| appInfo.state == 4) {
			holder.mDownloadInfoTv.setVisibility(View.GONE);
			holder.mButton.setProgress(percent);

		}
		if (appInfo.state == 1) {
			holder.mButton.updateProgressText(percent + "%");
		}

		// The font URL is reassigned only when it changes, so the frequent redraws from progress
		// callbacks do not set it again on every tick.
		if (!TextUtils.isEmpty(appInfo.mIconUrl) && !appInfo.mIconUrl.equals(holder.mAppNameTv.getFontUrl())) {
			holder.mAppNameTv.setFontUrl(appInfo.mIconUrl);
		}
	}

	/**
	 * Standard holder reuse: a new row view is inflated only when convertView is null, otherwise
	 * the cached holder comes from its tag.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater
					.inflate(R.layout.font_list_item, parent, false);

			applyViewsToHolder(convertView, holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		
		
		buildItemView(position, holder);
		holder.mButton.setOnClickListener(new AppListButtonClickListener(
				position, convertView));
		// The click handler reads mAppInfos.get(fpos) at click time, so it acts on whatever row
		// sits at this position when tapped.
		final int fpos = position; 
		holder.mBodyView.setClickable(true);
		holder.mBodyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d(TAG, "list item clicked!");

				RankAppInfo appInfo = mAppInfos.get(fpos);
				// A row whose versionCode is -101 installs its downloaded file straight away
				// instead of opening the detail screen.
				if (appInfo.versionCode == -101) {
					PackageUtils.instance(mContext).installPackage(
							appInfo.mDownloadFileName, appInfo.packageName, 0);
				} else {

					Intent it = new Intent(mContext, FontDetailActivity.class);
					// The whole row goes to FontDetailActivity as a JSON string, and the download
					// id is narrowed to int for the extra.
					String detail = JSONParser.composeJSONObject(appInfo)
							.toString();
					Log.d(TAG, "detail: " + detail);

					it.putExtra("com.calvilor.gamecenter.GAME_INFO", detail);
					// used to query downloadInfo.
					it.putExtra("com.calvilor.gamecenter.DOWNLOAD_ID",
							(int) appInfo.mDownloadId);

					mContext.startActivity(it);
					detailClickStatistics(fpos);
				}

				return;

			}
		});

		return convertView;
	}

	/**
	 * Scans rows in order and updates only the first row whose download id matches, then redraws
	 * it with updateView. A row with no id yet and the same package adopts the download id when a
	 * DOWNLOADING state arrives, so a download started elsewhere links to its row here.
	 */
	@Override
	public void onStateChanged(long downloadId, DownloadMgr.Download download) {

		int count = 0;
		DownloadMgr.Download.DownloadState state = download.getState();
		// Uses an empty package name when the download carries no row info.
		String pkgName = download.mRankAppInfo == null ? "" : download.mRankAppInfo.packageName;
		Log.d(TAG, "onStateChanged, downloadId = " + downloadId + ", state = "
				+ state + getClass().getName());

		while (count < mAppInfos.size()) {
			RankAppInfo rankInfo = mAppInfos.get(count);
			if(state == DownloadMgr.Download.DownloadState.DOWNLOADING && rankInfo.mDownloadId == 0 && pkgName.equals(rankInfo.packageName)) {
				rankInfo.mDownloadId = download.getId();
			}
			if (rankInfo.mDownloadId != downloadId) {
				++count;
				continue;
			}

			if (state == DownloadMgr.Download.DownloadState.FINISH) {

				// The finished file path is stored so a later state-5 click can install it.
				rankInfo.mDownloadFileName = download
						.getDownloadFileName();

				boolean autoInstall = Store
						.getAutoInstallRemind(mContext);
				if(autoInstall){
					String path = download.getDownloadFileName();
					Log.d(TAG, "get download file path = " + path);
				}
			} else if (state == DownloadMgr.Download.DownloadState.CANCEL) {

				// A cancelled row is detached (id 0) so later callbacks for the old id no longer
				// match it.
				rankInfo.mDownloadPercent = 0;
				rankInfo.mDownloadId = 0;

			}

			// dlState2AppState may consult the package manager for CANCEL and FINISH, so the row
			// state can depend on what is installed as well as on the download.
			rankInfo.state = dlState2AppState(rankInfo.packageName, rankInfo.versionCode, state);

			// Pins the percent for end states: 0 and 5 show full, 3 and 6 show empty, and other
			// states keep the last reported percent.
			switch (rankInfo.state) {
			case 0:
			case 5:
				rankInfo.mDownloadPercent = 100;
				break;
			case 3:
			case 6:
				rankInfo.mDownloadPercent = 0;
				break;
			default:
				break;
			}

			int percent = rankInfo.mDownloadPercent;
			if (rankInfo.state == 4) {
				rankInfo.mDownloadProgressString = mContext.getString(
						R.string.paused_prefix, percent + "%");
			} else {
				rankInfo.mDownloadProgressString = mContext.getString(
						R.string.downloading_prefix, percent + "%");
			}

			mAppInfos.set(count, rankInfo);

			updateView(count, rankInfo);

			break;
		}
	}

	/**
	 * Returns null when the package manager has no such package, rather than throwing.
	 */
	private PackageInfo getPkgInstalledInfo(String pkg) {
		Log.d(TAG, "getPkgInstalledInfo, pkg = " + pkg);
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = mPacakgeManager.getPackageInfo(pkg, 0);
			return pkgInfo;
		} catch (PackageManager.NameNotFoundException e) {
			pkgInfo = null;
		}
		return pkgInfo;
	}

	/**
	 * Maps a download state to a row state. WAITING and PAUSE give 4, DOWNLOADING gives 1, FAILED
	 * gives 6, and any other state gives 3. For FINISH with row version 15, an installed version
	 * 15 or higher gives 0, while version 12 or nothing installed gives 5.
	 */
	private int dlState2AppState(String pkgname, int pkgversionCode, DownloadMgr.Download.DownloadState state) {
		int res = 3;
		switch (state) {
		
		case WAITING:
			res = 4;
			break;

		case DOWNLOADING:
			res = 1;
			break;

		case PAUSE:
			res = 4;
			break;

		case FAILED:
			res = 6;
			break;

		// CANCEL looks at what is installed: the same or a newer version gives 0, an older one
		// gives 2, and nothing installed gives 3.
		case CANCEL:
			// 有可能有老版存在
			PackageInfo info = getPkgInstalledInfo(pkgname);
			if(info != null) {
				if(info.versionCode >= pkgversionCode) {
					res = 0;
				} else {
					res = 2;
				}
			} else {
				res = 3;
			}
			break;
			
		case FINISH:

			PackageInfo pkginfo = getPkgInstalledInfo(pkgname);
			if (pkginfo != null) {
				if (pkginfo.versionCode >= pkgversionCode) {
					res = 0;
				} else {
					res = 5;
				}
			} else {
				res = 5;
			}
			break;

		default:
			break;

		}
		return res;
	}

	/**
	 * Unlike onStateChanged, this updates every row carrying the id, does not stop at the first,
	 * and does not redraw. It takes the state from AppStateManager rather than from the download
	 * state passed in.
	 */
	private void updateAppInfoState(long downloadId, DownloadMgr.Download.DownloadState state) {

		for (RankAppInfo rankInfo : mAppInfos) {
			if (rankInfo.mDownloadId != downloadId) {
				continue;
			} else {
				int state1 = rankInfo.state;
				
				rankInfo.state = AppStateManager.getInstance(mContext)
						.getState(rankInfo.packageName, rankInfo.versionCode);

				switch (rankInfo.state) {
				case 0:
				case 5:
					rankInfo.mDownloadPercent = 100;
					break;
				case 3:
				case 6:
					rankInfo.mDownloadPercent = 0;
					break;
				default:
					break;
				}

				int percent = rankInfo.mDownloadPercent;
				if (rankInfo.state == 4) {
					rankInfo.mDownloadProgressString = mContext.getString(
							R.string.paused_prefix, percent + "%");
				} else {
					rankInfo.mDownloadProgressString = mContext.getString(
							R.string.downloading_prefix, percent + "%");
				}
			}
		}
	}

	/**
	 * Updates only the first row whose id matches, and stops there whether or not the value
	 * changed.
	 */
	@Override
	public void onProgressChanged(long downloadId, int percentage) {

		Log.d(TAG, "onProgressChanged, downloadId = " + downloadId
				+ ",percentage = " + percentage + ", "
				+ this.getClass().getName());

		int count = 0;

		while (count < mAppInfos.size()) {

			RankAppInfo rankInfo = mAppInfos.get(count);

			if (rankInfo.mDownloadId != downloadId) {
				++count;
				continue;
			}
			// Skips the string rebuild and row redraw when the percentage repeats, so repeated
			// ticks cost only the scan.
			if (rankInfo.mDownloadPercent != percentage) {
				rankInfo.mDownloadPercent = percentage;
				if (rankInfo.state == 4) {
					rankInfo.mDownloadProgressString = mContext.getString(
							R.string.paused_prefix, percentage + "%");
				} else {
					rankInfo.mDownloadProgressString = mContext.getString(
							R.string.downloading_prefix, percentage + "%");
				}

				Log.d(TAG, "updatedPogressString:"
						+ rankInfo.mDownloadProgressString);
				mAppInfos.set(count, rankInfo);

				updateView(count, rankInfo);
			}
			break;

		}

	}

	/**
	 * Maps a list index to a visible child and rebuilds just that row. With itemIndex 12, first
	 * visible position 10 and 1 header, it reads child 12 - 10 + 1 = 3. Rows above the visible
	 * range are skipped, and rows below it give a null child and are skipped.
	 */
	public void updateView(int itemIndex, RankAppInfo appInfo) {
		if (mListview != null) {
			int visiblePosition = mListview.getFirstVisiblePosition();

			int headerCount = mListview.getHeaderViewsCount();
			Logger.d(TAG, "updateView, itemIndex = " + itemIndex + ", visiblePosition = " +  visiblePosition + " headerCount " + headerCount);
			if (itemIndex - visiblePosition >= 0) {
				View view = mListview.getChildAt(itemIndex - visiblePosition + headerCount);

				if (view != null) {
					ViewHolder holder = (ViewHolder) view.getTag();
					buildItemView(itemIndex, holder);
				}
			}
		}
	}

	public class ListItemClickListener implements View.OnClickListener {

		private RankAppInfo mAppInfo;

		public ListItemClickListener(RankAppInfo appInfo) {

			mAppInfo = appInfo;
		}

		@Override
		public void onClick(View arg0) {

		}
	}

	/**
	 * Keeps only the row index and looks the row up again on each use, so it always acts on the
	 * current data at that position. The parent view is set only by the two-argument constructor
	 * that getView uses.
	 */
	public class AppListButtonClickListener implements View.OnClickListener {

		private int mIndex;
		private View mParentView;
		private RankAppInfo mAppInfo;

		public AppListButtonClickListener(int index, View parentView) {
			mIndex = index;
			mParentView = parentView;
		}

		public AppListButtonClickListener(int index) {
			mIndex = index;
		}

		/**
		 * With the wifi-only setting on and no wifi, a dialog asks first. The negative button
		 * shows a toast and queues the download still limited by the setting. The positive button
		 * forces it, so the network limit is skipped.
		 */
		private void checkBeforeDownload() {
			mAppInfo = mAppInfos.get(mIndex);

			Log.d(TAG, "checkBeforeDownload");

			/**
			 * 判断是否 wifi only，如果是则要提示用户wifi下载
			 */
			if (Store.getWifiOnly(mContext)
					&& !AppUtils.isWifiAvailable(mContext)) {
				final CustomDialog dialog = new CustomDialog.Builder(mContext)
						.create();
				dialog.setTitle(R.string.prompt_title);
				dialog.setNegativeButton(
						mContext.getResources().getString(R.string.cancel),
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

				dialog.setPositiveButton(mContext.getResources().getString(
						R.string.resume), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						downloadGame(true);
					}
				});

				dialog.setMessage(R.string.mobiledata_download_promp);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} else {
				downloadGame(false);
			}
		}

		/**
		 * Does nothing but show a toast when no network is available. Otherwise it calls
		 * endInstallGame for the package, queues a request for the trimmed URL, and stores the
		 * returned id in the row so the state and progress callbacks can find it.
		 */
		private void downloadGame(boolean is3Gforce) {
			mAppInfo = mAppInfos.get(mIndex);

			if (AppUtils.isNetworkAvailable(mContext)) {

				PackageUtils.instance(mContext).endInstallGame(mAppInfo.packageName);

				Request req = new Request(Uri.parse(mAppInfo.apkDownloadUrl.trim()));
				// Network type 2 is applied only when the wifi-only setting is on and the user did
				// not choose to force the download from the dialog.
				if(Store.getWifiOnly(mContext) && !is3Gforce) {
					req.setAllowedNetworkTypes(2);
				}
				mAppInfo.mDownloadId = mDownloadMgr.enqueue(req, mAppInfo);

				downloadClickStatistics(mIndex);

			} else {
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.network_unavailable_for_download),
						Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * The button is disabled at the start to stop repeat taps while the action runs. It is
		 * enabled again at the end, or at the unzip early return, unless the state is 7, which
		 * leaves it disabled.
		 */
		@Override
		public void onClick(View v) {
			v.setEnabled(false);
			boolean enableAfterClieck = true;
			mAppInfo = mAppInfos.get(mIndex);

			// State 0 launches the package's launch intent if it has one; cleanCriticalAll runs
			// only after a launch.
			if (mAppInfo.state == 0) {
				// start the app directly.
				Intent intent = mPacakgeManager
						.getLaunchIntentForPackage(mAppInfo.packageName);
				if (intent != null) {
					mContext.startActivity(intent);
					PackageUtils.instance(mContext).cleanCriticalAll();
				}
			} else if (mAppInfo.state == 3 || mAppInfo.state == 2) {

				// The row is switched to state 1 and redrawn before the network checks, so the
				// button changes at once. If downloadGame finds no network, the row stays in state
				// 1 until a callback or a refresh changes it.
				mAppInfo.state = 1;

				Log.d(TAG, "update button state" + mAppInfo.state);
				updateView(mIndex, mAppInfo);
				/**
				 * 要身材判断wifi only，网络是否可用
				 */
				checkBeforeDownload();

			} else if (mAppInfo.state == 6) {

				// delete the old task and create new task.
				if (mAppInfo.mDownloadId != 0) {
					// Removes the old task before a new one is queued. The widget-cancel statistic
					// is sent only when the local database delete does not return -1.
					StatisticsUtils.downloadUserCancel(mContext, mAppInfo);
					mDownloadMgr.delete(mAppInfo.mDownloadId);
					if (LocalGameDBHelper.instance(mContext).deleteFolderGameByDownloadId(mAppInfo.mDownloadId) != -1) {
						StatisticsUtils.gameDownloadCancelFromWidget(mContext,
								mAppInfo.docid, mAppInfo.appName);
					}
				}
				mAppInfo.state = 1;
				/**
				 * 要身材判断wifi only，网络是否可用
				 */
				checkBeforeDownload();

			} else if (mAppInfo.state == 1) {
				if (mAppInfo.mDownloadId != 0) {
					// The pause is skipped while FontUtils reports this download as unzipping, and
					// the button is enabled again.
					if (FontUtils.isUnzippingFont(mContext, mAppInfo.mDownloadId, mAppInfo.mSize)) {
						v.setEnabled(enableAfterClieck);
						return;
					}
					mDownloadMgr.pause(mAppInfo.mDownloadId);
				}

			} else if (mAppInfo.state == 4) {
				if (mAppInfo.mDownloadId != 0) {
					// Resuming is refused with a toast while the wifi-only setting is on and wifi
					// is unavailable.
					if ((!AppUtils.isWifiAvailable(mContext))
							&& (Store.getWifiOnly(mContext))) {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.retry_in_wifi_only),
								Toast.LENGTH_LONG).show();
					} else {
						mDownloadMgr.resume(mAppInfo.mDownloadId);
					}
				}
			} else if (mAppInfo.state == 5) {

				// State 5 needs the file path, which onStateChanged on FINISH or
				// initAppDownloadInfo stores; without it the tap does nothing.
				if (!TextUtils.isEmpty(mAppInfo.mDownloadFileName)) {
					String path = mAppInfo.mDownloadFileName;

					if (mAppInfo.versionCode == -101) {
						PackageUtils.instance(mContext).installPackage(path, mAppInfo.packageName, 0);
					} else {
						Log.d(TAG, "get download file path = " + path);
						FontUtils.installPackage(mContext, 
								path, mAppInfo, true);
						// Redraws every row after the install call, not only this one.
						notifyDataSetChanged();
						
					}
				}
			} else if(mAppInfo.state == 7) {
				enableAfterClieck = false;
			}

			v.setEnabled(enableAfterClieck);
		}

		/**
		 * Sends the CHECK_DOWNLOAD broadcast, then flies a scaled copy of the row icon from the
		 * row's screen position. It needs mParentView, so it works only for listeners built with a
		 * parent view, and the icon must hold a BitmapDrawable for the cast to succeed.
		 */
		private void showDownloadAnimation() {
			Intent intent = new Intent();
			intent.setAction("com.calvilor.gamecenter.CHECK_DOWNLOAD");
			mContext.sendBroadcast(intent);

			int[] location = new int[2];
			int [] locationInParent = new int[2];
			mParentView.getLocationOnScreen(location);
			
			ImageView icon = (ImageView)mParentView.findViewById(R.id.rank_icon);
			icon.getLocationInWindow(locationInParent);
			
			Bitmap bmp = ((BitmapDrawable) icon.getDrawable()).getBitmap();

			Bitmap resultBmp = Bitmap.createScaledBitmap(bmp,
					icon.getWidth(), icon.getHeight(), false);
			ImageView img = new ImageView(mContext);
			img.setImageBitmap(resultBmp);
			int[] coordinate = new int[] {
					location[0] + locationInParent[0],
					location[1] + locationInParent[1] };
			setAnim(img, location);

		}
	}

	/**
	 * Created on the thread that builds the adapter, so the refresh it performs runs on that
	 * thread's looper.
	 */
	private class MyUIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_NOTIFY_DATESET_CHANGED:
				BaseAppListAdapter.this.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Mutable row model shared by the list, the click listeners and the download callbacks.
	 * equals(Object) compares package and versionCode, plus versionName when this side has one.
	 * hashCode uses only the package, so objects that are equal always hash alike.
	 */
	public static class RankAppInfo {
		public int rank;

		public String mIconUrl;
		public String appName;

		public boolean isOffical;
		public boolean isExclusive;

		public int state;
		public String appInfoDes;
		public String appDetailDes;
		public int rankRate;
		public String packageName;
		public int versionCode;
		public String versionName;
		public String apkDownloadUrl;
		public int appState;

		public long mDownloadTimes;
		public String downloadInfoDes;

		public int mSize;
		public String mSizeString;
		public String docid;
		public long mDownloadId;
		public String mDownloadFileName;

		public String mCateName;

		public UpdateInfo mUpdateInfo;
		public String mUpdateInfoStatus;
		public String mUpdateInfoIgnore;
		public long mChannelId;
		public int mPosition;
		public String mShortUrl;
		public String mTags;
		public String mContentTags;
		public String mCateTags;
		public long mWeekDownload;
		public int mRocket;
		public String mRibbons;
		public String mBrief;
		public boolean mHasStratgy;

		public int mDownloadPercent;
		public String mDownloadProgressString;

		public RankAppInfo() {
			isOffical = false;
			isExclusive = false;
			rankRate = 0;
			appState = 0;
		}

		/**
		 * Resets the fields to zero or empty strings and attaches a fresh, emptied UpdateInfo, so
		 * isEmpty returns true afterwards.
		 */
		public void setEmpty() {

			rank = 0;
			mIconUrl = "";
			appName = "";
			isOffical = false;
			isExclusive = false;
			state = 0;
			appInfoDes = "";
			appDetailDes = "";
			rankRate = 0;
			apkDownloadUrl = "";
			packageName = "";
			appState = 0;
			versionCode = 0;
			versionName = "";
			mDownloadTimes = 0;
			downloadInfoDes = "";
			mCateName = "";
			mSize = 0;
			docid = "";
			mDownloadId = 0;
			mUpdateInfo = new UpdateInfo();
			mUpdateInfo.setEmpty();
			mUpdateInfoStatus = "";
			mUpdateInfoIgnore = "";
			mChannelId = 0;
			mPosition = 0;
			mShortUrl = "";
			mTags = "";
			mDownloadPercent = 0;
		}

		/**
		 * True only when docid, app name and package name are all null or empty.
		 */
		public boolean isEmpty() {
			return TextUtils.isEmpty(docid) && TextUtils.isEmpty(appName)
					&& TextUtils.isEmpty(packageName);
		}

		/**
		 * Exactly the opposite of isGameApp, which only checks whether docid is non-empty.
		 */
		public boolean isGameCenterItSelf() {
			return !isGameApp();
		}

		public boolean isGameApp() {
			return !TextUtils.isEmpty(docid);
		}

		@Override
		public String toString() {
			return packageName + ":" + versionCode;
		}

		/**
		 * An overload, not an override: it matches on package name alone and is chosen only when
		 * the argument's static type is RankAppInfo. Collections and equals(Object) callers use
		 * the stricter version below.
		 */
		public boolean equals(RankAppInfo info) {
			if (info == this) {
				return true;
			} else if (info != null && packageName != null
					&& info.packageName != null) {
				return this.packageName.equals(info.packageName);
			} else {
				return false;
			}
		}

		@Override
		public boolean equals(Object other) {
			boolean ret = false;
			if (other != null) {
				if (other == this) {
					ret = true;
				} else {
					RankAppInfo otherInfo = (RankAppInfo) other;
					ret = (packageName.equals(otherInfo.packageName))
							&& (versionCode == otherInfo.versionCode);
					if (versionName != null) {
						ret = ret && versionName.equals(otherInfo.versionName);
					}
				}
			}
			return ret;
		}

		@Override
		public int hashCode() {
			return packageName.hashCode();
		}

		/**
		 * mScore / 2 is integer division, so 9 gives 4. A download count that fails to parse
		 * becomes 0, but a size that fails Integer.parseInt throws to the caller. A null input
		 * returns null.
		 */
		public static RankAppInfo GameDetailInfo2RankAppInfo(
				GameDetailInfo detailInfo) {

			RankAppInfo rankInfo = null;

			if (detailInfo == null) {
				rankInfo = null;
			} else {
				rankInfo = new RankAppInfo();
				rankInfo.rank = 1;
				rankInfo.mIconUrl = detailInfo.mIconUrl;
				rankInfo.appName = detailInfo.mSname;
				rankInfo.rankRate = detailInfo.mScore / 2;
				rankInfo.appInfoDes = detailInfo.mDescription;
				rankInfo.apkDownloadUrl = detailInfo.mDownloadUrl;

				rankInfo.packageName = detailInfo.mPackageName;
				rankInfo.versionCode = detailInfo.mVersionCode;
				rankInfo.versionName = detailInfo.mVersionName;
				rankInfo.mSize = Integer.parseInt(detailInfo.mSize);
				rankInfo.mChannelId = detailInfo.mChannelId;
				rankInfo.mHasStratgy = detailInfo.mHasStrategy;
				if(rankInfo.mChannelId == 0)
					Log.w(TAG, "detail channel id is 0!");
				
				try {
					rankInfo.mDownloadTimes = Long
							.valueOf(detailInfo.mDownloadTimes);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					rankInfo.mDownloadTimes = 0;
				}

				rankInfo.mCateName = detailInfo.mCateName;
				rankInfo.docid = detailInfo.mDocId;
				rankInfo.mTags = detailInfo.mTags;

			}

			return rankInfo;

		}

	}

	/**
	 * Registered in init for package add and remove. The package name is the scheme-specific part
	 * of the data URI, so "package:com.example" yields "com.example".
	 */
	class PackageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			final String action = intent.getAction();

			Logger.d(TAG, "receiver: " + action);

			if (Intent.ACTION_PACKAGE_ADDED.equals(action)
					|| Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				int pos = 0;
				final String packageName = intent.getData()
						.getSchemeSpecificPart();

				// Only the first row with that package is refreshed. AppStateManager is told about
				// the change before the state is read back, so getState reflects the install or
				// removal.
				for (RankAppInfo appInfo : mAppInfos) {
					if (packageName.equals(appInfo.packageName)) {
						AppStateManager am = AppStateManager
								.getInstance(mContext);
						am.appInstalledOrUninstalled(packageName);
						appInfo.state = am.getState(packageName,
								appInfo.versionCode);
						appInfo.mDownloadPercent = 0;
						updateView(pos, appInfo);
						return;
					}
					++pos;
				}
			}
		}

	}
	
	

	/**
	 * Holds the overlay made for the latest fly animation; each setAnim call replaces it with a
	 * new one.
	 */
	private ViewGroup anim_mask_layout; // 动画层

	/**
	 * @Description: 创建动画层
	 */
	private ViewGroup createAnimLayout() {
		// The cast requires mContext to be an Activity. Each call adds a new full-screen
		// transparent layer to the window's decor view, on top of the existing content.
		ViewGroup rootView = (ViewGroup) ((Activity) mContext).getWindow()
				.getDecorView();
		LinearLayout animLayout = new LinearLayout(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setId(Integer.MAX_VALUE);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}

	/**
	 * @Description: 将view添加到动画层，并设置相对位置为远点位置
	 *
	 */
	private View addViewToAnimLayout(final ViewGroup vg, final View view,
			int[] location) {

		// Places the view at the given screen coordinates by using them as left and top margins
		// inside the full-screen overlay.
		int x = location[0];
		int y = location[1];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		vg.addView(view);
		return view;
	}

	/**
	 * The move distances run from the start point to the coordinate saved by Store: start (100,
	 * 800) and end (600, 60) give endX 500 and endY -740. The set is built with false, so the X
	 * and Y moves and the scale keep their own linear interpolators, and the rotation comes from
	 * R.anim.rotate.
	 */
	private void setAnim(final View v, int[] start_location) {
		anim_mask_layout = null;
		anim_mask_layout = createAnimLayout();
		final View view = addViewToAnimLayout(anim_mask_layout, v,
				start_location);
		int[] end_location = Store.getManagerCoordinate(mContext);

		int endX = end_location[0] - start_location[0];
		int endY = end_location[1] - start_location[1];

		TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);
		translateAnimationX.setFillAfter(true);
		translateAnimationX.setDuration(500);

		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
		translateAnimationY.setInterpolator(new LinearInterpolator());
		translateAnimationY.setRepeatCount(0);
		translateAnimationX.setFillAfter(true);
		translateAnimationY.setDuration(500);

		AnimationSet set = new AnimationSet(false);
		
		int[] coordinate = new int[2];
		view.getLocationInWindow(coordinate);
		Animation rotateAnimation = AnimationUtils
				.loadAnimation(mContext, R.anim.rotate);

		// Shrinks the view to half size about its top-left corner over the same 500 ms as the
		// moves.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.5f, 1, 0.5f);
		scaleAnimation.setInterpolator(new LinearInterpolator());
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setDuration(500);

		set.addAnimation(rotateAnimation);
		set.addAnimation(scaleAnimation);
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		// With fill-after off for the set, the view does not stay at the end point; onAnimationEnd
		// hides it and removes it from the overlay.
		set.setFillAfter(false);
		view.startAnimation(set);
		set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
				if (v != null) {

					anim_mask_layout.removeView(v);
				}
			}
		});
	}

}
