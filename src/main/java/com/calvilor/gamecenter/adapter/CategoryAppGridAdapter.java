/*
 * Keeps its own copy of the categories, so a caller's later changes to its list show only after
 * updateCategory replaces the copy and notifies the grid. getView recycles cells through a
 * ViewHolder kept in the view tag and rebinds name, icon and click on every call, so a reused cell
 * never keeps the previous category.
 */
package com.calvilor.gamecenter.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvilor.gamecenter.model.CategoryInfo;
import com.loopj.android.image.SmartImageView;
import com.alrorio.fontcon.R;

import java.util.ArrayList;
import java.util.List;

/** The cells of the category grid: icon and name; a tap reports the category and its position. */
public class CategoryAppGridAdapter extends BaseAdapter {

	public interface OnCategoryClickListener {
		void onClick(CategoryInfo info, int pos);
	}

	private LayoutInflater mLayoutInflater;
	private List<CategoryInfo> mCategories = new ArrayList<CategoryInfo>();
	private OnCategoryClickListener mListener;

	public CategoryAppGridAdapter(Context ctx, List<CategoryInfo> categories,
			OnCategoryClickListener listener) {
		mLayoutInflater = LayoutInflater.from(ctx);
		mListener = listener;
		// A null list gives an empty grid, here and in updateCategory.
		if (categories != null) {
			mCategories.addAll(categories);
		}
	}

	public void updateCategory(List<CategoryInfo> categories) {
		mCategories.clear();
		if (categories != null) {
			mCategories.addAll(categories);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCategories.size();
	}

	@Override
	public Object getItem(int position) {
		return mCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are the categories' mId values.
		return mCategories.get(position).mId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.category_grid_item, parent, false);
			holder = new ViewHolder();
			holder.mIcon = (SmartImageView) convertView.findViewById(R.id.category_icon);
			holder.mName = (TextView) convertView.findViewById(R.id.category_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CategoryInfo info = mCategories.get(position);
		holder.mName.setText(info.mName);
		// Clearing first hides a recycled cell's old icon while the new one loads; with no icon
		// URL the icon view is removed from the layout.
		holder.mIcon.setImageDrawable(null);
		if (!TextUtils.isEmpty(info.mIconUrl)) {
			holder.mIcon.setVisibility(View.VISIBLE);
			holder.mIcon.setIconImageUrl(info.mIconUrl);
		} else {
			holder.mIcon.setVisibility(View.GONE);
		}
		// The listener is replaced on each bind so the tap reports the category now in this cell;
		// with no listener taps do nothing.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClick(info, position);
				}
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		SmartImageView mIcon;
		TextView mName;
	}
}
