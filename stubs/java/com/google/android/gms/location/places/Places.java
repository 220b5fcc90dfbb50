// Stand-in for the Places API of play-services-places, which is not served at all: answers come from the places the run
// registers with register(), through the served PendingResult/ResultCallback, on the main looper.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Places {
    // The served GoogleApiClient.Builder needs an Api it can build a client for; this stand-in never uses the client's
    // connection, so both reuse the served location Api (the builder keeps each Api once).
    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = LocationServices.API;
    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API = LocationServices.API;
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
    public static final PlaceDetectionApi PlaceDetectionApi = new PlaceDetectionApi();

    static final List<Place> REGISTERED = new ArrayList<>();

    private Places() {
    }

    /** Test hook: makes a place known to the stand-in (replaces one with the same id). */
    public static void register(String id, String name, String address, double lat, double lng) {
        for (Iterator<Place> it = REGISTERED.iterator(); it.hasNext(); ) {
            if (it.next().getId().equals(id)) it.remove();
        }
        REGISTERED.add(new Place(id, name, address, lat, lng));
    }
}
