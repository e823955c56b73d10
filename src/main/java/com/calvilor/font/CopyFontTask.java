/*
 * Copies font files in the background behind a modal progress dialog, then reports the outcome.
 * onPreExecute shows a non-cancelable spinner and warns with a toast when FontUtils says no backup
 * exists. doInBackground calls PackageUtils.copyFontFiles with the type given to the constructor.
 * onPostExecute closes the spinner; on success it records statistics, marks the backup and offers
 * a reboot, and on failure it shows an error dialog. The dialog field is shared only among
 * callbacks that run on the UI thread.
 */
package com.calvilor.font;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.PackageUtils;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;

public class CopyFontTask extends AsyncTask<Void, Void, Boolean> {
    public static final int RESTORE_TYPE = -100;
    /**
     * A sentinel compared by reference in onPostExecute. When getRankAppInfo returns this exact
     * object, no install statistic is sent.
     */
    public static final BaseAppListAdapter.RankAppInfo RESTORE = new BaseAppListAdapter.RankAppInfo();

    PackageUtils utils;
    Context context;

    /**
     * Holds the progress dialog from onPreExecute until onPostExecute dismisses it or onCancelled
     * cancels it.
     */
    Dialog dialog = null;

    /**
     * Passed unchanged to copyFontFiles.
     */
    int type;

    CopyFontTask(Context context, PackageUtils utils, int type){
        this.context = context;
        this.utils = utils;
        this.type = type;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs off the UI thread, so dialogs and toasts are handled only in the surrounding
        // callbacks.
        boolean result = utils.copyFontFiles(type);
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        String msg = context.getString(R.string.install_font_message);
        // Indeterminate and not cancelable, so the back key cannot close it. It stays up until the
        // task finishes or is cancelled.
        dialog = ProgressDialog.show(context, null, msg, true, false);

        // Runs before the copy starts. onPostExecute repeats the same check to decide whether to
        // record the backup.
        if(!FontUtils.isFontFilesBackuped(context)){
            Toast.makeText(context, R.string.backup_font_tips, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Clearing the field after dismissal makes a second close attempt a no-op.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
            dialog = null;
        }
        // Any exception from statistics or dialog creation is printed and swallowed, so the task
        // ends without further feedback.
        try {
            if(result){
                // statistics data
                BaseAppListAdapter.RankAppInfo info = utils.getRankAppInfo();
                // A null info, or the RESTORE sentinel itself, skips the statistics call.
                if(info != null && info != RESTORE ){
                    StatisticsUtils.fontInstalled(context,info.appName,info.docid);
                }
                // mark the default font as backed up
                if(!FontUtils.isFontFilesBackuped(context))
                    Store.setDefaultFontBackuped(context);
                // show reboot dialog
                showRebootDialog();
            } else {
                showCopyFontFailDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Closes the spinner shown in onPreExecute when the task is cancelled instead of
        // completing.
        dialog.cancel();
        dialog = null;
    }

	public void showCopyFontFailDialog(){   
		// This local dialog shadows the progress-dialog field, which stays untouched here.
		final CustomDialog dialog = new CustomDialog.Builder(context).create();
		dialog.setTitle(R.string.dialog_title);
		dialog.setMessage(R.string.copy_font_fail_tips);
		dialog.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The user must press the button to close the message.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
    
    public void showRebootDialog() {
    	final CustomDialog dialog = new CustomDialog.Builder(context).create();
    	try {
    		// Styles the dialog with the font at getZhFontPath. If loading fails, the error is
    		// printed and the dialog still shows in the default font.
    		Typeface typeFace = Typeface.createFromFile(utils.getZhFontPath());
			dialog.setFont(typeFace);
		} catch (Exception e) {
			e.printStackTrace();
		}

    	dialog.setTitle(R.string.reboot_dialog_title);
        dialog.setMessage(R.string.reboot_message);
        dialog.setNegativeButton(context.getResources().getString(R.string.cancel_btn_later), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
        });
        dialog.setPositiveButton(context.getResources().getString(R.string.reboot_now), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Dismisses first, then calls FontUtils.reboot.
                FontUtils.reboot();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
