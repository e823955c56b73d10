package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.TestSupport;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateActivityTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    /** The grid of the fragment the pager shows at its current page. */
    private static GridView currentGrid(ViewPager pager) {
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        Fragment page = adapter.getItem(pager.getCurrentItem());
        // The fragment's view exists only once the pager has attached the page, so idle until it
        // is there before looking up the grid.
        TestSupport.idleUntil(() -> page.getView() != null);
        return (GridView) page.getView().findViewById(R.id.template_grid_view);
    }

    private static long openFirstCell(TemplateActivity activity, ViewPager pager) {
        GridView grid = currentGrid(pager);
        // The cells appear only after the grid's data arrives, and until then getChildAt(0) would
        // be null.
        TestSupport.idleUntil(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        // getNextStartedActivity consumes the intent, so the second call sees only the second
        // tab's click.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(TemplateEditActivity.class.getName(), editor.getComponent().getClassName());
        // -1 marks a missing extra; it never equals an expected template id.
        return editor.getLongExtra(TemplateEditActivity.TPL_ID, -1);
    }

    @Test
    public void eachTemplateGroupBecomesATabWhoseCellsOpenTheirTemplateInTheEditor() {
        Intent start = new Intent(TestSupport.app(), TemplateActivity.class);
        TemplateActivity activity = Robolectric.buildActivity(TemplateActivity.class, start).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        TestSupport.idleUntil(() -> pager.getAdapter() != null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_page).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
        // the strip's tabs, in the server's order of the groups
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        // The test data has two groups, and each one becomes one tab.
        assertEquals(2, tabs.getChildCount());
        assertEquals("心情", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("节日", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals(3, currentGrid(pager).getAdapter().getCount());
        // 201 is the first template of the first group, and 204 the first of the second.
        assertEquals(201, openFirstCell(activity, pager));

        // the second tab shows the second group, not the first one again
        tabs.getChildAt(1).performClick();
        // Clicking a tab must also move the pager, or the grid read next would still be the first
        // group's.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(204, openFirstCell(activity, pager));
    }
}
