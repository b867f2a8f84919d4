package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions: what
 * GoogleMap.addMarker makes a marker from (a null icon is the default pin).
 */
public final class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;

    /**
     * A null position is accepted here; Google Maps throws for it.
     */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
