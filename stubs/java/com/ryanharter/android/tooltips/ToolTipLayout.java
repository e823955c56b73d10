/* Stand-in for ryanharter's android-tooltips ToolTipLayout (not served from a registry): a RelativeLayout that,
 * over its own children, shows each added ToolTip's content view beside its anchor (on the side of the tooltip's
 * gravity, kept inside the layout) with a triangular pointer toward the anchor. Clicking a tooltip dismisses it;
 * dismiss() removes them all. */
package com.ryanharter.android.tooltips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class ToolTipLayout extends RelativeLayout {
    private final List<ToolTip> mToolTips = new ArrayList<ToolTip>();
    private final int[] mLocation = new int[2];

    public ToolTipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the tooltip beside its anchor, above everything else in this layout. */
    public void addTooltip(final ToolTip toolTip) {
        if (mToolTips.contains(toolTip)) {
            return;
        }
        View content = toolTip.contentView;
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        toolTip.pointerView = new PointerView(getContext(), toolTip.gravity, toolTip.color());
        addView(toolTip.pointerView, new LayoutParams(toolTip.pointerSize, toolTip.pointerSize));
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(toolTip);
            }
        });
        mToolTips.add(toolTip);
        requestLayout();
    }

    /** Removes every tooltip shown. */
    public void dismiss() {
        for (ToolTip toolTip : new ArrayList<ToolTip>(mToolTips)) {
            remove(toolTip);
        }
    }

    private void remove(ToolTip toolTip) {
        if (mToolTips.remove(toolTip)) {
            toolTip.contentView.setOnClickListener(null);
            removeView(toolTip.contentView);
            removeView(toolTip.pointerView);
            toolTip.pointerView = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (ToolTip toolTip : mToolTips) {
            position(toolTip);
        }
    }

    private void position(ToolTip toolTip) {
        getLocationInWindow(mLocation);
        int originX = mLocation[0];
        int originY = mLocation[1];
        View anchor = toolTip.anchor;
        anchor.getLocationInWindow(mLocation);
        int ax = mLocation[0] - originX;
        int ay = mLocation[1] - originY;
        int aw = anchor.getWidth();
        int ah = anchor.getHeight();

        View content = toolTip.contentView;
        int cw = content.getMeasuredWidth();
        int ch = content.getMeasuredHeight();
        int ps = toolTip.pointerSize;
        int width = getWidth();
        int height = getHeight();

        int px;
        int py;
        int cx;
        int cy;
        int vertical = toolTip.gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int horizontal = Gravity.getAbsoluteGravity(toolTip.gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (vertical == Gravity.TOP || vertical == Gravity.BOTTOM || (horizontal != Gravity.LEFT
                && horizontal != Gravity.RIGHT)) {
            px = ax + aw / 2 - ps / 2;
            cx = clamp(ax + aw / 2 - cw / 2, 0, width - cw);
            if (vertical == Gravity.TOP) {
                py = ay - ps;
                cy = py - ch;
            } else {
                py = ay + ah;
                cy = py + ps;
            }
        } else {
            py = ay + ah / 2 - ps / 2;
            cy = clamp(ay + ah / 2 - ch / 2, 0, height - ch);
            if (horizontal == Gravity.LEFT) {
                px = ax - ps;
                cx = px - cw;
            } else {
                px = ax + aw;
                cx = px + ps;
            }
        }
        toolTip.pointerView.layout(px, py, px + ps, py + ps);
        content.layout(cx, cy, cx + cw, cy + ch);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }

    /** A triangle whose tip points at the anchor. */
    private static class PointerView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final int mGravity;

        PointerView(Context context, int gravity, int color) {
            super(context);
            mGravity = gravity;
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            int vertical = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
            int horizontal = Gravity.getAbsoluteGravity(mGravity, getLayoutDirection())
                    & Gravity.HORIZONTAL_GRAVITY_MASK;
            mPath.reset();
            if (vertical == Gravity.TOP) {
                mPath.moveTo(0, 0);
                mPath.lineTo(w, 0);
                mPath.lineTo(w / 2, h);
            } else if (vertical == Gravity.BOTTOM || (horizontal != Gravity.LEFT && horizontal != Gravity.RIGHT)) {
                mPath.moveTo(0, h);
                mPath.lineTo(w, h);
                mPath.lineTo(w / 2, 0);
            } else if (horizontal == Gravity.LEFT) {
                mPath.moveTo(0, 0);
                mPath.lineTo(0, h);
                mPath.lineTo(w, h / 2);
            } else {
                mPath.moveTo(w, 0);
                mPath.lineTo(w, h);
                mPath.lineTo(0, h / 2);
            }
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }
}
