/*
 * Plain data holder for one location sample: an integer user id, latitude and longitude as
 * doubles, and a creation time kept as text.
 */
package com.ss.app.smartshipapp.model;

public class FirebaseLocation {
    private int UserId;
    private double Lat;
    private double Lng;
    /**
     * Kept as a String; this class sets no format and checks none of the values.
     */
    private String CreatedTime;

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public double getLat() {
        return Lat;
    }

    public void setLat(double lat) {
        Lat = lat;
    }

    public double getLng() {
        return Lng;
    }

    public void setLng(double lng) {
        Lng = lng;
    }

    public String getCreatedTime() {
        return CreatedTime;
    }

    public void setCreatedTime(String createdTime) {
        CreatedTime = createdTime;
    }
}
