package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a camera move, made
 * by CameraUpdateFactory, that GoogleMap applies to its camera position.
 */
public final class CameraUpdate {
    private final CameraPosition to;
    private final boolean keepBearingAndTilt;

    CameraUpdate(CameraPosition to, boolean keepBearingAndTilt) {
        this.to = to;
        this.keepBearingAndTilt = keepBearingAndTilt;
    }

    CameraPosition applyTo(CameraPosition current) {
        return keepBearingAndTilt ? new CameraPosition(to.target, to.zoom, current.tilt, current.bearing) : to;
    }
}
