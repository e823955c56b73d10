/*
 * Shows a cached splash image full screen for about three seconds and then closes itself, or
 * closes at once when no cached image can be decoded. On create it also submits self info through
 * UBCHelper. While the splash is visible, the back and search keys are swallowed, and the bitmap
 * is recycled in onDestroy.
 */
package com.calvilor.gamecenter.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.ubc.UBCHelper;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.fontcon.R;

import java.io.File;

public class SplashActivity extends Activity {

    private static String TAG = "SplashActivity";

    
    public static final int PAGE_NUM = 12;
    public static final boolean NEED_SPLASH = false;
    protected int mCurrentPage = 0;
    
    private Context mContext;
   
	/**
     * 闪屏图片
     */
    Bitmap mSplashPic;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The window feature must be requested before the content view is set, which is why this
	    // comes first.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		mContext = this.getApplicationContext();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.splash_activity);
		UBCHelper.getInstance(this).submitSelfInfo(true);
		
		ImageView imgView = (ImageView) findViewById(R.id.imageView1);
		// Returns null when no image is cached, so the activity finishes without showing anything.
		mSplashPic =getSplashPicture(mContext);
		if (mSplashPic != null) {
			imgView.setImageBitmap(mSplashPic);
			suicide();
		} else {
			finish();
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        // The activity owns this bitmap, so recycling it here frees its pixel memory; the null and
        // isRecycled checks make the call safe when nothing was loaded.
        if (mSplashPic != null && !mSplashPic.isRecycled()) {
        	mSplashPic.recycle();
        	mSplashPic = null;
        }
        System.gc();
    }

	@Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

	/**
	 * A plain background thread sleeps 3000 ms, and finish() sits in finally, so the splash also
	 * closes if the sleep is interrupted.
	 */
	private void suicide() {
	    Runnable run = new Runnable() {
	        @Override
	        public void run() {
	            try {
	                Thread.sleep(3000);
	            } catch (Exception e) {
	                Logger.d(TAG, e.getMessage());
	                e.printStackTrace();
	            } finally {
	                SplashActivity.this.finish();
	            }
	        }
	    };
	    Thread thread = new Thread(run);
	    thread.start();
	}
	

	/**
	 * Gives null for an empty stored path, a missing file, a decode failure, or an
	 * OutOfMemoryError, which is caught here and followed by a garbage-collection request.
	 */
	public Bitmap getSplashPicture(Context context) {
		Bitmap bitmap = null;
		String filePath = Store.getCachedSplashImgPath(context);
		if (!TextUtils.isEmpty(filePath)) {
			File prefile = new File(filePath);
			if (prefile.exists()) {
				try {
					bitmap = BitmapFactory.decodeFile(filePath);
				} catch (OutOfMemoryError e) {
					System.gc();
					System.runFinalization();
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Returning true consumes back and search, so the user cannot leave before the timer ends;
        // all other keys pass through normally.
        return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK ? true : super.dispatchKeyEvent(event);
    }
    
}
