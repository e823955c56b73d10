package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A topic (a board) opened from the recommended tab's top banner lists its fonts under the topic's header. */
@RunWith(RobolectricTestRunner.class)
public class RecommTopicAppListActivityTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    @Test
    public void theTopBannerOpensItsTopicListingTheFontsUnderImageAndBrief() {
        // Opens the store the same way StoreTabsTest does, so its helpers apply here.
        OldMainActivity store = StoreTabsTest.openStore();
        ListView recomm = (ListView) StoreTabsTest.tab(store, 0).getView().findViewById(R.id.listview);
        final ViewPager banner = (ViewPager) recomm.findViewById(R.id.viewpager);
        // The banner fills asynchronously; it must be shown and hold a page before it can be
        // clicked.
        TestSupport.idleUntil(() -> banner.isShown() && banner.getChildCount() > 0);
        banner.getChildAt(0).performClick();
        Intent started = shadowOf(store).getNextStartedActivity();
        assertEquals(RecommTopicAppListActivity.class.getName(), started.getComponent().getClassName());

        RecommTopicAppListActivity topic = Robolectric.buildActivity(RecommTopicAppListActivity.class, started)
                .setup().get();
        assertEquals("可爱字体专题", topic.getTitle().toString());
        final ListView list = (ListView) topic.findViewById(R.id.listview);
        // The list has one header, so more than one child means at least one font row is laid out.
        TestSupport.idleUntil(() -> StoreTabsTest.listed(list).getCount() > 0 && list.getChildCount() > 1);
        // The topic shows exactly what the server answers for this board's first page, in the same
        // order.
        assertEquals(StoreTabsTest.served(4, 101, 0), StoreTabsTest.shown(StoreTabsTest.listed(list)));
        assertEquals(1, list.getHeaderViewsCount());
        TextView brief = (TextView) list.findViewById(R.id.recommtopic_headerbrief);
        assertTrue(brief.isShown());
        assertEquals("卡通、童趣、少女心，可爱字体一网打尽。", brief.getText().toString());
        assertTrue(list.findViewById(R.id.recommtopic_headerimg).isShown());
        // rowName skips the header, so row 0 is the first font, not the header.
        BaseAppListAdapter.RankAppInfo first = (BaseAppListAdapter.RankAppInfo) StoreTabsTest.listed(list).getItem(0);
        assertEquals(first.appName, StoreTabsTest.rowName(list, 0));
    }
}
