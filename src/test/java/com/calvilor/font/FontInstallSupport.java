package com.calvilor.font;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter.RankAppInfo;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.downloads.Helpers;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.PackageUtils;
import com.stericson.RootTools.execution.Shell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The phone the install tests set up: its device folder for RootTools, its sdcard, its apps, and fonts from the server. */
public final class FontInstallSupport {

    /**
     * Both paths are relative to a device folder. phone() and read() join them onto it.
     */
    public static final String ROBOTO = "system/fonts/Roboto-Regular.ttf";
    public static final String FALLBACK = "system/fonts/DroidSansFallback.ttf";

    private FontInstallSupport() {
    }

    /**
     * A fresh phone: target/roottools/NAME holds its /system with the given original fonts (and su when rooted);
     * its sdcard is the folder FontUtils' paths were fixed on; the app's singletons start on this test's app.
     */
    public static File phone(String name, boolean rooted, String... fonts) throws Exception {
        Context app = TestSupport.app();
        File device = new File("target/roottools/" + name).getAbsoluteFile();
        // Starts from an empty folder, so files from an earlier test can't pass for originals.
        delete(device);
        for (String font : fonts) {
            write(new File(device, font), original(font));
        }
        if (rooted) {
            // A rooted phone is one whose device folder has system/xbin/su.
            write(new File(device, "system/xbin/su"), new byte[] {0});
        }
        // RootTools takes its device folder from this property. closeAll drops shells still open
        // on the previous folder.
        System.setProperty("roottools.device", device.getPath());
        Shell.closeAll();
        // FontUtils fixed its sdcard paths when first loaded: this test's sdcard is that folder
        File sdcard = new File(FontUtils.BAK_DIR).getParentFile().getParentFile();
        delete(sdcard);
        assertTrue(sdcard.mkdirs());
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // Clearing these singletons makes the next getInstance build on this test's app rather
        // than an earlier one.
        ReflectionHelpers.setStaticField(PackageUtils.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DownloadMgrImpl.class, "mInstance", null);
        // The nested DatabaseHelper is looked up by name.
        ReflectionHelpers.setStaticField(
                Class.forName(DownloadMgrImpl.class.getPackage().getName() + ".DownloadProvider$DatabaseHelper"),
                "mInstance", null);
        return device;
    }

    /** After a test: RootTools goes back to its default device folder, the sdcard folder goes. */
    public static void done() {
        System.clearProperty("roottools.device");
        Shell.closeAll();
        // Only the sdcard goes here. The device folder stays until phone() clears it for the next
        // test.
        delete(new File(FontUtils.BAK_DIR).getParentFile().getParentFile());
    }

    /** The bytes a phone's own font file holds in these tests. */
    public static byte[] original(String font) {
        // At least 200 bytes, different for each font path and the same on every call, so later
        // reads can be compared. For ROBOTO, each round adds 9 + 31 + 1 = 41 ASCII chars, so 5
        // rounds give 205 bytes.
        StringBuilder b = new StringBuilder();
        while (b.length() < 200) {
            b.append("original ").append(font).append(' ');
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Downloads a font package of the stand-in server into the app's downloads folder, as the download does. */
    public static String download(String file) throws IOException {
        // Files.copy does not overwrite, so downloading the same file twice before the folder is
        // cleared throws.
        File dir = Helpers.getDownloadsDir(TestSupport.app(), 0);
        File dest = new File(dir, file);
        try (InputStream in = new URL("http://fontcdn.example/fonts/" + file).openStream()) {
            Files.copy(in, dest.toPath());
        }
        return dest.getPath();
    }

    /** The store's font as the list hands it to the installer. */
    public static RankAppInfo font(String path, String docid, String name, String pkg, String types) {
        RankAppInfo info = new RankAppInfo();
        info.docid = docid;
        info.appName = name;
        info.packageName = pkg;
        // versionName carries the font's languages, for example "zh;en". mSize is the zip's length
        // in bytes.
        info.versionName = types;
        info.versionCode = 2;
        info.mSize = (int) new File(path).length();
        info.state = 5;
        return info;
    }

    /** Installs an app with a launcher activity, so that the package manager gives its launch intent. */
    public static void installApp(Context ctx, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.name = label;
        shadowOf(ctx.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The launcher filter on pkg.Main is what gives the package a launch intent.
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Waits for the app's dialog (CustomDialog) with the given title and buttons to show, and gives it. */
    public static Dialog awaitDialog(Context ctx, int titleId) {
        String title = ctx.getString(titleId);
        // Only a showing CustomDialog with this title and a visible positive button counts. An
        // older or different latest dialog keeps the wait going.
        TestSupport.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.custom_dialog_title) != null
                    && title.contentEquals(text(d, R.id.custom_dialog_title))
                    && d.findViewById(R.id.custom_dialog_positive).getVisibility() == View.VISIBLE;
        });
        return ShadowDialog.getLatestDialog();
    }

    public static CharSequence text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText();
    }

    public static byte[] read(File device, String path) throws IOException {
        return Files.readAllBytes(new File(device, path).toPath());
    }

    /** The bytes of a zip's entry, or null when it has none of that name. */
    public static byte[] entry(String zip, String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(new File(zip).toPath()))) {
            // The first entry with a matching name wins.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals(name)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toByteArray();
                }
            }
        }
        return null;
    }

    private static void write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    /**
     * Depth first, because File.delete only removes empty folders. A missing file or folder is
     * passed over.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
