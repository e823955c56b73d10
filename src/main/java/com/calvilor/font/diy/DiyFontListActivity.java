/*
 * Shows two pages under a tab strip, the downloaded fonts and the DIY fonts, and swaps them for a
 * detail container when a DIY font is opened. Which of the two is visible, and the title, follow
 * the fragment back stack alone: showDiyFont pushes a transaction named after the font, and every
 * push or pop reaches updateDetailVisibility through the back-stack listener. The DIY page rescans
 * its folder on each resume and hands a tapped font to the activity, so it has to be hosted by
 * this activity.
 */
package com.calvilor.font.diy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.calvilor.gamecenter.ui.BaseActivity;
import com.calvilor.gamecenter.ui.DownloadFragment;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * "My fonts": a page of the downloaded fonts (DownloadFragment) and a page of the DIY fonts, the TTF files
 * the user put in FontUtils.DIY_DIR. A DIY font opens in a DiyFontFragment (preview, install, upload) over
 * the pages; Back returns to the list.
 */
public class DiyFontListActivity extends BaseActivity {
    private static final String TAG = "DiyFontListActivity";

    /**
     * Page positions for PagesAdapter; any position other than PAGE_DOWNLOADED is treated as the
     * DIY page, so PAGE_COUNT must stay at two unless getItem and getPageTitle learn more pages.
     */
    private static final int PAGE_DOWNLOADED = 0;
    private static final int PAGE_DIY = 1;
    private static final int PAGE_COUNT = 2;

    private View mPages;
    private View mDetail;

    public static void startActivity(Context ctx) {
        Intent it = new Intent(ctx, DiyFontListActivity.class);
        // Starting an activity from a non-Activity context, such as a service or the application,
        // needs a new task, or Android refuses the start.
        if (!(ctx instanceof Activity)) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diy_font_list_activity);
        setupActionBar();

        mPages = findViewById(R.id.my_fonts_pages);
        mDetail = findViewById(R.id.diy_font_detail);

        final PagesAdapter adapter = new PagesAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.my_fonts_pager);
        pager.setAdapter(adapter);
        // Only the DIY page is reported, labeled with its tab title.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == PAGE_DIY) {
                    StatisticsUtils.diyFontClick(DiyFontListActivity.this,
                            String.valueOf(adapter.getPageTitle(position)));
                }
            }
        });
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.my_fonts_tabs);
        tabs.setViewPager(pager);

        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        updateDetailVisibility();
                    }
                });
        // The listener reacts only to later changes, so this first call sets the views and title
        // for whatever back stack the activity starts with.
        updateDetailVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        StatisticsUtils.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticsUtils.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home pops the open font only while one is shown; with an empty back stack the base class
        // handles it.
        if ((item.getItemId() == R.id.home || item.getItemId() == android.R.id.home)
                && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Opens a DIY font over the pages; its name is the title until Back. */
    private void showDiyFont(Ttf ttf) {
        Logger.d(TAG, "showDiyFont " + ttf.path);
        // Replace keeps at most one detail fragment in the container, and the entry name is the
        // title updateDetailVisibility reads back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.diy_font_detail, DiyFontFragment.newInstance(ttf.path))
                .addToBackStack(ttf.name)
                .commit();
    }

    private void updateDetailVisibility() {
        // Example: after opening a font named Foo the count is 1, so the detail shows and the
        // title is Foo; one pop brings the count to 0, the pages back and the my_fonts title.
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        boolean showDetail = count > 0;
        mDetail.setVisibility(showDetail ? View.VISIBLE : View.GONE);
        mPages.setVisibility(showDetail ? View.GONE : View.VISIBLE);
        if (showDetail) {
            setTitle(fm.getBackStackEntryAt(count - 1).getName());
        } else {
            setTitle(R.string.my_fonts);
        }
    }

    private class PagesAdapter extends FragmentPagerAdapter {
        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter asks for a page only when the fragment manager has none for
            // that position, so each call builds a new fragment.
            if (position == PAGE_DOWNLOADED) {
                return new DownloadFragment();
            }
            return new DiyFontsFragment();
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == PAGE_DOWNLOADED ? R.string.my_fonts_downloaded : R.string.my_fonts_diy);
        }
    }

    /** The TTF files in FontUtils.DIY_DIR, read again whenever the page comes back (the user may add some). */
    public static class DiyFontsFragment extends Fragment implements AdapterView.OnItemClickListener {
        private DiyFontAdapter mAdapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.diy_font_list_page, container, false);
            ListView list = (ListView) root.findViewById(R.id.diy_font_list);
            TextView empty = (TextView) root.findViewById(R.id.diy_font_empty);
            empty.setText(getString(R.string.diy_font_empty, FontUtils.DIY_DIR));
            // The adapter is created here and filled in onResume, which the fragment lifecycle
            // runs after the view exists.
            mAdapter = new DiyFontAdapter(getActivity());
            list.setAdapter(mAdapter);
            list.setEmptyView(empty);
            list.setOnItemClickListener(this);
            return root;
        }

        @Override
        public void onResume() {
            super.onResume();
            // FontUtils.createCustomFolder runs before every scan, then the adapter's data is
            // replaced with the files found now.
            FontUtils.createCustomFolder();
            mAdapter.setData(findDiyFonts());
            StatisticsUtils.onResume(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            StatisticsUtils.onPause(this);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Ttf ttf = mAdapter.getItem(position);
            StatisticsUtils.diyFontItemClick(getActivity(), ttf.name);
            ((DiyFontListActivity) getActivity()).showDiyFont(ttf);
        }

        private static List<Ttf> findDiyFonts() {
            List<Ttf> fonts = new ArrayList<Ttf>();
            // listFiles gives null when the folder is missing or unreadable, which leaves the list
            // empty.
            File[] files = new File(FontUtils.DIY_DIR).listFiles();
            if (files != null) {
                // Sorting Files orders them by path, case-sensitively on Android, so the list
                // keeps a stable order between resumes.
                Arrays.sort(files);
                for (File file : files) {
                    // Only regular files ending in .ttf in any case match, e.g. A.TTF; Locale.US
                    // keeps the lowercasing independent of the device language. Each Ttf parses
                    // its file while being built, on the thread running onResume.
                    if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".ttf")) {
                        fonts.add(new Ttf(file));
                    }
                }
            }
            return fonts;
        }
    }
}
