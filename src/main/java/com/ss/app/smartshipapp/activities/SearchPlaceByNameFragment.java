/*
 * Lets the user choose a place by typing a name. Each query change asks the Places autocomplete
 * service for predictions, which fill a list shown through SearchPlaceAutoCompleteAdapter. Tapping
 * an entry returns its coordinates and a display name to the hosting activity. If location
 * permission is granted at creation, each network location fix instead fills the same list with
 * the device's likely current places and keeps the first one's viewport in mBounds to bias later
 * autocomplete queries. Both paths share mPlaces, which is cleared before each refill and handed
 * to the adapter after each added entry, and a GoogleApiClient built in onCreate serves every
 * Places call until onDestroy disconnects it.
 */
package com.ss.app.smartshipapp.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.SearchPlaceAutoCompleteAdapter;
import com.ss.app.smartshipapp.base.BaseFragment;
import com.ss.app.smartshipapp.objects.AutoCompletePlace;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;

public class SearchPlaceByNameFragment extends BaseFragment {

    private Activity mActivity;
    private ListView mListView;
    private SearchView mSearchView;
    private SearchPlaceAutoCompleteAdapter mSearchPlaceAdapter;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Single list shared by the current-place and autocomplete callbacks and passed to the
     * adapter. Autocomplete entries have no LatLng, while current-place entries carry one.
     */
    private ArrayList<AutoCompletePlace> mPlaces;
    /**
     * Viewport of the first current place, passed as the bias for autocomplete queries. It stays
     * null until a current-place result arrives.
     */
    private LatLngBounds mBounds;
    private LocationRequest mLocationRequest;
    private LocationListener mLocationListener;
    private LocationManager mLocationManager;
    /**
     * Latest autocomplete request, kept so that a newer query can cancel it.
     */
    private PendingResult<AutocompletePredictionBuffer> mPendingPredictions;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_place_by_name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mPlaces = new ArrayList<>();
        // The client is built and connected before the permission check, so autocomplete still
        // runs when location permission is missing.
        buildGoogleApiClient();

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            return;
        }

        // Location updates are registered only once permission is granted and Utility.isConnected
        // reports true, using network fixes at most once a minute with no minimum distance.
        initLocationListener();
        this.mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        if (Utility.isConnected(mActivity)) {
            this.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 0.0F, mLocationListener);
        }
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addApi(Places.GEO_DATA_API)
                .addApi(LocationServices.API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
        mGoogleApiClient.connect();
    }

    private void initLocationListener() {
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Permission is checked again before getCurrentPlace. Without it, the fix is
                // ignored and permission is requested.
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                    return;
                }
                PendingResult<PlaceLikelihoodBuffer> result = Places.PlaceDetectionApi
                        .getCurrentPlace(mGoogleApiClient, null);
                result.setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {
                    @Override
                    public void onResult(@NonNull PlaceLikelihoodBuffer likelyPlaces) {
                        if (likelyPlaces.getStatus().isSuccess()){
                            // A successful result replaces whatever is listed, including
                            // typed-search predictions, with the likely places in buffer order.
                            mPlaces.clear();
                            mSearchPlaceAdapter.changeSource(mPlaces);
                            int count = likelyPlaces.getCount();

                            for (int i = 0; i < count; i++) {
                                PlaceLikelihood placeLikelihood = likelyPlaces.get(i);
                                AutoCompletePlace r = new AutoCompletePlace();
                                r.setPlaceId(placeLikelihood.getPlace().getId());
                                r.setPrimaryText(placeLikelihood.getPlace().getName().toString());
                                // The address is shortened by Utility.shortAddress for the second
                                // line. The place's LatLng is kept so that a tap can return
                                // without a details lookup.
                                r.setSecondText(Utility.shortAddress(placeLikelihood.getPlace().getAddress().toString()));
                                r.setLatLng(placeLikelihood.getPlace().getLatLng());
                                mPlaces.add(r);
                                mSearchPlaceAdapter.changeSource(mPlaces);
                            }

                            // The first entry's viewport becomes mBounds and biases later
                            // autocomplete queries.
                            if (likelyPlaces.getCount() > 0)
                                mBounds = likelyPlaces.get(0).getPlace().getViewport();
                        }
                        // The buffer's data is copied out above, so it is freed here.
                        likelyPlaces.release();
                    }
                });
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void findViews(View view) {
        mListView = (ListView) view.findViewById(R.id.listView);
        mSearchPlaceAdapter = new SearchPlaceAutoCompleteAdapter(mActivity, null);
        mSearchView = (SearchView) view.findViewById(R.id.searchView);
        // The SearchView's inner text field is looked up by its framework id name and restyled to
        // 14 sp black text.
        int searchTextId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText editText = (EditText) mSearchView.findViewById(searchTextId);
        editText.setTextSize(14);
        editText.setTextColor(Color.BLACK);
        mListView.setAdapter(mSearchPlaceAdapter);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and text change behave the same: the list is emptied at once and then
                // filled by the new query's predictions. Returning false leaves the default
                // handling to the SearchView.
                mPlaces.clear();
                mSearchPlaceAdapter.changeSource(mPlaces);
                updateSuggestionContent(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mPlaces.clear();
                mSearchPlaceAdapter.changeSource(mPlaces);
                updateSuggestionContent(newText);
                return false;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AutoCompletePlace item = (AutoCompletePlace) parent.getItemAtPosition(position);
                // Autocomplete entries carry no LatLng, so their coordinates come from a details
                // lookup by place id. Current-place entries already have them and return at once.
                if (item.getLatLng() == null) {
                    PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, item.getPlaceId());
                    placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
                        @Override
                        public void onResult(@NonNull PlaceBuffer places) {
                            // On failure or an empty result, nothing happens and the activity
                            // stays open.
                            if (places.getStatus().isSuccess() && places.getCount() > 0) {
                                Place place = places.get(0);
                                Intent intent = new Intent();
                                intent.putExtra("Longitude", place.getLatLng().longitude);
                                intent.putExtra("Latitude", place.getLatLng().latitude);
                                String name = place.getAddress().toString();
                                // The display name is the address when it already begins with the
                                // place name; otherwise the name is put in front. For example,
                                // name Cafe A and address 5 Main St give Cafe A, 5 Main St with a
                                // trailing space.
                                if (!name.startsWith(place.getName().toString())) {
                                    name = String.format("%s, %s ", place.getName(), place.getAddress());
                                }
                                intent.putExtra("Name", name);
                                intent.putExtra("IsFrom", mActivity.getIntent().getBooleanExtra("IsFrom", true));
                                mActivity.setResult(Activity.RESULT_OK, intent);
                                mActivity.finish();
                            }
                        }
                    });
                } else {
                    // Applies the same naming rule to the list texts: the second line alone if it
                    // starts with the primary text, otherwise both joined. Unlike the map picker,
                    // no Vicinity extra is sent.
                    String name = item.getSecondText();
                    if (!name.startsWith(item.getPrimaryText())) {
                        name = String.format("%s, %s ", item.getPrimaryText(), item.getSecondText());
                    }

                    Intent intent = new Intent();
                    intent.putExtra("Longitude", item.getLatLng().longitude);
                    intent.putExtra("Latitude", item.getLatLng().latitude);
                    intent.putExtra("Name", name);
                    intent.putExtra("IsFrom", mActivity.getIntent().getBooleanExtra("IsFrom", true));
                    mActivity.setResult(Activity.RESULT_OK, intent);
                    mActivity.finish();
                }
            }
        });
        mListView.setEmptyView(view.findViewById(R.id.empty_list_item));
    }

    private void updateSuggestionContent(String query) {
        // Predictions are biased by mBounds once a current place has been found, and no type
        // filter is passed.
        PendingResult<AutocompletePredictionBuffer> pendingResult = Places.GeoDataApi
                .getAutocompletePredictions(mGoogleApiClient, query, mBounds, null);
        // The previous query's predictions, if still on their way, are not added to the new list.
        if (mPendingPredictions != null)
            mPendingPredictions.cancel();
        mPendingPredictions = pendingResult;

        // When the status has a resolution, ResolvingResultCallbacks starts it on the activity
        // with request code 0. Only results it cannot resolve reach onUnresolvableFailure, which
        // leaves the list empty.
        ResolvingResultCallbacks resultCallbacks = new ResolvingResultCallbacks<AutocompletePredictionBuffer>(mActivity, 0) {
            @Override
            public void onSuccess(@NonNull AutocompletePredictionBuffer autocompletePredictions) {
                if (autocompletePredictions.getStatus().isSuccess()) {
                    int count = autocompletePredictions.getCount();
                    // At most 20 predictions are listed; for example, 25 results add only the
                    // first 20.
                    if (count > 20) count = 20;
                    for (int i = 0; i < count; i++) {
                        AutocompletePrediction autocompletePrediction = autocompletePredictions.get(i);
                        String name = autocompletePrediction.getSecondaryText(null).toString();
                        AutoCompletePlace r = new AutoCompletePlace();
                        r.setPlaceId(autocompletePrediction.getPlaceId());
                        r.setPrimaryText(autocompletePrediction.getPrimaryText(null).toString());
                        r.setSecondText(autocompletePrediction.getSecondaryText(null).toString());
                        r.setLatLng(null);
                        // Entries are appended to the list that was cleared when the query
                        // changed, and the adapter is given the list again after each one.
                        mPlaces.add(r);
                        mSearchPlaceAdapter.changeSource(mPlaces);
                    }
                }
                // The buffer's data is copied out above, so it is freed here.
                autocompletePredictions.release();
            }

            @Override
            public void onUnresolvableFailure(@NonNull Status status) {
            }
        };

        pendingResult.setResultCallback(resultCallbacks);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) {
            // The manager exists only when permission was granted in onCreate.
            mLocationManager.removeUpdates(mLocationListener);
        }
        // The client connected in onCreate is released with the fragment.
        mGoogleApiClient.disconnect();
    }
}
