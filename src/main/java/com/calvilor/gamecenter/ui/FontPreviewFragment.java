/*
 * Displays one preview image for a ranked app entry, which SmartImageView loads from the entry's
 * mShortUrl. The entry can be set before or after the view exists. It survives recreation by being
 * turned into JSON under the "details" key in onSaveInstanceState and parsed back in
 * onCreateViewImpl.
 */
package com.calvilor.gamecenter.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.network.JSONParser;
import com.alrorio.fontcon.R;
import com.loopj.android.image.SmartImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class FontPreviewFragment  extends BaseFragment{
	
	private SmartImageView mImageView;
	private BaseAppListAdapter.RankAppInfo mDetailInfo;

	@Override
	protected View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.font_preview_layout, container, false);
        mImageView = (SmartImageView) view.findViewById(R.id.imageView);
        if(mDetailInfo != null){
        	mImageView.setImageUrl(mDetailInfo.mShortUrl);
        }
        // A saved JSON entry replaces any entry set earlier, so after recreation the image follows
        // the saved state; malformed JSON is logged and the earlier entry, if any, stays.
        if(savedInstanceState != null){
        	String detail = savedInstanceState.getString("details");
        	if(!TextUtils.isEmpty(detail)){
        		try {
					mDetailInfo = JSONParser.parseRankListAppItem(new JSONObject(detail));
					mImageView.setImageUrl(mDetailInfo.mShortUrl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        }
        return view;		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when no entry was set, and onCreateViewImpl then skips the restore
		// because the key is absent.
		if(mDetailInfo != null){
			String detailSrting = JSONParser.composeJSONObject(mDetailInfo).toString();
			outState.putString("details", detailSrting);
		}
	}


	/**
	 * Before the view is created only the field is stored, and onCreateViewImpl loads the image
	 * later.
	 */
	public void setGameDetailInfo(BaseAppListAdapter.RankAppInfo info) {
		mDetailInfo = info;
		if (mImageView != null) {
			mImageView.setImageUrl(mDetailInfo.mShortUrl);
		}
	}

	@Override
	protected void onFragmentSelected() {
	}

	@Override
	protected void onFragmentUnSelected() {		
	}
}
