/*
 * Supplies the shared list-screen frame: it inflates a layout holding a loading view, a list zone,
 * an empty view with a retry button and a list-empty view, then hands control to the subclass's
 * init. Subclasses supply init, update and loadMore. The retry button calls update, and scrolling
 * near the end of the list starts loadMore on a new thread under the shared static lock.
 * Subclasses report each load-more result through finishLoadMore, which hides the footer on the
 * main handler and, at the end of the data, removes the footer and sets mLoadingFinished so later
 * scrolls start no further loads.
 */
package com.calvilor.gamecenter.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.alrorio.fontcon.R;

public abstract class BaseListFragment extends BaseFragment {


    private final static String TAG = BaseListFragment.class.getName();
    
    protected BaseAppListAdapter mAdapter;
    
    protected View mLoadingView;
    
    protected View mListViewZone;
    
    protected Button mRetryBtn;
    
    protected View mEmptyView;
    protected View mListEmptyView;
    protected ListView mPullRefreshListView;

    protected LinearLayout mLoadingMore;
    public final static String EXTRA_INFO = "infos";
    /**
     * Static and built with the no-argument constructor, so it posts to the looper of the thread
     * that first initializes this class; finishLoadMore uses it to reach the views from the loader
     * thread.
     */
    protected static Handler mHandler = new Handler();
    /**
     * Static, so loadMore calls from every instance of every subclass run one at a time.
     */
    protected static Object mLock = new Object();
    /**
     * Paging position sent with each request; subclasses reset and advance it.
     */
    protected int mCurrentPage = 0;
    /**
     * Number of items asked for in each page request.
     */
    public static final int PAGE_NUM = 12;
  
    protected abstract void loadMore();
    protected abstract void init(Bundle savedInstanceState);
    protected abstract void update();
    
    /**
     * which tasks send to the server for request data
     */
    protected static int TASK_REFRESH = 11110;
    protected static int TASK_LOADMORE = 11111;

    @Override
    protected void onFragmentSelected() {
        if (mAdapter != null) {
            mAdapter.onResume();
        } else {
            Log.w(TAG, "mAdapter is null when selected");
        }
    }

    @Override
    protected void onFragmentUnSelected() {
        if (mAdapter != null) {
            mAdapter.onPause();
        } else {
            Log.w(TAG, "mAdapter is null when unSelected");
        }
    }
    
