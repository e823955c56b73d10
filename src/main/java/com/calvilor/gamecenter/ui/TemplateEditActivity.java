/*
 * Loads one text template by id from the network and lets the user restyle its text over the
 * template picture, then renders the result to a PNG and opens a share screen. taskCompleted loads
 * the text preview image, then the background image, then calls setFontStateHint. It then sends
 * the background bitmap to the worker thread, which sends it back to mHandler, where
 * adapterTemplateImg and setupEditContent place the preview and a hidden edit field at the
 * template's scaled position. Toolbar buttons cycle color, size, gravity and font through the
 * option lists and the downloaded-font list; the font list is rebuilt on the worker thread at
 * start and after each finished download. Two handlers split the work: mHandler runs view work on
 * the main thread, WorkHandler runs font scanning and file saving on mWorkThread, one message at a
 * time.
 */
package com.calvilor.gamecenter.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.downloads.Helpers;
import com.calvilor.gamecenter.model.TemplateInfo;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.ui.widget.FontEditText;
import com.calvilor.gamecenter.ui.widget.FontTextView;
import com.calvilor.gamecenter.utils.AppStateManager;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.PackageUtils;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;
import com.ryanharter.android.tooltips.ToolTip;
import com.ryanharter.android.tooltips.ToolTipLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for the template detail request (taskCompleted) and for download state
 * changes (onStateChanged); onDestroy unregisters the download listener.
 */
