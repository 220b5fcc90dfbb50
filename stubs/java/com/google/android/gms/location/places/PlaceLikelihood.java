// Stand-in for the Places API of play-services-places, which is not served at all: a place with its likelihood.
package com.google.android.gms.location.places;

public final class PlaceLikelihood {
    private final Place place;
    private final float likelihood;

    PlaceLikelihood(Place place, float likelihood) {
        this.place = place;
        this.likelihood = likelihood;
    }

    public Place getPlace() {
        return place;
    }

    public float getLikelihood() {
        return likelihood;
    }
}
