/*
 * Runs the screen that creates a delivery order or edits an existing one, in three steps: pickup
 * and drop-off on a map, then the order details and which shippers may take it, then a read-only
 * review before a multipart upload. onCreate wires the views, loads an order being edited from the
 * "Order" extra, applies the intent extras and an optional template, and starts the map and
 * network location updates. Places picked in SelectPlaceActivity come back through
 * onActivityResult into updateLocationUI, which places markers, requests a route whose length sets
 * distance and the suggested fee, and fetches nearby shippers whose markers a Firebase child
 * listener then moves. jumpToStep keeps the step in mStep, and stepping past the review calls
 * createNewOrder, which validates, builds the JSON and image parts, may offer the suggested fee
 * and hands off to sendOrder.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.ShipperMapMarkerInfoWindowAdapter;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.messages.LinkFaceResponse;
import com.ss.app.smartshipapp.model.FirebaseLocation;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.FavoriteShipper;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.objects.Place;
import com.ss.app.smartshipapp.objects.ShipperNearBy;
import com.ss.app.smartshipapp.objects.TemplateOrder;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.requests.LinkFacebookRequest;
import com.ss.app.smartshipapp.utils.Constants;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateOrderActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, RoutingListener {

    /**
     * Request code for gallery picks. The same value is also passed as the request code of every
     * permission request in this class, so it shows up in permission callbacks as well as in
     * onActivityResult.
     */
    public static int PICK_IMAGE_REQUEST = 99;
    public static int CAMERA_REQUEST = 98;
    public static int MAP_REQUEST = 97;
    /**
     * Request code for the contact picker; onActivityResult then looks up the picked contact's
     * phone number and display name.
     */
    public static int PICK_CONTACT_CODE = 1001;

    /**
     * Request code for FavoriteShipperActivity; the returned "SeletedShipper" extra fills
     * mShipperId and mShipperName.
     */
    public int SELECT_SHIPPER_REQUEST_CODE = 121;
    private final int ACTION_LOCATION_SOURCE_SETTINGS_REQUEST_CODE = 78;

    private GoogleMap mMap;
    private Context mContext;
    private Order mOrder;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Latest device place from the Places API. It becomes the pickup when none is set, and
     * clearAllFilledData restores it as the pickup.
     */
    private Place mCurrentPlace;
    private Place mFromPlace;
    private Place mToPlace;
    private LocationManager mLocationManager;
    private Location mLocation;
    private Button mButtonContinue;
    private LinearLayout mFirstFields;
    private LinearLayout mSecondFields;
    private LinearLayout mThirdFields;
    private LinearLayout mFavoriteShipperBtn;
    private TextView mShipperNameTv;
    private TextView mShipperInfoText;
    private TextView mFavoriteShipperBtnText;
    private TextView mSuggestFee;
    private LinearLayout mShipperInfo;


    private EditText mBuyerNameEt;
    private EditText mPhoneEt;
    private EditText mAmountEt;
    private EditText mFeeEt;
    private EditText mDeadlineEt;
    private EditText mCategory;
    private EditText mEtDescription;
    private TextView mSelectedTv;

    private FrameLayout mFrameImage;
    private Button mButtonAddImage;

    private LocationListener mLocationListener;

    private Marker mStartMarker;
    private Marker mEndMarker;
    /**
     * True once bindDataEditOrder finds an "Order" extra. It picks the edit endpoint, adds the
     * order Id to the request, changes titles and hides the create-again button.
     */
    private boolean mIsEditing;

    /**
     * Current wizard step: 0 places, 1 details, 2 review. Reaching 3 submits the order, and going
     * below 0 leaves the screen through the default back handling.
     */
    public int mStep = 0;

    /**
     * Set by onMapLoaded. updateLocationUI draws nothing on the map until both this flag is set
     * and mMap is non-null.
     */
    private boolean mIsLoadedMap = false;
    private ChildEventListener mChildEventListener;

    private AbstractRouting.TravelMode mTravelMode = AbstractRouting.TravelMode.DRIVING;
    /**
     * Route length in kilometres, taken from the routing result, or from the order or template
     * being loaded. It is sent as "Distance" and multiplied by the category rate to suggest a fee.
     */
    private float distance;

    /**
     * Image picked or captured during this session. An image is attached to the upload only when
     * this is non-null, so a picture shown from an edited order's URL is not sent again.
     */
    private Bitmap mBitmap;
    private List<ShipperNearBy> shippersNearBy;
    /**
     * Markers for nearby shippers only, each tagged with its ShipperNearBy. Markers are added but
     * never removed here, and the tags are how the info window and location updates find a
     * shipper.
     */
    private ArrayList<Marker> markers;
    private ImageView mImageUpload;
    private Uri mImageUri;
    private RadioGroup mToggleBtn;

    /**
     * Category sent as "CategoryId". The values used here are 1, 5, 6 and 7, and the fee rate in
     * getSuggestPrice depends on them.
     */
    private int mCategoryId;
    /**
     * Deadline sent to the server, starting one hour ahead (60 * 60 * 1000 = 3,600,000 ms). The
     * date picker, or a parsed deadline when editing, replaces it.
     */
    private Date mDeadlineDate = new Date(System.currentTimeMillis() + 60 * 60 * 1000);

    private LinearLayout mSelectLo;
    private TextView mOptionTv;
    private ImageView mOptionIc;
    /**
     * Firebase query that trackShipper listens on; onDestroy detaches mChildEventListener from it.
     */
    private Query mQueryListener;

    /**
     * Local send option 0 to 3, as listed in the options dialog. createNewOrder shifts it to the
     * server's values and the load paths shift it back.
     */
    private int mFavoriteType = 0;
    private String mShipperName;
    private String mShipperPhone;
    /**
     * Chosen shipper's user id; 0 means none. createNewOrder refuses option 3 while this is 0.
     */
    private long mShipperId = 0;
    private Polyline mRoute;
    private CheckBox mFbCheckboxView;
    private CallbackManager mCallbackManager;
    /**
     * When true, finish() returns RESULT_OK with a "NeedReload" extra so the caller knows an order
     * was saved or the flow ended.
     */
    private boolean mNeedReload;
    /**
     * Optional "Template" extra whose values prefill the form through bindTemplateOrder.
     */
    private TemplateOrder mTemplate;

    /**
     * The order of steps matters: the view fields must be bound before bindDataEditOrder writes
     * into them, intent extras override what was loaded, and the template runs last. The map and
     * location listeners start only after that, so the first updateLocationUI already sees the
     * loaded places.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mToPlace = null;
        mFromPlace = null;
        markers = new ArrayList<>();
        setContentView(R.layout.activity_create_order);
        buildGoogleApiClient();

        mButtonContinue = findViewById(R.id.buttonContinue);
        mButtonContinue.setOnClickListener(this);

        mFirstFields = findViewById(R.id.firstFields);
        mSecondFields = findViewById(R.id.secondFields);
        mThirdFields = findViewById(R.id.thirdFields);

        mBuyerNameEt = findViewById(R.id.et_buyer_name);
        mSuggestFee = findViewById(R.id.suggestFee);
        mPhoneEt = findViewById(R.id.et_phone);
        mAmountEt = findViewById(R.id.et_amount);
        mCategory = findViewById(R.id.et_category);
        mFbCheckboxView = findViewById(R.id.checkBox_isShareFace);

        // The share checkbox starts checked only when a Facebook session already exists.
        if (AccessToken.getCurrentAccessToken() != null) {
            mFbCheckboxView.setChecked(true);
        } else {
            mFbCheckboxView.setChecked(false);
        }
        // Only checking the box starts a login. Unchecking, including when loginFb's cancel or
        // error handlers uncheck it, starts nothing.
        mFbCheckboxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    loginFb();
                }
            }
        });

        mSelectLo = findViewById(R.id.send_option_layout);
        mSelectLo.setOnClickListener(this);
        mOptionIc = findViewById(R.id.option_ic);
        mOptionTv = findViewById(R.id.option_tv);
        mOptionTv.setPaintFlags(mOptionTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mFeeEt = findViewById(R.id.et_fee);
        mDeadlineEt = findViewById(R.id.et_deadline);
        mSelectedTv = findViewById(R.id.favorite_shipper_only);
        mDeadlineEt.setText(Constants.FullDateTimeDisplayFormat.format(mDeadlineDate));
        // A null key listener stops typing into the deadline field. Clicks and focus open the date
        // picker instead.
        mDeadlineEt.setKeyListener(null);
        mDeadlineEt.setOnClickListener(this);

        // On focus the picker starts one hour ahead. A click, handled in onClick, starts it at the
        // current time.
        mDeadlineEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    new SlideDateTimePicker.Builder(getSupportFragmentManager())
                            .setListener(mSlideDateTimeListener)
                            .setInitialDate(new Date(System.currentTimeMillis() + 60 * 60 * 1000))
                            .build()
                            .show();
                }
            }
        });

        mEtDescription = findViewById(R.id.et_description);
        mThirdFields = findViewById(R.id.thirdFields);

        mImageUpload = findViewById(R.id.imageUpload);
        mButtonAddImage = findViewById(R.id.buttonAddImage);
        mShipperInfo = findViewById(R.id.shipper_info);
        mShipperNameTv = findViewById(R.id.shipper_name);
        mShipperInfoText = findViewById(R.id.shipper_info_text);
        mButtonAddImage.setOnClickListener(this);
        mCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupSelectCategory();
            }
        });
        findViewById(R.id.btnCreateNew).setOnClickListener(this);
        mFavoriteShipperBtn = findViewById(R.id.goto_favorite_shippers);
        mFavoriteShipperBtnText = findViewById(R.id.select_favorite_shipper_btn);
        mFavoriteShipperBtn.setOnClickListener(this);
        findViewById(R.id.buttonRemoveImage).setOnClickListener(this);

        LinearLayout mSelectFromLo = findViewById(R.id.layoutFrom);
        mSelectFromLo.setOnClickListener(this);

        LinearLayout mSelectToLo = findViewById(R.id.layoutTo);
        mSelectToLo.setOnClickListener(this);
        findViewById(R.id.selectContactBtn).setOnClickListener(this);
        findViewById(R.id.selectContactPhoneBtn).setOnClickListener(this);

        mToggleBtn = findViewById(R.id.toggle_button);
        mToggleBtn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.car) {
                    mTravelMode = AbstractRouting.TravelMode.DRIVING;
                } else {
                    mTravelMode = AbstractRouting.TravelMode.WALKING;
                }
                // Redrawing with the new mode sends a fresh routing request, so distance and the
                // suggested fee follow the chosen travel mode once both places are set.
                updateLocationUI();
            }
        });
        mFrameImage = findViewById(R.id.frameImage);
        mFrameImage.setVisibility(View.GONE);
        mMapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));

        // This runs before bindDataEditOrder, so the step-0 title is built while mIsEditing is
        // still false.
        jumpToStep(0);
        bindDataEditOrder();
        // Sets the title again now that bindDataEditOrder has decided whether this is an edit.
        setTextCenter(getString(mIsEditing ? R.string.edit_order : R.string.header_create_order));

        // These extras are read after bindDataEditOrder; without them an edited order keeps the
        // category and favorite type it loaded, a new one gets category 6 and type 0.
        // bindTemplateOrder runs later and overrides both again when a template is present.
        mCategoryId = getIntent().getIntExtra("CategoryId", mIsEditing ? mCategoryId : 6);
        mShipperId = getIntent().getIntExtra("ShipperId", 0);
        mShipperName = getIntent().getStringExtra("ShipperName");
        mShipperPhone = getIntent().getStringExtra("ShipperPhone");
        mFavoriteType = getIntent().getIntExtra("FavoriteType", mFavoriteType);

        mTemplate = (TemplateOrder) getIntent().getSerializableExtra("Template");

        // A shipper passed in the extras is shown right away in both shipper text views.
        if (mShipperId > 0) {
            mShipperNameTv.setText(mShipperName + " (" + mShipperPhone + ")");
            mShipperInfoText.setText(mShipperName + " (" + mShipperPhone + ")");
        }

        bindTemplateOrder();

        // onMapReady arrives later. Until then updateLocationUI only fills the place text rows.
        mMapFragment.getMapAsync(this);

        // mMap is still null here, so this call only shows the loaded place names or the
        // suggestion hints.
        updateLocationUI();

        // Without fine-location permission, only the request is made and no listener is registered
        // from this method.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PICK_IMAGE_REQUEST);
        } else {
            initLocationListener();
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Network-provider updates every 60,000 ms with no minimum distance, and only if a
            // connection exists at creation time.
            if (Utility.isConnected(mContext))
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60 * 1000, 0, mLocationListener);
        }

    }

    /**
     * Builds the listener that feeds each network fix into locationChanged. The three provider
     * callbacks do nothing.
     */
    private void initLocationListener() {
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // mLocation is non-null only after an earlier fix, so the compass is turned on
                // from the second fix onward.
                if (mLocation != null) {
                    mMap.getUiSettings().setCompassEnabled(true);
                }
                mLocation = location;
                locationChanged();
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
    }

    /**
     * Sends the Facebook token to the backend off the main thread. On a successful response,
     * onPostExecute stores the returned Facebook name on the shared user.
     */
    private void linkToFace(final String faceAuth) {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                HttpRequest httpRequest = new HttpRequest();
                LinkFacebookRequest mLinkRequest = new LinkFacebookRequest();
                mLinkRequest.setFacebookToken(faceAuth);
                return httpRequest.PostObject("https://backend.example/api/Account/LinkToFacebook", mLinkRequest, LinkFaceResponse.class, mContext);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                LinkFaceResponse response = (LinkFaceResponse) o;
                // A null response covers the case where the request gave no parsed object; then
                // the user is left unchanged.
                if (response != null && response.isSuccess()) {
                    CommonData.getInstance().getUser().setFaceName(response.getData().getFaceName());
                }
            }
        }.execute();
    }

    /*
    * Login business
    * */
    private void loginFb() {
        // Logs in only when no access token exists. The result comes back through
        // onActivityResult, which forwards it to mCallbackManager and then to the callback below.
        if (AccessToken.getCurrentAccessToken() == null) {
            //Create a new session
            FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // After login the account is linked on the backend only if the user is not
                    // linked yet, while the group join runs every time.
                    AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                    if (!CommonData.getInstance().getUser().isLinkedFacebook()) {
                        linkToFace(loginResult.getAccessToken().getToken());
                    }
                    Utility.autoJoinSmartShipGroup(mContext);
                }

                @Override
                public void onCancel() {
                    // Unchecking here fires the checkbox listener with false, which starts
                    // nothing, so the box again reflects that no session exists.
                    mFbCheckboxView.setChecked(false);
                }

                @Override
                public void onError(FacebookException e) {
                    mFbCheckboxView.setChecked(false);
                }
            };
            // Kept in a field so onActivityResult can pass the login activity's result to it.
            mCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mCallbackManager, callback);
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
            LoginManager.getInstance().logInWithPublishPermissions((Activity) mContext, Arrays.asList("publish_actions"));
        }
    }

    /**
     * Switches to edit mode only when the intent carries an "Order" extra, then copies the order
     * into the fields and the place, distance, type and deadline state.
     */
    private void bindDataEditOrder() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("Order")) {
            mOrder = (Order) getIntent().getExtras().getSerializable("Order");
            mIsEditing = true;

            mCategoryId = mOrder.getCategoryId();
            mFromPlace = mOrder.getFromPlace();
            mToPlace = mOrder.getToPlace();
            // Server values 3 and 4 are mapped back to local 2 and 3, as in bindTemplateOrder.
            // Server 0 and 1 are used unchanged as the local option index.
            mFavoriteType = mOrder.getFavoriteType() >= 3 ? mOrder.getFavoriteType() - 1 : mOrder.getFavoriteType();
            mEtDescription.setText(mOrder.getDescription());
            // The cast binds before the division, so the amount is truncated to an int and then
            // divided by 1000 with integer division: 12500 shows as 12, and sending multiplies it
            // back to 12000.
            mAmountEt.setText(String.valueOf((int) mOrder.getAmount() / 1000));
            distance = mOrder.getDistance();
            mFeeEt.setText(String.valueOf((int) mOrder.getDeliveryFee() / 1000));
            mDeadlineEt.setText(Utility.getFullDateTimeDisplayFromSendData(mOrder.getDeadline(), mContext));
            // If the stored deadline does not parse, mDeadlineDate keeps its default of one hour
            // ahead, while the field still shows the formatted server text.
            try {
                mDeadlineDate = Constants.FullDateTimeSendFormat.parse(mOrder.getDeadline());
            } catch (java.text.ParseException ignored) {
            }
            mBuyerNameEt.setText(mOrder.getReceiverName());
            mPhoneEt.setText(mOrder.getReceiverPhone());

            // The picture is only displayed from its URL. mBitmap stays null, so the upload
            // carries no image unless a new one is picked.
            if (!TextUtils.isEmpty(mOrder.getPictureUrl())) {
                mImageUri = Uri.parse(mOrder.getPictureUrl());
                CommonData.getInstance().getImageLoader(mContext).displayImage(mOrder.getPictureUrl(), mImageUpload);
                mButtonAddImage.setVisibility(View.GONE);
                mFrameImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Prefills the form from a template. Unlike an edit, the deadline is only shown as text and
     * mDeadlineDate is not parsed from it.
     */
    private void bindTemplateOrder() {
        if (mTemplate == null)
            return;

        mCategoryId = mTemplate.getCategoryId();
        // For example, template category 6 becomes 7, 3 becomes 1, and 5 stays 5.
        if (mCategoryId == 6) {
            mCategoryId = 7;
        }

        // Together with the line above, this means a template always ends with category 5, 7 or 1.
        if (mCategoryId != 5 && mCategoryId != 7) {
            mCategoryId = 1;
        }

        mFromPlace = mTemplate.getFromPlace();
        mToPlace = mTemplate.getToPlace();

        mEtDescription.setText(mTemplate.getDescription());
        mAmountEt.setText(String.valueOf((int) mTemplate.getAmount() / 1000));
        distance = mTemplate.getDistance();
        mFeeEt.setText(String.valueOf((int) mTemplate.getDeliveryFee() / 1000));
        mDeadlineEt.setText(Utility.getFullDateTimeDisplayFromSendData(mTemplate.getDeadline(), mContext));
        mBuyerNameEt.setText(mTemplate.getReceiverName());
        mPhoneEt.setText(mTemplate.getReceiverPhone());

        int favoriteType = mTemplate.getFavoriteType();

        mFavoriteType = favoriteType >= 3 ? favoriteType - 1 : favoriteType;

        // Redraws the send-option row so it matches the mapped local type.
        updateOption(mFavoriteType);
    }

    /**
     * Resets the shipper rows and button label, then shows the icon, text and buttons for one
     * local option: 1 favorites, 2 the restricted shipper option, 3 one chosen shipper, anything
     * else all shippers. The step-1 branch of jumpToStep repeats this switch, so both need to
     * change together.
     */
    private void updateOption(int favoriteType) {
        mShipperInfo.setVisibility(View.GONE);
        mShipperInfoText.setVisibility(View.GONE);
        mFavoriteShipperBtnText.setText(R.string.list_favorite_ship_btn);
        switch (favoriteType) {
            case 1:
                mFavoriteShipperBtn.setVisibility(View.VISIBLE);
                mOptionIc.setImageResource(R.drawable.trust_shipper);
                mOptionTv.setText(getString(R.string.send_favorite_shipper));
                break;
            case 2:
                mFavoriteShipperBtn.setVisibility(View.GONE);
                mOptionIc.setImageResource(R.drawable.start_icon);
                mOptionTv.setText(getString(R.string.send_shipper_smartship_only));
                break;
            case 3:
                mFavoriteShipperBtn.setVisibility(View.VISIBLE);
                mFavoriteShipperBtnText.setText(R.string.select_shipper);
                mShipperInfo.setVisibility(View.VISIBLE);
                mShipperInfoText.setVisibility(View.VISIBLE);
                mOptionIc.setImageResource(R.drawable.shipping_icon);
                mOptionTv.setText(getString(R.string.send_to_one_shipper));
                break;
            default:
                mFavoriteShipperBtn.setVisibility(View.GONE);
                mOptionIc.setImageResource(R.drawable.wordlwide_icon);
                mOptionTv.setText(getString(R.string.all_shipper_option));
                break;
        }
    }

    /**
     * Shown after a successful create-again submit. It cannot be dismissed by back or an outside
     * tap, so the user has to choose between finishing and starting over.
     */
    private void showDialogRecreateAgain() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_create_again);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // A transparent ColorDrawable lets only the layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final CheckBox checkbox = dialog.findViewById(R.id.checkbox);
        dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mNeedReload = true;
                dialog.dismiss();
                finish();
            }
        });

        dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mNeedReload = true;
                dialog.dismiss();
                // A checked box keeps the filled data for the next order. Otherwise
                // clearAllFilledData empties it. Both paths return to step 0.
                if (checkbox.isChecked()) {
                    jumpToStep(0);
                } else {
                    //Clear all data
                    clearAllFilledData();
                    jumpToStep(0);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stores the map, waits for onMapLoaded before drawing, and routes info-window taps on shipper
     * markers to the action sheet.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapLoadedCallback(this);
        mMap.setInfoWindowAdapter(new ShipperMapMarkerInfoWindowAdapter(mContext));
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The start and end markers carry no tag, so tapping their info windows does
                // nothing.
                ShipperNearBy mShipper = (ShipperNearBy) marker.getTag();
                if (mShipper == null) {
                    return;
                }
                showMarkerSelectActionDialog(mShipper);
            }
        });
        // The my-location layer is enabled only when permission is already held. Otherwise only
        // the request is made here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PICK_IMAGE_REQUEST);
        } else {
            mMap.setMyLocationEnabled(true);
            // Returning true consumes the tap, so the map skips its own recentring and only zooms
            // in, and only once a fix exists.
            mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    if (mLocation != null) {
                        mMap.animateCamera(CameraUpdateFactory.zoomIn());
                    }
                    return true;
                }
            });
        }
    }


    /**
     * Bottom-sheet dialog of actions for one nearby shipper: SMS, call, Facebook profile,
     * Messenger, choose as the order's shipper, view profile, close.
     */
    void showMarkerSelectActionDialog(final ShipperNearBy mShipper) {
        final Dialog mBottomSheetDialog = new Dialog(this, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(R.layout.map_maker_click);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);

        View smsRow = mBottomSheetDialog.findViewById(R.id.sms_row);
        smsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("address", mShipper.getPhoneNumber());
                mContext.startActivity(smsIntent);
            }
        });
        View callRow = mBottomSheetDialog.findViewById(R.id.call_row);
        callRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL needs CALL_PHONE. Without it the tap only requests the permission
                // and places no call.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mShipper.getPhoneNumber()));
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CALL_PHONE}, PICK_IMAGE_REQUEST);
                } else {
                    mContext.startActivity(intent);
                }
            }
        });

        // The phone rows appear only for a non-empty phone number, and the Facebook rows below
        // only for a non-empty Facebook id.
        callRow.setVisibility(mShipper.getPhoneNumber() != null && !mShipper.getPhoneNumber().isEmpty() ? View.VISIBLE : View.GONE);
        smsRow.setVisibility(mShipper.getPhoneNumber() != null && !mShipper.getPhoneNumber().isEmpty() ? View.VISIBLE : View.GONE);
        View fbRow = mBottomSheetDialog.findViewById(R.id.fb_row);
        fbRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = Utility.getOpenFacebookProfileIntent(mContext, mShipper.getFbId());
                mContext.startActivity(intent);
            }
        });
        View messengerRow = mBottomSheetDialog.findViewById(R.id.messenger_row);
        messengerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("fb://messaging/" + mShipper.getFbId()));
                mContext.startActivity(intent);
            }
        });

        fbRow.setVisibility(mShipper.getFbId() != null && !mShipper.getFbId().isEmpty() ? View.VISIBLE : View.GONE);
        messengerRow.setVisibility(mShipper.getFbId() != null && !mShipper.getFbId().isEmpty() ? View.VISIBLE : View.GONE);

        mBottomSheetDialog.findViewById(R.id.create_order_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selects local option 3 for this shipper. The option row is not redrawn here;
                // jumpToStep(1) redraws it from mFavoriteType.
                mFavoriteType = 3;
                mShipperPhone = mShipper.getPhoneNumber();
                mShipperId = mShipper.getUserId();
                mShipperName = mShipper.getDisplayName();

                if (mShipperId > 0) {
                    mShipperNameTv.setText(mShipperName + " (" + mShipperPhone + ")");
                    mShipperInfoText.setText(mShipperName + " (" + mShipperPhone + ")");
                }

                Utility.showToastMess(getString(R.string.toast_selected_shipper));

                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog.findViewById(R.id.profile_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mContext, ProfileActivity.class);
                // The cast makes the extra a long, so the profile screen has to read it with
                // getLongExtra.
                i.putExtra("UserId", (long) mShipper.getUserId());
                mContext.startActivity(i);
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
     * Callback interface for when a map is loaded and rendered.
     */
    @Override
    public void onMapLoaded() {
        // Setting the flag first lets updateLocationUI draw markers and the route. Firebase
        // tracking starts only after that, since it moves markers created by the nearby-shipper
        // fetch.
        mIsLoadedMap = true;
        updateLocationUI();
        loginAnonymous();
    }

    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the Google Places API and the
     * Fused Location Provider.
     */
    protected synchronized void buildGoogleApiClient() {
        // The client provides Places detection for locationChanged and connects immediately,
        // before any location fix arrives.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.PLACE_DETECTION_API)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    private void showPopupSelectCategory() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_select_category);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the three views registered below share this listener, so the result is
                // always 7, 1 or 5 and the default of 6 is never kept.
                int categoryId = 6;
                switch (v.getId()) {
                    case R.id.urgent:
                        categoryId = 7;
                        break;
                    case R.id.normal:
                        categoryId = 1;
                        break;
                    case R.id.congkenh:
                        categoryId = 5;
                        break;
                }

                mCategoryId = categoryId;
                mCategory.setText(Order.categoryFromId(categoryId, mContext));
                // Refreshes the suggested fee text, because the rate depends on the category.
                getSuggestPrice();
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.normal).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.congkenh).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.urgent).setOnClickListener(onClickListener);
        dialog.show();
    }

    /**
     * Validates the form, jumping back to the step holding the first missing value, and builds
     * {"NewOrder": {...}, "AuthToken": ...} as the "Data" text part plus an optional "Image" file
     * part. If distance times the category rate exceeds the entered fee, it offers that fee before
     * calling sendOrder.
     */
    private void createNewOrder(final boolean isCreateAgain) {

        // Checks run in this order: pickup and drop-off (back to step 0), then amount, fee,
        // receiver phone and receiver name (back to step 1). Each failure shows one error and
        // returns.
        if (mFromPlace == null || mFromPlace.getName() == null || mFromPlace.getName().isEmpty()) {
            Utility.showErrorDialog(getString(R.string.noti_from), "");
            jumpToStep(0);
            return;
        }

        if (mToPlace == null || mToPlace.getName() == null || mToPlace.getName().isEmpty()) {
            Utility.showErrorDialog(getString(R.string.noti_to), "");
            jumpToStep(0);
            return;
        }

        String amount = mAmountEt.getText().toString();
        if (amount == null || amount.isEmpty()) {
            Utility.showErrorDialog(getString(R.string.noti_amount), "");
            jumpToStep(1);
            return;
        }

        final String fee = mFeeEt.getText().toString();
        if (fee == null || fee.isEmpty()) {
            jumpToStep(1);
            Utility.showErrorDialog(getString(R.string.noti_fee), "");
            return;
        }

        String phone = mPhoneEt.getText().toString();
        if (phone == null || phone.isEmpty()) {
            jumpToStep(1);
            Utility.showErrorDialog(getString(R.string.noti_receiver_phone), "");
            return;
        }

        String buyerName = mBuyerNameEt.getText().toString();

        if (buyerName == null || buyerName.isEmpty()) {
            jumpToStep(1);
            Utility.showErrorDialog(getString(R.string.noti_recevier_name), "");
            return;
        }

        // Option 3 means one chosen shipper, so a missing shipper id blocks the submit.
        if (mFavoriteType == 3 && mShipperId == 0) {
            jumpToStep(1);
            Utility.showErrorDialog(getString(R.string.select_shipper_on_order), "");
            return;
        }
        final JSONObject obj = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.put("ReceiverName", buyerName);
            if (mFromPlace == null) {
                data.put("FromAddress", "");
            } else {
                data.put("FromAddress", mFromPlace.getName());
                data.put("FromAddDetail", mFromPlace.getVicinity());
                data.put("FromLat", mFromPlace.getLatitude());
                data.put("FromLng", mFromPlace.getLongitude());
            }

            if (mToPlace == null) {
                data.put("ToAddress", "");
            } else {
                data.put("ToAddress", mToPlace.getName());
                data.put("ToAddDetail", mToPlace.getVicinity());
                data.put("ToLat", mToPlace.getLatitude());
                data.put("ToLng", mToPlace.getLongitude());
            }

            data.put("Description", mEtDescription.getText().toString());
            data.put("Distance", distance);
            data.put("ReceiverPhone", phone);
            // The fields hold thousands, so typing 50 sends 50000.
            data.put("Amount", Long.parseLong(amount) * 1000);
            data.put("DeliveryFee", Long.parseLong(fee) * 1000);
            data.put("Deadline", Constants.FullDateTimeSendFormat.format(mDeadlineDate));
            data.put("CategoryId", mCategoryId);
            // The server's favorite types skip value 2, so local values from 2 up are shifted by one
            int favoriteType = mFavoriteType >= 2 ? mFavoriteType + 1 : mFavoriteType;
            data.put("FavoriteType", favoriteType);
            // Server type 4 is local option 3, the only case that sends a ShipperId.
            if (favoriteType == 4) {
                data.put("ShipperId", mShipperId);
            }
            // The order Id turns the request into an edit on the server side.
            if (mIsEditing) {//Edit order
                data.put("Id", mOrder.getOrderId());
            }

            obj.put("NewOrder", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final MultipartEntityBuilder mp = MultipartEntityBuilder.create();
        mp.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        try {
            if (mBitmap != null) {
                try {

                    // Reads the file path from MediaStore's DATA column for mImageUri and sends
                    // that file as the binary part.
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(mImageUri, filePath, null, null, null);
                    cursor.moveToFirst();

                    String picturePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                    cursor.close();
                    // The part's file name is the last segment of the URI path.
                    String[] separated = mImageUri.getPath().split("/");
                    String fileName = separated[separated.length - 1];
                    File image = new File(picturePath);
                    mp.addBinaryBody("Image", image, ContentType.APPLICATION_OCTET_STREAM, fileName);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            // AuthToken sits beside NewOrder in the outer object, and the whole object goes into
            // the single "Data" part.
            obj.put("AuthToken", CommonData.getInstance().getUser().getAuthToken());
            Log.d("Create Order", "create order: " + data.toString());
            mp.addTextBody("Data", obj.toString(), ContentType.APPLICATION_JSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reads back the full-currency fee; it stays 0 if the read fails, and a zero fee never
        // triggers the suggestion dialog.
        long mOrderFee = 0;
        try {
            mOrderFee = data.getLong("DeliveryFee");
        } catch (JSONException ignored) {
        }
        // Rate per kilometre: 10000 for categories 5, 6 and 7, otherwise 5000, the same as in
        // getSuggestPrice.
        int rate = mCategoryId == 6 || mCategoryId == 7 ? 10000 : 5000;
        rate = mCategoryId == 5 ? 10000 : rate;

        final float suggestFee = distance * rate;

        // Example: a 4 km route in category 7 suggests 40000, so an entered fee of 30 (30000)
        // opens the dialog. Unlike the on-screen suggestion, this value has no 10000 floor.
        if (suggestFee > mOrderFee && mOrderFee > 0) {
            new AlertDialog.Builder(
                    new ContextThemeWrapper(mContext, R.style.Base_Theme_AppCompat_Light_Dialog))
                    .setNegativeButton(R.string.dong_y, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button replaces the fee with the rounded suggestion,
                            // for example 4.3 km at 10000 gives 43000, already in full currency.
                            // The multipart body is rebuilt because the original one carries the
                            // old Data part.
                            int editedFee = Math.round(suggestFee);
                            try {
                                data.remove("DeliveryFee");
                                data.put("DeliveryFee", editedFee);
                                // obj still holds the AuthToken added earlier, so only NewOrder is
                                // replaced.
                                obj.remove("NewOrder");
                                obj.put("NewOrder", data);
                                final MultipartEntityBuilder mp = MultipartEntityBuilder.create();
                                mp.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                                if (mBitmap != null) {
                                    try {

                                        String[] filePath = {MediaStore.Images.Media.DATA};
                                        Cursor cursor = getContentResolver().query(mImageUri, filePath, null, null, null);
                                        cursor.moveToFirst();

                                        String picturePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                                        cursor.close();
                                        String[] separated = mImageUri.getPath().split("/");
                                        String fileName = separated[separated.length - 1];
                                        File image = new File(picturePath);
                                        mp.addBinaryBody("Image", image, ContentType.APPLICATION_OCTET_STREAM, fileName);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    }
                                }
                                mp.addTextBody("Data", obj.toString(), ContentType.APPLICATION_JSON);

                                sendOrder(mp, isCreateAgain);

                            } catch (JSONException e) {

                            }
                        }
                    })
                    .setPositiveButton(R.string.tiep_tuc, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button sends the original multipart body with the fee
                            // as entered.
                            sendOrder(mp, isCreateAgain);
                        }
                    })
                    .setMessage(String.format(getString(R.string.low_price_alert), Utility.displayCurrency(suggestFee)))
                    .create()
                    .show();

        } else {
            sendOrder(mp, isCreateAgain);
        }

    }

    /**
     * Posts the multipart body to the edit or create endpoint depending on mIsEditing, then
     * decides where the user goes next from the response.
     */
    private void sendOrder(MultipartEntityBuilder mp, final boolean isCreateAgain) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.postDataWithMultiPartEntity(this, mIsEditing ? "https://backend.example/api/Order/EditOrderWithImage" : "https://backend.example/api/Order/CreateOrderWithImage", mp, new ResponseHandler() {
            @Override
            public void onSuccess(int code, JSONObject response) {
                Log.d("DEBUG", response.toString());
                // Sharing applies only to new orders. The created order's Id from the response
                // ends up in the share text.
                boolean isShareToFace = mFbCheckboxView.isChecked();

                if (!mIsEditing) {
                    if (isShareToFace) {
                        try {
                            JSONObject orderResponse = response.getJSONObject("NewOrder");

                            if (orderResponse != null) {
                                int id = orderResponse.getInt("Id");

                                String to = mToPlace.getName();
                                // Names over 30 characters are cut to their first 20 plus "...",
                                // so a 35-character name becomes 23 characters.
                                if (to.length() > 30) {
                                    to = to.substring(0, 20).concat("...");
                                }

                                String from = mFromPlace.getName();
                                if (from.length() > 30) {
                                    from = from.substring(0, 20).concat("...");
                                }

                                User mUser = CommonData.getInstance().getUser();
                                // Falls back to the literal "Admin" when no user is stored.
                                String phone = "Admin";
                                if (mUser != null) {
                                    phone = mUser.getPhone();
                                }

                                String shareInfo = String.format(getString(R.string.share_fb_order_info), mAmountEt.getText(), mFeeEt.getText(), from, to, phone, id);
                                String note = mEtDescription.getText().toString();
                                // A non-empty description switches to the format that also
                                // includes the note.
                                if (!note.isEmpty()) {
                                    shareInfo = String.format(getString(R.string.share_fb_order_info_note), mAmountEt.getText(), mFeeEt.getText(), from, to, phone, note, id);
                                }


                                String shareMessage = String.format("%s. %s", Order.categoryFromId(mCategoryId, mContext), shareInfo);


                                Intent intent = new Intent(mContext, FbGroupSettingActivity.class);
                                intent.putExtra("Message", shareMessage);
                                intent.putExtra("IsPost", true);
                                mContext.startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // Create-again shows the choice dialog and stays on the screen. A plain create
                    // or any edit finishes with the reload flag set.
                    if (isCreateAgain) {
                        showDialogRecreateAgain();
                    } else {
                        mNeedReload = true;
                        finish();
                    }
                } else {
                    mNeedReload = true;
                    finish();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                Utility.showErrorDialog(message, getString(R.string.error_occus));
                // Returns one step from where the submit started: from the review's continue
                // button mStep is 3, so this goes back to review; from the create-again button
                // mStep is 2, so this goes to details.
                jumpToStep(mStep - 1);
            }
        });
    }

    /**
     * Handles every click this activity registered itself for, after BaseActivity's own handling.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            case R.id.selectContactBtn:
            case R.id.selectContactPhoneBtn:
                // Without READ_CONTACTS, only the permission is requested and the user has to tap
                // again.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            PICK_IMAGE_REQUEST);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, PICK_CONTACT_CODE);
                }
                break;
            case R.id.layoutFrom:
                // SelectPlaceActivity gets IsFrom and must send it back, since onActivityResult
                // uses it to decide which place to fill.
                Intent fromLoDialog = new Intent(mContext, SelectPlaceActivity.class);
                fromLoDialog.putExtra("IsFrom", true);
                startActivityForResult(fromLoDialog, MAP_REQUEST);
                break;

            case R.id.layoutTo:
                Intent toLoDialog = new Intent(mContext, SelectPlaceActivity.class);
                toLoDialog.putExtra("IsFrom", false);
                startActivityForResult(toLoDialog, MAP_REQUEST);
                break;

            case R.id.buttonAddImage:

                CharSequence pictureSources[] = new CharSequence[]{getString(R.string.from_lib_picture), getString(R.string.take_new_picture)};
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Base_Theme_AppCompat_Light_Dialog));
                builder.setItems(pictureSources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The gallery choice clears mImageUri so onActivityResult takes the picked
                        // URI. The camera choice needs CAMERA and otherwise only requests it.
                        if (which == 0) {
                            mImageUri = null;
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, PICK_IMAGE_REQUEST);
                        } else {
                            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CAMERA}, PICK_IMAGE_REQUEST);
                            } else {
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                startActivityForResult(cameraIntent, CAMERA_REQUEST);
                            }
                        }
                    }
                });
                builder.show();

                break;
            case R.id.buttonContinue:
                // From step 2 this moves to 3, which submits through jumpToStep.
                jumpToStep(mStep + 1);
                break;
            case R.id.et_deadline:
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(mSlideDateTimeListener)
                        .setInitialDate(new Date())
                        .build()
                        .show();
                break;
            case R.id.send_option_layout:
                CharSequence[] sendOptions = new CharSequence[]{getString(R.string.all_shipper_option), getString(R.string.send_favorite_shipper), getString(R.string.send_shipper_smartship_only), getString(R.string.send_to_one_shipper)};
                AlertDialog.Builder builder_option = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Base_Theme_AppCompat_Light_Dialog));
                builder_option.setItems(sendOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog index becomes the local favorite type directly: 0 all
                        // shippers, 1 favorite shippers, 2 SmartShip-only shippers, 3 one shipper.
                        // The item order in sendOptions must stay aligned with the switch cases
                        // in updateOption, jumpToStep and the review step.
                        mFavoriteType = which;
                        updateOption(mFavoriteType);
                    }
                });
                builder_option.show();
                break;
            case R.id.goto_favorite_shippers:
                Intent i = new Intent(mContext, FavoriteShipperActivity.class);
                i.putExtra("ShipperType", 1);
                // The favorites screen runs in selection mode only for option 3, when a single
                // shipper must be chosen.
                i.putExtra("IsSelectShipper", mFavoriteType == 3);
                startActivityForResult(i, SELECT_SHIPPER_REQUEST_CODE);
                break;
            case R.id.btnCreateNew:
                createNewOrder(true);
                break;
            case R.id.buttonRemoveImage:
                // Recycles the bitmap and clears the URI, so neither the preview nor the upload
                // keeps the removed image.
                if (mBitmap != null) {
                    mBitmap.recycle();
                }
                mBitmap = null;
                mImageUri = null;
                mImageUpload.setImageBitmap(null);
                mFrameImage.setVisibility(View.GONE);
                mButtonAddImage.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the pickup and drop-off text rows, then, once the map is loaded, places or animates
     * the markers, fits the camera, requests a route and loads nearby shippers.
     */
    private void updateLocationUI() {
        TextView suggestFromTv = findViewById(R.id.suggestLocationFrom);
        TextView nameFromTv = findViewById(R.id.locationNameFrom);
        TextView vicinityFromTv = findViewById(R.id.locationVicinityFrom);
        if (mFromPlace == null) {
            suggestFromTv.setVisibility(View.VISIBLE);
            nameFromTv.setVisibility(View.GONE);
            vicinityFromTv.setVisibility(View.GONE);
        } else {
            suggestFromTv.setVisibility(View.GONE);
            nameFromTv.setVisibility(View.VISIBLE);
            vicinityFromTv.setVisibility(View.VISIBLE);
            nameFromTv.setText(mFromPlace.getName());
            vicinityFromTv.setText(mFromPlace.getVicinity());
        }

        TextView suggestToTv = findViewById(R.id.suggestLocationTo);
        TextView nameToTv = findViewById(R.id.locationNameTo);
        TextView vicinityToTv = findViewById(R.id.locationVicinityTo);
        if (mToPlace == null) {
            suggestToTv.setVisibility(View.VISIBLE);
            nameToTv.setVisibility(View.GONE);
            vicinityToTv.setVisibility(View.GONE);
        } else {
            suggestToTv.setVisibility(View.GONE);
            nameToTv.setVisibility(View.VISIBLE);
            vicinityToTv.setVisibility(View.VISIBLE);
            nameToTv.setText(mToPlace.getName());
            vicinityToTv.setText(mToPlace.getVicinity());
        }

        TextView distanceTv = findViewById(R.id.distanceTV);
        // Before onMapLoaded only the text rows change, which is why onMapLoaded calls this again.
        if (mMap != null && mIsLoadedMap) {
            if (mFromPlace != null && mToPlace != null) {
                // Each marker is created once and afterwards slides to the new position through
                // changePositionSmoothly.
                if (mStartMarker == null) {
                    MarkerOptions startOptions = new MarkerOptions();
                    startOptions.position(mFromPlace.getLatLng());
                    startOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start));
                    mStartMarker = mMap.addMarker(startOptions);
                } else {
                    changePositionSmoothly(mStartMarker, mFromPlace.getLatLng());
                }

                if (mEndMarker == null) {
                    MarkerOptions endOptions = new MarkerOptions();
                    endOptions.position(mToPlace.getLatLng());
                    endOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_end));
                    mEndMarker = mMap.addMarker(endOptions);
                } else {
                    changePositionSmoothly(mEndMarker, mToPlace.getLatLng());
                }
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(mFromPlace.getLatLng());
                builder.include(mToPlace.getLatLng());
                int padding = 25; // offset from edges of the map in pixels
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                // A bounds camera update throws IllegalStateException when the map has not been
                // laid out yet; the fallback then just centres on the drop-off.
                try {
                    mMap.animateCamera(cameraUpdate);
                } catch (IllegalStateException e) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(mToPlace.getLatLng()));
                }

                // Each call registers a new routing request in the chosen travel mode.
                // onRoutingSuccess replaces the line and the distance.
                Routing routing = new Routing(mTravelMode, getString(R.string.GOOGLE_DIRECTION_API_KEY));
                routing.registerListener(this);
                routing.execute(new LatLng[]{mFromPlace.getLatLng(), mToPlace.getLatLng()});

                distanceTv.setVisibility(View.VISIBLE);
            } else if (mFromPlace != null) {
                if (mStartMarker == null) {
                    MarkerOptions startOptions = new MarkerOptions();
                    startOptions.position(mFromPlace.getLatLng());
                    startOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start));
                    mStartMarker = mMap.addMarker(startOptions);
                } else {
                    changePositionSmoothly(mStartMarker, mFromPlace.getLatLng());
                }
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mFromPlace.getLatLng(), 15));

                distanceTv.setVisibility(View.GONE);
            } else if (mToPlace != null) {
                if (mEndMarker == null) {
                    MarkerOptions endOptions = new MarkerOptions();
                    endOptions.position(mToPlace.getLatLng());
                    endOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_end));
                    mEndMarker = mMap.addMarker(endOptions);
                } else {
                    changePositionSmoothly(mEndMarker, mToPlace.getLatLng());
                }

                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mToPlace.getLatLng(), 15));

                distanceTv.setVisibility(View.GONE);
            } else {
                // With no places chosen, the camera goes to the default location at zoom 12 and
                // shippers near it are loaded.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Constants.DefaultLatLng, 12));
                getShipperNearBy(Constants.DefaultLatLng.latitude, Constants.DefaultLatLng.longitude);
            }
            // Shippers near the pickup are loaded as well; getShipperNearBy skips the request when
            // the coordinates equal the previous request.
            if (mFromPlace != null) {
                getShipperNearBy(mFromPlace.getLatitude(), mFromPlace.getLongitude());
            }
        }
    }

    /**
     * Dispatches on the request code. Several of these checks are separate ifs, and the Facebook
     * callback manager gets every result at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == PICK_IMAGE_REQUEST || requestCode == CAMERA_REQUEST) && resultCode == Activity.RESULT_OK) {

            // The URI is only filled when empty: the gallery branch clears it before picking, so
            // the picked URI is used.
            if (mImageUri == null) {
                mImageUri = data.getData();
            }

            // The previous bitmap is recycled before a new one is loaded into mBitmap.
            if (mBitmap != null) {
                mBitmap.recycle();
            }

            if (mImageUri == null) {
                return;
            }

            // Any load failure leaves mBitmap null, so nothing is attached, and the add-image
            // button stays visible.
            try {
                mBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
                mImageUpload.setImageBitmap(mBitmap);
                mButtonAddImage.setVisibility(View.GONE);
                mFrameImage.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mBitmap = null;

            } catch (IOException e) {
                e.printStackTrace();
                mBitmap = null;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                mBitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
                mBitmap = null;
            }
        } else if (requestCode == MAP_REQUEST) {
            // Only a missing result intent is ignored; the result code is not checked for place
            // picks.
            if (data == null) return;
            // A missing IsFrom counts as the pickup, and missing coordinates default to 0.
            if (data.getBooleanExtra("IsFrom", true)) {
                mFromPlace = new Place();
                mFromPlace.setLatitude(data.getDoubleExtra("Latitude", 0));
                mFromPlace.setLongitude(data.getDoubleExtra("Longitude", 0));
                mFromPlace.setName(data.getStringExtra("Name"));
                mFromPlace.setVicinity(data.getStringExtra("Vicinity"));
            } else {
                mToPlace = new Place();
                mToPlace.setLatitude(data.getDoubleExtra("Latitude", 0));
                mToPlace.setLongitude(data.getDoubleExtra("Longitude", 0));
                mToPlace.setName(data.getStringExtra("Name"));
                mToPlace.setVicinity(data.getStringExtra("Vicinity"));
            }

            updateLocationUI();
        }

        if (requestCode == PICK_CONTACT_CODE && resultCode == RESULT_OK) {
            // Reads the picked contact's _ID, then queries the phone table by contact_id for the
            // first number and the first display name.
            Cursor cursor = getContentResolver().query(data.getData(), new String[]{ContactsContract.Contacts._ID}, null, null, null);
            String id = null;
            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            }

            cursor.close();

            Cursor numberCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, "contact_id= ? ", new String[]{id}, null);

            if (numberCursor != null && numberCursor.moveToFirst()) {
                String number = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                mPhoneEt.setText(number);
            }
            numberCursor.close();

            Cursor nameCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, "contact_id= ? ", new String[]{id}, null);
            if (nameCursor.moveToFirst()) {
                String name = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                mBuyerNameEt.setText(name);
            }
            nameCursor.close();
        }

        if (requestCode == SELECT_SHIPPER_REQUEST_CODE && resultCode == RESULT_OK) {
            // The extra key is read exactly as "SeletedShipper" and must match what
            // FavoriteShipperActivity puts.
            FavoriteShipper mShipper = (FavoriteShipper) data.getSerializableExtra("SeletedShipper");
            mShipperId = mShipper.getShipperId();
            mShipperName = mShipper.getName();

            if (mShipperId > 0) {
                mShipperNameTv.setText(mShipperName + " (" + mShipper.getPhoneNumber() + ")");
                mShipperInfoText.setText(mShipperName + " (" + mShipper.getPhoneNumber() + ")");
            }
        }

        // A successful Facebook group result ends this screen with the reload flag set.
        if (requestCode == ShipperPageFragment.REQUEST_FB_GROUP && resultCode == RESULT_OK) {
            mNeedReload = true;
            finish();
        }

        // Passes the result on so a pending Facebook login can finish its callback.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the fields of the given step and adjusts the title and buttons. Step 3 submits and
     * anything outside 0 to 3 falls through to the default back handling.
     */
    public void jumpToStep(int step) {
        mStep = step;

        ImageButton mokIv = getMenuBarRight();
        if (mStep == 0) {
            setTextCenter(mIsEditing ? getString(R.string.edit_order) : getString(R.string.create_order));
            mButtonContinue.setText(getString(R.string.continue_text_view));

            mFirstFields.setVisibility(View.VISIBLE);
            mSecondFields.setVisibility(View.GONE);
            mThirdFields.setVisibility(View.GONE);
            findViewById(R.id.btnCreateNew).setVisibility(View.GONE);

            // The right menu button is shown on step 0 only once a location fix exists; it is
            // never hidden on step 0.
            if (mLocation != null) {
                mokIv.setVisibility(View.VISIBLE);
            }
        } else if (mStep == 1) {
            setTextCenter(mIsEditing ? getString(R.string.edit_order) : getString(R.string.create_order));
            mButtonContinue.setText(getString(R.string.continue_text_view));

            mFirstFields.setVisibility(View.GONE);
            mSecondFields.setVisibility(View.VISIBLE);
            mThirdFields.setVisibility(View.GONE);
            mCategory.setText(Order.categoryFromId(mCategoryId, mContext));
            findViewById(R.id.btnCreateNew).setVisibility(View.GONE);
            mokIv.setVisibility(View.GONE);
            mShipperInfo.setVisibility(View.GONE);
            mShipperInfoText.setVisibility(View.GONE);
            mFavoriteShipperBtnText.setText(R.string.list_favorite_ship_btn);
            // Step 1 refreshes the suggested fee and redraws the option row with the same switch
            // as updateOption.
            getSuggestPrice();
            switch (mFavoriteType) {
                case 1:
                    mFavoriteShipperBtn.setVisibility(View.VISIBLE);
                    mOptionIc.setImageResource(R.drawable.trust_shipper);
                    mOptionTv.setText(getString(R.string.send_favorite_shipper));
                    break;
                case 2:
                    mFavoriteShipperBtn.setVisibility(View.GONE);
                    mOptionIc.setImageResource(R.drawable.start_icon);
                    mOptionTv.setText(getString(R.string.send_shipper_smartship_only));
                    break;
                case 3:
                    mFavoriteShipperBtn.setVisibility(View.VISIBLE);
                    mFavoriteShipperBtnText.setText(R.string.select_shipper);
                    mShipperInfo.setVisibility(View.VISIBLE);
                    mShipperInfoText.setVisibility(View.VISIBLE);
                    mOptionIc.setImageResource(R.drawable.shipping_icon);
                    mOptionTv.setText(getString(R.string.send_to_one_shipper));
                    break;
                default:
                    mFavoriteShipperBtn.setVisibility(View.GONE);
                    mOptionIc.setImageResource(R.drawable.wordlwide_icon);
                    mOptionTv.setText(getString(R.string.all_shipper_option));
                    break;
            }
        } else if (step == 2) {

            // The review shows amount and fee multiplied by 1000, with an empty field shown as 0,
            // alongside the other entered values.
            Utility.hideKeyboard(this);
            setTextCenter(getString(R.string.header_create_order_check));
            // The continue button becomes the submit button, labelled create or edit.
            if (!mIsEditing) {
                mButtonContinue.setText(getString(R.string.create_order));
            } else {
                mButtonContinue.setText(getString(R.string.edit_order));
            }

            if (!mIsEditing) {
                findViewById(R.id.btnCreateNew).setVisibility(View.VISIBLE);
            }

            ((TextView) findViewById(R.id.typeTV)).setText(Order.categoryFromId(mCategoryId, mContext));

            ((TextView) findViewById(R.id.amountTV)).setText(Utility.displayCurrency(mAmountEt.getText().toString().length() > 0 ? Long.parseLong(mAmountEt.getText().toString()) * 1000 : 0.0));
            ((TextView) findViewById(R.id.feeTV)).setText(Utility.displayCurrency(mFeeEt.getText().toString().length() > 0 ? Long.parseLong(mFeeEt.getText().toString()) * 1000 : 0.0));
            ((TextView) findViewById(R.id.timeTV)).setText(Constants.FullDateTimeDisplayFormat.format(mDeadlineDate));
            ((TextView) findViewById(R.id.buyerNameTV)).setText(mBuyerNameEt.getText().toString());
            ((TextView) findViewById(R.id.buyerPhoneTV)).setText(mPhoneEt.getText().toString());

            // The review image appears only for a bitmap picked in this session.
            ImageView mImageReview = findViewById(R.id.imageUploadReview);
            TextView fromTV = findViewById(R.id.fromTV);

            if (mFromPlace != null)
                fromTV.setText(mFromPlace.getAddressString());

            TextView toTV = findViewById(R.id.toTV);
            if (mToPlace != null)
                toTV.setText(mToPlace.getAddressString());

            ((TextView) findViewById(R.id.desTV)).setText(mEtDescription.getText());

            if (mBitmap != null) {
                mImageReview.setImageBitmap(mBitmap);
                mImageReview.setVisibility(View.VISIBLE);
            } else {
                mImageReview.setVisibility(View.GONE);
            }

            // Local option 1 falls into default, so it shows the favorites text.
            switch (mFavoriteType) {
                case 0: {
                    mSelectedTv.setText(getString(R.string.all_shipper_option));
                    break;
                }
                default: {
                    mSelectedTv.setText(getString(R.string.send_favorite_shipper));
                    break;
                }
                case 2: {
                    mSelectedTv.setText(getString(R.string.send_shipper_smartship_only));
                    break;
                }
                case 3: {
                    mSelectedTv.setText(getString(R.string.send_to_one_shipper));
                    break;
                }
            }


            mFirstFields.setVisibility(View.GONE);
            mSecondFields.setVisibility(View.GONE);
            mThirdFields.setVisibility(View.VISIBLE);
            mokIv.setVisibility(View.GONE);
        } else if (mStep == 3) {
            // Submitting from the continue button. mStep stays 3 while the upload or fee dialog is
            // pending.
            createNewOrder(false);
        } else {
            // Reached from step 0 through onBackPressed, which passes -1, so the activity closes.
            super.onBackPressed();
        }
    }

    /**
     * Resets the pickup to the current place and clears the drop-off and text fields. Only the
     * deadline text is cleared, so mDeadlineDate is still what gets sent; the image, category and
     * send option are kept.
     */
    private void clearAllFilledData() {
        mFromPlace = mCurrentPlace;
        mToPlace = null;

        updateLocationUI();

        mEtDescription.setText("");
        mDeadlineEt.setText("");
        mAmountEt.setText("");
        mFeeEt.setText("");
        mPhoneEt.setText("");
        mBuyerNameEt.setText("");
    }

    @Override
    public void onBackPressed() {
        // Back always means one step back, and from step 0 that leaves the screen through
        // jumpToStep.
        jumpToStep(mStep - 1);
    }

    /**
     * Asks Places for the current place after each network fix and stores the first candidate as
     * mCurrentPlace, with a shortened address as its name.
     */
    public void locationChanged() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PICK_IMAGE_REQUEST);
        } else {
            PendingResult<PlaceLikelihoodBuffer> result = Places.PlaceDetectionApi.getCurrentPlace(mGoogleApiClient, null);
            result.setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {
                @Override
                public void onResult(@NonNull PlaceLikelihoodBuffer likelyPlaces) {
                    Log.d("MAP", likelyPlaces.getStatus().toString());
                    if (likelyPlaces.getStatus().isSuccess()) {

                        // Uses the buffer's first entry and its address.
                        com.google.android.gms.location.places.Place place = likelyPlaces.get(0).getPlace();
                        String address = place.getAddress().toString();
                        boolean isFirstLocation = mCurrentPlace == null;

                        mCurrentPlace = new Place();
                        mCurrentPlace.setLatitude(place.getLatLng().latitude);
                        mCurrentPlace.setLongitude(place.getLatLng().longitude);
                        mCurrentPlace.setName(Utility.shortAddress(address));

                        // The current place becomes the pickup only when none has been chosen or
                        // loaded.
                        if (mFromPlace == null) {
                            mFromPlace = mCurrentPlace;
                        }

                        // The map is redrawn only for the first fix and only on step 0, so later
                        // fixes do not move the camera.
                        if (mStep == 0 && isFirstLocation) {
                            updateLocationUI();
                        }
                    }
                    // The buffer's data is copied out above, so it is freed here.
                    likelyPlaces.release();
                }
            });
        }
    }

    /**
     * Stores the picked deadline and shows it in display format. Cancelling keeps the previous
     * date.
     */
    private SlideDateTimeListener mSlideDateTimeListener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {
            mDeadlineDate = date;
            mDeadlineEt.setText(Constants.FullDateTimeDisplayFormat.format(mDeadlineDate));
        }

        @Override
        public void onDateTimeCancel() {
        }
    };

    /**
     * Shows the suggested fee, distance times the rate, with a floor of 10000, next to the rate
     * per kilometre.
     */
    void getSuggestPrice() {
        int rate = mCategoryId == 7 || mCategoryId == 6 ? 10000 : 5000;
        rate = mCategoryId == 5 ? 10000 : rate;
        // Example: 1.5 km in category 1 gives 7500 and shows 10000; 3.2 km in category 7 gives
        // 32000.
        mSuggestFee.setText(String.format(getString(R.string.suggest_price), Utility.displayCurrency(distance * rate < 10000f ? 10000.0 : distance * rate), Utility.displayCurrency(rate)));
    }

    @Override
    public void onRoutingFailure() {
        // The Routing Request failed
    }

    @Override
    public void onRoutingStart() {
        // The Routing Request starts
    }

    @Override
    public void onRoutingSuccess(PolylineOptions mPolyOptions, Route route) {
        // Only one route line is kept; the previous one is removed first.
        if (mRoute != null) {
            mRoute.remove();
        }
        // Route length over 1000, so 3450 becomes 3.45 km, which then updates the suggested fee.
        distance = route.getLength() / 1000f;
        ((TextView) findViewById(R.id.distanceTV)).setText(getString(R.string.total_distance) + route.getDistanceText() + " (" + route.getDurationText() + ")");
        getSuggestPrice();

        mPolyOptions.color(ContextCompat.getColor(mContext, R.color.routing_color_delivery));
        mPolyOptions.width(8);
        mRoute = mMap.addPolyline(mPolyOptions);
    }

    /**
     * Stops the location updates and the Firebase child listener registered while the screen was
     * open.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        if (mQueryListener != null && mChildEventListener != null) {
            mQueryListener.removeEventListener(mChildEventListener);
        }
    }

    /**
     * Reports NeedReload to the caller when a save or reset happened, and frees the bitmap on
     * every exit.
     */
    @Override
    public void finish() {
        if (mNeedReload) {
            Intent data = new Intent();
            data.putExtra("NeedReload", true);
            setResult(RESULT_OK, data);
        }
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        super.finish();
    }


    /**
     * Linear scan of the shipper markers by user id, so repeated nearby fetches do not add
     * duplicates.
     */
    public boolean hasMarker(ShipperNearBy mShipper) {
        for (Marker marker : markers) {
            ShipperNearBy s = (ShipperNearBy) marker.getTag();
            if (s == null) continue;
            if (s.getUserId() == mShipper.getUserId())
                return true;
        }
        return false;
    }

    /**
     * Coordinates of the last nearby-shipper request; both start at 0.0.
     */
    private double mLat, mLng;


    /**
     * Fetches shippers around a point and adds a motorcycle marker for each one not already shown,
     * tagged with the shipper for the info window and tracking.
     */
    public void getShipperNearBy(double lat, double lng) {
        // An identical repeat request is skipped, for example when updateLocationUI runs again
        // with the same pickup.
        if (lat == mLat && lng == mLng) {
            return;
        }
        mLat = lat;
        mLng = lng;
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("Lat", String.valueOf(lat)));
        params.add(new BasicNameValuePair("Lng", String.valueOf(lng)));

        HttpRequest request = new HttpRequest();
        request.getDataWithAuthTokenSync(mContext, "https://backend.example/api/Account/GetShippersNearBy", params, new ResponseHandler() {
            @Override
            public void onSuccess(int code, JSONObject response) {
                String strListJson = "";
                try {
                    strListJson = response.getJSONArray("Shippers").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Type listType = new TypeToken<List<ShipperNearBy>>() {
                }.getType();
                // Gson reads the "Shippers" array into the list field.
                shippersNearBy = new Gson().fromJson(strListJson, listType);

                for (ShipperNearBy mShipper : shippersNearBy) {
                    if (hasMarker(mShipper)) continue;
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(mShipper.getLatitude(), mShipper.getLongitude()));
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.motorcycle));
                    markerOptions.title(mShipper.getDisplayName());
                    markerOptions.snippet(mShipper.getDescription());
                    Marker marker = mMap.addMarker(markerOptions);
                    marker.setTag(mShipper);
                    randomRotate(marker);

                    markers.add(marker);
                }
            }

            @Override
            public void onFailure(int code, String message) {

            }
        });
    }

    private MapFragment mMapFragment;

    /**
     * Draws 0 to 999 and applies the checks in order, so the last match wins: 4 gives 90, 6 gives
     * -90, 30 gives 180, and 7 keeps the original rotation.
     */
    private void randomRotate(Marker marker) {
        int number = new Random().nextInt(1000);
        if (number % 2 == 0)
            marker.setRotation(90);
        if (number % 3 == 0)
            marker.setRotation(-90);
        if (number % 5 == 0)
            marker.setRotation(180);
    }

    /**
     * Moves a marker from its current position to the target over 3000 ms, posting frames every 16
     * ms on a Handler bound to the calling thread.
     */
    void changePositionSmoothly(final Marker myMarker, final LatLng finalPosition) {

        final LatLng startPosition = myMarker.getPosition();

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final float durationInMs = 3000;

        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                // Calculate progress
                elapsed = SystemClock.uptimeMillis() - start;
                t = elapsed / durationInMs;
                v = interpolator.getInterpolation(t);

                // Linear blend by elapsed fraction: at 1500 ms t is 0.5, so the marker sits
                // halfway between start and target.
                LatLng currentPosition = new LatLng(
                        startPosition.latitude * (1 - t) + finalPosition.latitude * t,
                        startPosition.longitude * (1 - t) + finalPosition.longitude * t);
                myMarker.setPosition(currentPosition);

                // Repeat till progress is complete.
                if (t < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // Makes the marker visible once the movement ends.
                    myMarker.setVisible(true);
                }
            }
        });
    }

    /**
     * Listens to the latest 50 entries of "Locations" ordered by CreatedTime and slides the
     * matching shipper marker to each added or changed location.
     */
    private void trackShipper() {

        mQueryListener = FirebaseDatabase.getInstance().getReference().child("Locations").orderByChild("CreatedTime").limitToLast(50);
        mChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

                FirebaseLocation location = dataSnapshot.getValue(FirebaseLocation.class);
                LatLng mLatLng = new LatLng(Double.valueOf(location.getLat()), Double.valueOf(location.getLng()));
                for (Marker marker : markers) {
                    ShipperNearBy mShipper = (ShipperNearBy) marker.getTag();
                    if (mShipper == null) continue;
                    // Only shippers that already have a marker are moved; other locations are
                    // ignored.
                    if (mShipper.getUserId() == location.getUserId()) {
                        changePositionSmoothly(marker, mLatLng);
                        break;
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                // Changed entries are handled exactly like added ones.
                FirebaseLocation location = dataSnapshot.getValue(FirebaseLocation.class);
                LatLng mLatLng = new LatLng(Double.valueOf(location.getLat()), Double.valueOf(location.getLng()));
                for (Marker marker : markers) {
                    ShipperNearBy mShipper = (ShipperNearBy) marker.getTag();
                    if (mShipper == null) continue;
                    if (mShipper.getUserId() == location.getUserId()) {
                        changePositionSmoothly(marker, mLatLng);
                        break;
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        mQueryListener.addChildEventListener(mChildEventListener);
    }

    /**
     * Tracking needs a Firebase user, so an existing session is reused; otherwise anonymous
     * sign-in runs first.
     */
    private void loginAnonymous() {
        if(FirebaseAuth.getInstance().getCurrentUser() != null){
            trackShipper();
            return;
        }
        FirebaseAuth.getInstance().signInAnonymously()
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // onComplete runs on success and failure alike, so tracking starts either
                        // way.
                        trackShipper();
                    }
                });
    }
}
