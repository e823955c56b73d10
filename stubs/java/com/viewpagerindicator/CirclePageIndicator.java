/* Stand-in for ViewPagerIndicator's CirclePageIndicator (not served from a registry): a View that draws one
 * circle outline per pager page and fills the current one, following the pager's scrolling. Like the library it
 * becomes the pager's OnPageChangeListener; the listener the pager had before is kept and still told of every
 * page change. */
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Unlike the library, this View ignores touch, lays out only horizontally without snapping, and
 * saves no current page across configuration changes.
 */
public class CirclePageIndicator extends View {
    private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final PageListener mPageListener = new PageListener();
    private final DataSetObserver mAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    private ViewPager mViewPager;
    private PagerAdapter mObservedAdapter;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private float mPageOffset;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attrs go only to View; the library reads its own XML attributes for radius, colours
        // and the rest.
        float density = getResources().getDisplayMetrics().density;
        // blue dot, grey outlines, radius 3dp: the current page shows on the detail's light page and on banners
        mRadius = 3 * density;
        mPaintPageFill.setStyle(Paint.Style.FILL);
        mPaintPageFill.setColor(0x00000000);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(0xFF9E9E9E);
        mPaintStroke.setStrokeWidth(density);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(0xFF2196F3);
    }

    /** Shows the pages of the pager's adapter and follows the pager from now on. */
    public void setViewPager(ViewPager view) {
        PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // The library forwards only to a listener given through its setOnPageChangeListener, which
        // this stub lacks.
        ViewPager.OnPageChangeListener previous = currentListener(view);
        if (previous != mPageListener) {
            mListener = previous;
        }
        mViewPager = view;
        view.setOnPageChangeListener(mPageListener);
        if (mObservedAdapter != adapter) {
            if (mObservedAdapter != null) {
                mObservedAdapter.unregisterDataSetObserver(mAdapterObserver);
            }
            adapter.registerDataSetObserver(mAdapterObserver);
            mObservedAdapter = adapter;
        }
        mCurrentPage = view.getCurrentItem();
        mPageOffset = 0f;
        requestLayout();
        invalidate();
    }

    private int pageCount() {
        return mViewPager != null && mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        int current = Math.min(mCurrentPage, count - 1);
        float threeRadius = mRadius * 3;
        float shortOffset = getPaddingTop() + mRadius;
        float longOffset = getPaddingLeft() + mRadius;
        // centred in the width
        longOffset += ((getWidth() - getPaddingLeft() - getPaddingRight()) / 2.0f) - ((count * threeRadius) / 2.0f);

        float pageFillRadius = mRadius;
        if (mPaintStroke.getStrokeWidth() > 0) {
            pageFillRadius -= mPaintStroke.getStrokeWidth() / 2.0f;
        }
        for (int i = 0; i < count; i++) {
            float dX = longOffset + i * threeRadius;
            if (mPaintPageFill.getAlpha() > 0) {
                canvas.drawCircle(dX, shortOffset, pageFillRadius, mPaintPageFill);
            }
            if (pageFillRadius != mRadius) {
                canvas.drawCircle(dX, shortOffset, mRadius, mPaintStroke);
            }
        }
        float cx = current * threeRadius;
        if (current < count - 1) {
            cx += mPageOffset * threeRadius;
        }
        canvas.drawCircle(longOffset + cx, shortOffset, mRadius, mPaintFill);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
                + Math.max(0, count - 1) * mRadius + 1);
        int height = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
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
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mCurrentPage = position;
            mPageOffset = positionOffset;
            invalidate();
            if (mListener != null) {
                mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mCurrentPage = position;
                mPageOffset = 0f;
                invalidate();
            }
            if (mListener != null) {
                mListener.onPageSelected(position);
            }
        }
    }
}
