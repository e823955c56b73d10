package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alrorio.fontcon.R;
import com.calvilor.gamecenter.TestSupport;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The welcome guide (job 28): its five rows, the fourth with the welcome fonts, the last with the group's number. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    @Test
    public void eachOfTheGuidesRowsShows() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ListView list = (ListView) guide.findViewById(R.id.guide_img_listview);
        ListAdapter rows = list.getAdapter();
        assertEquals(5, rows.getCount());
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.guide_apps).getVisibility());
            assertEquals(i == 4 ? View.VISIBLE : View.GONE, row.findViewById(R.id.copy_address).getVisibility());
        }
    }
}
