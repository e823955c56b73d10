package com.calvilor.font.search;

import android.content.Context;
import android.provider.SearchRecentSuggestions;

/** Saves the submitted search words in the recent-queries provider (MySuggestionProvider). */
public class SearchSuggestions extends SearchRecentSuggestions {

    public SearchSuggestions(Context context, String authority, int mode) {
        super(context, authority, mode);
    }
}
