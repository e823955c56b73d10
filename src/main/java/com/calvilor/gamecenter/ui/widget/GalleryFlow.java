package com.calvilor.gamecenter.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The Gallery of TopBannerView's banners, inflated from top_banner_view_layout.
 */
public class GalleryFlow extends Gallery {

    public GalleryFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
