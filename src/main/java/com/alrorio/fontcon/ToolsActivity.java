package com.alrorio.fontcon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.calvilor.gamecenter.model.BoardTabInfoList;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.ui.BaseActivity;
import com.alrorio.fontcon.fragment.AdsItemFragment;

import java.util.ArrayList;
import java.util.List;

public class ToolsActivity extends BaseActivity implements TaskListener,
        AdsItemFragment.OnFragmentInteractionListener, View.OnClickListener {
    private static final String TAG = "ToolsActivity";
    private PagerSlidingTabStrip mTabsView;
    private View mEmptyView;
    private View mLoadingView;
    private List<BoardTabInfoList.BoardTabInfo> mTabsList = new ArrayList<BoardTabInfoList.BoardTabInfo>();
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideOverlay();
        setupActionBar();
        setContentView(R.layout.activity_tools);
        initViews();
        requestAds();
    }

    private void initViews() {
        mLoadingView = findViewById(R.id.loading_view);
        mEmptyView = findViewById(R.id.empty);
        findViewById(R.id.retry_btn).setOnClickListener(this);
        mTabsView = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter starts with an empty mTabsList. Pages appear only after update() calls
        // notifyDataSetChanged().
        mPagerAdapter = new AdsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // The pager must already have its adapter here. PagerSlidingTabStrip rejects a ViewPager
        // with no adapter.
        mTabsView.setViewPager(mViewPager);
    }

    private void requestAds() {
        // The request type 200 must match the case handled in taskCompleted. Otherwise the
        // response is ignored.
        Request request = RequestFactory.build(200);
        TransportOperator.getInstance(this).sendRequest(this, request, null, this, 200);
    }

    @Override
    public void onFragmentInteraction(String id) {

    }

    /**
     * Titles, count and pages are read live from mTabsList. FragmentPagerAdapter keeps the
     * fragment it already created for a position and does not call getItem again for it.
     */
    class AdsPagerAdapter extends FragmentPagerAdapter {

        public AdsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabsList.get(position).sname;
        }

        @Override
        public int getCount() {
            return mTabsList.size();
        }

        @Override
        public Fragment getItem(int position) {
            BoardTabInfoList.BoardTabInfo info = mTabsList.get(position);
            String id = String.valueOf(info.boardid);
            String name = info.sname;
            AdsItemFragment fragment = AdsItemFragment.newInstance(id, name);
            return fragment;
        }

    }

    @Override
    public void taskStarted(HttpTask task) {

    }

    @Override
    public void taskProgress(HttpTask task, Progress progress) {

    }

    @Override
    public void taskCompleted(HttpTask task, Response obj) {
        // The loading view is hidden for every completed response, before its content is checked.
        hideLoadingView();
        // A response with no data shows the empty view and its retry button.
        if (obj.get_data().size() == 0) {
            Log.w(TAG, "taskCompleted obj.get_data() is empty, requestType = " + obj.getRequestType());
            showEmptyView();
            return;
        }
        switch (obj.getRequestType()) {
            case 200:
                // Clearing first makes a retry replace the tabs instead of appending to them.
                mTabsList.clear();
                // The first data element is assumed to be a BoardTabInfoList. Any other type
                // throws ClassCastException.
                BoardTabInfoList boardTabInfos = (BoardTabInfoList)obj.get_data().get(0);
                // An empty tab list still falls through to update(), so the pager is refreshed
                // with zero pages behind the empty view.
                if (boardTabInfos.mBoardTabInfos.isEmpty()) {
                    showEmptyView();
                }
                for (int i = 0; i < boardTabInfos.mBoardTabInfos.size(); i++) {
                    mTabsList.add(boardTabInfos.mBoardTabInfos.get(i));
                    Log.d(TAG, "tab name " + boardTabInfos.mBoardTabInfos.get(i).sname);
                }
                update();
                break;
        }
    }

    private void hideLoadingView() {
        mLoadingView.setVisibility(View.GONE);
    }

    private void update() {
        // With zero or one tab the strip is hidden and only the pager is shown.
        if (mTabsList.size() <= 1) {
            mTabsView.setVisibility(View.GONE);
        }
        mPagerAdapter.notifyDataSetChanged();
    }

    private void showEmptyView() {
        mLoadingView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void taskFailed(HttpTask task, Throwable ex) {

    }

    @Override
    public void taskCancelled(HttpTask task) {

    }

    @Override
    public String getListenName() {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry_btn:
                // Retry clears the empty view and sends the same type 200 request again.
                hideEmptyView();
                requestAds();
                break;
        }
    }

    private void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tools, container, false);
            return rootView;
        }
    }
}
