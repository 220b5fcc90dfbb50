/*
 * Registers or signs in a user by one of three routes, then hands the outcome back to the calling
 * activity as result code 80 or 81. The email form goes from the Submit button through submitEmail
 * to postEmailAccount. Phone sign-in opens AccountKit; onActivityResult keeps its token and shows
 * the user-type dialog, whose textChoose button then calls phoneLogin. Facebook sign-in runs
 * through LoginManager, and onActivityResult forwards its result to callbackManager.
 * handleLoginFbSuccess posts the token and, for a first login, shows the same dialog so
 * chooseUserType can post again with the picked type. mUserType, the two tokens and the dialog are
 * the state these paths share.
 */
package com.ss.app.smartshipapp.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.SkinManager;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.Notification;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for both the main layout and the user-type dialog, so onClick tells
 * their views apart only by id.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEditEmail;
    private EditText mEditPass;
    private EditText mEditPassRepeat;
    private Context mContext;
    private ImageView mImageSeller;
    private ImageView mImageShipper;
    private LinearLayout mSellerContainer, mShipperContainer;
    /**
     * User type sent with every request; the form's radio buttons and the dialog's containers both
     * write this one value.
     */
    private int mUserType;
    private LinearLayout mLoginFbContainer;
    private Dialog mDialogChooseUserType;
    /**
     * Receives Facebook login results forwarded from onActivityResult; created in
     * initFacebookLogin during onCreate.
     */
    private CallbackManager callbackManager;
    /**
     * Facebook token string, non-empty only after a successful Facebook login and reset to null on
     * cancel or error; onClick uses it to pick between the Facebook and phone paths.
     */
    private String accessToken;
    /**
     * Token from a successful AccountKit phone verification; phoneLogin sends nothing while it is
     * null or empty.
     */
    private String mAccountKitToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_register);
        setTextCenter(getString(R.string.header_register));
        mImageSeller = (ImageView) findViewById(R.id.image_seller);
        mImageShipper = (ImageView) findViewById(R.id.image_shipper);
        findViewById(R.id.radio_seller).setOnClickListener(this);
        findViewById(R.id.radio_shipper).setOnClickListener(this);
        findViewById(R.id.phonge_sign_in).setOnClickListener(this);
        findViewById(R.id.btnSubmit).setOnClickListener(this);
        mEditEmail = (EditText) findViewById(R.id.edit_email);
        mEditPass = (EditText) findViewById(R.id.edit_password);
        // Seller is the default until the user picks otherwise.
        mUserType = User.USER_TYPE_SELLER;
        mEditPassRepeat = (EditText) findViewById(R.id.edit_password_repeat);
        mLoginFbContainer = (LinearLayout) findViewById(R.id.connect_fb);
        mLoginFbContainer.setOnClickListener(this);
        // The terms string is HTML; LinkMovementMethod makes its links tappable.
        TextView policy = (TextView) findViewById(R.id.textView_policy);
        policy.setText(Html.fromHtml(getString(R.string.accept_term_info)));
        policy.setMovementMethod(LinkMovementMethod.getInstance());

        // Both must run here: onActivityResult forwards to callbackManager, and both sign-in paths
        // show the dialog built by initSelectType.
        initFacebookLogin();
        initSelectType();

        // The callback is empty, so nothing here waits for initialization to finish.
        AccountKit.initialize(getApplicationContext(), new AccountKit.InitializeCallback() {
            @Override
            public void onInitialized() {

            }
        });
    }

    /**
     * Builds the user-type dialog once for both sign-in paths. Back and outside taps cannot close
     * it, so it stays up until a success handler dismisses it.
     */
    private void initSelectType() {
        mDialogChooseUserType = new Dialog(mContext);
        mDialogChooseUserType.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogChooseUserType.setContentView(R.layout.popup_choose_usertype);
        mDialogChooseUserType.setCanceledOnTouchOutside(false);
        mDialogChooseUserType.setCancelable(false);
        mDialogChooseUserType.getWindow().
                setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView textUserType = (TextView) mDialogChooseUserType.findViewById(R.id.textChoose);
        textUserType.setOnClickListener(this);
        mSellerContainer = (LinearLayout) mDialogChooseUserType.findViewById(R.id.sellerContainer);
        mSellerContainer.setOnClickListener(this);
        mShipperContainer = (LinearLayout) mDialogChooseUserType.findViewById(R.id.shipperContainer);
        mShipperContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // BaseActivity's own click handling runs before the ids below are checked.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.textChoose:
                // A held Facebook token takes precedence, so after a Facebook login the phone path
                // is skipped even if a phone token exists. Otherwise phoneLogin runs, which does
                // nothing without a phone token.
                if (!(accessToken == null || accessToken.isEmpty())) {
                    chooseUserType();
                } else {
                    phoneLogin();
                }
                break;
            // Dialog choices change only mUserType and the highlight; the form's radio images stay
            // as they were, and nothing is sent until textChoose is tapped.
            case R.id.sellerContainer:
                mUserType = User.USER_TYPE_SELLER;
                view.setBackgroundResource(R.drawable.user_type_selected);
                mShipperContainer.setBackgroundResource(0);
                break;
            case R.id.shipperContainer:
                view.setBackgroundResource(R.drawable.user_type_selected);
                mUserType = User.USER_TYPE_SHIPPER;
                mSellerContainer.setBackgroundResource(0);
                break;
            // Form radio buttons: tapping the option already selected changes nothing.
            case R.id.radio_seller:
                if (mUserType != User.USER_TYPE_SELLER) {
                    mUserType = User.USER_TYPE_SELLER;
                    mImageShipper.setImageResource(R.drawable.radio_off);
                    mImageSeller.setImageResource(R.drawable.radio_on);
                }
                break;
            case R.id.radio_shipper:
                if (mUserType != User.USER_TYPE_SHIPPER) {
                    mUserType = User.USER_TYPE_SHIPPER;
                    mImageShipper.setImageResource(R.drawable.radio_on);
                    mImageSeller.setImageResource(R.drawable.radio_off);
                }
                break;
            case R.id.btnSubmit:
                String email = mEditEmail.getText().toString();
                // The email is checked first, then submitEmail checks the rest of the form.
                if (email != null && Utility.isEmailValid(email)) {
                    submitEmail();
                } else {
                    Utility.showErrorDialog(getString(R.string.invalid_email_register), null);
                }
                break;
            case R.id.phonge_sign_in:
                showPhoneVerification();
                break;
            // Web-view-only login keeps the flow out of the Facebook app; the result reaches
            // callbackManager through onActivityResult.
            case R.id.connect_fb:
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
                LoginManager.getInstance().logInWithPublishPermissions(RegisterActivity.this,
                        Arrays.asList("publish_actions"));
                break;
        }
    }

    /**
     * Called once the email is valid: the repeated password must equal the first one. Two empty
     * passwords count as matching.
     */
    protected void submitEmail() {
        // Example: "abc" twice posts to Account/Register, while "abc" and "abd" show the mismatch
        // dialog.
        String pass = mEditPassRepeat.getText().toString();
        if (pass != null && pass.equals(mEditPass.getText().toString())) {
            postEmailAccount("https://delivery-service.example/api/Account/Register");
        } else {
            Utility.showErrorDialog(getString(R.string.password_not_matched_alert), null);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is shared with EditProfileActivity. Only a result with no error, not
        // cancelled and carrying a token stores the phone token and opens the type dialog; any
        // other outcome is dropped without a message.
        if (requestCode == EditProfileActivity.APP_REQUEST_CODE) {
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            if (loginResult.getError() == null && !loginResult.wasCancelled()
                    && loginResult.getAccessToken() != null) {
                mAccountKitToken = loginResult.getAccessToken().getToken();
                mDialogChooseUserType.show();
            }
        } else {
            // All other request codes are treated as Facebook login results; callbackManager
            // passes them to the callback registered in initFacebookLogin.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Second Facebook post after a first login, now carrying the type chosen in the dialog. On
     * success it stores the user and ends with 80 whatever the response says, without reading
     * notifications.
     */
    private void chooseUserType() {
        if (accessToken == null || accessToken.isEmpty()) {
            return;
        }
        HttpRequest httpRequest = new HttpRequest();
        JSONObject params = new JSONObject();
        try {
            params.put("AccessToken", accessToken);
            params.put("DeviceType", 1);
            params.put("DeviceId", "device_id");
            params.put("UserType", mUserType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpRequest.postData(this, false, "https://delivery-service.example/api/Account/FacebookLogin", params,
                new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject object) {
                try {
                    Gson gson = new GsonBuilder().create();
                    // getJSONObject throws when User is absent; the catch only logs, so the dialog
                    // stays open and the activity keeps running.
                    JSONObject user = object.getJSONObject("User");
                    CommonData.getInstance().setUser(gson.fromJson(user.toString(), User.class));
                    User currentUser = CommonData.getInstance().getUser();
                    // Auth token, type and id go to PreferenceDb for later screens; the id is
                    // narrowed to int.
                    PreferenceDb.setAuthToken(mContext, currentUser.getAuthToken());
                    PreferenceDb.setUserType(mContext, currentUser.getUserType());
                    PreferenceDb.setUserId(mContext, (int) currentUser.getUserId());
                    mDialogChooseUserType.dismiss();
                    // 80: user info still needs to be completed
                    setResult(80);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errCode, String errMessage) {
                Utility.showErrorDialog(errMessage, getString(R.string.error_occus));
            }
        });
    }

    /**
     * Signs in with the AccountKit token and the chosen type. It reads IsMissingUserInfo with
     * getBoolean, so a response without it throws before setResult. The activity then stays open,
     * with the user and preferences already stored.
     */
    private void phoneLogin() {
        if (mAccountKitToken == null || mAccountKitToken.isEmpty()) {
            return;
        }
        HttpRequest httpRequest = new HttpRequest();
        JSONObject params = new JSONObject();
        try {
            params.put("AccessToken", mAccountKitToken);
            params.put("UserType", mUserType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpRequest.postData(this, false, "https://delivery-service.example/api/Account/PhoneSignIn", params,
                new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject object) {
                try {
                    // The dialog closes before parsing, so it is gone even when parsing throws.
                    mDialogChooseUserType.dismiss();
                    Gson gson = new Gson();
                    JSONObject user = object.getJSONObject("User");
                    CommonData.getInstance().setUser(gson.fromJson(user.toString(), User.class));
                    User currentUser = CommonData.getInstance().getUser();
                    PreferenceDb.setAuthToken(mContext, currentUser.getAuthToken());
                    PreferenceDb.setUserType(mContext, currentUser.getUserType());
                    PreferenceDb.setUserId(mContext, (int) currentUser.getUserId());
                    // Password changes follow isLinkedEmail here, whereas the email path always
                    // allows them.
                    PreferenceDb.setAllowableChangePass(mContext, currentUser.isLinkedEmail());

                    Gson gsonList = new GsonBuilder().create();
                    // Notifications are attached only to the in-memory user, not written to
                    // PreferenceDb.
                    currentUser.setNotifications(gsonList.fromJson(object.getJSONArray("Notifications").toString(),
                            Notification[].class));
                    boolean isMissingUserInfo = object.getBoolean("IsMissingUserInfo");
                    // Example: IsMissingUserInfo true gives 80, false gives 81.
                    setResult(isMissingUserInfo ? 80 : 81);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errCode, String errMessage) {
                Utility.showErrorDialog(errMessage, getString(R.string.error_occus));
            }
        });
    }

    /**
     * Creates an email account with the chosen user type (Account/Register), or signs one in
     * (LoginActivity, Account/Login). On success the result is 80 when the user's info still needs
     * completing, as after every register, or 81 otherwise.
     */
    protected void postEmailAccount(String url) {
        HttpRequest httpRequest = new HttpRequest();
        JSONObject params = new JSONObject();
        try {
            // UserType is the current mUserType, set by the form's radio buttons unless the dialog
            // changed it.
            params.put("Username", mEditEmail.getText());
            params.put("Password", mEditPass.getText());
            params.put("UserType", mUserType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpRequest.postData(this, false, url, params,
                new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject object) {
                try {
                    Gson gson = new Gson();
                    JSONObject user = object.getJSONObject("User");
                    CommonData.getInstance().setUser(gson.fromJson(user.toString(), User.class));
                    User currentUser = CommonData.getInstance().getUser();
                    PreferenceDb.setAuthToken(mContext, currentUser.getAuthToken());
                    PreferenceDb.setUserType(mContext, currentUser.getUserType());
                    PreferenceDb.setUserId(mContext, (int) currentUser.getUserId());
                    // Email accounts may always change their password.
                    PreferenceDb.setAllowableChangePass(mContext, true);
                    // A response without IsMissingUserInfo ends with 80; only a false value gives
                    // 81.
                    setResult(object.optBoolean("IsMissingUserInfo", true) ? 80 : 81);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errCode, String errMessage) {
                Utility.showErrorDialog(errMessage, getString(R.string.error_occus));
            }
        });
    }

    /**
     * Asks AccountKit for a phone token rather than an authorization code; the outcome returns to
     * onActivityResult under EditProfileActivity.APP_REQUEST_CODE.
     */
    private void showPhoneVerification() {
        Intent intent = new Intent(this, AccountKitActivity.class);
        final AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);
        final SkinManager skinManager =
                new SkinManager(SkinManager.Skin.CONTEMPORARY,
                        ContextCompat.getColor(mContext, R.color.orange_color),
                        R.drawable.intro_status,
                        SkinManager.Tint.BLACK,
                        0.6d);
        configurationBuilder.setUIManager(skinManager);
        configurationBuilder.setDefaultCountryCode("+84");
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent, EditProfileActivity.APP_REQUEST_CODE);
    }

    /**
     * Handles every LoginManager result routed through callbackManager. A cancel or error clears
     * accessToken, so the dialog's textChoose falls back to the phone path.
     */
    private void initFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Utility.autoJoinSmartShipGroup(mContext);
                        // The token string is kept for both server posts, and it is also set as
                        // the SDK's current token.
                        accessToken = loginResult.getAccessToken().getToken();
                        AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                        handleLoginFbSuccess();
                    }

                    @Override
                    public void onCancel() {
                        accessToken = null;
                    }

                    @Override
                    public void onError(FacebookException e) {
                        accessToken = null;
                    }
                });
    }

    /**
     * Posts the Facebook token with the current mUserType. When IsFirstLogin is true nothing is
     * stored and the type dialog opens, leaving chooseUserType to post again. Otherwise the user,
     * preferences and notifications are stored, and IsMissingUserInfo picks 80 or 81.
     */
    private void handleLoginFbSuccess() {
        HttpRequest httpRequest = new HttpRequest();
        JSONObject params = new JSONObject();
        try {
            params.put("AccessToken", accessToken);
            params.put("DeviceType", 1);
            params.put("DeviceId", "device_id");
            params.put("UserType", mUserType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpRequest.postData(mContext, false, "https://delivery-service.example/api/Account/FacebookLogin", params,
                new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject object) {
                try {
                    // getBoolean throws when IsFirstLogin is missing; the catch only logs, so
                    // neither the dialog nor a result follows.
                    if (object.getBoolean("IsFirstLogin")) {
                        mDialogChooseUserType.show();
                        return;
                    }
                    Gson gson = new Gson();
                    JSONObject user = object.getJSONObject("User");
                    CommonData.getInstance().setUser(gson.fromJson(user.toString(), User.class));
                    User currentUser = CommonData.getInstance().getUser();
                    PreferenceDb.setAuthToken(mContext, currentUser.getAuthToken());
                    PreferenceDb.setUserType(mContext, currentUser.getUserType());
                    PreferenceDb.setUserId(mContext, (int) currentUser.getUserId());
                    PreferenceDb.setAllowableChangePass(mContext, currentUser.isLinkedEmail());

                    Gson gsonList = new GsonBuilder().create();
                    currentUser.setNotifications(gsonList.fromJson(object.getJSONArray("Notifications").toString(),
                            Notification[].class));
                    boolean isMissingUserInfo = object.getBoolean("IsMissingUserInfo");
                    setResult(isMissingUserInfo ? 80 : 81);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errCode, String errMessage) {
                Utility.showErrorDialog(errMessage, getString(R.string.error_occus));
            }
        });
    }
}
