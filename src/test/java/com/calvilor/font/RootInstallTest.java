package com.calvilor.font;

import static com.calvilor.font.FontInstallSupport.FALLBACK;
import static com.calvilor.font.FontInstallSupport.ROBOTO;
import static com.calvilor.font.FontInstallSupport.awaitDialog;
import static com.calvilor.font.FontInstallSupport.download;
import static com.calvilor.font.FontInstallSupport.entry;
import static com.calvilor.font.FontInstallSupport.font;
import static com.calvilor.font.FontInstallSupport.original;
import static com.calvilor.font.FontInstallSupport.phone;
import static com.calvilor.font.FontInstallSupport.read;
import static com.calvilor.font.FontInstallSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.model.RootInfo;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.Store;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Installing a font on a phone with no font themes: a root copy into /system/fonts, its restore, and the root help. */
@RunWith(RobolectricTestRunner.class)
public class RootInstallTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        FontInstallSupport.done();
    }

    /**
     * The file checks that follow rely on the copy being done once the reboot prompt shows.
     */
    private Dialog install(String zip, String docid, String name, String pkg, String types) {
        FontUtils.installPackage(activity, zip, font(zip, docid, name, pkg, types), true);
        return awaitDialog(activity, R.string.reboot_dialog_title);
    }

    @Test
    public void rootInstallCopiesTheFontIntoSystemFontsKeepingTheOriginalsThenReboots() throws Exception {
        File phone = phone("root-install", true, ROBOTO, FALLBACK);
        String zip = download("f01.zip");
        Dialog reboot = install(zip, "1001", "雅黑手写", "com.fontcon.font.yaheishouxie", "zh;en");
        // A "zh;en" package replaces Roboto with font-en.ttf and the fallback with font-zh.ttf.
        assertArrayEquals(entry(zip, "fonts/font-en.ttf"), read(phone, ROBOTO));
        assertArrayEquals(entry(zip, "fonts/font-zh.ttf"), read(phone, FALLBACK));
        // The phone's fonts are kept beside them with a .orig suffix.
        assertArrayEquals(original(ROBOTO), read(phone, ROBOTO + ".orig"));
        assertArrayEquals(original(FALLBACK), read(phone, FALLBACK + ".orig"));
        // the phone's own fonts also go to the sdcard, for the download list's "restore default font"
        assertTrue(FontUtils.haveDefaultFont());
        // reboot.log in the device folder records a reboot, which only comes after the positive
        // button.
        assertFalse(new File(phone, "reboot.log").exists());
        reboot.findViewById(R.id.custom_dialog_positive).performClick();
        assertTrue(new File(phone, "reboot.log").length() > 0);
    }

    @Test
    public void restoreAfterTwoInstallsPutsThePhonesOwnFontsBack() throws Exception {
        File phone = phone("root-restore", true, ROBOTO, FALLBACK);
        String first = download("f01.zip");
        install(first, "1001", "雅黑手写", "com.fontcon.font.yaheishouxie", "zh;en")
                .findViewById(R.id.custom_dialog_negative).performClick();
        String second = download("f02.zip");
        install(second, "1002", "童趣体", "com.fontcon.font.tongqu", "zh")
                .findViewById(R.id.custom_dialog_negative).performClick();
        // a Chinese-only package leaves the English font as it was
        assertArrayEquals(entry(second, "fonts/font-zh.ttf"), read(phone, FALLBACK));
        assertArrayEquals(entry(first, "fonts/font-en.ttf"), read(phone, ROBOTO));
        // The backup still holds the phone's font, so the second install did not overwrite the
        // .orig.
        assertArrayEquals(original(FALLBACK), read(phone, FALLBACK + ".orig"));

        // Restore copies the .orig files back, which undoes both installs.
        InstallFactory.getInstaller(activity).restore(activity);
        Dialog reboot = awaitDialog(activity, R.string.reboot_dialog_title);
        assertEquals(activity.getString(R.string.restore_reboot_message),
                text(reboot, R.id.custom_dialog_message).toString());
        assertArrayEquals(original(ROBOTO), read(phone, ROBOTO));
        assertArrayEquals(original(FALLBACK), read(phone, FALLBACK));
    }

    @Test
    public void withoutRootTheRootHelpDownloadsTheRootAppAndOpensItsInstaller() throws Exception {
        File phone = phone("no-root", false, ROBOTO, FALLBACK);
        // the root tips come with the start-up request 101
        RootInfo tips = (RootInfo) TestSupport.send(RequestFactory.build(101)).get_data().get(0);
        Store.setRootInfo(activity, tips);
        String zip = download("f01.zip");
        FontUtils.installPackage(activity, zip, font(zip, "1001", "雅黑手写", "com.fontcon.font.yaheishouxie", "zh;en"),
                true);
        Dialog help = awaitDialog(activity, R.string.no_root_new_title);
        assertEquals(tips.title, text(help, R.id.custom_dialog_message).toString());
        // Without root, /system is left as it was and no backup is made.
        assertArrayEquals(original(FALLBACK), read(phone, FALLBACK));
        assertFalse(new File(phone, FALLBACK + ".orig").exists());

        // The positive button downloads the root app behind a progress dialog, then opens the
        // package installer on the downloaded file.
        help.findViewById(R.id.custom_dialog_positive).performClick();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.downloading_root_title), shadowOf(progress).getTitle().toString());
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/approot/DingDongRoot_zitikong.apk")),
                Files.readAllBytes(Paths.get(installer.getData().getPath())));
        // The progress dialog is gone once the installer is opened.
        assertFalse(progress.isShowing());
    }
}
