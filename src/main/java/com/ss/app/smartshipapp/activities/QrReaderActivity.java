/*
 * Scans QR codes with the camera and sends each decoded value to a server check that decides where
 * the user goes next. onCreate builds a barcode detector whose tracker factory reports each
 * detected code to onReceivedBarcode. startCameraSource rebuilds the camera from the current
 * facing, focus and flash fields, and is called on resume, after the camera permission is granted,
 * and whenever one of those settings changes. getOrderDetail runs on the UI thread and lets only
 * one check run at a time. Its result finishes the screen, opens an order detail, opens the value
 * as a link, or shows an error and copies the value to the clipboard.
 */
package com.ss.app.smartshipapp.activities;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.custom.CameraSource;
import com.ss.app.smartshipapp.custom.CameraSourcePreview;
import com.ss.app.smartshipapp.custom.DrawingView;
import com.ss.app.smartshipapp.custom.GraphicOverlay;
import com.ss.app.smartshipapp.custom.barcode.BarcodeGraphic;
import com.ss.app.smartshipapp.custom.barcode.BarcodeTrackerFactory;
import com.ss.app.smartshipapp.custom.barcode.ReceiveBarcodeHandler;
import com.ss.app.smartshipapp.messages.CheckQrResponse;
import com.ss.app.smartshipapp.requests.CheckQrRequest;
import com.ss.app.smartshipapp.utils.AsyncCallerTask;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.Utility;

import java.io.IOException;

public class QrReaderActivity extends BaseActivity implements ReceiveBarcodeHandler, View.OnClickListener {

