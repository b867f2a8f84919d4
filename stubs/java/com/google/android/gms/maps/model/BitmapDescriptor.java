package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: names a
 * marker image, either a drawable resource or the default pin (nothing is drawn, so a pin's hue
 * is not kept).
 */
public final class BitmapDescriptor {
    /** The drawable's resource id; 0 for the default pin. */
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
