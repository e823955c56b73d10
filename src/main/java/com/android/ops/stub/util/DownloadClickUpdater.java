/*
 * Records that a download was clicked by setting click_download to 1 on the launcher business row
 * whose _id equals downloadId, then logs the id. As a Runnable, it does the provider write on
 * whichever thread runs it.
 */
package com.android.ops.stub.util;

import android.content.ContentValues;
import android.content.Context;
import android.provider.BaseColumns;

import com.android.ops.stub.constants.LauncherConstant;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

/**
 * Updates download click.
 */
final class DownloadClickUpdater implements Runnable {
    final Context context;
    final long downloadId;

    DownloadClickUpdater(Context context, long downloadId) {
        this.context = context;
        this.downloadId = downloadId;
    }

    @Override
    public void run() {
        ContentValues values = new ContentValues();
        values.put("click_download", 1);
        context.getContentResolver().update(LauncherConstant
                .getLauncherContentUri(context, "business"),
                values, BaseColumns._ID + "=" + downloadId, null);
        Logger.v(BusinessUtil.TAG, "update download click id =" + downloadId);
    }
}
