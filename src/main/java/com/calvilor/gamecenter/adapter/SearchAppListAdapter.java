/*
 * Binds search results through the shared app list adapter and reports both detail clicks and
 * download clicks to the search statistics with the row position and app name; the second
 * constructor also hands the ListView to the base class.
 */
package com.calvilor.gamecenter.adapter;

import android.content.Context;
import android.widget.ListView;

import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.utils.StatisticsUtils;

import java.util.List;

public class SearchAppListAdapter extends BaseAppListAdapter {
	private static final String TAG = "SearchAppListAdapter";

	public SearchAppListAdapter(Context ctx, List<AppItemInfo> infos) {
		super(ctx, infos);
	}

	public SearchAppListAdapter(Context ctx, ListView listview, List<AppItemInfo> infos) {
		super(ctx, listview, infos);
	}

	@Override
	public void detailClickStatistics(int position) {
		StatisticsUtils.searchListDetailClick(mContext, position, mAppInfos.get(position).appName);
	}

	@Override
	public void downloadClickStatistics(int position) {
		StatisticsUtils.searchListDownloadClick(mContext, position, mAppInfos.get(position).appName);
	}
}
