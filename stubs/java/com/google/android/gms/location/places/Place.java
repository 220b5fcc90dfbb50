// Stand-in for the Places API of play-services-places, which is not served at all: one registered place.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class Place {
    private final String id, name, address;
    private final LatLng latLng;

    Place(String id, String name, String address, double lat, double lng) {
        this.id = id;
        this.name = name;
        this.address = address;
        latLng = new LatLng(lat, lng);
    }

    public String getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /** A box of about 200 m around the place. */
    public LatLngBounds getViewport() {
        return new LatLngBounds(new LatLng(latLng.latitude - 0.001, latLng.longitude - 0.001),
                new LatLng(latLng.latitude + 0.001, latLng.longitude + 0.001));
    }
}
