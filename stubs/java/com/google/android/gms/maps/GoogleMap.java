// Stand-in for play-services-maps GoogleMap: play-services-maps is not in the build (the served 17.0.0 needs AndroidX),
// so nothing renders; the map keeps its markers, polylines and camera and calls the app's listeners on the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    /** The fragments' getMapAsync: onMapReady comes on the main looper once the fragment's view exists. */
    void whenReady(OnMapReadyCallback callback, boolean viewExists) {
        pending.add(callback);
        if (viewExists) deliverReady();
    }

    void deliverReady() {
        for (final OnMapReadyCallback callback : pending) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(GoogleMap.this);
                }
            });
        }
        pending.clear();
    }

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        for (Marker m : markers) m.hideInfoWindow();
        markers.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        final CameraPosition position = camera;
        final OnCameraChangeListener listener = cameraChangeListener;
        if (listener != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCameraChange(position);
            }
        });
    }

    /** Ends where the animation would: same as moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** The map counts as loaded once it is ready, so the callback comes on the next main-looper turn. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Not in the real API: the markers on the map (live list), for Marker and tests. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Not in the real API: the polylines on the map (live list), for Polyline.remove and tests. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** Not in the real API: called by Marker.showInfoWindow; asks the adapter for the window like the real map does. */
    public void renderInfoWindow(Marker marker) {
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null)
            infoWindowAdapter.getInfoContents(marker);
    }

    /** Test hook (nothing on screen to tap): a tap on the marker's shown info window. */
    public void performInfoWindowClick(Marker marker) {
        if (marker.isInfoWindowShown() && infoWindowClickListener != null)
            infoWindowClickListener.onInfoWindowClick(marker);
    }
}
