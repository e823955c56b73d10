/*
 * Builds a Huawei theme package around a downloaded font, then sends the user to the system theme
 * manager to apply it. install starts HuaweiPackTask. The task shows a loading dialog and unpacks
 * the font through PackageUtils on a worker thread. It then renders a preview of the font name
 * into a bitmap and writes a zip (.hwt) under HWThemes on external storage, holding the preview
 * images, the font files and a description.xml. On the main thread, the ThemeResult it returns
 * decides whether to show an error toast, a confirmation dialog, or go straight to the theme
 * manager. preinstall skips all of this for the default font, and restore only offers to open the
 * theme manager.
 */
package com.calvilor.font;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter.RankAppInfo;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.utils.FontUtils;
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
 * The helpers are static, so the task, the dialogs and preinstall can share them without holding
 * an instance of this class.
 */
public class HuaweiInstall implements InstallFont {

    /**
     * Outcome of building the theme; onPostExecute maps each value to a toast or a follow-up step.
     */
    enum ThemeResult {
        MISSING_DIR, //找不到主题文件目录
        GENERATE_ERROR, //制作主题的时候出错了
        SUCCESS //制作或者安装主题的时候成功了
    }

    /**
     * One task per install call: the constructor prepares PackageUtils and the dialog,
     * onPreExecute shows the dialog, doInBackground builds the theme, and onPostExecute closes the
     * dialog and reacts to the result.
     */
    static class HuaweiPackTask extends AsyncTask<Void, Void, ThemeResult> {

        /**
         * view is filled in doInBackground with the preview TextView; dialog is set to null once
         * it has been cancelled.
         */
        Context        context;
        PackageUtils   utils;
        View           view;
        RankAppInfo    info;
        Dialog         dialog;

