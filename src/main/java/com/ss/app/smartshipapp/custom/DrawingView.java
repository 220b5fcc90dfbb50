/*
 * Draws a green 2dp outline of the last rectangle passed to setHaveTouch on a view that lies over
 * the camera preview; passing false hides the frame.
 */
package com.ss.app.smartshipapp.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent view over the QR camera preview that draws the focus frame.
 */
public class DrawingView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mHaveTouch;
    private Rect mTouchArea;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Shows (or hides) the focus frame around area. */
    public void setHaveTouch(boolean haveTouch, Rect area) {
        // The rectangle is drawn as given, in this view's coordinates, and invalidate schedules
        // the redraw.
        mHaveTouch = haveTouch;
        mTouchArea = area;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a rectangle has been set with the flag on.
        if (mHaveTouch && mTouchArea != null) {
            canvas.drawRect(mTouchArea, mPaint);
        }
    }
}
