/*
 * Opens an Android Camera for a vision Detector and streams its preview frames. start picks the
 * first camera with the requested facing and the supported preview size and fps range nearest the
 * request. It then turns the preview to match the screen, queues four frame buffers and starts a
 * FrameProcessor thread, which passes each frame to the detector and hands its buffer back. stop
 * ends that thread before releasing the camera, and release also frees the detector. The builder
 * only fills fields, so its settings take effect at the next start.
 */
package com.ss.app.smartshipapp.custom;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Runs the camera for the QR reader: opens it with the requested facing, preview size, fps, focus and
 * flash modes, shows the preview on a SurfaceHolder and hands the preview frames to a vision Detector
 * on a processing thread.
 */
public class CameraSource {
    private static final String TAG = "CameraSource";

    /**
     * Held by every public method that touches mCamera or mProcessingThread: start, stop, release,
     * doZoom and setFocusArea.
     */
    private final Object mCameraLock = new Object();
    private final FrameProcessor mFrameProcessor = new FrameProcessor();
    private Context mContext;
    private Detector<?> mDetector;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * The requested preview size and fps; start picks the supported values closest to them.
     */
    private int mRequestedWidth = 1024;
    private int mRequestedHeight = 768;
    private float mRequestedFps = 30.0f;
    private String mFocusMode;
    private String mFlashMode;

    private Camera mCamera;
    private Camera.Size mPreviewSize;
    /**
     * Rotation passed to the detector with each frame, in quarter turns from 0 to 3.
     */
    private int mRotation;
    /**
     * Degrees the preview is turned on screen; setFocusArea reuses it to map view touches back
     * into camera coordinates.
     */
    private int mDisplayAngle;
    private Thread mProcessingThread;

    private CameraSource() {
    }

    public static class Builder {
        /**
         * The builder fills this one instance in place and build returns it, so a setter called
         * after build still changes the built source.
         */
        private final CameraSource mCameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            mCameraSource.mContext = context;
            mCameraSource.mDetector = detector;
        }

        /** Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1). */
        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedWidth = width;
            mCameraSource.mRequestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            mCameraSource.mFocusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            mCameraSource.mFlashMode = mode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    public int getFacing() {
        return mFacing;
    }

    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    /** Opens the camera and starts the preview and the frame processing. */
    public void start(SurfaceHolder holder) throws IOException {
        synchronized (mCameraLock) {
            // A second start while the camera is open does nothing.
            if (mCamera != null) return;
            int cameraId = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop stops at the first camera whose facing matches; when none matches, start
            // fails with an IOException.
            for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == mFacing) cameraId = i;
            }
            if (cameraId < 0) throw new IOException("Could not find requested camera.");

