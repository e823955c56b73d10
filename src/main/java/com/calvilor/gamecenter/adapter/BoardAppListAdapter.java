/*
 * Reports detail and download taps on a board list to StatisticsUtils with the item's docid, app
 * name and the board type, which stays 0 until setBoardType is called; everything else comes from
 * BaseAppListAdapter.
 */
package com.calvilor.gamecenter.adapter;

import android.content.Context;
import android.widget.ListView;

import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.utils.StatisticsUtils;

import java.util.List;

public class BoardAppListAdapter extends BaseAppListAdapter {
	private int mBoardType = 0;

	public BoardAppListAdapter(Context ctx, ListView listview, List<AppItemInfo> infos) {
		super(ctx, listview, infos);
	}

	public void setBoardType(int boardType) {
		mBoardType = boardType;
	}

	@Override
	public void detailClickStatistics(int position) {
		// Items are cast to RankAppInfo, so the list must hold them; a null item sends nothing.
		RankAppInfo info = (RankAppInfo) getItem(position);
		if (info != null) {
			StatisticsUtils.boardListDetailClick(mContext, info.docid, info.appName, mBoardType);
		}
	}

	@Override
	public void downloadClickStatistics(int position) {
		RankAppInfo info = (RankAppInfo) getItem(position);
		if (info != null) {
			StatisticsUtils.boardListDownloadClick(mContext, info.docid, info.appName, mBoardType);
		}
	}
}
