/*
 * Shows a horizontal progress dialog for one download id and updates it from shared DownloadMgr
 * callbacks. When that download reaches FINISH, it launches the package installer on the
 * downloaded file. Cancel and dismiss both unregister this object from the shared DownloadMgrImpl
 * instance, so no events arrive after the dialog closes. The button only dismisses, which also
 * unregisters.
 */
package com.calvilor.font;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.alrorio.fontcon.R;

import java.io.File;

public class DownloadingRootDialog implements DownloadMgr.OnProgressChangeListener, DownloadMgr.OnStateChangeListener,
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	/**
	 * Filters callbacks, since the shared manager reports events for every download.
	 */
	long mDownloadId;
	ProgressDialog mDialog;
	Context mContext;
	DownloadMgrImpl mDownloadMgr;

	public DownloadingRootDialog(Context context, long downloadId) {
		mContext = context;
		mDownloadId = downloadId;
		mDownloadMgr = DownloadMgrImpl.getInstance(context);
		mDialog = new ProgressDialog(context);
		mDialog.setTitle(R.string.downloading_root_title);
		mDialog.setMessage(context.getString(R.string.downloading_root_msg));
		mDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.root_backgruond_btn), this);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(1);
		// A null format hides the "current/max" text under the bar.
		mDialog.setProgressNumberFormat(null);
		mDialog.setIndeterminate(false);
		mDialog.setCancelable(true);
		mDialog.setOnCancelListener(this);
		mDialog.setOnDismissListener(this);
	}

	@Override
	public void onProgressChanged(long downloadId, int progress) {
		if (downloadId == mDownloadId) {
			// Updates only when the event belongs to this dialog's download.
			mDialog.setProgress(progress);
		}
	}

	@Override
	public void onStateChanged(long downloadId, DownloadMgr.Download download) {
		DownloadMgr.Download.DownloadState state = download.getState();
		// Only the FINISH state of this download triggers installation. All other states are
		// ignored.
		if (downloadId == mDownloadId && state == DownloadMgr.Download.DownloadState.FINISH) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.setProgress(100);
				// Dismissing triggers onDismiss, which unregisters, so no further callbacks
				// follow.
				mDialog.dismiss();
			}
			// Called whether or not the dialog was still showing.
			installApp(download.getDownloadFileName());
		}
	}

	public void show() {
		if (mDialog != null && !mDialog.isShowing())
			mDialog.show();
	}

	private void installApp(String appPath) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets the activity start even when mContext is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The APK MIME type makes the system route the file URI to the package installer.
			intent.setDataAndType(Uri.fromFile(new File(appPath)), "application/vnd.android.package-archive");
			Log.d("install ROOT", "apk uri:" + Uri.fromFile(new File(appPath)));
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only closes the dialog. Nothing in this class stops the download itself.
		mDialog.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Unregistering in both onCancel and onDismiss covers every way the dialog can close.
		mDownloadMgr.unRegisterOnProgressChangeListener(this);
		mDownloadMgr.unRegisterOnStateChangeListener(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mDownloadMgr.unRegisterOnProgressChangeListener(this);
		mDownloadMgr.unRegisterOnStateChangeListener(this);
	}

}
