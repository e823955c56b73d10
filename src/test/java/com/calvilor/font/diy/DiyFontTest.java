package com.calvilor.font.diy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.PackageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

import standin.UploadHandler;

@RunWith(RobolectricTestRunner.class)
public class DiyFontTest {
    /**
     * Settles the app's HTTP tasks and threads after each test, so no answer reaches the next
     * test.
     */
    @Rule
    public final TestRule settle = TestSupport.settle();

    private static final String FONT_NAME = "Fontcon Demo 01"; // the name table of p01.ttf

    private Application mApp;
    private File mFont;

    @Before
    public void putAFontInTheDiyFolder() throws IOException {
        mApp = (Application) TestSupport.app();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // DIY_DIR was fixed when FontUtils loaded, in the storage of an earlier test: empty it
        File dir = new File(FontUtils.DIY_DIR);
        // Created before listing, because listFiles returns null for a missing folder and the loop
        // would throw.
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        mFont = new File(dir, "MyHand.ttf");
        // This is the only real font, and its name table supplies FONT_NAME.
        Files.copy(new File("stubs/data/files/fonts/preview/p01.ttf").toPath(), mFont.toPath());
        // A non-font file sits beside it, and the list must leave it out.
        Files.write(new File(dir, "readme.txt").toPath(), "not a font".getBytes());
        // Clears uploads recorded by an earlier test; otherwise they would be counted here.
        UploadHandler.clear();
    }

