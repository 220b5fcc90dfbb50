// Stand-in for play-services-maps MapFragment (android.app.Fragment): maps is not in the build, nothing renders here;
// the view is an empty FrameLayout and getMapAsync hands out this fragment's GoogleMap once the view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public MapFragment() {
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
