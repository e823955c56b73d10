/*
 * Starts APK downloads through the system DownloadManager into a folder on external storage, and
 * installs an APK when the system reports that its download finished in that same folder.
 * downloadAndInstallApp enqueues the request under a random file name. onReceive reads the
 * finished download back through query and uses the parent folder of its local file to tell these
 * downloads from any other. On success it reports the download by title and hands the file to the
 * package installer. The title given when the download is enqueued is the one read back and passed
 * on, so it links the request to its statistics and install prompt.
 */
package com.alrorio.fontcon;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.calvilor.gamecenter.downloads.Helpers;
import com.calvilor.gamecenter.utils.AdsStatisticUtil;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.PackageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Downloads of ad apps through the system DownloadManager into the app's folder (/sdcard/fontcon/apps, the
 * folder of FontUtils.getAppPathDir): downloadAndInstallApp starts one (the home board's "app" ad); on
 * DOWNLOAD_COMPLETE of an APK in that folder this receiver opens the installer for it.
 */
public class DownloadReceiver extends BroadcastReceiver {
    private static final String TAG = "DownloadReceiver";
    /**
     * Relative to the external storage root; getAppsDir joins the two, and File drops the trailing
     * slash, so the parent-folder comparison in onReceive still matches.
     */
    private static final String APPS_DIR = "fontcon/apps/";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /** What the system DownloadManager says about a download. */
    public static class DownloadStatus {
        public String mUri;
        public int mStatus;
        public String mPath;
        public String mTitle;
    }

    /** The system DownloadManager's downloads that the query selects. */
    public static List<DownloadStatus> query(Context context, DownloadManager.Query query) {
        // The list is returned empty, never null, when the manager gives no cursor or nothing
        // matches, so callers need only check isEmpty.
        List<DownloadStatus> result = new ArrayList<DownloadStatus>();
        DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = mgr.query(query);
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                DownloadStatus status = new DownloadStatus();
                status.mUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                status.mStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                // Only the path of the local file URI is kept, so onReceive can build a File from
                // it; a download with no local file keeps a null path.
                status.mPath = localUri != null ? Uri.parse(localUri).getPath() : null;
                status.mTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                result.add(status);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @SuppressLint("InlinedApi")
    public static void downloadAndInstallApp(Context context, String url, String title) {
        if (!Helpers.isExternalMediaMounted()) {
            Toast.makeText(context, R.string.sdcard_not_mounted, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(context, R.string.downloading_app_tips, Toast.LENGTH_LONG).show();
        File dir = getAppsDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A random UUID name keeps two downloads of the same URL or title from writing the same
        // file; onReceive checks the folder, not the name.
        File file = new File(dir, UUID.randomUUID() + ".apk");
        DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(context.getString(R.string.downloading_app_tips));
        request.setDestinationUri(Uri.fromFile(file));
        request.setMimeType(APK_MIME_TYPE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setTitle(title);
        request.setVisibleInDownloadsUi(true);
        // The id is only logged; onReceive finds the download again from the id carried by the
        // completion broadcast.
        long id = mgr.enqueue(request);
        Logger.d(TAG, "downloadAndInstallApp, id = " + id + ", url = " + url + ", file = " + file);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        // -1 is the fallback when the broadcast carries no id, and it means there is nothing to
        // do.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        if (id == -1L) {
            return;
        }
        List<DownloadStatus> found = query(context, new DownloadManager.Query().setFilterById(id));
        if (found.isEmpty()) {
            return;
        }
        // A filter by one id selects at most that one download, so the first row is the one.
        int status = found.get(0).mStatus;
        String title = found.get(0).mTitle;
        File file = found.get(0).mPath != null ? new File(found.get(0).mPath) : null;
        if (file == null || !getAppsDir().equals(file.getParentFile())) {
            // not an ad app of ours (e.g. the delivery apps' downloads)
            return;
        }
        Logger.d(TAG, "download " + id + " of " + title + " completed, status = " + status + ", file = " + file);
        // Failed downloads in the folder are logged above but neither counted nor installed.
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            return;
        }
        AdsStatisticUtil.getInstance(context).submitAppDownloadSuccess(title);
        PackageUtils.instance(context).installPackage(file.getPath(), title, 0);
    }

    private static File getAppsDir() {
        return new File(Environment.getExternalStorageDirectory(), APPS_DIR);
    }
}
