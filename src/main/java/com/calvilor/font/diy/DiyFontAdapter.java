/*
 * Backs a list of local font files (Ttf). Each row shows the font name, size and file name, and
 * its title gets the font path through setFontUrl. Rows are recycled through a view holder kept in
 * the view tag. setData refills both the adapter and a private copy. Checked state lives in a map
 * keyed by position; it is separate from the data and is not reset when the data changes.
 */
package com.calvilor.font.diy;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvilor.gamecenter.ui.widget.FontTextView;
import com.alrorio.fontcon.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DiyFontAdapter extends ArrayAdapter<Ttf> {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Private copy refilled by setData; getView reads rows through getItem instead.
     */
    private List<Ttf> mTtf = new ArrayList<Ttf>();
    /**
     * Keys are list positions and values say whether they are checked; a position mapped to false
     * is still a key.
     */
    private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

    static class FontViewHolder {
        FontTextView title;
        TextView msg;
        TextView size;
        ViewGroup background;
    }

    public DiyFontAdapter(Context context) {
        super(context, R.layout.diy_font_item);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public DiyFontAdapter(Context context, List<Ttf> alist) {
        super(context, R.layout.diy_font_item, alist);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever setData reorders or replaces the
        // rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FontViewHolder holder = null;
        if (convertView != null) {
            // A recycled row already carries its holder in the tag, set when it was first inflated
            // below.
            holder = (FontViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.diy_font_item, parent, false);
            holder = new FontViewHolder();
            holder.title = (FontTextView) convertView.findViewById(android.R.id.title);
            holder.msg = (TextView) convertView.findViewById(android.R.id.message);
            holder.size = (TextView) convertView.findViewById(R.id.size_tv);
            holder.background = (ViewGroup) convertView.findViewById(R.id.bg);
            convertView.setTag(holder);
        }
        Ttf fontItem = getItem(position);
        holder.title.setText(fontItem.name);
        holder.size.setText(fontItem.getSize());
        // Clears any typeface left from a recycled row before setFontUrl applies this item's font.
        holder.title.setTypeface(null);
        holder.title.setFontUrl(fontItem.path);
        holder.msg.setText(fontItem.getFileName());
        holder.msg.setVisibility(View.VISIBLE);
        return convertView;
    }

    public void setData(List<Ttf> data) {
        mTtf.clear();
        clear();
        if (data != null) {
            mTtf.addAll(data);
            // ArrayAdapter.addAll exists only from API 11; below that the adapter stays empty
            // after clear, and only mTtf holds the data.
            if (Build.VERSION.SDK_INT >= 11) {
                addAll(data);
            }
        }
    }

    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
    }

    public boolean isPositionChecked(int position) {
        Boolean result = mSelection.get(position);
        return result == null ? false : result;
    }

    /**
     * Returns the live key set, including positions mapped to false, so later changes to the map
     * show through it.
     */
    public Set<Integer> getCurrentCheckedPosition() {
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
    }

    public void clearSelection() {
        // Replaces the map rather than clearing it, so a set obtained earlier from
        // getCurrentCheckedPosition keeps the old keys.
        mSelection = new HashMap<Integer, Boolean>();
        notifyDataSetChanged();
    }

    /**
     * Adds to the existing selection without removing earlier entries; a null element in items
     * would be stored as a null key.
     */
    public void setSelections(ArrayList<Integer> items) {
        for (Integer item : items) {
            mSelection.put(item, true);
        }
        notifyDataSetChanged();
    }
}
