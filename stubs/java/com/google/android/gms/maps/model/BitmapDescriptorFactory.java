package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory:
 * marker images from a drawable resource or as the default pin in a hue.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_ORANGE = 30.0f;

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }

    /**
     * The hue is ignored here, unlike Google Maps, which tints the default pin by it.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0);
    }
}
