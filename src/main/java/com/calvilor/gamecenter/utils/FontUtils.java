/*
 * Static helpers for a font-changing app that replaces system font files on a rooted device and
 * handles the downloads and dialogs around that. Installing goes through copyFontFile: the source
 * is staged in GameCenterApp.TEMP_FILE, RootTools copies it over a path under /system/fonts with
 * up to three attempts, and a root shell sets mode 644. backupFontFiles keeps a one-time ".orig"
 * copy beside each replaceable font, and restore copies those back. Zip helpers split a downloaded
 * font archive into "-en.ttf" and "-zh.ttf" files. Dialog helpers send users without root to a
 * root tool, which is either launched if installed or downloaded through DownloadMgrImpl.
 */
package com.calvilor.gamecenter.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.Toast;

import com.calvilor.appdeliversdk.web.AppDeliveryManager;
import com.calvilor.font.DownloadingRootDialog;
import com.calvilor.font.InstallFactory;
import com.calvilor.font.InstallFont;
import com.calvilor.gamecenter.GameCenterApp;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter.RankAppInfo;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.downloads.Downloads;
import com.calvilor.gamecenter.downloads.Helpers;
import com.calvilor.gamecenter.downloads.Request;
import com.calvilor.gamecenter.model.RootInfo;
import com.alrorio.font.x.Installer;
import com.alrorio.fontcon.R;
import com.alrorio.fontcon.x.AppsListActivity;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;
import com.stericson.RootTools.execution.Shell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stateless utility class: every member is static, and the only shared state is the constant paths
 * and the files they point to.
 */
public class FontUtils {

    /**
     * Type codes for download directories; TYPE_EN is the value this class passes to
     * Helpers.getDownloadsDir when it builds cache paths for both the English and the Chinese
     * files.
     */
    public static final int TYPE_ZH = 2;
    public static final int TYPE_EN = 1;
    public static final int TYPE_BOTH = 4;

    /**
     * Placed in RankAppInfo.versionCode for the root tool and for ad downloads enqueued by
     * checkBeforeDownloadRoot.
     */
    public static final int DOWNLOAD_APP = -101;
    public static final int DEFAULT_FONT_CODE = -100;

    private static final String TAG = "FontUtils";

    public static final String SYSTEM_DIR = "/system/";

    public static final String FONT_DIR = "/system/fonts/";

    /**
     * The English system font; copyEnFontFile writes it last, and its result is what that method
     * returns.
     */
    public static final String EN_FONT_PATH = "/system/fonts/Roboto-Regular.ttf";

    /**
     * The fallback font used for Chinese glyphs; copyZhFontFile always writes it, and restore
     * copies its ".orig" backup to the caller's path.
     */
    public static final String FALLBACK_FONT_PATH = "/system/fonts/DroidSansFallback.ttf";
    public static final String FALLBACK_MX_FONT1_PATH = "/system/fonts/NanumGothic.ttf";
    public static final String EN_MX_FONT1_PATH = "/system/fonts/DroidSans.ttf";
    public static final String EN_MX_FONT2_PATH = "/system/fonts/RobotoCondensed-Regular.ttf";

    /**
     * Deleted through root before every copyFontFile install.
     */
    public static final String HIFONT_FILE = "/system/fonts/hifont.ttf";
    /**
     * Suffix for the in-place backups, e.g. /system/fonts/Roboto-Regular.ttf becomes
     * /system/fonts/Roboto-Regular.ttf.orig.
     */
    public static final String ORIG = ".orig";
    public static final String TEMP_FILE = Environment.getDataDirectory() + "/font.ttf";
    /**
     * Appended to the base name from getFontFileName, so "abc.zip" yields "abc-zh.ttf" and
     * "abc-en.ttf".
     */
    public static final String ZH_EXT = "-zh.ttf";
    public static final String EN_EXT = "-en.ttf";
    public static final String LENOVO_ZH_FONT = "/system/fonts/FangZhengLTH.ttf";

    public static final String ZH_TYPE = "zh";
    public static final String EN_TYPE = "en";
    public static final String BAK_TYPE = "bak";
    /**
     * Evaluated once, when the class loads, from the external storage directory at that moment.
     */
    public static final String BAK_DIR = Environment.getExternalStorageDirectory().getPath()
            + "/fontcon/downloads/";
    /**
     * Backup targets on external storage for the default English and fallback fonts, e.g. BAK_DIR
     * + "default-en.ttf".
     */
    public static final String EN_BAK_PATH = BAK_DIR + "default" + EN_EXT;
    public static final String FALLBACK_BAK_PATH = BAK_DIR + "default" + ZH_EXT;
    /**
     * Destination of the bundled "default.zip" asset; isDefaultFont compares a download's file
     * name against this exact string.
     */
    public static final String DEFAULT_BAK_FONT_PATH = BAK_DIR + "default.zip";
    public static final String DIY_DIR = Environment.getExternalStorageDirectory()
            .getAbsolutePath()
            + "/fonts";

