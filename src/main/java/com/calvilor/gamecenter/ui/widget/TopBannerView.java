/*
 * A self-rotating ad banner: a GalleryFlow carousel of ad images with a row of dot indicators
 * pinned to its bottom edge. Data arrives through the adapter's updateBanner, which starts
 * asynchronous image downloads, rebuilds one dot per ad and jumps to a large position that is a
 * multiple of the ad count. The adapter reports an almost endless count and maps each position
 * back to an ad by modulo, so the carousel can scroll either way. Each selection, made by hand or
 * by the handler's MSG_CHANGE_PAGE, records the position, highlights the matching dot and
 * schedules the next advance. Tapping a loaded image acts on the ad's type.
 */
package com.calvilor.gamecenter.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvilor.gamecenter.model.AdsInfo;
import com.calvilor.gamecenter.model.RecommTopicInfo;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.ui.RecommTopicAppListActivity;
import com.alrorio.fontcon.R;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

public class TopBannerView extends RelativeLayout implements
        AdapterView.OnItemSelectedListener {
    /**
     * Message code for the timed advance; it is removed before each resend so at most one advance
     * waits at a time.
     */
    private final static int MSG_CHANGE_PAGE = 0;
    private static String TAG = "BannerView";

    private GalleryFlow mGalleryFlow;
    private Context mContext;
    /**
     * One dot per ad, rebuilt by updateBanner; onItemSelected picks the dot by taking the gallery
     * position modulo this list's size.
     */
    private List<ImageView> mIndexes = new ArrayList<ImageView>();
    private LinearLayout mPagerIndex;
    private ImageAdapterGalleryFlow mAdapter;
    private MyHandler mHandler;
    private ImageView mLoadingImg;

    /**
     * stores the pager image index which is shown
     */
    public int mCurrentIndex = 0;

    /**
     * For creation from code; the two XML constructors read the size from dimension resources
     * instead and reach the same init.
     */
    public TopBannerView(Context context, int width, int height) {
        super(context);
        init(context, width, height);
    }

    public TopBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TopBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ImageAdapterGalleryFlow getViewPagerAdapter() {
        return mAdapter;
    }

    /**
     * Advances half a second from now, replacing any advance already waiting.
     */
    public void setNextItem() {
        mHandler.removeMessages(MSG_CHANGE_PAGE);
        mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PAGE, 500);
    }

    /**
     * Rotation resumes only when a new selection or setNextItem schedules another message.
     */
    public void stopSwitch() {
        mHandler.removeMessages(MSG_CHANGE_PAGE);
    }

    private void init(Context context) {
        int width = getResources().getDimensionPixelSize(R.dimen.banner_width);
        int height = getResources().getDimensionPixelSize(
                R.dimen.banner_height);

        init(context, width, height);
    }

    private void init(Context context, int bannerWidth, int bannerHeight) {
        mContext = context;
        // The handler binds to the looper of the thread that builds this view, so advances run on
        // that thread.
        mHandler = new MyHandler(this);
        // With attachToRoot set to true, inflate returns this view itself, so mainView is this
        // RelativeLayout.
        ViewGroup mainView = (ViewGroup) LayoutInflater.from(mContext)
                .inflate(R.layout.top_banner_view_layout, this, true);

        mGalleryFlow = (GalleryFlow) mainView.findViewById(R.id.viewpager);
        mGalleryFlow.setOnItemSelectedListener(this);
        mGalleryFlow.setBackgroundColor(mContext.getResources().getColor(
                R.color.activity_content_bg_color));
        mLoadingImg = (ImageView) mainView.findViewById(R.id.loading_img);

        // Inflated without attaching so it can be added below with RelativeLayout rules that pin
        // it to the bottom centre.
        mPagerIndex = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.pager_indexes, mainView, false);
        // 指示器的位置
        android.widget.RelativeLayout.LayoutParams indexParam = new android.widget.RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        indexParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        indexParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mainView.addView(mPagerIndex, indexParam);

        List<AdsInfo> adsInfos = new ArrayList<AdsInfo>();

        // The adapter starts with an empty list, so it holds no images until updateBanner supplies
        // ads.
        mAdapter = new ImageAdapterGalleryFlow(context, adsInfos);
        mGalleryFlow.setAdapter(mAdapter);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
            int position, long id) {
        Log.d(TAG, "onPageSelected， paramInt = " + position);
        // Keeps the raw gallery position, not the modulo, so the handler can keep counting up from
        // wherever the user swiped.
        mCurrentIndex = position;

        // With 3 ads, position 30002 gives 30002 % 3 = 2, lighting the third dot.
        int index = position % mIndexes.size();
        if (index < mIndexes.size()) {
            mIndexes.get(index)
                    .setImageResource(R.drawable.online_music_page_press);
            for (int i = 0; i < mIndexes.size(); i++) {
                if (i != index) {
                    mIndexes.get(i).setImageResource(
                            R.drawable.online_music_page_normal);
                }
            }

            // Every selection restarts the 5 second countdown, so a manual swipe postpones the
            // next automatic advance.
            mHandler.removeMessages(MSG_CHANGE_PAGE);
            mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PAGE, 5000);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public class ImageAdapterGalleryFlow extends BaseAdapter {
        private final String TAG = "ImageAdapter";
        private Context mContext;
        private List<AdsInfo> mAdsInfos;
        /**
         * One slot per ad, null until that ad's download completes; getView shows the placeholder
         * for null slots.
         */
        private ImageView[] mImages;
        private Gallery.LayoutParams mImagesLayoutParams;

        private ImageView mDefaultImgView;

        public ImageAdapterGalleryFlow(Context context, List<AdsInfo> adsInfo) {
            mContext = context;

            int width = context
                    .getResources()
                    .getDimensionPixelSize(R.dimen.cover_flow_width);
            int height = context.getResources().getDimensionPixelSize(
                    R.dimen.cover_flow_height);
            Log.d(TAG, "coverflow's width = " + width + ", height = " + height);
            mImagesLayoutParams = new Gallery.LayoutParams(width, height);

            // 以下代码仅仅是为了获取drawable的宽、高
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.default_banner_pager, options);

            // Placeholder returned for every position whose image has not loaded yet; it is a
            // single shared instance.
            mDefaultImgView = new ImageView(context);
            mDefaultImgView.setImageBitmap(bmp);
            mDefaultImgView.setLayoutParams(mImagesLayoutParams);
            mDefaultImgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            initImgs(context, adsInfo);
        }

        /**
         * An empty list changes nothing, so the loading image stays visible and the gallery keeps
         * its current images.
         */
        public void updateBanner(final Context context,
                List<AdsInfo> adsInfo, int bannerPos) {
            Log.d(TAG, "updateBanner， adsInfo.size = " + adsInfo.size());
            if (!adsInfo.isEmpty()) {
                mLoadingImg.setVisibility(View.GONE);
                mGalleryFlow.setVisibility(View.VISIBLE);

                // initImgs replaces mImages with a fresh, all-null array, so every position shows
                // the placeholder until its new download finishes.
                initImgs(context, adsInfo);
                mAdsInfos = adsInfo;

                mPagerIndex.removeAllViews();
                mIndexes.clear();
                for (int i = 0; i < mAdsInfos.size(); i++) {
                    ImageView index = new ImageView(mContext);
                    LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    mPagerIndex.addView(index, linearParam);
                    mIndexes.add(index);
                }
                if (mIndexes.size() > 0) {
                    mIndexes.get(0).setImageResource(
                            R.drawable.online_music_page_press);
                    for (int i = 1; i < mIndexes.size(); i++) {
                        mIndexes.get(i).setImageResource(
                                R.drawable.online_music_page_normal);
                    }

                    // A large multiple of the ad count, e.g. 3 ads gives 30000, which maps to the
                    // first image and first dot while leaving room to scroll backwards.
                    mCurrentIndex = adsInfo.size() * 10000;
                    mGalleryFlow.setSelection(mCurrentIndex);
                    mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PAGE, 5000);
                }
            }
        }

        /**
         * A null context or list leaves the previous image array untouched.
         */
        private void initImgs(final Context context, List<AdsInfo> adsInfo) {
            if ((context == null) || (adsInfo == null)) {
                Log.w(TAG, "initImgs, context = " + context + ", adsInfo = "
                        + adsInfo);
                return;
            }

            mImages = new ImageView[adsInfo.size()];
            int i = 0;
            for (AdsInfo ad : adsInfo) {
                // Captures this ad's slot for the callback, because i keeps changing after the
                // callback is registered.
                final int j = i;
                final SmartImageView img = new SmartImageView(context);
                // The SmartImageView serves only as a loader; when it finishes, its bitmap is
                // copied into a new ImageView with the shared gallery size and FIT_XY scaling. If
                // no drawable arrived, the slot stays null.
                img.setImageUrl(ad.mImgUrl, new SmartImageTask.OnCompleteListener() {
                    @Override
                    public void onComplete(String arg0) {
                        BitmapDrawable tmp = (BitmapDrawable) img
                                .getDrawable();
                        if (tmp != null) {
                            tmp.setAntiAlias(true);
                            Bitmap bmp = tmp.getBitmap();
                            ImageView realImg = new ImageView(
                                    context);
                            realImg.setImageBitmap(bmp);
                            realImg.setLayoutParams(mImagesLayoutParams);
                            realImg.setScaleType(ImageView.ScaleType.FIT_XY);
                            mImages[j] = realImg;

                            // Tells the gallery to ask for views again so the placeholder is
                            // replaced by the loaded image.
                            ImageAdapterGalleryFlow.this.notifyDataSetChanged();
                        }
                    }
                });
                i++;
            }
        }

        @Override
        public int getCount() {
            // An almost endless count lets the gallery scroll without reaching an end; getView and
            // onItemSelected fold positions back onto the ads by modulo.
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return mImages[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // With 3 images, position 30004 maps to 30004 % 3 = 1, the second ad.
            final int index = position % mImages.length;

            View v = null;
            if (mImages[index] != null) {
                v = mImages[index];
                // Acts on the ad's mType: "game" only logs, "url" opens mData with ACTION_VIEW,
                // and "board" opens the topic list for the board id in mData. Any other type, or a
                // null one, does nothing.
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAdsInfos.get(index).mType != null
                                && mAdsInfos.get(index).mType.equals("game")) {
                            Log.d(TAG, "Top Banner Item Clicked!");
                        } else if (mAdsInfos.get(index).mType != null
                                && mAdsInfos.get(index).mType.equals("url")) {
                            Log.d(TAG, "Top Banner Item Clicked!");
                            try {
                                Intent intent = new Intent();
                                // 指定intent的action 为ACTION_VIEW
                                intent.setAction("android.intent.action.VIEW");
                                // 指定intent要启动的网址
                                Uri content_url = Uri.parse(mAdsInfos
                                        .get(index).mData);
                                intent.setData(content_url);

                                // Failures such as no installed app being able to handle the URL
                                // are caught and printed, so the tap has no other effect.
                                mContext.startActivity(intent);
                            } catch (Exception e) {
                                // 如果没有安装浏览器的处理
                                e.printStackTrace();
                            }
                        } else if (mAdsInfos.get(index).mType != null
                                && mAdsInfos.get(index).mType.equals("board")) {
                            Log.d(TAG, "Top Banner Item Clicked!");
                            RecommTopicInfo topicInfo = new RecommTopicInfo();
                            try {
                                topicInfo.mBoardId = Integer
                                        .parseInt(mAdsInfos.get(index).mData);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                // A non-numeric mData falls back to board 1, so the topic list
                                // still opens.
                                topicInfo.mBoardId = 1;
                            }
                            topicInfo.mName = mAdsInfos.get(index).mTitle;

                            Intent it = new Intent(mContext,
                                    RecommTopicAppListActivity.class);
                            // The topic is passed to the activity as a JSON string under this
                            // extra key.
                            String detail = JSONParser.composeJSONObject(
                                    topicInfo).toString();
                            Log.d(TAG, "detail: " + detail);
                            it.putExtra("com.alrorio.fontcon.RECOMMTOPIC_INFO",
                                    detail);
                            mContext.startActivity(it);
                        }
                    }
                });
                v.setClickable(false);

                v = mImages[index];
            } else {
                v = mDefaultImgView;
            }

            return v;
        }

    }

    private class MyHandler extends Handler {
        private TopBannerView mView;

        public MyHandler(TopBannerView view) {
            mView = view;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case MSG_CHANGE_PAGE:
                // onItemSelected also writes mCurrentIndex, so automatic advancing continues from
                // the position of the last manual swipe.
                mView.mCurrentIndex++;
                // The count is Integer.MAX_VALUE, so this wraps to 0 only after that many
                // advances.
                if (mView.mCurrentIndex >= mView.mAdapter.getCount()) {
                    mView.mCurrentIndex = 0;
                }
                mView.mGalleryFlow.setSelection(mView.mCurrentIndex);
                break;
            default:
                break;
            }
        }

    }

}
