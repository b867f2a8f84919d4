package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.model.PolygonOptions: the points
 * and fill colour GoogleMap.addPolygon makes a polygon from (the stroke is not drawn, so its colour
 * is not kept).
 */
public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    int fillColor;

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        return this;
    }
}
