// Stand-in for the Google-Directions-Android routing library (not served): the app builds it as new Routing(mode, key);
// the key is not needed by the local computation.
package com.directions.route;

public class Routing extends AbstractRouting {
    public Routing(TravelMode travelMode, String apiKey) {
        super(travelMode);
    }
}
