/*
 * Shows a list of downloaded fonts, one row per Download, and keeps each row's button in step with
 * the download manager. Rows are bound in getDownloadItemView, which also records which row view
 * currently shows which download id. The progress and state callbacks from the shared
 * DownloadMgrImpl use that record to update a visible row's button directly instead of rebinding
 * the list. A long press opens a confirm dialog whose buttons call back into this adapter, and the
 * pressed position is kept in mDeleteIndex until the dialog answers. Every notifyDataSetChanged
 * refilters the list and refreshes the row count that getCount returns.
 */
package com.calvilor.gamecenter.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvilor.gamecenter.GameCenterApp;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter.RankAppInfo;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgr.Download;
import com.calvilor.gamecenter.downloads.DownloadMgr.Download.DownloadState;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.ui.FontDetailActivity;
import com.calvilor.gamecenter.ui.widget.DownloadListItemButton2;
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
import com.alrorio.fontcon.x.Common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class FontDownloadListAdapter extends
		BaseAdapter implements DownloadMgr.OnProgressChangeListener, DownloadMgr.OnStateChangeListener,
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	private final static String TAG = "DownloadManagementListAdapter";

	/**
	 * Backing list of downloads, filtered by removeDupAppItem so only entries with a RankAppInfo
	 * that is not the game center item itself remain.
	 */
	private ArrayList<Download> mDownloadedList;
	private Context mContext;
	/**
	 * mIdList, mViewList and mDownloadViewList are parallel: index i holds a download id and the
	 * row view last bound to it, so all three must be added to and removed from at the same index.
	 */
	private ArrayList<Long> mIdList;
	private ArrayList<View> mViewList, mDownloadViewList;

	/**
	 * Row count reported by getCount; it is only refreshed by listUpdated, so list changes must go
	 * through notifyDataSetChanged to be shown.
	 */
	private int mDownloadCount;

	/**
	 * Last percent reported per download id by onProgressChanged, consulted again when a
	 * downloading row is rebound.
	 */
	private TreeMap<Long, Integer> mDownloadPercentMap;

	/**
	 * Position whose long press opened the delete dialog; read by onClick when the dialog answers.
	 */
	private int mDeleteIndex;

	private boolean isLastShow = false;

	public FontDownloadListAdapter(Context context, ArrayList<Download> downloadedList) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDownloadedList = downloadedList;
		// Filtering and counting run before the tracking lists are created; neither step touches
		// those lists.
		removeDupAppItem();
		listUpdated();
		mViewList = new ArrayList<View>();
		mDownloadViewList = new ArrayList<View>();
		mIdList = new ArrayList<Long>();
		mDownloadPercentMap = new TreeMap<Long, Integer>();

		// Registering with the shared manager routes progress and state callbacks for downloads to
		// this adapter.
		DownloadMgrImpl.getInstance(mContext).registerOnProgressChangeListener(this);
		DownloadMgrImpl.getInstance(mContext).registerOnStateChangeListener(this);
	}

	/**
	 * Removes, in place, every entry whose RankAppInfo is null or reports isGameCenterItSelf();
	 * row binding relies on mRankAppInfo being set.
	 */
	private void removeDupAppItem() {
		if (mDownloadedList != null) {
			Iterator<Download> iter = mDownloadedList.iterator();
			while (iter.hasNext()) {
				Download tmp = iter.next();
				if (tmp.mRankAppInfo != null && !tmp.mRankAppInfo.isGameCenterItSelf()) {
					continue;
				}
				iter.remove();
			}
		}
	}

	/**
	 * Replaces the contents while keeping the same list object when one exists; a null list is
	 * ignored. notifyDataSetChanged then refilters and recounts.
	 */
	public void updateDownloadList(ArrayList<Download> list) {
		if (list != null) {
			if (mDownloadedList == null) {
				mDownloadedList = list;
			} else {
				mDownloadedList.clear();
				mDownloadedList.addAll(list);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Drops entries whose package name equals appPackage and, when the download manager still
	 * knows the download, records it as installed in the local database and removes lower versions
	 * stored there.
	 */
	public void moveInstalledPackage(String appPackage) {
		Logger.d(TAG, "moveInstalledPackage: " + appPackage);
		for (int i = 0; i < mDownloadedList.size(); i++) {
			Download download = mDownloadedList.get(i);
			if (download.mRankAppInfo.packageName.equals(appPackage)) {
				mDownloadedList.remove(i);

				Download dl = DownloadMgrImpl.getInstance(mContext).getDownloadInfo(download.mId);
				if (dl != null) {
					LocalGameDBHelper.instance(mContext).insert(download.mRankAppInfo, true);
					LocalGameDBHelper.instance(mContext).removeLowVersion(download.mRankAppInfo.packageName,
							download.mRankAppInfo.versionCode);
				}
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount() {
		return mDownloadCount;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Picks the stronger confirmation text when Common.isFontUsing reports the font as in use.
	 */
	private String getDeleteConfrimMessage(String name) {
		boolean isUsing = Common.isFontUsing(mContext, name);
		return isUsing ? mContext.getString(R.string.conform_delete_using, name) : mContext.getString(
				R.string.conform_delete, name);
	}

	/**
	 * Binds one row: button state from the download and app state, the name drawn in the font
	 * itself, a size or in-use label, and click handlers; it finally records convertView as the
	 * view for this download id.
	 */
	private View getDownloadItemView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.font_download_list_item, parent, false);
		}
		final Download download = mDownloadedList.get(position);
		DownloadState downloadStatus = download.getState();
		final RankAppInfo info = download.mRankAppInfo;
		// Copies the download id into the info so the click handler can pass it to the detail
		// screen.
		info.mDownloadId = download.mId;
		int state = AppStateManager.STATE_DOWNLOAD_SUCCESS;
		View body = convertView.findViewById(R.id.body);

		// versionCode -100 marks a backup font entry
		boolean isBackupFont = info.versionCode == -100;

		// Backup entries skip the app state lookup and cannot be deleted by long press.
		if (isBackupFont) {
			info.state = AppStateManager.STATE_DOWNLOAD_SUCCESS;
			body.setOnLongClickListener(null);
		} else {
			state = AppStateManager.getInstance(mContext).getState(download.mRankAppInfo.packageName,
					download.mRankAppInfo.versionCode);
			Logger.d(TAG, "state: " + state);
			Logger.d(TAG, "downloadStatus: " + downloadStatus);
			info.state = state;

			// The dialog's buttons and cancel call this adapter's onClick and onCancel;
			// mDeleteIndex tells onClick which row was pressed.
			body.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Logger.d(TAG, "btn_delete_apk onClick");

					CustomDialog dialog = new CustomDialog(mContext);
					dialog.setTitle(R.string.delete_dl_query_title);
					dialog.setNegativeButton(mContext.getResources().getString(R.string.common_cancel),
							FontDownloadListAdapter.this);
					dialog.setPositiveButton(mContext.getResources().getString(R.string.confirm),
							FontDownloadListAdapter.this);
					dialog.setMessage(getDeleteConfrimMessage(mDownloadedList.get(position).mRankAppInfo.appName));
					dialog.setOnCancelListener(FontDownloadListAdapter.this);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();

					mDeleteIndex = position;
					notifyDataSetChanged();
					return true;
				}
			});
		}

		Logger.d(TAG, "getDownloadItemView getView, position: " + position);

		body.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RankAppInfo appInfo = info;
				Log.d(TAG, "list item clicked!");
				// versionCode -101 marks a backup font that is ready to be installed
				if (appInfo.versionCode == -101) {
					PackageUtils.instance(mContext).installPackage(appInfo.mDownloadFileName, appInfo.packageName,
							0);
				} else {
					// Other entries open the detail screen with the info serialized as JSON and
					// the download id narrowed to int.
					Intent it = new Intent(mContext, FontDetailActivity.class);

					String detail = JSONParser.composeJSONObject(appInfo).toString();
					Log.d(TAG, appInfo.mDownloadId + " detail: " + detail);
					it.putExtra("com.calvilor.gamecenter.GAME_INFO", detail);
					it.putExtra("com.calvilor.gamecenter.DOWNLOAD_ID", (int) appInfo.mDownloadId);
					mContext.startActivity(it);
					StatisticsUtils.downloadClickDetail(mContext, mDownloadedList.get(position).mRankAppInfo.appName,
							mDownloadedList.get(position).mRankAppInfo.docid);
				}
			}
		});

		DownloadListItemButton2 alib = (DownloadListItemButton2) convertView.findViewById(R.id.button);
		alib.setDownload(download);

		double total = download.mFileLength;
		double current = download.mCurrentLength;
		// Percent rounded down, e.g. 512 of 2048 bytes gives floor(25.0) = 25.
		int percentage = (int) Math.floor(100.0 * current / total);

		// Button state is chosen in order: backup restore, installed and openable, then by
		// download state; a state matching no branch gets no explicit state here.
		if (isBackupFont) {
			alib.setState(DownloadListItemButton2.STATE_RESTORE);
		} else if (state == AppStateManager.STATE_INTALLED_OPEN) {
			alib.setState(DownloadListItemButton2.STATE_OPEN);
		} else if (DownloadState.DOWNLOADING == downloadStatus || DownloadState.WAITING == downloadStatus) {
			alib.setState(DownloadListItemButton2.STATE_DOWNLOAD);

			if (mDownloadPercentMap.containsKey(download.mId)) {
				alib.setProgress(mDownloadPercentMap.get(download.mId));
			}
			// The computed percentage is applied after the cached one, so it is the value left on
			// the button.
			alib.setProgress(percentage);
		} else if (DownloadState.PAUSE == downloadStatus) {
			alib.setState(DownloadListItemButton2.STATE_SUSPEND);
			alib.setProgress(percentage);
		} else if (DownloadState.FAILED == downloadStatus) {
			alib.setState(DownloadListItemButton2.STATE_FAILED);
		} else if (DownloadState.CANCEL == downloadStatus) {
			alib.setState(DownloadListItemButton2.STATE_SUSPEND);
		} else if (DownloadState.FINISH == downloadStatus) {
			alib.setState(DownloadListItemButton2.STATE_INSTALL);
		}

		if (download.mRankAppInfo != null) {
			FontTextView icon = (FontTextView) convertView.findViewById(R.id.name);
			if (download.mRankAppInfo.mIconUrl != null && !TextUtils.isEmpty(download.mRankAppInfo.mIconUrl)) {
				icon.setFontUrl(download.mRankAppInfo.mIconUrl);
			}
			icon.setText(download.mRankAppInfo.appName);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.size_tv);
		// Fonts reported as in use by FontUtils.isUsingFont show a label instead of the file size.
		if (FontUtils.isUsingFont(download.mRankAppInfo.mCateName, GameCenterApp.EN_MD5, GameCenterApp.ZH_MD5)) {
			tv.setText(R.string.font_is_using);
			tv.setTextColor(FontUtils.getIsUsingColor());
		} else {
			String sizeStr = AppUtils.formatBytes(download.mRankAppInfo.mSize, true);
			tv.setText(sizeStr);
			tv.setTextColor(FontUtils.getFontSizeColor());
		}

		// A recycled view may still be registered under another download id; that entry is dropped
		// before the view is registered again.
		int stale = mDownloadViewList.indexOf(convertView);
		if (stale != -1 && stale < mIdList.size() && mIdList.get(stale).longValue() != download.getId()) {
			mIdList.remove(stale);
			mViewList.remove(stale);
			mDownloadViewList.remove(stale);
		}
		// Each download id keeps at most one entry: an existing entry gets the new view at the
		// same index, otherwise a new entry is appended to all three lists.
		int index = mIdList.indexOf(download.getId());
		if (-1 != index) {
			mViewList.remove(index);
			mViewList.add(index, convertView);
			mDownloadViewList.remove(index);
			mDownloadViewList.add(index, convertView);
		} else {
			mIdList.add(download.getId());
			mViewList.add(convertView);
			mDownloadViewList.add(convertView);
		}

		return convertView;
	}

	public void removeUninstalledPackage(String appPackage) {
		LocalGameDBHelper.instance(mContext).deleteByPackageName(appPackage);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return generateView(position, convertView, parent);
	}

	protected LayoutInflater mLayoutInflater;

	private View generateView(int position, View convertView, ViewGroup parent) {
		return getDownloadItemView(position, convertView, parent);
	}

	/**
	 * Converts a location inside the given section type into a location in the adapter.
	 */
	public int getLocationInAdapter(int type, int typeLocation) {
		// Example: TYPE_IN_DOWNLOAD with typeLocation 0 gives 1; TYPE_IN_UPDATE with 3 downloads
		// and typeLocation 0 gives 3 + 1 + 0 + 1 = 5; any other type gives 0.
		int location = 0;
		switch (type) {
		case TYPE_IN_DOWNLOAD:
			location = typeLocation + 1;
			break;
		case TYPE_IN_UPDATE:
			if (mDownloadCount > 0) {
				location = (mDownloadedList != null ? mDownloadedList.size() : 0) + 1;
			}
			location += typeLocation + 1;
			break;
		default:
			break;
		}
		return location;
	}

	private final int TYPE_IN_DOWNLOAD = 1;
	private final int TYPE_IN_UPDATE = 2;

	/**
	 * Updates a bound row's progress directly, without rebinding, and caches the percent for later
	 * binds; ids without a registered row are ignored.
	 */
	@Override
	public void onProgressChanged(long id, int percent) {
		View v = null;
		if (mIdList.indexOf(id) >= 0 && mIdList.indexOf(id) <= mViewList.size()) {
			Logger.d(TAG, "onProgressChanged: " + id);
			Logger.d(TAG, "onProgressChanged: " + percent);
			v = mDownloadViewList.get(mIdList.indexOf(id));

			DownloadListItemButton2 dlb = (DownloadListItemButton2) v.findViewById(R.id.button);
			dlb.setProgress(percent);

			mDownloadPercentMap.put(id, percent);
		}
	}

	/**
	 * Stores the new state into the matching list entry and sets the row button from it; unlike
	 * binding, WAITING shows the suspend state here. Ids with no registered row or no matching
	 * list entry are ignored.
	 */
	@Override
	public void onStateChanged(long download_id, Download download) {
		if (mIdList.indexOf(download_id) >= 0 && mIdList.indexOf(download_id) <= mViewList.size()) {
			Logger.d(TAG, "onStateChanged: " + download_id);
			View v = null;
			v = mDownloadViewList.get(mIdList.indexOf(download_id));
			DownloadListItemButton2 alib = (DownloadListItemButton2) v.findViewById(R.id.button);

			DownloadState state = download.getState();
			int index = -1;
			for (int i = 0; i < mDownloadedList.size(); i++) {
				if (mDownloadedList.get(i).getId() == download_id) {
					index = i;
					break;
				}
			}
			if (index < 0) {
				return;
			}

			Download data = mDownloadedList.get(index);
			data.mState = state;

			Logger.d(TAG, "onStateChanged: " + state);

			if (DownloadState.WAITING == state) {
				alib.setState(DownloadListItemButton2.STATE_SUSPEND);
			} else if (DownloadState.DOWNLOADING == state) {
				alib.setState(DownloadListItemButton2.STATE_DOWNLOAD);
			} else if (DownloadState.PAUSE == state) {
				alib.setState(DownloadListItemButton2.STATE_SUSPEND);
			} else if (DownloadState.FAILED == state) {
				alib.setState(DownloadListItemButton2.STATE_FAILED);
			} else if (DownloadState.CANCEL == state) {
				alib.setState(DownloadListItemButton2.STATE_SUSPEND);
			} else if (DownloadState.FINISH == state) {
				// On FINISH with auto-install turned on, installation starts and the button shows
				// install only when startInstallGame returns true; with it off the button shows
				// install directly.
				if (download.mRankAppInfo != null) {
					alib.setDownload(download);
					if (Store.getAutoInstallRemind(mContext)) {
						if (PackageUtils.instance(mContext).startInstallGame(download.mRankAppInfo.packageName)) {

							StatisticsUtils.downloadedAutoInstall(mContext, download.mRankAppInfo.appName,
									download.mRankAppInfo.docid);
							PackageUtils.instance(mContext).installPackage(download.mDownloadFileName,
									download.mRankAppInfo.packageName, download.mRankAppInfo.versionCode);
							alib.setState(DownloadListItemButton2.STATE_INSTALL);
						}
					} else {
						alib.setState(DownloadListItemButton2.STATE_INSTALL);
					}
				}
			}
		}
	}

	/**
	 * Handles both dialog buttons: the dialog is always dismissed, but only the positive button
	 * (which == -1, DialogInterface.BUTTON_POSITIVE) deletes, and only while mDeleteIndex is in
	 * range of both the download list and the id list.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (mDownloadedList != null && mDownloadedList.size() > mDeleteIndex && mIdList != null
				&& mIdList.size() > mDeleteIndex) {
			if (-1 == which) {
				Logger.d(TAG, "delete download: " + mDownloadedList.get(mDeleteIndex).getId());
				Download download = mDownloadedList.get(mDeleteIndex);

				String path = download.mDownloadFileName;
				if (!TextUtils.isEmpty(path)) {
					// Font files go first, then the manager entry; the list and tracking entries
					// are removed afterwards so the row disappears on the refresh below.
					FontUtils.deleteFontFiles(mContext, path);
				}
				DownloadMgrImpl.getInstance(mContext).delete(download.getId());
				mDownloadedList.remove(mDeleteIndex);
				int index = mIdList.indexOf(download.getId());
				if (index != -1) {
					mIdList.remove(index);
					mViewList.remove(index);
					mDownloadViewList.remove(index);
				}
				Log.d(TAG,
						"my downloading count"
								+ DownloadMgrImpl.getInstance(mContext).getAllDownloads().size());
				// The stored download count is the number of downloads the manager still holds
				// after the delete.
				Store.setPackageDownloadCount(mContext,
						DownloadMgrImpl.getInstance(mContext).getAllDownloads().size());

				notifyDataSetChanged();

				StatisticsUtils.mgrClickDelete(mContext, download.mState, download.mRankAppInfo.appName,
						download.mRankAppInfo.docid);
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * A null list counts as zero rows.
	 */
	private void listUpdated() {
		mDownloadCount = mDownloadedList == null ? 0 : mDownloadedList.size();
	}

	/**
	 * Filtering and recounting before the base call keep getCount in step with the list on every
	 * refresh, including the calls made from within this adapter.
	 */
	@Override
	public void notifyDataSetChanged() {
		removeDupAppItem();
		listUpdated();
		super.notifyDataSetChanged();
	}
}
