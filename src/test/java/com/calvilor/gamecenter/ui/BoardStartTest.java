package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.AppStart;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.model.AdsInfo;
import com.calvilor.gamecenter.model.RootInfo;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.service.GameCenterService;
import com.calvilor.gamecenter.utils.Store;

import java.time.Duration;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The launcher start: the board, its ad tile, its start-up work, its tiles, the "more" dialog, the rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class BoardStartTest {
    /**
     * Each test runs under TestSupport.settle(); the waits below rely on TestSupport.idleUntil
     * rather than on fixed delays.
     */
    @Rule
    public final TestRule settle = TestSupport.settle();

    /**
     * Returns null while the grid has not laid out a child at that position, so the idleUntil
     * checks can call it before the board fills.
     */
    private static TextView label(Activity home, int position) {
        View tile = ((GridView) home.findViewById(R.id.board_grid)).getChildAt(position);
        return tile == null ? null : (TextView) tile.findViewById(R.id.board_icon_label);
    }

    /**
     * The tile must already be laid out, because its view is the grid's child at that position;
     * the position doubles as the item id.
     */
    private static void clickTile(Activity home, int position) {
        GridView grid = (GridView) home.findViewById(R.id.board_grid);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void launcherStartShowsSixLabelledTilesAndTheServerAdTile() {
        Application app = (Application) TestSupport.app();
        // The expected ad comes from the same server request the board makes, so the test follows
        // whatever the server data holds.
        AdsInfo ad = (AdsInfo) TestSupport.send(RequestFactory.build(131)).get_data().get(0);
        Activity home = AppStart.launch();
        assertTrue(home instanceof MainActivity);
        // Tile 1 first carries an ordinary label; the wait ends only once the ad's title has
        // replaced it, not merely once a label exists.
        TestSupport.idleUntil(() -> label(home, 1) != null && ad.mTitle.equals(label(home, 1).getText().toString()));
        View adIcon = ((GridView) home.findViewById(R.id.board_grid)).getChildAt(1).findViewById(R.id.board_icon);
        // The ad image loads asynchronously; a BitmapDrawable background means it has arrived.
        TestSupport.idleUntil(() -> adIcon.getBackground() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, ((View) adIcon.getParent()).getVisibility());
        String[] first = app.getResources().getStringArray(R.array.board_label_first);
        // Position 1 is skipped because it shows the ad title instead of the resource label.
        for (int i : new int[] {0, 2, 3, 4, 5}) {
            assertEquals(first[i], label(home, i).getText().toString());
        }
    }

    @Test
    public void startUpWorkCreatesTheShortcutOnceStartsTheServiceAndKeepsTheServerAnswers() {
        Application app = (Application) TestSupport.app();
        StandInServer.start().clearReceived();
        Activity home = AppStart.launch();
        // The launch itself starts the service, so the first started service must be the package
        // check.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GameCenterService.class.getName(), service.getComponent().getClassName());
        assertEquals("check_game_package", service.getAction());
        // Advances the main looper clock six seconds so delayed start-up work gets to run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestSupport.idleUntil(() -> !Store.getServerConfigs(home).isEmpty() && Store.getExitAdsCount(home) > 0
                && !Store.getGameCenterPackageUrl(home).isEmpty() && !Store.getRootTips(home).title.isEmpty());
        // Exactly one such request since clearReceived, even though several answers were stored.
        assertEquals(1, StandInServer.start().received("gamecenterpackage").size());
        RootInfo root = (RootInfo) TestSupport.send(RequestFactory.build(101)).get_data().get(0);
        assertEquals(root.title, Store.getRootTips(home).title);
        assertEquals(TestSupport.send(RequestFactory.build(16)).get_data().get(0), Store.getGameCenterPackageUrl(home));

        // A second launch must not broadcast a second shortcut install; the count over all
        // broadcasts stays 1.
        AppStart.launch();
        long shortcuts = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
        assertEquals(1, shortcuts);
    }

    @Test
    public void tilesOpenTheStoreAndTheCardsAndDropTheirNewMark() {
        Application app = (Application) TestSupport.app();
        Activity home = AppStart.launch();
        TestSupport.idleUntil(() -> label(home, 4) != null);
        clickTile(home, 0);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(OldMainActivity.class.getName(), store.getComponent().getClassName());
        // The default of true makes a missing extra fail the assertion.
        assertFalse(store.getBooleanExtra("com.calvilor.gamecenter.ACTION_EXTRA_SHOW_SPLASH_ACTIVITY", true));
        // After the click, tile 0 switches from board_label_first to board_label, which drops its
        // new mark.
        assertEquals(app.getResources().getStringArray(R.array.board_label)[0], label(home, 0).getText().toString());
        clickTile(home, 4);
        Intent cards = shadowOf(home).getNextStartedActivity();
        assertEquals(TemplateActivity.class.getName(), cards.getComponent().getClassName());
    }

    @Test
    public void moreDialogListsItsNineItemsAndOpensHelpAndAbout() {
        Application app = (Application) TestSupport.app();
        Activity home = AppStart.launch();
        // The dialog is reopened for each position because picking an item dismisses it.
        for (int position : new int[] {6, 8}) {
            home.findViewById(R.id.board_more).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog's content root holds the grid as its only child.
            GridView items = (GridView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(9, items.getAdapter().getCount());
            assertEquals(app.getResources().getStringArray(R.array.board_more_settings)[position],
                    ((TextView) items.getAdapter().getView(position, null, items)).getText().toString());
            items.performItemClick(null, position, position);
            assertFalse(dialog.isShowing());
            Class<?> screen = position == 6 ? HelpActivity.class : AboutActivity.class;
            assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void rateDialogComesOnTheTenthStartAndRatingOpensTheMarket() {
        Application app = (Application) TestSupport.app();
        // The start counter lives in Store; eight increments make the next launch the ninth start.
        for (int i = 0; i < 8; i++) {
            Store.getAndIncreaseStartTimes(app);
        }
        AppStart.launch(); // ninth start
        assertNull(ShadowDialog.getLatestDialog());
        Activity tenth = AppStart.launch();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.invate_comment_positive).performClick();
        Intent market = shadowOf(tenth).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertFalse(Store.donotRate(app));
    }
}
