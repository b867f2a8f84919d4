package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a pin on a
 * GoogleMap (nothing is drawn). remove() takes it off its map. For the host (tests):
 * isVisible() and getIconResId(), the drawable resource id of its icon (0 for the default pin).
 */
public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private String title;
    private boolean visible = true;
    private final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker; map is the map's list of live markers. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }

    public int getIconResId() {
        return icon == null ? 0 : icon.resourceId;
    }
}
