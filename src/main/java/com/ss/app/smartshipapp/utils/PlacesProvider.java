package com.ss.app.smartshipapp.utils;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.Place;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding of a map position into a Place, off the UI thread; the handler is called on
 * the UI thread.
 */
public class PlacesProvider {

    public interface ResponseHandlerPlace {
        void onSuccess(int statusCode, Place place);

        void onFailure(int statusCode, String message);
    }

    /** Note the order: longitude first. */
    public void getSearchPlace(final double longitude, final double latitude, final ResponseHandlerPlace handler) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Place place = new Place();
                place.setLatitude(latitude);
                place.setLongitude(longitude);
                // No address (or no geocoder service): the coordinates stand as the name.
                place.setName(latitude + ", " + longitude);
                List<Address> addresses = null;
                try {
                    addresses = new Geocoder(CommonData.getInstance().getContext(), new Locale("vi", "VN"))
                            .getFromLocation(latitude, longitude, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
                    if (line != null) {
                        // "12 Street, District, City" -> name "12 Street", vicinity "District, City"
                        int comma = line.indexOf(", ");
                        place.setName(comma > 0 ? line.substring(0, comma) : line);
                        place.setVicinity(comma > 0 ? line.substring(comma + 2) : null);
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess(200, place);
                    }
                });
            }
        }).start();
    }
}
