/*
 * Base for fragments that receive a TabInfo argument: the final onCreateView reads it into
 * mTabInfo before delegating to onCreateViewImpl, so mTabInfo is set before any subclass view code
 * runs.
 */
package com.calvilor.gamecenter.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvilor.gamecenter.model.TabInfo;

public abstract class BaseFragment extends Fragment {

	protected TabInfo mTabInfo;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Null when the fragment has no arguments or no "tab_info" entry.
		mTabInfo = (args == null) ? null : (TabInfo) args.getSerializable("tab_info");
		return onCreateViewImpl(inflater, container, savedInstanceState);
	}

	protected abstract View onCreateViewImpl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	protected abstract void onFragmentSelected();

	protected abstract void onFragmentUnSelected();
}
