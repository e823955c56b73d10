package com.alrorio.fontcon.x;

import static com.calvilor.font.FontInstallSupport.FALLBACK;
import static com.calvilor.font.FontInstallSupport.ROBOTO;
import static com.calvilor.font.FontInstallSupport.download;
import static com.calvilor.font.FontInstallSupport.entry;
import static com.calvilor.font.FontInstallSupport.font;
import static com.calvilor.font.FontInstallSupport.installApp;
import static com.calvilor.font.FontInstallSupport.original;
import static com.calvilor.font.FontInstallSupport.phone;
import static com.calvilor.font.FontInstallSupport.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrorio.font.x.Installer;
import com.alrorio.font.x.Utils;
import com.alrorio.fontcon.R;
import com.calvilor.font.FontInstallSupport;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.utils.FontUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Per-app fonts through Xposed: the install choice, the apps list, and the "app font" tile. */
@RunWith(RobolectricTestRunner.class)
public class AppFontTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    private static final String NAME = "雅黑手写";
    private static final String WECHAT = "com.tencent.mm";

    private File phone;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Rooted phone with both system fonts, so the per-app install can be shown to leave them
        // untouched.
        phone = phone("xposed", true, ROBOTO, FALLBACK);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // WECHAT is installed before each test so the apps list has a row for it.
        installApp(activity, WECHAT, "微信");
    }

    @After
    public void tearDown() {
        FontInstallSupport.done();
    }

    /** The apps list as AppsListActivity shows it once its apps are in; clicks the row of the package. */
    private static View clickApp(AppsListActivity screen, String pkg) {
        ListView list = (ListView) screen.findViewById(R.id.x_apps_list);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (pkg.equals(((AppsListActivity.AppItem) list.getAdapter().getItem(i)).packageName)) {
                // The position and the id are both i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(pkg + " is not listed");
    }

    @Test
    public void theInstallChoiceGivesTheFontToTheAppPickedInTheList() throws Exception {
        // The Xposed Installer is present here, and the install is expected to offer a choice
        // dialog.
        installApp(activity, Installer.PACKAGE_NAME, "Xposed Installer");
        String zip = download("f01.zip");
        FontUtils.installPackage(activity, zip, font(zip, "1001", NAME, "com.fontcon.font.yaheishouxie", "zh;en"), true);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.choose_install_title), shadowOf(choice).getTitle().toString());
        // Item 1 is the per-app choice. It opens AppsListActivity with the font in its intent.
        shadowOf(choice).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppsListActivity.class.getName(), pick.getComponent().getClassName());

        AppsListActivity screen = Robolectric.buildActivity(AppsListActivity.class, pick).setup().get();
        assertEquals(screen.getString(R.string.apps_list_title, NAME), screen.getTitle().toString());
        View row = clickApp(screen, WECHAT);
        assertEquals(screen.getString(R.string.apps_list_using_font, NAME),
                ((TextView) row.findViewById(R.id.x_app_font)).getText().toString());
        // The app's font path is stored under KEY_PATH_PREFIX plus the package name. The file it
        // names must hold the zip's Chinese font.
        String ttf = screen.getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(Common.KEY_PATH_PREFIX + WECHAT, null);
        assertArrayEquals(entry(zip, "fonts/font-zh.ttf"), Files.readAllBytes(new File(ttf).toPath()));
        // the download list asks by the font's name whether some app uses it
        assertTrue(Common.isFontUsing(screen, NAME));
        // the system fonts stay as they were
        assertArrayEquals(original(FALLBACK), read(phone, FALLBACK));
    }

    @Test
    public void theDefaultFontGivesTheAppTheSystemFontBack() {
        // WECHAT starts with a font set, so that clearing it can be seen.
        Common.setAppFont(activity, WECHAT, NAME, "/sdcard/fontcon/downloads/f01-zh.ttf");
        // With DEFAULT_BAK_FONT_PATH as the path, picking the app clears its font name instead of
        // setting one.
        Intent pick = new Intent(activity, AppsListActivity.class)
                .putExtra("name_key", "恢复默认字体").putExtra("path_key", FontUtils.DEFAULT_BAK_FONT_PATH);
        clickApp(Robolectric.buildActivity(AppsListActivity.class, pick).setup().get(), WECHAT);
        assertNull(Common.getAppFontName(activity, WECHAT));
    }

    @Test
    public void theAppFontTileOffersXposedWhenMissingAndOpensItOnceInstalled() {
        // No Xposed Installer yet, so the tile shows the not-installed message.
        Utils.launchInstaller(activity);
        AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.xposed_not_installed_msg), shadowOf(missing).getMessage().toString());
        missing.dismiss();

        installApp(activity, Installer.PACKAGE_NAME, "Xposed Installer");
        Utils.launchInstaller(activity);
        AlertDialog tips = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.xposed_app_tips_msg), shadowOf(tips).getMessage().toString());
        tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The launch happens only once the click has been processed on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Installer.PACKAGE_NAME, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // the tips come once: the tile opens Xposed straight away from then on
        Utils.launchInstaller(activity);
        assertEquals(Installer.PACKAGE_NAME, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
