/*
 * Shows one delivery order on a Google map: the pickup and drop-off points from the intent extras,
 * the route between them, and, depending on whether the viewer is a shop or which shipper type the
 * stored user has, a second route and markers for the shippers involved. The map is requested in
 * onCreate, and onMapReady registers onMapLoaded, which runs setUpMap and may start live tracking.
 * Network location updates feed initLocationListener's callback, which stores the latest fix in
 * mLocation for setUpMap and the my-location button. The travel-mode toggle reruns setUpMap, and
 * onDestroy detaches the location and database listeners.
 */
package com.ss.app.smartshipapp.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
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
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.model.FirebaseLocation;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.objects.Place;
import com.ss.app.smartshipapp.objects.SubShipper;
import com.ss.app.smartshipapp.objects.TakingShipper;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.PlacesProvider;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.Random;

/**
 * Implements the map-ready and map-loaded callbacks, and the routing callbacks for the
 * pickup-to-dropoff leg only.
 */
public class RouteMapActivity extends BaseActivity implements
        OnMapReadyCallback, RoutingListener,
        GoogleMap.OnMapLoadedCallback {
    private GoogleMap mMap;
    private Context mContext;
    /**
     * Each marker starts null and is added at most once by the code that checks it. Later updates
     * only move it, rotate it or change its snippet.
     */
    private Marker mLatestMarker, mTakeMarker, mEndMarker, mTakingMarker, mDeliverMarker, mShipperMarker, mMyLocationMarker, mShipMMarker;
    private PlacesProvider provider;
    private LocationManager mLocationManager;
    private Location mLocation;
    private LocationListener mLocationListener;
    private int mLength;
    private Place mToPlace, mFromPlace;
    private TakingShipper mTakeShipper;
    private SubShipper mDeliverShipper;
    /**
     * Read from the intent with 0 as the default. Tests against 0 or positivity elsewhere treat 0
     * as no known shipper position.
     */
    private double mShipperLat, mShipperLng;
    private String mShipperName;
    /**
     * Also used as the key looked up under Locations. A value of 0 (the default) stops onMapLoaded
     * from starting tracking.
     */
    private long mShipperId;
    private Query mQueryListener;
    private TextView mDistanceTV, mDistanceTo, mMyLocationTV;
    private User mUser;
    /**
     * Holds User shipper-type constants, compared in drawLine1, drawLine2 and the marker checks of
     * setUpMap.
     */
    private int mShipM;
    /**
     * True for the waiting, shipping and ready statuses. Only then do drawLine1, and the shop case
     * of drawLine2, request a route to the pickup or drop-off.
     */
    private boolean mIsShop, mIsShipping;
    private int mStatus;
    private Polyline mPolyLine2, mPolyLine;
    private ChildEventListener mChildEventListener;
    private RadioGroup mToggleBtn;
    /**
     * Every Routing built in setUpMap, drawLine1 and drawLine2 uses this mode, so a toggle change
     * affects all routes drawn afterwards.
     */
    private AbstractRouting.TravelMode mTravelMode = AbstractRouting.TravelMode.DRIVING;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_map);
        // A shipper, or a screen with no stored user, gets the route title; every other user type
        // gets the map header.
        if (CommonData.getInstance().getUser() != null) {
            if (CommonData.getInstance().getUser().getUserType() == User.USER_TYPE_SHIPPER) {
                setTextCenter(getString(R.string.route_draw));
            } else {
                setTextCenter(getString(R.string.header_map));
            }
        } else {
            setTextCenter(getString(R.string.route_draw));
        }
        mContext = this;
        mLength = 0;
        mToggleBtn = (RadioGroup) findViewById(R.id.toggle_button);
        // Each switch reruns setUpMap. The success callbacks remove the earlier polylines before
        // adding new ones, and markers that already exist are kept.
        mToggleBtn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.car) {
                    mTravelMode = AbstractRouting.TravelMode.DRIVING;
                } else {
                    mTravelMode = AbstractRouting.TravelMode.WALKING;
                }
                setUpMap();
            }
        });
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later with the map; until then mMap stays null.
        mapFragment.getMapAsync(this);
        mFromPlace = new Place();
        // Missing double extras become 0, so a missing coordinate puts that place at 0 latitude or
        // longitude.
        mFromPlace.setName(getIntent().getStringExtra("FromAddress"));
        mFromPlace.setVicinity(getIntent().getStringExtra("FromAddDetail"));
        mFromPlace.setLatitude(getIntent().getDoubleExtra("FromLat", 0));
        mFromPlace.setLongitude(getIntent().getDoubleExtra("FromLng", 0));
        mToPlace = new Place();
        mToPlace.setName(getIntent().getStringExtra("ToAddress"));
        mToPlace.setVicinity(getIntent().getStringExtra("ToAddDetail"));
        mToPlace.setLatitude(getIntent().getDoubleExtra("ToLat", 0));
        mToPlace.setLongitude(getIntent().getDoubleExtra("ToLng", 0));
        mShipperLat = getIntent().getDoubleExtra("ShipperLat", 0);
        mShipperLng = getIntent().getDoubleExtra("ShipperLng", 0);
        mShipperName = getIntent().getStringExtra("ShipperName");
        mIsShop = getIntent().getBooleanExtra("IsShop", false);
        mShipperId = getIntent().getLongExtra("ShipperId", 0);
        mStatus = getIntent().getIntExtra("Status", 0);
        // Both casts yield null when the extra is absent. Null shippers switch setUpMap and the
        // draw methods to their fallback branches.
        mDeliverShipper = (SubShipper) getIntent().getSerializableExtra("ChildShipper");
        mTakeShipper = (TakingShipper) getIntent().getSerializableExtra("TakingShipper");

        mUser = CommonData.getInstance().getUser();

        // Without a stored user (checked above for the title too) the shipper type stays 0.
        mShipM = mUser != null ? mUser.getShipperType() : User.SHIPPER_TYPE_NONE;
        mDistanceTV = (TextView) findViewById(R.id.distanceTV);
        mDistanceTo = (TextView) findViewById(R.id.distanceTo);
        mMyLocationTV = (TextView) findViewById(R.id.mylocation);

        // For example, a status equal to Order.ORDER_STATUS_READY sets this to true; any status
        // outside the three listed sets it to false.
        mIsShipping = mStatus == Order.ORDER_STATUS_WAITING || mStatus == Order.ORDER_STATUS_SHIPPING || mStatus == Order.ORDER_STATUS_READY;

        provider = new PlacesProvider();
        Utility.showAlertLocationService(mContext);
        // Without the permission, onCreate returns before the location manager is created, so no
        // updates are requested on this start; onRequestPermissionsResult recreates it once granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 99 is the one onRequestPermissionsResult checks before recreating the
            // activity.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            return;
        }
        // The listener must exist before requestLocationUpdates is given it, and onDestroy removes
        // the same instance.
        initLocationListener();
        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Updates are requested only when a connection is present at start, using the network
        // provider, at most about once per 60 000 ms and with no minimum distance.
        if (Utility.isConnected(mContext)) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60 * 1000, 0, mLocationListener);
        }
    }

    /**
     * Draws a number from 0 to 999 and applies up to three rotations in order, so the last test
     * that matches wins. For example, 30 ends at 180, 6 ends at -90, 4 stays at 90, and 7 leaves
     * the rotation unchanged.
     */
    private void randomRotate(Marker marker) {
        Random r = new Random();
        int rand = r.nextInt(1000);
        if (rand % 2 == 0)
            marker.setRotation(90);
        if (rand % 3 == 0)
            marker.setRotation(-90);
        if (rand % 5 == 0)
            marker.setRotation(180);
    }

    /**
     * Moves the marker from its current position to finalPosition in steps about 16 ms apart, over
     * 3000 ms, then makes it visible. The marker is left at its current position only when the
     * first frame already reaches t = 1.
     */
    void changePositionSmoothly(final Marker myMarker, final LatLng finalPosition) {
        final LatLng startPosition = myMarker.getPosition();
        // A Handler built without a Looper binds to the calling thread's looper, so frames run on
        // the thread that started the animation.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final float durationInMs = 3000;
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                // Calculate progress
                elapsed = SystemClock.uptimeMillis() - start;
                // Progress is linear in time: t = elapsed / 3000, so at 1500 ms the marker sits
                // halfway between the start and final positions; the interpolated v does not feed
                // the position. A last frame that runs late stops at 1, on the final position.
                t = Math.min(elapsed / durationInMs, 1);
                v = interpolator.getInterpolation(t);
                LatLng currentPosition = new LatLng(
                        startPosition.latitude * (1 - t) + finalPosition.latitude * t,
                        startPosition.longitude * (1 - t) + finalPosition.longitude * t);
                myMarker.setPosition(currentPosition);
                // Repeat till progress is complete.
                if (t < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    myMarker.setVisible(true);
                }
            }
        });
    }

    /**
     * Watches the single child of Locations whose key equals the shipper id as text; for example,
     * id 42 matches the key "42". The listener fires once for the existing child and again on each
     * change to it.
     */
    private void trackShipper() {
        mQueryListener = FirebaseDatabase.getInstance().getReference().child("Locations").orderByKey().equalTo(String.valueOf(mShipperId));
        mChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Both callbacks read the child as a FirebaseLocation and take its coordinates and
                // created time.
                FirebaseLocation location = dataSnapshot.getValue(FirebaseLocation.class);
                LatLng newPos = new LatLng(location.getLat(), location.getLng());
                if (mShipperMarker == null) {
                    MarkerOptions options = new MarkerOptions();
                    // On the first report, the marker is created at the position passed in the
                    // intent and then glides to the reported one, showing the move since the order
                    // screen.
                    options.position(new LatLng(mShipperLat, mShipperLng));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.motorcycle));
                    options.title(getString(R.string.newest_shipper_location));
                    options.snippet(Utility.getFacebookTime(location.getCreatedTime(), mContext));
                    mShipperMarker = mMap.addMarker(options);
                    randomRotate(mShipperMarker);
                } else {
                    randomRotate(mShipperMarker);
                    // The snippet shows a time text derived from the location's created time.
                    mShipperMarker.setSnippet(Utility.getFacebookTime(location.getCreatedTime(), mContext));
                }
                changePositionSmoothly(mShipperMarker, newPos);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                FirebaseLocation location = dataSnapshot.getValue(FirebaseLocation.class);
                LatLng newPos = new LatLng(location.getLat(), location.getLng());
                if (mShipperMarker == null) {
                    MarkerOptions options = new MarkerOptions();
                    // This path creates the marker directly at the reported position, so the
                    // animation that follows does not move it.
                    options.position(newPos);
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.motorcycle));
                    options.title(getString(R.string.newest_shipper_location));
                    options.snippet(Utility.getFacebookTime(location.getCreatedTime(), mContext));
                    mShipperMarker = mMap.addMarker(options);
                    randomRotate(mShipperMarker);
                } else {
                    randomRotate(mShipperMarker);
                    mShipperMarker.setSnippet(Utility.getFacebookTime(location.getCreatedTime(), mContext));
                }

                changePositionSmoothly(mShipperMarker, newPos);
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

        // Both the query and the listener are kept in fields so that onDestroy can detach exactly
        // this listener.
        mQueryListener.addChildEventListener(mChildEventListener);
    }

    /**
     * Tracks at once when a Firebase user is already signed in. Otherwise, tracking starts once
     * the anonymous sign-in task completes, whichever way it ends.
     */
    private void loginAnonymous() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            trackShipper();
        } else {
            FirebaseAuth.getInstance().signInAnonymously()
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            trackShipper();
                        }
                    });
        }
    }

    /**
     * Builds the listener that onCreate registers with the location manager. Only
     * onLocationChanged has a body.
     */
    private void initLocationListener() {
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Before the map is ready, only the fix is kept; setUpMap uses it once the map has
                // loaded.
                if (mMap == null) {
                    mLocation = location;
                    return;
                }
                // The compass is enabled from the second fix after the map is ready, because
                // mLocation is already set by then.
                if (mLocation != null) {
                    mMap.getUiSettings().setCompassEnabled(true);
                }
                mLocation = location;
                // Resetting mLength here matches setUpMap.
                mLength = 0;
                // Shop viewers still store the fix, but the camera does not follow it and no
                // marker or address is shown.
                if (!mIsShop) {
                    final LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                    mMap.moveCamera(
                            CameraUpdateFactory.newLatLng(latLng));

                    // The provider takes longitude before latitude. The marker and text update
                    // only when the address lookup succeeds, and a failure leaves them as they
                    // were.
                    provider.getSearchPlace(mLocation.getLongitude(), mLocation.getLatitude(), new PlacesProvider.ResponseHandlerPlace() {
                        @Override
                        public void onSuccess(int statusCode, Place place) {
                            // The first successful lookup adds the marker at this fix. Later
                            // lookups rotate the marker and glide it to the new fix over 3000 ms.
                            if (mMyLocationMarker == null) {
                                MarkerOptions options = new MarkerOptions();
                                options.position(latLng);
                                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.motorcycle));
                                options.title(getString(R.string.your_position_map));
                                options.snippet(Utility.shortAddress(place.getName()));
                                mMyLocationMarker = mMap.addMarker(options);
                                randomRotate(mMyLocationMarker);
                            } else {
                                mMyLocationMarker.setSnippet(Utility.shortAddress(place.getName()));
                                randomRotate(mMyLocationMarker);
                                changePositionSmoothly(mMyLocationMarker, latLng);
                            }
                            mMyLocationTV.setVisibility(View.VISIBLE);
                            mMyLocationTV.setText(place.getName());
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage) {

                        }
                    });
                }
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

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before anything else so that the location callback and setUpMap can draw on it.
        mMap = googleMap;
        // setUpMap waits for onMapLoaded so that the bounds animation has a laid-out map; the route
        // needs no location permission.
        mMap.setOnMapLoadedCallback(this);
        // Without the permission, the my-location layer and the button handler are skipped on this
        // start.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            return;
        }
        mMap.setMyLocationEnabled(true);
        // Returning true consumes the click, so the map's own my-location behaviour is replaced.
        // The handler centres on the last stored fix, if any, and zooms in one step.
        if (!mIsShop) {
            mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    if (mLocation != null) {
                        mMap.moveCamera(
                                CameraUpdateFactory.newLatLng(new LatLng(mLocation.getLatitude(), mLocation.getLongitude())));
                    }
                    mMap.animateCamera(CameraUpdateFactory.zoomIn());
                    return true;
                }
            });
        }
    }

    private void rotateMarker(final Marker marker, final float toRotation, float startRotationValue) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final float[] startRotation = {startRotationValue};
        final long duration = 1555;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Linear progress over 1555 ms, stopping at 1; frames repeat every 16 ms while t is
                // below 1.
                float t = interpolator.getInterpolation(Math.min((float) elapsed / duration, 1));

                float rot = t * toRotation + (1 - t) * startRotation[0];

                marker.setRotation(-rot > 180 ? rot / 2 : rot);
                startRotation[0] = -rot > 180 ? rot / 2 : rot;
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Routes started from drawLine1 and drawLine2 report here: this leg uses mPolyLine and
     * mDistanceTV, while the pickup-to-dropoff route in setUpMap reports to the activity's own
     * callbacks and uses mPolyLine2 and mDistanceTo.
     */
    RoutingListener mListener = new RoutingListener() {

        @Override
        public void onRoutingFailure() {

        }

        @Override
        public void onRoutingStart() {

        }

        @Override
        public void onRoutingSuccess(PolylineOptions options, Route route) {
            // Only one polyline for this leg is kept: whichever route succeeds last replaces the
            // one drawn before it.
            if (mPolyLine != null) {
                mPolyLine.remove();
            }
            mDistanceTV.setVisibility(View.VISIBLE);
            mDistanceTV.setText(String.format(getString(R.string.taking_infor), route.getDistanceText(), route.getDurationText()));
            options.color(ContextCompat.getColor(mContext, R.color.routing_color_taking));
            options.width(8);
            mPolyLine = mMap.addPolyline(options);
        }
    };


    /**
     * Routes from the given point, either the viewer's fix or the shipper's last known position,
     * to a point on the order. Routing is only started for non-shop viewers while the order has a
     * shipping status.
     */
    private void drawLine1(double lat, double lng) {
        LatLng latLng = new LatLng(lat, lng);
        if (!mIsShop && mIsShipping) {
            Routing routing = new Routing(mTravelMode, getString(R.string.GOOGLE_DIRECTION_API_KEY));
            routing.registerListener(mListener);
            if (mShipM == User.SHIPPER_TYPE_CHILD) {
                // A child shipper goes to the pickup while the order is waiting or ready, and to
                // the drop-off otherwise, for example while it is shipping.
                Place endPlace = mStatus == Order.ORDER_STATUS_WAITING || mStatus == Order.ORDER_STATUS_READY ? mFromPlace : mToPlace;
                routing.execute(latLng, endPlace.getLatLng());
            } else {
                // Because && binds tighter than ||, this reads: not a parent shipper, or a parent
                // with neither sub-shipper set. A parent with a taking shipper therefore gets no
                // route here; drawLine2 handles that case.
                if (mShipM != User.SHIPPER_TYPE_PARENT || mTakeShipper == null && mDeliverShipper == null) {
                    routing.execute(latLng, mFromPlace.getLatLng());
                }
            }
        }
    }

    /**
     * Adds a sub-shipper's or shipper's position to the camera bounds and routes from it. The
     * branches are tried in order, and only the first that matches runs.
     */
    private void drawLine2(LatLngBounds.Builder builder) {
        if (mIsShop || mShipM == User.SHIPPER_TYPE_PARENT) {
            Routing routing = new Routing(mTravelMode, getString(R.string.GOOGLE_DIRECTION_API_KEY));
            routing.registerListener(mListener);
            // A taking shipper with non-zero coordinates, on an order that is ready, is routed to
            // the pickup.
            if (mTakeShipper != null && mTakeShipper.getLat() != 0 && mTakeShipper.getLng() != 0 && mStatus == Order.ORDER_STATUS_READY) {
                LatLng position = new LatLng(mTakeShipper.getLat(), mTakeShipper.getLng());
                builder.include(position);
                routing.execute(position, mFromPlace.getLatLng());
            } else if (mDeliverShipper != null && mDeliverShipper.getLat() != 0 && mDeliverShipper.getLng() != 0 && mStatus == Order.ORDER_STATUS_SHIPPING) {
                LatLng position = new LatLng(mDeliverShipper.getLat(), mDeliverShipper.getLng());
                builder.include(position);
                routing.execute(position, mToPlace.getLatLng());

            } else if (mIsShop && mShipperLng > 0 && mShipperLat > 0) {
                LatLng connectPos = new LatLng(mShipperLat, mShipperLng);
                builder.include(connectPos);

                if (mIsShop && mIsShipping) {
                    // A ready order routes to the pickup. The other shipping statuses, waiting
                    // included, route to the drop-off.
                    Place endPlace = mStatus == Order.ORDER_STATUS_READY ? mFromPlace : mToPlace;
                    routing.execute(connectPos, endPlace.getLatLng());
                }
            }
        }
    }

    /**
     * Draws everything for the current state of the fields: the pickup-to-dropoff route through
     * this activity's callbacks, the secondary routes through mListener, the markers that are
     * still missing, and a camera move that fits all included points.
     */
    private void setUpMap() {
        mLength = 0;
        Routing routing = new Routing(mTravelMode, getString(R.string.GOOGLE_DIRECTION_API_KEY));
        routing.registerListener(this);
        routing.execute(mFromPlace.getLatLng(), mToPlace.getLatLng());
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (!mIsShop) {
            // For a non-shop viewer, the stored fix is included and routed from only if one has
            // arrived; otherwise the map shows just the order points.
            if (mLocation != null) {
                builder.include(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
                drawLine1(mLocation.getLatitude(), mLocation.getLongitude());
            }
        } else {
            // For a shop, the shipper's last known position from the intent is used instead, but
            // only when both coordinates are positive.
            if (mShipperLat > 0 && mShipperLng > 0) {
                LatLng oldPos = new LatLng(mShipperLat, mShipperLng);
                builder.include(oldPos);
                drawLine1(oldPos.latitude, oldPos.longitude);
            }
        }
        // The pickup and drop-off are always included, so build() always has points to work with.
        builder.include(mFromPlace.getLatLng());
        builder.include(mToPlace.getLatLng());
        // drawLine2 may add one more position to the builder, so it must run before build().
        drawLine2(builder);
        LatLngBounds bounds = builder.build();
        if (mTakeMarker == null) {
            MarkerOptions options = new MarkerOptions();
            options.position(mFromPlace.getLatLng());
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start));
            options.title(getString(R.string.take_order_pos));
            options.snippet(mFromPlace.getName());
            mTakeMarker = mMap.addMarker(options);
        }

        if (mEndMarker == null) {
            MarkerOptions options = new MarkerOptions();
            options.position(mToPlace.getLatLng());
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_end));
            options.title(getString(R.string.delivery_order_pos));
            options.snippet(mToPlace.getName());
            mEndMarker = mMap.addMarker(options);
        }

        // The last-known-shipper marker appears only when there are shipper coordinates and no
        // sub-shipper. It is added after the address lookup succeeds; a failed lookup leaves the
        // field null, so a later setUpMap run tries again.
        if (mLatestMarker == null && mShipperLng != 0 && mShipperLat != 0 && mTakeShipper == null && mDeliverShipper == null) {
            provider.getSearchPlace(mShipperLng, mShipperLat, new PlacesProvider.ResponseHandlerPlace() {
                @Override
                public void onSuccess(int statusCode, Place place) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(mShipperLat, mShipperLng));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_shipper));
                    options.title(getString(R.string.latest_shipper_pos));
                    options.snippet(Utility.shortAddress(place.getName()));
                    mLatestMarker = mMap.addMarker(options);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {

                }
            });
        }

        // Parents and shops see the taking shipper's position, provided it is known (non-zero),
        // with its looked-up address as the snippet.
        if (mTakingMarker == null && (mShipM == User.SHIPPER_TYPE_PARENT || mIsShop) && mTakeShipper != null && mTakeShipper.getLat() != 0 && mTakeShipper.getLng() != 0) {
            provider.getSearchPlace(mTakeShipper.getLng(), mTakeShipper.getLat(), new PlacesProvider.ResponseHandlerPlace() {
                @Override
                public void onSuccess(int statusCode, Place place) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(mTakeShipper.getLat(), mTakeShipper.getLng()));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.motorcycle));
                    options.title(getString(R.string.pos_taking_shipper));
                    options.snippet(place.getName());
                    mTakingMarker = mMap.addMarker(options);
                    randomRotate(mTakingMarker);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {

                }
            });
        }

        // The hub marker needs no lookup: it uses the hub coordinates and address stored on the
        // taking shipper.
        if (mShipMMarker == null && mShipM == User.SHIPPER_TYPE_PARENT && mTakeShipper != null) {
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(mTakeShipper.getHubLat(), mTakeShipper.getHubLng()));
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.warehouse));
            options.title(getString(R.string.hub_pos));
            options.snippet(mTakeShipper.getHubAddress());
            mShipMMarker = mMap.addMarker(options);
            randomRotate(mShipMMarker);

        }

        // Parents and shops also see the delivering shipper, under the same non-zero rule, once
        // its address lookup succeeds.
        if (mDeliverMarker == null && (mShipM == User.SHIPPER_TYPE_PARENT || mIsShop) && mDeliverShipper != null && mDeliverShipper.getLat() != 0 && mDeliverShipper.getLng() != 0) {
            provider.getSearchPlace(mDeliverShipper.getLng(), mDeliverShipper.getLat(), new PlacesProvider.ResponseHandlerPlace() {
                @Override
                public void onSuccess(int statusCode, Place place) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(mDeliverShipper.getLat(), mDeliverShipper.getLng()));
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.motorcycle));
                    options.title(getString(R.string.pos_deliver_shipper));
                    options.snippet(place.getName());
                    mDeliverMarker = mMap.addMarker(options);
                    randomRotate(mDeliverMarker);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {

                }
            });
        }

        try {
            // The bounds are padded by 50 pixels. newLatLngBounds without a size throws
            // IllegalStateException if the map has no layout yet; in that case the camera just
            // centres on the drop-off.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
            mMap.animateCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            mMap.animateCamera(
                    CameraUpdateFactory.newLatLng(mToPlace.getLatLng()));
        }
    }

    @Override
    public void onRoutingFailure() {

    }

    @Override
    public void onRoutingStart() {

    }

    @Override
    public void onRoutingSuccess(PolylineOptions options, Route route) {

        if (mPolyLine2 != null) {
            mPolyLine2.remove();
        }
        mDistanceTo.setVisibility(View.VISIBLE);
        mDistanceTo.setText(String.format(getString(R.string.delivery_distance_info), route.getDistanceText(), route.getDurationText()));
        options.color(ContextCompat.getColor(mContext, R.color.link_map));
        options.width(8);
        mPolyLine2 = mMap.addPolyline(options);
    }

    @Override
    public void onMapLoaded() {
        // Live tracking starts only for a known shipper id on a ready or shipping order. Other
        // statuses show only the static positions passed in the intent.
        setUpMap();
        if (mShipperId > 0 && (mStatus == Order.ORDER_STATUS_READY || mStatus == Order.ORDER_STATUS_SHIPPING)) {
            loginAnonymous();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // onCreate and onMapReady returned early without the location permission; once it is
        // granted, they run again with it (location updates, my-location layer).
        if (requestCode == 99 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            recreate();
    }

    @Override
    protected void onDestroy() {
        // Both listeners are removed here; otherwise location updates and database events would
        // keep arriving for a finished activity.
        super.onDestroy();
        // The manager is only created once the location permission was granted
        if (mLocationManager != null)
            mLocationManager.removeUpdates(mLocationListener);
        // Both fields stay null unless trackShipper has run.
        if (mQueryListener != null && mChildEventListener != null)
            mQueryListener.removeEventListener(mChildEventListener);
    }
}
