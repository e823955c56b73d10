/*
 * Base activity for fragment screens: onCreate applies smart bar and back icon setup when
 * FontUtils.isMeizu() is true, submits self info through UBCHelper and turns on the up button,
 * which finishes the activity when pressed.
 */
package com.calvilor.gamecenter.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.calvilor.gamecenter.ubc.UBCHelper;
import com.calvilor.gamecenter.utils.FontUtils;
import com.alrorio.fontcon.R;

public class BaseFragmentActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FontUtils.isMeizu()) {
            MeizuUtils.setupMeizuSmartBar(this);
            MeizuUtils.setBackIcon(
                    getSupportActionBar(),
                    getResources().getDrawable(R.drawable.list_back_icon));
        }
        UBCHelper.getInstance(this).submitSelfInfo(true);
        // Runs on every create, so the theme must supply a support action bar; otherwise
        // getSupportActionBar() returns null and this throws NullPointerException.
        setupActionBar();
    }

    public void setupActionBar() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onOptionsItemSelected;
        // Both the app's R.id.home and android.R.id.home finish the activity.
        if (item.getItemId() == R.id.home || item.getItemId() == android.R.id.home) {
            finish();
            onOptionsItemSelected = true;
        } else {
            onOptionsItemSelected = super.onOptionsItemSelected(item);
        }
        return onOptionsItemSelected;
    }
}
