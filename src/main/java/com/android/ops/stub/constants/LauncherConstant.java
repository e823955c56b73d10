package com.android.ops.stub.constants;

import android.content.Context;
import android.net.Uri;

/**
 * Names shared with the launcher that hosts this plug-in.
 */
public class LauncherConstant {
    public static final String ACTION_UBC_HAS_SHOW = "com.android.ops.stub.action.UBC_HAS_SHOW";

    /** The launcher's provider table, e.g. "business": content://<launcher package>.settings/<table>. */
    public static Uri getLauncherContentUri(Context context, String table) {
        return Uri.parse("content://" + context.getPackageName() + ".settings/" + table);
    }
}
