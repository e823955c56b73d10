package com.calvilor.font;

import static com.calvilor.font.FontInstallSupport.awaitDialog;
import static com.calvilor.font.FontInstallSupport.download;
import static com.calvilor.font.FontInstallSupport.entry;
import static com.calvilor.font.FontInstallSupport.font;
import static com.calvilor.font.FontInstallSupport.installApp;
import static com.calvilor.font.FontInstallSupport.phone;
import static com.calvilor.font.FontInstallSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.utils.FontUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Installing a font where the phone has its own way, no root needed: Huawei and MIUI themes, Samsung's FlipFont APK. */
@RunWith(RobolectricTestRunner.class)
public class ThemeInstallTest {
    /**
     * After each test, this rule runs the main looper until HTTP tasks and app threads go quiet,
     * so no answer from this test lands in the next.
     */
    @Rule
    public final TestRule settle = TestSupport.settle();

    /**
     * Both theme tests check this name back: once in the theme's description XML and once
     * Base64-encoded in the theme file name.
     */
    private static final String NAME = "雅黑手写";

    private Activity activity;
    private String zip;

    @Before
    public void setUp() throws Exception {
        phone("theme", false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        zip = download("f01.zip");
    }

    @After
    public void tearDown() {
        FontInstallSupport.done();
    }

    private void install() {
        // The language list "zh;en" matches the two zip entries that the tests compare,
        // fonts/font-zh.ttf and fonts/font-en.ttf.
        FontUtils.installPackage(activity, zip, font(zip, "1001", NAME, "com.fontcon.font.yaheishouxie", "zh;en"), true);
    }

    private static String themeText(String theme) throws Exception {
        return new String(entry(theme, "description.xml"), StandardCharsets.UTF_8);
    }

    @Test
    public void huaweiPacksAHwtThemeOnTheSdcardAndOpensTheThemeManager() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowBuild.setBrand("Huawei");
        // The theme manager must be installed, because the test ends by expecting an activity of
        // this package to be started.
        installApp(activity, "com.huawei.android.thememanager", "主题");
        install();
        Dialog confirm = awaitDialog(activity, R.string.hw_notice_title);
        assertEquals(activity.getString(R.string.hw_confirm_message), text(confirm, android.R.id.message).toString());
        confirm.findViewById(R.id.custom_dialog_positive).performClick();

        // This is Base64 of the UTF-8 bytes with every '/' dropped, since a slash would split the
        // file name into directories. Padding stays: "a" gives "YQ==".
        String name = Base64.getEncoder().encodeToString(NAME.getBytes(StandardCharsets.UTF_8)).replace("/", "");
        String theme = new File(Environment.getExternalStorageDirectory(), "HWThemes/" + name + "_fontcon.hwt").getPath();
        // The theme must carry the zip's fonts unchanged, the Chinese one as DroidSansChinese.ttf
        // and the Latin one as Roboto-Regular.ttf.
        assertArrayEquals(entry(zip, "fonts/font-zh.ttf"), entry(theme, "fonts/DroidSansChinese.ttf"));
        assertArrayEquals(entry(zip, "fonts/font-en.ttf"), entry(theme, "fonts/Roboto-Regular.ttf"));
        // Only checks that the cover is present and not empty.
        assertTrue(entry(theme, "preview/cover.jpg").length > 0);
        assertTrue(themeText(theme).contains("<font>" + NAME + "</font>"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.huawei.android.thememanager", open.getComponent().getPackageName());
    }

    @Test
    public void miuiPacksAnMtzThemeAndHandsItToTheThemeManager() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setModel("MI 4LTE");
        install();
        Dialog confirm = awaitDialog(activity, R.string.dialog_title);
        assertEquals(activity.getString(R.string.miui_confirm_message), text(confirm, android.R.id.message).toString());
        confirm.findViewById(R.id.custom_dialog_positive).performClick();

        // The theme file is handed over in the "theme_file_path" extra. Only its directory is
        // fixed, not the file name.
        Intent apply = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.thememanager", apply.getComponent().getPackageName());
        String theme = apply.getStringExtra("theme_file_path");
        assertTrue(theme.startsWith(new File(Environment.getExternalStorageDirectory(), "MIUI/theme").getPath()));
        // In this theme format the Chinese font is named DroidSansFallback.ttf, not
        // DroidSansChinese.ttf.
        assertArrayEquals(entry(zip, "fonts/font-zh.ttf"), entry(theme, "fonts/DroidSansFallback.ttf"));
        assertArrayEquals(entry(zip, "fonts/font-en.ttf"), entry(theme, "fonts/Roboto-Regular.ttf"));
        assertTrue(themeText(theme).contains("<title>" + NAME + "</title>"));
    }

    @Test
    public void samsungHandsTheFontPackageToThePackageInstaller() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setModel("SM-G9350");
        install();
        awaitDialog(activity, R.string.samsung_install_title).findViewById(R.id.custom_dialog_positive).performClick();

        // The installer is started from the application, not the activity, so it is read from the
        // application's shadow.
        Intent installer = shadowOf((Application) TestSupport.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The downloaded zip itself goes to the installer as the package archive, by file URI.
        assertEquals(Uri.fromFile(new File(zip)), installer.getData());
    }
}
