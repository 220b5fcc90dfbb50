// Stand-in for play-services-maps Marker (maps is not in the build): keeps its state; the info window goes through
// the map's InfoWindowAdapter.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    private float rotation;
    private boolean visible = true;
    private Object tag;
    boolean infoWindowShown;

    /**
     * Rotation starts at 0 and visibility at true whatever the options hold, whereas the real map
     * takes both from MarkerOptions' rotation and visible settings.
     */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** Not in the real API: the icon it was given, for tests. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        for (Marker m : map.getMarkers()) m.infoWindowShown = false;
        infoWindowShown = true;
        map.renderInfoWindow(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