    private static final String TAG = "Barcode-reader";
    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 99;
    /**
     * Static, so the chosen camera keeps its value across new instances of this activity in the
     * same process; the switch button flips it between the back and front constants.
     */
    private static int mCameraFacing;//0 back, 1 front
    private Context mContext;
    /**
     * Passed to the tracker factory, which draws detected barcodes on it, and to the preview each
     * time the camera starts.
     */
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private RadioGroup mToggleButton;
    private ImageButton mFlashBtn;
    /**
     * Defaults to continuous-picture focus and is replaced in onCreate by the stored preference
     * and later by the radio group; it is read only when a camera source is built.
     */
    private String mMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
    /**
     * Set from the preview layout's pivot in setFocus and passed to the preview as the centre of
     * the focus frame.
     */
    private int mX;
    private int mY;
    /**
     * Read only when startCameraSource builds a new source, so toggling it alone does not change a
     * running camera.
     */
    private boolean mIsTurnOnFlash = false;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Zero when the intent carries no "OrderId" extra; a positive value means the scanned code is
     * being assigned to that order, which changes the header and makes a successful check finish
     * this screen.
     */
    private long mOrderId;
    /**
     * Asset name of the beep sound; while null, playBeep falls back to "beep.mp3".
     */
    private String beepSoundFile;
    /**
     * True while a check request is running; getOrderDetail ignores scans until onPostExecute
     * clears it.
     */
    private boolean mIsChecking;
    /**
     * Shared by every camera source that startCameraSource builds.
     */
    private BarcodeDetector mBarcodeDetector;

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_qr_reader);

        setTextCenter(getString(R.string.quet_qr_code));
        mContext = this;
        mIsChecking = false;

        mPreview = findViewById(R.id.preview);

        // The default of 0 stands for "no order", so the header keeps the plain scan title.
        mOrderId = getIntent().getLongExtra("OrderId", 0);
        if (mOrderId > 0)
            this.setTextCenter(String.format(getString(R.string.assign_qr_to_order_header), mOrderId));

        mToggleButton = findViewById(R.id.toggle_button);

        String focusMode = PreferenceDb.getFocusMode(mContext);
        // An empty stored value keeps the continuous-picture default.
        if (!focusMode.isEmpty()) {
            mMode = focusMode;
        }

        // Any stored mode other than continuous picture selects the macro button.
        if (mMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            mToggleButton.check(R.id.autoFocus);
        } else {
            mToggleButton.check(R.id.mascroFocus);
        }

        // The focus mode is only handed to the camera builder, so a change is stored and the
        // camera is stopped and rebuilt to apply it.
        mToggleButton.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.autoFocus:
                        mMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                        break;

                    case R.id.mascroFocus:
                        mMode = Camera.Parameters.FOCUS_MODE_MACRO;
                        break;
                }
                PreferenceDb.setFocusMode(mContext, mMode);

                mPreview.stop();
                startCameraSource();

                // Redraws the focus frame for the new mode once the delayed task in setFocus runs.
                setFocus();
            }
        });

        mGraphicOverlay = findViewById(R.id.overlay);

        this.scaleGestureDetector = new ScaleGestureDetector(QrReaderActivity.this, new ScaleListener());

        findViewById(R.id.flashBtn).setOnClickListener(this);
        findViewById(R.id.switchCameraBtn).setOnClickListener(this);

        mBarcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();
        // On failure no processor is attached and the method returns early, but onResume still
        // builds a camera source around this detector.
        if (!mBarcodeDetector.isOperational()) {
            Toast.makeText(getApplicationContext(), "Could not set up the detector!", Toast.LENGTH_SHORT).show();
            return;
        }

        // The factory receives this activity as its ReceiveBarcodeHandler, which routes each
        // detected code to onReceivedBarcode.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this);
        mBarcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());
    }

    /**
     * Builds the camera source with the current facing, focus and flash settings and starts the
     * preview, asking for the camera permission first if it has not been granted.
     */
    private void startCameraSource() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Height goes in the first argument and width in the second, so a 1080×1920 portrait
        // screen requests a 1920×1080 preview.
        CameraSource.Builder builder = new CameraSource.Builder(this, mBarcodeDetector)
                .setFacing(mCameraFacing)
                .setRequestedPreviewSize(metrics.heightPixels, metrics.widthPixels)
                .setFocusMode(mMode).setRequestedFps(15.0f);

        if (mIsTurnOnFlash) {
            builder.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }

        // The source is built before the permission check, so a source built while the permission
        // is missing is never started; the permission callback calls this method again and builds
        // a new one.
        mCameraSource = builder.build();

        // Make sure that the user has consented to the necessary permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
            return;
        }

        try {
            // If starting fails, the source is released and set to null so that onDestroy does not
            // release it a second time.
            mPreview.start(mCameraSource, mGraphicOverlay);
        } catch (IOException e) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Waiting for window focus means the layout has been measured before setFocus reads the
        // view's pivot.
        if (hasFocus) {
            setFocus();
        }
    }

    private void setFocus() {
        // Runs one second later on this thread's looper. The pivot defaults to the view's centre,
        // so a 1080-pixel-wide preview gives mX = 540, and the frame size is a quarter of the
        // screen width, 1080 / 4 = 270.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics metrics = new DisplayMetrics();
                QrReaderActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                View mPreviewLayout = findViewById(R.id.previewLo);
                DrawingView mFrameView = findViewById(R.id.frameView);

                mX = (int) mPreviewLayout.getPivotX();
                mY = (int) mPreviewLayout.getPivotY();

                mPreview.setmFrameView(mFrameView, mX, mY, metrics.widthPixels/4, mMode);
            }
        }, 1000);
    }

    /**
     * Creates a new player for each beep, so overlapping scans play separate sounds and do not cut
     * each other off.
     */
    public void playBeep() {
        MediaPlayer mp = new MediaPlayer();

        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }

            AssetFileDescriptor afd;
            if (beepSoundFile != null) {
                afd = this.getAssets().openFd(beepSoundFile);
            } else {
                afd = this.getAssets().openFd("beep.mp3");
            }

            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has been given its file descriptor,
            // offset and length.
            afd.close();
            mp.prepare();
            mp.setVolume(1.0f, 1.0f);
            // Each beep has its own player, released once the sound has played.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause stops the preview, so each resume builds and starts a new camera source.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mPreview.stop();
    }

    /**
     * Releases the resources associated with the camera source.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the preview failed to start in startCameraSource.
        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }

    /**
     * Callback for the result from requesting permissions. Starts the camera source once the
     * camera permission has been granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Results for other request codes are passed to the base class unchanged.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // If the permission is denied nothing is done, so the preview stays empty until the next
        // resume asks again.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            startCameraSource();
            return;
        }
    }

    /**
     * Called when a barcode is detected; checks its value on the UI thread.
     */
    @Override
    public void onReceivedBarcode(Barcode barcode) {
        // Called from the detector's processing thread; the value is handed to the UI thread so
        // that mIsChecking is only read and written there.
        final String qrCode = barcode.rawValue;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getOrderDetail(qrCode);
            }
        });
    }

    @Override
    public void onRemovedBarcode() {

    }

    /**
     * Zoom is applied once per pinch, when it ends. onScale returns false, so the detector keeps
     * accumulating the span and the final factor covers the whole gesture; fingers moving from 200
     * to 400 pixels apart give a factor of about 2.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mCameraSource.doZoom(detector.getScaleFactor());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the pinch detector first, and reach the base class only when the detector
        // does not consume them.
        return scaleGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.flashBtn:
                // the front camera has no flash
                if(mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Utility.showToastMess(getString(R.string.no_support_flash));
                    return;
                }

                mIsTurnOnFlash = !mIsTurnOnFlash;
                ImageButton flashBtn = findViewById(R.id.flashBtn);
                flashBtn.setImageResource(mIsTurnOnFlash ? R.drawable.ic_flash_on:R.drawable.ic_flash_off);

                // The new flash state only takes effect because the camera is stopped and rebuilt
                // here.
                mPreview.stop();
                startCameraSource();
                break;
            case R.id.switchCameraBtn:
                mCameraFacing = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                mPreview.stop();
                startCameraSource();
                break;
            default:
                break;
        }
    }

    private void getOrderDetail(final String qrCode) {

        // Scans that arrive while a check is running are dropped, with no vibration or beep.
        if (!mIsChecking) {
            Vibrator vibe = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibe.vibrate(500);
            playBeep();
            AsyncCallerTask task = new AsyncCallerTask(this, true) {

                @Override
                protected Object doInBackground(Object[] params) {
                    HttpRequest httpRequest = new HttpRequest();
                    CheckQrRequest request = new CheckQrRequest();
                    request.setQrCode(qrCode);
                    // mOrderId is 0 when no order was passed in, so the server gets the bare code.
                    request.setOrderId(mOrderId);

                    String url = "https://courier.example/api/TrustShipper/CheckQrCode";
                    return httpRequest.PostObject(url, request, CheckQrResponse.class, QrReaderActivity.this);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(Object res) {
                    super.onPostExecute(res);

                    final CheckQrResponse result = (CheckQrResponse) res;
                    // Cleared before the result is handled, so the next detected code can start a
                    // new check.
                    mIsChecking = false;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null response, for example when the request failed, is treated as
                            // a failed check.
                            if (result != null && result.isSuccess()) {
                                // When assigning to an order, finishing returns to the calling
                                // screen; otherwise the order id from the server's response opens
                                // the detail screen.
                                if (mOrderId > 0) {
                                    finish();
                                } else {
                                    Intent detailScreen = new Intent(mContext, OrderDetailShipperActivity.class);
                                    detailScreen.putExtra("OrderId", (long) result.getData().getOrderId());
                                    startActivity(detailScreen);
                                }
                            } else {
                                // A value that fails the check but parses as a URL is opened with
                                // ACTION_VIEW instead of showing an error.
                                if (URLUtil.isValidUrl(qrCode)) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qrCode));
                                    startActivity(intent);
                                } else {
                                    // A null response gives an empty message, so the dialog shows
                                    // only the code.
                                    String message = result != null ? result.getMessage() : "";
                                    Utility.showErrorDialog(String.format(getString(R.string.noti_qr_error), qrCode, message), getString(R.string.error_occus));
                                }

                                //add clipboard
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(getString(R.string.qr_content), qrCode);
                                clipboard.setPrimaryClip(clip);

                                android.widget.Toast.makeText(mContext, R.string.da_lu_bo_nho, android.widget.Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

            };
            task.execute();
            // Set after execute, but both this method and onPostExecute run on the UI thread, so
            // no scan can slip in between.
            mIsChecking = true;
        }
    }
}
