/*
 * Runs an in-app search screen built around an action-bar SearchView and a two-page ViewPager that
 * the user cannot swipe. Page 0 holds AppSearchFragment and page 1 holds AppSearchListFrament,
 * which shows the results. Each text change sends a request for online suggestions (type 120)
 * through TransportOperator. The reply arrives in taskCompleted, and its words are merged into the
 * SearchView's suggestion cursor after the locally saved recent queries. Submitting saves the
 * query, moves to page 1 and tells the list fragment to update. The flags mHideSuggestions and
 * mNotified coordinate the submit, suggestion-click, observer and network callbacks.
 */
package com.calvilor.gamecenter.ui;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvilor.font.search.SearchSuggestions;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.ui.widget.ScrollCfgViewPager;
import com.calvilor.gamecenter.ui.widget.SuggestionsCursor;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AppSearchActivity extends BaseActivity implements TaskListener {
    private final static String TAG = "AppSearchActivity";
    /**
     * A submitted query longer than this is cut to its first 50 characters, but only after the
     * full text has been saved as a recent query.
     */
    private static final int MAX_SEARCH_WORDS_LENGTH = 50;
    /**
     * Scrolling stays disabled except briefly inside setCurrentPage, so pages change only through
     * code.
     */
    ScrollCfgViewPager mViewPager;
    /**
     * Index of the visible page, updated in onPageSelected (0 = first page, 1 = result list);
     * onResume and onBackPressed branch on it, and it picks the fragment in onPause.
     */
    private int mCurrentPage = 0;
    private SectionsPagerAdapter mSectionsPagerAdapter;; 
    
    private PageChangedListener mPageListener = new PageChangedListener();
    /**
     * Both this and mInputManager hold the input method service fetched in onCreate.
     */
    private InputMethodManager mInputM;
    
    private static final int MENU_SEARCH = Menu.FIRST + 10;
    private SearchView mSearchView;
    private View mSearchBtn;
    public String mSearchWord;
    private InputMethodManager mInputManager;
    
    /**
     * Set after a submit so the next suggestion response or adapter change clears focus instead of
     * reopening suggestions; whichever callback sees it first resets it, and a suggestion click
     * also resets it.
     */
    private boolean mHideSuggestions;
    /**
     * Limits notifySearchViewApatper to one notifyDataSetChanged until a suggestion click resets
     * the flag.
     */
    private boolean mNotified;
    
    /**
     * onCreateOptionsMenu expands the item before registering this listener, so returning false
     * here (which suppresses expansion) does not undo that first expansion; collapsing the action
     * view finishes the activity.
     */
    private MenuItemCompat.OnActionExpandListener mExpandListener = new MenuItemCompat.OnActionExpandListener() {

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            return false;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            AppSearchActivity.this.finish();
            return true;
        }
    };
    
    /**
     * onSuggestionSelect copies the highlighted suggestion into the field without submitting and
     * returns false, so SearchView's default handling still runs; a null cursor returns true and
     * does nothing.
     */
    private SearchView.OnSuggestionListener suggestionListener = new SearchView.OnSuggestionListener() {

        @Override
        public boolean onSuggestionSelect(int position) {
            boolean ret = false;
            Cursor c = mSearchView.getSuggestionsAdapter().getCursor();
            if (c == null) {
                return true;
            }
            
            if (c.moveToPosition(position)) {
                CharSequence newQuery = mSearchView.getSuggestionsAdapter().convertToString(c);
                if (newQuery != null) {
                    mSearchView.setQuery(newQuery, false);
                }
            }
            return ret;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            mHideSuggestions = false;
            mNotified = false;
            CharSequence oldQuery = mSearchView.getQuery();
            
            Cursor c = mSearchView.getSuggestionsAdapter().getCursor();
            if (c == null) {
                return true;
            }
            
            if (c.moveToPosition(position)) {
                CharSequence newQuery = mSearchView.getSuggestionsAdapter().convertToString(c);
                if (newQuery != null) {
                    StatisticsUtils.searchSuggestionClick(getApplicationContext(), newQuery.toString());
                    if (!newQuery.equals(oldQuery)) {
                        mSearchView.setQuery(newQuery, true);
                    }
                }
            }
            
            return true;
        }
    };
    
    private SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            mSearchWord = query;
            if (!TextUtils.isEmpty(mSearchWord)) {
                
                saveSearchWord(mSearchWord);
                if (mSearchWord.length() > MAX_SEARCH_WORDS_LENGTH) {
                    mSearchWord = mSearchWord.substring(0, MAX_SEARCH_WORDS_LENGTH);
                    Toast.makeText(AppSearchActivity.this, 
                            R.string.search_length_max_hint,
                            Toast.LENGTH_LONG).show();
                }
                AppSearchActivity.this.setCurrentPage(1);
                // The list fragment is read from the adapter's mFragments slot, which getItem or
                // instantiateItem fills.
                AppSearchListFrament fag = (AppSearchListFrament) mSectionsPagerAdapter.mFragments[1];
                fag.update();
                
                StatisticsUtils.searchBtnClick(AppSearchActivity.this, mSearchWord);
                
                fag.setLoadingVisible(true);
                View rootView = AppSearchActivity.this.getWindow().getDecorView().findViewById(android.R.id.content);  
                
                mInputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
            mSearchView.clearFocus();
            mHideSuggestions = true;
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            mSearchWord = newText;
            sendRequestOnlineSuggestion(newText);
            return false;
        }
    };
    
    /**
     * Consumes both events, so a setQuery with submit=true runs no search handling while this
     * listener is installed.
     */
    private SearchView.OnQueryTextListener mNullListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return true;
        }
    };
    @Override
    public void onResume() {
        super.onResume();
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onFragmentSelected();
        }
        Log.i(TAG, "mCurrentPage = " + mCurrentPage + ", mInputM.isActive() = " + mInputM.isActive());
        if (mCurrentPage == 0) {
            Log.i(TAG, "in hotword page, and keyboard not shown, show it");
            showInputKeyboard();
        }
        StatisticsUtils.onResume(this);
    }
    
    /**
     * getItem returns the cached fragment for mCurrentPage and creates one only if its slot is
     * empty.
     */
    private BaseFragment getCurrentFragment() {
        SectionsPagerAdapter adapter = (SectionsPagerAdapter) mViewPager.getAdapter();
        BaseFragment fragment = (BaseFragment) adapter.getItem(mCurrentPage);
        return fragment;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onFragmentUnSelected();
        }
        hideInputKeyboard();
        StatisticsUtils.onPause(this);
    }

    /**
     * Latest online suggestion words; taskCompleted clears the list on every reply and refills it
     * only from a reply that matches the current text.
     */
    private List<String> mTipsWords = new ArrayList<String>();
    private DataSetObserver mObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            if (mHideSuggestions) {
                mSearchView.clearFocus();
                mHideSuggestions = false;
            } else if(! (mSearchView.getSuggestionsAdapter().getCursor() 
                    instanceof SuggestionsCursor)) {
                updateOnlineSuggestions(mTipsWords);
            }
        }
    };

    private static Handler mHandler = new Handler();
    
    @Override
    public boolean onSearchRequested() {
        super.onSearchRequested();
        return false;
    }
    
    /**
     * Scrolling is enabled only for the switch and turned off again 500 ms later on mHandler, the
     * same locked state onCreate sets.
     */
    private void setCurrentPage(int pos) {
        mViewPager.setCanScroll(true);
        mViewPager.setCurrentItem(pos);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mViewPager.setCanScroll(false);
            }
        }, 500);
    }

    /**
     * Runs a search for text supplied from outside the SearchView; swapping in mNullListener means
     * this path skips onQueryTextSubmit, so the word is not saved, truncated or counted, and
     * textListener is restored afterwards.
     */
    public void toSearchListFragment(String text) {
        Log.i(TAG, "toSearchListFragment, text = " + text);
        mSearchWord = text;
        // set the query without running the regular submit handling
        mSearchView.setOnQueryTextListener(mNullListener);
        mSearchView.setQuery(mSearchWord, true);
        mSearchView.clearFocus();
        mSearchView.setOnQueryTextListener(textListener);
        setCurrentPage(1);
        
        AppSearchListFrament fag = (AppSearchListFrament) mSectionsPagerAdapter.mFragments[1];
        
        if (fag != null) {
            fag.update();
            fag.setLoadingVisible(true);
        }
    }
    
    /**
     * Does nothing until onCreateOptionsMenu has created mSearchView; SHOW_IMPLICIT makes the
     * request only implicit.
     */
    public void showInputKeyboard() {
        Log.i(TAG,"showInputKeyboard");
        if (mSearchView != null) {
            boolean tag = mSearchView.requestFocus();
            Log.i(TAG, "mEditor.requestFocus, return " + tag);
            mInputM.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    
    /**
     * Hides the keyboard only when the input method reports itself active; HIDE_IMPLICIT_ONLY
     * leaves a keyboard the user opened explicitly.
     */
    public void hideInputKeyboard() {
        if (mSearchView != null) {
            Log.i(TAG,"hideInputKeyboard");
            boolean isOpen = mInputM.isActive();
            if ( isOpen ) {
                Log.i(TAG,"input showing");
                mInputM.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        if ( mCurrentPage == 0 ) {
            finish();
        } else if ( mCurrentPage == 1 ) {
            setCurrentPage(0);
            showInputKeyboard();
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setIcon(R.drawable.logo); 
        setupActionBar();
        setContentView(R.layout.app_search);
        mInputM = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
        // Create the adapter that will return a fragment for each section.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ScrollCfgViewPager) findViewById(R.id.view_pager);
        mViewPager.setCanScroll(false);
        mViewPager.setOnPageChangeListener(mPageListener);

        mViewPager.setAdapter(mSectionsPagerAdapter);
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }
	

    private void setSearchTextColor() {
        // Finds the SearchView's text field by resource name through getIdentifier, then sets its
        // text and hint colours and a search IME action.
        int searchPlateId = mSearchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        EditText searchPlate = (EditText) mSearchView.findViewById(searchPlateId);
        searchPlate.setTextColor(getResources().getColor(R.color.white));
        searchPlate.setHintTextColor(Color.parseColor("#355eb6"));
        searchPlate.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    // Restyles SearchView's private child views through reflection.
    private void setSearchIcons() {
        // Each field is read by its private name; if one is missing, NoSuchFieldException skips
        // every later step and is only logged, so mSearchBtn is set only when all five lookups
        // succeed.
        try {

            Class<?> searchViewClass = SearchView.class;

            Field closeButtonField = searchViewClass.getDeclaredField("mCloseButton");
            closeButtonField.setAccessible(true);
            ImageView mCloseButton = (ImageView) closeButtonField.get(mSearchView);
            mCloseButton.setImageResource(R.drawable.close);

            Field searchIconField = searchViewClass.getDeclaredField("mSearchHintIcon");
            searchIconField.setAccessible(true);
            ImageView mSearchIcon = (ImageView) searchIconField.get(mSearchView);
            mSearchIcon.setImageDrawable(null);

            Field mSearchPlateField = searchViewClass.getDeclaredField("mSearchPlate");
            mSearchPlateField.setAccessible(true);
            View mSearchPlateView = (View) mSearchPlateField.get(mSearchView);
            mSearchPlateView.setBackgroundResource(R.drawable.abs__textfield_search_default_holo_light);

            Field searchBtnField = searchViewClass.getDeclaredField("mSubmitArea");
            searchBtnField.setAccessible(true);
            View mSearchUpdateField = (View) searchBtnField.get(mSearchView);
            mSearchUpdateField.setBackgroundResource(R.drawable.abs__textfield_search_right_default_holo_light);

            Field searchWidgetField = searchViewClass
                    .getDeclaredField("mSubmitButton");
            searchWidgetField.setAccessible(true);
            ImageView searchWidget = (ImageView) searchWidgetField.get(mSearchView);
            searchWidget.setImageResource(R.drawable.ic_search);
            mSearchBtn = searchWidget;

        } catch (NoSuchFieldException e) {
            Log.e("SearchView", e.getMessage(), e);
        } catch (IllegalAccessException e) {
            Log.e("SearchView", e.getMessage(), e);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem item = menu.findItem(R.id.menu_search);
        MenuItemCompat.expandActionView(item);
        MenuItemCompat.setOnActionExpandListener(item, mExpandListener);
        mSearchView = (SearchView) MenuItemCompat.getActionView(item);
        mSearchView.setFocusable(true);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnSuggestionListener(suggestionListener);
        mSearchView.setOnQueryTextListener(textListener);
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            
            @Override
            public boolean onClose() {
                finish();
                return false;
            }
        });

        return true;
    }

    /**
     * Records the text in mLastTipsWord so taskCompleted can drop replies for older text; 120 is
     * the same request type taskCompleted checks.
     */
    protected void sendRequestOnlineSuggestion(String newText) {
        mLastTipsWord = newText;
        Request request = RequestFactory.build(120);

        request.setTipsword(newText);
        TransportOperator.getInstance(this).sendRequest(
                this, request, null, this, 0);
        
    }

    /**
     * Deletes stored recent queries whose query column exactly equals the given text, through the
     * same provider authority used by saveSearchWord.
     */
    protected void deleteSearchWOrd(String query) {
        Uri url = Uri.parse("content://com.alrorio.fontcon.MySuggestionProvider/suggestions");
        getContentResolver().delete(url, "query =?", new String[]{query});
    }

    /**
     * Stores the query as a recent query under the provider authority, so SearchView's default
     * suggestions can show it again.
     */
    protected void saveSearchWord(String query) {
        new SearchSuggestions(this, "com.alrorio.fontcon.MySuggestionProvider", 
                1).saveRecentQuery(query, null);
    }

    /**
     * Does nothing while mHideSuggestions is set or when there is no cursor. An existing
     * SuggestionsCursor gets its online words replaced in place; otherwise the online words are
     * put in a SimpleCursor with the same columns and combined after the provider cursor, so local
     * entries come first.
     */
    private void updateOnlineSuggestions(List<String> words) {
        if (! mHideSuggestions) {
            List<String> testWords = new ArrayList<String>();
            testWords.add("TTTT");
            CursorAdapter adapter = mSearchView.getSuggestionsAdapter();
            Cursor cursor = adapter.getCursor();
            if (cursor instanceof SuggestionsCursor) {
                SuggestionsCursor sc = ((SuggestionsCursor) cursor);
                sc.setOnlineSuggestions(words);
            } else if (cursor != null) {
                SuggestionsCursor.SimpleCursor oc = new SuggestionsCursor.SimpleCursor(cursor.getColumnNames());
                oc.updateData(words);
                SuggestionsCursor sc = new SuggestionsCursor(new Cursor[]{cursor, oc});
                adapter.swapCursor(sc);
            }
        }
    }
    /**
     * Notifies the adapter only once until mNotified is reset by a suggestion click.
     */
    protected void notifySearchViewApatper() {
        if (! mNotified) {
            mNotified = true;
            mSearchView.getSuggestionsAdapter().notifyDataSetChanged();
        }        
    }
    private class PageChangedListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            int lastPageIndex = mCurrentPage;
            mCurrentPage = position;
            if (position == 1) {
                mInputManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            } else {
                mInputManager.showSoftInputFromInputMethod(mSearchView.getWindowToken(), 0);;
            }
            SectionsPagerAdapter adapter = (SectionsPagerAdapter) mViewPager.getAdapter();
            if (adapter != null) {
                BaseFragment fragment = (BaseFragment) adapter.getItem(position);
                    if (fragment != null) {
                        fragment.onFragmentSelected();
                    }
                BaseFragment fragment1 = (BaseFragment) adapter.getItem(lastPageIndex);
                    if (fragment1 != null) {
                        fragment1.onFragmentUnSelected();
                    }
            }
        }
    }
    private String mLastTipsWord;
    /**
     * Serves two fixed pages and caches them in mFragments, which the activity reads directly by
     * index.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        public Fragment[] mFragments = new Fragment[2];
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
 
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position == 0) {
                if (mFragments[0] == null) {
                    AppSearchFragment f = new AppSearchFragment();
                    mFragments[0] = f;
                }
                fragment = mFragments[0];
            } else if (position == 1) {
                if (mFragments[1] == null) {
                    AppSearchListFrament ret = new AppSearchListFrament();
                    mFragments[1] = ret;
                }
                fragment = mFragments[1];
            }
            
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            mFragments[position] = f;
            return f;
        }

        @Override
        public int getCount() {
            return 2;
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
        mTipsWords.clear();
        
        Log.d(TAG, "taskCompleted, requestType = "+obj.getRequestType());
        // A reply arriving after a submit is dropped, and it resets the hide flag.
        if (mHideSuggestions) {
            mHideSuggestions = false;
        } else {
            if (obj.get_data().size() < 2) {
                Log.w(TAG, "taskCompleted obj.get_data() is empty");
                return;
            }
            int requestType = obj.getRequestType();
            if (requestType == 120) {
                String query = (String) obj.get_data().get(0);
                @SuppressWarnings("unchecked")
                List<String> words = (List<String>) obj.get_data().get(1);
                if (mLastTipsWord != null &&
                		mLastTipsWord.equals(query) &&
                		words != null && words.size() > 0) {
                    mTipsWords.addAll(words);
                    
                    updateOnlineSuggestions(words);
                }
                
            }
        }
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
    
}
