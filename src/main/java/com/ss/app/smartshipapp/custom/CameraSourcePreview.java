/*
 * Starts a CameraSource on a SurfaceView that fills this ViewGroup, but only once a start has been
 * asked for and the surface exists, whichever comes last. After starting, it gives the
 * GraphicOverlay the frame size as seen upright plus the camera facing, and clears old graphics.
 * setmFrameView turns a tap position into a focus area and draws it on a DrawingView.
 */
package com.ss.app.smartshipapp.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Holds the SurfaceView the camera preview is shown on; starts the CameraSource once the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView mSurfaceView;
    /**
     * mStartRequested and mSurfaceAvailable together gate startIfReady, and each event that can
     * complete the pair calls it.
     */
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The IOException is logged here because a surface callback cannot throw it.
                mSurfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    Log.e(TAG, "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceAvailable = false;
            }
        });
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        mOverlay = overlay;
        mCameraSource = cameraSource;
        // A null source clears the request, so startIfReady returns without calling into it.
        mStartRequested = cameraSource != null;
        startIfReady();
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    /**
     * Draws the focus frame (a size-wide square centred on x, y of this view) on frameView and focuses
     * the camera there; in a non-continuous focus mode an auto-focus run is started.
     */
    public void setmFrameView(DrawingView frameView, int x, int y, int size, String focusMode) {
        // The area is a square centred on the tap; size/2 is integer division, so size 101 gives a
        // 100-pixel square.
        Rect area = new Rect(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
        frameView.setHaveTouch(true, area);
        if (mCameraSource != null) {
            // setFocusArea scales camera units to this view's size. Continuous-picture mode
            // refocuses on its own, so an auto-focus run is started only in other modes.
            mCameraSource.setFocusArea(area, getWidth(), getHeight(),
                    !Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode));
        }
    }

    private void startIfReady() throws IOException {
        if (!mStartRequested || !mSurfaceAvailable) return;
        // The request is cleared first, so a later surfaceCreated does not start the camera again;
        // after the surface is recreated, a new start call is needed.
        mStartRequested = false;
        mCameraSource.start(mSurfaceView.getHolder());
        if (mOverlay != null) {
            Camera.Size size = mCameraSource.getPreviewSize();
            int min = Math.min(size.width, size.height);
            int max = Math.max(size.width, size.height);
            // frames reach the detector upright, so in portrait the preview's width is its short side
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // For example, a 1280×720 preview in portrait gives 720 wide by 1280 high.
                mOverlay.setCameraInfo(min, max, mCameraSource.getFacing());
            } else {
                mOverlay.setCameraInfo(max, min, mCameraSource.getFacing());
            }
            mOverlay.clear();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child, the SurfaceView included, gets the full bounds of this view.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
