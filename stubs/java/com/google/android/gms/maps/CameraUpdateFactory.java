package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory.
 */
public final class CameraUpdateFactory {

    /** Centres on the point at the zoom, keeping the bearing and tilt. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom, 0f, 0f), true);
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, false);
    }
}