            Camera camera;
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                throw new IOException(e);
            }
            try {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
                // When no size list is reported, the camera keeps its own size, which
                // getPreviewSize then reads back.
                if (size != null) parameters.setPreviewSize(size.width, size.height);
                mPreviewSize = parameters.getPreviewSize();
                int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
                if (fpsRange != null) parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                // NV21 is the format FrameProcessor declares for each Frame, and the buffer size
                // below is computed for it.
                parameters.setPreviewFormat(ImageFormat.NV21);
                if (mFocusMode != null && parameters.getSupportedFocusModes() != null
                        && parameters.getSupportedFocusModes().contains(mFocusMode)) {
                    parameters.setFocusMode(mFocusMode);
                }
                if (mFlashMode != null && parameters.getSupportedFlashModes() != null
                        && parameters.getSupportedFlashModes().contains(mFlashMode)) {
                    parameters.setFlashMode(mFlashMode);
                }

                // rotate the preview to the screen; frames are rotated by the detector
                int degrees = 90 * ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                int angle;
                // A front camera is mirrored, so the screen turn is added and the display turn
                // reversed: orientation 270 at rotation 0 gives angle 270 and display angle 90,
                // while a back camera at orientation 90 and rotation 0 gives 90 for both.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    angle = (info.orientation + degrees) % 360;
                    mDisplayAngle = (360 - angle) % 360;
                } else {
                    angle = (info.orientation - degrees + 360) % 360;
                    mDisplayAngle = angle;
                }
                // For example, an angle of 90 gives rotation 1.
                mRotation = angle / 90;
                parameters.setRotation(angle);
                camera.setDisplayOrientation(mDisplayAngle);
                camera.setParameters(parameters);

                // With a buffered callback a frame is delivered only while a buffer is queued, so
                // the four buffers below, each returned after use, bound the frames in flight.
                camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        mFrameProcessor.setNextFrame(data, camera);
                    }
                });
                // NV21 uses 12 bits per pixel, so a 1024×768 preview needs 1024*768*12/8 =
                // 1,179,648 bytes; one extra byte is added.
                int bufferSize = mPreviewSize.width * mPreviewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
                for (int i = 0; i < 4; i++) {
                    camera.addCallbackBuffer(new byte[bufferSize]);
                }
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                // Any setup failure releases the camera, so a failed start leaves mCamera null and
                // start can be tried again.
                camera.release();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // mCamera is set only once the preview runs; frames that arrive before the thread
            // starts wait in the processor.
            mCamera = camera;
            mFrameProcessor.setActive(true);
            mProcessingThread = new Thread(mFrameProcessor);
            mProcessingThread.start();
        }
    }

    /** Stops the frame processing and closes the camera; the source can be started again. */
    public void stop() {
        synchronized (mCameraLock) {
            // This wakes the processing thread so the join below returns; the thread must end
            // before the camera is released because it hands buffers back to it.
            mFrameProcessor.setActive(false);
            if (mProcessingThread != null) {
                try {
                    mProcessingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on stop.");
                }
                mProcessingThread = null;
            }
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /** Stops the camera and releases the detector. */
    public void release() {
        synchronized (mCameraLock) {
            // The lock is reentrant, so stop can take it again here; the detector is released only
            // after stop has joined the processing thread.
            stop();
            mDetector.release();
        }
    }

    /** Zooms in for a pinch-out (scale > 1) and out for a pinch-in. */
    public void doZoom(float scale) {
        synchronized (mCameraLock) {
            if (mCamera == null) return;
            Camera.Parameters parameters = mCamera.getParameters();
            if (!parameters.isZoomSupported()) return;
            int maxZoom = parameters.getMaxZoom();
            // A pinch-out adds a tenth of the maximum per unit of scale, and a pinch-in scales the
            // current zoom. With max 30 and zoom 10, scale 1.5 gives 10 + 4.5 = 14.5, rounded to
            // 15, and scale 0.5 gives 5; the result is clamped to 0 through max.
            int zoom = scale > 1 ? Math.round(parameters.getZoom() + scale * maxZoom / 10f) : Math.round(parameters.getZoom() * scale);
            parameters.setZoom(Math.max(0, Math.min(zoom, maxZoom)));
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Focuses and meters on a rectangle of the preview view (view pixels), starting an auto-focus
     * run when asked.
     */
    public void setFocusArea(Rect viewArea, int viewWidth, int viewHeight, boolean autoFocus) {
        synchronized (mCameraLock) {
            // A zero view size would scale the matrix to nothing and leave it without an inverse.
            if (mCamera == null || viewWidth == 0 || viewHeight == 0) return;
            // camera areas run from -1000 to 1000, before display rotation and front mirroring
            Matrix matrix = new Matrix();
            // Builds the camera-area-to-view mapping (mirror for the front camera, turn by the
            // display angle, scale 2000 units to the view, move the origin to the centre) and
            // inverts it. For a back camera at display angle 0 and a 1000×2000 view, view point
            // (500, 1000) maps to (0, 0) and the corner (0, 0) to (-1000, -1000).
            matrix.setScale(mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
            matrix.postRotate(mDisplayAngle);
            matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
            matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
            matrix.invert(matrix);
            RectF rect = new RectF(viewArea);
            matrix.mapRect(rect);
            // Edges past the frame are cut to -1000..1000, so a rectangle wholly outside collapses
            // to an empty area and is skipped.
            Rect area = new Rect(clamp(rect.left), clamp(rect.top), clamp(rect.right), clamp(rect.bottom));
            if (area.isEmpty()) return;

            try {
                Camera.Parameters parameters = mCamera.getParameters();
                // 1000 is the highest weight an area may have; the same single area serves both
                // focus and metering.
                List<Camera.Area> areas = Collections.singletonList(new Camera.Area(area, 1000));
                // Each kind of area is set only when the device reports it can take at least one.
                if (parameters.getMaxNumFocusAreas() > 0) parameters.setFocusAreas(areas);
                if (parameters.getMaxNumMeteringAreas() > 0) parameters.setMeteringAreas(areas);
                mCamera.setParameters(parameters);
                if (autoFocus) mCamera.autoFocus(null);
            } catch (RuntimeException e) {
                Log.e(TAG, "Could not set the focus area", e);
            }
        }
    }

    /**
     * Rounds to the nearest int inside the camera area range -1000..1000.
     */
    private static int clamp(float value) {
        return Math.round(Math.max(-1000, Math.min(1000, value)));
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes == null) return null;
        for (Camera.Size size : sizes) {
            // Closeness is the sum of the width and height differences: for a 1024×768 request,
            // 1280×720 scores 256 + 48 = 304 and beats 800×600 at 224 + 168 = 392. On a tie the
            // earlier size stays, and an empty list gives null.
            int diff = Math.abs(size.width - mRequestedWidth) + Math.abs(size.height - mRequestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        // Fps ranges are in thousandths of a frame per second, so 30 fps is 30000; [15000, 30000]
        // scores 15000 and [30000, 30000] scores 0.
        int target = (int) (mRequestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges == null) return null;
        for (int[] range : ranges) {
            int diff = Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Passes the newest preview frame to the detector; a frame that arrives while the previous one
     * is still waiting replaces it (its buffer goes back to the camera).
     */
    private class FrameProcessor implements Runnable {
        /**
         * Guards the pending frame and the active flag, which setNextFrame's caller and the
         * processing thread share.
         */
        private final Object mLock = new Object();
        private boolean mActive;
        private byte[] mPendingData;
        private Camera mPendingCamera;
        private int mFrameId;

        void setActive(boolean active) {
            synchronized (mLock) {
                mActive = active;
                // Dropping any pending frame on start and on stop means a new run never sees a
                // frame from before it.
                mPendingData = null;
                mLock.notifyAll();
            }
        }

        void setNextFrame(byte[] data, Camera camera) {
            synchronized (mLock) {
                // The frame still waiting is replaced, so its buffer goes back to the camera at
                // once instead of being lost.
                if (mPendingData != null) camera.addCallbackBuffer(mPendingData);
                mPendingData = data;
                mPendingCamera = camera;
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Camera camera;
                synchronized (mLock) {
                    // The loop sleeps until a frame arrives or setActive(false) wakes it; an
                    // interrupt ends the thread.
                    while (mActive && mPendingData == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // Inactive wins over a pending frame, so stop never waits for one more
                    // detection.
                    if (!mActive) return;
                    data = mPendingData;
                    camera = mPendingCamera;
                    // The pending slot is cleared under the lock, so setNextFrame cannot hand this
                    // buffer back while the detector still reads it.
                    mPendingData = null;
                }

                try {
                    // Each frame gets the next id and the current uptime; a detector exception is
                    // logged and the loop moves on to the next frame.
                    mDetector.receiveFrame(new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), mPreviewSize.width, mPreviewSize.height, ImageFormat.NV21)
                            .setId(mFrameId++)
                            .setTimestampMillis(SystemClock.elapsedRealtime())
                            .setRotation(mRotation)
                            .build());
                } catch (Exception e) {
                    Log.e(TAG, "Exception thrown from the detector", e);
                } finally {
                    // stop() joins this thread before releasing the camera
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }
}
