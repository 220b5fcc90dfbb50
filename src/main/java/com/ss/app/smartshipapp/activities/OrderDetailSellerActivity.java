/*
 * Shows one delivery order from the seller's side and lets the seller act on it according to the
 * order's status. onCreate wires the click targets and, once CommonData holds a user (logging in
 * first if it does not), getOrderDetail posts the intent's order id. Its success handler parses
 * the order with Gson, builds the shipper list for waiting orders, and calls bindDataToViews,
 * which fills the fields and styles the screen for the current status. onClick then routes taps to
 * the cancel, review, verification, map, contact, profile and sharing flows, and onActivityResult
 * handles what comes back from editing, contact picking, Account Kit and Facebook login. Most
 * handlers read mOrder, which only a successful fetch sets, and mNeedReloadWhenBack makes finish
 * return a reload flag to the caller.
 */
package com.ss.app.smartshipapp.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.ListShipperAdapter;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.custom.RoundedImageView;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.objects.Place;
import com.ss.app.smartshipapp.objects.Shipper;
import com.ss.app.smartshipapp.objects.SubShipper;
import com.ss.app.smartshipapp.objects.TakingShipper;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ICallback;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaseActivity supplies the header helpers used here (setTextCenter, showMenuRight,
 * hideRightTextMenu, handleRightLogic) and is itself the click listener passed to every
 * setOnClickListener(this), so all taps arrive in onClick below.
 */
