/*
 * Shows a share screen for one font item passed as JSON in the launching intent, then shares a PNG
 * rendering of that screen together with a text message. When the item's state is 5, the preview
 * text is editable and drawn in the downloaded font; for any other state it is fixed text. On
 * start it sends a type-100 request through TransportOperator, and taskCompleted passes the first
 * returned ShareInfo to updateData, which swaps in new share text and an ad image. Pressing share
 * either renders the shareContent layout on a background ShareTask and then calls share(), or
 * reuses the PNG already saved, and share() opens a chooser for an ACTION_SEND intent.
 */
package com.calvilor.gamecenter.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.downloads.Helpers;
import com.calvilor.gamecenter.model.ShareInfo;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.ui.widget.FontEditText;
import com.calvilor.gamecenter.ui.widget.FontTextView;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity implements View.OnClickListener, TaskListener {
	private static final String TAG = "ShareActivity";
	
	/**
	 * Appended to the downloads directory path in ShareTask; the leading File.separator makes the
	 * concatenation a child path of that directory.
	 */
	public static final String SHARE_FILE_NAME = File.separator + "字体控.png";
	public static final String SHARE_ADS_NAME = File.separator + "ads.png";
	
	/**
	 * Parsed from the GAME_INFO extra; onCreate finishes before touching any view if this cannot
	 * be set, so later code can rely on it being non-null.
	 */
	private BaseAppListAdapter.RankAppInfo mRankInfo;
	/**
	 * Defaults to 0 when the extra is absent; -100 skips the download lookup and picks the
	 * fallback font path.
	 */
	private int mDownloadId;
	
	private String mShareText;
	/**
	 * Decides which preview view is shown, and in onClick forces a fresh render on every share
	 * press, because the user may have changed the text.
	 */
	private boolean mCanEdit;
	private FontEditText mShareImageEditText;
	private FontTextView mShareImageTextView;
	private SmartImageView mAdImageView;
	
	private boolean mHasAds;
	/**
	 * Written by ShareTask.doInBackground on a worker thread and read by share() after
	 * onPostExecute; it stays null until the first render.
	 */
	private String mShareImagePath;
	private String mShareAdsPath;
	private View mShareContentLayout;
	private TextView mShareTextView;
	
	private View mLoadingView;
	/**
	 * Null until a response with at least one element arrives, so updateData is called only after
	 * it is set.
	 */
	private ShareInfo mShareInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_activity);
		
		setupActionBar();
		
		Intent intent = getIntent();
		mDownloadId = intent.getIntExtra("com.calvilor.gamecenter.DOWNLOAD_ID", 0);
		Logger.d(TAG, "mDownloadId: " + mDownloadId);
		String infoString = intent.getStringExtra("com.calvilor.gamecenter.GAME_INFO");
		
		Logger.d(TAG, "getInfoString:" + infoString);
		// A missing extra and a malformed JSON string both end the activity before layout lookups.
		if (!TextUtils.isEmpty(infoString)) {
			try {
				mRankInfo = JSONParser.parseRankListAppItem(new JSONObject(infoString));
			} catch (JSONException e) {
				e.printStackTrace();
				finish();
				return;
			}
		} else {
			finish();
			return;
		}
		
		mLoadingView = findViewById(R.id.detail_loading_view);
		mShareContentLayout = findViewById(R.id.shareContent);
		mCanEdit = mRankInfo.state == 5;
		mShareText = getString(R.string.share_text, mRankInfo.appName);
		mShareTextView = (TextView) findViewById(R.id.textView1);
		mShareTextView.setText(mShareText);
		mShareImageEditText = (FontEditText)findViewById(R.id.editText);
		mShareImageTextView = (FontTextView) findViewById(R.id.textView2); 
		mAdImageView = (SmartImageView) findViewById(R.id.imageView1);
		
		if (mCanEdit) {
			// -100 marks the built-in fallback font
			if (mDownloadId == -100) {
			    mShareImageEditText.setFontUrl(FontUtils.FALLBACK_BAK_PATH);
			} else {
			    // If no download record exists for the id, the edit text keeps its default font.
			    DownloadMgr.Download info = DownloadMgrImpl.getInstance(this).getDownloadInfo(mDownloadId);
			    if (info != null) {
			        String fontPath = FontUtils.getZhFontFilePath(this, info.mDownloadFileName);
			        mShareImageEditText.setFontUrl(fontPath);
			    }
			}
		    mShareImageTextView.setVisibility(View.GONE);
			mShareImageEditText.setVisibility(View.VISIBLE);
			mShareImageEditText.setText(mRankInfo.appName);
		} else {
		    mShareImageEditText.setVisibility(View.GONE);
			// In the read-only branch the font source is the item's icon URL field.
			mShareImageTextView.setFontUrl(mRankInfo.mIconUrl);
			mShareImageTextView.setText(mRankInfo.appName);
			mShareImageTextView.setVisibility(View.VISIBLE);
		}
		
		findViewById(R.id.share_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		
		mLoadingView.setVisibility(View.GONE);
		// The request is asynchronous; its outcome comes back through the taskCompleted or
		// taskFailed callbacks on this activity.
		sendRequest();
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
	
	/**
	 * The bitmap takes the view's current laid-out size, so the view must already be measured;
	 * createBitmap throws for a zero width or height.
	 */
	public static Bitmap getBitmapFromView(View view) {
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		Drawable bgDrawable =view.getBackground();
		if (bgDrawable!=null) {
			bgDrawable.draw(canvas);
		}
		view.draw(canvas);
		return returnedBitmap;
	}
	
	/**
	 * Any exception from rendering or writing is printed and not rethrown, and the stream is
	 * closed in finally whenever it was opened; PNG is lossless, so the quality value 90 has no
	 * effect.
	 */
	public static void saveViewImage(View view, String name){
		FileOutputStream out = null;
		try{
			Bitmap returnedBitmap = getBitmapFromView(view);
			out = new FileOutputStream(name);
			returnedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
		    if (out != null) {
		        try {
		            out.close();
		        } catch (Throwable e) {
		        }
		    }
		}
	}
	
	private void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		// Points at the PNG that ShareTask wrote; share() is only reached once mShareImagePath has
		// been assigned.
		Uri uri = Uri.fromFile(new File(mShareImagePath));
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		
		// The same path and text go under several non-standard keys, so a receiver reading any one
		// of them gets the same values.
		intent.putExtra("key_image_path", mShareImagePath);
		intent.putExtra("intent_extra_image_path", mShareImagePath);
		intent.putExtra("Kdescription", mShareText);
		intent.putExtra("description", mShareText);
		intent.putExtra("sms_body", mShareText);
		intent.putExtra("text", mShareText);
		intent.putExtra("cameraUrl", mShareText);
		intent.putExtra("takepicture_url", mShareText);
		intent.putExtra(Intent.EXTRA_TITLE, "字体控");
		intent.putExtra(Intent.EXTRA_SUBJECT, "字体控");

		// With an empty package URL, EXTRA_TEXT is just mShareText; with a URL, it is the
		// formatted slogan, a space, then mShareText.
		String additionalText = "";
		String url = Store.getGameCenterPackageUrl(this);
		if (!TextUtils.isEmpty(url)) {
		    String urlWithSlogn = String.format(getResources().getString(R.string.share_gamecenter_url), getResources().getString(R.string.app_name), url);
		    additionalText += urlWithSlogn;
		}
		if (!TextUtils.isEmpty(additionalText)) {
		    additionalText += " ";
		}
		additionalText += mShareText;
		intent.putExtra(Intent.EXTRA_TEXT, additionalText);
		startActivity(Intent.createChooser(intent, "选择分享"));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.share_btn:
				StatisticsUtils.shareContent(this);
				// Renders when nothing has been saved yet, or when the card is editable; a
				// read-only card rendered once is shared straight from its saved file.
				if (TextUtils.isEmpty(mShareImagePath) || mCanEdit) {
					new ShareTask(this).execute();
				} else {
					share();
				}
				break;
			case R.id.cancel_btn:
				finish();
				break;
		}
	}
	
	class ShareTask extends AsyncTask<Void, Void, Boolean> {
		Activity activity;
		
		ShareTask(Activity context) {
			activity = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			Toast.makeText(activity, R.string.share_tips, Toast.LENGTH_LONG).show();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (result) {
			    share();
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// A null directory makes the task return false, so onPostExecute skips sharing.
			File file = Helpers.getDownloadsDir(activity, 1000L);
			if (file == null) {
				return false;
			}
			
			String dir = file.getAbsolutePath();
			
			mShareImagePath = dir + SHARE_FILE_NAME;
			saveViewImage(mShareContentLayout, mShareImagePath);
			return true;
		}
		
	}

	
	public void sendRequest() {
		Logger.d(TAG, "send detail request");

		// Type 100 is the value taskCompleted checks for before reading the data list.
		Request request = RequestFactory.build(100);
		Logger.d(TAG, "getUrl: " + request.getUrl());
		TransportOperator.getInstance(this).sendRequest(this, request, null, this, 0);
	}

	@Override
	public void taskStarted(HttpTask task) {
	}

	@Override
	public void taskProgress(HttpTask task, Progress progress) {
	}

	@Override
	public void taskCompleted(HttpTask task, Response result) {
		Logger.d(TAG, "get share response");
		Logger.d(TAG, "type: " + result.getRequestType());
		
			// Responses of any other request type are ignored.
			if (result.getRequestType() == 100) {
				ArrayList<Object> sharelist = result.get_data();
				Logger.d(TAG, "list.size(): " + sharelist.size());
				// Both branches hide the loading view; an empty list keeps the share text and ad
				// view set up in onCreate.
				if (sharelist.size() == 0) {
					mLoadingView.setVisibility(View.GONE);
				}else {
					mLoadingView.setVisibility(View.GONE);
					mShareInfo = (ShareInfo)sharelist.get(0);
					updateData();
				}
		}
	}

	/**
	 * The item's detail description takes precedence over the server text: appName "A" with detail
	 * "x" gives "Ax". If both are empty, the share_text string from onCreate stays.
	 */
	private void updateData() {
	    if (!TextUtils.isEmpty(mRankInfo.appDetailDes)) {
	    	mShareText = mRankInfo.appName  + mRankInfo.appDetailDes ;
	    } else if (!TextUtils.isEmpty(mShareInfo.text)) {
	    	mShareText = mRankInfo.appName  + mShareInfo.text;   
	    }
		mShareTextView.setText(mShareText);
		// Without an image URL the ad view is hidden, so the rendered PNG carries no empty ad
		// area.
		if (!TextUtils.isEmpty(mShareInfo.imageUrl)) {
			mAdImageView.setImageUrl(mShareInfo.imageUrl);
		} else {
			mAdImageView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void taskFailed(HttpTask task, Throwable error) {
		// A failed request only hides the loading view; the defaults from onCreate remain in use.
		mLoadingView.setVisibility(View.GONE);
	}

	@Override
	public void taskCancelled(HttpTask task) {
	}

	@Override
	public String getListenName() {
		return null;
	}
}
