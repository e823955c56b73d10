/*
 * Maps a tab position to a new fragment through a lazily created, process-wide singleton; callers
 * get the factory from instance() and then call createFragment for each position.
 */
package com.calvilor.gamecenter.model;

import com.calvilor.gamecenter.ui.BaseFragment;
import com.calvilor.gamecenter.ui.BoardAppListFragment;
import com.calvilor.gamecenter.ui.CatergoryFragment;
import com.calvilor.gamecenter.ui.LocalFragment;
import com.calvilor.gamecenter.ui.RecommFontFragment;

public class FragmentFactory {

	private static FragmentFactory mInstance;
	private static final String TAG = FragmentFactory.class.getName();
	
	private FragmentFactory() {

	}

	/**
	 * Synchronized so two threads racing on first use cannot each build a factory; later calls
	 * return the stored object.
	 */
	public static synchronized FragmentFactory instance() {
		if (mInstance == null) {
			mInstance = new FragmentFactory();
		}
		return mInstance;
	}

	/**
	 * Builds a new fragment on every call for positions 0 to 3; any other value, including
	 * negatives, returns null, so the caller must handle null.
	 */
	public BaseFragment createFragment(int pos) {
		BaseFragment fragment = null;
		if (pos == 0) {
			fragment = new RecommFontFragment();
		} else if (pos == 2) {
			fragment = new CatergoryFragment();
		} else if (pos == 1) {//排行
			fragment = new BoardAppListFragment();
		}else if (pos == 3) {
			fragment = new LocalFragment();
		}
		return fragment;
	}
	
}
