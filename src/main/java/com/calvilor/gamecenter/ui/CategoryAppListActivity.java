/*
 * Shows the apps of a single category. onCreate copies the category name, id, type and grid
 * position from the launching intent into mInfo, sets the title to the name, registers a receiver
 * for two broadcast actions and hosts a one-page ViewPager. That page is a
 * CatergoryAppListFragment that gets mInfo as its serialized "infos" argument. The extra keys are
 * built in the static block, and CatergoryFragment uses the same fields when it starts this
 * activity. The category name also labels page start and end statistics, and a push-started
 * instance opens MainActivity when the user presses back.
 */
package com.calvilor.gamecenter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilor.font.diy.DiyFontListActivity;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.model.CategoryInfo;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

public class CategoryAppListActivity extends BaseActivity {

	private static String TAG = "CategoryAppListActivity";
    public static String KEY_CATEGORY;
    public static String KEY_CATEGORY_NAME;
    public static String KEY_CATEGORY_ID;
    public static String KEY_CATEGORY_TYPE;
    public static String KEY_CATEGORY_POSITION;

	/**
	 * Filled in onCreate from the intent extras, then serialized into the fragment's arguments;
	 * mName is also the page name passed to StatisticsUtils.
	 */
	private CategoryInfo mInfo = new CategoryInfo();

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	private CheckDownloadReceiver mReceiver;
	/**
	 * Set from the push-start extra in onCreate; when true, back first opens MainActivity on its
	 * tab index 2 before this activity finishes.
	 */
	boolean mIsPushStart = false;

	static {
		// Every key is derived from this prefix, e.g. KEY_CATEGORY_ID becomes the prefix plus
		// ".mId"; senders must read these fields rather than literal strings, or the extras will
		// not be found.
		KEY_CATEGORY = "com.calvilor.gamecenter.ui.CategoryInfo";
	    KEY_CATEGORY_NAME = KEY_CATEGORY + ".mName";
	    KEY_CATEGORY_ID = KEY_CATEGORY + ".mId";
	    KEY_CATEGORY_TYPE = KEY_CATEGORY + ".mType";
	    KEY_CATEGORY_POSITION = KEY_CATEGORY + ".mPosition";
	}

	@Override
	public void onResume() {
		super.onResume(); // Always call the superclass method first
		// mName is set in onCreate, which runs before onResume, so start and end events carry the
		// same page name; it is null when the intent had no name extra.
		StatisticsUtils.onPageStart(this, mInfo.mName);
	}

	@Override
	public void onPause() {
		super.onPause(); // Always call the superclass method first
		StatisticsUtils.onPageEnd(this, mInfo.mName);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the single registerReceiver call in onCreate, so each instance unregisters
		// exactly the receiver it registered.
		unregisterReceiver(mReceiver);
		mReceiver = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cate_app_list);
		setupActionBar();
		AppUtils.enableHdAcceIfCan(this);
		mInfo.mName = getIntent().getStringExtra(KEY_CATEGORY_NAME);
		// A missing id or position falls back to 0, while a missing name or type stays null and is
		// passed on as null.
		mInfo.mId = getIntent().getIntExtra(KEY_CATEGORY_ID, 0);
		mInfo.mType = getIntent().getStringExtra(KEY_CATEGORY_TYPE);
		mInfo.mCategoryPosition = getIntent().getIntExtra(KEY_CATEGORY_POSITION, 0);
        // Defaults to false, so an ordinary launch just finishes on back.
        mIsPushStart = getIntent().getBooleanExtra("com.calvilor.gamecenter.ISPUSHSTART", false);
		setTitle(mInfo.mName);

		mReceiver = new CheckDownloadReceiver();
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvilor.gamecenter.CHECK_UPDATE");
		filter.addAction("com.calvilor.gamecenter.CHECK_DOWNLOAD");
		registerReceiver(mReceiver, filter);

		// The adapter reads mInfo only when the page fragment is first created, so the intent
		// values must already be copied in before setAdapter, as they are above.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	/**
	 * Wires the title bar buttons: the search button opens AppSearchActivity and the first extra
	 * button opens DownloadManagementActivity.
	 */
	private void initTitle() {
		ImageButton searchBtn = (ImageButton) findViewById(R.id.title_button_search);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(CategoryAppListActivity.this, AppSearchActivity.class);
				CategoryAppListActivity.this.startActivity(it);
			}
		});

		ImageButton fbBtn = (ImageButton) findViewById(R.id.title_button_extra_1);
		fbBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(CategoryAppListActivity.this, DownloadManagementActivity.class);
				CategoryAppListActivity.this.startActivity(it);
			}
		});
	}

	private class CheckDownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.d(TAG, "receive: " + action);
			if ("com.calvilor.gamecenter.CHECK_UPDATE".equals(action)) {
			}
			if ("com.calvilor.gamecenter.CHECK_DOWNLOAD".equals(action)) {
			}
		}
	}

	/**
	 * Shows how many downloads DownloadMgrImpl reports from getAllDownloadsExceptSelf; with a
	 * count of 0 both the badge icon and the number are hidden, otherwise both are shown.
	 */
	private void updateDownloadCount() {
		ImageView iv = (ImageView) findViewById(R.id.dl_update);
		TextView tv = (TextView) findViewById(R.id.udpate_num);
		int downloadCount = DownloadMgrImpl.getInstance(getApplicationContext())
				.getAllDownloadsExceptSelf().size();
		tv.setText(Integer.toString(downloadCount));
		if (downloadCount == 0) {
			iv.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
		} else {
			iv.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		// The new MainActivity is started with the splash screen turned off, and then
		// super.onBackPressed still finishes this activity.
		if(mIsPushStart){
			startMainActivity();
		}
		super.onBackPressed();
	}
	
	private void startMainActivity() {
        Intent it = new Intent(this, MainActivity.class);
        it.putExtra("com.calvilor.gamecenter.ACTION_EXTRA_SHOW_SPLASH_ACTIVITY", false);
        it.putExtra("com.calvilor.gamecenter.ACTION_EXTRA_MAIN_TAB_INDEX", 2);
        startActivity(it);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that handleMenuClick does not recognise fall through to the default handling.
		return handleMenuClick(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true only for the search and download items; the download item opens
	 * DiyFontListActivity, and every other id returns false.
	 */
	protected boolean handleMenuClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search:
			StatisticsUtils.searchMenuClick(this);
			Intent it = new Intent(this, AppSearchActivity.class);
			startActivity(it);
			break;
        case R.id.menu_download:
            StatisticsUtils.goToDownload(this, "dl");
            Intent intent = new Intent();
            intent.setClass(this, DiyFontListActivity.class);
            startActivity(intent);
            break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a
	 * fragment corresponding to one of the sections/tabs/pages.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Only position 0 builds a fragment; other positions return null, but getCount reports
			// 1, so the pager never asks for them.
			CatergoryAppListFragment fragment = null;
			switch (position) {
			case 0:
				fragment = new CatergoryAppListFragment();
				Bundle args = new Bundle();
				// Read back under the same "infos" key in the fragment's init.
				args.putSerializable("infos", mInfo);
				fragment.setArguments(args);
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 1;
		}
	}

}
