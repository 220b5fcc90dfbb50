// Stand-in for the Google-Directions-Android routing library (not served): a computed route's length and texts.
package com.directions.route;

public class Route {
    private final int length;
    private final String distanceText, durationText;

    Route(int length, String distanceText, String durationText) {
        this.length = length;
        this.distanceText = distanceText;
        this.durationText = durationText;
    }

    /** Metres. */
    public int getLength() {
        return length;
    }

    public String getDistanceText() {
        return distanceText;
    }

    public String getDurationText() {
        return durationText;
    }
}