    /**
     * The literal text "null", which checkBeforeDownloadRoot treats like an empty ad name.
     */
    private static final String NULL = "null";

    public static final float FONT_SCALE_SMALL = 0.85f;
    public static final float FONT_SCALE_NORMAL = 1.0f;
    public static final float FONT_SCALE_BIG = 1.15f;
    public static final float FONT_SCALE_SUPER_BIG = 1.3f;
    /**
     * Returned by getDefaultFontFileSize when no usable fallback backup is on disk.
     */
    public static final int DEFAULT_FONT_SIZE = 4629707;

    /**
     * 是否被备份
     */
    public static boolean isFontFilesBackuped(Context ctx) {
        // Reads the flag kept by Store instead of checking files; haveDefaultFont checks the disk.
        boolean haved = Store.isDefaultFontBackuped(ctx);
        return haved;
    }

    /**
     * Only the Chinese fallback backup is checked. A length of 50 bytes or less counts as missing,
     * so a 0-byte file left by a failed copy returns false.
     */
    public static boolean haveDefaultFont() {
        File file = new File(FALLBACK_BAK_PATH);
        if (file.exists() && file.length() > 50) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same 50-byte test as haveDefaultFont: a real backup of 1,200,000 bytes returns
     * 1200000, and a missing or tiny one returns DEFAULT_FONT_SIZE. The long length is cast to
     * int.
     */
    public static int getDefaultFontFileSize() {
        File file = new File(FALLBACK_BAK_PATH);
        if (file.exists() && file.length() > 50) {
            return (int) file.length();
        }
        return DEFAULT_FONT_SIZE;
    }

    /**
     * Returns true on every device.
     */
    public static boolean isNeedRootDevice() {
        return true;
    }

    public static boolean isMeizu() {
        return Build.BRAND.equals("Meizu");
    }

    /**
     * Queues two reboot commands on the root shell. If the first add throws, the catch tries only
     * the plain binary path.
     */
    public static void reboot() {
        try {
            RootTools.getShell(true).add(
                    new CommandCapture(0, "su -c reboot"));
            RootTools.getShell(true).add(
                    new CommandCapture(0, "/system/bin/reboot"));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                RootTools.getShell(true).add(
                        new CommandCapture(0, "/system/bin/reboot"));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Closes every shell RootTools has open; an IOException is only printed.
     */
    public static void closeShell() {
        try {
            RootTools.closeAllShells();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds <downloads dir for type>/<base name>-en.ttf, e.g. "/x/abc.zip" becomes
     * ".../abc-en.ttf".
     */
    public static String getEnTtfCacheFile(Context ctx, String path, int type) {
        File file = Helpers.getDownloadsDir(ctx, type);
        String fileName = getFontFileName(path) + EN_EXT;
        return file.getAbsolutePath() + File.separator + fileName;
    }

    /**
     * A path ending in lowercase ".ttf" is returned unchanged and taken as the font itself. Any
     * other path, e.g. "/x/abc.zip", is mapped to "<TYPE_EN downloads dir>/abc-en.ttf".
     */
    public static String getEnFontFilePath(Context ctx, String path) {
        if (!path.endsWith(".ttf")) {
            File file = Helpers.getDownloadsDir(ctx, TYPE_EN);
            String fileName = getFontFileName(path);
            path = file.getAbsolutePath() + File.separator + fileName
                    + EN_EXT;
        }
        return path;
    }
    
    /**
     * Accepts ".ttf" or ".TTF" unchanged. Other paths map into the same downloads directory as the
     * English file with the "-zh.ttf" suffix, e.g. "/x/abc.zip" becomes ".../abc-zh.ttf".
     */
    public static String getZhFontFilePath(Context ctx, String path) {
        if (!path.endsWith(".ttf") && !path.endsWith(".TTF")) {
            File file = Helpers.getDownloadsDir(ctx, TYPE_EN);
            String fileName = getFontFileName(path);
            path = file.getAbsolutePath() + File.separator + fileName
                    + ZH_EXT;
        }
        return path;
    }

    /**
     * Takes the text between the last separator and the last dot: "/a/b/font.zip" gives "font",
     * "font.zip" gives "font", "/a/font" gives "font", and null or "" gives null.
     */
    public static String getFontFileName(final String path) {
        String fileName = null;
        if (!TextUtils.isEmpty(path)) {
            int pos = path.lastIndexOf(File.separator);
            int pos1 = path.lastIndexOf(".");
            pos = (pos == -1) ? 0 : pos + 1;
            pos1 = (pos1 == -1) ? path.length() : pos1;
            fileName = path.substring(pos, pos1);
        }
        return fileName;
    }

    /**
     * Every call yields the same path, other.ttf in the app's external cache directory.
     */
    public static String getOtherTtfCacheFile(Context ctx, String path, int type) {
        return ctx.getExternalCacheDir().getAbsolutePath() + "/other.ttf";
    }

    /**
     * Copies both default system fonts to their external-storage backups. It returns true whatever
     * the copies report.
     */
    public static boolean backupDefaultFontFile() {
        copyDefaultFontFile(EN_FONT_PATH, EN_BAK_PATH);
        copyDefaultFontFile(FALLBACK_FONT_PATH, FALLBACK_BAK_PATH);
        return true;
    }

    /**
     * Reading from /system takes root, so the file is first copied with RootTools to
     * GameCenterApp.TEMP_FILE and then copied to des with ordinary Java I/O. The return value
     * reflects only the root copy.
     */
    public static boolean copyDefaultFontFile(String src, String des) {
        boolean isDefaultExist = false;
        RootTools.remount(SYSTEM_DIR, "rw");
        int count = 1;
        // 操作失败重复3次
        while (count < 4 && !isDefaultExist) {
            isDefaultExist = RootTools.copyFile(src, GameCenterApp.TEMP_FILE, true,
                    false);
            count++;
        }
        if (isDefaultExist) {
            try {
                // Mode 644 makes the root-owned temp copy world-readable, which the plain
                // FileInputStream in copy needs. commandWait gives the command up to 2 seconds.
                CommandCapture command = new CommandCapture(0,
                        "chmod 644  " + GameCenterApp.TEMP_FILE);
                Shell.startRootShell().add(command);
                commandWait(command);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // copy deletes its destination first, so copying the temp file onto itself would
            // delete the only copy.
            if (!des.equals(GameCenterApp.TEMP_FILE)) {
                try {
                    copy(GameCenterApp.TEMP_FILE, des);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isDefaultExist;
    }

    /**
     * When isMeizu is true, both alternate English fonts are overwritten. Otherwise only the first
     * one that exists is overwritten, checked in the order listed. The result reflects only the
     * Roboto copy.
     */
    public static boolean copyEnFontFile(String en) {
        if (isMeizu()) {
            copyFontFile(en, EN_MX_FONT1_PATH);
            copyFontFile(en, EN_MX_FONT2_PATH);
        } else {
            if (new File(EN_MX_FONT1_PATH).exists()) {
                copyFontFile(en, EN_MX_FONT1_PATH);
            } else if (new File(EN_MX_FONT2_PATH).exists()) {
                copyFontFile(en, EN_MX_FONT2_PATH);
            }
        }
        return copyFontFile(en, EN_FONT_PATH);
    }

    public static boolean copyZhFontFile(String zh) {
        // The alternate fallback font is written on isMeizu devices, or on any device that already
        // has that file. The returned result is from the main fallback copy.
        if (isMeizu() || new File(FALLBACK_MX_FONT1_PATH).exists()) {
            copyFontFile(zh, FALLBACK_MX_FONT1_PATH);
        }
        return copyFontFile(zh, FALLBACK_FONT_PATH);
    }

    /**
     * Keeps the first ".orig" copy of LENOVO_ZH_FONT and never overwrites it, then deletes the
     * font itself through root.
     */
    private static void backupLenovo() {
        File lenovo = new File(LENOVO_ZH_FONT);
        File lenovoOrig = new File(LENOVO_ZH_FONT + ORIG);
        if (lenovo.exists()) {
            if (!lenovoOrig.exists()) {
                RootTools.copyFile(LENOVO_ZH_FONT, LENOVO_ZH_FONT + ORIG,
                        true, false);
            }
            RootTools.deleteFileOrDirectory(LENOVO_ZH_FONT, true);
        }
    }

    /**
     * 恢复系统原始字体
     * 
     * @param path 将字体拷贝至该处作为return value
     */
    public static boolean restore(String path) {
        RootTools.remount(SYSTEM_DIR, "rw");
        restoreFile(EN_MX_FONT1_PATH);
        restoreFile(EN_MX_FONT2_PATH);
        restoreFile(EN_FONT_PATH);
        restoreFile(FALLBACK_MX_FONT1_PATH);
        restoreFile(FALLBACK_FONT_PATH);
        restoreFile(LENOVO_ZH_FONT);
        // Hands the caller a copy of the original fallback font; if no ".orig" exists, this copy
        // fails without any signal.
        RootTools.copyFile(FALLBACK_FONT_PATH + ORIG, path, true, false);
        try {
            // Mode 666 lets the app process read and overwrite the root-created copy at path.
            CommandCapture command = new CommandCapture(0,
                    "chmod 666  " + path);
            Shell.startRootShell().add(command);
            commandWait(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Must run before the first font install. A backup is never overwritten, so if it first runs
     * after an install, the ".orig" file holds the replaced font instead of the stock one.
     */
    public static void backupFontFiles() {
        RootTools.remount(SYSTEM_DIR, "rw");
        backupFile(EN_MX_FONT1_PATH);
        backupFile(EN_MX_FONT2_PATH);
        backupFile(EN_FONT_PATH);
        backupFile(FALLBACK_MX_FONT1_PATH);
        backupFile(FALLBACK_FONT_PATH);
        backupFile(LENOVO_ZH_FONT);
    }

    /**
     * Uses RootTools.exists to test for the backup and copies only when none is found, so the
     * first backup ever taken is kept.
     */
    private static void backupFile(String path) {
        String orig = path + ORIG;
        File file = new File(orig);
        if (!RootTools.exists(orig)) {
            RootTools.copyFile(path, orig, true, false);
        }
    }

    /**
     * Copies the backup back only when it exists, and leaves the backup in place for later
     * restores.
     */
    private static void restoreFile(String path) {
        String orig = path + ORIG;
        File file = new File(orig);
        if (RootTools.exists(orig)) {
            RootTools.copyFile(orig, path, true, false);
        }
    }

    /**
     * @param src 源字体文件
     * @param des 目标系统字体路径
     * @return 是否成功
     */
    public static boolean copyFontFile(String src, String des) {
        RootTools.remount(SYSTEM_DIR, "rw");
        boolean isCopied = false;
        boolean exist = new File(src).exists();
        if (exist) {
            String temp = GameCenterApp.TEMP_FILE;
            // If no temp path is set, the root copy reads straight from src.
            if (temp != null) {
                try {
                    copy(src, temp);
                    src = temp;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // HIFONT_FILE is removed before every install, whether or not the copy then succeeds.
            RootTools.deleteFileOrDirectory(HIFONT_FILE, true);
            int count = 1;
            // 操作失败重复3次
            while (count < 4 && !isCopied) {
                isCopied = RootTools.copyFile(src, des, true, false);
                count++;
            }
            if (isCopied) {
                try {
                    // 644 is rw-r--r--, so the replaced font stays owned by root but readable by
                    // all processes. The chmod runs only after a successful copy.
                    CommandCapture command = new CommandCapture(0,
                            "chmod 644  " + des);
                    Shell.startRootShell().add(command);
                    commandWait(command);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isCopied;
    }

    /**
     * Waits on the command's monitor for at most 2000 ms and returns immediately if the command is
     * already finished. After the timeout it returns even if the command is still running, and
     * callers do not check the result; an interrupt is only logged.
     */
    private static void commandWait(Command cmd) {
        synchronized (cmd) {
            try {
                if (!cmd.isFinished()) {
                    cmd.wait(2000);
                }
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Both files must be at least 50 bytes. A missing file has length 0, so it also fails: en at
     * 40 bytes returns false before zh is looked at.
     */
    public static boolean fileExist(String en, String zh) {
        File enFile = new File(en);
        if (enFile.length() < 50) {
            return false;
        }
        File zhFile = new File(zh);
        if (zhFile.length() < 50) {
            return false;
        }
        return true;
    }

    /**
     * Derives the "-en.ttf" and "-zh.ttf" targets from the archive path and extracts into them.
     */
    public static void unzip(Context context, String zipFile) throws IOException {
        String en = getEnFontFilePath(context, zipFile);
        String zh = getZhFontFilePath(context, zipFile);
        unzip(zipFile, en, zh);
    }

    /**
     * 解压对应字体到相应位置 "font-zh.ttf/fonts/font-en.ttf"该顺序无关
     */
    public static void unzip(String zipFile, String en, String zh) throws IOException {
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                String zipName = ze.getName();
                if (zipName.endsWith(".ttf")) {
                    if (zipName.contains("font-en")) {
                        unzipFile(en, zin);
                    } else if (zipName.contains("fonts")) {
                        unzipFile(zh, zin);
                    }
                }
            }
        } finally {
            zin.close();
        }
    }

    /**
     * Copies the current entry into the target file in 1 KB chunks until the entry ends, replacing
     * any earlier content, then closes the entry so getNextEntry can move on.
     */
    private static void unzipFile(String en, ZipInputStream zin) throws FileNotFoundException,
            IOException {
        FileOutputStream fout = new FileOutputStream(en, false);
        final int size = 1024;
        try {
            byte[] buffer = new byte[size];
            int c = 0;
            while ((c = zin.read(buffer, 0, size)) != -1) {
                fout.write(buffer, 0, c);
            }
            zin.closeEntry();
        } finally {
            fout.close();
        }
    }

    /**
     * An existing dst is deleted first, then bytes are streamed in 1 KB chunks until read returns
     * -1.
     */
    public static void copy(String src, String dst) throws IOException {
        File file = new File(dst);
        if (file.exists()) {
            file.delete();
        }
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Copies the bundled "default.zip" asset to DEFAULT_BAK_FONT_PATH. BAK_DIR must already exist,
     * or the FileNotFoundException is only printed.
     */
    public static void copyDefaultFontToSdcard(Context ctx) {
        try {
            InputStream in = ctx.getAssets().open("default.zip");
            OutputStream out = new FileOutputStream(DEFAULT_BAK_FONT_PATH);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs copyDefaultFontToSdcard to have run first. Entries are matched by exact name:
     * DroidSans.ttf goes to EN_BAK_PATH and DroidSansFallback.ttf to FALLBACK_BAK_PATH. All I/O
     * errors are printed or ignored.
     */
    public static void unzipDefaultFontToSdcard(Context ctx) {
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new FileInputStream(DEFAULT_BAK_FONT_PATH));
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                String zipName = ze.getName();
                if (zipName.equals("DroidSans.ttf")) {
                    unzipFile(EN_BAK_PATH, zin);
                } else if (zipName.equals("DroidSansFallback.ttf")) {
                    unzipFile(FALLBACK_BAK_PATH, zin);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Builds the dialog but does not show it; the caller adds buttons and calls show.
     */
    public static CustomDialog getDialog(Context ctx, int msg) {
        CustomDialog gameDetailDialog = new CustomDialog.Builder(ctx).create();
        gameDetailDialog.setTitle(R.string.dialog_title);
        gameDetailDialog.setMessage(msg);
        gameDetailDialog.setCanceledOnTouchOutside(false);
        return gameDetailDialog;
    }

    /**
     * Exact string comparison, so the same file reached by a different path string does not match.
     */
    public static boolean isDefaultFont(RankAppInfo info) {
        return DEFAULT_BAK_FONT_PATH.equals(info.mDownloadFileName);
    }

    /**
     * Records the click first. If Installer.isXInstalled reports true, the user chooses how to
     * apply the font; otherwise it is installed system-wide.
     */
    public static void installPackage(final Context context, final String path,
            final RankAppInfo appInfo, boolean isIgnore3G) {
        StatisticsUtils.gameDetailInstallBtnClicked(context, appInfo.appName, appInfo.docid);
        if (Installer.isXInstalled(context)) {
            showChooseInstalDialog(context, path, appInfo, isIgnore3G);
        } else {
            installPackage2(context, path, appInfo, isIgnore3G);
        }
    }

    private static void showChooseInstalDialog(final Context context, final String path,
            final RankAppInfo appInfo, final boolean isIgnore3G) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_install_title);
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Item 0 installs the font system-wide. Item 1 opens AppsListActivity with the
                // font name and path under "name_key" and "path_key". The order comes from
                // R.array.choose_install_way.
                if (0 == which) {
                    installPackage2(context, path, appInfo, isIgnore3G);
                    StatisticsUtils.setFontToSystem(context, appInfo.docid);
                } else if (1 == which) {
                    Intent intent = new Intent(context, AppsListActivity.class);
                    intent.putExtra("name_key", appInfo.appName);
                    intent.putExtra("path_key", path);
                    StatisticsUtils.setFontToApp(context, appInfo.docid);
                    context.startActivity(intent);
                }
            }
        };
        builder.setItems(R.array.choose_install_way, listener);
        builder.create().show();
    }

    /**
     * 通过安装器安装字体apk
     */
    public static void installPackage2(final Context context, final String path,
            final RankAppInfo appInfo, boolean isIgnore3G) {
        appInfo.mDownloadFileName = path;
        final InstallFont installer = InstallFactory.getInstaller(context);
        if (installer.preinstall(context, appInfo)) {
            installer.install(context, appInfo);
        }
    }

    /**
     * Linear scan of all downloads using RankAppInfo.equals; returns null when nothing matches.
     */
    public static DownloadMgr.Download getDownload(Context ctx, RankAppInfo appInfo) {
        List<DownloadMgr.Download> downloads = DownloadMgrImpl.getInstance(ctx).getAllDownloads();
        for (DownloadMgr.Download download : downloads) {
            if (download.mRankAppInfo != null && download.mRankAppInfo.equals(appInfo)) {
                return download;
            }
        }
        return null;
    }

    /**
     * Shows the delivery app list from AppDeliveryManager with false passed to showDeliveryApps.
     */
    public static void showInstallRootDialog(final Context context) {
        CustomDialog dialog = new CustomDialog.Builder(context).create();
        RootInfo info = Store.getRootTips(context);
        AppDeliveryManager app = AppDeliveryManager.getInstance(context);
        app.showDeliveryApps(false);
    }

    public static void showMeizuNoRootDialog(final Context context) {
        // Off the main thread the method posts itself to the UI thread and returns, which requires
        // context to be an Activity.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    showMeizuNoRootDialog(context);
                }
            });
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.meizu_root_dialog_title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setMessage(R.string.meizu_root_dialog_msg);
            builder.create().show();
        }

    }

    /**
     * An empty rootUrl means "not supported" whatever the type. With a rootUrl, type 0 means not
     * supported and type 2 means not sure. Type 1, or any other value, takes the final branch, but
     * only type 1 sets isSupportRoot.
     */
    public static void showNoRootDialog(final Context context, final int msgId) {
        final RootInfo info = Store.getRootTips(context);
        final boolean notRootUrl = TextUtils.isEmpty(info.rootUrl);
        final boolean isSupportRoot = !notRootUrl && info.type == 1;
        final boolean isNotSupportRoot = notRootUrl || info.type == 0;
        final boolean isNotSureRoot = !notRootUrl && info.type == 2;
        final int cancelBtnResId;
        final int okBtnResId;
        final int resId;
        if (isNotSupportRoot) {
            cancelBtnResId = R.string.no_support_root_cancel;
            okBtnResId = R.string.no_support_root_ok;
            resId = R.string.no_support_root_msg;
        }else if (isNotSureRoot) {
            cancelBtnResId = R.string.not_sure_root_cancel;
            okBtnResId = R.string.not_sure_root_ok;
            resId = R.string.not_sure_root_msg;
        } else {
            cancelBtnResId = R.string.no_support_root_cancel;
            okBtnResId = R.string.not_sure_root_ok;
            resId = R.string.support_root_msg;
        }
        // Off the main thread the call is posted again to the UI thread, where the root info is
        // read and classified again.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    showNoRootDialog(context, msgId);
                }
            });
        } else {
            CustomDialog dialog = new CustomDialog.Builder(context).create();
            // Its checked state is read only when info.adsText is non-empty.
            final CheckBox view = new CheckBox(context);
            dialog.setTitle(R.string.no_root_new_title);
            final boolean notSureFlag = isNotSureRoot;
            dialog.setNegativeButton(context.getResources().getString(cancelBtnResId),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Only the "not sure" case opens the delivery app list on cancel; the
                            // other cases just close the dialog.
                            if (notSureFlag) {
                                AppDeliveryManager app = AppDeliveryManager.getInstance(context);
                                app.showDeliveryApps(false);
                            }
                        }
                    });
            final boolean notSupportRootFlag = isNotSupportRoot;
            dialog.setPositiveButton(context.getResources().getString(okBtnResId),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            boolean downloadAd = false;
                            if (!TextUtils.isEmpty(info.adsText)) {
                                downloadAd = view.isChecked();
                            }
                            // Not supported opens the delivery list. Otherwise the first root
                            // tool's launch intent is tried, then the second, and only when
                            // neither is installed is a download started from info.rootUrl.
                            if(notSupportRootFlag){
                                AppDeliveryManager app = AppDeliveryManager.getInstance(context);
                                app.showDeliveryApps(false);
                            }else{
                                Intent it = getRoot1Intent(context);
                                if (it != null) {
                                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(it);
                                } else {
                                    it = getRoot2Intent(context);
                                    if (it != null) {
                                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(it);
                                    } else {
                                        if (TextUtils.isEmpty(info.rootUrl)) {
                                            AppDeliveryManager app = AppDeliveryManager.getInstance(context);
                                            app.showDeliveryApps(false);
                                        } else {
                                            checkBeforeDownloadRoot(context, info, downloadAd);
                                            StatisticsUtils.rootClicked(context, true);
                                        }
                                        
                                    }
                                }
                            }
                            
                        }
                    });
            String msg = context.getString(resId);
            // The resource message is set first. For a supported device with a non-empty
            // info.title, the title replaces it.
            dialog.setMessage(msg, false);
            if (isSupportRoot && !TextUtils.isEmpty(info.title)) {
                dialog.setMessage(info.title);
            }
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private static final String ROOT_URL = "http://files.example/approot/DingDongRoot_zitikong.apk";

    /**
     * Builds a RankAppInfo for the root tool, falling back to ROOT_URL when rootUrl is empty. If
     * Wi-Fi only is set and Wi-Fi is down, a dialog asks: cancel still enqueues but keeps the
     * Wi-Fi restriction, and resume forces any network.
     */
    protected static void checkBeforeDownloadRoot(final Context context, final RootInfo info,
            boolean downloadAds) {
        Log.d(TAG, "checkBeforeDownloadRoot ...");
        final RankAppInfo appInfo = new RankAppInfo();
        appInfo.apkDownloadUrl = (TextUtils.isEmpty(info.rootUrl)) ? ROOT_URL : info.rootUrl;
        appInfo.versionCode = DOWNLOAD_APP;
        appInfo.appName = "叮咚Root";
        appInfo.mSize = 4048822;
        appInfo.downloadInfoDes = "下载叮咚Root";
        if (Store.getWifiOnly(context) && !AppUtils.isWifiAvailable(context)) {
            CustomDialog mobileDataDialog = new CustomDialog.Builder(context)
                    .create();
            mobileDataDialog.setTitle(R.string.prompt_title);
            mobileDataDialog.setNegativeButton(context.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(context, R.string.wifi_continue_info,
                                    Toast.LENGTH_SHORT).show();
                            downloadGame(context, appInfo, false, true);
                        }
                    });
            mobileDataDialog.setPositiveButton(context.getResources().getString(R.string.resume),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            downloadGame(context, appInfo, true, true);
                        }
                    });
            mobileDataDialog.setMessage(R.string.mobiledata_download_promp);
            mobileDataDialog.setCanceledOnTouchOutside(false);
            mobileDataDialog.show();
        } else {
            downloadGame(context, appInfo, false, true);
            // Ads are fetched only on this direct path, not after the mobile-data dialog. The
            // lists are split on "  @  " and paired by index: urls "u1  @  u2" with names "a  @
            // null" gives "a" and the default label.
            if (downloadAds) {
                String[] urls = info.adsUrls.split("  @  ");
                String[] names = info.adsNames.split("  @  ");
                for (int i = 0; i < urls.length; i++) {
                    String url = urls[i];
                    String name = names[i];
                    if (TextUtils.isEmpty(name) || NULL.equals(name)) {
                        name = "推荐应用";
                    }
                    if (!TextUtils.isEmpty(url)) {
                        RankAppInfo ads = new RankAppInfo();
                        ads.apkDownloadUrl = url;
                        ads.versionCode = DOWNLOAD_APP;
                        ads.appName = name;
                        ads.downloadInfoDes = name;
                        downloadGame(context, ads, false);
                    }
                }
            }
        }
    }

    /**
     * Enqueues without the root progress dialog.
     */
    private static void downloadGame(Context context, RankAppInfo appInfo, boolean is3Gforce) {
        downloadGame(context, appInfo, is3Gforce, false);
    }

    /**
     * Does nothing but show a toast when there is no network. The Wi-Fi restriction applies only
     * when the setting is on and is3Gforce is false. Every enqueue, including ad downloads, shows
     * the same toast.
     */
    private static void downloadGame(Context context, RankAppInfo appInfo, boolean is3Gforce,
            boolean isRoot) {
        boolean isAvailable = AppUtils.isNetworkAvailable(context);
        if (isAvailable) {
            Request req = new Request(Uri.parse(appInfo.apkDownloadUrl));
            if (Store.getWifiOnly(context) && !is3Gforce) {
                // Wi-Fi only
                req.setAllowedNetworkTypes(2);
            }
            long id = DownloadMgrImpl.getInstance(context).enqueue(req, appInfo);
            if (isRoot) {
                showDownloadingRootDialog(context, id);
            }
            Toast.makeText(context, context.getResources().getString(R.string.download_root_tips),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources()
                    .getString(R.string.network_unavailable_for_download), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The dialog follows progress and state changes for download id through the manager singleton.
     */
    private static void showDownloadingRootDialog(Context context, long id) {
        DownloadingRootDialog dialog = new DownloadingRootDialog(context, id);
        DownloadMgrImpl mgr = DownloadMgrImpl.getInstance(context);
        mgr.registerOnProgressChangeListener(dialog);
        mgr.registerOnStateChangeListener(dialog);
        dialog.show();
    }

    /**
     * True when at least one activity accepts the intent under MATCH_DEFAULT_ONLY.
     */
    public static boolean isAvailable(Context ctx, Intent intent) {
        List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * 获取叮咚root intent
     */
    public static Intent getRoot1Intent(Context ctx) {
        return ctx.getPackageManager().getLaunchIntentForPackage("com.calvilor.easyroot");
    }

    /**
     * 获取叮咚root intent
     */
    public static Intent getRoot2Intent(Context ctx) {
        return ctx.getPackageManager().getLaunchIntentForPackage("com.baidu.easyroot");
    }

    /**
     * Quietly does nothing when the file is absent; the delete result is not checked.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes off the UI thread through an AsyncTask.
     */
    public static void deleteFontFiles(Context ctx, String path) {
        new DeleteFontFilesTask(ctx, path).execute();
    }

    static class DeleteFontFilesTask extends AsyncTask<Void, Void, Void> {

        Context context;
        String path;

        DeleteFontFilesTask(Context ctx, String path) {
            context = ctx;
            this.path = path;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File file = Helpers.getDownloadsDir(context, TYPE_EN);
            if (file != null) {
                String fileName = getFontFileName(path);
                String enttf = file.getAbsolutePath() + File.separator + fileName + EN_EXT;
                String zhttf = file.getAbsolutePath() + File.separator + fileName + ZH_EXT;
                deleteFile(path);
                deleteFile(enttf);
                deleteFile(zhttf);
            }
            return null;
        }

    }

    /**
     * Substring test against the md5 text: md5 "abc;def" with en "abc" and zh null gives true. It
     * returns false when md5 is null or when both names are null.
     */
    public static boolean isUsingFont(String md5, String en, String zh) {
        if ((en != null || zh != null) && md5 != null) {
            if (en == null) {
                return md5.contains(zh);
            } else if (zh == null) {
                return md5.contains(en);
            } else {
                return md5.contains(en) || md5.contains(zh);
            }
        }
        return false;
    }
    
    public static int getIsUsingColor() {
        return Color.BLACK;
    }
    
    public static int getFontSizeColor() {
        return Color.GRAY;
    }

    /**
     * type is a ";"-joined list of language codes: null, "", "en" and "en;" give true, while
     * "en;zh" reduces to "zh" and gives false.
     */
    public static boolean isOnlyHaveEn(String type) {
        return (type == null || type.replaceAll(EN_TYPE, "")
                .replaceAll(";", "").trim().length() == 0);
    }

    /**
     * ICS以上
     */
    public static boolean isIcs() {
        return Build.VERSION.SDK_INT >= 14;
    }

    /**
     * Creates the DIY_DIR folder on external storage, along with any missing parents.
     */
    public static void createCustomFolder() {
        File file = new File(DIY_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Looks up the "_data" file path of download downloadId in the downloads provider. It returns
     * true once that file exists with at least size bytes, e.g. size 1000 and a 1200-byte file
     * gives true.
     */
    public static boolean isUnzippingFont(Context context, long downloadId, int size) {
        Cursor download = context.getContentResolver().query(
                Downloads.Impl.CONTENT_URI,
                new String[] {
                    "_data"
                }, "_id=?",
                new String[] {
                    String.valueOf(downloadId)
                }, null);
        if (download != null && download.moveToFirst()) {
            String path = download.getString(0);
            if (!TextUtils.isEmpty(path)) {
                File apk = new File(path);
                if (apk.exists() && apk.length() >= size) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns fontcon/apps under external storage, creating it on first use.
     */
    public static File getAppPathDir(Activity activity) {
        File sdcardDir = Environment.getExternalStorageDirectory();
        File appPath = new File(sdcardDir, "fontcon/apps/");

        if (!appPath.exists()) {
            appPath.mkdirs();
        }
        return appPath;
    }

    /**
     * Button listener that only closes the dialog.
     */
    static final class DismissListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Holds the root info, the ad checkbox and the context for the positive button of a root
     * dialog.
     */
    static final class RootDialogListener implements DialogInterface.OnClickListener {
        final Context context;
        final RootInfo info;
        final CheckBox checkBox;

        RootDialogListener(RootInfo info, CheckBox checkbox, Context context) {
            this.info = info;
            this.checkBox = checkbox;
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            boolean downloadAd = false;
            if (!TextUtils.isEmpty(info.adsText)) {
                downloadAd = checkBox.isChecked();
                StatisticsUtils.rootDialogCheckbox(context, downloadAd);
            }
            Intent it = FontUtils.getRoot1Intent(context);
            if (it != null) {
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
                return;
            }
            it = FontUtils.getRoot2Intent(context);
            if (it != null) {
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
                return;
            }
            FontUtils.checkBeforeDownloadRoot(context, info, downloadAd);
            StatisticsUtils.rootClicked(context, true);
        }
    }
}