public class OrderDetailSellerActivity extends BaseActivity {
    private Context mContext;
    private static final String TAG = "OrderDetailSeller";
    /**
     * Request code for the edit screen that handleRightLogic opens; a RESULT_OK answer under this
     * code evicts the cached order picture and fetches the order again.
     */
    private static final int REQUEST_CODE_EDIT_ORDER = 78;
    private ImageView mOrderProgress;
    private TextView mStatusTextView;
    private TextView mShipperHeaderText;
    private LinearLayout mNotes;
    private LinearLayout mShippersContainer;
    private ListView mListView;
    /**
     * Replaced as a whole by each successful fetch; acceptShipper changes its fields in place just
     * before it fetches again.
     */
    private Order mOrder;
    private LinearLayout mContainer;
    /**
     * Copied from mOrder in bindDataToViews; a null place means only the plain address strings
     * exist, which hides the map button and makes getFeedToShare use the address instead of the
     * place name.
     */
    private Place mFromPlace;
    private Place mToPlace;
    private User mUser;
    /**
     * Built only for waiting orders whose response carries a "Shippers" array; later fetches that
     * take neither branch leave the previous adapter in place, and bindDataToViews reads its count
     * for the receivers alert.
     */
    private ListShipperAdapter mShipperAdapter;
    private ImageButton mButtonContactCall;
    private ImageButton mButtonContactMess;
    private TextView mButtonMap;
    private Button mButtonSubmit;
    private Button mButtonCancel;
    /**
     * Created only when no Facebook access token exists at startup, so it stays null otherwise and
     * onActivityResult then skips forwarding results to it.
     */
    private CallbackManager mCallbackManager;
    private String mMessage;
    /**
     * Set by a submit tap, by a successful cancel or review, and by acceptShipper; finish turns it
     * into a RESULT_OK answer with the NeedReload extra.
     */
    private boolean mNeedReloadWhenBack = false;
    private boolean mIsGCM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        this.setContentView(R.layout.activity_order_detail_seller);
        setTextCenter(getString(R.string.header_order_detail));
        mIsGCM = getIntent().getBooleanExtra("IsGCM", false);
        mContainer = (LinearLayout) findViewById(R.id.contentContainer);
        // The content stays hidden until bindDataToViews makes it visible at the end, so no empty
        // form shows while the request is in flight.
        mContainer.setVisibility(View.GONE);
        mOrderProgress = (ImageView) findViewById(R.id.orderProgress);
        mButtonSubmit = (Button) findViewById(R.id.btnSubmit);
        mButtonCancel = (Button) findViewById(R.id.btnHuy);
        mButtonSubmit.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);
        mShippersContainer = (LinearLayout) findViewById(R.id.shipperList);
        mNotes = (LinearLayout) findViewById(R.id.ghi_chu_layout);
        mListView = (ListView) findViewById(R.id.listShippers);
        mStatusTextView = (TextView) findViewById(R.id.status_text_view);
        mButtonContactCall = (ImageButton) findViewById(R.id.buttonLienHeCall);
        mButtonContactMess = (ImageButton) findViewById(R.id.buttonLienHeMess);
        mButtonContactCall.setOnClickListener(this);
        mButtonContactMess.setOnClickListener(this);
        mButtonMap = (Button) findViewById(R.id.buttonMap);
        mButtonMap.setOnClickListener(this);
        findViewById(R.id.sharing_order).setOnClickListener(this);
        findViewById(R.id.orderDetailLayout).setOnClickListener(this);
        findViewById(R.id.check_qr_btn).setOnClickListener(this);
        // Hidden by default; bindDataToViews shows it only for orders that report a verification
        // image, and nothing here hides it again.
        findViewById(R.id.verifyImageLo).setVisibility(View.GONE);
        findViewById(R.id.viewVerifyImgBtn).setOnClickListener(this);

        //facebook
        initFacebook();
        // With a user already cached the fetch starts at once; otherwise it is deferred to the
        // callback handed to Utility.login, which re-reads the user from CommonData before
        // fetching.
        mUser = CommonData.getInstance().getUser();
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
        // A non-empty "Message" extra is shown in its own dialog straight away, independent of
        // whether the order fetch has finished.
        mMessage = getIntent().getStringExtra("Message");
        if (mMessage != null && !mMessage.isEmpty()) {
            Utility.showErrorDialog(mMessage, getString(R.string.tin_nhan_moi));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The manager is needed only for the Facebook login started from the sharing dialog, which is
     * the path taken when no token is present.
     */
    private void initFacebook() {
        if (AccessToken.getCurrentAccessToken() == null) {
            mCallbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * The order id is read from the intent on every call, so refetches after an edit or a shipper
     * accept always load the same order. inMainThread picks the synchronous request method; only
     * acceptShipper passes true.
     */
    private void getOrderDetail(boolean inMainThread) {
        long orderId = getIntent().getLongExtra("OrderId", 0);
        // 0 is the default when the "OrderId" extra is missing, so the activity closes without
        // sending any request.
        if (orderId == 0) {
            finish();
            return;
        }
        JSONObject paramsData = new JSONObject();
        try {
            paramsData.put("OrderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequest request = new HttpRequest();
        ResponseHandler responseHandler = new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject body) {
                try {
                    // The whole order comes from the "OrderDetail" object; if that key is missing,
                    // getJSONObject throws, the catch below swallows it, bindDataToViews is
                    // skipped, and the content keeps whatever visibility it had.
                    mOrder = (new Gson()).fromJson(body.getJSONObject("OrderDetail").toString(), Order.class);
                    // Only waiting orders carry a list of candidate shippers to choose from; each
                    // element of "Shippers" is parsed separately into a Shipper, keeping the
                    // server's order.
                    if (mOrder.getStatus() == Order.ORDER_STATUS_WAITING) {
                        JSONObject orderJson = body.getJSONObject("OrderDetail");
                        // Without a "Shippers" key the list container and any earlier adapter are
                        // left untouched.
                        if (orderJson.has("Shippers")) {
                            JSONArray shipperList = orderJson.getJSONArray("Shippers");
                            Gson g = new Gson();
                            ArrayList<Shipper> shippers = new ArrayList<Shipper>();
                            for (int i = 0; i < shipperList.length(); i++) {
                                JSONObject o = shipperList.getJSONObject(i);
                                shippers.add(g.fromJson(o.toString(), Shipper.class));
                            }
                            mShippersContainer.setVisibility(View.VISIBLE);
                            // Besides the shippers and the order, the adapter gets this activity;
                            // acceptShipper is public and takes a Shipper, the type this adapter
                            // holds.
                            mShipperAdapter = new ListShipperAdapter(mContext, shippers, mOrder, OrderDetailSellerActivity.this);
                            mListView.setAdapter(mShipperAdapter);
                            // Runs after setAdapter so the new rows already exist when the list is
                            // measured.
                            Utility.getListViewSize(mListView);
                        }
                    }
                    // Runs for every status and after the adapter is set, so the receivers alert
                    // in the waiting branch sees the list from this response.
                    bindDataToViews();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                Utility.showErrorDialog(message, getString(R.string.error_occus));
            }
        };
        // The synchronous call blocks until the handler has run, so acceptShipper returns with the
        // screen already rebound; the other callers use the asynchronous method.
        if (inMainThread) {
            request.postDataWithAuthTokenSync(mContext, "https://delivery-app.example/api/Order/GetOrderDetail", paramsData,
                    responseHandler);
        } else {
            request.postDataWithAuthToken(mContext, true, "https://delivery-app.example/api/Order/GetOrderDetail",
                    paramsData, responseHandler);
        }
    }

    /**
     * Called after every successful fetch; it looks views up again each time and overwrites texts,
     * but several blocks (the trust icon, the two sub-shipper layouts, seen views, the verify
     * image layout, btnHuy) are only ever made visible here, so a rebind does not hide them.
     */
    private void bindDataToViews() {
        mFromPlace = mOrder.getFromPlace();
        mToPlace = mOrder.getToPlace();
        TextView tvMore = (TextView) findViewById(R.id.buttonOrderMore);
        tvMore.setOnClickListener(this);

        TextView id = (TextView) findViewById(R.id.idTV);
        TextView to = (TextView) findViewById(R.id.toTV);
        TextView from = (TextView) findViewById(R.id.fromTV);
        TextView timeTV = (TextView) findViewById(R.id.timeTV);
        TextView createTimeTV = (TextView) findViewById(R.id.createTimeTv);
        TextView amount = (TextView) findViewById(R.id.amountTV);
        TextView contact = (TextView) findViewById(R.id.buyerContact);
        TextView category = (TextView) findViewById(R.id.typeTV);
        TextView fee = (TextView) findViewById(R.id.feeTV);
        TextView description = (TextView) findViewById(R.id.desTV);

        // The order id is prefixed with "#", so id 1234 shows as "#1234".
        id.setText("#" + mOrder.getOrderId());
        // A Place, when present, supplies the formatted address; without one the order's raw
        // address string is shown.
        if (mFromPlace == null) {
            from.setText(mOrder.getFromAddress());
        } else {
            from.setText(mFromPlace.getAddressString());
        }
        if (mToPlace == null) {
            to.setText(mOrder.getToAddress());
        } else {
            to.setText(mToPlace.getAddressString());
        }
        // The route map needs both endpoints as places, so either being null hides the button.
        mButtonMap.setVisibility((mFromPlace == null || mToPlace == null) ? View.GONE : View.VISIBLE);
        // Both timestamps go through the same Utility formatter, which converts the server's
        // format for display.
        timeTV.setText(Utility.getFullDateTimeDisplayFromSendData(mOrder.getDeadline(), mContext));
        createTimeTV.setText(Utility.getFullDateTimeDisplayFromSendData(mOrder.getCreatedTime(), mContext));
        amount.setText(Utility.displayCurrency(mOrder.getAmount()));
        contact.setText(mOrder.getReceiverName());
        // Tapping the receiver's name opens the contact popup with the receiver's phone (the
        // buyerContact case in onClick).
        contact.setOnClickListener(this);
        category.setText(Order.categoryFromId(mOrder.getCategoryId(), mContext));

        // The icon defaults to icon_khac; category 5 picks icon_congkenh and categories 6 and 7
        // both pick ic_urgent_cat. Any other id, such as 3, keeps the default.
        int categoryIcon = R.drawable.icon_khac;
        if (mOrder.getCategoryId() == 5) {
            categoryIcon = R.drawable.icon_congkenh;
        }
        if (mOrder.getCategoryId() == 7) {
            categoryIcon = R.drawable.ic_urgent_cat;
        }
        if (mOrder.getCategoryId() == 6) {
            categoryIcon = R.drawable.ic_urgent_cat;
        }
        category.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, categoryIcon), null, null, null);
        fee.setText(Utility.displayCurrency(mOrder.getDeliveryFee()));
        // A null or empty description hides the whole notes block; a rebind with one shows it
        // again.
        if (mOrder.getDescription() == null || mOrder.getDescription().isEmpty()) {
            mNotes.setVisibility(View.GONE);
        } else {
            mNotes.setVisibility(View.VISIBLE);
        }
        description.setText(mOrder.getDescription());
        ImageView orderImage = (ImageView) findViewById(R.id.orderImage);
        // Only null counts as a missing picture; an empty URL still takes the loading branch and
        // makes the image clickable.
        if (mOrder.getPictureUrl() != null) {
            orderImage.setOnClickListener(this);
            ImageLoader imageLoader = CommonData.getInstance().getImageLoader(mContext);
            imageLoader.displayImage(mOrder.getPictureUrl(), orderImage);
        } else {
            orderImage.setImageResource(R.drawable.no_image);
            orderImage.setVisibility(View.GONE);
        }

        //Provider
        LinearLayout info = (LinearLayout) findViewById(R.id.shipperInfo);
        // The avatar opens the assigned shipper's profile through the shipperAvatar case, and its
        // listener is set even when the info block is hidden.
        RoundedImageView avatar = (RoundedImageView) findViewById(R.id.shipperAvatar);
        avatar.setOnClickListener(this);
        TextView name = (TextView) findViewById(R.id.shipperName);
        RatingBar rate = (RatingBar) findViewById(R.id.shipperRate);
        TextView bidDisplay = (TextView) findViewById(R.id.bidPriceTV);
        // The bid price is formatted for every status, including orders with no shipper yet.
        bidDisplay.setText(Utility.displayCurrency(mOrder.getBidPrice()));

        // Shipper id 0 means no shipper is assigned, so the whole shipper block is hidden.
        info.setVisibility(mOrder.getShipperId() == 0 ? View.GONE : View.VISIBLE);

        //provider hover info
        TakingShipper takingShipper = mOrder.getTakingShipper();
        SubShipper subShipper = mOrder.getChildShipper();

        // Shipper type 1 turns on the trust icon; no branch here turns it off.
        if (mOrder.getShipperType() == 1) {
            findViewById(R.id.trustShipperIc).setVisibility(View.VISIBLE);
        }

        // The taking shipper gets its own block with avatar, name, rating and contact buttons, and
        // those listeners exist only when this object is non-null.
        if (takingShipper != null) {
            findViewById(R.id.takeShipperLo).setVisibility(View.VISIBLE);
            RoundedImageView takingShipperAvt = (RoundedImageView) findViewById(R.id.takeShipperAvatar);
            takingShipperAvt.setOnClickListener(this);
            ImageLoader imageLoader = CommonData.getInstance().getImageLoader(mContext);
            imageLoader.displayImage(takingShipper.getPictureUrl(), takingShipperAvt);
            ((TextView) findViewById(R.id.takeShipperName)).setText(takingShipper.getName());
            ((RatingBar) findViewById(R.id.takeShipperRate)).setRating(takingShipper.getRate());
            findViewById(R.id.takeButtonLienHeMess).setOnClickListener(this);
            findViewById(R.id.takeButtonLienHeCall).setOnClickListener(this);
        }

        // The delivering sub-shipper mirrors the taking-shipper block; its avatar and contact
        // listeners are likewise registered only when it is present.
        if (subShipper != null) {
            findViewById(R.id.deliverShipperLo).setVisibility(View.VISIBLE);
            RoundedImageView subShipperAvt = (RoundedImageView) findViewById(R.id.deliverShipperAvatar);
            subShipperAvt.setOnClickListener(this);
            ImageLoader imageLoader = CommonData.getInstance().getImageLoader(mContext);
            imageLoader.displayImage(subShipper.getPictureUrl(), subShipperAvt);
            ((TextView) findViewById(R.id.deliverShipperName)).setText(subShipper.getName());
            ((RatingBar) findViewById(R.id.deliverShipperRate)).setRating(subShipper.getRate());
            findViewById(R.id.deliverButtonLienHeMess).setOnClickListener(this);
            findViewById(R.id.deliverButtonLienHeCall).setOnClickListener(this);
        }

        // Display for status new
        mListView.setVisibility(mOrder.getStatus() == Order.ORDER_STATUS_WAITING ? View.VISIBLE : View.GONE);
        // set header drawable
        GradientDrawable headerDrawable = new GradientDrawable();
        // GradientDrawable takes eight radii as x,y pairs for top-left, top-right, bottom-right
        // and bottom-left; the first four values round the two top corners and the zeros keep the
        // bottom corners square.
        headerDrawable.setCornerRadii(new float[]{
                getResources().getDimension(R.dimen.radius_order_info),
                getResources().getDimension(R.dimen.radius_order_info),
                getResources().getDimension(R.dimen.radius_order_info),
                getResources().getDimension(R.dimen.radius_order_info),
                0, 0, 0, 0
        });
        mShipperHeaderText = (TextView) findViewById(R.id.nguoiGiaoHang);
        // add button drawable
        GradientDrawable btnDrawable = new GradientDrawable();
        // All eight radii are equal, so every corner is rounded alike; the transparent fill leaves
        // only the stroke each status branch sets below visible.
        btnDrawable.setCornerRadii(new float[]{
                getResources().getDimension(R.dimen.radius_button_submit),
                getResources().getDimension(R.dimen.radius_button_submit),
                getResources().getDimension(R.dimen.radius_button_submit),
                getResources().getDimension(R.dimen.radius_button_submit),
                getResources().getDimension(R.dimen.radius_button_submit),
                getResources().getDimension(R.dimen.radius_button_submit),
                getResources().getDimension(R.dimen.radius_button_submit),
                getResources().getDimension(R.dimen.radius_button_submit)
        });
        btnDrawable.setColor(getResources().getColor(android.R.color.transparent));
        // The layout is shown when the order has a verification image; its button opens that image
        // through the viewVerifyImgBtn case.
        if (mOrder.isHasVerifyImage()) {
            findViewById(R.id.verifyImageLo).setVisibility(View.VISIBLE);
        }
        // Each status picks its progress image, header colour, status text, colour and icon, the
        // stroke and text colour of the More button, and the submit button's label and visibility.
        // Any status without its own case gets the deleted styling in default.
        switch (mOrder.getStatus()) {
            // Waiting is the only status that keeps the right-hand edit menu and shows the
            // seen-views counter; every other branch calls hideRightTextMenu.
            case Order.ORDER_STATUS_WAITING:
                mOrderProgress.setImageResource(R.drawable.order_progress_new);
                mButtonSubmit.setText(getResources().getString(R.string.submit_text_huy));
                headerDrawable.setColor(ContextCompat.getColor(mContext, R.color.status_waiting_bg));
                mShipperHeaderText.setText(getResources().getString(R.string.list_shipper_header));
                mStatusTextView.setText(getResources().getString(R.string.status_waiting));
                mStatusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.status_waiting_text));
                mStatusTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.status_new), null, null, null);
                // convertDpToPixel(1) makes a one-dp outline in the status colour around the More
                // button.
                btnDrawable.setStroke(Utility.convertDpToPixel(1, mContext), ContextCompat.getColor(mContext, R.color.status_waiting_text));
                tvMore.setTextColor(ContextCompat.getColor(mContext, R.color.status_waiting_text));
                // button has icon
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    // setBackground exists from API 16 (JELLY_BEAN); older devices fall back to
                    // setBackgroundDrawable.
                    mButtonSubmit.setBackground(ContextCompat.getDrawable(mContext, R.drawable.button_cancel_order));
                } else {
                    mButtonSubmit.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.button_cancel_order));
                }
                mButtonSubmit.setTextColor(ContextCompat.getColor(mContext, R.color.orange_color));
                mButtonSubmit.setVisibility(View.VISIBLE);
                // Only waiting orders get this right-hand menu icon, and handleRightLogic below
                // opens CreateOrderActivity to edit the order.
                showMenuRight(R.drawable.button_edit);

                ((TextView) findViewById(R.id.detailsViews)).setText(String.format(getString(R.string.receicer_count), mOrder.getViews()));
                findViewById(R.id.sellerSeenViews).setVisibility(View.VISIBLE);

                // The adapter was filled from this same response just before binding, so a
                // non-empty list means shippers are already waiting to be chosen and the seller is
                // alerted.
                if (mShipperAdapter != null && mShipperAdapter.getCount() > 0) {
                    Utility.showErrorDialog(mContext.getString(R.string.existing_receiver_alert), mContext.getString(R.string.thong_bao));
                }

                break;
            // Ready, shipping and shipped orders show the assigned shipper's picture, name and
            // rating straight from the order's own fields.
            case Order.ORDER_STATUS_READY:
                hideRightTextMenu();
                mOrderProgress.setImageResource(R.drawable.order_progress_accept);
                ImageLoader imageLoader = CommonData.getInstance().getImageLoader(mContext);
                imageLoader.displayImage(mOrder.getShipperPictureUrl(), avatar);
                name.setText(mOrder.getShipperName());
                rate.setRating(mOrder.getShipperRate());
                // In ready and shipping orders the submit button still means cancel, which
                // clickSubmit routes to cancelOrder.
                mButtonSubmit.setText(getResources().getString(R.string.submit_text_huy));
                headerDrawable.setColor(ContextCompat.getColor(mContext, R.color.status_ready_bg));
                mShipperHeaderText.setText(getResources().getString(R.string.header_nguoi_giao_hang));
                mStatusTextView.setText(getResources().getString(R.string.status_ready));
                mStatusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.status_ready_text));
                mStatusTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.status_accept), null, null, null);
                btnDrawable.setStroke(Utility.convertDpToPixel(1, mContext), ContextCompat.getColor(mContext, R.color.status_ready_text));
                tvMore.setTextColor(ContextCompat.getColor(mContext, R.color.status_ready_text));
                // button has icon
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    mButtonSubmit.setBackground(ContextCompat.getDrawable(mContext, R.drawable.button_cancel_order));
                } else {
                    mButtonSubmit.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.button_cancel_order));
                }
                mButtonSubmit.setTextColor(ContextCompat.getColor(mContext, R.color.orange_color));
                mButtonSubmit.setVisibility(View.VISIBLE);

                break;
            case Order.ORDER_STATUS_SHIPPING:
                hideRightTextMenu();
                imageLoader = CommonData.getInstance().getImageLoader(mContext);
                imageLoader.displayImage(mOrder.getShipperPictureUrl(), avatar);
                name.setText(mOrder.getShipperName());
                rate.setRating(mOrder.getShipperRate());
                mOrderProgress.setImageResource(R.drawable.order_progress_shipping);
                mButtonSubmit.setText(getResources().getString(R.string.submit_text_huy));
                headerDrawable.setColor(ContextCompat.getColor(mContext, R.color.status_shipping_bg));
                mShipperHeaderText.setText(getResources().getString(R.string.header_nguoi_giao_hang));
                mStatusTextView.setText(getResources().getString(R.string.status_shipping));
                mStatusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.status_shipping_text));
                mStatusTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.status_shipping), null, null, null);
                btnDrawable.setStroke(Utility.convertDpToPixel(1, mContext), ContextCompat.getColor(mContext, R.color.status_shipping_text));
                tvMore.setTextColor(ContextCompat.getColor(mContext, R.color.status_shipping_text));
                // button has icon
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    mButtonSubmit.setBackground(ContextCompat.getDrawable(mContext, R.drawable.button_cancel_order));
                } else {
                    mButtonSubmit.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.button_cancel_order));
                }
                mButtonSubmit.setTextColor(ContextCompat.getColor(mContext, R.color.orange_color));
                mButtonSubmit.setVisibility(View.VISIBLE);

                break;
            // For shipped orders the submit button becomes the review action; it stays hidden when
            // the private status is 2, and btnHuy appears only while the order is unverified.
            case Order.ORDER_STATUS_SHIPPED:
                hideRightTextMenu();
                imageLoader = CommonData.getInstance().getImageLoader(mContext);
                imageLoader.displayImage(mOrder.getShipperPictureUrl(), avatar);
                name.setText(mOrder.getShipperName());
                rate.setRating(mOrder.getShipperRate());
                mOrderProgress.setImageResource(R.drawable.order_progress_done);
                mButtonSubmit.setText(getResources().getString(R.string.submit_text_danh_gia_shipper));
                headerDrawable.setColor(ContextCompat.getColor(mContext, R.color.status_shipped_bg));
                mShipperHeaderText.setText(getResources().getString(R.string.header_nguoi_giao_hang));
                mStatusTextView.setText(getResources().getString(R.string.status_shipped));
                mStatusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.status_shipped_text));
                mStatusTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.status_done), null, null, null);
                btnDrawable.setStroke(Utility.convertDpToPixel(1, mContext), ContextCompat.getColor(mContext, R.color.status_shipped_text));
                tvMore.setTextColor(ContextCompat.getColor(mContext, R.color.status_shipped_text));
                mButtonSubmit.setVisibility(mOrder.getPrivateStatus() == 2 ? View.GONE : View.VISIBLE);
                if (!mOrder.isVerified()) {
                    mButtonCancel.setVisibility(View.VISIBLE);
                }
                break;
            // Unmatched statuses show shipper details only when a shipper id above zero exists,
            // and the submit button is hidden, so no action is offered.
            default:
                if(mOrder.getShipperId() > 0) {
                imageLoader = CommonData.getInstance().getImageLoader(mContext);
                imageLoader.displayImage(mOrder.getShipperPictureUrl(), avatar);
                name.setText(mOrder.getShipperName());
                rate.setRating(mOrder.getShipperRate());
                }
                hideRightTextMenu();
                headerDrawable.setColor(ContextCompat.getColor(mContext, R.color.status_deleted_bg));
                mOrderProgress.setImageResource(R.drawable.order_progress_new);
                mStatusTextView.setText(getResources().getString(R.string.status_deleted));
                mStatusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.status_deleted_text));
                mStatusTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.status_deleted), null, null, null);
                btnDrawable.setStroke(Utility.convertDpToPixel(1, mContext), ContextCompat.getColor(mContext, R.color.status_deleted_text));
                tvMore.setTextColor(ContextCompat.getColor(mContext, R.color.status_deleted_text));
                mButtonSubmit.setVisibility(View.GONE);
                break;
        }
        // The drawables are attached only after the switch, because the switch sets their colour
        // and stroke.
        FrameLayout headerFrameLayout = (FrameLayout) findViewById(R.id.headerFrameLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            headerFrameLayout.setBackground(headerDrawable);
            tvMore.setBackground(btnDrawable);
        } else {
            headerFrameLayout.setBackgroundDrawable(headerDrawable);
            tvMore.setBackgroundDrawable(btnDrawable);
        }
        // Container and progress image become visible last, after every field has been filled.
        mContainer.setVisibility(View.VISIBLE);
        mOrderProgress.setVisibility(View.VISIBLE);
    }

    /**
     * The reload flag is set before the outcome is known, so the caller reloads even if the seller
     * dismisses the following dialog. The submit button is visible only for waiting, ready,
     * shipping and shipped orders, so the default branch is in practice reached from shipped
     * orders.
     */
    private void clickSubmit() {
        mNeedReloadWhenBack = true;
        switch (mOrder.getStatus()) {
            case Order.ORDER_STATUS_READY:
            case Order.ORDER_STATUS_SHIPPING:
            case Order.ORDER_STATUS_WAITING:
                cancelOrder();
                break;
            default:
                showPopupReview();
                break;
        }
    }

    /**
     * Utility.showCancelOrderOption shows the reason choices; the listener reads the chosen reason
     * from the tapped view's tag, and a null or empty tag sends nothing.
     */
    private void cancelOrder() {
        Utility.showCancelOrderOption(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object objReason = view.getTag();
                if (objReason == null) {
                    return;
                }
                String reason = objReason.toString();

                if (reason.isEmpty()) {
                    return;
                }
                //call API cancel
                HttpRequest request = new HttpRequest();
                JSONObject paramsData = new JSONObject();
                try {
                    paramsData.put("OrderId", mOrder.getOrderId());
                    // The status sent is ORDER_STATUS_BREAK whatever the current status is; the
                    // server receives it together with the reason text.
                    paramsData.put("Status", Order.ORDER_STATUS_BREAK);
                    paramsData.put("Reason", reason);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.postDataWithAuthToken(mContext, false, "https://delivery-app.example/api/Order/ChangeStatus",
                        paramsData, new ResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject result) {
                                // A successful cancel closes the screen with the reload flag, so
                                // the caller refreshes its list.
                                mNeedReloadWhenBack = true;
                                finish();
                            }

                            @Override
                            public void onFailure(int statusCode, String message) {
                                Utility.showErrorDialog(message, mContext.getString(R.string.error_occus));
                            }
                        });
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btnSubmit:
                clickSubmit();
                break;
            case R.id.btnHuy:
                // btnHuy acts only on shipped orders that are not yet verified; after confirmation
                // Account Kit is initialised and verifyOrder runs right after that call, not
                // inside the empty onInitialized callback.
                if(!mOrder.isVerified() && mOrder.getStatus() == Order.ORDER_STATUS_SHIPPED) {
                    Utility.showMessageConfirm(this, R.string.thong_bao, getString(R.string.verify_order_by_shop),
                            0, 0, null, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AccountKit.initialize(getApplicationContext(), new AccountKit.InitializeCallback() {
                                        @Override
                                        public void onInitialized() {

                                        }
                                    });
                                    verifyOrder();
                                }
                            });
                }
                break;
            case R.id.orderDetailLayout:
            case R.id.buttonOrderMore:
                Utility.showPopupOrderDetailMore(mContext, mOrder);
                break;
            // The map screen gets both endpoints and the status; the shipper's position and name
            // are added only once the order has left the waiting state, and the two sub-shipper
            // objects are passed as they are, null included.
            case R.id.buttonMap:
                Intent map = new Intent(mContext, RouteMapActivity.class);
                map.putExtra("IsShop", true);
                map.putExtra("ShipperId", mOrder.getShipperId());
                map.putExtra("FromAddress", mOrder.getFromAddress());
                map.putExtra("FromAddDetail", mOrder.getFromAddDetail());
                map.putExtra("FromLat", mOrder.getFromLat());
                map.putExtra("FromLng", mOrder.getFromLng());
                map.putExtra("ToAddress", mOrder.getToAddress());
                map.putExtra("ToAddDetail", mOrder.getToAddDetail());
                map.putExtra("ToLat", mOrder.getToLat());
                map.putExtra("ToLng", mOrder.getToLng());
                map.putExtra("Status", mOrder.getStatus());
                if (mOrder.getStatus() != Order.ORDER_STATUS_WAITING) {
                    map.putExtra("ShipperLng", mOrder.getShipperLng());
                    map.putExtra("ShipperLat", mOrder.getShipperLat());
                    map.putExtra("ShipperName", mOrder.getShipperName());
                }
                map.putExtra("ChildShipper", mOrder.getChildShipper());
                map.putExtra("TakingShipper", mOrder.getTakingShipper());
                startActivity(map);
                break;
            case R.id.buttonLienHeCall:
                // The animation turns the button one full turn from its current angle, so 90
                // becomes 450; repeated taps keep adding turns. The call then gets the shipper's
                // phone, shipper id and order id.
                float fromDegree = view.getRotation();
                float determinedDeg = fromDegree + 360f;
                view.animate().rotation(determinedDeg).setInterpolator(new AccelerateDecelerateInterpolator());
                Utility.call(mContext, mOrder.getShipperPhone(), mOrder.getShipperId(), mOrder.getOrderId());
                break;
            case R.id.buttonLienHeMess:
                float fromDeg = view.getRotation();
                float determinedDegree = fromDeg + 360f;
                view.animate().rotation(determinedDegree).setInterpolator(new AccelerateDecelerateInterpolator());
                // Opens messaging to the assigned shipper with an empty body.
                Utility.sms(mContext, mOrder.getShipperPhone(), "");
                break;
            case R.id.buyerContact:
                // Shows the receiver's phone in the contact popup rather than dialling directly.
                Utility.showPopupContact(mContext, mOrder.getReceiverPhone(), false, "", "");
                break;
            case R.id.orderImage:
                Intent i = new Intent(mContext, PhotoViewerActivity.class);
                i.putExtra("PictureUrl", mOrder.getPictureUrl());
                startActivity(i);
                break;
            case R.id.sharing_order:
                showSharingDialog();
                break;
            case R.id.shipperAvatar:
                // Reuses the Intent variable declared in the orderImage case; switch cases share
                // one scope.
                i = new Intent(mContext, ProfileActivity.class);
                i.putExtra("UserId", mOrder.getShipperId());
                startActivity(i);
                break;
            // The two call cases check their shipper object for null before dialling.
            case R.id.deliverButtonLienHeCall:
                SubShipper subShipper = mOrder.getChildShipper();
                if (subShipper != null) {
                    Utility.call(mContext, subShipper.getPhone(), subShipper.getShipperId(), mOrder.getOrderId());
                }
                break;
            case R.id.takeButtonLienHeCall:
                TakingShipper takingShipper = mOrder.getTakingShipper();
                if (takingShipper != null) {
                    Utility.call(mContext, takingShipper.getPhone(), takingShipper.getShipperId(), mOrder.getOrderId());
                }
                break;
            case R.id.deliverButtonLienHeMess:
                Utility.sms(mContext, mOrder.getChildShipper().getPhone(), "");
                break;
            case R.id.takeButtonLienHeMess:
                takingShipper = mOrder.getTakingShipper();
                if (takingShipper != null) {
                    Utility.sms(mContext, takingShipper.getPhone(), "");
                }
                break;
            // The avatar and message listeners for the sub-shippers are registered in
            // bindDataToViews only when the matching shipper object is non-null.
            case R.id.deliverShipperAvatar:
                i = new Intent(mContext, ProfileActivity.class);
                i.putExtra("UserId", mOrder.getChildShipper().getShipperId());
                startActivity(i);
                break;
            case R.id.takeShipperAvatar:
                i = new Intent(mContext, ProfileActivity.class);
                i.putExtra("UserId", mOrder.getTakingShipper().getShipperId());
                startActivity(i);
                break;
            // The QR reader gets the order id and is started with OrderDetailShipperActivity's
            // CHECK_QR request code.
            case R.id.check_qr_btn:
                Intent cQr = new Intent(mContext, QrReaderActivity.class);
                cQr.putExtra("OrderId", mOrder.getOrderId());
                startActivityForResult(cQr, OrderDetailShipperActivity.CHECK_QR);
                break;
            // Opens the verification image, which bindDataToViews exposes only when the order
            // reports having one.
            case R.id.viewVerifyImgBtn:
                Intent photoI = new Intent(mContext, PhotoViewerActivity.class);
                photoI.putExtra("PictureUrl", mOrder.getVerifyImageUrl());
                mContext.startActivity(photoI);
                break;
            default:
                break;
        }
    }

    //share to 3rd
    public void sms() {
        // READ_CONTACTS is needed to query the picked contact's phone in onActivityResult; when it
        // is missing this asks with request code 99 and returns without opening the picker.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 99);
            return;
        }
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The picked contact comes back under PICK_CONTACT_CODE, where onActivityResult looks up
        // its number and opens an SMS with the order link.
        startActivityForResult(contactPickerIntent, CreateOrderActivity.PICK_CONTACT_CODE);
    }

    /**
     * The shared link is the share_order_route string formatted with the order id, tagged with a
     * fixed hashtag; AUTOMATIC lets the Facebook SDK choose how the share dialog is shown.
     */
    public void fbShare() {
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(String.format(getString(R.string.share_order_route),
                        mOrder.getOrderId())))
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag("#SmartShip")
                        .build())
                .build();
        new ShareDialog(this).show(linkContent, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * Same link content as fbShare, sent through the Messenger dialog instead of a feed post.
     */
    public void fbSend() {
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(String.format(getString(R.string.share_order_route),
                        mOrder.getOrderId())))
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag("#SmartShip")
                        .build())
                .build();
        MessageDialog.show(this, linkContent);
    }

    /**
     * Builds the plain-text order summary. A missing mToPlace or mFromPlace falls back to the
     * order's address string, as bindDataToViews does. Names longer than 30 characters are cut to
     * 30 plus "...", so a 45-character name becomes 33 characters.
     */
    private String getFeedToShare() {
        long orderId = mOrder.getOrderId();
        String toAddress = mToPlace == null ? mOrder.getToAddress() : mToPlace.getName();
        if (toAddress.length() > 30) {
            toAddress = toAddress.substring(0, 30).concat("...");
        }
        String fromAddress = mFromPlace == null ? mOrder.getFromAddress() : mFromPlace.getName();
        if (fromAddress.length() > 30) {
            fromAddress = fromAddress.substring(0, 30).concat("...");
        }
        // Amount and fee are shown in thousands: an amount of 250000 reaches Utility.displayInt as
        // 250.
        String orderAmount = Utility.displayInt(mOrder.getAmount() / 1000);
        String deliveryFee = Utility.displayInt(mOrder.getDeliveryFee() / 1000);
        String orderText = String.format(getString(R.string.share_fb_order_info),
                orderAmount,
                deliveryFee,
                fromAddress,
                toAddress,
                mOrder.getSellerPhone(),
                orderId);
        // A non-empty note switches to the template with a note slot, which takes seven arguments
        // instead of six, with the note before the order id.
        String note = mOrder.getDescription();
        if (note != null && !note.isEmpty()) {
            orderText = String.format(getString(R.string.share_fb_order_info_note),
                    orderAmount,
                    deliveryFee,
                    fromAddress,
                    toAddress,
                    mOrder.getSellerPhone(),
                    note,
                    orderId);
        }
        String category = Order.categoryFromId(mOrder.getCategoryId(), mContext);
        // The category name leads the text, giving "<category>. <order text>".
        return String.format("%s. %s", category, orderText);
    }

    /**
     * The group posting screen receives the finished summary text and IsPost set to true.
     */
    public void fbSendGroup() {
        Intent i = new Intent(mContext, FbGroupSettingActivity.class);
        i.putExtra("IsPost", true);
        i.putExtra("Message", getFeedToShare());
        mContext.startActivity(i);
    }

    /**
     * A bottom sheet across the full width; this method wires three rows: a plain-text share
     * through the system chooser, posting to a Facebook group, and close.
     */
    public void showSharingDialog() {
        final Dialog mBottomSheetDialog = new Dialog(this, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(R.layout.sharing_order_layout);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.findViewById(R.id.sharing_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getFeedToShare());
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_order_info)));
            }
        });
        mBottomSheetDialog.findViewById(R.id.fbGroup_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a token the seller logs in first; the callback is registered on
                // mCallbackManager, which onActivityResult feeds. On success the token is stored
                // and the group post continues, while cancel and error simply leave things as they
                // are.
                if (AccessToken.getCurrentAccessToken() == null) {
                    LoginManager.getInstance().registerCallback(mCallbackManager,
                            new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                                    fbSendGroup();
                                }

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onError(FacebookException exception) {
                                }
                            });
                    // Login is forced into a web view and asks for the publish_actions permission
                    // needed to post.
                    LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
                    LoginManager.getInstance().logInWithPublishPermissions(OrderDetailSellerActivity.this, Arrays
                            .asList("publish_actions"));
                } else {
                    fbSendGroup();
                }
            }
        });
        mBottomSheetDialog.findViewById(R.id.close_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
            }
        });
        mBottomSheetDialog.show();
    }

    /**
     * Performs the same permission check and contact pick as sms, so its result also lands in the
     * PICK_CONTACT_CODE branch of onActivityResult.
     */
    public void copyLink() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 99);
            return;
        }
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CreateOrderActivity.PICK_CONTACT_CODE);
    }

    /**
     * Marks the order as shipping with the chosen shipper's fields, then refetches synchronously;
     * a successful fetch replaces mOrder with the server's copy, so these local values last only
     * until that response arrives or if it fails.
     */
    public void acceptShipper(Shipper shipper) {
        //update data
        mOrder.setStatus(Order.ORDER_STATUS_SHIPPING);
        mOrder.setShipperId(shipper.getShipperId());
        mOrder.setShipperName(shipper.getName());
        mOrder.setBidPrice(shipper.getBidPrice());
        mOrder.setShipperPictureUrl(shipper.getPictureUrl());
        mOrder.setShipperRate(shipper.getRate());

        mNeedReloadWhenBack = true;
        //display view
        getOrderDetail(true);
    }

    /**
     * The branches are independent checks rather than an else chain, and the Facebook manager is
     * offered every result at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_EDIT_ORDER && resultCode == Activity.RESULT_OK) {
            // The content is hidden while the edited order reloads; the old picture is evicted
            // from both caches so an image replaced under the same URL is downloaded again instead
            // of being served from cache.
            mContainer.setVisibility(View.GONE);
            if(mOrder != null && mOrder.getPictureUrl() != null) {
                MemoryCacheUtils.removeFromCache(mOrder.getPictureUrl(), ImageLoader.getInstance()
                        .getMemoryCache());
                DiskCacheUtils.removeFromCache(mOrder.getPictureUrl(), ImageLoader.getInstance()
                        .getDiskCache());
            }
            getOrderDetail(false);
        }
        // Two queries resolve the pick: the contact's _ID from the returned URI, then the first
        // phone number stored for that id. An SMS compose intent is opened only when a number is
        // found, with the order id filling both placeholders of the message.
        if (requestCode == CreateOrderActivity.PICK_CONTACT_CODE && resultCode == Activity.RESULT_OK) {
            Uri contactUri = data.getData();
            String[] proj = new String[]{ContactsContract.Contacts._ID};
            Cursor idCursor = getContentResolver().query(contactUri, proj, null, null, null);
            String id = null;
            if (idCursor.moveToFirst()) {
                int indexId = idCursor.getColumnIndex(ContactsContract.Contacts._ID);
                id = idCursor.getString(indexId);
            }
            idCursor.close();
            Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "= ? ",
                    new String[]{id}, null);
            String toNumber = null;
            if (phoneCursor.moveToFirst()) {
                int indexNumber = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                toNumber = phoneCursor.getString(indexNumber);

                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("sms:" + toNumber));
                sendIntent.putExtra("sms_body",
                        String.format(getString(R.string.share_sms_message), mOrder.getOrderId(), mOrder.getOrderId()));
                startActivity(sendIntent);
            }
            phoneCursor.close();
        }
        // Account Kit answers under EditProfileActivity's request code; a null intent returns at
        // once, which also skips the Facebook forwarding below.
        if (requestCode == EditProfileActivity.APP_REQUEST_CODE) {
            if (data == null) {
                return;
            }
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            // The token goes to the server only when there is no error, the flow was not cancelled
            // and a token is present.
            if (loginResult.getError() == null && !loginResult.wasCancelled() && loginResult.getAccessToken() != null) {
                sendVerificationOrder(loginResult.getAccessToken().getToken());
            }
        }
        // Facebook login results arrive here and are forwarded whatever their request code;
        // without this the callback registered in showSharingDialog would never fire.
        if (mCallbackManager != null) {
            //facebook login
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Every exit path goes through here, including the missing-order case; only with the flag set
     * does the caller get RESULT_OK and NeedReload, otherwise no result is set here.
     */
    @Override
    public void finish() {
        if (mNeedReloadWhenBack) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("NeedReload", true);
            setResult(Activity.RESULT_OK, returnIntent);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
    //Func: Show the popup for user to enter their review & rating about the order's shipper
     */
    public void showPopupReview() {
        // The dialog has no title bar and a transparent window background, so only the
        // popup_review layout is visible.
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_review);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        ((Button) dialog.findViewById(R.id.buttonClose)).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar);
        final EditText textReview = (EditText) dialog.findViewById(R.id.textReview);

        Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmitReview);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup closes before the request is sent, so on failure the rating and text
                // are not kept, and only the error dialog remains.
                dialog.dismiss();
                HttpRequest request = new HttpRequest();
                JSONObject paramsData = new JSONObject();
                try {
                    paramsData.put("OrderId", mOrder.getOrderId());
                    // The rating is sent as the bar's float value, so four and a half stars go as
                    // 4.5.
                    paramsData.put("Rate", ratingBar.getRating());
                    paramsData.put("Feedback", textReview.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.postDataWithAuthToken(mContext, false, "https://delivery-app.example/api/Order/CreateUserRate",
                        paramsData, new ResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject result) {
                                // A successful review closes the screen with the reload flag, like
                                // a successful cancel.
                                mNeedReloadWhenBack = true;
                                finish();
                            }
                            @Override
                            public void onFailure(int statusCode, String message) {
                                Utility.showErrorDialog(message, getString(R.string.error_occus));
                            }
                        });
            }
        });
        dialog.show();
    }

    @Override
    public void handleRightLogic() {
        super.handleRightLogic();
        // The current order is handed to CreateOrderActivity under "Order" for editing; its result
        // comes back under REQUEST_CODE_EDIT_ORDER.
        Intent intent = new Intent(this, CreateOrderActivity.class);
        intent.putExtra("Order", mOrder);
        startActivityForResult(intent, REQUEST_CODE_EDIT_ORDER);
    }

    /**
     * Starts Account Kit phone login returning a token, with the country code preset to +84 and
     * the seller's phone as the initial number; the result arrives under
     * EditProfileActivity.APP_REQUEST_CODE.
     */
    private void verifyOrder() {
        final Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);
        configurationBuilder.setUIManager(new SkinManager(
                SkinManager.Skin.CONTEMPORARY,
                ContextCompat.getColor(mContext, R.color.orange_color),
                R.drawable.intro_status,
                SkinManager.Tint.BLACK,
                0.6));
        configurationBuilder.setDefaultCountryCode("+84");
        configurationBuilder.setInitialPhoneNumber(new PhoneNumber("+84", mOrder.getSellerPhone(), null));
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent, EditProfileActivity.APP_REQUEST_CODE);
    }

    /**
     * Posts the order id with the Account Kit token; if building the JSON fails, nothing is sent.
     */
    private void sendVerificationOrder(String access_token) {
        HttpRequest request = new HttpRequest();
        JSONObject paramsData = new JSONObject();
        try {
            paramsData.put("OrderId", mOrder.getOrderId());
            paramsData.put("AccessToken", access_token);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        request.postDataWithAuthToken(mContext, false, "https://delivery-app.example/api/Order/VerifiedOrder", paramsData,
                new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject body) {
                // After the server accepts the verification, btnHuy is hidden and the Account Kit
                // session is logged out.
                mButtonCancel.setVisibility(View.GONE);
                AccountKit.logOut();
            }

            @Override
            public void onFailure(int statusCode, String message) {
                Utility.showErrorDialog(message, mContext.getString(R.string.error_occus));
            }
        });
    }
}
