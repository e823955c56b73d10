package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.downloads.FontDownloadTest;
import com.calvilor.gamecenter.ui.widget.FontEditText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TemplateEditActivityTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    @Before
    public void mountSdcard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The editor as a template cell starts it, once the template and its images are in. */
    private static TemplateEditActivity openTemplate(long id) {
        Intent it = new Intent(TestSupport.app(), TemplateEditActivity.class);
        it.putExtra(TemplateEditActivity.TPL_ID, id);
        TemplateEditActivity editor = Robolectric.buildActivity(TemplateEditActivity.class, it).setup().get();
        TestSupport.idleUntil(() -> editor.findViewById(R.id.loading_view).getVisibility() != View.VISIBLE);
        return editor;
    }

    @Test
    public void theTemplatesTextOpensForEditingInItsColourAndItsFontIsOfferedForDownload() {
        TemplateEditActivity editor = openTemplate(201);
        ViewGroup zone = (ViewGroup) editor.findViewById(R.id.edit_zone);
        FontEditText edit = (FontEditText) zone.getChildAt(zone.getChildCount() - 1);
        View textImage = zone.getChildAt(zone.getChildCount() - 2);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tool_bar).getVisibility());
        assertEquals(View.INVISIBLE, edit.getVisibility());

        textImage.performClick();
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals("今天也要开心", edit.getText().toString());
        assertEquals(Color.parseColor("#ff3366"), edit.getCurrentTextColor());
        // the template's font (萌萌哒) is not downloaded: the hint offers it, the text shows in the default font
        assertEquals(View.VISIBLE, editor.findViewById(R.id.download_hint).getVisibility());
        assertTrue(((TextView) editor.findViewById(R.id.hint_text)).getText().toString().contains("萌萌哒"));
        TextView fontType = (TextView) editor.findViewById(R.id.font_type);
        assertEquals("默认字体", fontType.getText().toString());

        // the hint downloads it; once unzipped, "change font" offers it after the default font
        editor.findViewById(R.id.download_hint).performClick();
        TestSupport.idleUntil(() -> ShadowToast.showedToast("萌萌哒 已可以使用"));
        editor.findViewById(R.id.change_font).performClick();
        editor.findViewById(R.id.change_font).performClick();
        assertEquals("萌萌哒", fontType.getText().toString());
    }

    @Test
    public void sharingWritesTheCardAndSendsItThroughTheChooserOrSavesItToPictures() throws IOException {
        TemplateEditActivity editor = openTemplate(201);
        shadowOf(editor).clickMenuItem(R.id.menu_share);
        TestSupport.idleUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareTemplateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(201, next.getIntExtra(ShareTemplateActivity.EXTRA_ID, -1));

        // the card: the edit zone cut to the template's background as shown (here at its own size)
        String path = next.getStringExtra(ShareTemplateActivity.EXTRA_PATH);
        Bitmap card = BitmapFactory.decodeFile(path);
        Bitmap bg = BitmapFactory.decodeFile("stubs/data/files/img/tpl1_bg.png");
        assertEquals(bg.getWidth(), card.getWidth());
        assertEquals(bg.getHeight(), card.getHeight());

        ShareTemplateActivity share = Robolectric.buildActivity(ShareTemplateActivity.class, next).setup().get();
        share.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // saving copies the card into the phone's pictures
        share.findViewById(R.id.save_btn).performClick();
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertEquals(share.getString(R.string.save_card_to, saved[0].getPath()), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void eachToolButtonsImageShowsWhenItIsPressedAndWhileTheCardIsDrawnDisabled() {
        TemplateEditActivity editor = openTemplate(201);
        for (int id : new int[] {R.id.change_font, R.id.change_color, R.id.change_text_size, R.id.change_text_gravity}) {
            View button = editor.findViewById(id);
            ImageView image = (ImageView) button.findViewById(R.id.image);
            Drawable normal = image.getDrawable().getCurrent();
            button.setPressed(true);
            Drawable pressed = image.getDrawable().getCurrent();
            button.setPressed(false);
            button.setEnabled(false);
            Drawable disabled = image.getDrawable().getCurrent();
            button.setEnabled(true);
            assertNotSame(normal, pressed);
            assertNotSame(normal, disabled);
            assertNotSame(pressed, disabled);
        }
    }

    @Test
    public void anUnknownTemplateShowsTheRetryViewAndNoTemplateClosesTheEditor() {
        TemplateEditActivity unknown = openTemplate(999);
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.empty).getVisibility());
        assertEquals(View.INVISIBLE, unknown.findViewById(R.id.tool_bar).getVisibility());

        Intent none = new Intent(TestSupport.app(), TemplateEditActivity.class);
        assertTrue(Robolectric.buildActivity(TemplateEditActivity.class, none).setup().get().isFinishing());
    }

    @Test
    public void aLeftEditorStopsHearingOfDownloads() throws Exception {
        Intent it = new Intent(TestSupport.app(), TemplateEditActivity.class).putExtra(TemplateEditActivity.TPL_ID, 201L);
        TemplateEditActivity editor = Robolectric.buildActivity(TemplateEditActivity.class, it).setup().destroy().get();
        assertFalse(FontDownloadTest.listeners("mStateListeners").contains(editor));
    }
}
