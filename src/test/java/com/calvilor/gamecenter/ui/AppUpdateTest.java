package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.ui.widget.CustomDialogSimple;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The stand-in update service holds version 2 ("1.1"); the manifest says 1 ("1.0"). */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    /**
     * A relative path, so it resolves against the directory the tests run in.
     */
    private static final File UPDATES = new File("stubs/data/files/update");

    /** Starts the board and picks "more" item 7, check for an update. */
    private static MainActivity checkUpdateByHand() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.board_more).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        ((GridView) ((ViewGroup) more.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 7, 7);
        return main;
    }

    private static Dialog awaitUpdateDialog() {
        // The more dialog is also a latest dialog, so wait for the update dialog's type.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialogSimple);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static PackageInfo installed(Context app) {
        // The mutable package info lets a test change the installed version and the APK path.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    @Test
    public void newerVersionOnTheServerShowsTheUpdateDialogWithItsChangeLog() {
        Context app = TestSupport.app();
        checkUpdateByHand();
        Dialog dialog = awaitUpdateDialog();
        assertEquals(app.getString(R.string.vsersionName) + "1.1",
                ((TextView) dialog.findViewById(R.id.update_version)).getText().toString());
        ViewGroup log = (ViewGroup) dialog.findViewById(R.id.update_log_zone);
        // One view for each of the three change-log lines.
        assertEquals(3, log.getChildCount());
        assertEquals("修复已知问题", ((TextView) log.getChildAt(0).findViewById(R.id.update_log)).getText().toString());
    }

    @Test
    public void drawerItemCheckUpdateShowsTheUpdateDialogOnTheStore() {
        Context app = TestSupport.app();
        com.calvilor.gamecenter.utils.Store.setUsingDrawer(app);
        OldMainActivity store = Robolectric.buildActivity(OldMainActivity.class).setup().get();
        ((ListView) store.findViewById(R.id.navigation_drawer)).performItemClick(null, 11, 11);
        assertEquals(app.getString(R.string.vsersionName) + "1.1",
                ((TextView) awaitUpdateDialog().findViewById(R.id.update_version)).getText().toString());
    }

    @Test
    public void sameVersionOnTheServerShowsNoDialogButSaysItIsTheNewest() {
        Context app = TestSupport.app();
        // The installed version now matches the server's, so there is no update.
        installed(app).versionCode = 2;
        installed(app).versionName = "1.1";
        checkUpdateByHand();
        String newest = app.getString(R.string.update_loading_toast_newest);
        TestSupport.idleUntil(() -> newest.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialogSimple);
    }

    @Test
    public void updateByPatchMergesTheInstalledApkIntoTheNewOneAndInstallsIt() throws Exception {
        Context app = TestSupport.app();
        // The download needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the installed APK is version 1: the server answers with the GDIFF patch from it
        File apk = new File(app.getCacheDir(), "base.apk");
        Files.copy(new File(UPDATES, "fontcon-1.apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Points the installed APK at the version 1 copy, which the patch is merged against.
        installed(app).applicationInfo.sourceDir = apk.getPath();
        installed(app).applicationInfo.publicSourceDir = apk.getPath();
        MainActivity main = checkUpdateByHand();
        awaitUpdateDialog().findViewById(R.id.update_now_btn).performClick();

        AtomicReference<Intent> install = new AtomicReference<Intent>();
        TestSupport.idleUntil(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            // Other activities may start first. Only the ACTION_VIEW install intent is kept.
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                install.set(next);
            }
            return install.get() != null;
        });
        assertEquals("application/vnd.android.package-archive", install.get().getType());
        File merged = new File(install.get().getData().getPath());
        assertEquals(app.getPackageName() + ".apk", merged.getName());
        // The patch file stays next to the merged APK.
        assertTrue(new File(merged.getParentFile(), "fontcon-1-2.gdiff").isFile());
        // The merge must give version 2 byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(UPDATES, "fontcon-2.apk").toPath()),
                Files.readAllBytes(merged.toPath()));
        // The board finishes after handing over the install.
        TestSupport.idleUntil(main::isFinishing);
    }
}
