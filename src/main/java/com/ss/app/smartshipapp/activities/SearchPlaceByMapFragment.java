/*
 * Lets the user choose a place by panning a map. Each camera move sends the map centre to
 * PlacesProvider for a lookup, and when it answers, the name and vicinity views update. The pick
 * button then returns the last place found to the hosting activity as its result. If location
 * permission is already granted when the fragment is created, network location fixes arrive at
 * most once a minute and recentre the map, which in turn starts a new lookup through the camera
 * callback. The map arrives asynchronously, so mMap stays null until onMapReady, and the location
 * listener checks for that before using it.
 */
package com.ss.app.smartshipapp.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.base.BaseFragment;
import com.ss.app.smartshipapp.objects.Place;
import com.ss.app.smartshipapp.utils.PlacesProvider;
import com.ss.app.smartshipapp.utils.Utility;

public class SearchPlaceByMapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener, View.OnClickListener {
  private GoogleMap mMap;
  /**
   * Last camera centre. It stays null until the camera first reports a change, and the my-location
   * button uses it to decide whether to zoom.
   */
  private LatLng mLatLng;
  private TextView mNameTextView;
  private TextView mVicinityTextView;
  private TextView mButtonPick;

  private BaseActivity mActivity;
  private Context mContext;

  /**
   * Place from the most recent successful lookup. It is null before any lookup and after a failed
   * one, and the pick button reads it.
   */
  private Place mPlace;

  private LocationManager mLocationManager;
  private LocationListener mLocationListener;
  private Location mLocation;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mActivity = ((BaseActivity) getActivity());
    // Without fine location permission, it asks for it with request code 99 and returns, so this
    // instance gets no location manager or listener and onDestroy skips removal.
    if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
      return;
    }

    initLocationListener();
    this.mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
    if (Utility.isConnected(mActivity)) {
      // Asks for network fixes at most every 60000 ms (one minute), with no minimum distance, and
      // only when Utility.isConnected reports true.
      this.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 0.0F, mLocationListener);
    }
  }

  private void initLocationListener() {
    this.mLocationListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        // Only the first fix, seen by mLocation still being null, turns on the compass.
        if (mLocation == null) {
          if (mMap != null) {
            mMap.getUiSettings().setCompassEnabled(true);
          }
        }

        mLocation = location;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (mMap != null) {
          // Centres on the fix, then zooms to level 15. The move fires onCameraChange, so each fix
          // also starts an address lookup for that point.
          mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
          mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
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
  protected int getLayoutId() {
    return R.layout.fragment_search_place_by_map;
  }

  @Override
  protected void findViews(View view) {
    this.mNameTextView = (TextView) view.findViewById(R.id.name);
    this.mVicinityTextView = (TextView) view.findViewById(R.id.vicinity);
    this.mButtonPick = (Button) view.findViewById(R.id.buttonPick);
    this.mButtonPick.setOnClickListener(this);
    // The map lives in a child fragment of this layout, and getMapAsync later calls onMapReady on
    // this fragment.
    SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
    mapFragment.getMapAsync(this);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Registers the camera listener and, once the location permission is granted,
   * enables the my-location layer, the map type and the my-location button handler.
   */
  @SuppressLint("MissingPermission")
  private void setUpMap() {
    // The camera listener is set before the permission check, so camera moves still drive lookups
    // even when the my-location layer stays off.
    mMap.setOnCameraChangeListener(this);
    if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
      return;
    }

    mMap.setMyLocationEnabled(true);
    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
      @Override
      public boolean onMyLocationButtonClick() {
        if (mLatLng != null) {
          mMap.animateCamera(CameraUpdateFactory.zoomIn());
        }
        // Returning true consumes the click, so the map skips its default move to the device
        // location. It only zooms in, and only once the camera has reported a position.
        return true;
      }
    });
  }

  /**
   * Callback called when OnMapReady
   *
   * @param map GoogleMap
   */
  @Override
  public void onMapReady(GoogleMap map) {
    mMap = map;
    setUpMap();
  }

  /**
   * Callback called when OnCameraChange
   *
   * @param cameraPosition CameraPosition
   */
  @Override
  public void onCameraChange(CameraPosition cameraPosition) {
    mLatLng = cameraPosition.target;
    // Each camera change, including those caused by location fixes, starts its own lookup of the
    // new centre.
    getAddress(cameraPosition.target);
  }

  /**
   * Get location,address base on latitude,longitude.
   *
   * @param latLng Latitude,longitude.
   */
  public void getAddress(LatLng latLng) {
    // "Loading" stays shown and vicinity stays hidden until a lookup succeeds. A failure leaves
    // them that way and clears mPlace, so no earlier position's place is picked for this one.
    mNameTextView.setText(R.string.loading);
    mVicinityTextView.setVisibility(View.INVISIBLE);
    // Longitude is passed before latitude. On success, both text views are filled from the Place,
    // and the Place is kept for picking.
    new PlacesProvider().getSearchPlace(latLng.longitude, latLng.latitude, new PlacesProvider.ResponseHandlerPlace() {
      @Override
      public void onSuccess(int statusCode, Place place) {
        mPlace = place;
        mNameTextView.setText(place.getName());
        mVicinityTextView.setText(place.getVicinity());
        mVicinityTextView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onFailure(int statusCode, String message) {
        mPlace = null;
      }
    });
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.buttonPick:
        // Picking does nothing until one lookup has succeeded, nor after a failed one. The returned
        // coordinates are the looked-up place's, not the camera target.
        if (mPlace != null) {
          Intent intent = new Intent();
          intent.putExtra("Longitude", mPlace.getLongitude());
          intent.putExtra("Latitude", mPlace.getLatitude());
          intent.putExtra("Name", mPlace.getName());
          intent.putExtra("Vicinity", mPlace.getVicinity());
          // IsFrom is echoed from the intent that started the activity, defaulting to true, so the
          // caller gets back the flag it sent.
          intent.putExtra("IsFrom", mActivity.getIntent().getBooleanExtra("IsFrom", true));

          mActivity.setResult(Activity.RESULT_OK, intent);
          mActivity.finish();
        }
        break;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The manager is set only when permission was already granted in onCreate.
    if (mLocationManager != null) {
      mLocationManager.removeUpdates(mLocationListener);
    }
  }
}
