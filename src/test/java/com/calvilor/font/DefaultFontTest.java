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
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrorio.fontcon.R;
import com.calvilor.font.diy.DiyFontListActivity;
import com.calvilor.gamecenter.ui.DownloadManagementActivity;
import com.calvilor.gamecenter.ui.FontDetailActivity;
import com.calvilor.gamecenter.utils.FontUtils;

import java.io.File;

import org.junit.Rule;
import org.junit.rules.TestRule;
import com.calvilor.gamecenter.TestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Restoring the default font from the download list's "恢复默认字体" row, on a rooted phone. */
@RunWith(RobolectricTestRunner.class)
public class DefaultFontTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    /**
     * An older phone's English font, with no Roboto beside it.
     */
    private static final String DROID_SANS = "system/fonts/DroidSans.ttf";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        FontInstallSupport.done();
    }

    /** A first font installed with root: the phone's own fonts are kept on the sdcard then. */
    private void installFirstFont() throws Exception {
        String zip = download("f01.zip");
        FontUtils.installPackage(activity, zip, font(zip, "1001", "雅黑手写", "com.fontcon.font.yaheishouxie", "zh;en"),
                true);
        awaitDialog(activity, R.string.reboot_dialog_title).findViewById(R.id.custom_dialog_negative).performClick();
    }

    /**
     * Name shown in the list's first row.
     */
    private static String name(ListView rows) {
        View row = rows.getAdapter().getView(0, null, rows);
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void downloadListDefaultRowInstallsThePhonesOwnFontsAgain() throws Exception {
        File phone = phone("default-row", true, ROBOTO, FALLBACK);
        installFirstFont();
        // "my fonts" (tile 2) lists it first too
        DiyFontListActivity myFonts = Robolectric.buildActivity(DiyFontListActivity.class).setup().get();
        ListView myRows = (ListView) myFonts.findViewById(R.id.local_game_list);
        // After one install, "my fonts" has just the default row.
        assertEquals(1, myRows.getAdapter().getCount());
        assertEquals("恢复默认字体", name(myRows));

        DownloadManagementActivity list = Robolectric.buildActivity(DownloadManagementActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.local_game_list);
        assertEquals("恢复默认字体", name(rows));
        View row = rows.getAdapter().getView(0, null, rows);
        // The row body opens the detail screen. The default row is expected to carry download id
        // -100.
        row.findViewById(R.id.body).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(FontDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(-100, detail.getIntExtra("com.calvilor.gamecenter.DOWNLOAD_ID", 0));

        FontDetailActivity screen = Robolectric.buildActivity(FontDetailActivity.class, detail).setup().get();
        // Installing from the detail screen writes the kept originals back and then asks to
        // reboot.
        screen.findViewById(R.id.game_download_button_text).performClick();
        assertNotNull(awaitDialog(screen, R.string.reboot_dialog_title));
        assertArrayEquals(original(ROBOTO), read(phone, ROBOTO));
        assertArrayEquals(original(FALLBACK), read(phone, FALLBACK));
    }

    @Test
    public void withoutAnEnglishBackupTheDefaultFontComesFromTheAppsDefaultZip() throws Exception {
        // an older phone: DroidSans.ttf and no Roboto, so only the Chinese font could be kept on the sdcard
        File phone = phone("default-assets", true, DROID_SANS, FALLBACK);
        installFirstFont();

        // The default backup font installs through the same path as any package, from
        // DEFAULT_BAK_FONT_PATH.
        FontUtils.installPackage(activity, FontUtils.DEFAULT_BAK_FONT_PATH,
                DownloadManagementActivity.getDefaultBackupFont().mRankAppInfo, true);
        awaitDialog(activity, R.string.reboot_dialog_title);
        // Both fonts come from the bundled default.zip. Its DroidSans.ttf is written as Roboto
        // even though this phone had no Roboto.
        String assets = "src/main/assets/default.zip";
        assertArrayEquals(entry(assets, "DroidSans.ttf"), read(phone, ROBOTO));
        assertArrayEquals(entry(assets, "DroidSansFallback.ttf"), read(phone, FALLBACK));
    }
}
