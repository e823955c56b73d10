package com.calvilor.gamecenter.downloads;

import android.content.Context;
import android.os.Environment;

import com.calvilor.gamecenter.utils.Logger;

import java.io.File;

public class Helpers {
    private static final String TAG = "Helpers";

    /**
     * The download folder on external storage. FontUtils.BAK_DIR is the same folder: the backup font
     * default.zip unzips beside it to FontUtils.FALLBACK_BAK_PATH.
     */
    private static final String DOWNLOADS_DIR = "fontcon/downloads";

    /**
     * The folder downloads and unzipped fonts go to, created when missing; null when no external storage
     * is mounted or less than neededBytes are free there.
     */
    public static File getDownloadsDir(Context context, long neededBytes) {
        if (!isExternalMediaMounted()) {
            Logger.w(TAG, "external storage is not mounted");
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), DOWNLOADS_DIR);
        if (!(dir.isDirectory() || dir.mkdirs())) {
            return null;
        }
        if (dir.getUsableSpace() < neededBytes) {
            Logger.w(TAG, "not enough space in " + dir + " for " + neededBytes + " bytes");
            return null;
        }
        return dir;
    }

    public static boolean isExternalMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
