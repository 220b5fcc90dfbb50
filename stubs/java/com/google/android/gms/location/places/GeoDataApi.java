// Stand-in for the Places API of play-services-places, which is not served at all: autocomplete and lookup by id over the
// registered places.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class GeoDataApi {
    GeoDataApi() {
    }

    /** Places whose name or address contains the query (case-insensitive), in registration order; bounds only bias
     *  the real service, so they are ignored here. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
            LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> found = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (Place p : Places.REGISTERED) {
            if (!q.isEmpty() && (p.getName().toString().toLowerCase(Locale.ROOT).contains(q)
                    || p.getAddress().toString().toLowerCase(Locale.ROOT).contains(q))) {
                found.add(new AutocompletePrediction(p));
            }
        }
        return new ReadyPendingResult<>(new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, found));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (Place p : Places.REGISTERED) {
            if (Arrays.asList(placeIds).contains(p.getId())) found.add(p);
        }
        return new ReadyPendingResult<>(new PlaceBuffer(Status.RESULT_SUCCESS, found));
    }
}
