package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.model.PolygonOptions: the points
 * and colours GoogleMap.addPolygon makes a polygon from.
 */
public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int fillColor;
    private int strokeColor;

    public PolygonOptions() {
    }

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getFillColor() {
        return fillColor;
    }
}
