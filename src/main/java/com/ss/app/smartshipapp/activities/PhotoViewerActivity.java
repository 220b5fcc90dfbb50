/*
 * Shows one remote picture in a zoomable PhotoView and lets the user save it as a PNG. onCreate
 * loads the URL from the "PictureUrl" extra through the shared image loader, and the loaded bitmap
 * is kept in mBitmap, which the save button reads. Until loading completes, mBitmap stays null and
 * the button does nothing. Save results are reported through showToast, which replaces any toast
 * still on screen.
 */
package com.ss.app.smartshipapp.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.utils.ImageSaver;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewerActivity extends BaseActivity {

    private PhotoView mImageView;
    /**
     * Set only by onLoadingComplete; while it is null there is nothing to save.
     */
    private Bitmap mBitmap;
    /**
     * Last toast shown, kept so the next message can cancel it instead of queueing behind it.
     */
    private Toast mCurrentToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        hideActionBar(true);
        mImageView = (PhotoView)findViewById(R.id.iv_photo);
        CommonData.getInstance().getImageLoader(this).loadImage(getIntent().getStringExtra("PictureUrl"), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            // A failed load leaves mBitmap null, so the save button stays inert without telling
            // the user.
            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                mBitmap = bitmap;
                mImageView.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        ImageButton btn = (ImageButton)findViewById(R.id.save_image_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mBitmap != null){
                    ImageSaver imageSaver = new ImageSaver(PhotoViewerActivity.this);
                    // When external storage is not writable the saver keeps its default location.
                    if(ImageSaver.isExternalStorageWritable()) {
                        imageSaver.setExternal(true);
                    }
                    Date date = new Date();
                    // Names are precise to the second, so two saves within the same second get the
                    // same file name.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");

                    String formattedDate = df.format(date);
                    Log.d("DEBUG", formattedDate);
                    imageSaver.setFileName(String.format("%s.png", formattedDate));
                    // The boolean returned by save picks the success or error string.
                    showToast(imageSaver.save(mBitmap) ? getString(R.string.save_image_success) : getString(R.string.save_image_error));
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cancelling the previous toast first means rapid taps show only the latest result.
     */
    private void showToast(CharSequence message) {
        if (mCurrentToast != null) {
            mCurrentToast.cancel();
        }
        mCurrentToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mCurrentToast.show();
    }
}
