/*
 * Shows the fonts of one recommendation topic, with mTopicName carried into every statistics call.
 * getView reuses a row's ViewHolder, binds it through buildItemView and makes the row open
 * FontDetailActivity with the item serialized as JSON. updateView rebinds a single row in place
 * while it is on screen.
 */
package com.calvilor.gamecenter.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.ui.FontDetailActivity;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

import java.util.List;

public class RecomTopicListAdapter extends BaseAppListAdapter {
	private static final String TAG = "RecomTopicListAdapter";

	private String mTopicName;

	public RecomTopicListAdapter(Context ctx, List<AppItemInfo> infos, String topicName) {
		super(ctx, infos);
		mTopicName = topicName;
	}

	public RecomTopicListAdapter(Context ctx, List<AppItemInfo> infos, ListView listview, String topicName) {
		super(ctx, listview, infos);
		mTopicName = topicName;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row gets its holder filled by applyViewsToHolder; a recycled row carries its
		// holder as the view tag.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.font_list_item, parent, false);
			applyViewsToHolder(convertView, holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		buildItemView(position, holder);

		holder.mBodyView.setClickable(true);
		// The listener is set again on every bind, so it captures the position the row currently
		// shows.
		holder.mBodyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "list item clicked!");
				RankAppInfo appInfo = mAppInfos.get(position);
				Intent it = new Intent(mContext, FontDetailActivity.class);
				String detail = JSONParser.composeJSONObject(appInfo).toString();
				Log.d(TAG, "detail: " + detail);
				it.putExtra("com.calvilor.gamecenter.GAME_INFO", detail);
				it.putExtra("com.calvilor.gamecenter.DOWNLOAD_ID", (int) appInfo.mDownloadId);
				mContext.startActivity(it);
				detailClickStatistics(position);
			}
		});

		return convertView;
	}

	@Override
	public void updateView(int position, RankAppInfo info) {
		if (mListview != null) {
			// Maps adapter position to child index: with first visible 10, one header and position
			// 12, the child is 12 - 10 + 1 = 3. Rows above the window are skipped, and rows below
			// it give a null child and are skipped too.
			int start = mListview.getFirstVisiblePosition();
			if (position - start >= 0) {
				View view = mListview.getChildAt(position - start + mListview.getHeaderViewsCount());
				if (view != null) {
					ViewHolder holder = (ViewHolder) view.getTag();
					buildItemView(position, holder);
				}
			}
		}
	}

	@Override
	protected void buildItemView(int position, ViewHolder holder) {
		super.buildItemView(position, holder);

		RankAppInfo appInfo = mAppInfos.get(position);
		if (!TextUtils.isEmpty(appInfo.appDetailDes) && appInfo.state != 1
				&& appInfo.state != 4) {

		}
	}

	@Override
	public void detailClickStatistics(int position) {
		// Topic statistics take name, docid and topic, not the position.
		StatisticsUtils.recommTopicAppListDetailClick(mContext, mAppInfos.get(position).appName,
				mAppInfos.get(position).docid, mTopicName);
	}

	@Override
	public void downloadClickStatistics(int position) {
		StatisticsUtils.recommTopicAppListDownloadClick(mContext, mAppInfos.get(position).appName,
				mAppInfos.get(position).docid, mTopicName);
	}
}
