/*
 * Shows a map of nearby shops when the signed-in user is a shipper, and of nearby shippers for
 * other user types. It takes the device position from LocationManager, asks the server for entries
 * around it and adds one marker per entry, tagged with its ShipperNearBy object. Tapping a
 * marker's info window opens a bottom sheet of contact and order actions; some need a verified
 * phone or a linked Facebook account first. For sellers it also signs into Firebase and slides
 * markers along a location stream. Map callbacks run in order: onMapReady, then onMapLoaded, which
 * moves the camera and runs the first query; location fixes re-query only once mMap is set.
 */
package com.ss.app.smartshipapp.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.SkinManager;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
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
import com.ss.app.smartshipapp.objects.MessageBase;
import com.ss.app.smartshipapp.objects.ShipperNearBy;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.requests.LinkFacebookRequest;
import com.ss.app.smartshipapp.requests.VerifyRequest;
import com.ss.app.smartshipapp.utils.AsyncCallerTask;
import com.ss.app.smartshipapp.utils.Constants;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map callback: onMapReady installs the click handlers, and onMapLoaded moves the
 * camera and fetches the first results.
 */
public class UserNearbyActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    /**
     * Last list parsed from the nearby response; it is replaced on each successful fetch and may
     * be null if the response had no usable array.
     */
    private List<ShipperNearBy> mUserNearby;
    /**
     * Fixed at creation from the stored user type; it picks the title here and hides the
     * create-order row in the marker dialog.
     */
    private boolean IsShipper;
    private Context mContext;
    private MapFragment mMapFragment;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private Location mLocation;
    private GoogleMap mMap;

    private AdView mAdView;

    /**
     * Coordinates of the last query sent by getUserNearby; both start at 0.0, so a first request
     * for exactly (0, 0) would be skipped.
     */
    private double mLat;
    private double mLng;

    private CallbackManager mCallbackManager;
    /**
     * Request code for the phone-verification activity, matched in onActivityResult; it equals the
     * permission request code, but the two results arrive in different callbacks.
     */
    private int APP_REQUEST_CODE = 99;

    /**
     * Markers currently on the map, scanned by hasMarker to skip repeated entries and by the
     * Firebase listener to find which marker to move.
     */
    private ArrayList<Marker> markers;

    /**
     * Builds the screen, starts the async map load, and reads a starting location when the
     * location permission is already held.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_near_by);

        mContext = this;
        // Shippers see shops, and everyone else sees shippers; the same user-type test picks the
        // endpoint and JSON key in getUserNearby.
        IsShipper = PreferenceDb.getUserType(mContext) == User.USER_TYPE_SHIPPER;
        if (IsShipper) setTextCenter(getString(R.string.shop_nearby));
        else setTextCenter(getString(R.string.shippe_nearby));

        markers = new ArrayList<>();

        mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady, so mMap stays null until then and the location
        // listener must cope with that.
        mMapFragment.getMapAsync(this);

        // The listener has to exist before requestLocationUpdates below receives it.
        initLocationListener();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Without the permission, returning here skips the ad setup and the location-service check
        // for this creation of the activity; onRequestPermissionsResult recreates it once granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    99);
            return;
        } else {
            // The network provider's cached fix is tried first; GPS is used only when the network
            // one is null, and both may be null on a fresh device.
            mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (mLocation == null) mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            // Updates are requested only when a connection is up, no more often than once a minute
            // (60,000 ms) and with no minimum distance.
            if (Utility.isConnected(mContext))
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 60, 0, mLocationListener);
        }

        /*Get AdView*/
        mAdView = (AdView) findViewById(R.id.adView);
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("Ad", "Loaded");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.d("Ad", "FailsLoaded" + i);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.d("Ad", "Closed");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.d("Ad", "Opened");
            }
        });

        /*Check Show Ads*/
        User user = CommonData.getInstance().getUser();

        // Users in a group get no ads; everyone else, including when no user is loaded, gets a
        // banner request.
        if (user != null && user.isInGroup()) {
            mAdView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        // Request code 78 is passed through to the helper, which checks that location services are
        // on.
        Utility.checkLocationService((BaseActivity) mContext, 78);
    }

    /**
     * Builds the listener used for network location updates; each fix after the map exists clears
     * the map and re-queries around the new point.
     */
    private void initLocationListener() {
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Before the map is ready the fix is only stored, so that onMapLoaded can centre
                // on it and query around it.
                if (mMap == null) {
                    mLocation = location;
                    return;
                }

                // A null mLocation marks the first fix seen with the map ready, which turns the
                // compass on once.
                if (mLocation == null) {
                    mMap.getUiSettings().setCompassEnabled(true);
                }
                mLocation = location;

                // Clears the map and its markers list before querying around the new fix.
                mMap.clear();
                // Emptying the list with the map keeps hasMarker from skipping shippers whose
                // markers mMap.clear just removed.
                markers.clear();
                getUserNearby(mLocation.getLatitude(), mLocation.getLongitude());
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
    }

    /**
     * Runs after the map has rendered: it centres at zoom 16 on the known fix or on
     * Constants.DefaultLatLng, and queries the same point.
     */
    @Override
    public void onMapLoaded() {
        // move to first location
        if (mLocation != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 16.0F));
        } else {
            // default move center
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Constants.DefaultLatLng, 16.0F));
        }

        // get shopper nearby
        if (mLocation == null) {
            // If the listener already queried these exact coordinates, getUserNearby returns at
            // once because of its mLat/mLng check.
            getUserNearby(Constants.DefaultLatLng.latitude, Constants.DefaultLatLng.longitude);
        } else
            getUserNearby(mLocation.getLatitude(), mLocation.getLongitude());

        // login to firebase
        if (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SELLER) {
            // Only sellers join the Firebase location stream that moves markers live.
            loginAnonymous();
        }
    }

    /**
     * Stores the map and installs the load callback, the custom info window and its click handler
     * before the permission check, so these work even without location access.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapLoadedCallback(this);

        mMap.setInfoWindowAdapter(new ShipperMapMarkerInfoWindowAdapter(mContext));
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                // Markers added by getUserNearby carry their ShipperNearBy as tag; a marker
                // without a tag opens no dialog.
                final ShipperNearBy mShipper = (ShipperNearBy) marker.getTag();
                if (mShipper == null) return;

                showMarkerSelectActionDialog(mShipper);
            }
        });

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    99);
            return;
        } else {
            // Runs only with the permission held; otherwise the early return above leaves the
            // my-location layer off until recreate() after the grant.
            mMap.setMyLocationEnabled(true);
            mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    if (mLocation != null) mMap.animateCamera(CameraUpdateFactory.zoomIn());

                    // Returning true consumes the click, so the map does not recentre by itself;
                    // it only zooms in one step, and only once a fix is known.
                    return true;
                }
            });
        }
    }

    /**
     * Linear scan that matches on user id, not on the object; untagged markers are ignored, so the
     * cost grows with the number of markers on the map.
     */
    public boolean hasMarker(ShipperNearBy shipper) {
        for (Marker m : markers) {
            ShipperNearBy item = (ShipperNearBy) m.getTag();

            if (item == null) continue;

            if (item.getUserId() == shipper.getUserId()) return true;
        }
        return false;
    }

    /**
     * Fetches nearby entries for a point and adds markers for those not already shown, then
     * centres on the first entry returned.
     */
    private void getUserNearby(final double lat, final double lng) {
        // Repeated calls for the same point send no request; for example, onMapLoaded and a first
        // fix at the same coordinates cause just one request.
        if (lat == mLat && lng == mLng) return;
        mLat = lat;
        mLng = lng;

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("Lat", String.valueOf(lat)));
        params.add(new BasicNameValuePair("Lng", String.valueOf(lng)));

        HttpRequest req = new HttpRequest();
        // Endpoint and response key below both follow the user type: shippers read "Shops", and
        // the others read "Shippers".
        String url = (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SHIPPER) ? "https://api.example/api/Account/GetShopNearBy"
                : "https://api.example/api/Account/GetShippersNearBy";

        req.getDataWithAuthTokenSync(mContext, url, params, new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject responseData) {
                        String shipperData = "";
                        String key = (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SHIPPER) ? "Shops" : "Shippers";

                        try {
                            // If the key is missing, shipperData stays empty, Gson yields null and
                            // the null check below ends the handler without changes.
                            shipperData = responseData.getJSONArray(key).toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Type type = new TypeToken<List<ShipperNearBy>>() {
                        }.getType();
                        mUserNearby = new Gson().fromJson(shipperData, type);

                        if (mUserNearby == null) return;

                        for (ShipperNearBy shipper : mUserNearby) {
                            // Entries already shown by user id keep their existing marker, even if
                            // the server now reports a new position for them.
                            if (hasMarker(shipper)) continue;

                            MarkerOptions opt = new MarkerOptions();
                            opt.position(new LatLng(shipper.getLatitude(), shipper.getLongitude()));
                            // Company-employee entries get the start marker; the rest get a
                            // warehouse icon for shipper users and a motorcycle icon otherwise.
                            if (shipper.isSsEmployee()) {
                                opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start));
                            } else {
                                if (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SHIPPER)
                                    opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.warehouse));
                                else opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.motorcycle));
                            }

                            opt.title(shipper.getDisplayName());
                            opt.snippet(shipper.getDescription());

                            Marker mak = mMap.addMarker(opt);
                            // The tag links the marker back to its data for the info window click,
                            // hasMarker and the Firebase listener.
                            mak.setTag(shipper);

                            if (PreferenceDb.getUserType(mContext) == User.USER_TYPE_SELLER) {
                                randomRotate(mak);
                            }

                            markers.add(mak);
                        }

                        // The camera goes to the first entry of the response, not the user's
                        // position, even when that entry already had a marker.
                        if(mUserNearby.size() > 0) {
                            ShipperNearBy shipper = mUserNearby.get(0);
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(shipper.getLatitude(), shipper.getLongitude()), 16.0F));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorResponse) {

                    }
                }
        );
    }

    /**
     * Later checks overwrite earlier ones, so the last matching divisor wins; rd = 30 ends at 180,
     * rd = 9 at -90, rd = 4 at 90, and rd = 7 leaves the rotation unchanged.
     */
    private void randomRotate(Marker marker) {
        int rd = new Random().nextInt(1000);

        if (rd % 2 == 0)
            marker.setRotation(90);

        if (rd % 3 == 0)
            marker.setRotation(-90);

        if (rd % 5 == 0)
            marker.setRotation(180);
    }

    /**
     * Moves a marker from where it is now to finalPosition over 3000 ms, with a frame about every
     * 16 ms on the handler's thread, and makes it visible at the end.
     */
    void changePositionSmoothly(final Marker myMarker, final LatLng finalPosition) {
        final LatLng startPosition = myMarker.getPosition();

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        // Progress t is elapsed time over this duration; for example, 1500 ms in gives t = 0.5,
        // the midpoint of start and end.
        final float durationInMs = 3000;

        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                // Calculate progress using interpolator

                elapsed = SystemClock.uptimeMillis() - start;
                // A last frame that runs late stops at 1, on the final position.
                t = Math.min(elapsed / durationInMs, 1);
                v = interpolator.getInterpolation(t);

                // Latitude and longitude are blended linearly by t; from latitude 10.0 toward 10.6
                // at t = 0.5 this gives 10.3.
                LatLng currentPosition = new LatLng(
                        startPosition.latitude * (1 - t) + finalPosition.latitude * t,
                        startPosition.longitude * (1 - t) + finalPosition.longitude * t);

                myMarker.setPosition(currentPosition);

                // Repeat till progress is complete.
                if (t < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // Set only on the last frame, after the marker has reached finalPosition.
                    myMarker.setVisible(true);
                }
            }
        });
    }

    /**
     * Kept as fields so onDestroy can detach the listener from the same query.
     */
    private Query mQueryListener;
    private ChildEventListener mChildEventListener;

    /*
        Track Shipper Route
     */
    private void trackShipper() {
        // Listens to the 50 most recent entries under Locations, ordered by CreatedTime, with the
        // default database reference.
        mQueryListener = FirebaseDatabase.getInstance().getReference().child("Locations").orderByChild("CreatedTime").limitToLast(50);
        mChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each entry's user id is matched against the marker tags; the first marker that
                // matches slides to the entry's position.
                FirebaseLocation firebaseLocation = dataSnapshot.getValue(FirebaseLocation.class);
                LatLng location = new LatLng(firebaseLocation.getLat(), firebaseLocation.getLng());

                for (Marker m : markers) {
                    ShipperNearBy shipper = (ShipperNearBy) m.getTag();
                    if (shipper == null) continue;

                    // This matching is the same as in onChildChanged, so changes to existing entries
                    // also move the marker.
                    if (shipper.getUserId() == firebaseLocation.getUserId()) {
                        changePositionSmoothly(m, location);
                        // Stops at the first match, so only one marker moves even if several share
                        // a user id.
                        break;
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                FirebaseLocation firebaseLocation = dataSnapshot.getValue(FirebaseLocation.class);
                LatLng location = new LatLng(firebaseLocation.getLat(), firebaseLocation.getLng());

                for (Marker m : markers) {
                    ShipperNearBy shipper = (ShipperNearBy) m.getTag();
                    if (shipper == null) continue;

                    if (shipper.getUserId() == firebaseLocation.getUserId()) {
                        changePositionSmoothly(m, location);
                        break;
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

        };
        mQueryListener.addChildEventListener(mChildEventListener);
    }

    /**
     * Starts tracking at once if a Firebase user is already signed in; otherwise it signs in
     * anonymously first.
     */
    private void loginAnonymous() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null)
            trackShipper();
        else {
            FirebaseAuth.getInstance().signInAnonymously()
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // Tracking starts once sign-in completes, whether or not the task
                            // succeeded.
                            trackShipper();
                        }
                    });
        }
    }

    /**
     * Opens a bottom-aligned dialog for the tapped entry; each row checks the current user's state
     * when it is tapped, not when the dialog opens.
     */
    void showMarkerSelectActionDialog(final ShipperNearBy mShipper) {
        // Read each time the dialog opens, so a phone verified in requestToVerifyCode counts the
        // next time a marker is tapped.
        final User mUser = CommonData.getInstance().getUser();
        final Dialog mBottomSheetDialog = new Dialog(this, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(R.layout.map_maker_click);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);

        // SMS Row
        View sms = mBottomSheetDialog.findViewById(R.id.sms_row);
        sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a verified phone, confirming the prompt starts phone verification
                // instead of the SMS.
                if (!mUser.isVerifiedPhone()) {
                    String msg = getString(R.string.verify_phone_number);
                    Utility.showMessageConfirm(mContext, 0, msg, 0, 0, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            verifyPhoneNumber();
                        }
                    });
                } else
                    Utility.sms(mContext, mShipper.getPhoneNumber(), "");
            }
        });

        // Call Row
        View call = mBottomSheetDialog.findViewById(R.id.call_row);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mUser.isVerifiedPhone()) {
                    Utility.showMessageConfirm(mContext, 0, getString(R.string.verify_phone_number), 0, 0, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            verifyPhoneNumber();
                        }
                    });
                } else
                    Utility.call(mContext, mShipper.getPhoneNumber(), mShipper.getUserId(), 0L);
            }
        });

        // check phone is exists
        call.setVisibility(mShipper.getPhoneNumber() == null || mShipper.getPhoneNumber().isEmpty() ? View.GONE : View.VISIBLE);
        // Both phone rows are hidden when the entry has no phone number, null or empty.
        sms.setVisibility(mShipper.getPhoneNumber() == null || mShipper.getPhoneNumber().isEmpty() ? View.GONE : View.VISIBLE);

        // Face Row
        View fb = mBottomSheetDialog.findViewById(R.id.fb_row);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a linked Facebook account, confirming starts the Facebook link flow
                // instead of opening the profile page.
                if (!mUser.isLinkedFacebook()) {
                    Utility.showMessageConfirm(mContext, 0, getString(R.string.verifying_fb_alert), 0, 0, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            initFacebookLogin();
                        }
                    });
                } else {
                    Intent intent = new Intent(mContext, PolicyActivity.class);
                    intent.putExtra("Url", String.format("https://m.facebook.com/%s", mShipper.getFbId()));
                    mContext.startActivity(intent);
                }
            }
        });

        // Messenger Row
        View fbMessenger = mBottomSheetDialog.findViewById(R.id.messenger_row);
        fbMessenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (!mUser.isLinkedFacebook()) {
                   Utility.showMessageConfirm(mContext, 0, getString(R.string.verifying_fb_alert), 0, 0, null, new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           initFacebookLogin();
                       }
                   });
               } else {
                   try {
                       Intent intent = new Intent();
                       intent.setAction(Intent.ACTION_VIEW);
                       // If no activity handles this link, startActivity throws and the catch
                       // shows a toast instead.
                       String urlSlugContainsToID = "fb://messaging/" + mShipper.getFbId();
                       intent.setData(Uri.parse(urlSlugContainsToID));
                       mContext.startActivity(intent);
                   } catch (Exception e) {
                       Utility.showToastMess("Bạn chưa cài Facebook Messenger");
                   }
               }
            }
        });

        // check fb is exists
        fb.setVisibility(mShipper.getFbId() == null || mShipper.getFbId().isEmpty() ? View.GONE : View.VISIBLE);
        fbMessenger.setVisibility(mShipper.getFbId() == null || mShipper.getFbId().isEmpty() ? View.GONE : View.VISIBLE);

        // Hide list
        fb.setVisibility(View.GONE);
        fbMessenger.setVisibility(View.GONE);

        // Create Order Row
        View createOrder = mBottomSheetDialog.findViewById(R.id.create_order_row);
        createOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mUser.isVerifiedPhone()) {
                    Utility.showMessageConfirm(mContext, 0, getString(R.string.verify_phone_number), 0, 0, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            verifyPhoneNumber();
                        }
                    });
                } else {
                    Intent intent = new Intent(mContext, CreateOrderActivity.class);
                    intent.putExtra("ShipperName", mShipper.getDisplayName());
                    intent.putExtra("ShipperId", mShipper.getUserId());
                    intent.putExtra("ShipperPhone", mShipper.getPhoneNumber());
                    intent.putExtra("FavoriteType", 3);
                    mContext.startActivity(intent);
                }
            }
        });
        // Shippers cannot create orders from this dialog; for others, the row passes name, id,
        // phone and favorite type 3 to CreateOrderActivity.
        createOrder.setVisibility(IsShipper ? View.GONE : View.VISIBLE);

        View profileRow = mBottomSheetDialog.findViewById(R.id.profile_row);
        profileRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ProfileActivity.class);
                // The id is passed as a long under the "UserId" extra.
                intent.putExtra("UserId", (long) mShipper.getUserId());
                mContext.startActivity(intent);
            }
        });

        // Close Dialog
        View Close = mBottomSheetDialog.findViewById(R.id.close_row);
        Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog.show();
    }

    /*
        Start FACE LOGIN
     */
    // link facebook
    private void initFacebookLogin() {
        // Registers a Facebook login callback whose results arrive through the onActivityResult
        // forwarding below; a token from a successful login becomes the current token and is sent
        // to linkToFace.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String socialAuthenticateCode = loginResult.getAccessToken().getToken();

                AccessToken accessToken = loginResult.getAccessToken();
                AccessToken.setCurrentAccessToken(accessToken);

                linkToFace(socialAuthenticateCode);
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

  /*
        Start ACCOUNT KIT LOGIN
     */
    // verify phone number
    private void verifyPhoneNumber() {
        // Starts phone sign-in through the Account Kit activity, asking for an access token rather
        // than an authorization code.
        final Intent intent = new Intent(mContext, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);

        configurationBuilder.setUIManager(new SkinManager(SkinManager.Skin.CONTEMPORARY,
                                                                    ContextCompat.getColor(mContext, R.color.orange_color),
                                                                    R.drawable.intro_status,
                                                                    SkinManager.Tint.BLACK,
                                                                    0.60)
        );

        // The phone form opens with country code +84 already filled in.
        configurationBuilder.setDefaultCountryCode("+84");

        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        // The result comes back in onActivityResult under APP_REQUEST_CODE and is passed on to
        // requestToVerifyCode.
        startActivityForResult(intent, APP_REQUEST_CODE);
    }

    /*
       Start Request API
   */
    private void linkToFace(final String faceAuth) {
        // Posts the Facebook token to the link endpoint in the background; the only feedback is a
        // toast when the response reports success.
        new AsyncCallerTask(this, false) {

            @Override
            protected Object doInBackground(Object[] params) {
                HttpRequest request = new HttpRequest();
                LinkFacebookRequest linkFacebookRequest = new LinkFacebookRequest();
                linkFacebookRequest.setFacebookToken(faceAuth);

                LinkFaceResponse response =
                        request.PostObject("https://api.example/api/Account/LinkToFacebook", linkFacebookRequest, LinkFaceResponse.class, mContext);

                return response;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                LinkFaceResponse response = (LinkFaceResponse) o;
                if (response != null && response.isSuccess()) {
                    Utility.showToastMess(getString(R.string.verified_fb_success));
                }
            }
        }.execute();
    }

    /**
     * Sends the Account Kit token to the verify endpoint; on success it marks the shared user as
     * phone-verified, so the dialog's gated rows then proceed.
     */
    void requestToVerifyCode(final String authorizeCode) {
        new AsyncCallerTask(mContext, false) {

            @Override
            protected Object doInBackground(Object[] params) {
                HttpRequest request = new HttpRequest();
                VerifyRequest verifyRequest = new VerifyRequest();
                verifyRequest.setCodeType((byte) 2);
                verifyRequest.setAccessToken(authorizeCode);
                MessageBase response =
                        request.PostObject("https://api.example/api/Account/Verify", verifyRequest, MessageBase.class, mContext);

                return response;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Object o) {
                MessageBase response = (MessageBase) o;
                if (response != null && response.isSuccess()) {
                    // Updates the user held by CommonData, which the marker dialog reads on each
                    // opening.
                    CommonData.getInstance().getUser().setIsVerifiedPhone(true);
                    Toast.makeText(mContext, getString(R.string.verified_phone_success), Toast.LENGTH_LONG).show();
                }

                super.onPostExecute(o);
            }
        }.execute();
    }

    /**
     * Location access is the only permission requested here, with code 99.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // onCreate and onMapReady returned early without the location permission; once it is
        // granted, they run again with it (location updates, ads, my-location layer).
        if (requestCode == 99 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            recreate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null data intent, such as when the activity was closed without a result, is ignored.
        if (requestCode == APP_REQUEST_CODE) { // confirm that this response matches your request
            if (data == null)
                return;

            // The result is read with a literal extra key; verification goes ahead only if there
            // is no error, no cancellation and a token.
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");

            if (loginResult.getError() == null && !loginResult.wasCancelled() && loginResult.getAccessToken() != null) {
                String authorizeCode = loginResult.getAccessToken().getToken();
                requestToVerifyCode(authorizeCode);
            }
        }

        // Every result is forwarded once initFacebookLogin has created the manager, so the
        // Facebook login callback receives its result.
        if (mCallbackManager != null)
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops location updates and detaches the Firebase listener so neither calls into this
     * activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mLocationManager != null) mLocationManager.removeUpdates(mLocationListener);
        if (mQueryListener != null && mChildEventListener != null) mQueryListener.removeEventListener(mChildEventListener);
    }
}
