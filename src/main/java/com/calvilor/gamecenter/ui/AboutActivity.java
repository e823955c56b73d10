/*
 * Shows the about layout with its title and action bar, and fills the version text with the label
 * string plus the installed package's version name. Each resume and pause is reported to
 * StatisticsUtils.
 */
package com.calvilor.gamecenter.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;

/**
 * The about screen: the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        setTitle(R.string.about_title);
        setupActionBar();

        // Stays empty when the package manager cannot find this package, so the label is shown
        // alone.
        String version = "";
        try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        TextView versionView = (TextView) findViewById(R.id.about_version);
        versionView.setText(getString(R.string.vsersionName) + version);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the StatisticsUtils.onPause call in onPause.
        StatisticsUtils.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticsUtils.onPause(this);
    }

}
