/*
 * Shows a lead's location on a map. onCreate reads the address, name and coordinates from the
 * launching intent, shows the address as the title, and requests the map asynchronously.
 * onMapReady then uses the stored coordinates and name to centre the camera and place a marker.
 * Those fields must therefore be set before getMapAsync is called.
 */
package com.tordania.solarsalestracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class LeadLocationMapActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap map;
    private TextView titleTextView;
    private LatLng latLng;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_location_map);

        Intent intent = getIntent();
        titleTextView = (TextView) findViewById(R.id.contactLocationActivityTitleTextView);
        titleTextView.setText(intent.getStringExtra("address"));

        // The coordinates arrive as strings. A missing extra or a non-numeric one makes
        // parseDouble throw, and the screen fails to open.
        double lat = Double.parseDouble(intent.getStringExtra("lat"));
        double lon = Double.parseDouble(intent.getStringExtra("lon"));
        latLng = new LatLng(lat,lon);
        name = intent.getStringExtra("name");


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.contactLocationMapFragment);
        // Retaining the fragment keeps the same map across configuration changes instead of
        // rebuilding it.
        mapFragment.setRetainInstance(true);
        mapFragment.getMapAsync(this);

    }

    public void backToContacts(View v){
        finish();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // The hybrid type shows satellite imagery with road labels. The camera moves smoothly to
        // street-level zoom 15, facing north with no tilt.
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(latLng) // Sets the new camera position
                .zoom(15) // Sets the zoom
                .bearing(0) // Rotate the camera
                .tilt(0) // Set the camera tilt
                .build())); // Creates a CameraPosition from the builder


        map.addMarker(new MarkerOptions()
                .title(name)
                .position(latLng));
    }
}
