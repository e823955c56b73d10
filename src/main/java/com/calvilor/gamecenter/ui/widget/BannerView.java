/*
 * Auto-rotating banner of ad images in a ViewPager with a circle page indicator. It starts with an
 * empty adapter and a loading image; ViewPagerAdapter.updateBanner swaps in the ad list, shows the
 * pager and schedules the first page change. Rotation is driven by MyHandler messages: each moves
 * mCurrentIndex forward with wrap-around, and onPageSelected re-posts the next message five
 * seconds later, so it continues until stopSwitch removes the pending message. Each page loads its
 * image from a URL and, by the ad's type, opens a font detail, a web link, a topic board or a
 * category list, or shows a toast when tapped.
 */
package com.calvilor.gamecenter.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvilor.gamecenter.model.AdsInfo;
import com.calvilor.gamecenter.model.RecommTopicInfo;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.ui.CategoryAppListActivity;
import com.calvilor.gamecenter.ui.FontDetailActivity;
import com.calvilor.gamecenter.ui.RecommTopicAppListActivity;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends RelativeLayout implements ViewPager.OnPageChangeListener {
    /**
     * The only message code MyHandler acts on; removing it cancels the pending page change.
     */
    private static final int MSG_CHANGE_PAGE = 0;
    private static String TAG = "BannerView";

    /**
     * Kept for inflating, building indicator images, statistics and starting activities from the
     * click handlers.
     */
    private Context mContext;
    private ViewPager mViewPager;
    private ImageView mLoadingImg;

    private ViewPagerAdapter mAdapter;
    private MyHandler mHandler;
    /**
     * Rebuilt by updateBanner with one entry per ad; its size bounds which positions
     * onPageSelected reacts to.
     */
    private List<ImageView> mIndexes = new ArrayList<ImageView>();

    private int mBannerPos = 0;
    /**
     * MyHandler increments it and wraps to 0; onPageSelected and updateBanner set it to the page
     * actually shown.
     */
    private int mCurrentIndex = 0;

    /**
     * Takes the size as arguments, where the XML constructors read it from the banner_width and
     * banner_height dimensions.
     */
    public BannerView(Context context, int width, int height) {
        super(context);
        init(context, width, height);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ViewPagerAdapter getViewPagerAdapter() {
        return mAdapter;
    }

    /**
     * Replaces any pending change with one 500 ms from now, so only one message is queued.
     */
    public void setNextItem() {
        mHandler.removeMessages(MSG_CHANGE_PAGE);
        mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PAGE, 500);
    }

    /**
     * Rotation starts again only when a page is selected or updateBanner runs.
     */
    public void stopSwitch() {
        mHandler.removeMessages(MSG_CHANGE_PAGE);
    }

    private void init(Context context) {
        init(context, getResources().getDimensionPixelSize(R.dimen.banner_width),
                getResources().getDimensionPixelSize(R.dimen.banner_height));
    }

    private void init(Context context, int bannerWidth,
            int bannerHeight) {
        mContext = context;
        mHandler = new MyHandler(this);
        // attachToRoot is true, so the children are added to this view and the returned root is
        // this view itself.
        ViewGroup root = (ViewGroup) LayoutInflater.from(mContext).inflate(
                R.layout.bottom_banner_view_layout, this, true);
        mViewPager = (ViewPager) root.findViewById(R.id.viewpager);
        mLoadingImg = (ImageView) root.findViewById(R.id.loading_img);
        mViewPager.setOnPageChangeListener(this);
        // Keeps up to four pages on either side instantiated, so swiping between nearby banners
        // does not rebuild their views and reload their images.
        mViewPager.setOffscreenPageLimit(4);

        // The empty list makes getCount 0, so the pager shows nothing until updateBanner supplies
        // ads.
        List<AdsInfo> adsInfos = new ArrayList<AdsInfo>();
        mAdapter = new ViewPagerAdapter(adsInfos);
        mViewPager.setAdapter(mAdapter);

        CirclePageIndicator indicator = (CirclePageIndicator) root
                .findViewById(R.id.indicator);
        indicator.setViewPager(mViewPager);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected， paramInt = " + position);
        // Before updateBanner the list is empty, so nothing happens. Example with 3 ads: selecting
        // page 2 marks index 2 pressed and 0 and 1 normal, sets mCurrentIndex to 2 and schedules
        // the next change 5000 ms later.
        if (position < mIndexes.size()) {
            mIndexes.get(position).setImageResource(R.drawable.online_music_page_press);
            for (int i = 0; i < mIndexes.size(); i++) {
                if (i != position) {
                    mIndexes.get(i).setImageResource(R.drawable.online_music_page_normal);
                }
            }
            mCurrentIndex = position;

            // Removing before sending keeps a single pending change, so a manual swipe pushes the
            // next automatic change to five seconds after it.
            mHandler.removeMessages(MSG_CHANGE_PAGE);
            mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PAGE, 5000);
        }
    }

    // Advances the banner to the next page, wrapping around at the end.
    private class MyHandler extends Handler {
        private BannerView mView;

        public MyHandler(BannerView view) {
            this.mView = view;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHANGE_PAGE:
                    // Example with 3 ads: index 2 becomes 3, which is not below getCount 3, so it
                    // wraps to 0; setCurrentItem then fires onPageSelected, which schedules the
                    // next change. With no ads the index stays at 0.
                    mView.mCurrentIndex++;
                    if (mView.mCurrentIndex >= mView.mAdapter.getCount()) {
                        mView.mCurrentIndex = 0;
                    }
                    mView.mViewPager.setCurrentItem(mView.mCurrentIndex);
                    break;

                default:
                    break;
            }
        }
    }

    public class ViewPagerAdapter extends PagerAdapter {
        private List<AdsInfo> mAdsInfos;

        public ViewPagerAdapter(List<AdsInfo> adsInfo) {
            this.mAdsInfos = adsInfo;
        }

        /**
         * An empty list is ignored apart from storing bannerPos, so the current ads and loading
         * image stay as they were.
         */
        public void updateBanner(List<AdsInfo> adsInfo, int bannerPos) {
            mBannerPos = bannerPos;
            Log.d(TAG, "updateBanner， adsInfo.size = " + adsInfo.size());
            if (!adsInfo.isEmpty()) {
                mLoadingImg.setVisibility(View.GONE);
                mViewPager.setVisibility(View.VISIBLE);

                mAdsInfos = adsInfo;
                // Notifying before the indexes are rebuilt lets the pager see the new count before
                // setCurrentItem(0) runs below.
                this.notifyDataSetChanged();
                mIndexes.clear();
                // Builds one indicator image per ad; the code below and onPageSelected treat this
                // list's size as the page count.
                for (int i = 0; i < mAdsInfos.size(); i++) {
                    ImageView img = new ImageView(mContext);

                    LinearLayout.LayoutParams linearParam =
                            new LinearLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);

                    linearParam.leftMargin = 4;
                    linearParam.rightMargin = 4;

                    mIndexes.add(img);
                }
                // setCurrentItem(0) only fires onPageSelected when the pager was on another page,
                // so the first five-second change is scheduled here directly.
                if (mIndexes.size() > 0) {
                    mViewPager.setCurrentItem(0);
                    mCurrentIndex = 0;
                    mIndexes.get(0).setImageResource(R.drawable.online_music_page_press);
                    for (int i = 1; i < mIndexes.size(); i++) {
                        mIndexes.get(i).setImageResource(R.drawable.online_music_page_normal);
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PAGE, 5000);
                }
                this.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mAdsInfos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own root view, which instantiateItem returns.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // position indexes the current mAdsInfos, so it has to still be inside that list when
            // the page is destroyed.
            if (mAdsInfos.get(position) != null) {
                container.removeView((View) object);
            }
            Log.d(TAG, "current banner container's children count: " + container.getChildCount());
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflated without attaching; it is added below with MATCH_PARENT params and returned
            // as the page key.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.banner_images, container,
                    false);
            SmartImageView img = (SmartImageView) v.findViewById(R.id.banner_full_img);
            final AdsInfo info = mAdsInfos.get(position);
            Log.d(TAG, "setImageUrl:" + info.mImgUrl);

            // The image loads from the ad's URL; the completion listener only logs.
            img.setImageUrl(info.mImgUrl,
                    new SmartImageTask.OnCompleteListener() {

                        @Override
                        public void onComplete(String url) {
                            Log.d(TAG, "SmartImageView onCompleted");
                        }
                    });

            RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            container.addView(v, para);
            String type = info.mType;
            // A null or empty type, or any type not matched below, leaves the page without a click
            // listener.
            if (!TextUtils.isEmpty(type)) {
                if (type.equals("font")) {
                    v.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            StatisticsUtils.recommTopBannerClick(mContext, info.mSname,
                                    info.mDocId, position);
                            Log.d(TAG, "Top Banner Item Clicked!!!!");
                            Intent it = new Intent(mContext, FontDetailActivity.class);
                            try {
                                // mIconUrl is cleared on a clone rather than on info; the composed
                                // JSON is only logged, and the intent carries the doc id and a
                                // download id of 0.
                                AdsInfo tmp = (AdsInfo) info.clone();
                                tmp.mIconUrl = "";
                                String detail = JSONParser.composeJSONObject(tmp).toString();
                                Log.d(TAG, "banner position = " + position + ", detail: " + detail);
                                it.putExtra("com.calvilor.gamecenter.DETAIL_DOCID", tmp.mDocId);
                                it.putExtra("com.calvilor.gamecenter.DOWNLOAD_ID", 0);
                                mContext.startActivity(it);
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (type.equals("url")) {
                    v.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            StatisticsUtils.recommTopBannerClick(mContext, info.mSname,
                                    info.mDocId, position);
                            Log.d(TAG, "Top Banner Item Clicked!1111");
                            int fpos = position;
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                // Reads the ad from the adapter's current list at click time, not
                                // the captured info; any failure, such as no app handling the URI,
                                // is caught and printed.
                                Uri content_url = Uri
                                        .parse(mAdsInfos.get(fpos).mData);
                                intent.setData(content_url);
                                mContext.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (type.equals("board")) {
                    v.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            StatisticsUtils.recommTopBannerClick(mContext, info.mSname,
                                    info.mDocId, position);
                            Log.d(TAG, "Top Banner Item Clicked!");
                            int fpos = position;
                            RecommTopicInfo topicInfo = new RecommTopicInfo();
                            try {
                                // A doc id that does not parse as a number falls back to board id
                                // 1; for example "abc" gives 1.
                                topicInfo.mBoardId = Integer.parseInt(mAdsInfos.get(fpos).mDocId);
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                                topicInfo.mBoardId = 1;
                            }
                            topicInfo.mName = mAdsInfos.get(fpos).mSname;
                            Intent it = new Intent(mContext, RecommTopicAppListActivity.class);
                            // The topic goes to the next screen as a JSON string holding board id
                            // and name.
                            String detail = JSONParser.composeJSONObject(topicInfo).toString();
                            Log.d(TAG, "detail: " + detail);
                            it.putExtra("com.alrorio.fontcon.RECOMMTOPIC_INFO", detail);
                            mContext.startActivity(it);
                        }
                    });
                } else if (type.equals("category")) {
                    v.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            StatisticsUtils.recommTopBannerClick(mContext, info.mSname,
                                    info.mDocId, position);
                            Log.d(TAG, "Top Banner category Clicked! ");
                            int fpos = position;
                            String name = mAdsInfos.get(fpos).mCateName;
                            // The category id also falls back to 1 when the doc id does not parse;
                            // the category statistic is recorded after the activity is started.
                            int cateId = 1;
                            try {
                                cateId = Integer.parseInt(mAdsInfos.get(fpos).mDocId);
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                                cateId = 1;
                            }
                            Intent it = new Intent(mContext, CategoryAppListActivity.class);
                            it.putExtra(CategoryAppListActivity.KEY_CATEGORY_NAME, name);
                            it.putExtra(CategoryAppListActivity.KEY_CATEGORY_ID, cateId);
                            mContext.startActivity(it);
                            StatisticsUtils.categoryClick(mContext, position, name);
                        }
                    });
                } else if (type.equals("app")) {
                    v.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            StatisticsUtils.recommTopBannerClick(mContext, info.mSname,
                                    info.mDocId, position);
                            Log.d(TAG, "Top Banner Item Clicked!");
                            // App ads only record the click and show a long toast; nothing is
                            // downloaded in this handler.
                            Toast.makeText(mContext, "下载应用并安装", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            return v;
        }
    }
}
