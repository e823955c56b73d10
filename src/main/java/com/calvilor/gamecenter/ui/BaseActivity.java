/*
 * Base activity setup shared by app screens. onCreate applies smart bar and back icon setup when
 * FontUtils.isMeizu() is true, then tints the system bars below Lollipop and submits self info
 * through UBCHelper. Subclasses call hideOverlay before onPostCreate to have the content overlay
 * removed. Either home id in the options menu finishes the activity.
 */
package com.calvilor.gamecenter.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.calvilor.gamecenter.ubc.UBCHelper;
import com.calvilor.gamecenter.utils.FontUtils;
import com.alrorio.fontcon.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class BaseActivity extends ActionBarActivity {
    /**
     * Only read in onPostCreate, so hideOverlay has an effect only when called before then,
     * typically during onCreate.
     */
    private boolean mHideOverlay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FontUtils.isMeizu()) {
            MeizuUtils.setupMeizuSmartBar(this);
            if (getSupportActionBar() == null) {
                // Returning here also skips system bar tinting and the UBCHelper submit for that
                // activity.
                return;
            }
            MeizuUtils.setBackIcon(getSupportActionBar(),
                    getResources().getDrawable(R.drawable.list_back_icon));
        }

        initSystemBarTint(this);
        UBCHelper.getInstance(this).submitSelfInfo(true);
    }

    protected void hideOverlay() {
        mHideOverlay = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mHideOverlay) {
            hideContentOverlay();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
    }

    /**
     * Removes the content FrameLayout's foreground drawable and, when its parent's class simple
     * name is ActionBarOverlayLayout, sets willNotDraw so that parent skips its own onDraw.
     */
    private void hideContentOverlay() {
        View layout = findViewById(android.R.id.content);
        if (layout instanceof FrameLayout) {
            ViewParent vp = layout.getParent();
            if (vp != null && vp.getClass().getSimpleName().equals("ActionBarOverlayLayout") && vp instanceof View) {
                ((View) vp).setWillNotDraw(true);
            }
            ((FrameLayout) layout).setForeground(null);
        }
    }

    /**
     * Not called by this class; requires the activity to have a support action bar.
     */
    public void setupActionBar() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onOptionsItemSelected;
        // Both the app's R.id.home and android.R.id.home finish the activity instead of navigating
        // to a parent.
        if (item.getItemId() == R.id.home || item.getItemId() == android.R.id.home) {
            finish();
            onOptionsItemSelected = true;
        } else {
            onOptionsItemSelected = super.onOptionsItemSelected(item);
        }
        return onOptionsItemSelected;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @SuppressLint("NewApi")
    public static void initSystemBarTint(Activity activity) {
        if (!hasLollipop()) {
            int color = 0;
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            }
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            // enable status bar tint
            tintManager.setStatusBarTintEnabled(true);
            // enable navigation bar tint
            tintManager.setNavigationBarTintEnabled(true);
            // set a custom tint color for all system bars
            tintManager.setTintColor(color);

            ColorDrawable drawable = new ColorDrawable(color);
            tintManager.setNavigationBarTintDrawable(drawable);
            tintManager.setStatusBarTintDrawable(drawable);
        }
    }
}
