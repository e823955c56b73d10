/* Stand-in for ryanharter's android-tooltips ToolTip, in the form the app used (its copy added canUseTooltip()
 * and getTextView()); not served from a registry. A ToolTip is a content view shown by a ToolTipLayout beside
 * an anchor view, on the side given by gravity, with a triangular pointer of pointerSize pixels toward the
 * anchor. */
package com.ryanharter.android.tooltips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class ToolTip {
    /** Colour of the bubble made by getTextView() and of every pointer. */
    static final int DEFAULT_COLOR = 0xEE333333;

    final View anchor;
    final int gravity;
    final int pointerSize;
    final View contentView;
    View pointerView;

    private ToolTip(Builder builder) {
        anchor = builder.mAnchor;
        gravity = builder.mGravity;
        pointerSize = builder.mPointerSize;
        contentView = builder.mContentView;
    }

    /** Tooltips are laid over the content with view coordinates, which needs API 14 or later. */
    public static boolean canUseTooltip() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /** A tooltip bubble: the string resource in white on a dark, rounded background. */
    public static TextView getTextView(Context context, int resId) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(context);
        view.setText(resId);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = Math.round(10 * density);
        view.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(DEFAULT_COLOR);
        background.setCornerRadius(4 * density);
        view.setBackground(background);
        return view;
    }

    int color() {
        Drawable background = contentView.getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : DEFAULT_COLOR;
    }

    public static class Builder {
        private final Context mContext;
        private View mAnchor;
        private int mGravity = Gravity.BOTTOM;
        private int mPointerSize;
        private View mContentView;

        public Builder(Context context) {
            mContext = context;
            mPointerSize = Math.round(8 * context.getResources().getDisplayMetrics().density);
        }

        /** The view the tooltip points at. */
        public Builder anchor(View anchor) {
            mAnchor = anchor;
            return this;
        }

        /** The side of the anchor the tooltip goes to: Gravity.TOP, BOTTOM, LEFT or RIGHT. */
        public Builder gravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        /** The pointer's size in pixels. */
        public Builder pointerSize(int pointerSize) {
            mPointerSize = pointerSize;
            return this;
        }

        public Builder contentView(View contentView) {
            mContentView = contentView;
            return this;
        }

        public ToolTip build() {
            if (mAnchor == null) {
                throw new IllegalStateException("A tooltip needs an anchor view");
            }
            if (mContentView == null) {
                throw new IllegalStateException("A tooltip needs a content view");
            }
            return new ToolTip(this);
        }
    }
}
