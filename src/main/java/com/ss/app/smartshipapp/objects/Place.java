/*
 * Holds a named location with its vicinity text and its latitude and longitude, and renders it
 * three ways: as a display address, as a map LatLng, and as a save string that
 * Order#getPlaceFromStringAddress parses back.
 */
package com.ss.app.smartshipapp.objects;

import com.google.android.gms.maps.model.LatLng;
import com.ss.app.smartshipapp.utils.Constants;

public class Place {

    private String Name;
    private double Longitude;
    private double Latitude;
    private String Vicinity;


    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public String getVicinity() {
        return Vicinity;
    }

    public void setVicinity(String vicinity) {
        Vicinity = vicinity;
    }

    /**
     * Leaves out the vicinity when it is null: name "A" with vicinity "B" gives "A, B", but a null
     * vicinity gives just "A".
     */
    public String getAddressString() {
        if (Vicinity != null)
            return Name + ", " + Vicinity;
        else
            return Name;
    }

    public LatLng getLatLng() {
        return new LatLng(Latitude, Longitude);
    }

    /**
     * format that Order#getPlaceFromStringAddress can read back
     */
    public String getAddressStringToSave() {
        // A null Name or Vicinity is written as the text "null", and the reader hands that text
        // back unchanged.
        return Name + Constants.SPECIAL_CHARACTER_TO_DIVIDE_LOCATION
                + Vicinity + Constants.SPECIAL_CHARACTER_TO_DIVIDE_LOCATION
                + Latitude + "," + Longitude;
    }
}