public class TemplateEditActivity extends BaseActivity implements TaskListener,
		DownloadMgr.OnStateChangeListener {
	private static final String TAG = "TemplateEditActivity";
	/**
	 * Number of entries getConfigOptions puts into both mColors and mColorBtnBk; changeTextColor
	 * wraps its index at this value, so both lists must hold exactly this many items.
	 */
	private static final int COLOR_COUNT = 7;
	/**
	 * Count of entries in mTextGravitys; changeTextGravity wraps at this value.
	 */
	private static final int GRAVITY_SIZE = 3;
	/**
	 * Codes for mHandler: 0 carries the prepared background bitmap, 1 hides the download hint
	 * after its delay. WorkHandler reuses 0 and 1 for its own codes, which is harmless because
	 * each handler reads only its own messages.
	 */
	static final int MSG_CODE_ADAPTER_IMG = 0;
	static final int MSG_CODE_HIDE_DOWNLOAD_HINT = 1;
	/**
	 * Pixels added on every side of the edit field compared with the preview image box;
	 * setupEditContent also pulls the margins back by this amount and sets the same inner padding,
	 * so the field's text area lands on the preview box.
	 */
	private static final int EDIT_PADDING = 4;
	/**
	 * Intent extra key; getTplId reads it as a long, and a missing value (-1) makes onCreate
	 * finish at once.
	 */
	public static final String TPL_ID = "tlp_id";

	/**
	 * Background thread whose looper backs mWorkHandler; created only when the id is valid, and
	 * quit in onDestroy.
	 */
	private HandlerThread mWorkThread;
	private WorkHandler mWorkHandler;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_CODE_ADAPTER_IMG:
				Bitmap bmp = (Bitmap) msg.obj;
				// adapterTemplateImg must run first: setupEditContent reads the drawable that it
				// puts into the background image view.
				adapterTemplateImg(bmp);
				setupEditContent(mTplDetail.posx, mTplDetail.posy);
				break;
			case MSG_CODE_HIDE_DOWNLOAD_HINT:
				hideDownloadHint();
				break;
			}
		};
	};

	private ImageView mLogView;
	private FontEditText mContentEdit;
	private FontTextView mFontType;
	private MenuItem mShareMenu;
	private int mTplId;
	/**
	 * Null until taskCompleted receives data; most later steps dereference it, so they run only
	 * after a successful detail request.
	 */
	private TemplateInfo mTplDetail;
	private RelativeLayout mEditZone;
	private View mToolBar, mScrollView, mEmptyView, mDownloadHint;
	private ImageView mBackgroundImageView;
	private InputMethodManager mInputM;
	/**
	 * Created in taskCompleted with the template's text image; setupEditContent adds it to
	 * mEditZone, and startEdit hides it when the real edit field is shown.
	 */
	private SmartImageView mTextImgl;
	private ToolBtn mChangeColor, mChangeSize, mChangeTextGravity, mChangeFont;
	/**
	 * Parallel to mColorBtnBk: index i in both lists refers to the same color, and
	 * mCurrentColorIndex indexes both.
	 */
	private List<Integer> mColors = new ArrayList<Integer>(COLOR_COUNT);
	private List<Integer> mColorBtnBk = new ArrayList<Integer>(COLOR_COUNT);
	private int mCurrentColorIndex = 0;
	/**
	 * Sizes in sp; setFontStateHint may append the template's own size, so the list can hold six
	 * entries.
	 */
	private List<Integer> mTextSizes = new ArrayList<Integer>(5);
	private int mCurrentSizeIndex = 0;
	private List<Integer> mTextGravitys = new ArrayList<Integer>(GRAVITY_SIZE);
	private int mCurrentGravityIndex = 0;
	private int mWidthPixels;// 屏幕的宽度
	private int mHeightPixels;// 可用高度
	private float mHightWidthScale;// 高宽比例
	private int mOriginBitmapWidth, mOriginBitmapHeight;// 图片的原始宽高
	/**
	 * First set to the background drawable's intrinsic size, then overwritten with the scaled size
	 * in setupEditContent; convertViewToBitmap crops the shared image to these values.
	 */
	private int mFinalBitmapWidth, mFinalBitmapHeight;
	private int mToolBarHeight;// toolbar 高度
	private int mActionBarHeight;// action bar 高度
	/**
	 * Fonts that changeFont cycles through. getAllDownloadedFonts appends to it on the worker
	 * thread, skipping ids already present, and always offers the synthetic default-font entry.
	 */
	private List<DownloadMgr.Download> mDownloadedFonts = new ArrayList<DownloadMgr.Download>();
	private int mCurrentFontsIndex = 0;
	private View mLoadingView;
	/**
	 * Set by startEdit on any edit or style change; while true, back and home show the exit
	 * confirmation instead of leaving.
	 */
	private boolean mContentChanged;
	private Button mRetryBtn;
	private int mFixVaule = 0;
	private ProgressDialog mDlgProgress;
	private TextView mDownloadHintText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.template_edit_activity);
		mBackgroundImageView = (ImageView) findViewById(R.id.template);
		// The listener removes itself on the first layout pass, so the view size is captured once;
		// the removal method changed name at Jelly Bean, hence the version branch. Until that
		// pass, mImageViewWidth and mImageViewHeight stay 0.
		mBackgroundImageView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mBackgroundImageView.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							mBackgroundImageView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
						getImageViewSize();
					}
				});
		mScrollView = findViewById(R.id.scroll_view);
		mLogView = (ImageView) findViewById(R.id.template_log);
		// getTplId returns -1 when the intent or extra is missing; the finish path skips creating
		// mWorkThread, which is why onDestroy checks it for null.
		mTplId = (int) getTplId(getIntent());
		if (mTplId == -1) {
			finish();
		} else {
			// The request is asynchronous; its reply arrives in taskCompleted, which later needs
			// mWorkHandler, created just below.
			requestTplDetail(mTplId);

			mWorkThread = new HandlerThread(getPackageName(),
					Process.THREAD_PRIORITY_BACKGROUND);
			mWorkThread.start();
			mWorkHandler = new WorkHandler(mWorkThread.getLooper());
			// Builds the font list right away; mTplDetail may still be null here, which
			// getAllDownloadedFonts checks before its toast.
			mWorkHandler.sendEmptyMessage(WorkHandler.MSG_CODE_GET_FONTS);

			mRetryBtn = (Button) findViewById(R.id.retry_btn);
			mRetryBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry shows the loading view again and resends the same detail request.
					setLoadingViewVisible(true);
					requestTplDetail(mTplId);
				}
			});

			mDownloadHintText = (TextView) findViewById(R.id.hint_text);
			mDownloadHint = findViewById(R.id.download_hint);
			mEmptyView = findViewById(R.id.empty);
			mInputM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Fixed heights converted to pixels and subtracted from the screen height in
			// cutBitmap; for example at density 2.0, 44 dp becomes (int)(88 + 0.5) = 88 px and 60
			// dp becomes 120 px.
			mActionBarHeight = dip2px(44f);
			mToolBarHeight = dip2px(60f);
			mLoadingView = findViewById(R.id.loading_view);
			setupToolbar();
			mEditZone = (RelativeLayout) findViewById(R.id.edit_zone);
			mFontType = (FontTextView) findViewById(R.id.font_type);
			// Fills the color, size and gravity lists before any toolbar button can be pressed.
			getConfigOptions();

			setLoadingViewVisible(true);
			// Registration means each finished download triggers onStateChanged, which rescans
			// fonts.
			DownloadMgrImpl.getInstance(this).registerOnStateChangeListener(
					this);
			mDlgProgress = new ProgressDialog(this);
			mDlgProgress.setIndeterminate(true);
			// startEdit and hideDownloadHint call dismiss on this container, so it must be set
			// before the user can interact.
			mTipContainer = (ToolTipLayout) findViewById(R.id.tooltip_container);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// HandlerThread.quit stops the looper without running queued messages, so a pending font
		// scan or share save is dropped.
		DownloadMgrImpl.getInstance(this).unRegisterOnStateChangeListener(this);
		if (mWorkThread != null) {
			mWorkThread.quit();
		}
	}

	/**
	 * Stores the laid-out size of the background view; setupEditContent uses it as the fit-center
	 * target box.
	 */
	protected void getImageViewSize() {
		mImageViewHeight = mBackgroundImageView.getHeight();
		mImageViewWidth = mBackgroundImageView.getWidth();
		Log.d(TAG, "mImageViewHeight " + mImageViewHeight + " mImageViewWidth "
				+ mImageViewWidth);
	}

	private int mImageViewWidth;
	private int mImageViewHeight;

	private void requestTplDetail(int tplId) {
		// Builds the detail request with the template id and the display density and sends it with
		// this activity as the task listener.
		Request req = RequestFactory.build(103);
		req.setStratetyId(tplId);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		req.setScreenDensity(dm.density);
		TransportOperator.getInstance(this).sendRequest(this, req, null, this,
				0);
	}

	/**
	 * Returns -1 when the intent is null or has no TPL_ID extra.
	 */
	private long getTplId(Intent intent) {
		long tplId = -1;
		if (intent != null) {
			tplId = intent.getLongExtra(TPL_ID, -1);
		}
		Logger.d(TAG, "tplId = " + tplId);
		return tplId;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tem_menu, menu);
		// Kept so preShareView and afterShareView can disable and re-enable sharing while an image
		// is being generated.
		mShareMenu = menu.findItem(R.id.menu_share);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// showExitAlert returns true when it put up a dialog, so the back press is consumed and
		// only the dialog's OK button finishes the activity.
		if (!showExitAlert()) {
			super.onBackPressed();
		}
	}

	/**
	 * Returns mContentChanged. When it is true a confirm dialog is shown, whose positive button
	 * dismisses it and finishes; the negative button is given no listener.
	 */
	private boolean showExitAlert() {
		if (mContentChanged) {
			CustomDialog dialog = FontUtils.getDialog(this, R.string.template_exit_alert);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			};
			dialog.setPositiveButton(getString(R.string.ok), listener);
			dialog.setNegativeButton(getString(R.string.cancel_btn_later), null);
			dialog.show();
		}
		return mContentChanged;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Both the layout-defined home id and the platform home id lead to the same exit check.
		if (item.getItemId() == R.id.home
				|| item.getItemId() == android.R.id.home) {
			if (!showExitAlert()) {
				finish();
			}
		} else if (item.getItemId() == R.id.menu_share) {
			share();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * startEdit runs first so the edit field replaces the preview before restyling. The index
	 * wraps, for example 6 + 1 = 7 ≥ COLOR_COUNT gives 0, black, and the button icon follows the
	 * same index.
	 */
	private void changeTextColor() {
		startEdit(false);
		mCurrentColorIndex++;
		if (mCurrentColorIndex >= COLOR_COUNT) {
			mCurrentColorIndex = 0;
		}
		if (mContentEdit != null){
			mContentEdit.setTextColor(mColors.get(mCurrentColorIndex));
		}
		mChangeColor.setImageRes(mColorBtnBk.get(mCurrentColorIndex));
	}

	/**
	 * Cycles through the current size list, whose length may be 5 or 6; with five entries, index 4
	 * advances to 0, which is 10 sp.
	 */
	private void changeTextSize() {
		startEdit(false);
		mCurrentSizeIndex++;
		if (mCurrentSizeIndex >= mTextSizes.size()) {
			mCurrentSizeIndex = 0;
		}
		if (mContentEdit != null){
			mContentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					mTextSizes.get(mCurrentSizeIndex));
		}
	}

	/**
	 * Cycles left, center and right alignment, all anchored to the top.
	 */
	private void changeTextGravity() {
		startEdit(false);
		mCurrentGravityIndex++;
		if (mCurrentGravityIndex >= GRAVITY_SIZE) {
			mCurrentGravityIndex = 0;
		}
		if (mContentEdit != null){
			mContentEdit.setGravity(mTextGravitys.get(mCurrentGravityIndex));
		}
	}

	/**
	 * mCurrentFontsIndex points at the next font to apply and advances after applying it. With two
	 * fonts, the first click applies font 0 and moves to 1; the next applies font 1 and wraps to
	 * 0. An empty list does nothing beyond startEdit. The default entry is recognised by its file
	 * name and clears the typeface instead of loading a file.
	 */
	private void changeFont() {
		Logger.d(TAG, "changeFont, mDownloadedFonts size = "
				+ mDownloadedFonts.size());
		startEdit(false);
		if (mCurrentFontsIndex < mDownloadedFonts.size()) {
			DownloadMgr.Download download = mDownloadedFonts
					.get(mCurrentFontsIndex);
			String path = FontUtils.getZhFontFilePath(this,
					download.mDownloadFileName);
			Logger.d(TAG, "download_filename:" + download.mDownloadFileName
					+ ", path:" + path + ", mCurrentFontsIndex:"
					+ mCurrentFontsIndex + ", size:" + mDownloadedFonts.size());
			boolean isDefault = FontUtils.DEFAULT_BAK_FONT_PATH
					.equals(download.mDownloadFileName);
			if (mContentEdit != null){
				if (isDefault) {
					mContentEdit.setTypeface(null);
				} else {
					mContentEdit.setFontUrl(path);
				}
				mContentEdit.setVisibility(View.INVISIBLE);
				mContentEdit.setVisibility(View.VISIBLE);
			}
			if (isDefault) {
				mFontType.setTypeface(null);
			} else {
				mFontType.setFontUrl(path);
			}
			mFontType.setVisibility(View.INVISIBLE);
			mFontType.setVisibility(View.VISIBLE);
			mFontType.setText(download.mRankAppInfo.appName);
			mCurrentFontsIndex++;
			if (mCurrentFontsIndex >= mDownloadedFonts.size()) {
				mCurrentFontsIndex = 0;
			}
		}
	}

	/**
	 * Order matters: each mColors entry pairs with the button image added after it, and
	 * setFontStateHint searches mColors to find the template's own color.
	 */
	private void getConfigOptions() {
		Resources res = getResources();
		mColors.add(res.getColor(R.color.black));
		mColorBtnBk.add(R.drawable.change_text_black_sel);
		mColors.add(res.getColor(R.color.white));
		mColorBtnBk.add(R.drawable.change_text_white_sel);
		mColors.add(res.getColor(R.color.yellow));
		mColorBtnBk.add(R.drawable.change_text_orange_sel);
		mColors.add(res.getColor(R.color.s_blue));
		mColorBtnBk.add(R.drawable.change_text_blue_sel);
		mColors.add(res.getColor(R.color.s_red));
		mColorBtnBk.add(R.drawable.change_text_pink_sel);
		mColors.add(res.getColor(R.color.s_green));
		mColorBtnBk.add(R.drawable.change_text_green_sel);
		mColors.add(res.getColor(R.color.s_yellow));
		mColorBtnBk.add(R.drawable.change_text_yellow_sel);

		mTextSizes.add(10);
		mTextSizes.add(12);
		mTextSizes.add(14);
		mTextSizes.add(16);
		mTextSizes.add(18);

		mTextGravitys.add(Gravity.TOP | Gravity.LEFT);
		mTextGravitys.add(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		mTextGravitys.add(Gravity.TOP | Gravity.RIGHT);
	}

	/**
	 * Extracts a downloaded font archive into two files, name-en.ttf and name-zh.ttf, in the
	 * downloads directory, skipping extraction when FontUtils.fileExist reports them present.
	 * Returns false when the directory is null or extraction throws; otherwise true.
	 */
	private boolean unZipFont(DownloadMgr.Download download) {
		boolean result = false;
		File parent = Helpers.getDownloadsDir(this, 1L);
		if (parent != null) {
			String fileName = FontUtils
					.getFontFileName(download.mDownloadFileName);
			String appFilePath = parent.getAbsolutePath() + File.separator
					+ fileName + "-en.ttf";
			String appZhFilePath = parent.getAbsolutePath() + File.separator
					+ fileName + "-zh.ttf";
			try {
				boolean isExist = FontUtils.fileExist(appFilePath, appZhFilePath);
				if (!isExist) {
					FontUtils.unzip(download.mDownloadFileName,
							appFilePath, appZhFilePath);
				}
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Builds a synthetic finished download for the bundled default font. Its FINISH state lets
	 * getAllDownloadedFonts accept it, its file name marks it as the default for changeFont, and
	 * its fixed id -100 lets the id check drop it on later scans.
	 */
	private DownloadMgr.Download getDefaultFont() {
		Logger.d(TAG, "getDefaultFont");
		DownloadMgr.Download download = new DownloadMgr.Download();
		download.mFileLength = FontUtils.getDefaultFontFileSize();
		download.mState = DownloadMgr.Download.DownloadState.FINISH;
		download.mDownloadFileName = FontUtils.DEFAULT_BAK_FONT_PATH;
		download.mId = -100L;

		BaseAppListAdapter.RankAppInfo info = new BaseAppListAdapter.RankAppInfo();
		info.appName = "默认字体";
		info.mSize = 4629707;
		info.packageName = "默认字体";
		info.versionName = "bak";
		info.versionCode = -100;
		info.mDownloadId = -100L;
		info.mDownloadFileName = FontUtils.DEFAULT_BAK_FONT_PATH;
		info.mIconUrl = FontUtils.FALLBACK_BAK_PATH;
		info.state = 5;
		info.docid = "-1";
		download.mRankAppInfo = info;
		return download;
	}

	/**
	 * Runs on the worker thread. Non-default finished fonts are kept only if their file exists and
	 * unZipFont succeeds, and each new id is appended once. When a newly added font matches the
	 * template's font docid, a toast is posted to mHandler so it shows from the main thread.
	 */
	private void getAllDownloadedFonts() {
		List<DownloadMgr.Download> list = DownloadMgrImpl.getInstance(this)
				.getAllDownloads();
		list.add(getDefaultFont());
		for (DownloadMgr.Download download : list) {
			if (download.mRankAppInfo != null) {
				if (download.getState() == DownloadMgr.Download.DownloadState.FINISH) {
					boolean isDefault = FontUtils.DEFAULT_BAK_FONT_PATH
							.equals(download.mDownloadFileName);
					Logger.d(TAG, "path:" + download.mDownloadFileName
							+ ", default path:"
							+ FontUtils.DEFAULT_BAK_FONT_PATH
							+ ", isDefault = " + isDefault);
					if (!isDefault) {
						if (!new File(download.mDownloadFileName).exists()) {
							Logger.d(TAG, "fonts "
									+ download.mRankAppInfo.appName
									+ " font not exist");
							continue;
						} else {
							if (!unZipFont(download)) {
								Logger.d(TAG, "unzip font "
										+ download.mRankAppInfo.appName
										+ " fail");
								continue;
							}
						}
					}
					boolean isExist = false;
					// Linear id check; scans repeat after every finished download, so without it
					// fonts would be appended again and again.
					for (DownloadMgr.Download tmp : mDownloadedFonts) {
						if (tmp.getId() == download.getId()) {
							isExist = true;
							break;
						}
					}
					if (!isExist) {
						mDownloadedFonts.add(download);
						if (mTplDetail != null
								&& download.mRankAppInfo.docid
										.equals(mTplDetail.mFontInfo.docid)) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(
											TemplateEditActivity.this,
											mTplDetail.mFontInfo.appName
													+ " 已可以使用",
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}
			}
		}
		Logger.d(TAG, "mDownloadedFonts size:" + mDownloadedFonts.size());
	}

	/**
	 * Always dismisses tooltips and marks the content changed. Only the first call after
	 * setupEditContent, while the field is still hidden, swaps the preview image for the edit
	 * field. It then applies the template's font if it has been downloaded, fills in the template
	 * text and opens the keyboard. Before setupEditContent, mContentEdit is null and only the flag
	 * is set.
	 */
	private void startEdit(boolean setSize) {
		mTipContainer.dismiss();
		mContentChanged = true;
		if (mContentEdit != null && mContentEdit.getVisibility() != View.VISIBLE) {
			mTextImgl.setVisibility(View.INVISIBLE);
			mContentEdit.setVisibility(View.VISIBLE);
			mContentEdit.requestFocus();
			DownloadMgr.Download download = getFontDownload();
			if (download != null && download.mDownloadFileName != null) {
				String path = FontUtils.getZhFontFilePath(this,
						download.mDownloadFileName);
				mContentEdit.setFontUrl(path);
			}
			mContentEdit.setText(mTplDetail.textcontent);
			if (setSize) {
				mContentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						mTextSizes.get(mCurrentSizeIndex));
			}
			showInputKeyboard();
		}

	}

	/**
	 * Rendering must happen on the main thread, so the view is prepared and drawn here. Only the
	 * PNG save goes to the worker, which posts back to dismiss the dialog and undo preShareView.
	 */
	protected void share() {
		StatisticsUtils.templateShareClick(this, mTplId);
		if (!mDlgProgress.isShowing()) {
			mDlgProgress.setMessage(getText(R.string.template_gening));
			mDlgProgress.show();
		}
		preShareView();
		Bitmap bmp = getShareBitmap();
		if (bmp != null) {
			Message msg = mWorkHandler
					.obtainMessage(WorkHandler.MSG_CODE_GEN_SCREEN_SHORT);
			msg.obj = bmp;
			mWorkHandler.sendMessage(msg);
		} else {
			mDlgProgress.dismiss();
			Toast.makeText(this, "生成卡片失败", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Places the preview image and the edit field over the template's text spot in the
	 * fit-centered background. Example: drawable 1000x1500 in a 500x600 view gives scale =
	 * min(0.5, 0.4) = 0.4, dx = (int)((500 - 400) * 0.5 + 0.5) = 50, dy = 0, final size 400x600.
	 * Template position (100, 200) becomes (40, 80), so the preview margins are left 90 and top
	 * 80.
	 */
	private void setupEditContent(int x, int y) {
		setLoadingViewVisible(false);
		Drawable drawable = mBackgroundImageView.getDrawable();
		mFinalBitmapWidth = drawable.getIntrinsicWidth();
		mFinalBitmapHeight = drawable.getIntrinsicHeight();
		Log.e(TAG, "setupEditContent...., x = " + x + ", y = " + y
				+ ", mFinalBitmapWidth = " + mFinalBitmapWidth + " x "
				+ mFinalBitmapHeight);

		int dwidth = mFinalBitmapWidth;
		int dheight = mFinalBitmapHeight;
		int vwidth = mImageViewWidth;
		int vheight = mImageViewHeight;
        Log.e(TAG, "dwidth " + dwidth + " dheight " + dheight + " : " + vwidth + " vwidth " + " vheight " + vheight);

		float scale;
		float dx = 0, dy = 0;

		// same scaling and centering as the image view's fit-center
		if (dwidth <= vwidth && dheight <= vheight) {
			// A drawable that already fits is not enlarged, so the offsets just center it.
			scale = 1.0f;
		} else {
			scale = Math.min((float) vwidth / (float) dwidth,
					(float) vheight / (float) dheight);
		}

		// Adding 0.5 before the int cast rounds non-negative offsets to the nearest pixel.
		dx = (int) ((vwidth - dwidth * scale) * 0.5f + 0.5f);
		dy = (int) ((vheight - dheight * scale) * 0.5f + 0.5f);
        Log.d(TAG, "dx dy " + dx + " x " + dy + " scale " + scale);

		// Overwrites the intrinsic size with the displayed size; convertViewToBitmap crops the
		// shared image to these values.
		mFinalBitmapWidth = (int) (mFinalBitmapWidth * scale);
		mFinalBitmapHeight = (int) (mFinalBitmapHeight * scale);

        int viewWidth = mBackgroundImageView.getWidth();
		int viewHeight = mBackgroundImageView.getHeight();

		Log.e(TAG, "setupEditContent...., x = " + x + ", y = " + y
				+ ", mFinalBitmapWidth = " + mFinalBitmapWidth + " x "
				+ mFinalBitmapHeight);
		Log.i(TAG, "setupEditContent...., viewWidth = " + viewWidth
				+ ", viewHeight = " + viewHeight + ", mOriginBitmapWidth = "
				+ mOriginBitmapWidth + " x " + mOriginBitmapHeight);
		float sx = mFinalBitmapWidth * 1f / mOriginBitmapWidth;
		float sy = mFinalBitmapHeight * 1f / mOriginBitmapHeight;
        int leftPos = (int)(x*scale);
        int topPos = (int)(y*scale);
		Log.d(TAG, "===== " + sx + "  ... " + sy);
		int diffWidth = (viewWidth - mFinalBitmapWidth) / 2;
        int diffHeight = (viewHeight - mFinalBitmapHeight) / 2;
		Log.e(TAG, "setupEditContent....,viewWidth  = " + viewWidth + ", viewHeight = "
				+ viewHeight + ", mFixVaule = " + mFixVaule);
		Log.e(TAG, "setupEditContent, x = " + leftPos + ", y = " + topPos
				+ ", diffWidth = " + diffWidth + " diffHeight " + diffHeight);
		int width = mFinalBitmapWidth;
		int height = mFinalBitmapHeight;
		Log.d(TAG, "with:" + width + ", height:" + height + ", actionBarH:"
				+ mActionBarHeight);
		// Not null here, because taskCompleted only goes on when the text image loaded a drawable.
		Drawable previewText = mTextImgl.getDrawable();

		Log.d(TAG, "text  with:" + previewText.getIntrinsicWidth()
				+ ", height:" + previewText.getIntrinsicHeight()
				+ ", actionBarH:" + mActionBarHeight);
         // The preview box is scaled by the same factor as the background, so its size on screen
         // matches the scaled template.
         int pHeight = (int)(previewText.getIntrinsicHeight()*scale);
        int pWidth = (int)(previewText.getIntrinsicWidth()*scale);
		RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
				pWidth, pHeight);
		// Scaled position plus the centering offset places the preview inside the letterboxed
		// picture rather than at the view's corner.
		mParams.topMargin = (int) ( topPos+dy);
		mParams.leftMargin = (int) (leftPos+dx);
		Log.d(TAG, "......" + mParams.leftMargin);
		mTextImgl.setBackgroundResource(R.drawable.edit_image_bg);
		mEditZone.addView(mTextImgl, mParams);
		mTextImgl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startEdit(false);
				setTooltipsStatus();
			}
		});
		// The field's px size is the template's font size times the display scale, minus 0.4; for
		// example fontsize 30 at scale 0.4 gives 11.6 px.
		mContentEdit = new FontEditText(this);
		mContentEdit.setLineSpacing(0, 1.4f);
        Log.d(TAG,"mTplDetail.fontsize*scale "+mTplDetail.fontsize*scale+"  "+scale+" : "+mTplDetail.fontsize);
        mContentEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                 mTplDetail.fontsize * scale -0.4f);

		// With EDIT_PADDING 4 and a 400x60 preview, the field is 408x68 at margins shifted by -4,
		// and padding 4 puts its text area on the same 400x60 box.
		RelativeLayout.LayoutParams mParams1 = new RelativeLayout.LayoutParams(
				pWidth + EDIT_PADDING * 2, pHeight + EDIT_PADDING * 2);
		mParams1.topMargin = topPos + diffHeight - EDIT_PADDING;
		mParams1.leftMargin = leftPos + diffWidth - EDIT_PADDING;
		mEditZone.addView(mContentEdit, mParams1);
		// Stays hidden until startEdit reveals it on the first tap or toolbar action.
		mContentEdit.setVisibility(View.INVISIBLE);
		mContentEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		mContentEdit.setBackgroundResource(R.drawable.template_edit_bk);
		mContentEdit.setPadding(4, 4, 4, 4);
		// Equal min and max heights fix the field at the scaled image height.
		mContentEdit.setMinHeight(height);
		mContentEdit.setMaxHeight(height);
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse.
		mContentEdit.setTextColor(Color.parseColor(mTplDetail.fontcolor));
		showGuideTipsIfNeed();
	}

	/**
	 * Wires the four toolbar buttons; each click records a statistics event with the template id
	 * and then calls the matching change method.
	 */
	private void setupToolbar() {
		mToolBar = findViewById(R.id.tool_bar);
		final TemplateEditActivity activity = this;

		mChangeFont = new ToolBtn(mToolBar, R.id.change_font);
		mChangeFont.setText(R.string.change_font);
		mChangeFont.setImageRes(R.drawable.change_font_btn_sel);
		mChangeFont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatisticsUtils.templateChangeFontClick(activity, mTplId);
				changeFont();
			}
		});
		
		mChangeColor = new ToolBtn(mToolBar, R.id.change_color);
		mChangeColor.setText(R.string.change_color);
		mChangeColor.setImageRes(R.drawable.change_text_black_sel);
		mChangeColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatisticsUtils.templateChangeColorClick(activity, mTplId);
				changeTextColor();
			}
		});
		
		mChangeSize = new ToolBtn(mToolBar, R.id.change_text_size);
		mChangeSize.setText(R.string.change_size);
		mChangeSize.setImageRes(R.drawable.tool_btn_text_size);
		mChangeSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatisticsUtils.templateChangeSizeClick(activity, mTplId);
				changeTextSize();
			}
		});
		
		
		mChangeTextGravity = new ToolBtn(mToolBar,
				R.id.change_text_gravity);
		mChangeTextGravity.setText(R.string.change_text_gravity);
		mChangeTextGravity
				.setImageRes(R.drawable.tool_btn_text_gravity);
		mChangeTextGravity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatisticsUtils.templateChangeGravityClick(activity, mTplId);
				changeTextGravity();
			}
		});
	}

	/**
	 * Runs on the main thread after the worker has recorded the bitmap size; puts the bitmap into
	 * the background image view that setupEditContent reads next.
	 */
	private void adapterTemplateImg(Bitmap bmp) {
		ImageView imgView = (ImageView) findViewById(R.id.template);
        Logger.e(TAG, "mHeightPixels:" + mHeightPixels + ", bmp.height:" + bmp.getHeight() + ", mHightWidthScale = " + mHightWidthScale);
		mFixVaule = mHeightPixels - bmp.getHeight();
		mFixVaule = (int)(mFixVaule / mHightWidthScale);
		imgView.setImageBitmap(bmp);
	}

	/**
	 * Wraps one toolbar button layout found by id, with its child image and label; setEnabled
	 * changes only the outer view.
	 */
	private static class ToolBtn {
		View mView;
		ImageView mImg;
		TextView mTv;

		void setEnabled(boolean enable) {
			mView.setEnabled(enable);
		}

		ToolBtn(View parent, int resId) {
			mView = parent.findViewById(resId);
			mImg = (ImageView) mView.findViewById(R.id.image);
			mTv = (TextView) mView.findViewById(R.id.btn_text);
		}

		void setImageRes(int res) {
			mImg.setImageResource(res);
		}

		void setText(int str) {
			mTv.setText(str);
		}

		void setOnClickListener(View.OnClickListener listener) {
			mView.setOnClickListener(listener);
		}
	}

	/**
	 * Inner, not static, so it can call the activity's methods; its single looper handles messages
	 * one by one, so font scans and share saves never run at the same time.
	 */
	private final class WorkHandler extends Handler {
		static final int MSG_CODE_CUT_IMG = 0;
		static final int MSG_CODE_GEN_SCREEN_SHORT = 1;
		static final int MSG_CODE_GET_FONTS = 2;

		public WorkHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CODE_CUT_IMG:
				// cutBitmap returns the same bitmap after recording sizes; the result is handed
				// back to the main thread for display.
				Bitmap bmp = (Bitmap) msg.obj;
				bmp = cutBitmap(bmp);
				Message msg1 = mHandler.obtainMessage(MSG_CODE_ADAPTER_IMG);
				msg1.obj = bmp;
				mHandler.sendMessage(msg1);
				break;
			case MSG_CODE_GEN_SCREEN_SHORT:
				bmp = (Bitmap) msg.obj;
				// The PNG is written on this thread; the dialog and restored controls are then
				// handled on the main thread through mHandler.
				shareTemplate(bmp);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mDlgProgress.isShowing()) {
							mDlgProgress.dismiss();
						}
						afterShareView();
					}
				});
				break;
			case MSG_CODE_GET_FONTS:
				getAllDownloadedFonts();
				break;
			}
		}
	}

	/**
	 * Disables every control and strips the edit background, cursor and font label, and shows
	 * mLogView, so the rendered image has no editing marks. afterShareView reverses each step.
	 */
	private void preShareView() {
		mChangeFont.setEnabled(false);
		mChangeColor.setEnabled(false);
		mChangeSize.setEnabled(false);
		mChangeTextGravity.setEnabled(false);
		mShareMenu.setEnabled(false);
		if (mContentEdit != null){
			mContentEdit.setBackgroundDrawable(null);
			mContentEdit.setCursorVisible(false);
		}
		mFontType.setVisibility(View.INVISIBLE);
		mLogView.setVisibility(View.VISIBLE);
		mTextImgl.setBackgroundDrawable(null);
	}

	private void afterShareView() {
		mTextImgl.setBackgroundResource(R.drawable.edit_image_bg);
		mShareMenu.setEnabled(true);
		mChangeFont.setEnabled(true);
		mChangeColor.setEnabled(true);
		mChangeSize.setEnabled(true);
		mChangeTextGravity.setEnabled(true);
		if (mContentEdit != null){
			mContentEdit.setBackgroundResource(R.drawable.template_edit_bk);
			mContentEdit.setCursorVisible(true);
		}
		mFontType.setVisibility(View.VISIBLE);
		mLogView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Draws the view into a new ARGB_8888 bitmap of its current size, background first;
	 * Bitmap.createBitmap throws if either dimension is 0.
	 */
	public static Bitmap getBitmapFromView(View view) {
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),
				view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		Drawable bgDrawable = view.getBackground();
		if (bgDrawable != null) {
			bgDrawable.draw(canvas);
		}
		view.draw(canvas);
		return returnedBitmap;
	}

	/**
	 * Crops the rendering to the centered final image area. Example: a 500x700 zone with a 400x600
	 * final size gives x = 50, y = 50. A negative offset on an axis resets it to 0 and keeps the
	 * full length on that axis. If the crop throws, the full rendering is returned.
	 */
	public Bitmap convertViewToBitmap(View view) {
		Bitmap bitmap = getBitmapFromView(view);
		Rect finalRect = new Rect(0, 0, mFinalBitmapWidth, mFinalBitmapHeight);
		Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		if (!bitmapRect.equals(finalRect)) {
			int x = (bitmapRect.right - mFinalBitmapWidth) / 2;
			int y = (bitmapRect.bottom - mFinalBitmapHeight) / 2;
			Log.d(TAG, "convertViewToBitmap x " + x + " y " + y);
			int width = mFinalBitmapWidth;
			int heght = mFinalBitmapHeight;
			if (x < 0) {
				x = 0;
				width = bitmapRect.right;
			}
			if (y < 0) {
				y = 0;
				heght = bitmapRect.bottom;
			}
			try {
				bitmap = Bitmap.createBitmap(bitmap, x, y, width, heght);
			} catch (Exception e) {

			}
		}
		return bitmap;
	}

	/**
	 * PNG is lossless, so the quality argument 0 does not lower quality. The image is encoded in
	 * memory, then written; file errors return false, and the stream is closed in finally.
	 */
	private boolean saveBitmap(Bitmap bp, String path) {
		boolean ret = true;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bp.compress(Bitmap.CompressFormat.PNG, 0, bos);
		byte[] bitmapdata = bos.toByteArray();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(path));
			fos.write(bitmapdata);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Closes the soft keyboard, then renders mEditZone; a null result only logs a warning.
	 */
	private Bitmap getShareBitmap() {
		hideInputKeyboard();
		Bitmap mp = convertViewToBitmap(mEditZone);
		if (mp == null) {
			Logger.w(TAG, "template share bitmap is null!");
		}
		return mp;
	}

	/**
	 * Always writes to the same file name at the root of external storage, so each share replaces
	 * the previous image. On success it opens ShareTemplateActivity with the path and template id;
	 * on failure it shows a short toast.
	 */
	private void shareTemplate(Bitmap mp) {
		final String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + "test.png";
		if (!saveBitmap(mp, path)) {
			Logger.w(TAG, "save template share bitmap fail!");
			Toast.makeText(this, R.string.share_fail_bitmap_fail, 0).show();
		} else {
			Intent intent = new Intent(TemplateEditActivity.this,
					ShareTemplateActivity.class);
			intent.putExtra("extra.path", path);
			intent.putExtra("extra.id", mTplId);
			startActivity(intent);
		}
	}

	/**
	 * Returns its argument unchanged; only records the original size and the space left for the
	 * image. Example: a 1080x1920 screen at density 2.0 gives 1920 - 120 - 88 = 1712 px of height
	 * and a ratio of about 1.585.
	 */
	public Bitmap cutBitmap(Bitmap bitmap) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		mOriginBitmapWidth = bitmapWidth;
		mOriginBitmapHeight = bitmapHeight;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWidthPixels = dm.widthPixels;
		mHeightPixels = dm.heightPixels - mToolBarHeight - mActionBarHeight;
		mHightWidthScale = (float) mHeightPixels / mWidthPixels;
		return bitmap;
	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel.
	 */
	private int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Linear search of all downloads for the one whose docid equals the template font's docid;
	 * returns null if none matches, and needs mTplDetail set.
	 */
	private DownloadMgr.Download getFontDownload() {
		List<DownloadMgr.Download> list = DownloadMgrImpl.getInstance(this)
				.getAllDownloads();
		for (DownloadMgr.Download download : list) {
			if (download.mRankAppInfo == null) {
				continue;
			}
			Logger.d(TAG, "Db_docid:" + download.mRankAppInfo.docid
					+ ", mFontInfo.docid:" + mTplDetail.mFontInfo.docid);
			if (download.mRankAppInfo.docid.equals(mTplDetail.mFontInfo.docid)) {
				return download;
			}
		}
		return null;

	}

	/**
	 * Chooses by the app state of the template's font. State 5 shows the font name in the
	 * downloaded typeface. Otherwise the label shows the fixed default name: state 4 resumes the
	 * existing download, and states 3 or 6 show a download hint that hides itself after 8 seconds.
	 */
	private void setFontStateHint() {
		int state = AppStateManager.getInstance(this).getState(
				mTplDetail.mFontInfo.packageName,
				mTplDetail.mFontInfo.versionCode);
		Logger.d(TAG, "setFontStateHint, state = " + state);
		if (state == 5) {
			DownloadMgr.Download download = getFontDownload();
			if (download != null) {
				String path = FontUtils.getZhFontFilePath(this,
						download.mDownloadFileName);
				mFontType.setFontUrl(path);
				mFontType.setVisibility(View.INVISIBLE);
				mFontType.setVisibility(View.VISIBLE);
				mFontType.setText(mTplDetail.mFontInfo.appName);
			} else {
				Logger.d(TAG, "mFontDownload is null");
			}
		} else {
			mFontType.setText("默认字体");
			if (state == 4) {
				DownloadMgr.Download download = getFontDownload();
				if (download != null) {
					DownloadMgrImpl.getInstance(this).resume(download.getId());
				}
			} else if (state == 3 || state == 6) {
				showDownloadHint();
				mDownloadHintText.setText(getString(
						R.string.font_download_hinting,
						mTplDetail.mFontInfo.appName));
				mHandler.sendEmptyMessageDelayed(MSG_CODE_HIDE_DOWNLOAD_HINT,
						8000L);
				mDownloadHint.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StatisticsUtils.templateDlFontClick(
								TemplateEditActivity.this, mTplId);
						checkBeforeDownload();
						hideDownloadHint();
						setTooltipsStatus();
					}
				});
			}
		}
		// The Integer from mColors is unboxed, so the match is by value; if no palette color
		// matches, the index keeps its previous value.
		int color = Color.parseColor(mTplDetail.fontcolor);
		for (int i = 0; i < mColors.size(); i++) {
			if (mColors.get(i) == color) {
				mCurrentColorIndex = i;
				break;
			}
		}
		// On the first load this runs before setupEditContent creates the field, so here only the
		// button icon changes.
		if (mContentEdit != null){
			mContentEdit.setTextColor(mColors.get(mCurrentColorIndex));
		}
		mChangeColor.setImageRes(mColorBtnBk.get(mCurrentColorIndex));

		// Example: fontsize 36 at scaledDensity 3.0 gives 12 sp, index 1. A value of 45 gives 15
		// sp, which is not in the list, so it is appended as the sixth entry and selected.
		int tlpFontSizeSp = px2sp(mTplDetail.fontsize);
		boolean find = false;
		for (int i = 0; i < mTextSizes.size(); i++) {
			int a = mTextSizes.get(i);
			if (a == tlpFontSizeSp) {
				mCurrentSizeIndex = i;
				find = true;
				break;
			}
		}
		if (!find) {
			Logger.d(TAG, "add default size:" + tlpFontSizeSp);
			mTextSizes.add(tlpFontSizeSp);
			mCurrentSizeIndex = mTextSizes.size() - 1;
		}

	}

	/**
	 * Divides by the font scale and rounds to the nearest whole sp.
	 */
	public int px2sp(float pxValue) {
		Logger.d(TAG, "px2sp:" + pxValue);
		final float fontScale = getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	public int sp2px(float spValue) {
		final float fontScale = getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * An empty result shows the empty view. Otherwise only the first item is used: the text image
	 * loads first, and only if it produced a drawable is the background loaded. The background's
	 * BitmapDrawable is then sent to the worker; a missing image at either step shows the empty
	 * view.
	 */
	@Override
	public void taskCompleted(HttpTask task, Response response) {
		int taskId = response.getTaskId();
		Logger.d(TAG, "taskCompleted, taskId = " + taskId + "requestType = "
				+ response.getRequestType());
		if (response.get_data().size() == 0) {
			Logger.w(TAG,
					"taskCompleted obj.get_data() is empty, requestType = "
							+ response.getRequestType());
			setEmptyViewVisible(true);
		} else {

			mTplDetail = (TemplateInfo) response.get_data().get(0);
			mTextImgl = new SmartImageView(this);

			final SmartImageView tlpBkImg = new SmartImageView(this);
			mTextImgl.setImageUrl(mTplDetail.textimg,
					new SmartImageTask.OnCompleteListener() {
						@Override
						public void onComplete(String result) {
							if (mTextImgl.getDrawable() != null) {
								tlpBkImg.setImageUrl(mTplDetail.downloadUrl,
										new SmartImageTask.OnCompleteListener() {

											@Override
											public void onComplete(String result) {
												Drawable da = tlpBkImg
														.getDrawable();
												if (da != null) {
													setFontStateHint();
													Bitmap bmp = ((BitmapDrawable) da)
															.getBitmap();
													Message msg = mWorkHandler
															.obtainMessage(WorkHandler.MSG_CODE_CUT_IMG);
													msg.obj = bmp;
													mWorkHandler
															.sendMessage(msg);
												} else {
													setEmptyViewVisible(true);
												}
											}
										});
							} else {
								setEmptyViewVisible(true);
							}
						}
					});
		}

	}

	/**
	 * Loading state: only the loading view is visible, and the editor and toolbar are hidden.
	 */
	private void setLoadingViewVisible(boolean visible) {
		if (visible) {
			mLoadingView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.INVISIBLE);
			mToolBar.setVisibility(View.INVISIBLE);
			mScrollView.setVisibility(View.INVISIBLE);
		} else {
			mLoadingView.setVisibility(View.INVISIBLE);
			mEmptyView.setVisibility(View.INVISIBLE);
			mToolBar.setVisibility(View.VISIBLE);
			mScrollView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Empty state hides loading, toolbar and editor so only the empty view and its retry button
	 * remain.
	 */
	private void setEmptyViewVisible(boolean emptyVisible) {
		if (emptyVisible) {
			mLoadingView.setVisibility(View.INVISIBLE);
			mToolBar.setVisibility(View.INVISIBLE);
			mScrollView.setVisibility(View.INVISIBLE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mEmptyView.setVisibility(View.INVISIBLE);
			mLoadingView.setVisibility(View.INVISIBLE);
			mToolBar.setVisibility(View.VISIBLE);
			mScrollView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void taskFailed(HttpTask task, Throwable ex) {

	}

	@Override
	public void taskCancelled(HttpTask task) {

	}

	@Override
	public void taskStarted(HttpTask task) {

	}

	@Override
	public void taskProgress(HttpTask task, Progress progress) {

	}

	/**
	 * Returns TAG as this listener's name.
	 */
	@Override
	public String getListenName() {
		return TAG;
	}

	/**
	 * Focuses the edit field, then asks for the keyboard with SHOW_IMPLICIT; it does nothing
	 * before the field exists.
	 */
	public void showInputKeyboard() {
		Logger.d(TAG, "showInputKeyboard");
		boolean tag;
		if (mContentEdit != null){
			tag = mContentEdit.requestFocus();
			Log.i(TAG, "mEditor.requestFocus, return " + tag);
			mInputM.showSoftInput(mContentEdit, InputMethodManager.SHOW_IMPLICIT);
		}
		
	}

	/**
	 * Hides the keyboard only when the input manager reports it active; HIDE_IMPLICIT_ONLY is
	 * passed as the flag.
	 */
	public void hideInputKeyboard() {
		Logger.d(TAG, "hideInputKeyboard");
		if (mContentEdit != null){
			boolean isOpen = mInputM.isActive();
			if (isOpen) {
				Log.i(TAG, "input showing");
				mInputM.hideSoftInputFromWindow(mContentEdit.getWindowToken(),
						InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
		
	}

	/**
	 * With wifi-only set and no wifi, a dialog asks first. Its negative button still calls
	 * downloadGame(false), which keeps the network-type limit; the positive button passes true to
	 * skip it. Otherwise the download starts directly.
	 */
	private void checkBeforeDownload() {
		Log.d(TAG, "checkBeforeDownload");
		if (Store.getWifiOnly(this) && !AppUtils.isWifiAvailable(this)) {
			CustomDialog dialog = new CustomDialog.Builder(this).create();
			dialog.setTitle(R.string.prompt_title);
			dialog.setNegativeButton(
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(TemplateEditActivity.this,
									R.string.wifi_continue_info,
									Toast.LENGTH_SHORT).show();
							downloadGame(false);
						}
					});
			dialog.setPositiveButton(
					getResources().getString(R.string.resume),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							downloadGame(true);
						}
					});
			dialog.setMessage(R.string.mobiledata_download_promp);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			downloadGame(false);
		}
	}

	/**
	 * Needs any network; otherwise it only shows a toast. Calls endInstallGame for the font
	 * package, builds a request from the trimmed URL, limits network types unless forced under
	 * wifi-only, and enqueues it with the template's font info.
	 */
	private void downloadGame(boolean is3Gforce) {
		if (AppUtils.isNetworkAvailable(this)) {
			PackageUtils.instance(this).endInstallGame(
					mTplDetail.mFontInfo.packageName);
			com.calvilor.gamecenter.downloads.Request req = new com.calvilor.gamecenter.downloads.Request(
					Uri.parse(mTplDetail.mFontInfo.apkDownloadUrl.trim()));
			if (Store.getWifiOnly(this) && !is3Gforce) {
				req.setAllowedNetworkTypes(2);
			}

			DownloadMgrImpl.getInstance(this).enqueue(req,
					mTplDetail.mFontInfo);
		} else {
			Toast.makeText(
					this,
					getResources().getString(
							R.string.network_unavailable_for_download),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * A finished download rescans fonts on the worker thread; the id check there keeps fonts from
	 * being added twice.
	 */
	@Override
	public void onStateChanged(long id, DownloadMgr.Download download) {
		if (download != null && download.mRankAppInfo != null) {
			if (download.getState() == DownloadMgr.Download.DownloadState.FINISH) {
				mWorkHandler.sendEmptyMessage(WorkHandler.MSG_CODE_GET_FONTS);
			}
		}

	}

	/**
	 * Shows the download bar and, while the guide is pending and tooltips are supported, anchors a
	 * tooltip to it.
	 */
	protected void showDownloadHint() {
		mDownloadHint.setVisibility(View.VISIBLE);
		if (Store.needShowEditTemplateGuide(this) && ToolTip.canUseTooltip()){
			showDownloadToolTips();
		}
	}
	
	private void showDownloadToolTips() {
		TextView view = ToolTip.getTextView(this, R.string.guide_download_temp_font);
        ToolTip t = new ToolTip.Builder(this)
                .anchor(mDownloadHint)
                .gravity(Gravity.BOTTOM)
                .pointerSize(15)
                .contentView(view)
                .build();
        mTipContainer.addTooltip(t);
	}

	/**
	 * Called both by the delayed MSG_CODE_HIDE_DOWNLOAD_HINT and by a click on the hint; it also
	 * dismisses any tooltip.
	 */
	protected void hideDownloadHint() {
		mDownloadHint.setVisibility(View.INVISIBLE);
		mTipContainer.dismiss();
	}
	
	/**
	 * Assigned in onCreate; shared by every tooltip in this activity.
	 */
	ToolTipLayout mTipContainer;
	
	/**
	 * When tooltips work, the guide points at the preview, and the flag is cleared later by
	 * setTooltipsStatus; otherwise a toast is shown and the flag is cleared at once.
	 */
	private void showGuideTipsIfNeed() {
        if (Store.needShowEditTemplateGuide(this)) {
			if (ToolTip.canUseTooltip()){
				showToolTips();
			}else{
				Toast.makeText(this, R.string.guide_edit_template, Toast.LENGTH_LONG)
                .show();
				Store.setNeedShowEditTemplateGuide(this);
			}
        }
    }
    
    private void showToolTips() {
        TextView view = ToolTip.getTextView(this, R.string.guide_touch_edit_temp);
        ToolTip t = new ToolTip.Builder(this)
                .anchor(mTextImgl)
                .gravity(Gravity.BOTTOM)
                .pointerSize(15)
                .contentView(view)
                .build();
        mTipContainer.addTooltip(t);
    }
    
    /**
     * Clears the pending guide flag once the user taps the preview or the download hint.
     */
    protected void setTooltipsStatus() {
    	if (Store.needShowEditTemplateGuide(this)) {
    		Store.setNeedShowEditTemplateGuide(this);
    	}
	}
    
}
