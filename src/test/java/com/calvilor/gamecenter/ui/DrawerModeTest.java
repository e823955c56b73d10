package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.AppStart;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.adapter.DrawerAdapter;
import com.calvilor.gamecenter.utils.Store;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The hidden switch to drawer mode, and the start in drawer mode: OldMainActivity as home with its drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerModeTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    @Test
    public void longPressOnTheCatAfterTwentyTapsSwitchesToTheDrawer() {
        TestSupport.app();
        Activity home = AppStart.launch();
        View cat = home.findViewById(R.id.board_cat);
        // Twenty taps followed by a long press must not open the dialog; only the twenty-first tap
        // arms it.
        for (int i = 0; i < 20; i++) {
            cat.performClick();
        }
        cat.performLongClick();
        assertNull(ShadowDialog.getLatestDialog()); // twenty taps are not enough
        cat.performClick();
        cat.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.dialog_drawer_title),
                ((TextView) dialog.findViewById(R.id.custom_dialog_title)).getText().toString());
        // Confirming stores drawer mode, finishes the board and starts the store in its place.
        dialog.findViewById(R.id.custom_dialog_positive).performClick();

        assertTrue(Store.isUsingDrawer(home));
        assertTrue(home.isFinishing());
        assertDrawerHome(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void launcherStartInDrawerModeOpensTheStoreWithItsDrawer() {
        // With the flag set before launch, the board finishes at once and hands over to the store.
        Store.setUsingDrawer(TestSupport.app());
        Activity home = AppStart.launch();
        assertTrue(home.isFinishing());
        assertDrawerHome(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Shared by both tests: the started store has a drawer listing the board's screens.
     */
    private static void assertDrawerHome(Intent started) {
        assertEquals(OldMainActivity.class.getName(), started.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(OldMainActivity.class, started).setup().get();
        assertTrue(store.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        ListView drawer = (ListView) store.findViewById(R.id.navigation_drawer);
        assertTrue(drawer.getAdapter() instanceof DrawerAdapter);
        Resources res = store.getResources();
        String[] tiles = res.getStringArray(R.array.board_label);
        String[] more = res.getStringArray(R.array.board_more_settings);
        // The drawer holds all tiles but two plus every "more" item; with six tiles and nine items
        // that is 13 rows.
        assertEquals(tiles.length - 2 + more.length, drawer.getAdapter().getCount());
        // The drawer starts at tiles[2], so the first two tiles are the ones left out.
        assertEquals(tiles[2], drawer.getAdapter().getItem(0));
        assertEquals(more[more.length - 1], drawer.getAdapter().getItem(drawer.getAdapter().getCount() - 1));
        // an item reaches its screen: "cards" (index 2, as the board's tile 4)
        drawer.performItemClick(null, 2, 2);
        assertEquals(TemplateActivity.class.getName(),
                shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }
}
