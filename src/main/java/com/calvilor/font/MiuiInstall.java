/*
 * Installs a downloaded font on MIUI by packing it into a theme archive and handing that archive
 * to the theme manager. install starts MiuiPackTask, which shows a loading dialog on the main
 * thread. In the background it unzips the font through PackageUtils and writes the archive with
 * generateMiuiTheme. Back on the main thread it asks for confirmation, applies the theme, or shows
 * an error toast. preinstall opens the theme manager for the default font and returns false
 * instead of packing, and restore only opens the theme manager once the user agrees.
 */
package com.calvilor.font;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter.RankAppInfo;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.PackageUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * MIUI: the font is packed as a MIUI theme (.mtz in /sdcard/MIUI/theme) and applied by the
 * theme manager, no root needed.
 */
public class MiuiInstall implements InstallFont {

    private static final String TAG = "MiuiInstall";

    /**
     * Used both as the package of the apply activity and to get a launch intent in
     * openThemeManager.
     */
    private static final String THEME_MANAGER = "com.android.thememanager";
    /** The theme manager's activity that applies a theme file (extra "theme_file_path"). */
    private static final String APPLY_THEME_ACTIVITY = "com.android.thememanager.ApplyThemeForScreenshot";
    /**
     * Relative to the external storage root; joined with it in the MiuiPackTask constructor.
     */
    private static final String THEME_DIR = "MIUI/theme";

    /**
     * Archive entry names: the Chinese font goes under the fallback name, and the English font
     * under both the regular and the bold names, so one file serves both weights.
     */
    private static final String ZH_FONT_ENTRY = "fonts/DroidSansFallback.ttf";
    private static final String EN_FONT_ENTRY = "fonts/Roboto-Regular.ttf";
    private static final String EN_BOLD_FONT_ENTRY = "fonts/Roboto-Bold.ttf";
    private static final String PREVIEW_ENTRY = "preview/preview_fonts_0.jpg";

    /**
     * Text size in pixels; the padding is added on every side of the preview text in writePreview.
     */
    private static final int PREVIEW_TEXT_SIZE = 32;
    private static final int PREVIEW_PADDING = 16;

    /**
     * Outcome of the background packing, turned into the apply step or a toast in onPostExecute.
     */
    enum ThemeResult {
        MISSING_DIR, //找不到主题文件目录
        GENERATE_ERROR, //制作主题的时候出错了
        SUCCESS //制作主题成功
    }

    /**
     * Fields are set in the constructor, read in doInBackground, and used again on the main thread
     * in onPostExecute; the dialog is only touched on the main thread.
     */
    static class MiuiPackTask extends AsyncTask<Void, Void, ThemeResult> {

        Context      context;
        PackageUtils utils;
        RankAppInfo  info;
        Dialog       dialog;
        File         themeFile;

