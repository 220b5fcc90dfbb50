/*
 * Lets the signed-in user edit profile fields, change the avatar, upload extra pictures, and
 * verify or link email, phone and Facebook. onCreate registers the Facebook callback, fills the
 * fields from the shared User held by CommonData, and fetches the picture list into an asymmetric
 * grid. Picker, camera and Account Kit results come back through onActivityResult, which routes
 * them by request code and hands any other code to the Facebook callback manager. A chosen avatar
 * is only stored as a path and is sent when submit posts the multipart profile. Gallery or camera
 * pictures are uploaded at once, each with its own preview view. Verification and linking run as
 * AsyncCallerTask or HttpRequest calls whose success handlers update the shared User and hide or
 * relabel the matching buttons.
 */
package com.ss.app.smartshipapp.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.SkinManager;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.ss.app.smartshipapp.Assymetric.AsymmetricRecyclerView;
import com.ss.app.smartshipapp.Assymetric.AsymmetricRecyclerViewAdapter;
import com.ss.app.smartshipapp.Assymetric.SpacesItemDecoration;
import com.ss.app.smartshipapp.Assymetric.Utils;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.GridImageListAdapter;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.custom.RoundedImageView;
import com.ss.app.smartshipapp.messages.LinkFaceResponse;
import com.ss.app.smartshipapp.model.ItemImage;
import com.ss.app.smartshipapp.model.UserImage;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.MessageBase;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.requests.LinkFacebookRequest;
import com.ss.app.smartshipapp.requests.RequestNewVerificationCode;
import com.ss.app.smartshipapp.requests.VerifyRequest;
import com.ss.app.smartshipapp.utils.AsyncCallerTask;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PathUtil;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;
import com.ss.app.smartshipapp.viewModels.UserPictureViewModel;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The submit button and the avatar frame register this activity as their click listener, so both
 * land in the onClick override below, which calls BaseActivity's onClick first.
 */
