/* Stand-in for appcompat-v7's ActionBarDrawerToggle (not served as a jar): listens to a support-v4 DrawerLayout
 * and shows the drawer state in the framework action bar's home button (a three-bar indicator that turns as the
 * drawer slides, and the open/close content description). */
package android.support.v7.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Keeps a home-button drawer indicator and its content description in step with the start drawer,
 * fed by the DrawerListener calls and syncState. Unlike appcompat's toggle it has no
 * onOptionsItemSelected, so a home tap never opens the drawer through it.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity mActivity;
    private final DrawerLayout mDrawerLayout;
    private final int mOpenDrawerContentDescRes;
    private final int mCloseDrawerContentDescRes;
    private final BarsDrawable mIndicator;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;
        mOpenDrawerContentDescRes = openDrawerContentDescRes;
        mCloseDrawerContentDescRes = closeDrawerContentDescRes;
        mIndicator = new BarsDrawable(activity);
    }

    /** Brings the indicator in line with whether the drawer is open now. */
    public void syncState() {
        boolean open = mDrawerLayout.isDrawerOpen(GravityCompat.START);
        mIndicator.setProgress(open ? 1f : 0f);
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null) {
            bar.setHomeAsUpIndicator(mIndicator);
            bar.setHomeActionContentDescription(open ? mCloseDrawerContentDescRes : mOpenDrawerContentDescRes);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        mIndicator.setProgress(Math.min(1f, Math.max(0f, slideOffset)));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        mIndicator.setProgress(1f);
        setActionBarDescription(mCloseDrawerContentDescRes);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        mIndicator.setProgress(0f);
        setActionBarDescription(mOpenDrawerContentDescRes);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    private void setActionBarDescription(int resId) {
        android.app.ActionBar bar = mActivity.getActionBar();
        if (bar != null) {
            bar.setHomeActionContentDescription(resId);
        }
    }

    /** Three bars in the action bar's text colour, turned by progress * 180 degrees. */
    private static class BarsDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mSize;
        private float mProgress;

        BarsDrawable(Activity activity) {
            android.app.ActionBar bar = activity.getActionBar();
            TypedArray a = (bar != null ? bar.getThemedContext() : activity)
                    .obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
            mPaint.setColor(a.getColor(0, Color.DKGRAY));
            a.recycle();
            float density = activity.getResources().getDisplayMetrics().density;
            mSize = Math.round(24 * density);
            mPaint.setStrokeWidth(2 * density);
            mPaint.setStrokeCap(Paint.Cap.SQUARE);
        }

        void setProgress(float progress) {
            if (mProgress != progress) {
                mProgress = progress;
                invalidateSelf();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            float half = b.width() * 0.3f;
            float gap = b.height() * 0.22f;
            canvas.save();
            // Appcompat's drawable morphs the bars into an arrow; this one only rotates them: 90
            // degrees at progress 0.5, a half turn at 1.
            canvas.rotate(mProgress * 180f, cx, cy);
            for (int i = -1; i <= 1; i++) {
                canvas.drawLine(cx - half, cy + i * gap, cx + half, cy + i * gap, mPaint);
            }
            canvas.restore();
        }

        @Override
        public int getIntrinsicWidth() {
            return mSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return mSize;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        @SuppressWarnings("deprecation")
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
