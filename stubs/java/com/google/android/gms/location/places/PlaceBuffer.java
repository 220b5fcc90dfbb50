// Stand-in for the Places API of play-services-places, which is not served at all: a result list of Places.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class PlaceBuffer extends DataResult<Place> {
    PlaceBuffer(Status status, List<Place> items) {
        super(status, items);
    }
}
