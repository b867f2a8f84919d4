package com.google.android.gms.maps;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap. The map renderer is not
 * rebuilt: this map draws nothing, but keeps what the app adds (markers, polygons, camera, map
 * type) and calls the app's listeners when the host taps it.
 *
 * For the host (tests):
 * - GoogleMap.last(): the map most recently handed out by a SupportMapFragment of the running
 *   application, null before;
 * - getMarkers(): the live markers in the order added (remove() and clear() take them off);
 *   Marker#getTitle(), getPosition(), isVisible(), getIconResId() tell them apart;
 * - getPolygons(), getCameraPosition(), getMapType();
 * - tapMap(LatLng): a tap on the map, calls the map-click listener;
 * - tapMarker(Marker): a tap on a marker, calls the marker-click listener.
 * Info windows are not shown, so the info-window-click listener is never called.
 */
public class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;

    static GoogleMap last;
    static Application lastApplication;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private int mapType = 1; // normal
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    public void clear() {
        markers.clear();
        polygons.clear();
    }

    /** The move ends at once: nothing is animated. */
    public void animateCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * The listener is ignored here; the library keeps it.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    // ---- host side ----

    /** Null until a map was handed out in this run of the application (a test's own run). */
    public static GoogleMap last() {
        return lastApplication == ActivityThread.currentApplication() ? last : null;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public void tapMap(LatLng latLng) {
        if (onMapClickListener != null) onMapClickListener.onMapClick(latLng);
    }

    public void tapMarker(Marker marker) {
        // The listener's result is ignored. On false the library moves the camera to the marker
        // and opens its info window, but here nothing else happens.
        if (onMarkerClickListener != null) onMarkerClickListener.onMarkerClick(marker);
    }
}
