/*
 * Inflates the local tab's layout and hosts one DownloadFragment in its local_fonts container
 * through the child fragment manager. It reports selection and deselection of the tab to
 * StatisticsUtils.
 */
package com.calvilor.gamecenter.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

/** The local fonts tab: the fonts downloaded on this phone, shown by a DownloadFragment inside it. */
public class LocalFragment extends BaseFragment {
    private static final String TAG = "LocalFragment";

    @Override
    protected View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.local_fragment, container, false);
        FragmentManager fm = getChildFragmentManager();
        // The child fragment manager restores its fragments when the view is recreated, so adding
        // only when the container is empty keeps a single DownloadFragment.
        if (fm.findFragmentById(R.id.local_fonts) == null) {
            fm.beginTransaction().add(R.id.local_fonts, new DownloadFragment()).commit();
        }
        return rootView;
    }

    @Override
    protected void onFragmentSelected() {
        Logger.d(TAG, "fragment selected");
        // Statistics follow tab selection, paired with onFragmentUnSelected.
        StatisticsUtils.onResume(this);
    }

    @Override
    protected void onFragmentUnSelected() {
        Logger.d(TAG, "fragment unselected");
        StatisticsUtils.onPause(this);
    }
}
