/* Stand-in for com.astuetz:pagerslidingtabstrip's PagerSlidingTabStrip (not in the local repository): a
 * HorizontalScrollView with one text tab per pager page (the adapter's page titles), an indicator under the
 * current tab that follows the pager's scrolling, and tab clicks that switch the pager. Like the library it
 * becomes the pager's OnPageChangeListener; the listener the pager had before is kept and still told of every
 * page change. */
package com.astuetz;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Mirrors a ViewPager as a row of title tabs whose indicator slides with the pager's scroll
 * offset. It also rebuilds the tabs whenever the adapter reports a data change. PageListener
 * updates the strip first, then passes each callback on to the listener taken from the pager.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout mTabsContainer;
    private final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PageListener mPageListener = new PageListener();
    private final DataSetObserver mAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateTabs();
        }
    };

    private ViewPager mPager;
    private PagerAdapter mObservedAdapter;
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    private int mCurrentPosition;
    private float mCurrentPositionOffset;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;
    private int mLastScrollX;

    // the library's default look
    private final int mIndicatorColor = 0xFF666666;
    private final int mUnderlineColor = 0x1A000000;
    private final int mDividerColor = 0x1A000000;
    private final int mTabTextColor = 0xFF666666;
    private final int mIndicatorHeight;
    private final int mUnderlineHeight;
    private final int mDividerPadding;
    private final int mTabPadding;
    private final int mScrollOffset;
    private final float mTabTextSize;

    /**
     * The attrs are passed only to HorizontalScrollView: pstsIndicatorColor, pstsShouldExpand and
     * the like are ignored, unlike the library.
     */
    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mIndicatorHeight = dp(4);
        mUnderlineHeight = dp(2);
        mDividerPadding = dp(12);
        mTabPadding = dp(24);
        mScrollOffset = dp(52);
        mTabTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics());
        mDividerPaint.setStrokeWidth(dp(1));
    }

    /** Shows a tab per page of the pager's adapter and follows (and drives) the pager from now on. */
    public void setViewPager(ViewPager pager) {
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // The library offers its own setOnPageChangeListener for the delegate and replaces
        // whatever listener the pager had. This stub has no such setter and instead adopts the
        // pager's existing listener, which it reads by reflection. If the field cannot be read,
        // there is no delegate.
        ViewPager.OnPageChangeListener previous = currentListener(pager);
        if (previous != mPageListener) {
            mDelegatePageListener = previous;
        }
        mPager = pager;
        pager.setOnPageChangeListener(mPageListener);
        if (mObservedAdapter != adapter) {
            if (mObservedAdapter != null) {
                mObservedAdapter.unregisterDataSetObserver(mAdapterObserver);
            }
            adapter.registerDataSetObserver(mAdapterObserver);
            mObservedAdapter = adapter;
        }
        populateTabs();
    }

    private void populateTabs() {
        if (mPager == null || mPager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = mPager.getAdapter();
        mTabsContainer.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            CharSequence title = adapter.getPageTitle(i);
            addTab(i, title != null ? title : "");
        }
        mCurrentPosition = Math.min(mPager.getCurrentItem(), Math.max(0, adapter.getCount() - 1));
        mCurrentPositionOffset = 0f;
        updateTabStyles(mCurrentPosition);
        post(new Runnable() {
            @Override
            public void run() {
                scrollToChild(mCurrentPosition, 0);
            }
        });
        invalidate();
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setPadding(mTabPadding, 0, mTabPadding, 0);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPager != null) {
                    mPager.setCurrentItem(position);
                }
            }
        });
        // Every tab takes an equal share of the width. The library's default (shouldExpand false)
        // sizes tabs to their content.
        mTabsContainer.addView(tab, position, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
    }

    private void updateTabStyles(int selected) {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            // Titles keep their case. The library's default textAllCaps would upper-case them.
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTabTextSize);
            tab.setTextColor(mTabTextColor);
            tab.setSelected(i == selected);
        }
    }

    private void scrollToChild(int position, int offset) {
        if (position < 0 || position >= mTabsContainer.getChildCount()) {
            return;
        }
        int newScrollX = mTabsContainer.getChildAt(position).getLeft() + offset;
        if (position > 0 || offset > 0) {
            newScrollX -= mScrollOffset;
        }
        if (newScrollX != mLastScrollX) {
            mLastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int tabCount = mTabsContainer.getChildCount();
        if (isInEditMode() || tabCount == 0 || mCurrentPosition >= tabCount) {
            return;
        }
        int height = getHeight();

        View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        if (mCurrentPositionOffset > 0f && mCurrentPosition < tabCount - 1) {
            View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
            lineLeft = mCurrentPositionOffset * nextTab.getLeft() + (1f - mCurrentPositionOffset) * lineLeft;
            lineRight = mCurrentPositionOffset * nextTab.getRight() + (1f - mCurrentPositionOffset) * lineRight;
        }
        mRectPaint.setColor(mIndicatorColor);
        canvas.drawRect(lineLeft, height - mIndicatorHeight, lineRight, height, mRectPaint);

        mRectPaint.setColor(mUnderlineColor);
        canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);

        mDividerPaint.setColor(mDividerColor);
        for (int i = 0; i < tabCount - 1; i++) {
            View tab = mTabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), mDividerPadding, tab.getRight(), height - mDividerPadding, mDividerPaint);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** The listener the pager has now (support-v4 19.1.0 keeps a single one and has no getter). */
    private static ViewPager.OnPageChangeListener currentListener(ViewPager pager) {
        try {
            Field field = ViewPager.class.getDeclaredField("mOnPageChangeListener");
            field.setAccessible(true);
            return (ViewPager.OnPageChangeListener) field.get(pager);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < mTabsContainer.getChildCount()) {
                mCurrentPosition = position;
                mCurrentPositionOffset = positionOffset;
                scrollToChild(position, (int) (positionOffset * mTabsContainer.getChildAt(position).getWidth()));
                invalidate();
            }
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
                scrollToChild(mPager.getCurrentItem(), 0);
            }
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE && position < mTabsContainer.getChildCount()) {
                // a jump without scrolling: move the indicator now
                mCurrentPosition = position;
                mCurrentPositionOffset = 0f;
                scrollToChild(position, 0);
                invalidate();
            }
            updateTabStyles(position);
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }
        }
    }
}
