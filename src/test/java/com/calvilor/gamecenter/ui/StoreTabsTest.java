package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.AppList;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store's three tabs (recommended, ranking, categories) as MainActivity opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StoreTabsTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    /** The store as OldMainActivity.startOldMainActivity opens it. */
    static OldMainActivity openStore() {
        Intent intent = new Intent(TestSupport.app(), OldMainActivity.class);
        intent.putExtra("com.calvilor.gamecenter.ACTION_EXTRA_SHOW_SPLASH_ACTIVITY", false);
        intent.putExtra("com.calvilor.gamecenter.ACTION_EXTRA_MAIN_TAB_INDEX", 0);
        return Robolectric.buildActivity(OldMainActivity.class, intent).setup().get();
    }

    /**
     * Index 0 is the recommended tab, 1 is ranking and 2 is categories.
     */
    static BaseFragment tab(OldMainActivity store, int index) {
        ViewPager pager = (ViewPager) store.findViewById(R.id.view_pager);
        return (BaseFragment) ((OldMainActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(index);
    }

    /** The docids the server answers for a list type, board or category id and page offset pn (12 a page). */
    static List<String> served(int type, int boardOrCategory, int pn) {
        Request req = RequestFactory.build(type);
        // pn is an item offset, not a page number: the second page is pn 12, not 1.
        req.setPage(pn);
        req.setPageNum(12);
        req.setCategoryId(boardOrCategory);
        Response resp = TestSupport.send(req);
        List<String> docids = new ArrayList<String>();
        // An empty answer gives an empty list rather than failing on get(0).
        for (AppItemInfo app : resp.get_data().isEmpty() ? new ArrayList<AppItemInfo>()
                : ((AppList) resp.get_data().get(0)).mApps) {
            docids.add(app.getDocid());
        }
        return docids;
    }

    static List<String> shown(BaseAppListAdapter adapter) {
        List<String> docids = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            docids.add(((BaseAppListAdapter.RankAppInfo) adapter.getItem(i)).docid);
        }
        return docids;
    }

    /** The app adapter behind a list with a footer (or header). */
    static BaseAppListAdapter listed(ListView list) {
        // This throws ClassCastException if the list has neither a header nor a footer.
        return (BaseAppListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static String rowName(ListView list, int row) {
        // Converts an adapter row to a child index by skipping the headers and the scrolled-off
        // rows; the row must be on screen, or getChildAt returns null.
        View view = list.getChildAt(list.getHeaderViewsCount() + row - list.getFirstVisiblePosition());
        return ((TextView) view.findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void recommendedShowsFontsAndBannerAndLoadsTheNextPageAtTheEnd() {
        final RecommFontFragment recomm = (RecommFontFragment) tab(openStore(), 0);
        final ListView list = (ListView) recomm.getView().findViewById(R.id.listview);
        // Waiting for more than two children makes sure font rows are laid out, not only the
        // header views.
        TestSupport.idleUntil(() -> recomm.mAdapter.getCount() > 0 && list.getChildCount() > 2);
        List<String> first = served(1, 0, 0);
        assertEquals(first, shown(recomm.mAdapter));
        assertEquals(((BaseAppListAdapter.RankAppInfo) recomm.mAdapter.getItem(0)).appName, rowName(list, 0));
        // the top banner (position 1) is shown
        ViewPager banner = (ViewPager) list.findViewById(R.id.viewpager);
        assertTrue(banner.isShown());
        assertEquals(1, banner.getAdapter().getCount());

        // Showing the last row triggers the next page; the footer disappears once that load has
        // ended.
        list.setSelection(list.getCount() - 1);
        TestSupport.idleUntil(() -> list.getFooterViewsCount() == 0);
        List<String> all = new ArrayList<String>(first);
        all.addAll(served(1, 0, 12));
        assertEquals(all, shown(recomm.mAdapter));
    }

    @Test
    public void rankingShowsTheFirstBoardAndItsSubTabSwitchesToTheSecond() {
        final BoardAppListFragment rank = (BoardAppListFragment) tab(openStore(), 1);
        final TextView left = (TextView) rank.getView().findViewById(R.id.left);
        final TextView middle = (TextView) rank.getView().findViewById(R.id.middle);
        // the board's next page loads once its last row shows
        final List<String> first = served(4, 1, 0);
        first.addAll(served(4, 1, 12));
        TestSupport.idleUntil(() -> shown(rank.mAdapter).equals(first));
        assertEquals("热门榜", left.getText().toString());
        assertEquals("新品榜", middle.getText().toString());
        assertTrue(left.isSelected());

        final List<String> second = served(4, 2, 0);
        middle.performClick();
        // Only the prefix is compared, since the second board may also load its next page while it
        // is being checked.
        TestSupport.idleUntil(() -> {
            List<String> now = shown(rank.mAdapter);
            return now.size() >= second.size() && now.subList(0, second.size()).equals(second);
        });
        assertTrue(middle.isSelected());
        assertFalse(left.isSelected());

        // back on the first board, whose end was reached before, its next page loads again at the end
        left.performClick();
        // Back on the first board, only its first 12 fonts show again, so reaching the end must
        // load page two once more.
        TestSupport.idleUntil(() -> shown(rank.mAdapter).equals(first.subList(0, 12)));
        ListView list = (ListView) rank.getView().findViewById(R.id.listview);
        list.setSelection(list.getCount() - 1);
        TestSupport.idleUntil(() -> shown(rank.mAdapter).equals(first));
    }

    @Test
    public void categoriesShowTheServersAndAClickListsThatCategorysFonts() {
        OldMainActivity store = openStore();
        final GridView grid = (GridView) tab(store, 2).getView().findViewById(R.id.category_app_grid_view);
        // The server answers four categories; cell 2 is the one clicked.
        TestSupport.idleUntil(() -> grid.getChildCount() == 4);
        View cell = grid.getChildAt(2);
        assertEquals("书法", ((TextView) cell.findViewById(R.id.category_name)).getText().toString());

        cell.performClick();
        Intent started = shadowOf(store).getNextStartedActivity();
        assertEquals(CategoryAppListActivity.class.getName(), started.getComponent().getClassName());
        CategoryAppListActivity category = Robolectric.buildActivity(CategoryAppListActivity.class, started)
                .setup().get();
        assertEquals("书法", category.getTitle().toString());
        final ListView list = (ListView) category.findViewById(R.id.listview);
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 1);
        // The category screen shows exactly the server's first page for that category.
        assertEquals(served(9, 3, 0), shown(listed(list)));
    }
}
