/* Stand-in for appcompat-v7's SearchView (not served as a jar): a LinearLayout holding a search button (shown
 * while iconified) and a search plate with the query field and a close button. The query field is an
 * AutoCompleteTextView whose id is the framework's search_src_text; it reports text changes and IME submits to
 * the OnQueryTextListener, and its drop-down lists the suggestions of the SearchableInfo's provider through a
 * support-v4 CursorAdapter (queried the way SearchManager does), reporting picks to the OnSuggestionListener. */
package android.support.v7.widget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Passes typing, IME submits, suggestion picks and close taps to the listeners, and sends an
 * unhandled submit to the searchable activity as an ACTION_SEARCH intent. Unlike appcompat's
 * SearchView it has no voice or submit button and no query refinement, and it builds its views in
 * code instead of inflating a layout.
 */
public class SearchView extends LinearLayout {
    private static final String TAG = "SearchView";
    private static final int SUGGESTION_LIMIT = 50;

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface OnCloseListener {
        boolean onClose();
    }

    public interface OnSuggestionListener {
        boolean onSuggestionSelect(int position);

        boolean onSuggestionClick(int position);
    }

    private final ImageView mSearchButton;
    private final LinearLayout mSearchPlate;
    private final SearchAutoComplete mQueryTextView;
    private final ImageView mCloseButton;
    private final SuggestionsAdapter mSuggestionsAdapter;

    private OnQueryTextListener mOnQueryChangeListener;
    private OnCloseListener mOnCloseListener;
    private OnSuggestionListener mOnSuggestionListener;
    private SearchableInfo mSearchable;
    private boolean mIconifiedByDefault = true;
    private boolean mIconified;
    private boolean mClearingFocus;
    private String mOldQueryText;

    public SearchView(Context context) {
        this(context, null);
    }

