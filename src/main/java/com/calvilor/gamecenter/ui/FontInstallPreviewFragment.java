/*
 * Shows a sample text in a current-font view and a preview-font view, and gives the preview view a
 * typeface taken from a font archive. A font path and the fragment's view can arrive in either
 * order, and whichever comes second runs setPreviewFont. setPreviewFont looks in the downloads
 * directory for an extracted -en/-zh TTF pair. It applies the zh file at once if the pair is
 * there, and otherwise starts UnzipFontTask to extract the archive in the background and apply the
 * font when done. setGameDetailInfo updates the sample text only when the view holder already
 * exists.
 */
package com.calvilor.gamecenter.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvilor.gamecenter.downloads.Helpers;
import com.calvilor.gamecenter.model.GameDetailInfo;
import com.calvilor.gamecenter.ui.widget.FontTextView;
import com.calvilor.gamecenter.utils.FontUtils;
import com.alrorio.fontcon.R;

import java.io.File;

public class FontInstallPreviewFragment  extends BaseFragment{
	
	private ViewHolder mViewHolder;
	private GameDetailInfo mDetailInfo;
	private Context mContext;
	private String mFontFilePath;
	/**
	 * These hold the derived paths of the extracted pair, rebuilt on each setPreviewFont call; a
	 * name part of abc gives <downloads dir>/abc-en.ttf and <downloads dir>/abc-zh.ttf.
	 */
	private String mEnttfPath;
	private String mZhttfPath;

	@Override
	protected View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.font_install_preview, container, false);
        mViewHolder = new ViewHolder(view);
        // Covers a font path that was set before the view was built, so a path set early is still
        // applied.
        if(mFontFilePath != null){
        	setPreviewFont();
        }
        return view;		
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so setPreviewFont can resolve the downloads directory; setFontPath treats a
		// non-null value as meaning the fragment is attached.
		mContext = activity;
	}

	public void setGameDetailInfo(GameDetailInfo info) {
		mDetailInfo = info;
		if (mViewHolder != null) {
			mViewHolder.setFontInfo(mDetailInfo);
		}
	}

	@Override
	protected void onFragmentSelected() {
	}

	@Override
	protected void onFragmentUnSelected() {		
	}
	
	/**
	 * Applies the font right away only once the fragment is attached, because setPreviewFont needs
	 * mContext to find the downloads directory.
	 */
	public void setFontPath(String path){
		mFontFilePath = path;
		if(mContext != null){
			setPreviewFont();
		}
	}
	
	/**
	 * Returns without change when the downloads directory is unavailable or, when extraction is
	 * needed, when the archive file is missing; only the zh file is ever applied to the preview
	 * view.
	 */
	public void setPreviewFont(){
		File dir = Helpers.getDownloadsDir(mContext, 1L);
		if(dir == null){
			return;
		}
		String postfix = FontUtils.getFontFileName(mFontFilePath);
		mEnttfPath = dir.getAbsolutePath()+File.separator+postfix+"-en.ttf";
		mZhttfPath = dir.getAbsolutePath()+File.separator+postfix+"-zh.ttf";

		try {
			// When FontUtils does not report the extracted pair as present, the archive is
			// unpacked in the background; otherwise the existing zh file is loaded directly on
			// this thread.
			if(!FontUtils.fileExist(mEnttfPath, mZhttfPath)){
				File file = new File(mFontFilePath);
				if(!file.exists()){
					return;
				}
				new UnzipFontTask(getActivity(), mFontFilePath, mViewHolder.mPreviewView).execute();
			}else{
				Typeface tf = Typeface.createFromFile(mZhttfPath);	
				mViewHolder.mPreviewView.setTypeface(tf);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Recomputes the same -en/-zh paths off the main thread, unzips only when the pair is absent,
	 * then sets the zh typeface on the given view in onPostExecute on the main thread; zhttfPath
	 * is written in doInBackground and read afterwards in onPostExecute, an order AsyncTask
	 * guarantees.
	 */
	static class UnzipFontTask extends AsyncTask<Void, Void, Boolean>{
	     TextView view;
	     Activity activity;
	     String file;
	     String zhttfPath;
	     UnzipFontTask(Activity activity, String file, TextView view){
	    	 this.activity = activity;
	    	 this.file = file;
	    	 this.view = view;
	     }
		 @Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// False when the downloads directory is missing or unzip threw; the view then keeps
			// its current typeface.
			if(result){
				try {
					Typeface tf = Typeface.createFromFile(zhttfPath);	
					view.setTypeface(tf);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			File dir = Helpers.getDownloadsDir(activity, 1L);
			if(dir == null){
				return false;
			}
			String postfix = FontUtils.getFontFileName(file);
			String enttfPath = dir.getAbsolutePath()+File.separator+postfix+"-en.ttf";
			zhttfPath = dir.getAbsolutePath()+File.separator+postfix+"-zh.ttf";

			try {
				if(!FontUtils.fileExist(enttfPath, zhttfPath)){
					FontUtils.unzip(file, enttfPath, zhttfPath);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}	
	}
	
    /**
     * Looks up the two FontTextView children of font_install_preview; setFontInfo does not read
     * its argument and writes the same fixed sample text and font URL to both views.
     */
    static class ViewHolder {

    	FontTextView mCurrentView;
    	FontTextView mPreviewView;
    	
        public ViewHolder(View view) {  	
        	mCurrentView = (FontTextView) view.findViewById(R.id.currentTextView);
        	mPreviewView = (FontTextView) view.findViewById(R.id.previewTextView);
        }
        
        public void setFontInfo(GameDetailInfo info) {
        	String content = "世界杯字体";
    		String url = "http://upaicdn.xinmei365.com/wfs/2014-06/shijiebeiyulan.zip";
        	mCurrentView.setText(content);
        	mPreviewView.setText(content);
        	mCurrentView.setFontUrl(url);
        	mPreviewView.setFontUrl(url);
        }
    }
}