    protected static Handler mHander = new Handler();
    /**
     * Posts instead of changing the views at once, so worker threads may call it; the change
     * happens only when the handler's looper runs the Runnable. true shows only the spinner, false
     * shows only the list zone.
     */
    protected void setLoadingVisible(boolean loading) {
        if (loading) {
            // Show loading view, hide others
            mHander.post(new Runnable() {
                @Override
                public void run() {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mListViewZone.setVisibility(View.GONE);
                }
            });
        } else {
            mHander.post(new Runnable() {
                @Override
                public void run() {
                    mLoadingView.setVisibility(View.GONE);
                    mListViewZone.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
    /**
     * Show empty view
     */
    protected void showEmptyView() {
        // Changes views directly, so it must run on the UI thread, unlike setLoadingVisible.
        Log.d(TAG, "showEmptyView");
        mLoadingView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    	mListViewZone.setVisibility(View.GONE);
    }
    
    /**
     * Hide empty view
     */
    protected void hideEmptyView() {
        Log.d(TAG, "hideEmptyView");
    	mListViewZone.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }  
    
    /**
     * Same as showEmptyView but uses the separate list-empty view, for a reply that succeeded with
     * no rows.
     */
    protected void showListEmptyView() {
        Log.d(TAG, "showListEmptyView");
        mLoadingView.setVisibility(View.GONE);
    	mListEmptyView.setVisibility(View.VISIBLE);
        mListViewZone.setVisibility(View.GONE);
    }
    
    /**
     * Hide list empty view
     */
    protected void hideListEmptyView() {
        Log.d(TAG, "hideListEmptyView");
        mListEmptyView.setVisibility(View.GONE);
      	mListViewZone.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected View onCreateViewImpl(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateViewImpl");
        // attachToRoot is false because the fragment returns the view and its container attaches
        // it.
        View rootView = inflater.inflate(R.layout.app_list_fragment,
                container, false);

        mLoadingView = rootView.findViewById(R.id.loading_view);
        mListViewZone = rootView.findViewById(R.id.list_view);
        
        mEmptyView = rootView.findViewById(R.id.empty);
        mRetryBtn = (Button)mEmptyView.findViewById(R.id.retry_btn);
        // Retry hides the empty view, shows the spinner and asks the subclass to reload from the
        // first page.
        mRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mEmptyView.setVisibility(View.GONE);
                setLoadingVisible(true);
                update();
            }
        });
        
        
        mListEmptyView = rootView.findViewById(R.id.list_empty);
        mPullRefreshListView = (ListView) rootView
                .findViewById(R.id.listview);
       
        // Inflated with no parent; this class only removes it from the list, so it shows only
        // after a subclass adds it as a footer.
        mLoadingMore = (LinearLayout)inflater.inflate(R.layout.list_foot_loading_more, null);
        mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

        	 
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {                
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                
                boolean mLastItemVisible=false;  

                // Needs real rows beyond headers and footers, and the last visible position must
                // reach the second-to-last item. Example: 12 rows plus 1 footer gives total 13;
                // first 5 with 7 visible gives 12 >= 12, which counts as near the end.
                if (totalItemCount > mPullRefreshListView.getHeaderViewsCount() + mPullRefreshListView.getFooterViewsCount() && (firstVisibleItem + visibleItemCount >= totalItemCount-1) ) {  

                    mLastItemVisible = true;  

                }  
                
                
                if(mLastItemVisible)
                {
                	// The footer's visibility works as the in-flight flag, so the many onScroll
                	// calls during one fling start only one load; finishLoadMore hides it again.
                	if(mLoadingMore.getVisibility() == View.VISIBLE){
                		Log.d(TAG, "loading more is going as LoadingView is visible, ignore this");
                		return;
                	}
                	mLoadingMore.setVisibility(View.VISIBLE);
                	
                	if (!mLoadingFinished) {
                 	    // Network work is kept off the UI thread; the lock serializes it with
                 	    // loads from other instances.
                 	    new Thread(new Runnable() {
                            @Override
                            public void run()
                            {
                        		synchronized (mLock) {
                                    loadMore();
                                }
        
                            }
                        }).start();
                	}
                }

            }

        });    
        // The spinner is shown before init so the subclass's first reply can switch over to the
        // list.
        setLoadingVisible(true);
        init(savedInstanceState);
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        if (mAdapter != null) {
            // Adapter cleanup runs before super.onDestroyView, while the list view still exists.
            mAdapter.CustomerDestroy();
        }
        super.onDestroyView();
    }
    
    public void toListHead() {
        Log.d(TAG, "toListHead");
        // The list exists only after onCreateViewImpl has run.
        if (mPullRefreshListView != null) {
            mPullRefreshListView.smoothScrollToPosition(0);
        }
    }
    
    protected boolean mLoadingFinished;
    /**
     * Callable from a worker thread: the flag is set at once, while the view changes are posted.
     * isEnd true also removes the footer, so the scroll check stops seeing it.
     */
    protected void finishLoadMore(final boolean isEnd) {
        Log.d(TAG, "finishLoadMore, isEnd = " + isEnd);
        mLoadingFinished = isEnd;
        
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                mLoadingMore.setVisibility(View.GONE);
                if (mAdapter != null) {
                      mAdapter.notifyDataSetChanged();
                }

                if (isEnd) {   
                    mPullRefreshListView.removeFooterView(mLoadingMore);
                    if (getActivity() != null)
                    {
                   
                    }
                }              

            }
        });
    }
 
}
