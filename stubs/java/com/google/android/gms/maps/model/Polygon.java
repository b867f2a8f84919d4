package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Polygon: an area on a
 * GoogleMap (nothing is drawn). For the host (tests): getFillColor().
 */
public final class Polygon {
    private final List<LatLng> points;
    private final int fillColor;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(PolygonOptions options) {
        this.points = new ArrayList<>(options.points);
        this.fillColor = options.fillColor;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getFillColor() {
        return fillColor;
    }
}