    /**
     * XML attributes such as iconifiedByDefault, queryHint or imeOptions reach only LinearLayout
     * here, while appcompat's SearchView reads them.
     */
    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mSearchButton = new ImageView(context);
        mSearchButton.setImageResource(android.R.drawable.ic_menu_search);
        mSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClicked();
            }
        });
        addView(mSearchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        mSearchPlate = new LinearLayout(context);
        mSearchPlate.setOrientation(HORIZONTAL);
        mSearchPlate.setGravity(Gravity.CENTER_VERTICAL);
        addView(mSearchPlate, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mQueryTextView = new SearchAutoComplete(context);
        // The field takes the framework's search_src_text id, not appcompat's own id of that name;
        // if the lookup finds nothing, the field keeps no id.
        int srcTextId = getResources().getIdentifier("search_src_text", "id", "android");
        if (srcTextId != 0) {
            mQueryTextView.setId(srcTextId);
        }
        mQueryTextView.setInputType(InputType.TYPE_CLASS_TEXT);
        mQueryTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchPlate.addView(mQueryTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mCloseButton = new ImageView(context);
        mCloseButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });
        mSearchPlate.addView(mCloseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        mSuggestionsAdapter = new SuggestionsAdapter(context);
        mQueryTextView.setAdapter(mSuggestionsAdapter);
        mQueryTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onQueryTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mQueryTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // the Enter key reports both its down and its up: submit once, on the up
                if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                    onSubmitQuery();
                }
                return true;
            }
        });
        mQueryTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(position);
            }
        });
        mQueryTextView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSuggestionSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        updateViewsVisibility(mIconifiedByDefault);
    }

    /** The adapter of the suggestion drop-down (its cursor is null until the provider has answered). */
    public CursorAdapter getSuggestionsAdapter() {
        // Never null in this stub. Appcompat creates its adapter only in setSearchableInfo for a
        // searchable with a suggest authority, so until then it returns null.
        return mSuggestionsAdapter;
    }

    /** Sets the query text (caret at its end) and, when submit is true and it isn't empty, submits it. */
    public void setQuery(CharSequence query, boolean submit) {
        mQueryTextView.setText(query);
        if (query != null) {
            mQueryTextView.setSelection(mQueryTextView.length());
        }
        if (submit && !TextUtils.isEmpty(query)) {
            onSubmitQuery();
        }
    }

    public CharSequence getQuery() {
        return mQueryTextView.getText();
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }

    public void setOnSuggestionListener(OnSuggestionListener listener) {
        mOnSuggestionListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    /** Takes hint, IME options, input type and the suggestion provider from the searchable configuration. */
    public void setSearchableInfo(SearchableInfo searchable) {
        mSearchable = searchable;
        mSuggestionsAdapter.mSearchable = searchable;
        if (searchable == null) {
            return;
        }
        // The threshold is kept in a field of its own and never passed to setThreshold, so any
        // positive value leaves AutoCompleteTextView's own threshold to decide. Appcompat calls
        // setThreshold with it.
        mQueryTextView.mSuggestThreshold = searchable.getSuggestThreshold();
        mQueryTextView.setImeOptions(searchable.getImeOptions());
        int inputType = searchable.getInputType();
        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            inputType &= ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
            if (searchable.getSuggestAuthority() != null) {
                inputType |= InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            }
        }
        mQueryTextView.setInputType(inputType);
        if (searchable.getHintId() != 0) {
            mQueryTextView.setHint(getContext().getString(searchable.getHintId()));
        }
    }

    /** false: the query field is shown at once; true: only a search button until it is clicked. */
    public void setIconifiedByDefault(boolean iconified) {
        if (mIconifiedByDefault == iconified) {
            return;
        }
        mIconifiedByDefault = iconified;
        updateViewsVisibility(iconified);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if (mClearingFocus || !isFocusable()) {
            return false;
        }
        if (!mIconified) {
            return mQueryTextView.requestFocus(direction, previouslyFocusedRect);
        }
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public void clearFocus() {
        mClearingFocus = true;
        setImeVisibility(false);
        super.clearFocus();
        mQueryTextView.clearFocus();
        mClearingFocus = false;
    }

    private void updateViewsVisibility(boolean collapsed) {
        mIconified = collapsed;
        mSearchButton.setVisibility(collapsed ? VISIBLE : GONE);
        mSearchPlate.setVisibility(collapsed ? GONE : VISIBLE);
        updateCloseButton();
    }

    private void updateCloseButton() {
        boolean hasText = !TextUtils.isEmpty(mQueryTextView.getText());
        mCloseButton.setVisibility(hasText || mIconifiedByDefault ? VISIBLE : GONE);
    }

    private void onQueryTextChanged(CharSequence newText) {
        updateCloseButton();
        String text = newText.toString();
        if (mOnQueryChangeListener != null && !TextUtils.equals(text, mOldQueryText)) {
            mOnQueryChangeListener.onQueryTextChange(text);
        }
        mOldQueryText = text;
    }

    private void onSubmitQuery() {
        CharSequence query = mQueryTextView.getText();
        if (query != null && TextUtils.getTrimmedLength(query) > 0) {
            if (mOnQueryChangeListener == null || !mOnQueryChangeListener.onQueryTextSubmit(query.toString())) {
                if (mSearchable != null) {
                    launchQuerySearch(query.toString());
                }
                setImeVisibility(false);
                mQueryTextView.dismissDropDown();
            }
        }
    }

    /** Unhandled submits go to the searchable activity as ACTION_SEARCH, as the framework's SearchView does. */
    private void launchQuerySearch(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setComponent(mSearchable.getSearchActivity());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SearchManager.USER_QUERY, query);
        intent.putExtra(SearchManager.QUERY, query);
        try {
            getContext().startActivity(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed launch activity: " + intent, e);
        }
    }

    private void onItemClicked(int position) {
        if (mOnSuggestionListener == null || !mOnSuggestionListener.onSuggestionClick(position)) {
            // Appcompat launches the suggestion's own intent (its intent action and data columns)
            // here. This stub instead makes the row's query or text_1 the new query and submits
            // it, so an unhandled click reaches onQueryTextSubmit.
            CharSequence query = suggestionQuery(position);
            if (query != null) {
                setQuery(query, true);
            }
        }
        setImeVisibility(false);
        mQueryTextView.dismissDropDown();
    }

    private void onSuggestionSelected(int position) {
        if (mOnSuggestionListener == null || !mOnSuggestionListener.onSuggestionSelect(position)) {
            CharSequence query = suggestionQuery(position);
            if (query != null) {
                mQueryTextView.setText(query, false);
                mQueryTextView.setSelection(query.length());
            }
        }
    }

    private CharSequence suggestionQuery(int position) {
        Cursor c = mSuggestionsAdapter.getCursor();
        if (c != null && c.moveToPosition(position)) {
            return mSuggestionsAdapter.convertToString(c);
        }
        return null;
    }

    private void onSearchClicked() {
        updateViewsVisibility(false);
        mQueryTextView.requestFocus();
        setImeVisibility(true);
    }

    private void onCloseClicked() {
        if (TextUtils.isEmpty(mQueryTextView.getText())) {
            if (mIconifiedByDefault) {
                if (mOnCloseListener == null || !mOnCloseListener.onClose()) {
                    clearFocus();
                    updateViewsVisibility(true);
                }
            }
        } else {
            mQueryTextView.setText("");
            mQueryTextView.requestFocus();
            setImeVisibility(true);
        }
    }

    private void setImeVisibility(boolean visible) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (visible) {
            imm.showSoftInput(mQueryTextView, 0);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /** The query field: filters from the first character (or none, with threshold 0) and never rewrites the
     * text itself on a pick; the SearchView decides that. */
    private static class SearchAutoComplete extends AutoCompleteTextView {
        int mSuggestThreshold;

        SearchAutoComplete(Context context) {
            super(context);
        }

        @Override
        public boolean enoughToFilter() {
            return mSuggestThreshold <= 0 || super.enoughToFilter();
        }

        @Override
        protected void replaceText(CharSequence text) {
        }

        @Override
        public void performCompletion() {
        }
    }

    /** Suggestions from the searchable's content provider, one line each (text_1). */
    private static class SuggestionsAdapter extends CursorAdapter {
        SearchableInfo mSearchable;

        SuggestionsAdapter(Context context) {
            super(context, null, 0);
        }

        /** Runs on the filter thread; asks the provider as SearchManager.getSuggestions does. */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            SearchableInfo searchable = mSearchable;
            if (searchable == null || searchable.getSuggestAuthority() == null) {
                return null;
            }
            String query = constraint == null ? "" : constraint.toString();
            Uri.Builder uriBuilder = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(searchable.getSuggestAuthority())
                    .query("")
                    .fragment("");
            if (searchable.getSuggestPath() != null) {
                uriBuilder.appendEncodedPath(searchable.getSuggestPath());
            }
            uriBuilder.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
            String selection = searchable.getSuggestSelection();
            String[] selArgs = null;
            if (selection != null) {
                selArgs = new String[] {query};
            } else {
                uriBuilder.appendPath(query);
            }
            uriBuilder.appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT, String.valueOf(SUGGESTION_LIMIT));
            try {
                Cursor cursor = mContext.getContentResolver().query(uriBuilder.build(), null, selection, selArgs, null);
                if (cursor != null) {
                    cursor.getCount();
                }
                return cursor;
            } catch (RuntimeException e) {
                Log.w(TAG, "Search suggestions query threw an exception.", e);
                return null;
            }
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            if (cursor == null) {
                return null;
            }
            String query = column(cursor, SearchManager.SUGGEST_COLUMN_QUERY);
            // Falls back to text_1 whatever the searchable says. Appcompat does this only when the
            // searchable asks to rewrite the query from text, and it can also use intent data. For
            // example, a row with text_1 "cats" and no query column gives "cats".
            return query != null ? query : column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // One line per row with text_1 only; appcompat's rows also show text_2 and the icon
            // columns.
            return LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String text = column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1);
            ((TextView) view).setText(text != null ? text : convertToString(cursor));
        }

        private static String column(Cursor cursor, String name) {
            int index = cursor.getColumnIndex(name);
            if (index < 0) {
                return null;
            }
            try {
                return cursor.getString(index);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
