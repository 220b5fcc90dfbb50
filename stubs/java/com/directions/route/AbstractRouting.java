// Stand-in for the Google-Directions-Android routing library (not served): no Directions service is reachable, so the
// route is the straight legs through the given points: distance summed over the legs, duration from a speed per
// travel mode, texts worded like the Directions API ("1.2 km", "350 m", "1 hour 5 mins"). Results come on the main looper.
package com.directions.route;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class AbstractRouting {
    public enum TravelMode {
        /**
         * Only driving and walking exist here, where the library also offers biking and transit; a
         * mode is just a fixed speed, and duration is distance at that speed rather than the
         * Directions service's estimate (15,000 m driving at 30 km/h gives "30 mins").
         */
        DRIVING(30), WALKING(5);

        final double kmPerHour;

        TravelMode(double kmPerHour) {
            this.kmPerHour = kmPerHour;
        }
    }

    private final TravelMode travelMode;
    private final List<RoutingListener> listeners = new ArrayList<>();

    protected AbstractRouting(TravelMode travelMode) {
        this.travelMode = travelMode;
    }

    public void registerListener(RoutingListener listener) {
        listeners.add(listener);
    }

    public void execute(LatLng... points) {
        for (RoutingListener l : listeners) l.onRoutingStart();
        final List<LatLng> path = points == null ? new ArrayList<LatLng>() : new ArrayList<>(Arrays.asList(points));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (path.size() < 2 || path.contains(null)) {
                    for (RoutingListener l : listeners) l.onRoutingFailure();
                    return;
                }
                double metres = 0;
                float[] leg = new float[1];
                for (int i = 1; i < path.size(); i++) {
                    LatLng a = path.get(i - 1), b = path.get(i);
                    Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, leg);
                    metres += leg[0];
                }
                long minutes = Math.round(metres / 1000 / travelMode.kmPerHour * 60);
                Route route = new Route((int) Math.round(metres), distanceText(metres), durationText(minutes));
                for (RoutingListener l : listeners) l.onRoutingSuccess(new PolylineOptions().addAll(path), route);
            }
        });
    }

    private static String distanceText(double metres) {
        return metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.US, "%.1f km", metres / 1000);
    }

    private static String durationText(long minutes) {
        long hours = minutes / 60, mins = Math.max(minutes % 60, hours == 0 ? 1 : 0);
        String m = mins == 0 ? "" : mins + (mins == 1 ? " min" : " mins");
        return hours == 0 ? m : (hours + (hours == 1 ? " hour" : " hours") + (m.isEmpty() ? "" : " " + m));
    }
}
