/*
 * Shows one template group, received as a serialized TemplatesList.Templates argument under the
 * key "templates", as a grid of its single templates. The hosting activity calls onSelected when
 * this page becomes the current tab, which sets mOnVisibled and records a show statistic; if the
 * view is built after that, onCreateView records it as well. The load-more flags only track state,
 * since loading further data is not supported.
 */
package com.calvilor.gamecenter.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.calvilor.gamecenter.adapter.TemplateListAdapter;
import com.calvilor.gamecenter.model.TemplatesList;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

public class TemplateListFragment extends Fragment {
    private static final String TAG = "TemplateListFragment";

    /**
     * Static, so every instance posts to the looper of the thread that first loaded this class.
     */
    public static Handler mHandler = new Handler();

    protected TemplateListAdapter mAdapter;

    protected View mListViewZone;
    private GridView mTemplateList;
    /**
     * Read from the arguments in onCreate; onCreateView and getTemplateName use it without a null
     * check.
     */
    public TemplatesList.Templates mTemplates;

    protected boolean mHasMoreData = true;

    /**
     * Set by onSelected; nothing in this class clears it.
     */
    private boolean mOnVisibled = false;
    private boolean mLoading = false;

    public String getTemplateName() {
        return mTemplates.mTemplateName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mTemplates = (TemplatesList.Templates) args.getSerializable("templates");
        }
        Logger.d(TAG, "onCreate, mTemplates = " + mTemplates);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateViewImpl,mOnVisibled = " + mOnVisibled);

        View rootView = inflater.inflate(R.layout.template_list_fragment, container, false);

        mListViewZone = rootView.findViewById(R.id.list_view);
        mTemplateList = (GridView) rootView.findViewById(R.id.template_grid_view);
        // If no arguments supplied mTemplates, this line throws a NullPointerException.
        mAdapter = new TemplateListAdapter(getActivity(), mTemplates.mSingleTemplates, this);
        mTemplateList.setAdapter(mAdapter);

        // When this page was already selected before its view was built, the show statistic is
        // recorded here too.
        if (mOnVisibled) {
            StatisticsUtils.templateListShow(getActivity(), mTemplates.mTemplateName);
        }

        return rootView;
    }

    public void onSelected() {
        Logger.d(TAG, "onSelected");
        mOnVisibled = true;
        // onSelected can arrive before onCreate has read the arguments, so the name is only used
        // once mTemplates is set.
        if (mTemplates != null) {
            StatisticsUtils.templateListShow(getActivity(), mTemplates.mTemplateName);
        }
    }

    public void onUnSelected() {
        Logger.d(TAG, "onUnSelected");
    }

    public void onLastItemVisible() {
        Logger.d(TAG, "onLastItemVisible, mHasMoreData = " + mHasMoreData + ", mLoading = "
                + mLoading);
        // Returns only when there is no more data and no load is running; in every other case it
        // just marks a load as running.
        if (!mHasMoreData && !mLoading) {
            return;
        } else {
            mLoading = true;
        }

        // don't support load more data.
    }

    /**
     * Posts the adapter refresh and the end flag to the shared handler; isEnd true clears
     * mHasMoreData so later calls to onLastItemVisible return early.
     */
    protected void finishLoadMore(final boolean isEnd) {
        Logger.d(TAG, "finishLoadMore, isEnd = " + isEnd);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                if (isEnd) {
                    mHasMoreData = false;
                }
            }
        });
    }
}
