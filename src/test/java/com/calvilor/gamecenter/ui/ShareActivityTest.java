package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.utils.Store;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * ShareActivity's shown and shared text and its shared picture, for the built-in font and for a
 * store font.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    /** The share text of the stand-in server (stubs/data/catalog.json "share"). */
    private static final String SERVER_TEXT = "我在用字体控换字体，好看的字体都在这里！";

    /**
     * Runs before each test: the share writes its picture to a file that the send intent then
     * points at.
     */
    @Before
    public void mountSdcard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** ShareActivity as FontDetailActivity.handleShareButtonClicked starts it, once it shows the text. */
    private static ShareActivity share(BaseAppListAdapter.RankAppInfo font, int downloadId, String text) {
        Intent it = new Intent(TestSupport.app(), ShareActivity.class);
        // The two tests pass -100 for the built-in font and 0 for a store font.
        it.putExtra("com.calvilor.gamecenter.DOWNLOAD_ID", downloadId);
        it.putExtra("com.calvilor.gamecenter.GAME_INFO", JSONParser.composeJSONObject(font).toString());
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, it).setup().get();
        TextView shown = (TextView) activity.findViewById(R.id.textView1);
        // The text arrives after a server answer, so this returns only once the expected text is
        // shown.
        TestSupport.idleUntil(() -> text.equals(shown.getText().toString()));
        return activity;
    }

    @Test
    public void theDefaultFontSharesTheServersTextWithItsSampleImage() {
        // the built-in font, as the download list offers it (no editor comment)
        BaseAppListAdapter.RankAppInfo font = DownloadManagementActivity.getDefaultBackupFont().mRankAppInfo;
        // The built-in font shows its name followed directly by the server text, with no
        // separator.
        String shown = font.appName + SERVER_TEXT;
        ShareActivity activity = share(font, -100, shown);
        // and the server's image under the font's name, part of the picture shared
        ImageView ad = (ImageView) activity.findViewById(R.id.imageView1);
        TestSupport.idleUntil(() -> ad.getDrawable() != null);
        // an installed font's name is editable, in the font itself
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textView2).getVisibility());

        activity.findViewById(R.id.share_btn).performClick();
        // Sharing finishes asynchronously; peek is used so that polling does not consume the
        // intent.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(shown, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.getPath().endsWith(ShareActivity.SHARE_FILE_NAME));
        Bitmap sample = BitmapFactory.decodeFile(image.getPath());
        View content = activity.findViewById(R.id.shareContent);
        // The shared picture is the shareContent view rendered at its laid-out size.
        assertEquals(content.getWidth(), sample.getWidth());
        assertEquals(content.getHeight(), sample.getHeight());
    }

    @Test
    public void aStoreFontsEditorCommentTakesThePlaceOfTheServersText() {
        // the detail FontDetailActivity got from the server (request 7), mapped as it maps it
        Request detail = RequestFactory.build(7);
        detail.addGetParameter("id", "1001");
        AppItemInfo info = (AppItemInfo) TestSupport.send(detail).get_data().get(0);
        // The detail is mapped with the same conversion FontDetailActivity uses, so the extras
        // match what it would pass.
        BaseAppListAdapter.RankAppInfo font = BaseAppListAdapter.AppItemInfo2RankAppInfo(info);
        ShareActivity activity = share(font, 0, "雅黑手写像写在信纸上一样。");
        // a font not on the phone shows its name read-only, in its preview font
        assertEquals(View.GONE, activity.findViewById(R.id.editText).getVisibility());
        assertEquals("雅黑手写", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());

        // with the app's download link from the server, the shared text leads with it
        String url = "http://files.example/fontcon.apk";
        // Set after the activity has started: the link is read when sharing, not at start.
        Store.setGameCenterPackageUrl(activity, url);
        activity.findViewById(R.id.share_btn).performClick();
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the prefix, the link, one space, and then the editor comment.
        assertEquals("下载字体控：" + url + " 雅黑手写像写在信纸上一样。", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
