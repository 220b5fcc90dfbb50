// Stand-in for the Places API of play-services-places, which is not served at all: the device is "at" its last known fix
// (android LocationManager, which Robolectric's ShadowLocationManager feeds).
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PlaceDetectionApi {
    PlaceDetectionApi() {
    }

    /** All registered places, nearest to the last known fix first (registration order without a fix), sharing the
     *  likelihood equally; with no place registered the status is ERROR. */
    public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, PlaceFilter filter) {
        List<Place> places = new ArrayList<>(Places.REGISTERED);
        final Location here = lastKnownLocation(client.getContext());
        if (here != null) {
            Collections.sort(places, new Comparator<Place>() {
                @Override
                public int compare(Place a, Place b) {
                    return Float.compare(distance(here, a), distance(here, b));
                }
            });
        }
        List<PlaceLikelihood> likely = new ArrayList<>();
        for (Place p : places) likely.add(new PlaceLikelihood(p, 1f / places.size()));
        Status status = places.isEmpty() ? new Status(CommonStatusCodes.ERROR, "no place known") : Status.RESULT_SUCCESS;
        return new ReadyPendingResult<>(new PlaceLikelihoodBuffer(status, likely));
    }

    private static float distance(Location from, Place to) {
        float[] result = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatLng().latitude, to.getLatLng().longitude, result);
        return result[0];
    }

    private static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException e) {
                // no permission: no fix
            }
        }
        return best;
    }
}
