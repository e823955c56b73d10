package com.calvilor.gamecenter.ui.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A cover-flow Gallery: the item in the middle faces the user, the items beside it turn away about
 * the vertical axis and sink back the farther they are from the middle.
 */
public class GalleryFlow extends Gallery {

    /** The most an item beside the middle one is turned, in degrees. */
    private static final int MAX_ROTATION_ANGLE = 60;

    /** How far the middle item comes forward (negative z is toward the user). */
    private static final int MAX_ZOOM = -120;

    private final Camera mCamera = new Camera();

    private int mCoveflowCenter;

    public GalleryFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    private int getCenterOfCoverflow() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    private static int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        final int childCenter = getCenterOfView(child);
        final int childWidth = child.getWidth();
        int rotationAngle = 0;

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        if (childWidth > 0 && childCenter != mCoveflowCenter) {
            rotationAngle = (int) (((float) (mCoveflowCenter - childCenter) / childWidth)
                    * MAX_ROTATION_ANGLE);
            if (Math.abs(rotationAngle) > MAX_ROTATION_ANGLE) {
                rotationAngle = rotationAngle < 0 ? -MAX_ROTATION_ANGLE : MAX_ROTATION_ANGLE;
            }
        }
        transformImageBitmap(child, t, rotationAngle);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mCoveflowCenter = getCenterOfCoverflow();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void transformImageBitmap(View child, Transformation t, int rotationAngle) {
        mCamera.save();
        final Matrix imageMatrix = t.getMatrix();
        final int imageHeight = child.getHeight();
        final int imageWidth = child.getWidth();
        final int rotation = Math.abs(rotationAngle);

        mCamera.translate(0.0f, 0.0f, 100.0f);
        // the nearer the middle, the nearer the user
        if (rotation < MAX_ROTATION_ANGLE) {
            float zoomAmount = (float) (MAX_ZOOM + (rotation * 1.5));
            mCamera.translate(0.0f, 0.0f, zoomAmount);
        }
        mCamera.rotateY(rotationAngle);
        mCamera.getMatrix(imageMatrix);
        // turn about the item's centre
        imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
        imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
        mCamera.restore();
    }
}
