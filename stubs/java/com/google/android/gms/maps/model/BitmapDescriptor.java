package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: names a
 * marker image, either a drawable resource or the default pin in a hue (nothing is drawn).
 */
public final class BitmapDescriptor {
    /** The drawable's resource id; 0 for the default pin. */
    final int resourceId;
    /** The default pin's hue; unused for a drawable. */
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
