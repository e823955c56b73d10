/*
 * Shows one font entry: seven FontTextViews each display the entry's packageName as sample text,
 * rendered with the font at mIconUrl, plus a formatted size. The entry can arrive through
 * setGameDetailInfo either before or after the view exists. It is saved as JSON under "details"
 * and parsed back when the view is recreated.
 */
package com.calvilor.gamecenter.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.ui.widget.FontTextView;
import com.calvilor.gamecenter.utils.AppUtils;
import com.alrorio.fontcon.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FontBasicInfoFragment extends BaseFragment{

    private Context           mContext;
    private ViewHolder        mViewHolder;
    private BaseAppListAdapter.RankAppInfo mDetailInfo;

    @Override
    protected View onCreateViewImpl(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.font_basic_info, container, false);

        mViewHolder = new ViewHolder(rootView);
        // Applies info that was supplied before the view existed.
        if (mDetailInfo != null) {
            mViewHolder.setFontInfo(mDetailInfo);
        }
        // Restored JSON replaces any earlier info; if parsing fails, the previously shown info
        // stays.
        if (savedInstanceState != null) {
            String info = savedInstanceState.getString("details");
            if (!TextUtils.isEmpty(info)) {
                try {
                    mDetailInfo = JSONParser.parseRankListAppItem(new JSONObject(info));
                    mViewHolder.setFontInfo(mDetailInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The entry is saved only when present, using the composeJSONObject format that
        // parseRankListAppItem reads back.
        if (mDetailInfo != null) {
            String info = JSONParser.composeJSONObject(mDetailInfo).toString();
            outState.putString("details", info);
        }
    }
    /**
     * Can be called at any time; if the views don't exist yet, the info is kept and applied in
     * onCreateViewImpl.
     */
    public void setGameDetailInfo(BaseAppListAdapter.RankAppInfo detailInfo) {
        mDetailInfo = detailInfo;
        if (mViewHolder != null) {
            mViewHolder.setFontInfo(mDetailInfo);
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    protected void onFragmentSelected() {

    }

    @Override
    protected void onFragmentUnSelected() {

    }

    /**
     * Looks up the seven name views and the size view once, so setFontInfo can fill them without
     * further lookups.
     */
    static class ViewHolder {
        TextView                  mSizeView;
        FontTextView              mName1View;
        FontTextView              mName2View;
        FontTextView              mName3View;
        FontTextView              mName4View;
        FontTextView              mName5View;
        FontTextView              mName6View;
        FontTextView              mName7View;

        public ViewHolder(View view) {
            mName1View = (FontTextView) view.findViewById(R.id.name1);
            mName2View = (FontTextView) view.findViewById(R.id.name2);
            mName3View = (FontTextView) view.findViewById(R.id.name3);
            mName4View = (FontTextView) view.findViewById(R.id.name4);
            mName5View = (FontTextView) view.findViewById(R.id.name5);
            mName6View = (FontTextView) view.findViewById(R.id.name6);
            mName7View = (FontTextView) view.findViewById(R.id.name7);
            mSizeView = (TextView) view.findViewById(R.id.size_tv);
        }

        /**
         * info must be non-null. For the default backup font, the URL is
         * FontUtils.FALLBACK_BAK_PATH. The size comes from mSize, formatted by
         * AppUtils.getSizeString.
         */
        public void setFontInfo(BaseAppListAdapter.RankAppInfo info) {
            String name = info.packageName;
            mName1View.setText(name);
            mName2View.setText(name);
            mName3View.setText(name);
            mName4View.setText(name);
            mName5View.setText(name);
            mName6View.setText(name);
            mName7View.setText(name);
            mSizeView.setText(AppUtils.getSizeString(info.mSize));

            String url = info.mIconUrl;
            mName1View.setFontUrl(url);
            mName2View.setFontUrl(url);
            mName3View.setFontUrl(url);
            mName4View.setFontUrl(url);
            mName5View.setFontUrl(url);
            mName6View.setFontUrl(url);
            mName7View.setFontUrl(url);
        }
    }
}
