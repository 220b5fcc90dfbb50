// Stand-in for play-services-maps OnMapReadyCallback (maps is not in the build).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
