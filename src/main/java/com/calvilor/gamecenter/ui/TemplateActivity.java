/*
 * Fetches a list of template groups from the network and shows each group as a tab page in a
 * ViewPager with a sliding tab strip. onCreate wires the views and calls getTemplate, which shows
 * the loading view and sends a request through TransportOperator. The reply comes back to this
 * activity in taskCompleted, which either shows the empty view with its retry button or stores the
 * first response item as mTabInfos and builds the pages in setupTemplates. The current tab's
 * fragment is told when it is selected or unselected on setup, resume and pause.
 */
package com.calvilor.gamecenter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.astuetz.PagerSlidingTabStrip;
import com.calvilor.gamecenter.adapter.TemplateListFragmentAdapter;
import com.calvilor.gamecenter.model.TemplatesList;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.utils.Logger;
import com.alrorio.fontcon.R;

public class TemplateActivity extends BaseActivity
        implements TaskListener {
    /**
     * Used as the log tag and also as the name this listener reports through getListenName.
     */
    private static final String TAG = "TemplateListActivity";
    /**
     * Null until a non-empty reply of type 102 arrives; setupTemplates builds the pages from its
     * mTemplateLists.
     */
    private TemplatesList mTabInfos;
    private ViewPager mViewPager;
    private TemplateListFragmentAdapter mAdapter;
    private View mEmptyView;
    private View mLoadingView;
    private View mContentView;

    /**
     * Nothing in this class changes it from 0, so each setup opens on the first tab.
     */
    private int mCurrPageIndex = 0;

    public static void startActivity(Activity activity) {
        Intent it = new Intent(activity, TemplateActivity.class);
        activity.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideOverlay();
        setContentView(R.layout.template_activity);
        setupActionBar();

        mContentView = findViewById(R.id.tab_page);
        mLoadingView = findViewById(R.id.loading_view);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // Keeps up to three pages on each side of the current one alive, so nearby tab fragments
        // are kept when the user swipes.
        mViewPager.setOffscreenPageLimit(3);

        mEmptyView = findViewById(R.id.empty);
        Button retryBtn = (Button) mEmptyView.findViewById(R.id.retry_btn);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry repeats the whole request, switching back to the loading view first.
                getTemplate();
            }
        });

        getTemplate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        // Before the first successful reply no adapter is set, so getCurrentFragment returns null
        // and nothing is signalled.
        TemplateListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onSelected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        // The null branch is reached while the tabs have not been set up yet.
        TemplateListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onUnSelected();
        } else {
            Logger.d(TAG, "onPause, flagment is null!");
        }
    }

    /**
     * Returns whatever the adapter's getItem gives for the pager's current position, or null while
     * no adapter has been set.
     */
    private TemplateListFragment getCurrentFragment() {
        TemplateListFragment fragment = null;
        TemplateListFragmentAdapter adapter = (TemplateListFragmentAdapter) mViewPager.getAdapter();
        if (adapter != null) {
            fragment = (TemplateListFragment) adapter.getItem(mViewPager.getCurrentItem());
        }
        return fragment;
    }

    private void getTemplate() {
        setLoadingViewVisible(true);

        // Asks for page 0 with 10 entries; taskCompleted checks for the same type 102 to pick out
        // this reply.
        Request request = RequestFactory.build(102);
        request.setPage(0);
        request.setPageNum(10);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        request.setScreenDensity(dm.density);
        TransportOperator.getInstance(this).sendRequest(this, request, null, this, 0);
    }

    /**
     * In both states the empty view is hidden, so exactly one of loading or content shows.
     */
    private void setLoadingViewVisible(boolean visible) {
        if (visible) {
            mLoadingView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mContentView.setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Touches only the empty view; callers hide the loading view themselves when showing it.
     */
    private void setEmptyViewVisible(boolean visible) {
        if (visible) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getListenName() {
        return TAG;
    }

    @Override
    public void taskStarted(HttpTask task) {
    }

    @Override
    public void taskProgress(HttpTask task, Progress progress) {
    }

    /**
     * Must run only after mTabInfos is set, because the adapter is built from its mTemplateLists;
     * the tab strip is bound after the adapter so it sees the new pages.
     */
    private void setupTemplates() {
        mAdapter = new TemplateListFragmentAdapter(getSupportFragmentManager(),
                mTabInfos.mTemplateLists);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mCurrPageIndex);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(mViewPager);

        // onResume has normally already run before the reply arrives, so the first fragment is
        // marked selected here.
        TemplateListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onSelected();
        }
    }

    @Override
    public void taskCompleted(HttpTask task, Response obj) {
        int taskId = obj.getTaskId();
        Logger.d(TAG, "taskCompleted, taskId = " + taskId + "requestType = "
                + obj.getRequestType());

        // An empty data list counts as no result: loading is hidden and the empty view with its
        // retry button is shown, while the content view stays hidden from getTemplate.
        if (obj.get_data().size() == 0) {
            Logger.w(TAG,
                    "taskCompleted obj.get_data() is empty, requestType = " + obj.getRequestType());
            mLoadingView.setVisibility(View.GONE);
            setEmptyViewVisible(true);
            return;
        } else {
            setEmptyViewVisible(false);
        }

        // Only replies of type 102 fill the tabs, and only their first data item is used.
        if (obj.getRequestType() == 102) {
            mTabInfos = (TemplatesList) obj.get_data().get(0);
            setLoadingViewVisible(false);
            setupTemplates();
        }
    }

    @Override
    public void taskFailed(HttpTask task, Throwable ex) {

    }

    @Override
    public void taskCancelled(HttpTask task) {
    }
}
