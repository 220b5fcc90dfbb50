/*
 * Shows an image fitted to the view and lets the user pinch-zoom and drag it, all through one
 * shared Matrix. fitImage resets that matrix and the zoom whenever the drawable or the view size
 * changes. The scale listener and the drag code post changes onto the matrix, and applyMatrix then
 * pushes the image back into bounds before handing it to the view. mZoom tracks scale relative to
 * the fitted size and is kept between 1 and mMaxZoom.
 */
package com.ss.app.smartshipapp.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose image fits the view and can be pinch-zoomed (up to setMaxZoom) and dragged.
 */
public class TouchImageView extends ImageView {
    private Matrix mMatrix;
    private ScaleGestureDetector mScaleDetector;
    private final PointF mLast = new PointF();
    private float mMaxZoom = 3f;
    private float mZoom = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMatrix = new Matrix();
        // The MATRIX scale type is what makes setImageMatrix take effect; other scale types ignore
        // the matrix.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is clamped so the total zoom stays in [1, mMaxZoom]: at zoom 2.5 with
                // max 3, a pinch factor of 1.5 becomes 3 / 2.5 = 1.2, reaching exactly 3.
                float factor = Math.max(1f / mZoom, Math.min(detector.getScaleFactor(), mMaxZoom / mZoom));
                mZoom *= factor;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        fitImage();
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so that pinches are recognised; the switch below
        // handles one-finger drags.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLast.set(event.getX(), event.getY());
                // At zoom 1 the parent may still intercept, so a swipe can reach it; once zoomed,
                // drags stay with this view.
                getParent().requestDisallowInterceptTouchEvent(mZoom > 1f);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging is skipped during a pinch and with two fingers, but mLast is still
                // updated below so the next drag does not jump.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
                    applyMatrix();
                }
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // continue dragging from the finger that stays down
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLast.set(event.getX(index), event.getY(index));
                break;
        }
        return true;
    }

    /** Scales the image to fit the view, centred, at zoom 1. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // The superclass constructor can call setImageDrawable before mMatrix is assigned, and
        // before layout the width is 0, so fitting waits for onSizeChanged.
        if (mMatrix == null || drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) return;
        mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }

    /** Keeps the image centred when smaller than the view and its edges inside otherwise. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        mMatrix.postTranslate(fix(rect.left, rect.right, getWidth()), fix(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float fix(float start, float end, float size) {
        // An image no larger than the view is centred: a span of 10..70 in a 100 px view shifts by
        // (100 - 60) / 2 - 10 = 10. A larger image has its gapped edge pulled to the view edge:
        // 20..220 shifts by -20.
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