public class EditProfileActivity extends BaseActivity {
    private RoundedImageView mRoundedAvatar;
    private Context mContext;
    private Button mButtonLogout;
    /**
     * The first two request codes serve the single avatar pick, the next two the multi-picture
     * upload; the values are distinct so onActivityResult can tell which flow a result belongs to.
     */
    private int PICK_IMAGE_REQUEST = 99;
    private int CAMERA_REQUEST = 98;
    private int PICK_IMAGE_REQUEST_IMAGE = 100;
    private int CAMERA_REQUEST_IMAGE = 101;
    private AsymmetricRecyclerView mRecyclerView;
    private GridImageListAdapter mRecyclerAdapter;
    private ArrayList<ItemImage> mItems;
    /**
     * Latest picture list from the server, replaced by getUserPicture, or by the first upload when
     * no grid adapter exists yet.
     */
    private UserImage[] mPictures;
    /**
     * File system path of the chosen avatar, resolved through MediaStore; it stays null until an
     * avatar is picked, and submit attaches a file part only when it is set.
     */
    private String mImagePath;
    private LinearLayout mImageLo;
    /**
     * Created lazily and cleared on each picture result, so it only holds the URIs of the latest
     * pick or capture.
     */
    private ArrayList<Uri> mImageUri;
    /**
     * Set just before a camera intent is launched; onActivityResult reads the captured picture's
     * URI from this field, not from the returned intent.
     */
    private Uri mCameraUri;
    /**
     * Read from the launching intent (false when the extra is absent); after a successful submit
     * it decides whether MainActivity is opened as the activity finishes.
     */
    private boolean isRegistered;
    private Button mAddImageBtn;
    private EditText tvEmail, tvWAddress, tvDisplayName, tvPhone, tvDesc, mFacebook, mShortDesc;
    private ImageView mEditIcon;
    /**
     * Request code for the Account Kit phone login; its result carries the token that is sent for
     * phone verification.
     */
    public static int APP_REQUEST_CODE = 103;
    private Button mEmailBtn, mPhoneBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        mContext = this;
        mItems = new ArrayList<>();
        // callbackManager is created here and must exist before any result reaches the last branch
        // of onActivityResult, which hands it every unmatched request code, including Facebook
        // login results.
        initFacebookLogin();
        isRegistered = getIntent().getBooleanExtra("IsRegistered", false);
        setTextCenter(getString(R.string.header_update_profile));
        initViews();
        // Account Kit is initialized with an empty callback; it is needed by the phone
        // verification button, which launches AccountKitActivity.
        AccountKit.initialize(this.getApplicationContext(), new AccountKit.InitializeCallback() {
            @Override
            public void onInitialized() {
            }
        });
        // Fills the picture grid asynchronously; when the server has no pictures the grid adapter
        // stays null, which uploadPicture checks for.
        getUserPicture();
    }

    /**
     * Finds the views and attaches their listeners, then calls updateInfo last, because updateInfo
     * writes to fields such as tvWAddress that are only looked up further down.
     */
    private void initViews() {
        ((Button) findViewById(R.id.btnSubmit)).setOnClickListener(this);
        mRecyclerView = (AsymmetricRecyclerView) findViewById(R.id.recyclerView);
        tvDisplayName = (EditText) findViewById(R.id.edittext_name);
        tvEmail = (EditText) findViewById(R.id.edittext_email);
        tvPhone = (EditText) findViewById(R.id.edittext_phone);
        ((FrameLayout) findViewById(R.id.frameEditAvatar)).setOnClickListener(this);
        tvDesc = (EditText) findViewById(R.id.edittext_desc);
        mEditIcon = (ImageView) findViewById(R.id.editIcon);
        mFacebook = (EditText) findViewById(R.id.edittext_face);
        mShortDesc = (EditText) findViewById(R.id.edittext_shortDesc);
        mEmailBtn = (Button) findViewById(R.id.verifyEmailbtn);
        mPhoneBtn = (Button) findViewById(R.id.verifyPhonebtn);

        // Each time the Facebook field gains focus, a web-view-only login asking for publish
        // permission starts; its outcome goes through callbackManager to the callback registered
        // in initFacebookLogin.
        mFacebook.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
                    LoginManager.getInstance().logInWithPublishPermissions(EditProfileActivity.this, Arrays.asList ("publish_actions"));
                }
            }
        });

        mEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The user is read at click time, so the button reflects the verified and linked
                // flags as they are now, including changes made by requestToVerifyCode.
                final User user = CommonData.getInstance().getUser();
                if(user == null){
                    return;
                }
                // Unverified email opens the code popup as type 1; a verified but unlinked email
                // asks for confirmation and then posts LinkToEmail; a verified and linked email
                // does nothing here.
                if(!user.isVerifiedEmail()){
                    showPopupVerification((byte)1);
                }else if(!user.isLinkedEmail()){
                    Utility.showMessageConfirm(mContext, 0, mContext.getString(R.string.connect_email_alert), 0, 0, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HttpRequest httpRequest = new HttpRequest();
                            // A JSONException from put is only printed, and the request is still
                            // posted with whatever the params hold.
                            JSONObject params = new JSONObject();
                            try {
                                params.put("Email", user.getEmail());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            httpRequest.postDataWithAuthToken(EditProfileActivity.this, false, "https://api.service.example/api/Account/LinkToEmail", params, new ResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, JSONObject response) {
                                    // A successful link only hides the button; the failure path
                                    // shows the server's response text in a dialog.
                                    mEmailBtn.setVisibility(View.GONE);
                                }

                                @Override
                                public void onFailure(int statusCode, String responseString) {
                                    Utility.showErrorDialog(responseString, getString(R.string.thong_bao));
                                }
                            });
                        }
                    });
                }
            }
        });

        mPhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number typed in the field seeds the Account Kit screen; an empty field
                // returns without launching it.
                String phone = tvPhone.getText().toString();
                if(phone == null || phone.isEmpty()) return;
                final Intent intent = new Intent(EditProfileActivity.this, AccountKitActivity.class);
                // Phone login with a TOKEN response, so the result holds an access token that
                // onActivityResult sends to the Verify endpoint instead of a typed code.
                AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                        new AccountKitConfiguration.AccountKitConfigurationBuilder(
                                LoginType.PHONE,
                                AccountKitActivity.ResponseType.TOKEN);
                final SkinManager skinManager =
                        new SkinManager(
                                SkinManager.Skin.CONTEMPORARY,
                                ContextCompat.getColor(mContext, R.color.orange_color),
                                R.drawable.intro_status,
                                SkinManager.Tint.BLACK,
                                0.6);
                configurationBuilder.setUIManager(skinManager);
                // The same country code is used as the default and as the prefix of the prefilled
                // number.
                configurationBuilder.setDefaultCountryCode("+84");
                configurationBuilder.setInitialPhoneNumber(new PhoneNumber("+84", phone, null));
                intent.putExtra(
                        AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                        configurationBuilder.build());
                // The result comes back in the APP_REQUEST_CODE branch of onActivityResult.
                startActivityForResult(intent, APP_REQUEST_CODE);
            }
        });

        tvWAddress = (EditText) findViewById(R.id.edittext_wokingaddress);
        mRoundedAvatar = (RoundedImageView) findViewById(R.id.roundedAvatar);
        mAddImageBtn = (Button) findViewById(R.id.buttonAddImage);
        mImageLo = (LinearLayout) findViewById(R.id.listImageLo);
        mAddImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 picks from the gallery and index 1 takes a new photo; the click handler
                // below relies on that order.
                final CharSequence[] items = {getString(R.string.from_lib_picture), getString(R.string.take_new_picture)};
                final AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Base_Theme_AppCompat_Light_Dialog));
                dialog.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Without read permission it asks for it (request code 102) and
                            // returns, so the picker does not open and the user has to choose
                            // again after granting.
                            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // Allows several pictures in one pick; onActivityResult reads them
                            // from the ClipData when more than one is returned.
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            startActivityForResult(intent, PICK_IMAGE_REQUEST_IMAGE);
                        } else {
                            if (Utility.lacksCameraRights(mContext)) {
                                ActivityCompat.requestPermissions((Activity) mContext, Utility.CAMERA_RIGHTS, 102);
                                return;
                            }
                            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                            // cameraOutput prepares the output for the capture intent and returns
                            // its URI, which is kept so the result branch can upload it.
                            mCameraUri = Utility.cameraOutput(mContext, intent);
                            startActivityForResult(intent, CAMERA_REQUEST_IMAGE);
                        }
                    }
                });
                dialog.show();
            }
        });
        updateInfo();
    }

    /**
     * Copies the shared User into the fields and sets the button states; it is called from
     * initViews and again after every submit response, success or failure.
     */
    private void updateInfo() {
        // With no shared user the fields keep their layout defaults and every button stays
        // visible.
        User user = CommonData.getInstance().getUser();
        if (user == null) {
            return;
        }
        tvEmail.setText(user.getEmail());
        tvDisplayName.setText(user.getDisplayName());
        tvWAddress.setText(user.getWorkingAddress());
        tvPhone.setText(user.getPhone());
        tvDesc.setText(user.getDescription());
        mFacebook.setText(user.getFaceName());
        mShortDesc.setText(user.getShortDesc());
        mEditIcon.setImageResource(R.drawable.edit_avatar);
        // Email button rules: an empty email hides it, a verified and linked email hides it, a
        // verified but unlinked email relabels it as connect, and an unverified email keeps the
        // verify label.
        if (user.getEmail() == null || user.getEmail().isEmpty()) {
            mEmailBtn.setVisibility(View.GONE);
        }
        if(user.isVerifiedEmail()){
            if(user.isLinkedEmail()){
                mEmailBtn.setVisibility(View.GONE);
            }else{
                mEmailBtn.setText(R.string.connect_email);
            }
        }
        if(user.isVerifiedPhone()){
            mPhoneBtn.setVisibility(View.GONE);
        }
        // A linked Facebook account makes the field read-only, so it can no longer be edited.
        if(user.isLinkedFacebook()){
            mFacebook.setEnabled(false);
        }
        CommonData.getInstance().getImageLoader(mContext).displayImage(user.getPictureUrl(), mRoundedAvatar);
    }

    /**
     * Asks the server for the user's picture list and, when it has entries, builds the grid
     * adapter and attaches it to the recycler view.
     */
    private void getUserPicture() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("UserId", String.valueOf(0)));
        HttpRequest request = new HttpRequest();
        // A failed request is ignored, leaving the grid empty and mRecyclerAdapter null.
        request.getDataWithAuthTokenSync(mContext, "https://api.service.example/api/Account/GetUserPicture/", params, new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, String responseString) {

            }

            @Override
            public void onSuccess(int statusCode, JSONObject object) {
                UserPictureViewModel vm = new Gson().fromJson(object.toString(), UserPictureViewModel.class);
                mPictures = vm.getPictures();
                // All picture URLs go into listFile, while setData puts at most five items in the
                // grid; for 8 pictures listFile has 8 URLs, mItems has 5, the column count is 5,
                // and the adapter gets (mItems, 5, 8, listFile).
                ArrayList<String> listFile = new ArrayList<>();
                for (int i = 0; i < mPictures.length; i++) {
                    listFile.add(mPictures[i].getUrl());
                }
                int columnCount = 0;
                if (mPictures.length > 0) {
                    columnCount = setData(mPictures);
                    mRecyclerView.isAllowReordering();
                    mRecyclerAdapter = new GridImageListAdapter(mItems, 5, mPictures.length, listFile);
                    mRecyclerView.setRequestedColumnCount(columnCount);
                    mRecyclerView.setRequestedHorizontalSpacing(Utils.dpToPx(mContext, 3));
                    mRecyclerView.addItemDecoration(new SpacesItemDecoration(3));
                    // The asymmetric adapter wraps the grid adapter, and that wrapper is what the
                    // recycler view displays.
                    AsymmetricRecyclerViewAdapter adapter = new AsymmetricRecyclerViewAdapter<>(mContext, mRecyclerView, mRecyclerAdapter);
                    mRecyclerView.setAdapter(adapter);
                    // Posts a refresh 200 ms later through a Handler on the calling thread's
                    // looper instead of notifying at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRecyclerAdapter.notifyDataSetChanged();
                        }
                    }, 200L);
                }
            }
        });
    }

    /**
     * Fills mItems with the first min(length, 5) pictures, using 1-based ids and the URL for both
     * image fields, and returns that count for use as the column count; for 3 pictures it returns
     * 3, for 9 it returns 5.
     */
    private int setData(UserImage[] pictures) {
        // Cleared first so calling this again replaces the grid items rather than appending to
        // them.
        mItems.clear();
        int count;
        if (pictures.length <= 5) {
            count = pictures.length;
        } else {
            count = 5;
        }
        for (int i = 0; i < count; i++) {
            UserImage imageInfo = pictures[i];
            ItemImage item = new ItemImage(i + 1, imageInfo.getUrl(), imageInfo.getUrl());
            mItems.add(item);
        }
        return count;
    }

    private CallbackManager callbackManager;

    /**
     * Registers a callback with the LoginManager singleton; a successful login becomes the current
     * access token and its token string is passed to linkToFace, a cancel is ignored, and an error
     * shows a dialog.
     */
    private void initFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String authTokenFace = loginResult.getAccessToken().getToken();
                AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                linkToFace(authTokenFace);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                Utility.showErrorDialog(getString(R.string.can_not_connect_to_fb), getString(R.string.thong_bao));
            }
        });
    }

    /**
     * Posts the Facebook token to the LinkToFacebook endpoint off the UI thread and applies the
     * answer in onPostExecute.
     */
    private void linkToFace(final String faceAuth){
        AsyncCallerTask task = new AsyncCallerTask(this, false) {
            @Override
            protected Object doInBackground(Object[] params) {
                HttpRequest httpRequest = new HttpRequest();
                LinkFacebookRequest request = new LinkFacebookRequest();
                request.setFacebookToken(faceAuth);
                // PostObject maps the answer into LinkFaceResponse; the result handler below
                // treats a null return the same as a failed response.
                return httpRequest.PostObject("https://api.service.example/api/Account/LinkToFacebook", request, LinkFaceResponse.class, EditProfileActivity.this);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Object response) {
                super.onPostExecute(response);
                LinkFaceResponse resp = (LinkFaceResponse)response;
                // With no response at all a fixed already-linked message is shown; otherwise the
                // server's message is used.
                if(resp == null || !resp.isSuccess()){
                    Utility.showErrorDialog(resp != null ? resp.getMessage() : getString(R.string.existing_facebook_account_alert), getString(R.string.thong_bao));
                } else {
                    // On success the Facebook name is shown, the field is made read-only, and the
                    // name is stored in the shared User so later screens see it.
                    mFacebook.setText(resp.getData().getFaceName());
                    mFacebook.setEnabled(false);
                    CommonData.getInstance().getUser().setFaceName(resp.getData().getFaceName());
                }
            }

        };
        task.execute();
    }

    /**
     * Sends a verification to the Verify endpoint: codeType 1 updates the email flags and 2 the
     * phone flags. The popup passes a typed code with an empty access token; the Account Kit
     * branch passes an empty code, its token and a null dialog.
     */
    void requestToVerifyCode(final String code, final byte codeType, final String authorizeCode, final Dialog dialog){
        AsyncCallerTask task = new AsyncCallerTask(this, false) {
            @Override
            protected Object doInBackground(Object[] params) {
                HttpRequest httpRequest = new HttpRequest();
                VerifyRequest request = new VerifyRequest();
                request.setCodeType(codeType);
                request.setAccessToken(authorizeCode);
                request.setCode(code);
                return httpRequest.PostObject("https://api.service.example/api/Account/Verify", request, MessageBase.class, EditProfileActivity.this);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Object response) {
                MessageBase resp = (MessageBase)response;
                if(resp == null || !resp.isSuccess()){
                    // A null response falls back to a fixed message string; otherwise the server's
                    // message is shown.
                    Utility.showErrorDialog(resp != null ? resp.getMessage() : "Có lỗi. Vui lòng thử lại sau ít phút", getString(R.string.thong_bao));
                }else {
                    // For email, the shared user is marked verified, then the button is hidden if
                    // already linked or relabelled so the next tap takes the linking path in
                    // initViews.
                    if(codeType == 1){
                        CommonData.getInstance().getUser().setIsVerifiedEmail(true);
                        if(CommonData.getInstance().getUser().isLinkedEmail()){
                            mEmailBtn.setVisibility(View.GONE);
                        }else{
                            mEmailBtn.setText(getString(R.string.connect_email));
                        }
                    }
                    if(codeType == 2){
                        CommonData.getInstance().getUser().setIsVerifiedPhone(true);
                        // For phone, the trimmed field text is stored as the user's phone, since
                        // that is the number the Account Kit screen was seeded with.
                        CommonData.getInstance().getUser().setPhone(tvPhone.getText().toString().trim());
                        mPhoneBtn.setVisibility(View.GONE);
                    }
                    // Result code 77 is set with no intent data, unlike submit, which adds
                    // NeedReload.
                    EditProfileActivity.this.setResult(77);
                    // Any codeType other than 1 gets the phone success message.
                    Toast.makeText(mContext, codeType == 1 ? getString(R.string.verified_email_success) : getString(R.string.verified_phone_success), Toast.LENGTH_LONG).show();

                }
                // The dialog is dismissed whether verification succeeded or not; it is null when
                // called from the Account Kit result.
                if(dialog != null){
                    dialog.dismiss();
                }
                super.onPostExecute(response);
            }

        };
        task.execute();
    }
    /**
     * Shows a full-screen, transparent-backed code dialog for the given codeType: verify sends the
     * typed code, get-code asks the server to send a new one.
     */
    private void showPopupVerification(final byte codeType){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_verify_code);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final Button closeBtn = (Button)dialog.findViewById(R.id.buttonClose);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView verifyHeader = (TextView)dialog.findViewById(R.id.verifyheader);
        // Only types 1 and 2 set a header; any other value keeps the layout's text.
        if(codeType == 1){
            verifyHeader.setText(R.string.veriy_email_header);
        }
        if(codeType == 2){
            verifyHeader.setText(R.string.veriy_phone_header);
        }
        dialog.findViewById(R.id.btnVerify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String verifyCode = ((EditText)dialog.findViewById(R.id.textCode)).getText().toString();
                // An empty code is ignored, and the dialog stays open.
                if(verifyCode.isEmpty()) return;
                // The dialog is passed so requestToVerifyCode can close it once the server
                // answers.
                requestToVerifyCode(verifyCode, codeType,"", dialog);
            }
        });
        dialog.findViewById(R.id.btnGetCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requesting a code does not close the popup, so the user can type the code that
                // arrives into it.
                AsyncCallerTask task = new AsyncCallerTask(EditProfileActivity.this, false) {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        HttpRequest httpRequest = new HttpRequest();
                        RequestNewVerificationCode request = new RequestNewVerificationCode();
                        request.setCodeType(codeType);
                        return httpRequest.PostObject("https://api.service.example/api/Account/RequestVerificationCode", request, MessageBase.class, EditProfileActivity.this);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected void onPostExecute(Object response) {
                        MessageBase resp = (MessageBase) response;
                        if (resp == null || !resp.isSuccess()) {
                            Utility.showErrorDialog(resp != null ? resp.getMessage() : "Có lỗi. Vui lòng thử lại sau ít phút", getString(R.string.thong_bao));
                        } else {
                            // Success is also reported through showErrorDialog, with the code-sent
                            // text.
                            Utility.showErrorDialog(getString(R.string.verify_code_sent_alert), getString(R.string.thong_bao));
                        }
                        super.onPostExecute(response);
                    }
                };
                task.execute();
            }
        });
        dialog.show();
    }

    /**
     * Handles the avatar frame and the submit button after BaseActivity has handled the click.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.frameEditAvatar:
                // The avatar chooser uses the same two options as the add-picture button but
                // allows one picture only and uses the avatar request codes.
                final CharSequence[] items = {getString(R.string.from_lib_picture), getString(R.string.take_new_picture)};
                AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.Base_Theme_AppCompat_Light_Dialog));
                dialog.setTitle("");
                dialog.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 0) {
                            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // This permission request, with code 99, also asks for coarse
                                // location; the method returns, so the picker opens only on a
                                // later tap.
                                ActivityCompat.requestPermissions(EditProfileActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION}, 99);
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, PICK_IMAGE_REQUEST);
                        } else {
                            if (Utility.lacksCameraRights(mContext)) {
                                ActivityCompat.requestPermissions(EditProfileActivity.this, Utility.CAMERA_RIGHTS, 99);
                                return;
                            }
                            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                            mCameraUri = Utility.cameraOutput(mContext, intent);
                            startActivityForResult(intent, CAMERA_REQUEST);
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.btnSubmit:
                // The form values are written into the shared User before posting, so those edits
                // stay in it whatever the server answers.
                User updateUser = CommonData.getInstance().getUser();
                updateUser.setDisplayName(tvDisplayName.getText().toString());
                updateUser.setEmail(tvEmail.getText().toString());
                updateUser.setPhone(tvPhone.getText().toString());
                updateUser.setWorkingAddress(tvWAddress.getText().toString());
                updateUser.setDescription(tvDesc.getText().toString());
                updateUser.setShortDesc(mShortDesc.getText().toString());
                // Profile JSON built from the just-updated user; AuthToken is added to it below,
                // and it is sent as the Data text part.
                JSONObject data = CommonData.getInstance().getUser().getJsonProfilePost();
                final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                try {
                    // The avatar file is attached only when one was picked; its part name is the
                    // last path segment, so /storage/x/IMG_1.jpg is sent as IMG_1.jpg.
                    if (mImagePath != null) {
                        try {
                            String[] arr = mImagePath.split("/");
                            File f = new File(mImagePath);
                            String filename = arr[arr.length - 1];
                            builder.addBinaryBody("Image", f, ContentType.APPLICATION_OCTET_STREAM, filename);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                        // The old avatar URL is removed from the image loader's memory and disk
                        // caches, so the next display of that URL is loaded again rather than
                        // served from cache.
                        if (CommonData.getInstance().getUser().getPictureUrl() != null) {
                            MemoryCacheUtils.removeFromCache(CommonData.getInstance().getUser().getPictureUrl(), CommonData.getInstance().getImageLoader(mContext).getMemoryCache());
                            DiskCacheUtils.removeFromCache(CommonData.getInstance().getUser().getPictureUrl(), CommonData.getInstance().getImageLoader(mContext).getDiskCache());
                        }
                    }
                    // If put throws, the Data part is never added and the request still goes out
                    // without it.
                    data.put("AuthToken", CommonData.getInstance().getUser().getAuthToken());
                    builder.addTextBody("Data", data.toString(), ContentType.APPLICATION_JSON);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HttpRequest request = new HttpRequest();
                request.postDataWithMultiPartEntity(EditProfileActivity.this, "https://api.service.example/api/Account/ChangeProfileWithAvatar", builder, new ResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, String responseString) {
                        // On failure the fields are refilled from the shared User and the server's
                        // text is shown.
                        updateInfo();
                        Utility.showErrorDialog(responseString, getString(R.string.error_alert));
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject object) {
                        try {
                            // The returned NewProfile is merged into the shared User; a missing
                            // key only prints the exception, and the screen still refreshes and
                            // finishes.
                            User newUser = new Gson().fromJson(object.getJSONObject("NewProfile").toString(), User.class);
                            CommonData.getInstance().getUser().mergeNewProfile(newUser);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateInfo();
                        Intent output = new Intent();
                        // NeedReload with result code 77 tells the caller that the profile
                        // changed.
                        output.putExtra("NeedReload", true);
                        setResult(77, output);
                        // After registration the activity finishes and opens MainActivity;
                        // otherwise it only finishes and returns to the caller.
                        if (isRegistered) {
                            finish();
                            Intent intent = new Intent(mContext, MainActivity.class);
                            startActivity(intent);
                        } else {
                            finish();
                        }
                    }
                });
                break;
        }
    }


    /**
     * Uploads one picture and updates its preview view: the progress bar shows until the server
     * answers, and on success the preview is removed one second later.
     */
    private void uploadPicture(Uri uri, final View view) {
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarUpload);
        final Button removeButton = (Button) view.findViewById(R.id.removePictureBt);
        progressBar.setVisibility(View.VISIBLE);
        final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            String path = uri.getPath();
            String[] arr = path.split("/");

            // The file itself is found through the MediaStore DATA column of the URI.
            final String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null,
                    null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String filePath = cursor.getString(columnIndex);
            cursor.close();
            File file = new File(filePath);
            String filename = arr[arr.length - 1];
            builder.addBinaryBody("Image", file, ContentType.APPLICATION_OCTET_STREAM, filename);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            return;
        }
        // Unlike submit, the auth token here is a separate part taken from PreferenceDb rather
        // than a field inside a Data JSON.
        builder.addTextBody("AuthToken", PreferenceDb.getAuthToken(mContext), ContentType.APPLICATION_JSON);
        HttpRequest request = new HttpRequest();
        request.postMultipartSync(mContext, "https://api.service.example/api/Account/UploadPicture", builder, new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject object) {
                UserPictureViewModel vm = new Gson().fromJson(object.toString(), UserPictureViewModel.class);
                UserImage[] pictures = vm.getPictures();
                removeButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // With a grid already shown, the total grows by one, every URL in the response is
                // added, and the column count becomes the adapter's item count.
                if (mRecyclerAdapter != null) {
                    mRecyclerAdapter.changeTotal(1);
                    for (int i = 0; i < pictures.length; i++) {
                        mRecyclerAdapter.addUrl(pictures[i].getUrl());
                    }
                    mRecyclerView.setRequestedColumnCount(mRecyclerAdapter.getItemCount());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRecyclerAdapter.notifyDataSetChanged();
                        }
                    }, 200L);
                } else {
                    // With no grid yet, this builds it from the response the same way
                    // getUserPicture does.
                    mPictures = pictures;
                    ArrayList<String> listFile = new ArrayList<>();
                    for (int i = 0; i < mPictures.length; i++) {
                        listFile.add(mPictures[i].getUrl());
                    }
                    if (mPictures.length > 0) {
                        int columnCount = setData(mPictures);
                        mRecyclerView.isAllowReordering();
                        mRecyclerAdapter = new GridImageListAdapter(mItems, 5, mPictures.length, listFile);
                        mRecyclerView.setRequestedColumnCount(columnCount);
                        mRecyclerView.setRequestedHorizontalSpacing(Utils.dpToPx(mContext, 3));
                        mRecyclerView.addItemDecoration(new SpacesItemDecoration(3));
                        AsymmetricRecyclerViewAdapter adapter = new AsymmetricRecyclerViewAdapter<>(mContext, mRecyclerView, mRecyclerAdapter);
                        mRecyclerView.setAdapter(adapter);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mRecyclerAdapter.notifyDataSetChanged();
                            }
                        }, 200L);
                    }
                }
                // The preview is removed a second after success so the user briefly sees the
                // finished state.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mImageLo.removeView(view);
                    }
                }, 1000);
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                // On failure only the progress bar is hidden, so the preview stays.
                progressBar.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Routes each result by request code: avatar, picture upload, Account Kit, and everything else
     * to the Facebook callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // && binds tighter than ||, so the avatar branch runs for a gallery pick with a data URI,
        // or for any camera result, and in both cases only when the result is OK.
        if ((requestCode == PICK_IMAGE_REQUEST && data != null && data.getData() != null || requestCode == CAMERA_REQUEST)
                && resultCode == RESULT_OK) {
            try {
                // A camera capture reads its URI from mCameraUri, because the picture was written
                // to that prepared output.
                Uri uri = requestCode == CAMERA_REQUEST ? mCameraUri : data.getData();
                final String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null,
                        null, null);
                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // The stored path is what submit attaches later; until then the avatar is only
                    // previewed.
                    mImagePath = cursor.getString(columnIndex);
                } finally {
                    if (cursor != null) cursor.close();
                }
                try {
                    final String imgUri = "file://" + PathUtil.getPath(mContext, uri);
                    CommonData.getInstance().getImageLoader(mContext).displayImage(imgUri, mRoundedAvatar);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                // No file path for the picture (no cursor, row or column): the avatar stays as it was
                e.printStackTrace();
            }

        } else if ((requestCode == PICK_IMAGE_REQUEST_IMAGE || requestCode == CAMERA_REQUEST_IMAGE) && resultCode == RESULT_OK) {
            // Created once, then emptied so only this result's URIs are shown and uploaded.
            if (mImageUri == null) {
                mImageUri = new ArrayList<>();
            }
            mImageUri.clear();
            if (requestCode == CAMERA_REQUEST_IMAGE) {
                mImageUri.add(mCameraUri);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // On Jelly Bean and later a multi-selection arrives as ClipData, and a single pick
                // as getData; camera results use mCameraUri instead of either.
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    for (int i = 0; i < count; i++) {
                        mImageUri.add(data.getClipData().getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    mImageUri.add(data.getData());
                }
            } else {
                if (data.getData() != null) {
                    mImageUri.add(data.getData());
                }
            }
            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (mImageUri.size() > 0) {
                for (int i = 0; i < mImageUri.size(); i++) {
                    // Each picture gets its own inflated preview, which is passed to uploadPicture
                    // so that call controls its own progress bar and remove button.
                    final View addView = layoutInflater.inflate(R.layout.preview_image_layout, null);
                    ImageView pictureView = (ImageView) addView.findViewById(R.id.pictureView);
                    try {
                        String imgUri = "file://" + PathUtil.getPath(mContext, mImageUri.get(i));
                        CommonData.getInstance().getImageLoader(mContext).displayImage(imgUri, pictureView);
                        addView.setTag(imgUri);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    Button removeButton = (Button) addView.findViewById(R.id.removePictureBt);
                    removeButton.setTag(i);
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    addView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, PhotoViewerActivity.class);
                            intent.putExtra("PictureUrl", v.getTag().toString());
                            mContext.startActivity(intent);
                        }
                    });
                    // Inserted at index 0, so the newest picture appears first in the list.
                    mImageLo.addView(addView, 0);
                    uploadPicture(mImageUri.get(i), addView);
                }
            }
        } else if (requestCode == APP_REQUEST_CODE) {
            // A result without data is ignored.
            if(data == null) return;
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            // Only a successful phone login with a token verifies the phone number
            if (loginResult.getError() == null && !loginResult.wasCancelled()
                    && loginResult.getAccessToken() != null) {
                // The Account Kit token goes to requestToVerifyCode as phone type with an empty
                // code and no dialog.
                String token = loginResult.getAccessToken().getToken();
                requestToVerifyCode("", (byte)2, token, null);
            }
        } else {
            // Facebook login results reach the LoginManager callback through this call, along with
            // any other request code not matched above.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
