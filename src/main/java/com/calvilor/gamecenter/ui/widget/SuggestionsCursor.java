package com.calvilor.gamecenter.ui.widget;

import android.app.SearchManager;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.MergeCursor;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * The search suggestions shown under the SearchView: the recent queries of the suggestion provider followed
 * by the online tips of the server, each kept in a SimpleCursor with the same columns.
 */
public class SuggestionsCursor extends MergeCursor {
    private SimpleCursor mOnlineCursor;

    public SuggestionsCursor(Cursor[] cursors) {
        super(cursors);
        for (Cursor cursor : cursors) {
            if (cursor instanceof SimpleCursor) {
                mOnlineCursor = (SimpleCursor) cursor;
            }
        }
    }

    /** Replaces the online tips; the adapter showing this cursor is told through its data set observer. */
    public void setOnlineSuggestions(List<String> words) {
        if (mOnlineCursor != null) {
            mOnlineCursor.updateData(words);
        }
    }

    /**
     * Suggestion words as rows with the given suggestion columns: the word is the text and the query,
     * the _id is negative so it never clashes with a recent query's.
     */
    public static class SimpleCursor extends AbstractCursor {
        private final String[] mColumnNames;
        private final List<String> mWords = new ArrayList<String>();

        public SimpleCursor(String[] columnNames) {
            mColumnNames = columnNames;
        }

        public void updateData(List<String> words) {
            mWords.clear();
            if (words != null) {
                mWords.addAll(words);
            }
            // tells the data set observers (the adapter, also through a MergeCursor) that the rows changed
            requery();
        }

        @Override
        public int getCount() {
            return mWords.size();
        }

        @Override
        public String[] getColumnNames() {
            return mColumnNames;
        }

        @Override
        public String getString(int column) {
            checkPosition();
            String name = mColumnNames[column];
            String word = mWords.get(getPosition());
            if (SearchManager.SUGGEST_COLUMN_TEXT_1.equals(name)
                    || SearchManager.SUGGEST_COLUMN_QUERY.equals(name)) {
                return word;
            } else if (BaseColumns._ID.equals(name)) {
                return String.valueOf(getLong(column));
            }
            return null;
        }

        @Override
        public long getLong(int column) {
            checkPosition();
            if (BaseColumns._ID.equals(mColumnNames[column])) {
                return -1L - getPosition();
            }
            String value = getString(column);
            try {
                return value == null ? 0L : Long.parseLong(value);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }

        @Override
        public short getShort(int column) {
            return (short) getLong(column);
        }

        @Override
        public int getInt(int column) {
            return (int) getLong(column);
        }

        @Override
        public float getFloat(int column) {
            return getLong(column);
        }

        @Override
        public double getDouble(int column) {
            return getLong(column);
        }

        @Override
        public int getType(int column) {
            if (BaseColumns._ID.equals(mColumnNames[column])) {
                return FIELD_TYPE_INTEGER;
            }
            return isNull(column) ? FIELD_TYPE_NULL : FIELD_TYPE_STRING;
        }

        @Override
        public boolean isNull(int column) {
            return getString(column) == null;
        }
    }
}
