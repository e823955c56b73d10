package com.alrorio.fontcon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrorio.fontcon.fragment.AdsItemFragment;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.ui.MainActivity;
import com.calvilor.gamecenter.utils.Store;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Exit ads (request 132, images cached by DownloadImages, shown on Back) and the ad wall (requests 200/201). */
@RunWith(RobolectricTestRunner.class)
public class AdWallAndExitAdsTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    private final Application mApp = (Application) TestSupport.app();

    /**
     * Drains the app's queue of started services until one for cls turns up. Services taken off
     * before it are gone for later calls. Throws once the queue is empty.
     */
    private Intent startedService(Class<?> cls) {
        for (Intent it; (it = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (cls.getName().equals(it.getComponent().getClassName())) {
                return it;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    @Test
    public void exitAdsAreFetchedTheirImagesCachedAndOneShownOnBack() throws Exception {
        MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The exit ads (request 132) are fetched in the background. The stubbed response holds two
        // of them.
        TestSupport.idleUntil(() -> Store.getExitAdsCount(mApp) == 2);
        assertEquals("com.fontcon.app.notes", Store.getExitAds(mApp, 0).packageName);

        // MainActivity has already started DownloadImages. Robolectric does not run started
        // services, so the test replays that intent through the service by hand.
        Intent fetch = startedService(DownloadImages.class);
        Robolectric.buildIntentService(DownloadImages.class, fetch).create().handleIntent();
        for (String name : new String[] {"leave1.png", "leave2.png"}) {
            File cached = DownloadImages.getImageFile(mApp, "http://files.example/img/" + name);
            // Each cached file must equal the served image byte for byte.
            assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/img", name).toPath()),
                    Files.readAllBytes(cached.toPath()));
        }

        // The images are cached before Back is pressed, so the dialog can show one as a
        // BitmapDrawable.
        board.onBackPressed();
        assertEquals(board.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView image = (ImageView) dialog.findViewById(R.id.exit_ads_image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        image.performClick();
        // The check accepts either ad's package because it looks only at their shared prefix.
        String market = shadowOf(board).getNextStartedActivity().getDataString();
        assertTrue(market, market.startsWith("market://details?id=com.fontcon.app."));
    }

    @Test
    public void adWallShowsATabPerServerBoardAndTheBoardsApps() {
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        // The tab strip's first child is the container that holds one TextView per tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) tools.findViewById(R.id.tabs)).getChildAt(0);
        // One tab per server board. The stub response has two boards.
        TestSupport.idleUntil(() -> tabs.getChildCount() == 2);
        assertEquals("精品应用", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("实用工具", ((TextView) tabs.getChildAt(1)).getText().toString());

        // This is the tag FragmentPagerAdapter gives page 0. It only exists once the pager has
        // attached that page.
        String tag = "android:switcher:" + R.id.view_pager + ":0";
        TestSupport.idleUntil(() -> tools.getSupportFragmentManager().findFragmentByTag(tag) != null);
        AdsItemFragment first = (AdsItemFragment) tools.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = (ListView) first.getView().findViewById(R.id.listview);
        // The first board holds three apps in the stub response.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 3);
        // an app with an image is a banner row; the others show name and brief
        View banner = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, banner.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, banner.findViewById(R.id.name).getVisibility());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("文字壁纸", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("把一句话做成壁纸。", ((TextView) row.findViewById(R.id.description)).getText().toString());
    }
}
