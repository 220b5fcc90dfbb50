/*
 * Draws one dot per page of a ViewPager and fills the dot of the selected page. setViewPager reads
 * the current page, listens for page selections to redraw, and requests a new layout because the
 * width depends on the page count. Until a pager with an adapter is set the count is 0, and no
 * dots are drawn.
 */
package com.ss.app.smartshipapp.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager, the current page's dot filled.
 */
public class CirclePageIndicator extends View {
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The dot radius is 4dp in pixels; dot centres are 3 radii apart, which leaves one radius of
     * space between dots.
     */
    private final float mRadius;
    private ViewPager mViewPager;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mPaintFill.setColor(Color.WHITE);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(density);
        mPaintStroke.setColor(Color.LTGRAY);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mCurrentPage = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCurrentPage = position;
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // n dots take 2r each plus r between them, (3n - 1)r; with 3 dots at density 2 (r = 8)
        // that is 64 pixels, plus one pixel and the padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + (count > 0 ? count * 3 - 1 : 0) * mRadius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) return;
        float step = 3 * mRadius;
        // This is the leftmost centre: with 3 dots, step 24 and width 100 it is 50 - 24 = 26, so
        // the dots sit at 26, 50 and 74.
        float x = getWidth() / 2f - (count - 1) * step / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // The selected page's dot is filled white, and the others are outlined in light grey.
            canvas.drawCircle(x + i * step, y, mRadius, i == mCurrentPage ? mPaintFill : mPaintStroke);
        }
    }
}
