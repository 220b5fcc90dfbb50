/*
 * Holds one grid picture's id and paths plus its column and row spans, which the asymmetric grid
 * reads to size the tile; both spans start at 1 until a setter changes them.
 */
package com.ss.app.smartshipapp.model;

import com.ss.app.smartshipapp.Assymetric.AsymmetricItem;

/** One picture tile of the profile grid; one cell unless spans are set. */
public class ItemImage implements AsymmetricItem {
    private final int mId;
    private final String mImagePath;
    private final String mThumbPath;
    private int mColumnSpan = 1;
    private int mRowSpan = 1;

    public ItemImage(int id, String imagePath, String thumbPath) {
        mId = id;
        mImagePath = imagePath;
        mThumbPath = thumbPath;
    }

    public String getImagePath() {
        return mImagePath;
    }

    @Override
    public int getColumnSpan() {
        return mColumnSpan;
    }

    /**
     * No range check is made: a span of 0, or one wider than the grid, is passed on as given.
     */
    public void setColumnSpan(int columnSpan) {
        mColumnSpan = columnSpan;
    }

    @Override
    public int getRowSpan() {
        return mRowSpan;
    }

    public void setRowSpan(int rowSpan) {
        mRowSpan = rowSpan;
    }
}
