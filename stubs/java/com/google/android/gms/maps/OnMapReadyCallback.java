package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
