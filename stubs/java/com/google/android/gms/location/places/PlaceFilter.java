// Stand-in for the Places API of play-services-places, which is not served at all: the callers pass null; no filtering.
package com.google.android.gms.location.places;

public final class PlaceFilter {
    private PlaceFilter() {
    }
}
