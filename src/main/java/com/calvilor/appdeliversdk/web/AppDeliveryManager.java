/*
 * Shows server-listed apps grouped by board in a dialog and tracks where each app stands between
 * not downloaded and installed. showDeliveryApps builds the dialog and adapter, starts a new
 * session and sends the board request. taskCompleted then sends one app request per board, tagging
 * each task id with the session and the board index, and rebuilds the list as the replies arrive.
 * Two receivers registered in the constructor keep downloads and installs moving after the dialog
 * is gone; they act only on apps DownloadUtil has a record for. Each row's label and each tap's
 * action come from getState, which combines the installed package, AppStateManager, DownloadUtil's
 * record and the DownloadManager status at that moment.
 */
package com.calvilor.appdeliversdk.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrorio.fontcon.DownloadReceiver;
import com.alrorio.fontcon.DownloadReceiver.DownloadStatus;
import com.calvilor.appdeliversdk.web.internal.util.AppInfo;
import com.calvilor.appdeliversdk.web.internal.util.AppStateManager;
import com.calvilor.appdeliversdk.web.internal.util.DownloadUtil;
import com.calvilor.appdeliversdk.web.internal.util.Logger;
import com.calvilor.appdeliversdk.web.internal.util.PackageUtils;
import com.calvilor.appdeliversdk.web.internal.util.ResourceUtil;
import com.calvilor.appdeliversdk.web.internal.util.StatisticUtil;
import com.calvilor.appdeliversdk.web.internal.util.Store;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The entry of the app-delivery SDK: shows the delivery apps (the tools recommended when a font needs root)
 * and gets them onto the phone.
 *
 * showDeliveryApps asks the server for the boards of apps (request 200) and each board's apps (request 201),
 * and lists them in a dialog, each with what a tap does: download it (DownloadUtil: the system DownloadManager,
 * the download kept in its table), install it once downloaded (PackageUtils), or open it once installed.
 * When a download completes the installer opens (if Store's auto-install is on); when the app is installed its
 * APK is removed (if Store's auto-delete is on). StatisticUtil reports each step with where the app was shown.
 * Resources are looked up by name (ResourceUtil), as the SDK has no R of its own.
 */
public class AppDeliveryManager implements TaskListener {
	private static final String TAG = "AppDeliveryManager";

	/**
	 * Request types passed to RequestFactory; taskCompleted tells the two kinds of reply apart by
	 * these values.
	 */
	private static final int REQ_BOARDS = 200;
	private static final int REQ_APPS = 201;
	/**
	 * Each board's app request asks for page 0 with this many apps, so a board never shows more
	 * than one page.
	 */
	private static final int PAGE_NUM = 12;
	/** A task id is the showing's number shifted by this, plus the board's index. */
	private static final int SESSION_SHIFT = 8;

	/**
	 * Row states from nothing to installed; getState tests them from the most advanced down, so
	 * the first match wins.
	 */
	private static final int STATE_NOT_DOWNLOADED = 0;
	private static final int STATE_DOWNLOADING = 1;
	private static final int STATE_DOWNLOADED = 2;
	private static final int STATE_INSTALLING = 3;
	private static final int STATE_INSTALLED = 4;

	private static AppDeliveryManager mInstance;

	private final Context mContext;
	/**
	 * Held weakly so the singleton does not keep a finished activity alive; each getInstance call
	 * replaces it.
	 */
	private WeakReference<Context> mUiContext;
	/**
	 * Bumped on each showing; the high bits of every task id carry it so replies to an earlier
	 * showing can be dropped.
	 */
	private int mSession;
	private Dialog mDialog;
	private TextView mMessageView;
	private DeliveryAdapter mAdapter;
	/**
	 * Boards in the server's order; an index into this list is the board index carried in the low
	 * bits of an app request's task id.
	 */
	private final List<BoardTabInfoList.BoardTabInfo> mBoards = new ArrayList<BoardTabInfoList.BoardTabInfo>();
	/**
	 * App lists keyed by board index, filled as replies come in, in whatever order they arrive.
	 */
	private final SparseArray<List<AppItemInfo>> mBoardApps = new SparseArray<List<AppItemInfo>>();
	/**
	 * The number of board app requests still unanswered in the current session; when it reaches 0,
	 * an empty list means nothing more is coming.
	 */
	private int mPendingBoards;

	/** A row of the list: a board's header (mApp null) or one of its apps. */
	private static class Entry {
		/**
		 * Board index and position within the board; download copies them, with the board id, into
		 * AppInfo for the statistics.
		 */
		int mBoardIndex;
		String mBoardName;
		long mBoardId;
		AppItemInfo mApp;
		int mAppPos;
	}

	/** The context is also the one the next showDeliveryApps shows its dialog on. */
	public static synchronized AppDeliveryManager getInstance(Context ctx) {
		// Built on the application context so the receivers it registers outlive any one activity;
		// later calls only replace the context used for the dialog.
		if (mInstance == null) {
			mInstance = new AppDeliveryManager(ctx.getApplicationContext());
		}
		mInstance.mUiContext = new WeakReference<Context>(ctx);
		return mInstance;
	}

	private AppDeliveryManager(Context ctx) {
		mContext = ctx;
		// Both receivers are registered on the application context so that they keep handling
		// downloads and installs while no dialog is showing.
		mContext.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		IntentFilter pkgFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: URI, so the filter needs this scheme to match them.
		pkgFilter.addDataScheme("package");
		mContext.registerReceiver(mPackageReceiver, pkgFilter);
	}

	/**
	 * Shows the delivery apps in a dialog on the context last given to getInstance (an activity).
	 */
	public void showDeliveryApps(boolean isPopAd) {
		// The weak reference may already be cleared, and a dialog needs an activity window, so a
		// missing, non-activity or finishing context ends the call.
		Context ui = mUiContext != null ? mUiContext.get() : null;
		if (!(ui instanceof Activity) || ((Activity) ui).isFinishing()) {
			Logger.w(TAG, "showDeliveryApps, no activity to show on: " + ui);
			return;
		}
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		// Layouts, views and strings are looked up by name through ResourceUtil on the activity's
		// context.
		View view = LayoutInflater.from(ui).inflate(ResourceUtil.getLayoutId(ui, "appdelivery_dialog"), null);
		ListView listView = (ListView) view.findViewById(ResourceUtil.getViewId(ui, "appdelivery_list"));
		mMessageView = (TextView) view.findViewById(ResourceUtil.getViewId(ui, "appdelivery_message"));
		mAdapter = new DeliveryAdapter(ui);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(mAdapter);
		// The loading text stays until the first board with apps arrives or the request is known
		// to have given nothing.
		showMessage("appdelivery_loading");

		mDialog = new AlertDialog.Builder(ui)
				.setTitle(ResourceUtil.getStringId(ui, "appdelivery_title"))
				.setView(view)
				.setNegativeButton(ResourceUtil.getStringId(ui, "appdelivery_close"), null)
				.create();
		// The identity check below keeps a dismissal of an earlier dialog from clearing the fields
		// of the dialog that replaced it.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// let go of the activity's views; later replies only fill the data
				if (mDialog == dialog) {
					mDialog = null;
					mAdapter = null;
					mMessageView = null;
				}
			}
		});
		mDialog.show();

		// Bumped after the dialog is up; e.g. session 3 sends the board request as task 3 << 8 =
		// 768, so board 2's app request later goes out as 770.
		mSession++;
		// Per-session data is reset so that boards from an earlier showing never mix into this
		// list.
		mBoards.clear();
		mBoardApps.clear();
		mPendingBoards = 0;
		Request request = RequestFactory.build(REQ_BOARDS);
		TransportOperator.getInstance(mContext).sendRequest(mContext, request, null, this,
				mSession << SESSION_SHIFT);
	}

	@Override
	public void taskCompleted(HttpTask task, Response resp) {
		int taskId = resp.getTaskId();
		// A reply whose high bits name another session is ignored; e.g. 770 >> 8 = 3 matches only
		// while mSession is 3.
		if ((taskId >> SESSION_SHIFT) != mSession) {
			Logger.d(TAG, "taskCompleted, a reply to an earlier showing: " + taskId);
			return;
		}
		ArrayList<Object> data = resp.get_data();
		Logger.d(TAG, "taskCompleted, type = " + resp.getRequestType() + ", task = " + taskId
				+ ", result = " + resp.getResult() + ", size = " + data.size());
		if (resp.getRequestType() == REQ_BOARDS) {
			// A board reply carries a BoardTabInfoList as its first element; an empty reply adds
			// no boards.
			if (!data.isEmpty()) {
				mBoards.addAll(((BoardTabInfoList) data.get(0)).mBoardTabInfos);
			}
			if (mBoards.isEmpty()) {
				// A result of 0 with no boards means the server had none to show; any other result
				// means the request failed.
				showMessage(resp.getResult() == 0 ? "appdelivery_empty" : "appdelivery_failed");
				return;
			}
			// Set before any app request goes out, so each reply's decrement counts down to 0 once
			// every board has answered.
			mPendingBoards = mBoards.size();
			for (int i = 0; i < mBoards.size(); i++) {
				Request request = RequestFactory.build(REQ_APPS);
				request.setPage(0);
				request.setPageNum(PAGE_NUM);
				request.addGetParameter("boardid", String.valueOf(mBoards.get(i).boardid));
				// The board index fills the low 8 bits, beside the session in the high bits.
				TransportOperator.getInstance(mContext).sendRequest(mContext, request, null, this,
						(mSession << SESSION_SHIFT) | i);
			}
		} else if (resp.getRequestType() == REQ_APPS) {
			// Masks off the session: 770 & 255 = 2, the third board.
			int boardIndex = taskId & ((1 << SESSION_SHIFT) - 1);
			// Decremented for every app reply of this session, including empty ones, so the
			// empty/failed message can still appear after the last one.
			mPendingBoards--;
			if (!data.isEmpty()) {
				mBoardApps.put(boardIndex, ((AppList) data.get(0)).mApps);
			}
			// The whole list is rebuilt from every board received so far, so rows follow the
			// server's board order whatever order replies arrive in.
			List<Entry> entries = buildEntries();
			// The adapter is null once the dialog has been dismissed; data is still stored but
			// nothing is drawn.
			if (mAdapter != null) {
				mAdapter.setEntries(entries);
			}
			// The message is hidden as soon as any app shows; empty or failed is shown only after
			// the last board answers, judged by that last reply's result.
			if (!entries.isEmpty()) {
				showMessage(null);
			} else if (mPendingBoards <= 0) {
				showMessage(resp.getResult() == 0 ? "appdelivery_empty" : "appdelivery_failed");
			}
		}
	}

	/** The boards in the server's order, each with a header and its apps; boards without apps are left out. */
	private List<Entry> buildEntries() {
		// A header entry keeps mApp null, which the adapter uses to pick the board layout and to
		// make the row unclickable.
		List<Entry> entries = new ArrayList<Entry>();
		for (int i = 0; i < mBoards.size(); i++) {
			List<AppItemInfo> apps = mBoardApps.get(i);
			if (apps == null || apps.isEmpty()) {
				continue;
			}
			BoardTabInfoList.BoardTabInfo board = mBoards.get(i);
			Entry header = new Entry();
			header.mBoardName = board.sname;
			entries.add(header);
			for (int pos = 0; pos < apps.size(); pos++) {
				Entry entry = new Entry();
				entry.mBoardIndex = i;
				entry.mBoardId = board.boardid;
				entry.mApp = apps.get(pos);
				entry.mAppPos = pos;
				entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * Does nothing once the dialog's views have been let go; a null name hides the message.
	 */
	private void showMessage(String name) {
		if (mMessageView == null) {
			return;
		}
		if (name == null) {
			mMessageView.setVisibility(View.GONE);
		} else {
			mMessageView.setText(ResourceUtil.getStringId(mContext, name));
			mMessageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checked from the most advanced state down: e.g. installed versionCode 30 against an offered
	 * 25 counts as installed, while installed 20 against 25 goes on to the install and download
	 * checks.
	 */
	private int getState(AppItemInfo app) {
		String pkg = app.getPackageName();
		PackageInfo installed = PackageUtils.getPkgInstalledInfo(mContext, pkg);
		if (installed != null && installed.versionCode >= app.getVersioncode()) {
			return STATE_INSTALLED;
		}
		if (AppStateManager.getInstance(mContext).isInstalling(pkg, app.getVersioncode())) {
			return STATE_INSTALLING;
		}
		AppInfo info = DownloadUtil.instance(mContext).getAppInfoByPkg(pkg);
		// A recorded download of an older version than the one offered counts as not downloaded,
		// so a tap fetches the new version.
		if (info == null || info.mVersionCode < app.getVersioncode()) {
			return STATE_NOT_DOWNLOADED;
		}
		DownloadStatus status = queryDownload(info.mDownloadId);
		if (status == null) {
			return STATE_NOT_DOWNLOADED;
		}
		switch (status.mStatus) {
		case DownloadManager.STATUS_SUCCESSFUL:
			// A successful download counts only while its file still exists; if the APK was
			// deleted the row offers the download again.
			return status.mPath != null && new File(status.mPath).isFile() ? STATE_DOWNLOADED
					: STATE_NOT_DOWNLOADED;
		// Queued, running and paused downloads all show as downloading; failed or unknown statuses
		// fall back to not downloaded.
		case DownloadManager.STATUS_PENDING:
		case DownloadManager.STATUS_RUNNING:
		case DownloadManager.STATUS_PAUSED:
			return STATE_DOWNLOADING;
		default:
			return STATE_NOT_DOWNLOADED;
		}
	}

	/**
	 * Maps a state to the row's action label, looked up by string name.
	 */
	private String getStateText(int state) {
		String name;
		switch (state) {
		case STATE_INSTALLED:
			name = "appdelivery_open";
			break;
		case STATE_INSTALLING:
			name = "appdelivery_installing";
			break;
		case STATE_DOWNLOADED:
			name = "appdelivery_install";
			break;
		case STATE_DOWNLOADING:
			name = "appdelivery_downloading";
			break;
		default:
			name = "appdelivery_download";
			break;
		}
		return mContext.getString(ResourceUtil.getStringId(mContext, name));
	}

	/**
	 * The state is worked out again at tap time, not taken from when the row was drawn, so a
	 * download or install that finished since then is seen.
	 */
	private void onAppClicked(Context ui, Entry entry) {
		AppItemInfo app = entry.mApp;
		int state = getState(app);
		Logger.d(TAG, "onAppClicked, " + app.getPackageName() + ", state = " + state);
		switch (state) {
		case STATE_INSTALLED:
			Intent launch = ui.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			if (launch != null) {
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ui.startActivity(launch);
			}
			break;
		case STATE_DOWNLOADED:
			// getState returned STATE_DOWNLOADED only after finding this record, so info is set;
			// the status is queried again to get the file path.
			AppInfo info = DownloadUtil.instance(mContext).getAppInfoByPkg(app.getPackageName());
			DownloadStatus status = queryDownload(info.mDownloadId);
			if (status != null) {
				PackageUtils.instance(mContext).installPackage(status.mPath, info.mPkg, info.mVersionCode);
			}
			break;
		case STATE_NOT_DOWNLOADED:
			download(ui, entry);
			break;
		// Downloading and installing only show a toast with the state's text.
		default:
			Toast.makeText(ui, getStateText(state), Toast.LENGTH_SHORT).show();
			break;
		}
		// Redraws the rows so each label reflects the new state right away.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Any earlier record for the package is dropped before the new download starts; a cancel is
	 * reported only when DownloadManager no longer knows that download.
	 */
	private void download(Context ui, Entry entry) {
		AppItemInfo app = entry.mApp;
		String pkg = app.getPackageName();
		DownloadUtil downloads = DownloadUtil.instance(mContext);
		AppInfo old = downloads.getAppInfoByPkg(pkg);
		if (old != null) {
			// an earlier download: failed, of an older version, or taken out of the system's downloads
			if (queryDownload(old.mDownloadId) == null) {
				StatisticUtil.getInstance(mContext).submitAppDownloadCancel(old);
			}
			downloads.removeDownload(pkg);
		}

		// Fills the record DownloadUtil keeps for this download: the statistics read the board
		// index as the view position, the app's place within the board, and the board id as the
		// activity id.
		AppInfo info = new AppInfo();
		info.mAppName = app.getSname();
		info.mPkg = pkg;
		info.mVersionCode = app.getVersioncode();
		info.mYiSourceId = app.getDocid();
		info.mViewType = StatisticUtil.VIEW_TYPE_TAB;
		info.mViewPos = entry.mBoardIndex;
		info.mAppPos = entry.mAppPos;
		info.mActivityId = String.valueOf(entry.mBoardId);
		String url = app.getDownloadurl();
		// An empty URL or a download DownloadUtil could not start shows a toast naming the app.
		if (TextUtils.isEmpty(url) || !downloads.downloadApp(info, url)) {
			Toast.makeText(ui, mContext.getString(ResourceUtil.getStringId(mContext, "appdelivery_download_failed"),
					app.getSname()), Toast.LENGTH_SHORT).show();
		}
	}

	/** The system DownloadManager's status and file of a download, or null when it has none. */
	private DownloadStatus queryDownload(long downloadId) {
		// Filters DownloadManager's table by one id, so at most the first match is used.
		List<DownloadStatus> found = DownloadReceiver.query(mContext, new DownloadManager.Query().setFilterById(downloadId));
		return found.isEmpty() ? null : found.get(0);
	}

	/** A delivery app's download ended: report it, and open the installer when it succeeded. */
	private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 stands for a missing id; only downloads DownloadUtil has a record for are
			// handled, so other apps' downloads are ignored below.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
			DownloadUtil downloads = DownloadUtil.instance(mContext);
			AppInfo info = downloads.getAppInfoByDownloadId(id);
			if (info == null) {
				return;
			}
			DownloadStatus status = queryDownload(id);
			Logger.d(TAG, "download of " + info.mPkg + " ended, status = "
					+ (status != null ? status.mStatus : "removed"));
			StatisticUtil statistic = StatisticUtil.getInstance(mContext);
			// A null status means DownloadManager has dropped the download, so a cancel is
			// reported and the record removed by id.
			if (status == null) {
				statistic.submitAppDownloadCancel(info);
				downloads.removeDownload(id);
			} else if (status.mStatus == DownloadManager.STATUS_SUCCESSFUL
					&& status.mPath != null && new File(status.mPath).isFile()) {
				// Success is reported first; the installer opens only when auto-install is on, and
				// because of the && startInstallApp is not even called when it is off.
				statistic.submitAppDownloadSuccess(info);
				PackageUtils packageUtils = PackageUtils.instance(mContext);
				if (Store.getAutoInstallRemind(mContext) && packageUtils.startInstallApp(info.mPkg)) {
					packageUtils.installPackage(status.mPath, info.mPkg, info.mVersionCode);
				}
			} else if (status.mStatus == DownloadManager.STATUS_FAILED) {
				// A failed download is reported with its status and its record removed; pending or
				// paused ones are left as they are.
				statistic.submitAppDownloadFail(info, status.mStatus);
				downloads.removeDownload(info.mPkg);
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/** A delivery app got installed: report it and remove its APK. */
	private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The installed package's name is the scheme-specific part of the package: URI.
			Uri data = intent.getData();
			String pkg = data != null ? data.getSchemeSpecificPart() : null;
			if (TextUtils.isEmpty(pkg)) {
				return;
			}
			DownloadUtil downloads = DownloadUtil.instance(mContext);
			AppInfo info = downloads.getAppInfoByPkg(pkg);
			// Only packages that DownloadUtil has a download record for are handled.
			if (info == null) {
				return;
			}
			Logger.d(TAG, "delivery app installed: " + pkg);
			StatisticUtil.getInstance(mContext).submitAppInstallSuccess(info);
			PackageUtils.instance(mContext).endInstallApp(pkg);
			// Without auto-delete the record is kept after install.
			if (Store.getAutoDeletePackage(mContext)) {
				downloads.removeDownload(pkg);
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Adapter and click listener in one object, reading the session's entries built by
	 * buildEntries.
	 */
	private class DeliveryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private final Context mUi;
		/**
		 * Replaced wholesale by setEntries, never edited in place.
		 */
		private List<Entry> mEntries = new ArrayList<Entry>();

		DeliveryAdapter(Context ui) {
			mUi = ui;
		}

		void setEntries(List<Entry> entries) {
			mEntries = entries;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mEntries.size();
		}

		@Override
		public Object getItem(int position) {
			return mEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types so that recycled rows passed to getView always come from the matching
			// layout.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// 0 for a board header, 1 for an app row; the value must stay below getViewTypeCount.
			return mEntries.get(position).mApp == null ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Headers cannot be tapped; onItemClick also checks mApp.
			return mEntries.get(position).mApp != null;
		}

		/**
		 * Each bind calls getState, so notifyDataSetChanged is enough to bring every label up to
		 * date.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Entry entry = mEntries.get(position);
			LayoutInflater inflater = LayoutInflater.from(mUi);
			if (entry.mApp == null) {
				if (convertView == null) {
					convertView = inflater.inflate(ResourceUtil.getLayoutId(mUi, "appdelivery_board"), parent, false);
				}
				TextView name = (TextView) convertView.findViewById(ResourceUtil.getViewId(mUi,
						"appdelivery_board_name"));
				name.setText(entry.mBoardName);
				return convertView;
			}
			if (convertView == null) {
				convertView = inflater.inflate(ResourceUtil.getLayoutId(mUi, "appdelivery_item"), parent, false);
			}
			AppItemInfo app = entry.mApp;
			((TextView) convertView.findViewById(ResourceUtil.getViewId(mUi, "appdelivery_name")))
					.setText(app.getSname());
			((TextView) convertView.findViewById(ResourceUtil.getViewId(mUi, "appdelivery_desc")))
					.setText(TextUtils.isEmpty(app.mBrief) ? app.getDescription() : app.mBrief);
			((TextView) convertView.findViewById(ResourceUtil.getViewId(mUi, "appdelivery_action")))
					.setText(getStateText(getState(app)));
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Entry entry = mEntries.get(position);
			if (entry.mApp != null) {
				onAppClicked(mUi, entry);
			}
		}
	}

	/**
	 * Left empty: the list is driven only by taskCompleted.
	 */
	@Override
	public void taskStarted(HttpTask task) {
	}

	@Override
	public void taskProgress(HttpTask task, Progress progress) {
	}

	@Override
	public void taskFailed(HttpTask task, Throwable ex) {
	}

	@Override
	public void taskCancelled(HttpTask task) {
	}

	@Override
	public String getListenName() {
		// The name this listener gives TransportOperator.
		return TAG;
	}
}
