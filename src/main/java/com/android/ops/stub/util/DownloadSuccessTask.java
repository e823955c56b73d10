/*
 * Records a finished download by setting download_success to 1 on the launcher business row whose
 * _id equals downloadId, then logs the id.
 */
package com.android.ops.stub.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import com.android.ops.stub.constants.LauncherConstant;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

/**
 * Updates download success.
 */
final class DownloadSuccessTask extends AsyncTask<Void, Void, Void> {
    final Context context;
    final long downloadId;

    DownloadSuccessTask(Context context, long downloadId) {
        this.context = context;
        this.downloadId = downloadId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final ContentValues values = new ContentValues();
        values.put("download_success", 1);
        context.getContentResolver().update(LauncherConstant
                .getLauncherContentUri(context, "business"),
                values, BaseColumns._ID + "=" + downloadId, null);
        Logger.v(BusinessUtil.TAG, "update download success id =" + downloadId);
        return null;
    }
}
