package com.alrorio.fontcon;

import android.content.SearchRecentSuggestionsProvider;

/** The recent search words, offered as suggestions by the search screen's SearchView. */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    private static final String AUTHORITY = "com.alrorio.fontcon.MySuggestionProvider";
    private static final int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
