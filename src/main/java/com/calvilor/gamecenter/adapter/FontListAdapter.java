/*
 * Binds the shared app list for font recommendations; a detail click is reported with its
 * position, app name and docid when getItem returns an info, while download clicks report nothing.
 */
package com.calvilor.gamecenter.adapter;

import android.content.Context;
import android.widget.ListView;

import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.utils.StatisticsUtils;

import java.util.List;

public class FontListAdapter extends BaseAppListAdapter {
	public FontListAdapter(Context ctx, ListView listview, List<AppItemInfo> infos) {
		super(ctx, listview, infos);
	}

	@Override
	public void detailClickStatistics(int position) {
		RankAppInfo info = (RankAppInfo) getItem(position);
		if (info != null) {
			StatisticsUtils.recommTopRecommClick(mContext, position, info.appName, info.docid);
		}
	}

	@Override
	public void downloadClickStatistics(int position) {
	}
}
