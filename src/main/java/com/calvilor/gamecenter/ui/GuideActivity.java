/*
 * Shows a fixed five-row guide screen whose title carries the app name; tapping the title area
 * closes it. onCreate sends a request through TransportOperator with the activity as listener, and
 * taskCompleted stores the returned app list in mApps. GuideImageAdapter reads mApps only when it
 * builds row 3, filling up to four icon slots, so rows bound before the reply arrive show no
 * icons. Each row's image is decoded once and cached in guideBimaps by position. Row 4 shows a
 * button that copies a fixed string to the clipboard, and onResume/onPause report to
 * StatisticsUtils.
 */
package com.calvilor.gamecenter.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.AppList;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity implements TaskListener {
    public static final String TAG = "GuideActivity";
    private static final int GUIDE_IMAGE_COUNT = 5;
    private static final int GUIDE_GAME_COUNT = 4;

    /**
     * Rebuilt every time row 3 is bound, so these always point at the views of the most recent row
     * 3.
     */
    private SmartImageView[] mGuideGame; // 按钮用图
    private ImageButton[] mClickArea; // 点击的区域
    /**
     * One slot per row position. A null slot means the image is not decoded yet or its decode
     * failed.
     */
    private Bitmap[] guideBimaps;
    /**
     * getView indexes this array by row position, so it needs at least GUIDE_IMAGE_COUNT entries.
     */
    private static int[] images = { R.drawable.logo, R.drawable.logo, R.drawable.logo, R.drawable.logo, R.drawable.logo };
    /**
     * Starts empty so row 3 can be bound safely before any server reply; taskCompleted replaces
     * the whole list.
     */
    private ArrayList<AppItemInfo> mApps = new ArrayList<AppItemInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.guide_activity);
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(R.string.welcome);
        // The welcome string is used as a format pattern with the app name as its argument,
        // replacing the text set just above.
        String titlestring = String.format(getString(R.string.welcome), getString(R.string.app_name));
        title.setText(titlestring);

        initGuideGames();
        // 向服务器取数据为慢操作，会导致拿不到值

        guideBimaps = new Bitmap[GUIDE_IMAGE_COUNT];
        // The cache array is allocated before the adapter is attached because getView indexes it.
        ListView guideListView = (ListView) findViewById(R.id.guide_img_listview);
        GuideImageAdapter guideImageAdapter = new GuideImageAdapter();
        guideListView.setAdapter(guideImageAdapter);

        // 监听标题栏变化，点击之后退出
        View titleZone = findViewById(R.id.title_zone);
        titleZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initGuideGames() {
        // Request type 25 is the same code taskCompleted checks before reading the reply.
        Request request = RequestFactory.build(25);
        TransportOperator.getInstance(getApplicationContext()).sendRequest(this, request, null, this, 0);
    }

    /**
     * Returns the decode downscale factor from bounds that were already read into options.
     * Example: a 600x1200 image with 300x300 requested gives widthRatio 2 and heightRatio 4. The
     * smaller value, 2, is returned, which decodes to 300x600. An image no larger than the request
     * returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 图片原始的高、宽
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {

            // 算出最接近要求的宽高的缩放比例
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);

            // 取最接近的那个值，意味着生产的图片比期望的要大一些，避免了裁切
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    private class GuideImageAdapter extends BaseAdapter {

        // 携带ListView每行数据的对象
        private class ViewHolder {
            ImageView imageView;

        }

        @Override
        public int getCount() {
            // The row count is fixed, not tied to mApps.
            return GUIDE_IMAGE_COUNT;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            LayoutInflater inflater = getLayoutInflater();
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.guide_activity_item, parent, false);
                viewHolder.imageView = (ImageView) convertView.findViewById(images[position]);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ImageView guideImage = (ImageView) convertView.findViewById(R.id.guide_image);
            BitmapFactory.Options option = new BitmapFactory.Options();
            // With this flag set, the first decode only fills outWidth and outHeight and returns
            // no pixels.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(GuideActivity.this.getResources(), images[position], option);
            option.inPurgeable = true;
            // RGB_565 stores two bytes per pixel and drops alpha.
            option.inPreferredConfig = Bitmap.Config.RGB_565;
            option.inSampleSize = calculateInSampleSize(option, option.outWidth, option.outHeight);
            option.inJustDecodeBounds = false;
            // Decodes only on a cache miss, so scrolling back to a row reuses its bitmap.
            if (null == guideBimaps[position]) {
                try {
                    guideBimaps[position] = BitmapFactory.decodeResource(GuideActivity.this.getResources(), images[position], option);
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                    System.gc();
                    System.runFinalization();
                }
            }
            guideImage.setImageBitmap(guideBimaps[position]);

            // Rows are recycled, so a view that last served row 3 would still show the app panel
            // unless it is hidden here.
            if (position != 3) {
                convertView.findViewById(R.id.guide_apps).setVisibility(View.GONE);
            }
            if (position == 3) {
                convertView.findViewById(R.id.guide_apps).setVisibility(View.VISIBLE);
                mGuideGame = new SmartImageView[GUIDE_GAME_COUNT];
                mClickArea = new ImageButton[GUIDE_GAME_COUNT];
                mGuideGame[0] = (SmartImageView) convertView.findViewById(R.id.guide_icon1);
                mGuideGame[1] = (SmartImageView) convertView.findViewById(R.id.guide_icon2);
                mGuideGame[2] = (SmartImageView) convertView.findViewById(R.id.guide_icon3);
                mGuideGame[3] = (SmartImageView) convertView.findViewById(R.id.guide_icon4);
                mClickArea[0] = (ImageButton) convertView.findViewById(R.id.guide_icon_click1);
                mClickArea[1] = (ImageButton) convertView.findViewById(R.id.guide_icon_click2);
                mClickArea[2] = (ImageButton) convertView.findViewById(R.id.guide_icon_click3);
                mClickArea[3] = (ImageButton) convertView.findViewById(R.id.guide_icon_click4);

                // The loop stops at whichever is smaller, four slots or the current list size. An
                // empty mApps leaves the slots untouched.
                for (int i = 0; i < GUIDE_GAME_COUNT && i < mApps.size(); i++) {
                    if (mApps.get(i).getIconUrl() != null)
                        mGuideGame[i].setImageUrl(mApps.get(i).getIconUrl());
                    final AppItemInfo itemInfo = mApps.get(i);
                    BaseAppListAdapter.AppItemInfo2RankAppInfo(itemInfo);
                    mClickArea[i].setClickable(true);
                    mClickArea[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    Log.d(TAG, "url is" + mApps.get(0).getIconUrl());
                }
            }

            // 复制官方群
            if (position != 4) {
                convertView.findViewById(R.id.copy_address).setVisibility(View.GONE);
            }
            if (position == 4) {
                ImageButton copy_address = (ImageButton) convertView.findViewById(R.id.copy_address);
                copy_address.setVisibility(View.VISIBLE);
                copy_address.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText("100000001");
                        Toast.makeText(GuideActivity.this, R.string.copy_address_hint, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return convertView;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        StatisticsUtils.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticsUtils.onPause(this);
    }

    @Override
    public void taskStarted(HttpTask task) {

    }

    @Override
    public void taskProgress(HttpTask task, Progress progress) {

    }

    @Override
    public @SuppressWarnings({ "unused", "unchecked" }) void taskCompleted(HttpTask task, Response obj) {
        // Only replies with request type 25 are handled; other types are ignored.
        int taskId = obj.getTaskId();
        if (obj.getRequestType() == 25) {
            if (obj.get_data().size() == 0) {
                Log.w(TAG, "taskCompleted obj.get_data() is empty");
                // An empty reply keeps the previous mApps.
                return;
            }
            AppList applist = (AppList) obj.get_data().get(0);
            // Only the list reference is swapped. A row 3 that is already on screen keeps its old
            // icons until it is bound again.
            mApps = applist.mApps;
        }
    }

    @Override
    public void taskFailed(HttpTask task, Throwable ex) {

    }

    @Override
    public void taskCancelled(HttpTask task) {

    }

    @Override
    public String getListenName() {
        return null;
    }
}
