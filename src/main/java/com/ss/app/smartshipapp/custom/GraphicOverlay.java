/*
 * Draws a set of Graphic objects over the camera preview. Each Graphic maps its frame coordinates
 * to view coordinates through translateX and translateY, which scale by the view size over the
 * preview size given to setCameraInfo and mirror x for the front camera. add, remove, clear and
 * setCameraInfo change shared state under mLock and then call postInvalidate, which may be called
 * from any thread; onDraw holds the same lock while drawing.
 */
package com.ss.app.smartshipapp.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * View drawn over the camera preview; draws its Graphics, whose coordinates are in preview frame
 * space (setCameraInfo gives the frame size and camera facing).
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object mLock = new Object();
    /**
     * Because this is a HashSet, adding the same graphic twice keeps one copy, and the drawing
     * order is unspecified.
     */
    private final Set<T> mGraphics = new HashSet<>();
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    public static abstract class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** Frame x to view x, mirrored for the front camera. */
        public float translateX(float x) {
            // With preview width 720 and view width 1080, x = 100 becomes 150, or 1080 - 150 = 930
            // for the front camera; before setCameraInfo the width is 0 and x is returned
            // unscaled.
            float scaled = mOverlay.mPreviewWidth > 0 ? x * mOverlay.getWidth() / mOverlay.mPreviewWidth : x;
            return mOverlay.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? mOverlay.getWidth() - scaled : scaled;
        }

        /** Frame y to view y. */
        public float translateY(float y) {
            // Uses the same scaling by height, with no vertical mirroring.
            return mOverlay.mPreviewHeight > 0 ? y * mOverlay.getHeight() / mOverlay.mPreviewHeight : y;
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Holding the lock while drawing keeps add, remove and clear from changing the set during
        // iteration.
        synchronized (mLock) {
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
