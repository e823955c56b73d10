/*
 * Marks a pending launcher business item as shown and announces it. It queries the business
 * content URI for rows with item_type 6 and has_show 0. When one of them carries the target
 * package name, it sets has_show to 1 and broadcasts ACTION_UBC_HAS_SHOW with the strategy id and
 * package name. It runs on whatever thread executes it.
 */
package com.android.ops.stub.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.android.ops.stub.constants.LauncherConstant;

/**
 * Updates show status.
 */
final class ShowStatusUpdater implements Runnable {
    final Context context;
    final String packageName;
    final long id;
    final long strategyId;

    ShowStatusUpdater(Context context, String packageName, long id, long strategyId) {
        this.context = context;
        this.packageName = packageName;
        this.id = id;
        this.strategyId = strategyId;
    }

    @Override
    public void run() {
        Cursor cursor = null;
        try {
            final String[] projection = new String[]{
                    "business._id",
                    "package_name"
            };
            // Only unshown items of type 6 are fetched; the package name is matched in Java below
            // rather than in the selection.
            cursor = context.getContentResolver().query(
                    LauncherConstant.getLauncherContentUri(context, "business"),
                    projection,
                    "item_type=6" + " AND "
                            + "has_show" + "=0",
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                    // A null package_name column throws here; the exception is caught below and
                    // printed, and the scan stops.
                    if (packageName.equals(this.packageName)) {
                        final ContentValues values = new ContentValues();
                        values.put("has_show", 1);
                        // The row updated is the one whose _id equals the constructor's id, which
                        // is not necessarily the cursor row just matched.
                        context.getContentResolver().update(LauncherConstant
                                        .getLauncherContentUri(context, "business"), values,
                                "_id" + "='" + id + "'", null);

                        final Intent intent = new Intent();
                        intent.setAction(LauncherConstant.ACTION_UBC_HAS_SHOW);
                        intent.putExtra("strategy_id", strategyId);
                        intent.putExtra("package_name", packageName);
                        context.sendBroadcast(intent);
                        // Only the first matching row leads to an update and a broadcast.
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after a caught exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
