package com.calvilor.font;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter.RankAppInfo;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.PackageUtils;
import com.alrorio.fontcon.R;
import com.stericson.RootTools.RootTools;

import java.io.File;

/**
 * Phones without a theme mechanism for fonts: with root, the font files are copied into
 * /system/fonts (the originals kept as *.orig) and the phone is rebooted; restoring copies the
 * originals back. Without root, the dialog that helps to get root is shown.
 */
public class NormalRootInstall implements InstallFont {

    private static final String TAG = "NormalRootInstall";

    private static final int RESULT_OK = 0;
    private static final int RESULT_NO_ROOT = 1;
    private static final int RESULT_NO_FONT = 2;

    /**
     * Checks root off the main thread (su may ask the user), then installs the font with
     * CopyFontTask, or, without a font, restores the original fonts with RestoreFontTask.
     */
    static class RootTask extends AsyncTask<Void, Void, Integer> {

        Context      context;
        PackageUtils utils;
        RankAppInfo  info;
        int          type;

        RootTask(Context ctx, RankAppInfo rankAppInfo) {
            context = ctx;
            info = rankAppInfo;
            utils = PackageUtils.instance(ctx);
            if (info != null) {
                utils.setFontData(info, info.mDownloadFileName, info.mSize, info.versionName);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (!isRootAccessGiven()) {
                return RESULT_NO_ROOT;
            }
            if (info == null) {
                return RESULT_OK;
            }
            int unzipResult = utils.unzipFontFile();
            if (unzipResult != 0) {
                Logger.w(TAG, "unzip " + info.mDownloadFileName + ": " + unzipResult);
                return RESULT_NO_FONT;
            }
            type = getFontType(info.mDownloadFileName, utils.getZhFontPath());
            return type < 0 ? RESULT_NO_FONT : RESULT_OK;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == RESULT_NO_ROOT) {
                showNoRootDialog(context);
            } else if (result == RESULT_NO_FONT) {
                Toast.makeText(context, R.string.copy_font_fail_tips, Toast.LENGTH_LONG).show();
            } else if (info == null) {
                new RestoreFontTask(context, utils, RestoreFontTask.RESTORE_TYPE).execute();
            } else {
                new CopyFontTask(context, utils, type) {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // 第一次安装时先把系统原来的字体备份到sd卡，作为“恢复默认字体”
                        if (!FontUtils.isFontFilesBackuped(context)) {
                            FontUtils.backupDefaultFontFile();
                        }
                        return super.doInBackground(params);
                    }
                }.execute();
            }
        }
    }

    @Override
    public boolean preinstall(Context context, RankAppInfo rankAppInfo) {
        if (rankAppInfo == null) {
            throw new IllegalArgumentException("RankAppInfo can not be null");
        }
        return true;
    }

    @Override
    public void install(Context context, RankAppInfo rankAppInfo) {
        new RootTask(context, rankAppInfo).execute();
    }

    @Override
    public void restore(Activity activity) {
        new RootTask(activity, null).execute();
    }

    /**
     * Which fonts the package brings, as PackageUtils.copyFontFiles takes it: TYPE_BOTH,
     * TYPE_EN or TYPE_ZH; -1 when it has none. A TTF stands for both.
     */
    static int getFontType(String path, String zhPath) {
        if (path.toLowerCase().endsWith(".ttf")) {
            return isFontFile(path) ? FontUtils.TYPE_BOTH : -1;
        }
        if (zhPath == null) {
            return -1;
        }
        // the English font lies beside the Chinese one, as PackageUtils.setFontData names them
        File enFile = new File(new File(zhPath).getParentFile(),
                FontUtils.getFontFileName(path) + FontUtils.EN_EXT);
        boolean haveZh = isFontFile(zhPath);
        boolean haveEn = isFontFile(enFile.getPath());
        if (haveZh && haveEn) {
            return FontUtils.TYPE_BOTH;
        } else if (haveEn) {
            return FontUtils.TYPE_EN;
        } else if (haveZh) {
            return FontUtils.TYPE_ZH;
        }
        return -1;
    }

    private static boolean isFontFile(String path) {
        return path != null && new File(path).length() >= 50;
    }

    /** Whether a root shell can be had (RootTools asks su for it). */
    static boolean isRootAccessGiven() {
        try {
            RootTools.getShell(true);
            return true;
        } catch (Exception e) {
            Logger.w(TAG, "no root access: " + e);
            return false;
        }
    }

    private static void showNoRootDialog(Context context) {
        if (FontUtils.isMeizu()) {
            FontUtils.showMeizuNoRootDialog(context);
        } else {
            FontUtils.showNoRootDialog(context, R.string.no_support_root_msg);
        }
    }
}