        HuaweiPackTask(Context ctx, RankAppInfo rankAppInfo) {
            utils = PackageUtils.instance(ctx);
            // The font data must be set on the shared PackageUtils before execute, because
            // doInBackground calls unzipFontFile with no arguments and relies on that state.
            utils.setFontData(rankAppInfo,
                rankAppInfo.mDownloadFileName, rankAppInfo.mSize,
                rankAppInfo.versionName);
            context = ctx;
            info = rankAppInfo;
            dialog = FontUtils.getDialog(context, R.string.loading_data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        /**
         * Builds the preview: a padded line of text naming the font, drawn in the unpacked Chinese
         * font file. If the file can't be loaded as a Typeface, the exception is only logged and
         * the view keeps the default typeface, so a preview is still produced.
         */
        private View gengerateTextView() {
            TextView view = new TextView(context);
            view.setPadding(12, 12, 12, 12);
            view.setText(context.getString(R.string.preview_msg, info.appName));
            try {
                String path = FontUtils.getZhFontFilePath(context, info.mDownloadFileName);
                Typeface tf = Typeface.createFromFile(path);
                view.setTypeface(tf);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        @Override
        protected void onPostExecute(ThemeResult result) {
            super.onPostExecute(result);
            // The loading dialog is closed before any toast or dialog appears, so it does not stay
            // on top of them.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog = null;
            }
            if (result == ThemeResult.SUCCESS) {
                // The stored flag picks the path: while it is set, the user sees the confirm
                // dialog and opens the theme manager from its OK button; otherwise a tip toast is
                // shown and the theme manager opens at once.
                if (Store.isShowingHuaweiConfirmDialog(context)) {
                    showInstallConfirmDialog(context);
                } else {
                    showInstallSuccessTips(context);
                    openFontSettingsActivity(context);
                }
            } else if (result == ThemeResult.MISSING_DIR) {
                Toast.makeText(context, R.string.hw_themedir_missing, Toast.LENGTH_LONG).show();
            } else {
                //制作主题出现异常
                Toast.makeText(context, R.string.hw_back_error, Toast.LENGTH_LONG).show();
            }
        };

        @Override
        protected ThemeResult doInBackground(Void... params) {
             // Only an unzip result of exactly 0 counts as success; null or any other code stops
             // here with GENERATE_ERROR before any theme file is touched.
             Integer unzipResult = utils.unzipFontFile();
             boolean ziped = unzipResult != null && unzipResult == 0;
             if (!ziped) {
                return ThemeResult.GENERATE_ERROR;
            } else {
                try {
                    view = gengerateTextView();
                    // An IOException from creating the theme file is turned into GENERATE_ERROR
                    // here; errors while writing the zip are already mapped inside
                    // generateHwTheme.
                    return generateHwTheme(context, info, view);
                } catch (IOException e) {
                    e.printStackTrace();
                    return ThemeResult.GENERATE_ERROR;
                }
            }
        };
    }

    /**
     * Returns true when the caller should go on to install. The default font needs no theme, so
     * the tip is shown, the theme manager is opened and false is returned. A null info is rejected
     * with IllegalArgumentException.
     */
    @Override
    public boolean preinstall(Context context, RankAppInfo rankAppInfo) {
        if (rankAppInfo == null) {
            throw new IllegalArgumentException("RankAppInfo can not be null");
        }
        boolean doNothing = false;
        if (FontUtils.isDefaultFont(rankAppInfo)) {
            // 默认字体无需制作主题，直接进入到主题设置
            doNothing = true;
            showInstallSuccessTips(context);
            openFontSettingsActivity(context);
        }
        return !doNothing;
    }

    /**
     * Tries three ways in turn to open a screen for applying the theme. getLaunchIntentForPackage
     * returns null when the theme manager has no launcher entry, so addFlags throws and control
     * drops to the explicit activity. If starting that also throws, the display settings screen
     * opens, and a failure there is not caught.
     */
    private static void openFontSettingsActivity(Context context) {
        try {
            Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage("com.huawei.android.thememanager");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.huawei.android.thememanager",
                    "com.huawei.android.thememanager.HwThemeManagerActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e2) {
                Intent intent = new Intent("android.settings.DISPLAY_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    private static void showInstallSuccessTips(Context context) {
        Toast.makeText(context, R.string.hw_sucess_tips, Toast.LENGTH_LONG).show();
    }

    @Override
    public void install(Context context, RankAppInfo info) {
        // A new task is created per call, since an AsyncTask instance can be executed only once.
        new HuaweiPackTask(context, info).execute();
    }

    /**
     * Renders view into a PNG written to os. Width is fixed at exactly 200 px and height is left
     * unspecified, so the text wraps at 200 px and the view picks its own height. For example, the
     * result is 200 px wide and as tall as the wrapped text plus 24 px of padding. layout makes
     * getWidth and getHeight match the measured size. The white background is set just before draw
     * so the bitmap isn't transparent. os stays open so the caller can add further zip entries.
     */
    private static void generatePreviewPic(View view, OutputStream os) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0 , View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        int measuredWidth =  view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        view.layout(0, 0, measuredWidth, measuredHeight);
        final int w = view.getWidth();
        final int h = view.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.setBackgroundColor(Color.WHITE);
        view.draw(canvas);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    }



    /**
     * The dialog is shown only when context is an Activity; with any other context, nothing is
     * shown and the theme manager isn't opened.
     */
    public static void showInstallConfirmDialog(final Context context) {
        if (context instanceof Activity) {
            CustomDialog.Builder builder = new CustomDialog.Builder(context);
            builder.setTitle(R.string.hw_notice_title);
            View view = LayoutInflater.from(context).inflate(R.layout.checkbox_dialog_view, null);
            CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
            // Every change of the checkbox is written to Store through
            // updateHuaweiConfirmDialogStatus.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Store.updateHuaweiConfirmDialogStatus(context, isChecked);
                }
            });
            // Called after the listener is attached, so if the box starts unchecked, the change is
            // written to Store straight away.
            cb.setChecked(true);
            builder.setView(view);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openFontSettingsActivity(context);
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Copies the file at path into a new entry named entryName in 1024-byte chunks until read
     * reports end of stream. The entry isn't closed here; the next putNextEntry or the close of
     * zos ends it. A missing file makes FileInputStream throw before any entry is added.
     */
    private static void writeFileToZipEntry(String path, String entryName, ZipOutputStream zos) throws Exception {
        File file = new File(path);
        FileInputStream fis = new FileInputStream(file);
        ZipEntry entry0 = new ZipEntry(entryName);
        zos.putNextEntry(entry0);

        byte[] all = new byte[1024];
        int len = 0;
        while((len = fis.read(all)) > 0) {
            zos.write(all, 0, len);
        }
        fis.close();
    }

    private static ThemeResult generateHwTheme(Context context, RankAppInfo info, View previewView) throws IOException {
        // 生成主题文件
        File themeDir = null;
        String tmpDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String filename = "temp";
        try {
            // The file name is the Base64 of the app name's bytes. Base64.DEFAULT wraps lines and
            // ends with a newline, so \r and \n are stripped. '/' is both a Base64 character and
            // the separator, so it is removed to keep the name from creating subfolders. Any
            // failure falls back to the name temp.
            filename = Base64.encodeToString(info.appName.getBytes(), Base64.DEFAULT);
            filename = filename.replaceAll("\r", "").replaceAll("\n", "");
            filename = filename.replaceAll(File.separator, "");
        } catch (Exception e) {
            filename = "temp";
        }
        // For an encoded name XYZ, this gives <external storage root>/HWThemes/XYZ_fontcon.hwt.
        String themePath = tmpDir + File.separator + "HWThemes/" + filename + "_fontcon.hwt";
        themeDir = new File(themePath);
        File parent = themeDir.getParentFile();
        // MISSING_DIR is returned only when the HWThemes folder neither exists nor can be created.
        if (!(parent.exists() || parent.mkdirs())) {
            return ThemeResult.MISSING_DIR;
        }
        // An existing theme with the same name is deleted and created again, so the archive starts
        // empty.
        if (themeDir.exists()) {
            themeDir.delete();
        }
        themeDir.createNewFile();

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(themeDir));
        Paint paint = new Paint();
        paint.setTypeface(null);
        boolean noEnFont = true;
        try {

            // Directory entries end with '/' and carry no data.
            ZipEntry entry1 = new ZipEntry("preview/");
            zos.putNextEntry(entry1);


            // cover.jpg and preview_fonts_0.jpg both receive the same PNG rendered from
            // previewView; putNextEntry closes the previous entry, so each image lands in its own
            // entry.
            ZipEntry entry2 = new ZipEntry("preview/cover.jpg");
            zos.putNextEntry(entry2);
            // 生成文字图片
            generatePreviewPic(previewView, zos);

            ZipEntry entry3 = new ZipEntry("preview/preview_fonts_0.jpg");
            zos.putNextEntry(entry3);
            // 生成文字图片
            generatePreviewPic(previewView, zos);

            ZipEntry entry4 = new ZipEntry("fonts/");
            zos.putNextEntry(entry4);

            // The Chinese font goes in as DroidSansChinese.ttf only when versionName isn't marked
            // English-only and the unpacked file exists.
            boolean haveZh = !FontUtils.isOnlyHaveEn(info.versionName);
            if (haveZh) {
                String zhFontFilePath = FontUtils.getZhFontFilePath(context, info.mDownloadFileName);
                File file = new File(zhFontFilePath);
                if (file.exists()) {
                    String zhFileName = "fonts/DroidSansChinese.ttf";
                    writeFileToZipEntry(zhFontFilePath, zhFileName, zos);
                }
            }
            // The English font file, when present, is stored twice, under the bold and the regular
            // Roboto names, so both weights use the same font.
            if (noEnFont) {
                String enFontFilePath = FontUtils.getEnFontFilePath(context, info.mDownloadFileName);
                File file = new File(enFontFilePath);
                if (file.exists()) {
                    String boldEnFileName = "fonts/Roboto-Bold.ttf";
                    writeFileToZipEntry(enFontFilePath, boldEnFileName, zos);

                    String regEnFileName = "fonts/Roboto-Regular.ttf";
                    writeFileToZipEntry(enFontFilePath, regEnFileName, zos);
                }
            }

            // description.xml holds the theme metadata: the app name fills title, title-cn, font
            // and font-cn, and osversion is the device's Android release string.
            ZipEntry entry5 = new ZipEntry("description.xml");
            zos.putNextEntry(entry5);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(zos);
            BufferedWriter writer = new BufferedWriter(outputStreamWriter);
            //写UTF8头
            writer.write("\uFEFF<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<HwTheme>\n");
            writer.write("    <title>");
            writer.write(info.appName + "</title>\n");


            writer.write("    <title-cn>");
            writer.write(info.appName + "</title-cn>\n");

            writer.write("    <author>FontCon</author>\n");
            writer.write("    <designer>字体控</designer>\n");
            writer.write("    <screen>HD</screen>\n");
            writer.write("    <version>1.0</version>\n");
            writer.write("    <osversion>");
            writer.write(Build.VERSION.RELEASE + "</osversion>\n");
            writer.write("    <font>");
            writer.write(info.appName + "</font>\n");
            writer.write("    <font-cn>");
            writer.write(info.appName + "</font-cn>\n");
            writer.write("    <briefinfo></briefinfo>\n");
            writer.write("</HwTheme>");

            // Closing the writer flushes the buffered XML into zos; without this, description.xml
            // would be cut short or empty.
            writer.close();
            zos.close();
        } catch (Exception e) {
            e.printStackTrace();

            // Any failure while writing entries, including a font copy, ends here with
            // GENERATE_ERROR.
            return ThemeResult.GENERATE_ERROR;
        }
        return ThemeResult.SUCCESS;
    }

    /**
     * No files are changed here: the user confirms in a dialog, and OK opens the theme manager
     * while Cancel only dismisses.
     */
    @Override
    public void restore(final Activity activity) {
        CustomDialog dialog = new CustomDialog.Builder(activity).create();
        dialog.setTitle(R.string.hw_notice_title);
        dialog.setMessage(R.string.hw_restore_message);
        dialog.setNegativeButton(
            activity.getResources().getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        dialog.setPositiveButton(
            activity.getResources().getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openFontSettingsActivity(activity);
                    dialog.dismiss();
                }
            });
        dialog.show();
    }

}
