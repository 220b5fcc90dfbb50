package com.ss.app.smartshipapp.Assymetric;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** A grid of square cells whose items span the columns and rows they ask for. */
public class AsymmetricRecyclerView extends RecyclerView {
    private int mRequestedColumnCount = 1;
    private int mRequestedHorizontalSpacing;

    public AsymmetricRecyclerView(Context context) {
        super(context);
    }

    public AsymmetricRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isAllowReordering() {
        return false;
    }

    public void setRequestedColumnCount(int count) {
        mRequestedColumnCount = Math.max(1, count);
        if (getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) getLayoutManager()).setSpanCount(mRequestedColumnCount);
        }
    }

    public int getRequestedColumnCount() {
        return mRequestedColumnCount;
    }

    public void setRequestedHorizontalSpacing(int spacing) {
        mRequestedHorizontalSpacing = spacing;
    }

    /** Side of one cell in pixels, 0 before the view is measured. */
    int getColumnWidth() {
        // The layout manager's width is already known while RecyclerView binds during onMeasure.
        int width = (getLayoutManager() != null ? getLayoutManager().getWidth() : getMeasuredWidth())
                - getPaddingLeft() - getPaddingRight()
                - mRequestedHorizontalSpacing * (mRequestedColumnCount - 1);
        return Math.max(0, width / mRequestedColumnCount);
    }

    int getRequestedHorizontalSpacing() {
        return mRequestedHorizontalSpacing;
    }
}
