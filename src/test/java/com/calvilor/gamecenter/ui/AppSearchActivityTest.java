package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.AppList;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search screen: hot words, a submitted word's results (saved as a recent query), the no-result view and its recommended fonts. */
@RunWith(RobolectricTestRunner.class)
public class AppSearchActivityTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    private static AppSearchActivity open() {
        return Robolectric.buildActivity(AppSearchActivity.class,
                new Intent(TestSupport.app(), AppSearchActivity.class)).setup().get();
    }

    /** Types the word into the search field and presses the keyboard's search key. */
    private static void submit(AppSearchActivity activity, String word) {
        SearchView search = searchView(activity.getWindow().getDecorView());
        EditText field = (EditText) search.findViewById(
                search.getResources().getIdentifier("android:id/search_src_text", null, null));
        field.setText(word);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The SearchView the activity put in its action bar. */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> recentQueries() {
        Cursor c = TestSupport.app().getContentResolver().query(
                Uri.parse("content://com.alrorio.fontcon.MySuggestionProvider/suggestions"),
                new String[] {"query"}, null, null, null);
        List<String> words = new ArrayList<String>();
        while (c.moveToNext()) {
            words.add(c.getString(0));
        }
        c.close();
        return words;
    }

    @Test
    public void hotWordsShowAndAMatchingWordListsItsFontsIsSavedAndARowOpensTheDetail() {
        AppSearchActivity activity = open();
        final GridView hot = (GridView) activity.findViewById(R.id.search_words_recommand_grid);
        TestSupport.idleUntil(() -> hot.getChildCount() > 0);
        assertEquals("可爱", ((TextView) hot.getChildAt(0)).getText().toString());

        submit(activity, "手写");
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() > 0 && list.isShown() && list.getChildCount() > 0);
        Request req = RequestFactory.build(6);
        req.setSearchword("手写");
        List<String> found = new ArrayList<String>();
        for (AppItemInfo app : ((AppList) TestSupport.send(req).get_data().get(1)).mApps) {
            found.add(app.getDocid());
        }
        BaseAppListAdapter results = (BaseAppListAdapter) list.getAdapter();
        assertEquals(found, StoreTabsTest.shown(results));
        TestSupport.idleUntil(() -> recentQueries().contains("手写"));

        BaseAppListAdapter.RankAppInfo first = (BaseAppListAdapter.RankAppInfo) results.getItem(0);
        list.getChildAt(0).findViewById(R.id.body).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(FontDetailActivity.class.getName(), detail.getComponent().getClassName());
        FontDetailActivity font = Robolectric.buildActivity(FontDetailActivity.class, detail).setup().get();
        TextView name = (TextView) font.findViewById(R.id.name1);
        assertEquals(first.packageName, name.getText().toString());
        assertTrue(name.isShown());
        // the row's data is in hand: no spinner over the page
        assertEquals(View.GONE, font.findViewById(R.id.detail_loading_view).getVisibility());
        assertEquals(AppUtils.getSizeString(first.mSize),
                ((TextView) font.findViewById(R.id.size_tv)).getText().toString());
    }

    @Test
    public void aWordThatMatchesNothingShowsTheNoResultView() {
        AppSearchActivity activity = open();
        submit(activity, "nosuchfontanywhere");
        final View empty = activity.findViewById(R.id.empty);
        TestSupport.idleUntil(() -> empty.isShown());
        assertEquals(activity.getString(R.string.no_data_tips),
                ((TextView) empty.findViewById(R.id.empty_text)).getText().toString());
        assertFalse(activity.findViewById(R.id.listview).isShown());
        // the server's recommended fonts fill the grid under it
        Request req = RequestFactory.build(6);
        req.setSearchword("nosuchfontanywhere");
        int recommended = ((AppList) TestSupport.send(req).get_data().get(1)).mApps.size();
        GridView grid = (GridView) empty.findViewById(R.id.search_fail_recommand_grid);
        assertTrue(grid.isShown());
        assertEquals(recommended, grid.getAdapter().getCount());
    }
}
