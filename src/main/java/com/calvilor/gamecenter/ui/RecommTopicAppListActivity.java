/*
 * Shows the apps of one recommended topic. onCreate reads the topic as a JSON string from an
 * intent extra and parses it into RecommTopicInfo. When that succeeds, it sets the title and gives
 * a ViewPager a one-page adapter whose only page is a RecommTopicAppListFragment built from the
 * topic. The topic name also labels page-start and page-end statistics in onResume and onPause. A
 * launch flagged as coming from a push opens the main activity when back is pressed.
 */
package com.calvilor.gamecenter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.model.RecommTopicInfo;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link android.app.Activity} showing the app list of a recommended topic
 *
 */
public class RecommTopicAppListActivity extends BaseActivity {

    private static String TAG = "RecommTopicAppListActivity";
    public static String KEY_RECOMMTOPIC = "RecommTopicInfo";
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private RecommTopicInfo mTopicInfo;
    /**
     * Set in onCreate from the push-start intent extra, which defaults to false. onBackPressed
     * reads it.
     */
    boolean mIsPushStart = false;

    @Override
    public void onResume() {
        super.onResume();
        // mTopicInfo stays null when parsing failed, so statistics are only recorded for a topic
        // that loaded.
        if (mTopicInfo != null) {
            StatisticsUtils.onPageStart(this, mTopicInfo.mName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTopicInfo != null) {
            StatisticsUtils.onPageEnd(this, mTopicInfo.mName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommtopic_app_list);
        setupActionBar();
        AppUtils.enableHdAcceIfCan(this);
        String infoString = getIntent().getStringExtra("com.alrorio.fontcon.RECOMMTOPIC_INFO");
        mIsPushStart = getIntent().getBooleanExtra("com.calvilor.gamecenter.ISPUSHSTART", false);
        Logger.d(TAG, "getInfoString:" + infoString);
        try {
            // On a JSONException onCreate returns early, leaving the title unset, the pager
            // without an adapter and mTopicInfo null.
            mTopicInfo = JSONParser.parseRecommTopicItem(new JSONObject(infoString));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The parser can also return null without throwing. Only a parsed topic gets a title and a
        // pager adapter.
        if (mTopicInfo == null) {
            Log.w(TAG, "mTopicInfo info is null!");
        } else {
            setTitle(mTopicInfo.mName);
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            mViewPager = (ViewPager) findViewById(R.id.view_pager);
            mViewPager.setAdapter(mSectionsPagerAdapter);
        }
    }

    private void initTitle() {
        // Connects the title bar's search button to AppSearchActivity and its extra button to
        // DownloadManagementActivity.
        final ImageButton searchBtn = (ImageButton) findViewById(R.id.title_button_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(RecommTopicAppListActivity.this, AppSearchActivity.class);
                startActivity(it);
            }

        });

        final ImageButton fbBtn = (ImageButton) findViewById(R.id.title_button_extra_1);
        fbBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(RecommTopicAppListActivity.this,
                        DownloadManagementActivity.class);
                startActivity(it);
            }

        });
    }

    private void updateDownloadCount() {
        ImageView iv;
        TextView tv;
        iv = (ImageView) findViewById(R.id.dl_update);
        tv = (TextView) findViewById(R.id.udpate_num);
        // Counts all downloads except the app's own and writes the number into the badge text.
        // Both the icon and the number are hidden when the count is 0.
        int downloadCount = DownloadMgrImpl.getInstance(getApplicationContext())
                .getAllDownloadsExceptSelf().size();
        tv.setText(Integer.toString(downloadCount));
        if (downloadCount == 0) {
            iv.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        } else {
            iv.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (mIsPushStart) {
            // The main activity is started before super.onBackPressed finishes this one, so a
            // push-started topic page returns to the main screen on its first tab without the
            // splash.
            startMainActivity();
        }
        super.onBackPressed();
    }

    private void startMainActivity() {
        Intent it = new Intent(this, MainActivity.class);
        it.putExtra("com.calvilor.gamecenter.ACTION_EXTRA_SHOW_SPLASH_ACTIVITY", false);
        it.putExtra("com.calvilor.gamecenter.ACTION_EXTRA_MAIN_TAB_INDEX", 0);
        startActivity(it);
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Only position 0 builds a fragment. getCount reports 1 page, so no other position is
            // requested.
            if (position == 0) {
                return RecommTopicAppListFragment.newInstance(mTopicInfo);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
