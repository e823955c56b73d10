/*
 * A TextView that paints a filled rounded rectangle behind its text, inset 10 pixels on every
 * side, red unless setColor sets another colour.
 */
package com.calvilor.gamecenter.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alrorio.fontcon.R;

public class WordTextView extends TextView{
    private Paint mWordPaint = new Paint();
    private RectF mWordRect = new RectF();
    
    private float mRadius;
    
    public WordTextView(Context context) {
        super(context);
        init();
    }
    
    public WordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public WordTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mWordPaint.setColor(Color.RED);
        mWordPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Corner radius is read from a dimension resource here; onDraw sets it again before
        // drawing.
        mRadius = getResources().getDimension(R.dimen.word_bg_radius);
    }
    
    public void setColor(int color) {
        mWordPaint.setColor(color);
        
        // Invalidating redraws the view, so the new colour is used on the next onDraw.
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        mWordPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // 设置圆角的半径大小
        mRadius = 10;
        // 背景矩形的位置
        mWordRect.left = 10;
        mWordRect.top = 10;
        // The rectangle follows the current size, e.g. a 100 by 40 view gets a rectangle from (10,
        // 10) to (90, 30).
        mWordRect.bottom = getHeight() - 10;
        mWordRect.right = getWidth() - 10;
        // 画出圆角矩形
        canvas.drawRoundRect(mWordRect, mRadius, mRadius, mWordPaint);
        
        // Called after the rectangle so the text is painted on top of it.
        super.onDraw(canvas);
    }
    

}
