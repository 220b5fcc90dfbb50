/*
 * Shows one delivery order to a shipper and runs the shipper's actions on it. onCreate wires every
 * view, makes sure a user is signed in, then asks the GetOrderDetail endpoint for the order named
 * by the "OrderId" extra. Gson turns the reply into mOrder, and bindDataToViews draws everything
 * from mOrder and mUser, choosing labels, colours and visible sections by order status and by
 * whether the user is a parent or child shipper. One onClick switch sends taps to status changes,
 * bids, cancellation, delivery verification (an Account Kit phone token or an uploaded photo),
 * forwarding to other shippers or hubs, contact actions and sharing. After a successful request
 * the code edits mOrder locally and binds again, onActivityResult routes the results of the
 * screens it starts, and finish reports whether the caller should reload.
 */
package com.ss.app.smartshipapp.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.custom.RoundedImageView;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.objects.Place;
import com.ss.app.smartshipapp.objects.SubShipper;
import com.ss.app.smartshipapp.objects.TakingShipper;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ICallback;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single View.OnClickListener for the buttons wired in onCreate and bindDataToViews,
 * so each new clickable view needs a case in onClick keyed on its id; onClick hands every tap to
 * BaseActivity's onClick first.
 */
public class OrderDetailShipperActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Row with the seller's call and message buttons. It starts hidden, and bindDataToViews shows
     * it when the user is the order's shipper past the waiting status, when the user is a child
     * shipper, or when a waiting order has private status 1.
     */
    private LinearLayout mSellerContact;

    /**
     * Set at the very start of every clickSubmit, before any request is answered, and again when a
     * cancel or a review succeeds. finish reads it to return a "NeedReload" extra, so once it is
     * true it stays true for the rest of this screen's life.
     */
    private boolean mNeedReloadWhenBack = false;

    private boolean mIsGCM = false;

    /**
     * The activity itself, set first in onCreate, so that anonymous handlers and dialogs can reach
     * a Context without naming the outer class.
     */
    private Context mContext;

    private TextView mStatusTextView;

    private ImageButton mContactShopCall;

    private ImageButton mContactShopMess;

    /**
     * Progress image whose drawable bindDataToViews swaps for each status; it stays hidden until
     * the first bind makes it visible.
     */
    private ImageView mOrderProgress;

    private TextView mHeaderText;

    /**
     * Section that shows shippers the order was handed on to. It starts hidden and is shown when
     * the order has a taking or child shipper, or when the user is a child shipper.
     */
    private LinearLayout mShipperChildLo;

    /**
     * One button whose action depends on the order. With a taking shipper it opens
     * HubDeliveryActivity; with only a child shipper it asks to take the order back; with neither
     * it does nothing.
     */
    private Button mTakeOrderFromTaking;

    /**
     * Forward-order entry for a parent shipper. bindDataToViews shows it only when the order has
     * no taking or child shipper and is READY or SHIPPING.
     */
    private LinearLayout mForwardOrderBtn;

    /**
     * Child shipper's avatar, filled only when the order has both a taking shipper and a child
     * shipper; tapping it opens a profile.
     */
    private RoundedImageView mShipperAvatar;

    private TextView mShipperName;

    private TextView mForwardPriceTV;

    /**
     * Price shown in the bid row. It starts from the "BidPrice" extra (0 when absent), and
     * bindDataToViews replaces 0 with the order's bid price and, for a child shipper, works the
     * figure out again from the forward prices. The row is shown only when the result is above 0.
     */
    private float mBidPrice;

    /**
     * Avatar filled together with mDirectlyLayout being shown: the child shipper for a parent
     * shipper, or the order's own shipper when the user is a child shipper.
     */
    private RoundedImageView mShipperAvatarD;

    private TextView mShipperNameD;

    private TextView mForwardPriceTVD;

    /**
     * Taking shipper's avatar; it is filled only for a parent shipper whose order has a taking
     * shipper.
     */
    private RoundedImageView mTakingShipperAvatar;

    private TextView mTakingShipperName;

    private TextView mTakingForwardPriceTV;

    private LinearLayout mDirectlyLayout;

    private LinearLayout mHubLayout;

    /**
     * Holds the order content. It stays hidden until bindDataToViews has filled it, so a failed or
     * slow load never shows empty fields.
     */
    private LinearLayout mContainer;

    /**
     * Opens HubDeliveryActivity. It is shown only for a parent shipper whose order has a child
     * shipper, no taking shipper, and READY status.
     */
    private LinearLayout mAddShipperBtn;

    /**
     * Text from the "Message" extra, shown in a dialog as soon as the screen opens, whether or not
     * the order has loaded.
     */
    private String mMessage;

    /**
     * Main action. bindDataToViews sets its label for the status, and clickSubmit picks the
     * matching request.
     */
    private Button mButtonSubmit;

    /**
     * Second action. Its meaning depends on the state: it bids on a waiting order without private
     * status 1, verifies a shipped order, and cancels in the remaining cases.
     */
    private Button mButtonHuy;

    /**
     * Opens the route map. bindDataToViews shows it only when both the from and the to place
     * exist.
     */
    private TextView mButtonMap;

    /**
     * Notes block. It is hidden when the order has no description and nothing shows it again.
     */
    private LinearLayout mNotes;

    /**
     * Null until GetOrderDetail succeeds and replaced on every fetch. Successful actions edit it
     * in place (status, private status, verify image) and call bindDataToViews again. Most click
     * handlers read it without a null check.
     */
    private Order mOrder;

    /**
     * Taken from mOrder on each bind. When present, its address replaces the order's plain from
     * address on screen and its name is used in the share text.
     */
    private Place mFromPlace;

    private Place mToPlace;

    private Place mHubPlace;

    /**
     * The view with id locationNameFrom, used here to show the taking shipper's hub address.
     */
    private TextView mHubAddress;

    /**
     * Created only when no Facebook access token exists at start-up, and left null otherwise. The
     * sharing dialog registers its login callback on it, and onActivityResult passes every result
     * to it when it is non-null.
     */
    private CallbackManager mCallbackManager;

    /**
     * Image to upload for verification. It is set before a camera capture and cleared before a
     * gallery pick, so that onActivityResult then takes the picked URI from the result. A
     * successful upload clears it again.
     */
    private Uri mImageUri;

    /**
     * Signed-in user from CommonData. bindDataToViews and most handlers assume it is non-null,
     * which onCreate ensures before the first fetch.
     */
    private User mUser;

    /**
     * Request code for HubDeliveryActivity. Its result triggers a reload only when the result code
     * is 77.
     */
    public static int HUB_DELIVERY = 347;

    /**
     * Request code for choosing a delivery shipper in FavoriteShipperActivity. Any result from
     * that screen triggers a reload.
     */
    public static int SELECT_DELIVERY_SHIPPER = 345;

    public static int SELECT_TAKING_SHIPPER = 346;

    /**
     * Request code used to start QrReaderActivity with the order id.
     */
    public static int CHECK_QR = 348;

    // Request code of the Account Kit phone check, apart from the gallery pick's (CreateOrderActivity.PICK_IMAGE_REQUEST, 99).
    public static int VERIFY_PHONE = 349;

    /**
     * Log tag for the raw server replies that status changes print.
     */
    private static final String TAG = "OrderDetailShipper";
    /**
     * The order of steps matters: every view is bound and the conditional sections hidden first,
     * then a user is made sure of, and only then is the order fetched asynchronously. Anything
     * that touches mOrder must wait for that fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_order_detail_shipper);
        setTextCenter(getString(R.string.header_order_detail));

        mIsGCM = getIntent().getBooleanExtra("IsGCM", false);

        mContainer = (LinearLayout) findViewById(R.id.contentContainer);
        // Hidden here and shown at the end of bindDataToViews, so nothing appears until an order
        // has been bound.
        mContainer.setVisibility(View.GONE);

        // Tapping anywhere on the detail block opens the same "more" popup as buttonOrderMore.
        findViewById(R.id.orderDetailLayout).setOnClickListener(this);

        mOrderProgress = (ImageView) findViewById(R.id.orderProgress);

        mButtonSubmit = (Button) findViewById(R.id.btnSubmit);
        mButtonSubmit.setOnClickListener(this);

        mButtonHuy = (Button) findViewById(R.id.btnHuy);
        mButtonHuy.setOnClickListener(this);

        mContactShopCall = (ImageButton) findViewById(R.id.buttonLienHeSellerCall);
        mContactShopCall.setOnClickListener(this);
        mContactShopMess = (ImageButton) findViewById(R.id.buttonLienHeSellerMess);
        mContactShopMess.setOnClickListener(this);

        mSellerContact = (LinearLayout) findViewById(R.id.sellerContactLo);
        // Hidden until bindDataToViews decides from the status and role whether the user may
        // contact the seller.
        mSellerContact.setVisibility(View.GONE);

        mStatusTextView = (TextView) findViewById(R.id.status_text_view);

        mButtonMap = (Button) findViewById(R.id.buttonMap);
        mNotes = (LinearLayout) findViewById(R.id.ghi_chu_layout);
        mButtonMap.setOnClickListener(this);

        // A missing extra yields 0, which bindDataToViews reads as "use the order's own bid
        // price".
        mBidPrice = getIntent().getFloatExtra("BidPrice", 0);

        mShipperChildLo = (LinearLayout) findViewById(R.id.childShipper);
        // The three shipper sections start hidden; bindDataToViews reveals at most the ones that
        // fit the user's role and the order's shippers.
        mShipperChildLo.setVisibility(View.GONE);

        mDirectlyLayout = (LinearLayout) findViewById(R.id.directlyShipper);
        mDirectlyLayout.setVisibility(View.GONE);

        mHubLayout = (LinearLayout) findViewById(R.id.hubShipper);
        mHubLayout.setVisibility(View.GONE);

        mHeaderText = (TextView) findViewById(R.id.header_shipper);
        mTakeOrderFromTaking = (Button) findViewById(R.id.takeOrderFromTakingShipperBtn);
        mTakeOrderFromTaking.setOnClickListener(this);

        mForwardOrderBtn = (LinearLayout) findViewById(R.id.sendToEmpLo);
        // Hidden until bindDataToViews finds a parent shipper with an order that can still be
        // forwarded.
        mForwardOrderBtn.setVisibility(View.GONE);
        mForwardOrderBtn.setOnClickListener(this);

        mAddShipperBtn = (LinearLayout) findViewById(R.id.addShipperLayout);
        mAddShipperBtn.setVisibility(View.GONE);
        mAddShipperBtn.setOnClickListener(this);

        mShipperAvatar = (RoundedImageView) findViewById(R.id.shipperAvatar);
        mShipperAvatar.setOnClickListener(this);

        mShipperName = (TextView) findViewById(R.id.shipperName);
        mForwardPriceTV = (TextView) findViewById(R.id.bidPriceTV);

        mShipperAvatarD = (RoundedImageView) findViewById(R.id.shipperAvatar_o);
        mShipperAvatarD.setOnClickListener(this);

        mShipperNameD = (TextView) findViewById(R.id.shipperName_o);
        mForwardPriceTVD = (TextView) findViewById(R.id.bidPriceTV_o);

        findViewById(R.id.buttonLienHeCall).setOnClickListener(this);
        findViewById(R.id.buttonLienHeMess).setOnClickListener(this);
        findViewById(R.id.buttonLienHeCall_o).setOnClickListener(this);
        findViewById(R.id.buttonLienHeMess_o).setOnClickListener(this);

        findViewById(R.id.hub_layout).setOnClickListener(this);

        mTakingShipperAvatar = (RoundedImageView) findViewById(R.id.takingShipperAvatar);
        mTakingShipperAvatar.setOnClickListener(this);

        mTakingShipperName = (TextView) findViewById(R.id.takingShipperName);
        mTakingForwardPriceTV = (TextView) findViewById(R.id.takingBidPriceTV);

        findViewById(R.id.check_qr_btn).setOnClickListener(this);

        // The verification photo row stays hidden until the order reports that it has one, either
        // from the server or after a successful upload.
        findViewById(R.id.verifyImageLo).setVisibility(View.GONE);
        findViewById(R.id.viewVerifyImgBtn).setOnClickListener(this);

        findViewById(R.id.takingShipperContactBtnCall).setOnClickListener(this);
        findViewById(R.id.takingShipperContactBtnMess).setOnClickListener(this);

        findViewById(R.id.sharing_order).setOnClickListener(this);

        mHubAddress = (TextView) findViewById(R.id.locationNameFrom);

        // Must run before any share action, because the group-posting path registers its login
        // callback on the manager created here.
        initFacebook();

        mUser = CommonData.getInstance().getUser();

        // A cached user allows an immediate fetch. Otherwise Utility.login runs first and its
        // callback reads the user again before fetching, so mUser is set before bindDataToViews
        // needs it.
        if (mUser != null) {
            getOrderDetail(false);
        } else {
            Utility.login(this, new ICallback() {
                @Override
                public void callback() {
                    mUser = CommonData.getInstance().getUser();
                    getOrderDetail(false);
                }
            });
        }

        mMessage = getIntent().getStringExtra("Message");

        // A null or empty message shows no dialog.
        if (mMessage != null && !mMessage.isEmpty()) {
            Utility.showErrorDialog(mMessage, getString(R.string.tin_nhan_moi));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Leaves mCallbackManager null when a token already exists, which is why onActivityResult
     * checks it for null before forwarding.
     */
    private void initFacebook() {
        if (AccessToken.getCurrentAccessToken() == null) {
            mCallbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * Shares a link built by putting the order id into a fixed URL pattern, with a fixed hashtag.
     * ShareDialog's AUTOMATIC mode lets the SDK pick how the dialog is shown. mOrder must already
     * be loaded.
     */
    public void fbShare() {
        ShareLinkContent content = new ShareLinkContent.Builder().
                setContentUrl(Uri.parse(String.format("http://delivery.example/chia-se-hanh-trinh/%d", mOrder.getOrderId()))).
                setShareHashtag(new ShareHashtag.Builder().setHashtag("#SmartShip").build()).
                build();
        new ShareDialog(this).show(content, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * Sends the same order link and hashtag as fbShare through the SDK's MessageDialog instead of
     * a feed share.
     */
    public void fbSend() {
        MessageDialog.show(this, new ShareLinkContent.Builder().
                setContentUrl(Uri.parse(String.format("http://delivery.example/chia-se-hanh-trinh/%d", mOrder.getOrderId()))).
                setShareHashtag(new ShareHashtag.Builder().setHashtag("#SmartShip").build()).
                build());
    }

    /**
     * Puts the same order link on the clipboard as plain text under the share-title label, then
     * confirms with a short toast.
     */
    public void copyLink() {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.
                newPlainText(
                        getString(R.string.order_share_title),
                        String.format("http://delivery.example/chia-se-hanh-trinh/%d", mOrder.getOrderId())
                );
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.copy_link_toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens a full-width dialog anchored to the bottom of the screen that acts as a bottom sheet.
     * Its rows offer the system share chooser with the text from getFeedToShare, posting to a
     * Facebook group, and closing. The dialog stays open after a share is started.
     */
    public void showSharingDialog() {

        final Dialog mBottomSheetDialog = new Dialog(this, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(R.layout.sharing_order_layout);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);

        mBottomSheetDialog.findViewById(R.id.sharing_action).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The shared text comes from getFeedToShare, so it needs mOrder and the
                        // places that bindDataToViews has set.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getFeedToShare());
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_order_info)));
                    }
                }
        );

        mBottomSheetDialog.findViewById(R.id.fbGroup_row).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With a current token the post goes ahead at once. Otherwise a web-view
                        // login asking for publish_actions runs first, and its result comes back
                        // through onActivityResult into mCallbackManager, which calls onSuccess.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            fbSendGroup();
                        }
                        else {
                            LoginManager.getInstance().registerCallback(mCallbackManager,
                                    new FacebookCallback<LoginResult>() {
                                        @Override
                                        public void onSuccess(LoginResult loginResult) {
                                            // The new token is stored before fbSendGroup so later
                                            // taps skip the login.
                                            AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                                            fbSendGroup();
                                        }

                                        @Override
                                        public void onCancel() {

                                        }

                                        @Override
                                        public void onError(FacebookException e) {

                                        }
                                    }
                            );
                            LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
                            LoginManager.getInstance().logInWithPublishPermissions(
                                    OrderDetailShipperActivity.this,
                                    Arrays.asList("publish_actions"));
                        }
                    }
                }
        );

        mBottomSheetDialog.findViewById(R.id.close_row).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mBottomSheetDialog.dismiss();
                    }
                }
        );

        mBottomSheetDialog.show();
    }

    /**
     * Needs READ_CONTACTS. Without it, only the permission request (code 99) is made and the
     * picker does not open on this tap. With it, the picked contact comes back to onActivityResult
     * under PICK_CONTACT_CODE, where the SMS with the order text is built.
     */
    public void sms() {
        // Android M Permission check
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_CONTACTS},99);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI), CreateOrderActivity.PICK_CONTACT_CODE);
        }
    }

    /**
     * Fetches the order whose id is in the "OrderId" extra; a missing or 0 id closes the screen at
     * once. The sync flag chooses between the blocking and the async request helpers, and every
     * shown caller passes false. A successful reply replaces mOrder and binds again; a failure
     * only shows an error dialog.
     */
    private void getOrderDetail(boolean sync) {
        long orderId = getIntent().getLongExtra("OrderId", 0);

        if (orderId == 0) {
            finish();
            return;
        }

        JSONObject params = new JSONObject();

        try {
            // put throws JSONException only for unusual values, so a failure here is just logged.
            params.put("OrderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequest httpRequest = new HttpRequest();
        ResponseHandler responseHandler = new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // The order sits under "OrderDetail". If that key is missing, the
                    // JSONException is logged, bindDataToViews does not run, and on the first load
                    // the content stays hidden.
                    mOrder = new Gson().fromJson(response.getJSONObject("OrderDetail").toString(), Order.class);
                    bindDataToViews();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // On failure the old mOrder, if any, stays on screen; on the first load nothing is
                // shown but the error dialog.
                Utility.showErrorDialog(message, getString(R.string.thong_bao));
            }
        };

        if (sync) {
            httpRequest.postDataWithAuthTokenSync(mContext,
                    "https://delivery.example/api/Order/GetOrderDetail",
                    params,
                    responseHandler
            );
        }
        else {
            httpRequest.postDataWithAuthToken(mContext,
                    true,
                    "https://delivery.example/api/Order/GetOrderDetail",
                    params,
                    responseHandler
            );
        }
    }

    /**
     * Draws the whole screen from mOrder and mUser and is called again after each local state
     * change, so it must be safe to run many times. Several branches only ever show a view (the
     * bid row, the QR button, the verify photo row) and never hide it, so anything an earlier bind
     * revealed stays visible after a rebind.
     */
    private void bindDataToViews() {
        // Location
        mFromPlace = mOrder.getFromPlace();
        mToPlace = mOrder.getToPlace();

        // The subtitle appears when someone other than the user holds the order and it is neither
        // waiting nor broken; once shown it is not hidden on a later bind.
        if (mUser.getUserId() != mOrder.getShipperId() &&
                mOrder.getStatus() != Order.ORDER_STATUS_WAITING &&
                mOrder.getStatus() != Order.ORDER_STATUS_BREAK) {
            TextView subtitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.subtitle);
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(R.string.don_hang_tu_ql);
        }
        TextView orderMoreView = (TextView) findViewById(R.id.buttonOrderMore);
        orderMoreView.setOnClickListener(this);

        TextView idTV = (TextView) findViewById(R.id.idTV);
        TextView toTV = (TextView) findViewById(R.id.toTV);
        TextView fromTV = (TextView) findViewById(R.id.fromTV);
        TextView timeTV = (TextView) findViewById(R.id.timeTV);
        TextView amountTV = (TextView) findViewById(R.id.amountTV);
        TextView buyerContactTV = (TextView) findViewById(R.id.buyerContact);
        TextView typeTV = (TextView) findViewById(R.id.typeTV);
        TextView feeTV = (TextView) findViewById(R.id.feeTV);
        TextView desTV = (TextView) findViewById(R.id.desTV);
        TextView distanceTV = (TextView) findViewById(R.id.shipper_distance);

        // The id is shown with a "#" prefix, for example 1024 becomes "#1024".
        idTV.setText("#" + mOrder.getOrderId());
        toTV.setText(mOrder.getToAddress());
        fromTV.setText(mOrder.getFromAddress());
        timeTV.setText(Utility.getFullDateTimeDisplayFromSendData(mOrder.getDeadline(), mContext));
        amountTV.setText(Utility.displayCurrency(mOrder.getAmount()));

        buyerContactTV.setText(mOrder.getReceiverName());
        buyerContactTV.setOnClickListener(this);

        typeTV.setText(Order.categoryFromId(mOrder.getCategoryId(), mContext));
        // The default icon is icon_khac, and CATEGORY_CONGKENH gets its own icon. The second test
        // runs afterwards, so CATEGORY_URGENT and CATEGORY_KHAC both end up with the urgent icon,
        // and KHAC never shows icon_khac.
        int categoryIcon = R.drawable.icon_khac;
        if (mOrder.getCategoryId() == Order.CATEGORY_CONGKENH) {
            categoryIcon = R.drawable.icon_congkenh;
        }

        if (mOrder.getCategoryId() == Order.CATEGORY_URGENT
                || mOrder.getCategoryId() == Order.CATEGORY_KHAC)
            categoryIcon = R.drawable.ic_urgent_cat;

        typeTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext,
                        categoryIcon
                ),null, null,null
        );

        feeTV.setText(Utility.displayCurrency(mOrder.getDeliveryFee()));

        // Both null and empty descriptions hide the notes; a later bind with a description does
        // not show them again.
        if (mOrder.getDescription() == null || mOrder.getDescription().isEmpty()) {
            mNotes.setVisibility(View.GONE);
        }

        desTV.setText(mOrder.getDescription());
        // The distance is shown with a unit, for example 3.5 gives the output of
        // Utility.displayFloat followed by " km".
        distanceTV.setText(String.format("%s km", Utility.displayFloat(mOrder.getDistance())));

        // Runs only when the extra gave 0. A value from the extra wins over the order's own bid
        // price unless the child-shipper branch below sets a new one.
        if (mBidPrice == 0) {
            mBidPrice = mOrder.getBidPrice();
        }

        TakingShipper takingShipper = mOrder.getTakingShipper();
        SubShipper childShipper = mOrder.getChildShipper();

        // For a child shipper the label becomes the forward price. If the user is the child
        // shipper, the figure is that shipper's forward price. If the user is the taking shipper,
        // the figure is the order's bid price plus the taking price, for example 50,000 + 10,000 =
        // 60,000.
        if (isChildShipper()) {
            ((TextView)findViewById(R.id.bidpriceLable)).setText(getString(R.string.forward_price));

            if (childShipper != null && mUser.getUserId() == childShipper.getShipperId()) {
                mBidPrice = childShipper.getForwardPrice();
            } else if (takingShipper != null && takingShipper.getShipperId() == mUser.getUserId()) {
                // Each bind starts again from the order's price, so the taking price below is
                // added once, not once more on every rebind.
                mBidPrice = mOrder.getBidPrice();
            }

            if (takingShipper != null && takingShipper.getShipperId() == mUser.getUserId()) {
                mBidPrice += takingShipper.getForwardPrice();
            }

        }

        // Zero or negative prices leave the bid row hidden.
        if (mBidPrice > 0) {
            findViewById(R.id.layoutBid).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.bidTxt)).setText(Utility.displayCurrency(mBidPrice));
        }

        // The map button needs both places, because RouteMapActivity gets coordinates for both
        // ends.
        mButtonMap.setVisibility((mFromPlace == null || mToPlace == null) ? View.GONE : View.VISIBLE);

        // These overwrite the plain addresses set near the top of this method whenever a
        // structured place exists.
        if (mFromPlace == null) {
            fromTV.setText(mOrder.getFromAddress());
        }
        else {
            fromTV.setText(mFromPlace.getAddressString());
        }

        if (mToPlace == null) {
            toTV.setText(mOrder.getToAddress());
        }
        else {
            toTV.setText(mToPlace.getAddressString());
        }

        ImageView orderImageView = (ImageView)findViewById(R.id.orderImage);

        // With a picture, a tap opens it full screen. Without one, the image view is hidden and
        // gets no click listener.
        if (mOrder.getPictureUrl() != null) {
            orderImageView.setOnClickListener(this);
            CommonData.getInstance().getImageLoader(mContext).displayImage(mOrder.getPictureUrl(), orderImageView);
        }
        else {
            orderImageView.setImageResource(R.drawable.no_image);
            orderImageView.setVisibility(View.GONE);
        }

        TextView sellerNameTV = (TextView) findViewById(R.id.sellerName);
        RoundedImageView sellerAvatar = (RoundedImageView) findViewById(R.id.roundedAvatar);

        findViewById(R.id.infoSeller).setOnClickListener(this);

        RatingBar sellerRatingBar = (RatingBar) findViewById(R.id.sellerRating);

        sellerNameTV.setText(mOrder.getSellerName());
        CommonData.getInstance().getImageLoader(mContext).displayImage(mOrder.getSellerPictureUrl(), sellerAvatar);
        sellerRatingBar.setRating(mOrder.getSellerRate());

        // This default is overwritten by every branch of the status switch below, including the
        // default branch.
        int bgColor = R.color.status_waiting_bg;

        // GradientDrawable takes radii in x,y pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the top two corners of the header are rounded.
        GradientDrawable headerShape =  new GradientDrawable();
        headerShape.setCornerRadii(new float[] {
                getResources().getDimension(R.dimen.radius_order_info),
                getResources().getDimension(R.dimen.radius_order_info),
                getResources().getDimension(R.dimen.radius_order_info),
                getResources().getDimension(R.dimen.radius_order_info),
                0,
                0,
                0,
                0}
        );

        // All four corners are rounded and the fill is transparent; each status branch below adds
        // a 1 dp stroke in that status's text colour.
        GradientDrawable button_bg_Border =  new GradientDrawable();
        button_bg_Border.setCornerRadii(new float[] {
                getResources().getDimension(R.dimen.radius_button_submit),
                getResources().getDimension(R.dimen.radius_button_submit),
                getResources().getDimension(R.dimen.radius_button_submit),
                getResources().getDimension(R.dimen.radius_button_submit),
                getResources().getDimension(R.dimen.radius_button_submit),
                getResources().getDimension(R.dimen.radius_button_submit),
                getResources().getDimension(R.dimen.radius_button_submit),
                getResources().getDimension(R.dimen.radius_button_submit)}
        );
        button_bg_Border.setColor(ContextCompat.getColor(mContext, android.R.color.transparent));

        // The && binds tighter than ||, so the seller row shows for the assigned shipper on any
        // status past waiting, or for a child shipper on any status.
        if (mOrder.getStatus() != Order.ORDER_STATUS_WAITING && mOrder.getShipperId() == mUser.getUserId() || isChildShipper()) {
            mSellerContact.setVisibility(View.VISIBLE);
        }

        // The QR check is offered only to parent or child shipper types, and only while the order
        // is READY or SHIPPING.
        if ((mUser.getShipperType() == User.SHIPPER_TYPE_PARENT || mUser.getShipperType() == User.SHIPPER_TYPE_CHILD)
                && (mOrder.getStatus() == Order.ORDER_STATUS_READY || mOrder.getStatus() == Order.ORDER_STATUS_SHIPPING)) {
            findViewById(R.id.check_qr_btn).setVisibility(View.VISIBLE);
        }

        if (mOrder.isHasVerifyImage()) {
            findViewById(R.id.verifyImageLo).setVisibility(View.VISIBLE);
        }

        // Each branch sets the progress image, the status text, colour and icon, the stroke of the
        // more button, and which actions are visible. Statuses without their own case, break
        // included, fall to default, which hides both actions.
        switch (mOrder.getStatus()) {
            case Order.ORDER_STATUS_WAITING: {
                mOrderProgress.setImageResource(R.drawable.order_progress_new);

                // Private status 1 is the state that a successful AskToAcceptOrder leaves behind.
                // The submit button becomes the path to cancelOrder, the bid button is hidden, the
                // seller row is shown, and the seller contact popup opens on every bind that
                // reaches this branch.
                if (mOrder.getPrivateStatus() == 1) {
                    float radius = getResources().getDimension(R.dimen.radius_button_submit);
                    GradientDrawable buttonHuyShape = new GradientDrawable();
                    buttonHuyShape.setCornerRadii(new float[]
                            {radius, radius, radius, radius, radius, radius, radius, radius});
                    buttonHuyShape.setColor(ContextCompat.getColor(mContext, R.color.gray_bg));
                    buttonHuyShape.setStroke(
                            Utility.convertDpToPixel(1, mContext),
                            ContextCompat.getColor(mContext, R.color.border_order_detail)
                    );
                    mButtonSubmit.setText(R.string.cancel_receiving_order);
                    mButtonSubmit.setTextColor(ContextCompat.getColor(mContext, R.color.orange_color));
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        mButtonSubmit.setBackground(ContextCompat.getDrawable(mContext, R.drawable.button_huy_gray));
                    else
                        mButtonSubmit.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.button_huy_gray));
                    mSellerContact.setVisibility(View.VISIBLE);
                    mButtonHuy.setVisibility(View.GONE);
                    Utility.showPopupContact(mContext, mOrder.getSellerPhone(), true, "", mOrder.getSellerFaceId());
                }
                else {
                    // Without private status 1, submit sends an accept request and the second
                    // button opens the bid dialog.
                    mButtonSubmit.setText(getResources().getString(R.string.submit_text_nhan_ship));
                    mButtonHuy.setText(R.string.bid_price_btn);
                    mButtonHuy.setVisibility(View.VISIBLE);
                }

                bgColor = R.color.status_waiting_bg;

                mStatusTextView.setText(getResources().getString(R.string.status_waiting));
                mStatusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.status_waiting_text));
                mStatusTextView.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(mContext, R.drawable.status_new),
                        null, null, null
                );

                button_bg_Border.setStroke(
                        Utility.convertDpToPixel(1, mContext),
                        ContextCompat.getColor(mContext, R.color.status_waiting_text)
                );
                orderMoreView.setTextColor(ContextCompat.getColor(mContext, R.color.status_waiting_text));

                mButtonSubmit.setVisibility(View.VISIBLE);

                break;
            }

            // READY: submit moves the order to SHIPPING, and the second button leads to
            // cancelOrder.
            case Order.ORDER_STATUS_READY: {

                bgColor = R.color.status_ready_bg;

                mOrderProgress.setImageResource(R.drawable.order_progress_accept);
                mButtonSubmit.setText(getResources().getString(R.string.submit_text_nhan_hang));

                mStatusTextView.setText(getResources().getString(R.string.status_ready));
                mStatusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.status_ready_text));
                mStatusTextView.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(mContext, R.drawable.status_accept),
                        null, null, null
                );
                button_bg_Border.setStroke(
                        Utility.convertDpToPixel(1, mContext),
                        ContextCompat.getColor(mContext, R.color.status_ready_text)
                );
                orderMoreView.setTextColor(ContextCompat.getColor(mContext, R.color.status_ready_text));

                mButtonHuy.setVisibility(View.VISIBLE);
                mButtonSubmit.setVisibility(View.VISIBLE);
                break;
            }

            // SHIPPING: submit asks for confirmation and then moves the order to SHIPPED; the
            // second button still leads to cancelOrder.
            case Order.ORDER_STATUS_SHIPPING: {

                bgColor = R.color.status_shipping_bg;

                mOrderProgress.setImageResource(R.drawable.order_progress_shipping);
                mButtonSubmit.setText(getResources().getString(R.string.submit_text_ship_xong));

                mStatusTextView.setText(getResources().getString(R.string.status_shipping));
                mStatusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.status_shipping_text));
                mStatusTextView.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(mContext, R.drawable.status_shipping),
                        null, null, null
                );

                button_bg_Border.setStroke(
                        Utility.convertDpToPixel(1, mContext),
                        ContextCompat.getColor(mContext, R.color.status_shipping_text)
                );
                orderMoreView.setTextColor(ContextCompat.getColor(mContext, R.color.status_shipping_text));

                mButtonHuy.setVisibility(View.VISIBLE);
                mButtonSubmit.setVisibility(View.VISIBLE);

                break;
            }

            // SHIPPED: submit opens the review popup, because clickSubmit's default branch handles
            // this status.
            case Order.ORDER_STATUS_SHIPPED: {

                bgColor = R.color.status_shipped_bg;

                mOrderProgress.setImageResource(R.drawable.order_progress_done);
                mButtonSubmit.setText(getResources().getString(R.string.submit_text_danh_gia_seller));

                mStatusTextView.setText(getResources().getString(R.string.status_shipped));
                mStatusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.status_shipped_text));
                mStatusTextView.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(mContext, R.drawable.status_done),
                        null, null, null
                );

                button_bg_Border.setStroke(
                        Utility.convertDpToPixel(1, mContext),
                        ContextCompat.getColor(mContext, R.color.status_shipped_text)
                );
                orderMoreView.setTextColor(ContextCompat.getColor(mContext, R.color.status_shipped_text));

                // A verified order needs no more action from the second button. An unverified one
                // turns that button into the verification entry that onClick handles for the
                // shipped status.
                if (mOrder.isVerified()) {
                    mButtonHuy.setVisibility(View.GONE);
                } else {
                    mButtonHuy.setVisibility(View.VISIBLE);
                    mButtonHuy.setText(R.string.da_nhan_hang);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        mButtonHuy.setBackground(ContextCompat.getDrawable(this, R.drawable.verify_btn));
                    else
                        mButtonHuy.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.verify_btn));
                }

                // Private status 2 hides the review button; any other value shows it.
                mButtonSubmit.setVisibility(
                    mOrder.getPrivateStatus() == 2 ? View.GONE : View.VISIBLE
                );

                break;
            }

            default: {

                bgColor = R.color.status_deleted_bg;

                mOrderProgress.setImageResource(R.drawable.order_progress_new);
                mStatusTextView.setText(getResources().getString(R.string.status_deleted));
                mStatusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.status_deleted_text));
                mStatusTextView.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(mContext, R.drawable.status_deleted),
                        null, null, null
                );

                button_bg_Border.setStroke(
                        Utility.convertDpToPixel(1, mContext),
                        ContextCompat.getColor(mContext, R.color.status_deleted_text)
                );
                orderMoreView.setTextColor(ContextCompat.getColor(mContext, R.color.status_deleted_text));

                mButtonHuy.setVisibility(View.GONE);
                mButtonSubmit.setVisibility(View.GONE);

                break;
            }
        }

        headerShape.setColor(ContextCompat.getColor(mContext, bgColor));

        FrameLayout headerLayout = (FrameLayout)findViewById(R.id.headerFrameLayout);

        // setBackground exists only from API 16 (Jelly Bean); older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            orderMoreView.setBackground(button_bg_Border);
            headerLayout.setBackground(headerShape);
        } else {
            orderMoreView.setBackgroundDrawable(button_bg_Border);
            headerLayout.setBackgroundDrawable(headerShape);
        }

        // Revealed only after every field is filled.
        mContainer.setVisibility(View.VISIBLE);
        mOrderProgress.setVisibility(View.VISIBLE);

        // For a parent shipper the three checks below are independent, so when both a taking and a
        // child shipper exist both blocks run. The child's details then go into the hub section's
        // child views, and the direct section stays hidden.
        if (mUser.getShipperType() == User.SHIPPER_TYPE_PARENT) {
            // With no helper shipper yet, the order can be forwarded only while it is READY or
            // SHIPPING.
            if (takingShipper == null && childShipper == null) {
                if (mOrder.getStatus() == Order.ORDER_STATUS_SHIPPING || mOrder.getStatus() == Order.ORDER_STATUS_READY) {
                    mForwardOrderBtn.setVisibility(View.VISIBLE);
                }
                mShipperChildLo.setVisibility(View.GONE);
            }

            // A taking shipper moves the order into the hub section: its avatar, name, forward
            // price and hub address are shown, submit is hidden unless the order is SHIPPED, and
            // the take button is relabelled.
            if (takingShipper != null) {
                mForwardOrderBtn.setVisibility(View.GONE);
                mShipperChildLo.setVisibility(View.VISIBLE);

                mHubLayout.setVisibility(View.VISIBLE);

                CommonData.getInstance().getImageLoader(mContext).displayImage(takingShipper.getPictureUrl(), mTakingShipperAvatar);
                mTakingShipperName.setText(takingShipper.getName());
                mTakingForwardPriceTV.setText(Utility.displayCurrency(takingShipper.getForwardPrice()));

                mHubAddress.setVisibility(View.VISIBLE);
                mHubAddress.setText(takingShipper.getHubAddress());

                if (mOrder.getStatus() != Order.ORDER_STATUS_SHIPPED) {
                    mButtonSubmit.setVisibility(View.GONE);
                }

                mTakeOrderFromTaking.setText(R.string.chi_tiet);
            }

            if (childShipper != null) {
                mForwardOrderBtn.setVisibility(View.GONE);
                mShipperChildLo.setVisibility(View.VISIBLE);

                // With a taking shipper as well, the child fills the hub section's child views.
                // Otherwise the direct section is used, add-shipper is offered in READY, and the
                // take button becomes a take-back button that is hidden once the order is SHIPPED
                // or broken.
                if (takingShipper != null) {
                    CommonData.getInstance().getImageLoader(mContext).displayImage(childShipper.getPictureUrl(), mShipperAvatar);
                    mShipperName.setText(childShipper.getName());
                    mForwardPriceTV.setText(Utility.displayCurrency(childShipper.getForwardPrice()));
                }
                else {
                    mHubLayout.setVisibility(View.GONE);
                    mDirectlyLayout.setVisibility(View.VISIBLE);

                    if (mOrder.getStatus() == Order.ORDER_STATUS_READY) {
                        mAddShipperBtn.setVisibility(View.VISIBLE);
                    }

                    if (mOrder.getStatus() == Order.ORDER_STATUS_SHIPPED || mOrder.getStatus() == Order.ORDER_STATUS_BREAK) {
                        mTakeOrderFromTaking.setVisibility(View.GONE);
                    }

                    CommonData.getInstance().getImageLoader(mContext).displayImage(childShipper.getPictureUrl(), mShipperAvatarD);
                    mShipperNameD.setText(childShipper.getName());
                    mForwardPriceTVD.setText(Utility.displayCurrency(childShipper.getForwardPrice()));

                    mTakeOrderFromTaking.setText(R.string.lay_lai_don_hang);
                }

                // A parent whose order has a child shipper loses the submit button until the order
                // is SHIPPED.
                if (mOrder.getStatus() != Order.ORDER_STATUS_SHIPPED) {
                    mButtonSubmit.setVisibility(View.GONE);
                }
            }

            // When a helper shipper exists, the second button is hidden unless the order is
            // SHIPPED and still unverified. In that case the condition is false and the button
            // stays as the verification entry.
            if ((mOrder.isVerified() || mOrder.getStatus() != Order.ORDER_STATUS_SHIPPED) && (takingShipper != null || childShipper != null)) {
                mButtonHuy.setVisibility(View.GONE);
            }
        }
        else if (isChildShipper()) {
            mForwardOrderBtn.setVisibility(View.GONE);
            mShipperChildLo.setVisibility(View.VISIBLE);

            mHubLayout.setVisibility(View.GONE);
            mDirectlyLayout.setVisibility(View.VISIBLE);
            mAddShipperBtn.setVisibility(View.GONE);

            mHeaderText.setText(R.string.tt_quan_ly);
            mTakeOrderFromTaking.setVisibility(View.GONE);
            mHeaderText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.trust_shipper_ico,
                    0, 0, 0
            );

            CommonData.getInstance().getImageLoader(mContext).displayImage(mOrder.getShipperPictureUrl(), mShipperAvatarD);
            mShipperNameD.setText(mOrder.getShipperName());

            // The price shown is the sum of both forward prices when both exist, for example
            // 10,000 + 15,000 shows 25,000. With one helper it is that one's price, and with none
            // it is 0.
            if (takingShipper != null && childShipper != null) {
                mForwardPriceTVD.setText(Utility.displayCurrency(takingShipper.getForwardPrice() + childShipper.getForwardPrice()));
            }
            else if (takingShipper != null) {
                mForwardPriceTVD.setText(Utility.displayCurrency(takingShipper.getForwardPrice()));
            }
            else if (childShipper != null) {
                mForwardPriceTVD.setText(Utility.displayCurrency(childShipper.getForwardPrice()));
            }
            else {
                mForwardPriceTVD.setText(Utility.displayCurrency(0.0));
            }

            // Only a verified order hides the child shipper's second button here; in every other
            // case the status switch above decides.
            if (mOrder.isVerified()) {
                mButtonHuy.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the plain-text post used by the system share chooser and by the group post. Place
     * names are cut to 30 characters plus "...", so a 42-character name becomes 33 characters.
     * Money is given in thousands, and the category name and ". " are put in front.
     */
    private String getFeedToShare() {
        long orderId = mOrder.getOrderId();
        // A missing place falls back to the order's address string, as bindDataToViews does.
        String toAddress = mToPlace == null ? mOrder.getToAddress() : mToPlace.getName();

        if (toAddress.length() > 30) {
            toAddress = toAddress.substring(0, 30).concat("...");
        }

        String fromAddress = mFromPlace == null ? mOrder.getFromAddress() : mFromPlace.getName();

        if (fromAddress.length() > 30) {
            fromAddress = fromAddress.substring(0, 30).concat("...");
        }

        // Dividing by 1000f turns an amount of 150,000 into 150.0 before Utility.displayInt
        // formats it.
        String amount = Utility.displayInt(mOrder.getAmount() / 1000f);
        String deliveryFee = Utility.displayInt(mOrder.getDeliveryFee() / 1000f);

        String message = String.format(
                getString(R.string.share_fb_order_info),
                amount,
                deliveryFee,
                fromAddress,
                toAddress,
                mOrder.getSellerPhone(),
                orderId
        );

        // The note template takes the description as an extra argument before the order id; a null
        // or empty description keeps the shorter template.
        String note = mOrder.getDescription();

        if (note != null && !note.isEmpty()) {
            message = String.format(
                    getString(R.string.share_fb_order_info_note),
                    amount,
                    deliveryFee,
                    fromAddress,
                    toAddress,
                    mOrder.getSellerPhone(),
                    note,
                    orderId
            );
        }

        return String.format("%s. %s",
                Order.categoryFromId(mOrder.getCategoryId(), mContext),
                message);
    }

    /**
     * Opens FbGroupSettingActivity with the share text and IsPost set to true. It is started
     * without a request code, so nothing comes back to onActivityResult.
     */
    public void fbSendGroup() {
        Intent intent = new Intent(mContext, FbGroupSettingActivity.class);
        intent.putExtra("Message", getFeedToShare());
        intent.putExtra("IsPost", true);
        mContext.startActivity(intent);
    }

    /**
     * Runs the submit action for the current status. Every branch that reaches the server changes
     * mOrder only after the request succeeds and then binds again, so the button moves to the next
     * step without a refetch.
     */
    private void clickSubmit() {
        mNeedReloadWhenBack = true;

        switch (mOrder.getStatus()) {
            case Order.ORDER_STATUS_WAITING: {

                // Private status 1 turns submit into a cancel, matching the label that
                // bindDataToViews gave it.
                if (mOrder.getPrivateStatus() == 1) {
                    cancelOrder();
                    break;
                }

                // Asks the user to confirm accepting at the delivery fee. The accept request sends
                // only the order id, while the bid dialog sends the same endpoint a BidPrice as
                // well.
                String message = String.format(getString(R.string.bid_price_alert), Utility.displayCurrency(
                                mOrder.getDeliveryFee()
                        )
                );

                Utility.showMessageConfirm(mContext, 0, message, 0, 0, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HttpRequest httpRequest = new HttpRequest();
                        JSONObject requestParams = new JSONObject();

                        try {
                            requestParams.put("OrderId", mOrder.getOrderId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        httpRequest.postDataWithAuthToken(
                                OrderDetailShipperActivity.this,
                                false,
                                "https://delivery.example/api/Order/AskToAcceptOrder",
                                requestParams,
                                new ResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, JSONObject response) {
                                        Log.d(TAG, response.toString());

                                        // Private status 1 makes the next bind show the cancel
                                        // label and open the seller contact popup.
                                        mOrder.setPrivateStatus(1);
                                        bindDataToViews();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, String message) {
                                        Utility.showErrorDialog(message, getString(R.string.thong_bao));
                                    }
                                }
                        );
                    }
                });
                break;
            }

            // READY moves to SHIPPING without a confirmation dialog.
            case Order.ORDER_STATUS_READY: {

                HttpRequest httpRequest = new HttpRequest();
                JSONObject requestParams = new JSONObject();

                try {
                    requestParams.put("OrderId", mOrder.getOrderId());
                    requestParams.put("Status", Order.ORDER_STATUS_SHIPPING);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                httpRequest.postDataWithAuthToken(
                        this,
                        false,
                        "https://delivery.example/api/Order/ChangeStatus",
                        requestParams,
                        new ResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                                Log.d(TAG, response.toString());

                                mOrder.setStatus(Order.ORDER_STATUS_SHIPPING);
                                bindDataToViews();
                            }

                            @Override
                            public void onFailure(int statusCode, String message) {
                                Utility.showErrorDialog(message, getString(R.string.thong_bao));
                            }
                        }
                );
                break;
            }

            // SHIPPING needs a confirmation dialog before the order is marked SHIPPED.
            case Order.ORDER_STATUS_SHIPPING: {
                Utility.showMessageConfirm(mContext,
                        0,
                        mContext.getString(R.string.done_order_alert),
                        0,
                        0,
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HttpRequest httpRequest = new HttpRequest();
                                JSONObject requestParams = new JSONObject();

                                try {
                                    requestParams.put("OrderId", mOrder.getOrderId());
                                    requestParams.put("Status", Order.ORDER_STATUS_SHIPPED);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                httpRequest.postDataWithAuthToken(
                                        OrderDetailShipperActivity.this,
                                        false,
                                        "https://delivery.example/api/Order/ChangeStatus",
                                        requestParams,
                                        new ResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, JSONObject response) {
                                                Log.d(TAG, response.toString());
                                                mOrder.setStatus(Order.ORDER_STATUS_SHIPPED);
                                                bindDataToViews();

                                                // The shipped branch of bindDataToViews shows submit
                                                // again. A child shipper who is the order's own
                                                // child shipper gets it hidden here right after the
                                                // bind, so that user cannot review.
                                                if (isChildShipper() && mOrder.getChildShipper() != null
                                                        && mOrder.getChildShipper().getShipperId() == mUser.getUserId()) {
                                                    mButtonSubmit.setVisibility(View.GONE);
                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, String message) {
                                                Utility.showErrorDialog(message, getString(R.string.thong_bao));
                                            }
                                        }
                                );
                            }
                        });
                break;
            }

            // Reached from SHIPPED, where submit is labelled for review; bindDataToViews hides
            // submit for statuses without their own case.
            default: {
                showPopupReview();
                break;
            }
        }
    }

    /**
     * Bottom-anchored bid dialog. The input is in thousands, and the allowed bid runs from the
     * delivery fee up to a cap based on the distance.
     */
    private void bidPrice() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.popup_bid_price);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.setCancelable(true);
        dialogWindow.setGravity(Gravity.BOTTOM);

        final EditText bidPrice = (EditText) dialog.findViewById(R.id.textBid);
        // The field starts at the fee in thousands with no decimals, for example a fee of 25,000
        // shows "25".
        bidPrice.setText(String.format("%.0f", mOrder.getDeliveryFee() / 1000f));

        TextView bidPriceDetails = (TextView) dialog.findViewById(R.id.bidPriceDetails);

        // The cap is 10,000 per distance unit with a floor of 30,000. If the fee is already above
        // that, the cap becomes the fee plus 30,000. Examples: distance 2.5 gives 25,000, raised
        // to 30,000; distance 8 with a fee of 100,000 gives 80,000, replaced by 130,000.
        float maxBid = mOrder.getDistance() * 10000;

        if (maxBid < 30*1000) {
            maxBid = 30*1000;
        }

        if (mOrder.getDeliveryFee() > maxBid) {
            maxBid = mOrder.getDeliveryFee() + 30 * 1000;
        }

        final float finalBid = maxBid;

        bidPriceDetails.setText(
                String.format(getString(R.string.bid_price_inform),
                        Utility.displayCurrency(mOrder.getDeliveryFee()),
                        Utility.displayCurrency(maxBid))
        );

        Button btnBid = (Button)dialog.findViewById(R.id.btnBid);
        btnBid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field does nothing and the dialog stays open.
                if (bidPrice.getText().toString().isEmpty()) {
                    return;
                }

                long bid = Long.parseLong(bidPrice.getText().toString());

                // The typed number is in thousands, so "40" becomes 40,000 before the range check
                // and the request.
                bid *= 1000;

                float checkBid = bid;

                // Bids below the fee or above the cap are dropped silently and the dialog stays
                // open for another try.
                if (checkBid < mOrder.getDeliveryFee() || checkBid > finalBid) {
                    return;
                }

                HttpRequest httpRequest = new HttpRequest();

                JSONObject requestParams = new JSONObject();

                try {
                    requestParams.put("OrderId", mOrder.getOrderId());
                    requestParams.put("BidPrice", bid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                httpRequest.postDataWithAuthToken(
                        OrderDetailShipperActivity.this,
                        false,
                        "https://delivery.example/api/Order/AskToAcceptOrder", requestParams, new ResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                                dialog.dismiss();
                                // Private status 1 makes the rebind show the cancel state; the
                                // seller contact popup is then opened here as well.
                                mOrder.setPrivateStatus(1);
                                bindDataToViews();
                                Utility.showPopupContact(mContext, mOrder.getSellerPhone(), true, "", mOrder.getSellerFaceId());
                            }

                            @Override
                            public void onFailure(int statusCode, String message) {
                                // The dialog closes on failure too, so a new bid means opening it
                                // again.
                                dialog.dismiss();
                                Utility.showErrorDialog(message, getString(R.string.thong_bao));
                            }
                        }
                );
            }
        });

        dialog.show();
    }

    /**
     * Utility.showCancelOrderOption passes the tapped view to this listener, and that view's tag
     * carries the reason. A null or empty tag sends nothing. Success marks the order BREAK on the
     * server and closes the screen, returning NeedReload.
     */
    private void cancelOrder() {
        Utility.showCancelOrderOption(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view.getTag();

                if (tag == null) {
                    return;
                }

                String reason = tag.toString();

                if (reason.isEmpty()) {
                    return;
                }

                HttpRequest httpRequest = new HttpRequest();
                JSONObject requestParams = new JSONObject();

                try {
                    requestParams.put("OrderId", mOrder.getOrderId());
                    requestParams.put("Status", Order.ORDER_STATUS_BREAK);
                    requestParams.put("Reason", reason);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                httpRequest.postDataWithAuthToken(
                        mContext,
                        false,
                        "https://delivery.example/api/Order/ChangeStatus", requestParams, new ResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                                // Set before finish so the caller receives NeedReload and
                                // refreshes its list.
                                mNeedReloadWhenBack = true;
                                finish();
                            }

                            @Override
                            public void onFailure(int statusCode, String message) {
                                Utility.showErrorDialog(message, getString(R.string.thong_bao));
                            }
                        }
                );
            }
        });
    }

    /**
     * Most cases read mOrder directly, so they assume the order has loaded.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // A child-shipper user opens the order's own shipper's profile; anyone else opens the
            // child shipper's. With no child shipper the tap does nothing.
            case R.id.shipperAvatar:
            case R.id.shipperAvatar_o:
                if (mOrder.getChildShipper() != null) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);

                    if (isChildShipper()) {
                        intent.putExtra("UserId", mOrder.getShipperId());
                    }
                    else {
                        intent.putExtra("UserId", mOrder.getChildShipper().getShipperId());
                    }

                    startActivity(intent);
                }
                break;

            // Same rule for the taking shipper's avatar: a child shipper opens the order's own
            // shipper's profile, and others open the taking shipper's.
            case R.id.takingShipperAvatar:
                Intent intent = new Intent(mContext, ProfileActivity.class);

                if (isChildShipper()) {
                    intent.putExtra("UserId", mOrder.getShipperId());
                }
                else {
                    intent.putExtra("UserId", mOrder.getTakingShipper().getShipperId());
                }

                startActivity(intent);

                break;

            case R.id.buttonMap: {
                // RouteMapActivity gets both ends' addresses, details and coordinates, the status,
                // both helper shippers and the user's shipper type under the "mShipM" key.
                Intent map = new Intent(mContext, RouteMapActivity.class);
                map.putExtra("FromAddress", mOrder.getFromAddress());
                map.putExtra("FromAddDetail", mOrder.getFromAddDetail());
                map.putExtra("FromLat", mOrder.getFromLat());
                map.putExtra("FromLng", mOrder.getFromLng());
                map.putExtra("ToAddress", mOrder.getToAddress());
                map.putExtra("ToAddDetail", mOrder.getToAddDetail());
                map.putExtra("ToLat", mOrder.getToLat());
                map.putExtra("ToLng", mOrder.getToLng());
                map.putExtra("Status", mOrder.getStatus());
                map.putExtra("ChildShipper", mOrder.getChildShipper());
                map.putExtra("TakingShipper", mOrder.getTakingShipper());
                map.putExtra("mShipM", mUser.getShipperType());
                startActivity(map);
            }
            break;

            case R.id.btnSubmit: {
                clickSubmit();
            }
            break;

            case R.id.orderDetailLayout:
            case R.id.buttonOrderMore: {
                Utility.showPopupOrderDetailMore(mContext, mOrder);
            }
            break;

            case R.id.infoSeller: {
                Intent seller = new Intent(mContext, ProfileActivity.class);
                seller.putExtra("UserId", mOrder.getSellerId());
                startActivity(seller);
            }
            break;

            // While the order is waiting or broken the buyer's number is kept back and an alert is
            // shown instead; otherwise the receiver contact popup opens.
            case R.id.buyerContact:
            {
                if (mOrder.getStatus() == Order.ORDER_STATUS_WAITING || mOrder.getStatus() == Order.ORDER_STATUS_BREAK) {
                    Utility.showErrorDialog(mContext.getString(R.string.alert_call_buyer),
                            mContext.getString(R.string.thong_bao));
                }
                else {
                    Utility.showPopupContact(mContext, mOrder.getReceiverPhone(), false,"","");
                }
            }
            break;

            case R.id.buttonLienHeSellerCall: {
                // Each tap spins the icon a full turn from its current angle, so repeated taps
                // keep turning it instead of snapping back. The call passes the seller id and
                // order id along with the number.
                float currentRotation = view.getRotation();
                view.animate().rotation(currentRotation + 360f).setInterpolator(new AccelerateDecelerateInterpolator());
                Utility.call(mContext, mOrder.getSellerPhone(), mOrder.getSellerId(), mOrder.getOrderId());
            }
            break;

            case R.id.buttonLienHeSellerMess: {
                float currentRotation = view.getRotation();
                view.animate().rotation(currentRotation + 360f).setInterpolator(new AccelerateDecelerateInterpolator());
                Utility.sms(mContext, mOrder.getSellerPhone(), "");
            }
            break;

            case R.id.buttonLienHeCall:
            case R.id.buttonLienHeCall_o:
            {
                float currentRotation = view.getRotation();
                view.animate().rotation(currentRotation + 360f).setInterpolator(new AccelerateDecelerateInterpolator());
                // Calls the child shipper when there is one. With none, a child-shipper user calls
                // the order's own shipper, and anyone else gets no call.
                SubShipper subShipper = mOrder.getChildShipper();

                if (subShipper != null)
                    Utility.call(mContext, subShipper.getPhone(), subShipper.getShipperId(), mOrder.getOrderId());
                else {
                    if (isChildShipper()) {
                        Utility.call(mContext, mOrder.getShipperPhone(), mOrder.getShipperId(), mOrder.getOrderId());
                    }
                }
            }
            break;

            case R.id.buttonLienHeMess:
            case R.id.buttonLienHeMess_o: {
                    float currentRotation = view.getRotation();
                    view.animate().rotation(currentRotation + 360f).setInterpolator(new AccelerateDecelerateInterpolator());
                    // Same choice as the call buttons, but it opens an SMS with an empty body.
                    SubShipper shipper = mOrder.getChildShipper();
                    if (shipper != null) {
                        Utility.sms(mContext, shipper.getPhone(), "");
                    }
                    else {
                        if (isChildShipper()) {
                            Utility.sms(mContext, mOrder.getShipperPhone(), "");
                        }
                    }
                }
                break;

            // A waiting order without private status 1 opens the bid dialog. A SHIPPED order
            // starts verification. Every other state cancels.
            case R.id.btnHuy: {
                if (mOrder.getStatus() == Order.ORDER_STATUS_WAITING
                    && mOrder.getPrivateStatus() != 1) {
                    bidPrice();
                }
                else {

                    if (mOrder.getStatus() == Order.ORDER_STATUS_SHIPPED) {
                        // Verified or with a photo: an unverified order that has a photo is
                        // offered the phone check; a verified order without a photo goes to the
                        // photo upload; verified with a photo does nothing. With neither, a
                        // chooser offers the phone check (item 0) or a photo (item 1).
                        if (mOrder.isVerified() || mOrder.isHasVerifyImage()) {
                            if (!mOrder.isVerified()) {
                                Utility.showMessageConfirm(this, R.string.thong_bao, getString(R.string.verify_order_by_ship),
                                        0, 0, null,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Account Kit is initialised each time, and
                                                // verifyOrder starts only from the init callback, so
                                                // the SDK is ready before its activity opens.
                                                AccountKit.initialize(getApplicationContext(),
                                                        new AccountKit.InitializeCallback() {
                                                            @Override
                                                            public void onInitialized() {
                                                                verifyOrder();
                                                            }
                                                        });
                                            }
                                        }
                                );
                            } else {
                                if (!mOrder.isHasVerifyImage()) {
                                    verifyOrderByImage();
                                }
                            }
                        } else {
                            CharSequence[] cs = { getString(R.string.verify_order_otp), getString(R.string.verify_order_picture) };
                            AlertDialog.Builder dialog = new AlertDialog.Builder(
                                    new ContextThemeWrapper(this, R.style.Base_Theme_AppCompat_Light_Dialog));
                            dialog.setItems(cs, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (i == 0) {
                                        Utility.showMessageConfirm(mContext, R.string.thong_bao,
                                                getString(R.string.verify_order_by_ship), 0, 0, null,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        AccountKit.initialize(getApplicationContext(),
                                                                new AccountKit.InitializeCallback() {
                                                                    @Override
                                                                    public void onInitialized() {
                                                                        verifyOrder();
                                                                    }
                                                                });
                                                    }
                                                }
                                        );
                                    } else {
                                        verifyOrderByImage();
                                    }
                                }
                            });
                            dialog.show();
                        }
                    }
                    else {
                        cancelOrder();
                    }
                }
            }
            break;

            case R.id.addShipperLayout:
            case R.id.hub_layout: {
                // This is the intent local declared in the takingShipperAvatar case. A switch is
                // one scope, so it is assigned here before use.
                intent = new Intent(mContext, HubDeliveryActivity.class);
                intent.putExtra("Order", mOrder);
                // HubDeliveryActivity's result reloads the order only when it returns result code
                // 77.
                startActivityForResult(intent, HUB_DELIVERY);
            }
            break;

            case R.id.sendToEmpLo: {
                // The hub route is offered only for READY orders; other statuses get only the
                // direct item, so index 1 never occurs for them.
                CharSequence[] items = {getString(R.string.giao_truc_tiep), getString(R.string.gia0_qua_hub)};

                if (mOrder.getStatus() != Order.ORDER_STATUS_READY) {
                    items = new CharSequence[]{getString(R.string.giao_truc_tiep)};
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                // -1 means no item is preselected. Item 0 picks a shipper in
                // FavoriteShipperActivity with ShipperType 2, item 1 opens the hub screen, and the
                // list closes after either.
                dialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent;
                        switch (i) {
                            case 0 : {
                                intent = new Intent(mContext, FavoriteShipperActivity.class);
                                intent.putExtra("ShipperType", 2);
                                intent.putExtra("Order", mOrder);
                                startActivityForResult(intent, SELECT_DELIVERY_SHIPPER);
                            }
                            break;
                            case 1: {
                                intent = new Intent(mContext, HubDeliveryActivity.class);
                                intent.putExtra("Order", mOrder);
                                startActivityForResult(intent, HUB_DELIVERY);
                            }

                            break;
                        }
                        dialogInterface.dismiss();
                    }
                });
                dialog.setTitle(R.string.chon_hinh_thuc_giao_hang);
                dialog.show();
            }
            break;

            case R.id.takeOrderFromTakingShipperBtn: {
                float currentRotation = view.getRotation();

                view.animate().rotation(currentRotation + 360f).setInterpolator(new AccelerateDecelerateInterpolator());

                final SubShipper childShipper = mOrder.getChildShipper();

                // With a taking shipper the button opens the hub screen. Otherwise it needs a
                // child shipper and a confirmation before takeOrderBack; with neither it returns
                // early.
                if (mOrder.getTakingShipper() != null) {
                    intent = new Intent(mContext, HubDeliveryActivity.class);
                    intent.putExtra("Order", mOrder);
                    startActivityForResult(intent, HUB_DELIVERY);
                }
                else {
                    if (childShipper == null) {
                        return;
                    }

                    Utility.showMessageConfirm(mContext,
                            0,
                            getString(R.string.ask_to_take_order_back),
                            0,
                            0,
                            null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    takeOrderBack(childShipper.getShipperId());
                                }
                            });
                }
            }
            break;

            case R.id.check_qr_btn: {
                // Passes the order id to QrReaderActivity under CHECK_QR.
                intent = new Intent(mContext, QrReaderActivity.class);
                intent.putExtra("OrderId", mOrder.getOrderId());
                startActivityForResult(intent, CHECK_QR);
            }
            break;

            case R.id.orderImage:
                Intent imageIntent = new Intent(mContext, PhotoViewerActivity.class);
                imageIntent.putExtra("PictureUrl", mOrder.getPictureUrl());
                startActivity(imageIntent);
                break;

            // Shows the verification photo that the order reports, or the one set after an upload.
            case R.id.viewVerifyImgBtn:
                Intent verifyImageIntent = new Intent(mContext, PhotoViewerActivity.class);
                verifyImageIntent.putExtra("PictureUrl", mOrder.getVerifyImageUrl());
                mContext.startActivity(verifyImageIntent);
                break;

            case R.id.takingShipperContactBtnCall: {
                    float currentRotation = view.getRotation();
                    view.animate().rotation(currentRotation + 360f).setInterpolator(new AccelerateDecelerateInterpolator());
                    TakingShipper shipper = mOrder.getTakingShipper();

                    // Calls only when the order has a taking shipper with a non-empty phone
                    // number.
                    if (mOrder.getTakingShipper() != null) {
                        String phone = shipper.getPhone();
                        if (!phone.isEmpty()) {
                            Utility.call(mContext, phone, shipper.getShipperId(), mOrder.getOrderId());
                        }
                    }
                }
                break;

            case R.id.takingShipperContactBtnMess: {
                    float currentRotation = view.getRotation();
                    view.animate().rotation(currentRotation + 360f).setInterpolator(new AccelerateDecelerateInterpolator());
                    // Starting with "" means no taking shipper, or one with an empty phone, sends
                    // nothing.
                    String phone = "";

                    if (mOrder.getTakingShipper() != null) {
                        phone = mOrder.getTakingShipper().getPhone();
                    }

                    if (!phone.isEmpty()) {
                        Utility.sms(mContext, phone, "");
                    }
                }
                break;

            case R.id.sharing_order: {
                showSharingDialog();
            }
            break;

            default:
                break;
        }
    }

    /**
     * Opens the Account Kit phone screen asking for an access token. It uses the app's orange as
     * the primary colour, a black tint at 0.6 over the background image, +84 as the default
     * country code, and the receiver's phone as the initial number. The result returns under
     * VERIFY_PHONE, and onActivityResult passes the token to sendVerificationOrder.
     */
    private void verifyOrder() {
        Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);

        configurationBuilder.setUIManager(new SkinManager(SkinManager.Skin.CONTEMPORARY,
                ContextCompat.getColor(mContext, R.color.orange_color),
                R.drawable.intro_status,
                SkinManager.Tint.BLACK,
                0.6));

        configurationBuilder.setDefaultCountryCode("+84");

        configurationBuilder.setInitialPhoneNumber(new PhoneNumber("+84", mOrder.getReceiverPhone(), null));

        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());

        startActivityForResult(intent, VERIFY_PHONE);
    }

    /**
     * Offers a gallery pick (item 0) or a new camera photo (item 1). Both results arrive in
     * onActivityResult, which uploads through sendVerifyImage.
     */
    private void verifyOrderByImage() {
        CharSequence[] cs = {getString(R.string.from_lib_picture), getString(R.string.take_new_picture)};
        AlertDialog.Builder dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.Base_Theme_AppCompat_Light_Dialog));
        dialog.setItems(cs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    // Cleared so that onActivityResult takes the picked image's URI from the
                    // result data instead of a stale camera URI.
                    mImageUri = null;
                    Intent pickIntent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    startActivityForResult(pickIntent, CreateOrderActivity.PICK_IMAGE_REQUEST);
                } else {
                    // Android M Permission check, for the camera and the photo's MediaStore row below.
                    if (Utility.lacksCameraRights(OrderDetailShipperActivity.this)) {
                        ActivityCompat.requestPermissions(OrderDetailShipperActivity.this, Utility.CAMERA_RIGHTS, 99);
                    } else {
                        // Open the default camera. It writes the photo into a new MediaStore row,
                        // whose file sendVerifyImage uploads in place of any earlier pick.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        mImageUri = Utility.cameraOutput(OrderDetailShipperActivity.this, intent);
                        startActivityForResult(intent, CreateOrderActivity.CAMERA_REQUEST);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Sends the Account Kit token with the order id to VerifiedOrder. A JSONException stops before
     * any request is made. Success hides the verification button and logs out of Account Kit, so
     * the next phone check starts fresh; mOrder's verified flag is left as it was.
     */
    private void sendVerificationOrder(String accessToken) {
        HttpRequest httpRequest = new HttpRequest();

        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("OrderId", mOrder.getOrderId());
            requestParams.put("AccessToken", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        httpRequest.postDataWithAuthToken(
                mContext,
                false,
                "https://delivery.example/api/Order/VerifiedOrder", requestParams, new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        mButtonHuy.setVisibility(View.GONE);
                        AccountKit.logOut();
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        Utility.showErrorDialog(message, mContext.getString(R.string.error_occus));
                    }
                }
        );
    }

    /**
     * Builds a multipart request with an "Image" part and a "Data" part. The bitmap only decides
     * whether an image part is added: the bytes sent are read from the file that the MediaStore
     * DATA column gives for mImageUri, not from the bitmap.
     */
    private void sendVerifyImage(Bitmap bitmap) {
        MultipartEntityBuilder requestEntity = MultipartEntityBuilder.create();
        requestEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("OrderId", mOrder.getOrderId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (bitmap != null) {
                try {
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor =
                            getContentResolver().query(mImageUri, projection, null, null, null);
                    // The file name is the last segment of the URI path, so a path ending in
                    // /media/57 sends the name "57".
                    cursor.moveToFirst();
                    String imagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                    cursor.close();
                    String[] segments = mImageUri.getPath().split("/");
                    String imageName = segments[segments.length - 1];
                    requestEntity.addBinaryBody("Image", new File(imagePath), ContentType.APPLICATION_OCTET_STREAM, imageName);

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            // The auth token travels inside the JSON Data part, next to the order id.
            jsonParams.put("AuthToken", CommonData.getInstance().getUser().getAuthToken());
            requestEntity.addTextBody("Data", jsonParams.toString(), ContentType.APPLICATION_JSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.postDataWithMultiPartEntity(
                this,
                "https://delivery.example/api/Order/VerifyOrderWithImage",
                requestEntity,
                new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        // After success the order points at the VerifyImage address for its id, so
                        // viewVerifyImgBtn shows the new photo without a refetch.
                        mImageUri = null;
                        mOrder.setVerifyImageUrl(
                                String.format("https://delivery.example/api/Order/VerifyImage/%d",
                                        mOrder.getOrderId())
                        );
                        mOrder.setHasVerifyImage(true);
                        findViewById(R.id.verifyImageLo).setVisibility(View.VISIBLE);
                        Utility.showErrorDialog("Gửi ảnh xác nhận đơn hàng thành công", "");
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        Utility.showErrorDialog(message, getString(R.string.error_occus));
                    }
                });
    }

    /**
     * The branches are independent ifs, not an else chain, and the Facebook callback manager at
     * the end sees every result. The one exception is the VERIFY_PHONE branch, which returns
     * before the end when data is null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CreateOrderActivity.PICK_IMAGE_REQUEST || requestCode == CreateOrderActivity.CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                try {
                    // A camera capture has already set mImageUri; a gallery pick leaves it null,
                    // so the picked URI comes from the result. A cancelled pick or capture fails
                    // the RESULT_OK check and uploads nothing.
                    if (mImageUri == null) {
                        mImageUri = data.getData();
                    }

                    Bitmap bitmap = null;

                    if (mImageUri != null) {
                        // The whole bitmap is decoded only to check that the image can be read. A
                        // missing file, an IO error or running out of memory is logged and nothing
                        // is uploaded.
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
                        sendVerifyImage(bitmap);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }

        // Any result from the shipper picker reloads the order, including a cancel.
        if (requestCode == SELECT_DELIVERY_SHIPPER) {
            getOrderDetail(false);
        }

        if (requestCode == HUB_DELIVERY && resultCode == 77) {
            getOrderDetail(false);
        }

        // Two lookups: the picked contact's _ID, then that contact's phone rows. The first number
        // opens the SMS app with the share message, and the order id fills both of its
        // placeholders. A contact without a phone opens nothing.
        if (requestCode == CreateOrderActivity.PICK_CONTACT_CODE && resultCode == RESULT_OK) {
            Cursor c1 = getContentResolver().query(data.getData(), new String[]{ContactsContract.Contacts._ID}, null, null, null);
            String id = null;

            if (c1.moveToFirst())
                id = c1.getString(c1.getColumnIndex(ContactsContract.Contacts._ID));

            c1.close();

            Cursor cursor = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Phone.DATA },
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "= ? ", new String[] { id }, null);

            if (cursor.moveToFirst()) {
                String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setData(Uri.parse("sms:" + phoneNumber));
                smsIntent.putExtra("sms_body",
                        String.format(getString(R.string.share_sms_message), mOrder.getOrderId(), mOrder.getOrderId())
                );

                startActivity(smsIntent);
            }

            cursor.close();
        }

        if (requestCode == VERIFY_PHONE) {

            // Null data, for example when the user backs out, ends the whole method here, so the
            // Facebook forwarding below is skipped for this result.
            if (data == null) {
                return;
            }

            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            // A token is sent only when there was no error, the flow was not cancelled, and a
            // token came back.
            if (loginResult.getError() == null && !loginResult.wasCancelled()) {
                final com.facebook.accountkit.AccessToken accessToken = loginResult.getAccessToken();
                if (accessToken != null) {
                    sendVerificationOrder(accessToken.getToken());
                }
            }
        }

        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Overridden so that every exit path, back button included, since Activity's default back
     * handling calls finish, returns NeedReload once a state-changing action has happened. Without
     * the flag, the result is left as it was.
     */
    @Override
    public void finish() {
        if (mNeedReloadWhenBack) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("NeedReload", true);
            setResult(RESULT_OK, returnIntent);
        }

        super.finish();
    }

    /**
     * True only when both user and order are loaded, the status is above WAITING, the user is a
     * child-type shipper, and the order belongs to a different positive shipper id. For example, a
     * READY order held by shipper 12 seen by child user 30 gives true, while user 12 or a waiting
     * order gives false.
     */
    private boolean isChildShipper() {
        if (mUser == null || mOrder == null) {
            return false;
        }

        if (mOrder.getStatus() <= Order.ORDER_STATUS_WAITING || mUser.getShipperType() != User.SHIPPER_TYPE_CHILD ||
                mOrder.getShipperId() <= 0 || mOrder.getShipperId() == mUser.getUserId()) {
            return false;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Forwards the order back with the child's id, price 0 and IsForward false. Success only
     * changes views: it shows the two actions and the forward entry and hides the shipper section.
     * mOrder still lists the child shipper, so a bindDataToViews before the next fetch draws the
     * child shipper again.
     */
    private void takeOrderBack(long childShipperId) {
        HttpRequest httpRequest = new HttpRequest();
        JSONObject requestParams = new JSONObject();

        try {
            requestParams.put("OrderId", mOrder.getOrderId());
            requestParams.put("ShipperId", childShipperId);
            requestParams.put("Price", 0);
            requestParams.put("IsForward", false);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        httpRequest.postDataWithAuthToken(
                mContext,
                false,
                "https://delivery.example/api/TrustShipper/ForwardOrder", requestParams, new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        mButtonHuy.setVisibility(View.VISIBLE);
                        mButtonSubmit.setVisibility(View.VISIBLE);
                        mForwardOrderBtn.setVisibility(View.VISIBLE);
                        mShipperChildLo.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        Utility.showErrorDialog(message, mContext.getString(R.string.error_occus));
                    }
                }
        );
    }

    /**
     * Review dialog with a star rating and text. Submit closes the dialog before sending, so a
     * failed request shows an error and the typed review is gone. Success flags NeedReload and
     * closes the screen.
     */
    public void showPopupReview() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_review);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button btnClose = (Button)dialog.findViewById(R.id.buttonClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final RatingBar ratingBar = (RatingBar)dialog.findViewById(R.id.ratingBar);
        final EditText textReview = (EditText)dialog.findViewById(R.id.textReview);

        Button btnSubmit = (Button)dialog.findViewById(R.id.btnSubmitReview);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                HttpRequest httpRequest = new HttpRequest();
                JSONObject requestParams = new JSONObject();

                try {
                    requestParams.put("OrderId", mOrder.getOrderId());
                    // The rating is sent as the RatingBar's float value, so half stars such as 3.5
                    // reach the server unchanged.
                    requestParams.put("Rate", ratingBar.getRating());
                    requestParams.put("Feedback", textReview.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                httpRequest.postDataWithAuthToken(mContext, false, "https://delivery.example/api/Order/CreateUserRate", requestParams, new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        mNeedReloadWhenBack = true;
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        Utility.showErrorDialog(message, getString(R.string.thong_bao));
                    }
                });
            }
        });

        dialog.show();
    }
}
