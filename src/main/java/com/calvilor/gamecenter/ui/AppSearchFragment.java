/*
 * Shows a grid of hot search words fetched from the network and opens the search result list when
 * one is tapped. onCreateViewImpl builds the views and calls getHotWords, which shows the loading
 * view and sends request type 5 with this fragment as listener. taskCompleted stores the returned
 * list in mWords and refreshes the grid. The inner adapter reads mWords directly, splits each
 * entry into text and background color, and sends a tapped word to
 * AppSearchActivity.toSearchListFragment. An empty response shows the empty view, whose retry
 * button calls getHotWords again.
 */
package com.calvilor.gamecenter.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.ui.widget.AppGridView;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

import java.util.List;

public class AppSearchFragment extends BaseFragment implements TaskListener {
    private static final String TAG = "AppSearchFragment";
    private AppGridView mSearchWordsRecGrid;
    public SearchRecomGridAdapter mSearchGridAdapter;
    /**
     * Shared with the inner adapter: null until the first type-5 response, so getCount returns 0
     * until then, and replaced as a whole on each later response.
     */
    private List<String> mWords;
    private View mLoadingView;
    private View mEmptyView;
    private Button mRetryBtn;

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    /**
     * TextUtils.isEmpty covers both null and "", so those words are dropped; otherwise the host,
     * which must be an AppSearchActivity for the cast to succeed, switches to the result list.
     */
    private void sendSearchRequest(String word) {
        Log.d(TAG, "sendSearchRequest, word = " + word);
        if (!TextUtils.isEmpty(word)) {
            ((AppSearchActivity) getActivity()).toSearchListFragment(word);
        }
    }

    @Override
    protected View onCreateViewImpl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.app_search_fragment, container, false);
        mLoadingView = rootView.findViewById(R.id.loading_view);
        mEmptyView = rootView.findViewById(R.id.empty_view);
        // The retry button lives inside the empty view, so it can only be tapped after
        // showEmptyView has made that view visible.
        mRetryBtn = (Button) mEmptyView.findViewById(R.id.retry_btn);
        mSearchWordsRecGrid = (AppGridView) rootView.findViewById(R.id.search_words_recommand_grid);
        mSearchGridAdapter = new SearchRecomGridAdapter(getActivity());
        mSearchWordsRecGrid.setAdapter(mSearchGridAdapter);
        mRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHotWords();
            }
        });
        // Each new view starts its own fetch; the words arrive later through taskCompleted.
        getHotWords();
        return rootView;
    }

    /**
     * Hides the empty view, shows loading and sends request type 5 with task id 0; taskCompleted
     * handles the reply by matching the same type.
     */
    private void getHotWords() {
        setLoadingViewVisible(true);
        Request request = RequestFactory.build(5);
        TransportOperator.getInstance(getActivity()).sendRequest(getActivity(), request, null, this, 0);
    }

    @Override
    public void taskStarted(HttpTask task) {

    }

    @Override
    public void taskProgress(HttpTask task, Progress progress) {

    }

    /**
     * Both branches hide the empty view; only the loading view differs, so false means the grid
     * content is showing.
     */
    private void setLoadingViewVisible(boolean visible) {
        if (visible) {
            mEmptyView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        }
    }

    private void showEmptyView() {
        mLoadingView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void taskCompleted(HttpTask task, Response obj) {
        Log.d(TAG, "taskCompleted, requestType = " + obj.getRequestType());
        if (obj.get_data().size() == 0) {
            Log.w(TAG, "taskCompleted obj.get_data() is empty");
            showEmptyView();
            return;
        }
        if (obj.getRequestType() == 5) {
            mWords = (List<String>) obj.get_data().get(0);
            if (mWords.size() == 0) {
            }
            setLoadingViewVisible(false);
            // The adapter holds no copy of the list, so this notify is what makes the grid re-read
            // mWords.
            mSearchGridAdapter.notifyDataSetChanged();
        }

        // The fragment may be detached by the time the reply arrives, so the keyboard is only
        // requested while attached.
        if (getActivity() != null) {
            ((AppSearchActivity) getActivity()).showInputKeyboard();
        }
    }

    @Override
    public void taskFailed(HttpTask task, Throwable ex) {

    }

    @Override
    public void taskCancelled(HttpTask task) {

    }

    /**
     * Backed by the outer mWords, so it only changes when taskCompleted replaces that list and
     * calls notifyDataSetChanged.
     */
    private class SearchRecomGridAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * Built once on first use and shared by every word background; each ShapeDrawable still
         * gets its own paint color.
         */
        private Shape mShape;
        private LayoutInflater mLayoutInflater;

        public SearchRecomGridAdapter(Context context) {

            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {

            return mWords == null ? 0 : mWords.size();
        }

        @Override
        public Object getItem(int position) {

            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        /**
         * Returns a new filled rounded rectangle of the given color over the shared shape, so
         * backgrounds of different words never share a color.
         */
        private ShapeDrawable getShapeDrawable(int color) {
            if (mShape == null) {
                float radius = getResources().getDimension(R.dimen.word_bg_radius);
                // Eight values are an x and y radius for each of the four corners; with null inset
                // and inner radii the shape is a solid rounded rectangle.
                float outerR[] = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
                mShape = new RoundRectShape(outerR, null, null);
            }
            ShapeDrawable sd = new ShapeDrawable(mShape);
            sd.getPaint().setColor(color);
            return sd;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled view is reused as is; only a new cell is inflated.
                convertView = mLayoutInflater.inflate(R.layout.app_searchwords_grid, parent, false);
            }
            // The cell layout's root is cast straight to TextView.
            TextView searchwordView = (TextView) convertView;
            if (null != mWords) {
                // each hot word arrives as "<text>#@<color>"
                String[] texts = mWords.get(position).split("#@");
                // For "abc#@#FF8800" texts is {"abc", "#FF8800"}; an entry without the separator
                // leaves texts with length 1, so texts[1] throws ArrayIndexOutOfBoundsException,
                // and a color string Color.parseColor rejects throws IllegalArgumentException.
                searchwordView.setText(texts[0]);
                ShapeDrawable sd = getShapeDrawable(Color.parseColor(texts[1]));
                searchwordView.setBackgroundDrawable(sd);
            }
            convertView.setClickable(true);
            // A new listener is set on every bind so a recycled cell reports its current position,
            // not the one it was first bound to.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "GirdViewClickLs onClick");
                    // findViewById also matches the view itself, so this finds the clicked
                    // TextView when it carries the searchword id.
                    TextView tv = (TextView) v.findViewById(R.id.searchword);
                    String text = tv.getText().toString();
                    sendSearchRequest(text);
                    StatisticsUtils.searchHotwordClick(mContext, position, text);
                }
            });

            return convertView;
        }
    }

    @Override
    public String getListenName() {
        return TAG;
    }

    @Override
    protected void onFragmentSelected() {
        Logger.d(TAG, "fragment selected");
        StatisticsUtils.onResume(this);
    }

    @Override
    protected void onFragmentUnSelected() {
        Logger.d(TAG, "fragment unselected");
        StatisticsUtils.onPause(this);
    }
}
