// Stand-in for the Places API of play-services-places, which is not served at all: a result list of PlaceLikelihoods.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class PlaceLikelihoodBuffer extends DataResult<PlaceLikelihood> {
    PlaceLikelihoodBuffer(Status status, List<PlaceLikelihood> items) {
        super(status, items);
    }
}
