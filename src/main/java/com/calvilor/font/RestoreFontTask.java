/*
 * Runs a font restore copy off the main thread and reports the outcome with dialogs. onPreExecute
 * shows a progress dialog, doInBackground hands the stored type to PackageUtils.copyFontFiles, and
 * onPostExecute closes the progress dialog, records a statistics event and then shows either a
 * reboot prompt or a failure notice. The dialog field is shared by these callbacks and
 * onCancelled, so the context must be able to host dialogs for the whole run.
 */
package com.calvilor.font;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.PackageUtils;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

public class RestoreFontTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Sent as the label "-100" in the statistics event recorded after every restore, whatever its
     * result.
     */
    public final static int RESTORE_TYPE = -100;

    public final static BaseAppListAdapter.RankAppInfo RESTORE = new BaseAppListAdapter.RankAppInfo();

    Context context;

    PackageUtils utils;

    /**
     * Passed unchanged to copyFontFiles; what each value selects is decided by PackageUtils.
     */
    int type;

    /**
     * Progress dialog created in onPreExecute and set to null once it is dismissed or cancelled.
     */
    Dialog dialog;

    /**
     * Package-private, so only classes in this package can create the task.
     */
    RestoreFontTask(Context context, PackageUtils fontUtils, int type) {
        this.context = context;
        this.utils = fontUtils;
        this.type = type;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs on a worker thread; the Boolean returned here reaches onPostExecute as result, with
        // true taken as a successful copy.
        return utils.copyFontFiles(type);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        CharSequence msg = context.getString(R.string.install_backup_font_message);
        // Indeterminate and not cancelable, so the user cannot close the progress dialog while the
        // copy runs.
        dialog = ProgressDialog.show(context, null, msg, true, false);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // The isShowing check skips a dialog that is already closed, and nulling it keeps it from
        // being dismissed twice.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        // Any exception from the statistics call or from building a dialog is printed and
        // swallowed, so this callback does not crash the UI thread.
        try {
            StatisticsUtils.fontInstalled(context, "恢复字体", String.valueOf(RESTORE_TYPE));
            // result is unboxed here; a null result would throw and be caught below.
            if (result) {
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
        dialog.cancel();
        dialog = null;
    }

    public void showCopyFontFailDialog() {
        CustomDialog dialog = new CustomDialog.Builder(context).create();

        try {
            // The message uses the font at the temp path when it loads; if createFromFile throws,
            // the dialog keeps its default typeface.
            Typeface tf = Typeface.createFromFile(utils.getTempFontPath());
            dialog.setFont(tf);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.setTitle(R.string.dialog_title);
        dialog.setMessage(R.string.copy_font_fail_tips);
        dialog.setPositiveButton(context.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void showRebootDialog() {
        CustomDialog dialog = new CustomDialog.Builder(context).create();

        try {
            Typeface tf = Typeface.createFromFile(utils.getTempFontPath());
            dialog.setFont(tf);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.setTitle(R.string.reboot_dialog_title);
        dialog.setMessage(R.string.restore_reboot_message);
        dialog.setNegativeButton(context.getResources().getString(R.string.cancel_btn_later),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialog.setPositiveButton(context.getResources().getString(R.string.reboot_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reboots only after the user picks this button; the other button just
                        // closes the dialog and leaves the reboot to the user.
                        FontUtils.reboot();
                    }
                });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
