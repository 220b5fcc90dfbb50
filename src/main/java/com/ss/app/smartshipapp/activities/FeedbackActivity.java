/*
 * Collects a name and a feedback text, optionally with one attached picture, and posts them to a
 * server. The add-image button offers a choice between picking a gallery picture and taking a new
 * photo. onActivityResult loads the result into mBitmap and swaps the add button for the preview
 * frame. On send, onClick uses the plain JSON request when mBitmap is null and the multipart
 * request otherwise. Both paths check that the name is 1 to 200 characters and the text is 1 to
 * 2000 characters, and they clear the form on success.
 */
package com.ss.app.smartshipapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    EditText mName;
    EditText mFeedback;
    private ImageView mImageUpload;
    /**
     * Source of the attached picture. The camera branch sets it before launching. The gallery
     * branch nulls it so that onActivityResult takes the URI from the result intent instead.
     */
    private Uri mImageUri;
    /**
     * Non-null exactly when a picture has been loaded. onClick uses it to choose between the plain
     * and the multipart send.
     */
    private Bitmap mBitmap;
    private Button mButtonAddImage;
    /**
     * Preview container, shown only while a picture is attached; the add button is shown in its
     * place otherwise.
     */
    private FrameLayout mFrameImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_feedback);

        setTextCenter(getString( R.string.feed_back_app));

        mName = (EditText) findViewById(R.id.nameE);
        mFeedback = (EditText) findViewById(R.id.feedbackE);
        mImageUpload = (ImageView) findViewById(R.id.imageUpload);
        mButtonAddImage = (Button) findViewById(R.id.buttonAddImage);
        mButtonAddImage.setOnClickListener(this);
        mFrameImage = (FrameLayout) findViewById(R.id.frameImage);
        // No picture is attached yet, so the preview starts hidden and the add button stays
        // visible.
        mFrameImage.setVisibility(View.GONE);
        findViewById(R.id.buttonRemoveImage).setOnClickListener(this);
        findViewById(R.id.send_feedback_btn).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.send_feedback_btn:
                // An attached picture switches the request to the multipart endpoint; the text
                // fields are validated the same way in both methods.
                if (mBitmap == null)
                    sendFeedback();
                else
                    sendFeedBackWithImage();

                break;
            case R.id.buttonRemoveImage:
                // Clearing both fields, not only the preview, makes the next send take the plain
                // path and stops a stale camera URI from being reused.
                mBitmap = null;
                mImageUri = null;
                mImageUpload.setImageBitmap(null);
                mFrameImage.setVisibility(View.GONE);
                mButtonAddImage.setVisibility(View.VISIBLE);
                break;
            case R.id.buttonAddImage:
                final CharSequence[] items = {getString(R.string.from_lib_picture), getString(R.string.take_new_picture)};

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                        new android.view.ContextThemeWrapper(this, R.style.Base_Theme_AppCompat_Light_Dialog));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the first entry of items, the library choice; any other index
                        // is the camera.
                        if (which == 0) {
                            mImageUri = null;
                            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // Request codes are shared with CreateOrderActivity, and
                            // onActivityResult matches on those same constants.
                            startActivityForResult(pickPhoto, CreateOrderActivity.PICK_IMAGE_REQUEST);
                        } else {

                            // Without camera rights, the rights are requested with code 99 and the
                            // capture is not started in this tap.
                            if (Utility.lacksCameraRights(FeedbackActivity.this)) {
                                ActivityCompat.requestPermissions(FeedbackActivity.this,
                                        Utility.CAMERA_RIGHTS,
                                        99);
                                return;
                            }
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The URI returned here is kept so onActivityResult loads the photo
                            // from it rather than from the result intent.
                            mImageUri = Utility.cameraOutput(FeedbackActivity.this, takePictureIntent);
                            startActivityForResult(takePictureIntent, CreateOrderActivity.CAMERA_REQUEST);
                        }
                    }
                });
                builder.show();
        }
    }

    /**
     * Checks the name before the text, so with both empty only the name message is shown. For
     * example, a 201-character name fails the first check, while a 200-character name passes it.
     * Valid input is sent as a JSON object with Name and Feedback keys.
     */
    private void sendFeedback() {
        String name = mName.getText().toString();
        if (name != null && !name.isEmpty() && name.length() <= 200) {
            String content = mFeedback.getText().toString();
            if (content != null && !content.isEmpty() && content.length() <= 2000) {
                JSONObject json = new JSONObject();
                try {
                    json.put("Name", name);
                    json.put("Feedback", content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HttpRequest httpRequest = new HttpRequest();
                httpRequest.postDataWithAuthToken(this, false, "https://shipping.example/api/Account/SendFeedback", json, new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        // Fields are cleared only after the server answers with success, so a
                        // failed send keeps what the user typed.
                        mName.setText("");
                        mFeedback.setText("");
                        // showErrorDialog is also used for the success message, here with an empty
                        // second argument.
                        Utility.showErrorDialog(getString(R.string.received_feed_back), "");
                    }

                    @Override
                    public void onFailure(int statusCode, String strErrorMsg) {
                        Utility.showErrorDialog(strErrorMsg, getString(R.string.error_occus));
                    }
                });
            } else {
                Utility.showErrorDialog(getString(R.string.not_content_feedback), "");
            }
        } else {
            Utility.showErrorDialog(getString(R.string.noti_name_feedback), "");
        }
    }

    /**
     * Same validation as sendFeedback, but it builds a multipart body with a Data JSON part and an
     * Image part. The JSON also carries HasImage and AuthToken.
     */
    private void sendFeedBackWithImage() {
        String name = mName.getText().toString();
        if (name != null && !name.isEmpty() && name.length() <= 200) {
            String feedback = mFeedback.getText().toString();
            if (feedback != null && !feedback.isEmpty() && feedback.length() <= 2000) {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // Browser-compatible mode is the multipart layout used for both the file part and
                // the text part.
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                JSONObject json = new JSONObject();
                try {
                    json.put("Name", name);
                    json.put("Feedback", feedback);
                    json.put("HasImage", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    if (mBitmap != null) {
                        // Resolve the picked image's file path through the media provider
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        // Asks the media provider for the picture's file path through the DATA
                        // column. The cursor may be null, empty or lack the column, and each of
                        // those leaves filePathImage null.
                        Cursor cursor = getContentResolver().query(mImageUri, filePathColumn, null, null, null);
                        String filePathImage = null;

                        if (cursor != null) {
                            int indexCol = cursor.getColumnIndex(filePathColumn[0]);
                            // moveToFirst must succeed before reading, and only the first row is
                            // used.
                            if (indexCol >= 0 && cursor.moveToFirst()) filePathImage = cursor.getString(indexCol);
                            cursor.close();
                        }
                        // The part's file name is the last segment of the URI path; a path ending
                        // in "/media/42" gives "42".
                        String strURL = mImageUri.getPath();
                        String[] parts = strURL.split("/");
                        String fileName = parts[parts.length - 1];
                        if (filePathImage != null) {
                            // With a real file path, the original file is streamed as-is instead
                            // of the decoded bitmap.
                            builder.addBinaryBody("Image", new File(filePathImage),
                                    ContentType.APPLICATION_OCTET_STREAM, fileName);
                        } else {
                            // No file path (no cursor, row or column): the picture's shown bitmap is sent
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            // Re-encodes the in-memory bitmap as JPEG at quality 90; this is the
                            // image that was shown in the preview.
                            mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                            builder.addBinaryBody("Image", bytes.toByteArray(), ContentType.APPLICATION_OCTET_STREAM, fileName);
                        }
                    }

                } catch (OutOfMemoryError e) {

                    // On OutOfMemoryError the error is only logged and the request still goes out
                    // with the parts added so far, which may include no image.
                    e.printStackTrace();
                }
                try {
                    Log.d("Create Order", "create order: " + json.toString());
                    // The token is added after the log line above, so the logged JSON does not
                    // contain it.
                    json.put("AuthToken", CommonData.getInstance().getUser().getAuthToken());
                    // The whole JSON travels as one text part named Data, typed application/json.
                    builder.addTextBody("Data", json.toString(), ContentType.APPLICATION_JSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HttpRequest httpRequest = new HttpRequest();
                httpRequest.postDataWithMultiPartEntity(this, "https://shipping.example/api/Account/SendFeedbackImage", builder, new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        mName.setText("");
                        mFeedback.setText("");
                        // Success also drops the picture and restores the no-image layout, so the
                        // next send uses the plain path.
                        mBitmap = null;
                        mImageUri = null;
                        mImageUpload.setImageBitmap(null);
                        mFrameImage.setVisibility(View.GONE);
                        mButtonAddImage.setVisibility(View.VISIBLE);
                        Utility.showErrorDialog(getString(R.string.received_feed_back), "");
                    }

                    @Override
                    public void onFailure(int statusCode, String strErrorMsg) {
                        // The server's error text is passed as the first argument, with the
                        // generic error string as the second.
                        Utility.showErrorDialog(strErrorMsg, getString(R.string.error_occus));
                    }
                });
            } else {
                Utility.showErrorDialog(getString(R.string.not_content_feedback), "");
            }
        } else {
            Utility.showErrorDialog(getString(R.string.noti_name_feedback), "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick or capture is handled. On cancel, mBitmap and the preview stay
        // unchanged, though a camera URI set at launch remains in mImageUri.
        if ((requestCode == CreateOrderActivity.PICK_IMAGE_REQUEST || requestCode == CreateOrderActivity.CAMERA_REQUEST) && resultCode == Activity.RESULT_OK) {
            // Only the gallery branch leaves mImageUri null at this point, so only its result
            // takes the URI from the intent.
            if (mImageUri == null)
                mImageUri = data.getData();
            try {
                // Decodes the full picture into memory. If decoding throws a not-found error, an
                // IO error or OutOfMemoryError, it is logged and the preview and buttons stay as
                // they were.
                mBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
                mImageUpload.setImageBitmap(mBitmap);
                mButtonAddImage.setVisibility(View.GONE);
                mFrameImage.setVisibility(View.VISIBLE);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }
}
