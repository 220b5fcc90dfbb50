// Stand-in for play-services-maps SupportMapFragment: the served maps 17.0.0 one is an AndroidX fragment, this one is a
// support-v4 Fragment. Nothing renders here: the view is an empty FrameLayout and getMapAsync hands out this
// fragment's GoogleMap once the view exists.
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        map.deliverReady();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        map.whenReady(callback, getView() != null);
    }
}
