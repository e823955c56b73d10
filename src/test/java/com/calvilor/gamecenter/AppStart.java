package com.calvilor.gamecenter;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvilor.gamecenter.utils.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The start command, not part of the test run (surefire's default includes don't match this name):
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the stand-in server, resolves the launcher activity of the manifest as a phone's launcher does, starts it,
 * lets the start-up work finish, prints the texts the screen shows and writes the window to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
        Activity home = launch();
        System.out.println("started " + home.getComponentName().flattenToShortString());

        // the start-up work: the chores posted for 4 and 5 s, then the answers to its requests are kept
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // All four stored values must be in; the exit ads count must be above zero, not merely
        // set. The wait fails after 20 s.
        TestSupport.idleUntil(() -> !TextUtils.isEmpty(Store.getServerConfigs(home))
                && !TextUtils.isEmpty(Store.getGameCenterPackageUrl(home))
                && !TextUtils.isEmpty(Store.getRootTips(home).title) && Store.getExitAdsCount(home) > 0);
        // images and the update check (its dialog) land a little later
        for (int i = 0; i < 150 && (ShadowDialog.getLatestDialog() == null || i < 25); i++) {
            // At least 25 rounds, about 0.5 s, always run. After that the loop stops once any
            // dialog exists, at most 150 rounds, about 3 s plus idle time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println("---- screen: " + home.getClass().getSimpleName());
        printTexts(home.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog may already have been dismissed; only one still showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- dialog on top");
            printTexts(dialog.getWindow().getDecorView());
        }
        File png = new File("target/app-start.png");
        writePng(home.getWindow().getDecorView(), png);
        System.out.println("---- window written to " + png.getAbsolutePath());
    }

    /** What a launcher does: the MAIN/LAUNCHER activity of the package, resolved and started in a new task. */
    public static Activity launch() {
        String pkg = TestSupport.app().getPackageName();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ResolveInfo info = TestSupport.app().getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity in the manifest", info);
        // The started intent names the component instead of filtering by package, and it carries
        // the flags a launcher adds.
        Intent launch = new Intent(main).setPackage(null)
                .setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Class<? extends Activity> cls;
        try {
            // asSubclass throws ClassCastException when the launcher class is not an Activity.
            cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("the manifest's launcher " + info.activityInfo.name + " is not built", e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).create();
        // When onCreate calls finish, the activity is destroyed. The finished activity is still
        // returned.
        if (controller.get().isFinishing()) {
            controller.destroy(); // as Android does when onCreate finishes: no onStart/onResume
        } else {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        return controller.get();
    }

    static void printTexts(View view) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    static void writePng(View root, File file) throws IOException {
        // The window must already be laid out, because createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
