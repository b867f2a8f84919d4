package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment: a framework
 * fragment, inflated from a layout's &lt;fragment class="com.google.android.gms.maps.SupportMapFragment"&gt;
 * tag, whose view is an empty frame (the renderer is not rebuilt). getMapAsync hands the
 * fragment's one GoogleMap to the callback on the main looper.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        GoogleMap.last = map;
        // This needs the fragment attached, since getActivity() is read here; the library's call
        // does not.
        GoogleMap.lastApplication = getActivity().getApplication();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