    /** My fonts as the board's tile starts it, its DIY tab clicked, the first DIY font clicked. */
    private DiyFontListActivity openDiyFont() {
        DiyFontListActivity.startActivity(mApp);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        DiyFontListActivity activity = Robolectric.buildActivity(DiyFontListActivity.class, started).setup().get();
        // The first child of the tab strip holds the tabs. Index 1 is the DIY tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.my_fonts_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.diy_font_list);
        assertEquals("only the TTF is listed", 1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals(FONT_NAME, ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        assertEquals("MyHand.ttf", ((TextView) row.findViewById(android.R.id.message)).getText().toString());
        // The click opens the detail of the first DIY font. The idle that follows lets it show.
        list.performItemClick(row, 0, 0);
        idle();
        return activity;
    }

    /** The upload icon of the action bar, then "continue" in the first dialog: the form dialog. */
    private Dialog openUploadForm(DiyFontListActivity activity) {
        shadowOf(activity).getOptionsMenu().findItem(R.id.menu_pick_font).getActionView().performClick();
        // The latest dialog is the notice. Its positive button opens the form, which then becomes
        // the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The UploadFontService intent started since the last call (the app starts its statistics service too). */
    private Intent startedUpload() {
        Intent it;
        // The empty loop body skips every started service that is not UploadFontService. Skipped
        // intents are consumed, and null comes back once none is left.
        while ((it = shadowOf(mApp).getNextStartedService()) != null
                && !UploadFontService.class.getName().equals(it.getComponent().getClassName())) {
        }
        return it;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void diyFontIsListedAndPreviewedInItsOwnFile() {
        DiyFontListActivity activity = openDiyFont();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.diy_font_detail).getVisibility());
        assertEquals(FONT_NAME, activity.getTitle().toString());
        Typeface preview = ((TextView) activity.findViewById(R.id.previewTextView)).getTypeface();
        ShadowLegacyTypeface shadow = Shadow.extract(preview);
        // The family name equals the file name, so the preview was loaded from the DIY file
        // itself.
        assertEquals(mFont.getName(), shadow.getFontDescription().getFamilyName());
    }

    @Test
    public void installHandsTheDiyFontToTheInstaller() {
        DiyFontListActivity activity = openDiyFont();
        activity.findViewById(R.id.install_btn).performClick();
        PackageUtils installer = PackageUtils.instance(mApp);
        // The installer is given the DIY file as the Chinese font path.
        assertEquals(mFont.getPath(), installer.getZhFontPath());
        assertEquals(FONT_NAME, installer.getRankAppInfo().appName);
        // the installer answers in a dialog of its own (no root here, or the reboot prompt)
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
    }

    @Test
    public void uploadSendsTheFontBytesAndTheFormToTheServer() throws IOException {
        Dialog form = openUploadForm(openDiyFont());
        assertEquals(FONT_NAME, ((EditText) form.findViewById(R.id.fontname)).getText().toString());
        ((EditText) form.findViewById(R.id.username)).setText("小明");
        ((EditText) form.findViewById(R.id.qq)).setText("12345");
        form.findViewById(R.id.custom_dialog_positive).performClick();
        // The form closes as soon as a valid form is submitted, before any upload runs.
        assertFalse(form.isShowing());
        // The service was only started, not run; handle runs it here.
        handle(startedUpload());

        List<UploadHandler.Upload> uploads = UploadHandler.uploads();
        assertEquals(1, uploads.size());
        UploadHandler.Upload upload = uploads.get(0);
        assertEquals(FONT_NAME, upload.fields.get("fontname"));
        assertEquals("小明", upload.fields.get("user"));
        assertEquals("12345", upload.fields.get("qq"));
        assertEquals("MyHand.ttf", upload.fileName);
        assertArrayEquals(Files.readAllBytes(mFont.toPath()), upload.data);
        // The copy the server saved must match the bytes sent.
        assertArrayEquals(upload.data, Files.readAllBytes(upload.saved.toPath()));
        assertEquals(mApp.getString(R.string.upload_font_success, FONT_NAME), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankFontNameKeepsTheFormOpenAndSendsNothing() {
        Dialog form = openUploadForm(openDiyFont());
        EditText name = (EditText) form.findViewById(R.id.fontname);
        // A name of only spaces counts as empty.
        name.setText("   ");
        form.findViewById(R.id.custom_dialog_positive).performClick();
        idle();
        assertTrue(form.isShowing());
        assertEquals(mApp.getString(R.string.upload_font_empty_fontname), name.getError().toString());
        // Null means no UploadFontService was started.
        assertNull(startedUpload());
        assertTrue(UploadHandler.uploads().isEmpty());
    }

    @Test
    public void uploadOfAMissingFileOrANonFontReportsTheFailure() throws IOException {
        File notFont = new File(FontUtils.DIY_DIR, "Broken.ttf");
        // The name ends in .ttf but the content is text, so the failure comes from the content
        // check, and the message names the file.
        Files.write(notFont.toPath(), "this is no TrueType font at all".getBytes());
        upload("坏字体", notFont);
        assertEquals(mApp.getString(R.string.upload_font_failed, "坏字体",
                "not a TrueType or OpenType font: Broken.ttf"), ShadowToast.getTextOfLatestToast());

        // This file is never created; the message is then the no-file string.
        upload("没了", new File(FontUtils.DIY_DIR, "Gone.ttf"));
        assertEquals(mApp.getString(R.string.upload_font_failed, "没了",
                mApp.getString(R.string.upload_font_no_file)), ShadowToast.getTextOfLatestToast());
        // Neither failure reaches the server.
        assertTrue(UploadHandler.uploads().isEmpty());
    }

    /** The service as DiyFontFragment.uploadFile starts it. */
    private void upload(String fontName, File font) {
        handle(new Intent(mApp, UploadFontService.class).putExtra("extra_fontname", fontName)
                .putExtra("extra_qq", "").putExtra("extra_user", "").putExtra("extra_fontpath", font.getPath()));
    }

    /** Runs the upload on this thread as the service's worker would; its toast comes on the main looper. */
    private static void handle(Intent upload) {
        // handleIntent runs the work on this thread. The idle then delivers the toast posted to
        // the main looper.
        Robolectric.buildIntentService(UploadFontService.class, upload).create().handleIntent();
        idle();
    }
}