        MiuiPackTask(Context ctx, RankAppInfo rankAppInfo) {
            utils = PackageUtils.instance(ctx);
            // The font data is given to utils here, before doInBackground calls unzipFontFile on
            // the same object.
            utils.setFontData(rankAppInfo,
                rankAppInfo.mDownloadFileName, rankAppInfo.mSize,
                rankAppInfo.versionName);
            context = ctx;
            info = rankAppInfo;
            dialog = FontUtils.getDialog(context, R.string.loading_data);
            // 主题管理器按文件缓存主题，轮换文件名才能让新字体生效
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The index is read once, when the task is built; for example, index 3 gives
            // fontcon_3.mtz, and a task with the same index overwrites that file.
            themeFile = new File(dir + File.separator + THEME_DIR,
                "fontcon_" + Store.getMiuiThemeIndex(ctx) + ".mtz");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected ThemeResult doInBackground(Void... params) {
            // An Integer, so a null result is possible; null and any nonzero code both count as
            // failure and are logged.
            Integer unzipResult = utils.unzipFontFile();
            if (unzipResult == null || unzipResult != 0) {
                Logger.w(TAG, "unzip " + info.mDownloadFileName + ": " + unzipResult);
                return ThemeResult.GENERATE_ERROR;
            }
            try {
                // An IOException while writing the archive is reported as GENERATE_ERROR rather
                // than thrown.
                return generateMiuiTheme(context, info, themeFile);
            } catch (IOException e) {
                Logger.e(TAG, "generate " + themeFile + ": " + e);
                return ThemeResult.GENERATE_ERROR;
            }
        }

        @Override
        protected void onPostExecute(ThemeResult result) {
            super.onPostExecute(result);
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                // Nulled after cancelling so a second callback cannot cancel it again.
                dialog = null;
            }
            if (result == ThemeResult.SUCCESS) {
                // With the confirmation setting on, applying waits for the user's OK; otherwise
                // the theme is applied right away.
                if (Store.isShowingMiuiConfirmDialog(context)) {
                    showInstallConfirmDialog(context, themeFile.getAbsolutePath());
                } else {
                    showInstallSuccessTips(context);
                    applyTheme(context, themeFile.getAbsolutePath());
                }
            } else if (result == ThemeResult.MISSING_DIR) {
                Toast.makeText(context, R.string.miui_themedir_missing, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.miui_theme_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean preinstall(Context context, RankAppInfo rankAppInfo) {
        if (rankAppInfo == null) {
            throw new IllegalArgumentException("RankAppInfo can not be null");
        }
        if (FontUtils.isDefaultFont(rankAppInfo)) {
            // 默认字体无需制作主题，在主题管理器中切换回默认主题
            Toast.makeText(context, R.string.miui_default_tips, Toast.LENGTH_LONG).show();
            openThemeManager(context);
            return false;
        }
        return true;
    }

    @Override
    public void install(Context context, RankAppInfo info) {
        // AsyncTask.execute must be called on the main thread, so install must be too.
        new MiuiPackTask(context, info).execute();
    }

    @Override
    public void restore(final Activity activity) {
        CustomDialog dialog = new CustomDialog.Builder(activity).create();
        dialog.setTitle(R.string.dialog_title);
        dialog.setMessage(R.string.miui_restore_message);
        dialog.setNegativeButton(activity.getResources().getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        dialog.setPositiveButton(activity.getResources().getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing is restored here; the theme manager is opened so the user can switch
                    // themes there.
                    openThemeManager(activity);
                    dialog.dismiss();
                }
            });
        dialog.show();
    }

    private static void showInstallSuccessTips(Context context) {
        Toast.makeText(context, R.string.miui_sucess_tips, Toast.LENGTH_LONG).show();
    }

    static void showInstallConfirmDialog(final Context context, final String themePath) {
        // A dialog needs an Activity; any other context skips confirmation and applies the theme
        // directly.
        if (!(context instanceof Activity)) {
            showInstallSuccessTips(context);
            applyTheme(context, themePath);
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle(R.string.dialog_title);
        View view = LayoutInflater.from(context).inflate(R.layout.checkbox_dialog_view, null);
        CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
        // Every change of the checkbox is written to Store; because the listener is attached
        // before setChecked(true), a change from unchecked to checked is stored as well.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Store.updateMiuiConfirmDialogStatus(context, isChecked);
            }
        });
        cb.setChecked(true);
        builder.setView(view);
        // Only the positive button applies the theme; dismissing the dialog any other way leaves
        // the archive unused.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                applyTheme(context, themePath);
                dialog.dismiss();
            }
        });
        ((TextView) view.findViewById(android.R.id.message)).setText(R.string.miui_confirm_message);
        CustomDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Applies the theme file through the theme manager; when that is not possible, opens the
     * theme manager, where the theme is in the local themes.
     */
    static void applyTheme(Context context, String themePath) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(THEME_MANAGER, APPLY_THEME_ACTIVITY));
            intent.putExtra("theme_file_path", themePath);
            intent.putExtra("api_called_from", context.getPackageName());
            // Needed because the context may not be an Activity, and starting an activity from
            // such a context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.w(TAG, "apply " + themePath + ": " + e);
            // Any failure to start the apply activity, such as the activity being absent, falls
            // back to opening the theme manager.
            openThemeManager(context);
        }
    }

    private static void openThemeManager(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(THEME_MANAGER);
        // Without a launchable theme manager, display settings are opened instead; a failure to
        // start either is only logged.
        if (intent == null) {
            intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.w(TAG, "open " + intent + ": " + e);
        }
    }

    /**
     * Copies one file into one new entry in 1 KB chunks; the input is closed in every case, while
     * zos stays open for the next entry.
     */
    private static void writeFileToZipEntry(String path, String entryName, ZipOutputStream zos)
        throws IOException {
        FileInputStream fis = new FileInputStream(path);
        try {
            zos.putNextEntry(new ZipEntry(entryName));
            byte[] all = new byte[1024];
            int len;
            // read returns -1 at the end of the file, which ends the loop.
            while ((len = fis.read(all)) > 0) {
                zos.write(all, 0, len);
            }
            zos.closeEntry();
        } finally {
            fis.close();
        }
    }

    private static boolean isFontFile(String path) {
        // A missing file has length 0, so it fails this 50-byte minimum just like a truncated one.
        return path != null && new File(path).length() >= 50;
    }

    private static ThemeResult generateMiuiTheme(Context context, RankAppInfo info, File themeFile)
        throws IOException {
        File parent = themeFile.getParentFile();
        // MISSING_DIR only when the directory is absent and cannot be created.
        if (!(parent.exists() || parent.mkdirs())) {
            return ThemeResult.MISSING_DIR;
        }
        String path = info.mDownloadFileName;
        // A plain .ttf always offers its Chinese font; other packages offer it only when
        // isOnlyHaveEn does not mark the versionName as English only.
        boolean isTtf = path.toLowerCase().endsWith(".ttf");
        String zhPath = FontUtils.getZhFontFilePath(context, path);
        String enPath = FontUtils.getEnFontFilePath(context, path);
        boolean haveZh = (isTtf || !FontUtils.isOnlyHaveEn(info.versionName)) && isFontFile(zhPath);
        boolean haveEn = isFontFile(enPath);
        // Checked before deleting, so an older archive at this path survives a package with no
        // usable font.
        if (!haveZh && !haveEn) {
            return ThemeResult.GENERATE_ERROR;
        }
        if (themeFile.exists()) {
            themeFile.delete();
        }

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(themeFile));
        try {
            zos.putNextEntry(new ZipEntry("description.xml"));
            // The writer wraps zos and is flushed but never closed, because closing it would close
            // the whole archive before the font entries.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(zos, "UTF-8"));
            // htmlEncode escapes characters such as & and < so the app name cannot break the XML;
            // a null name gives an empty title.
            String title = TextUtils.htmlEncode(info.appName == null ? "" : info.appName);
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<MIUI-Theme>\n");
            writer.write("    <title>" + title + "</title>\n");
            writer.write("    <designer>字体控</designer>\n");
            writer.write("    <author>FontCon</author>\n");
            writer.write("    <version>1.0</version>\n");
            // The uiVersion element is written only when the system property is non-empty.
            String uiVersion = InstallFactory.getSystemProperty("ro.miui.ui.version.code");
            if (!TextUtils.isEmpty(uiVersion)) {
                writer.write("    <uiVersion>" + TextUtils.htmlEncode(uiVersion.trim()) + "</uiVersion>\n");
            }
            writer.write("</MIUI-Theme>\n");
            writer.flush();
            zos.closeEntry();

            if (haveZh) {
                writeFileToZipEntry(zhPath, ZH_FONT_ENTRY, zos);
            }
            if (haveEn) {
                writeFileToZipEntry(enPath, EN_FONT_ENTRY, zos);
                // The same English file is written a second time, as the bold font.
                writeFileToZipEntry(enPath, EN_BOLD_FONT_ENTRY, zos);
            }

            zos.putNextEntry(new ZipEntry(PREVIEW_ENTRY));
            // The preview uses the Chinese font when present, otherwise the English one.
            writePreview(context, info, haveZh ? zhPath : enPath, zos);
            zos.closeEntry();
        } finally {
            // Closing writes the archive's directory; SUCCESS is returned only when no step threw.
            zos.close();
        }
        Logger.d(TAG, "theme " + themeFile + " for " + info.appName);
        return ThemeResult.SUCCESS;
    }

    /** The theme's preview: the font's name written in the font. */
    private static void writePreview(Context context, RankAppInfo info, String fontPath, OutputStream os) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(PREVIEW_TEXT_SIZE);
        try {
            // If the font cannot be loaded, the failure is logged and the preview is drawn in the
            // default typeface.
            paint.setTypeface(Typeface.createFromFile(fontPath));
        } catch (Exception e) {
            Logger.w(TAG, "preview typeface " + fontPath + ": " + e);
        }
        String text = context.getString(R.string.preview_msg, info.appName);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int width = (int) Math.ceil(paint.measureText(text)) + 2 * PREVIEW_PADDING;
        // ascent is negative, so with ascent -30 and descent 8 the height is 38 + 32 = 70 and the
        // baseline below sits at 16 + 30 = 46.
        int height = fm.descent - fm.ascent + 2 * PREVIEW_PADDING;
        // The max keeps the bitmap at least 1×1, since createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(text, PREVIEW_PADDING, PREVIEW_PADDING - fm.ascent, paint);
        // The JPEG goes straight into the open zip entry at quality 90; os is not closed here, so
        // the caller can close the entry.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        bitmap.recycle();
    }
}
