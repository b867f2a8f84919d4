/*
 * Runs a hybrid map on which a tap inside one of the account's sales-area polygons is
 * reverse-geocoded into an editable address popup. Save then either opens the lead editor or posts
 * the point to the server with a status code, first deleting a tapped marker that is being edited.
 * Server data moves through AsyncTask inner classes: sales areas become parallel color and
 * coordinate lists drawn as polygons, and locations become four parallel string lists from which
 * addMarkersToMap draws the markers inside a box around the device position. Location updates move
 * a 'Me' marker, shift that box and, while following is on, the camera. Most drawing needs the map
 * delivered to onMapReady, so the lists, flags and camera go into the saved-instance Bundle and
 * onMapReady redraws from them after recreation instead of fetching again.
 */
package com.tordania.solarsalestracker.Phone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;
import com.tordania.solarsalestracker.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own LocationListener and OnMapReadyCallback, so one instance receives
 * position updates from setUpLocationManager and onResume and the map from getMapAsync.
 */
public class PhoneMapActivity extends FragmentActivity implements LocationListener, OnMapReadyCallback {


    // activity widgets
    private EditText addressEditText, detailsEditText;
    /**
     * The return-later date picker and time spinner exist only after setDetailType inflates the
     * return-later layout; prepareReturnLaterEvent reads them and is called only from the tag 1
     * branch of popupSaveFunctions.
     */
    private Spinner returnTimeSpinner;
    private DatePicker returnDatePicker;
    /**
     * Text labels toggled between Show Me/Hide Me and Follow/Unfollow; onRestoreInstanceState sets
     * them from the restored flags so each label matches its state after recreation.
     */
    private TextView myLocationButton;
    private TextView followMeButton;

    /**
     * Nine detail-type buttons; onCreate puts them in imageViewMap under keys 0 to 8, and that key
     * order is what setDetailType and resetDetailType loop over.
     */
    private ImageView newLead, returnLater, notHome,
            hasSolar, notInterested, forSale, rental,
            needsRoof, other;

    /**
     * popupMainContainer is the parent the return-later layout is added to and removed from;
     * mapWindowPopupLayout is the popup that updatePage shows or hides; mapContainer is moved off
     * screen while the popup is open.
     */
    private LinearLayout popupMainContainer;
    private LinearLayout mapWindowPopupLayout;
    private LinearLayout mapContainer;
    /**
     * Keeps the last inflated return-later layout so the next selection or a reset can remove
     * exactly the view that was added.
     */
    private LinearLayout returnLaterLayout;

    private String streetLine, streetLine2, streetLine3;
    /**
     * The 'Me' marker, created in onMapReady and null until then, which onLocationChanged checks.
     */
    private Marker userLocation;
    /**
     * Every marker drawn through addPin, so addMarkersToMap can remove the previous set before
     * redrawing instead of stacking duplicates.
     */
    private ArrayList<Marker> pins = new ArrayList<Marker>();
    /**
     * Last address text seen with exactly four commas; the TextWatcher restores it when an edit
     * changes the comma count.
     */
    private StringBuilder addressText;
    /**
     * The tapped map point or the clicked marker's position; this, not the device position, is
     * what Save sends as the location's lat and lon.
     */
    private LatLng addressLatLng;

    // rotation persistence vars
    private boolean wasRotated;
    /**
     * Camera values read from the saved Bundle and applied in onMapReady only when wasRotated is
     * set and following is off.
     */
    private float mapZoom, mapBearing, mapTilt;
    private LatLng preRotateLatLng;

    // location manager vars
    private double longitude, latitude;
    /**
     * Milliseconds between the GPS updates requested in onResume; setUpLocationManager asks for
     * 10000 instead.
     */
    private final int LOCATION_UPDATE_TIME = 15000;
    private LocationManager locationManager;
    /**
     * Null until onMapReady; followMe and resetBearing dereference it, and onSaveInstanceState
     * skips the camera values while it is null.
     */
    private GoogleMap map;


    // helper objects and vars
    private Map<Integer, ImageView> imageViewMap = new HashMap<>();
    /**
     * Detail index parsed from the chosen button's tag; popupSaveFunctions switches on it and
     * resetDetailType checks it for 1.
     */
    private int tag = 0;

    /**
     * 0 shows the map with the popup hidden and 1 shows the popup; updatePage does nothing for any
     * other value.
     */
    private int pageCounter = 0;
    /**
     * Zoom used when centering on the user and when resetBearing resets the camera.
     */
    private int zoomLevel = 18;
    /**
     * Visibility of the 'Me' marker, off at start.
     */
    private boolean showMyLocation = false;
    /**
     * When true, each location update animates the camera to the new position.
     */
    private boolean following = true;

    // sales area vars
    private SharedPreferences prefs;
    /**
     * Starts true, so taps are rejected until polygons arrive; it becomes false only when the
     * server returns an empty sales_area array, after which any tap opens the popup.
     */
    private boolean salesAreaRequired = true;
    /**
     * Parallel lists: index i in each of the four describes one server location, kept as the
     * strings read from JSON. parseMarkersFromJSONArray adds to all four together, so their
     * lengths stay equal.
     */
    private ArrayList<String> markersLat = new ArrayList<>();
    private ArrayList<String> markersLon = new ArrayList<>();
    private ArrayList<String> markersStatus = new ArrayList<>();
    private ArrayList<String> markersID = new ArrayList<>();
    /**
     * Polygons currently on the map; onMapClick tests taps against their points.
     */
    private ArrayList<Polygon> mapSalesAreasArrayList = new ArrayList<>();
    /**
     * Parallel to salesAreaLatLngArrayList: index i pairs an ARGB color string with a flat array
     * of alternating latitude and longitude, such as {lat0, lng0, lat1, lng1}.
     */
    private ArrayList<String> salesAreaColorArrayList = new ArrayList<>();
    private ArrayList<double[]> salesAreaLatLngArrayList = new ArrayList<>();
    /**
     * Edges of the box built by setMarkerBounds, against which addMarkersToMap filters markers.
     */
    private double southernBound, northernBound;
    private double easternBound, westernBound;

    // persistence vars
    private boolean hasMapMarkers;
    /**
     * Both flags go into the Bundle; when restored as true, onMapReady redraws from the restored
     * lists instead of fetching again.
     */
    private boolean hasSalesAreas;

    // edit marker tools
    private boolean isEditingMarker = false;
    /**
     * Index in markersID of the marker last tapped; with isEditingMarker set, Save must first
     * delete that marker. Both are saved across recreation.
     */
    private int markerIndex = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up state in a fixed order: preferences, an async map request, location updates,
        // widgets, the detail-type buttons and a starting position. onMapReady later consumes what
        // this prepares.
        Log.d("MapActivitySST", "onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // The same preferences supply account_id, user_id and api_token to every server request.
        prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);


        // map shenanigans
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);
        // setRetainInstance keeps the fragment instance across configuration changes, and
        // getMapAsync hands the map to onMapReady once it is ready.
        mapFragment.setRetainInstance(true);
        mapFragment.getMapAsync(this);


        // init widgets
        setUpLocationManager();
        setUpEditTexts();
        setUpLayouts();
        setUpButtons();


        // required UI elements
        newLead = (ImageView) findViewById(R.id.newLeadImageView);
        returnLater = (ImageView) findViewById(R.id.comeBackImageView);
        notHome = (ImageView) findViewById(R.id.notHomeImageView);
        hasSolar = (ImageView) findViewById(R.id.hasSolarImageView);
        notInterested = (ImageView) findViewById(R.id.notIntImageView);
        forSale = (ImageView) findViewById(R.id.forSaleImageView);
        rental = (ImageView) findViewById(R.id.rentalHouseImageView);
        needsRoof = (ImageView) findViewById(R.id.needsRoofImageView);
        other = (ImageView) findViewById(R.id.otherImageView);


        // map each UI button to its detail type index
        imageViewMap.put(0, newLead);
        imageViewMap.put(1, returnLater);
        imageViewMap.put(2, notHome);
        imageViewMap.put(3, hasSolar);
        imageViewMap.put(4, notInterested);
        imageViewMap.put(5, forSale);
        imageViewMap.put(6, rental);
        imageViewMap.put(7, needsRoof);
        imageViewMap.put(8, other);


        // last known location
        if (getLastKnownLocation()!= null) {
            // Without a last known fix, latitude and longitude stay 0.0, so the marker box is
            // centered on 0,0 until the first update moves it.
            latitude = getLastKnownLocation().getLatitude();
            longitude = getLastKnownLocation().getLongitude();
        }

        // The bounds are taken from the starting position before any marker is drawn, and
        // updatePage hides the popup for page 0.
        setMarkerBounds();
        updatePage();

        // When a saved state exists, onRestoreInstanceState runs after onStart and replaces these
        // defaults.
        hasMapMarkers = false;
        hasSalesAreas = false;
    }

    @Override
    protected void onStart() {
        Log.d("MapActivitySST", "onStart called");
        super.onStart();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Rebuilds what onSaveInstanceState wrote; the keys here must match the ones written
        // there.
        Log.d("MapActivitySST", "onRestoreInstanceState called");
        super.onRestoreInstanceState(savedInstanceState);

        // Any restore marks the activity as rotated, so onMapReady takes the saved-camera path
        // instead of centering on the user.
        if (savedInstanceState != null) {
            pageCounter = savedInstanceState.getInt("page");

            hasSalesAreas = savedInstanceState.getBoolean("hasSalesAreas");
            hasMapMarkers = savedInstanceState.getBoolean("hasMapMarkers");

            // init rotation
            wasRotated = true;

            // Labels are set here to match the restored flags.
            following = savedInstanceState.getBoolean("follow");
            if (following == true) {
                followMeButton.setText("Unfollow");
            } else {
                followMeButton.setText("Follow");
            }

            showMyLocation = savedInstanceState.getBoolean("showMe");
            if (showMyLocation == true) {
                myLocationButton.setText("Hide Me");
            } else {
                myLocationButton.setText("Show Me");
            }


            // getFloat returns 0 for a key that was never written, which happens when the map was
            // not ready at save time.
            mapTilt = savedInstanceState.getFloat("mapTilt");
            mapBearing = savedInstanceState.getFloat("mapBearing");
            mapZoom = savedInstanceState.getFloat("mapZoom");

            if (pageCounter == 1) mapWindowPopupLayout.setVisibility(View.VISIBLE);

            // Read unconditionally; with no saved camera this is 0,0, and it is used only when
            // following is off.
            preRotateLatLng = new LatLng(savedInstanceState.getDouble("mapCenterLat"), savedInstanceState.getDouble("mapCenterLng"));
            // The open popup's pin, which its Save sends.
            if (savedInstanceState.containsKey("addressLat")) {
                addressLatLng = new LatLng(savedInstanceState.getDouble("addressLat"), savedInstanceState.getDouble("addressLng"));
            }
            streetLine = savedInstanceState.getString("streetLine");
            streetLine2 = savedInstanceState.getString("streetLine2");
            // Restoring isEditingMarker together with markerIndex lets a popup reopened after
            // rotation still replace the tapped marker on Save.
            isEditingMarker = savedInstanceState.getBoolean("isEditingMarker");
            markerIndex = savedInstanceState.getInt("markerIndex");

            // These replace the field lists with the Bundle's lists; a later parse clears and
            // refills these same objects.
            markersLat = savedInstanceState.getStringArrayList("markersLat");
            markersLon = savedInstanceState.getStringArrayList("markersLon");
            markersStatus = savedInstanceState.getStringArrayList("markersStatus");
            markersID = savedInstanceState.getStringArrayList("markersID");

            salesAreaColorArrayList = savedInstanceState.getStringArrayList("salesAreaColors");

            // Areas were saved under the keys "0area", "1area" and so on up to salesAreaCount-1.
            // The list starts empty in the new instance, so appending rebuilds it in order.
            for (int i = 0; i < savedInstanceState.getInt("salesAreaCount"); i++) {
                double[] latLngArray = savedInstanceState.getDoubleArray(i+"area");
                salesAreaLatLngArrayList.add(latLngArray);
            }


        }
    }

    @Override
    protected void onResume() {
        Log.d("MapActivitySST", "onResume called");
        super.onResume();

        // Updates are requested here and removed in onPause, so position changes arrive only while
        // the activity is in the foreground; markers are refetched on each resume when a location
        // permission is held.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Only the GPS provider is requested here; removeUpdates in onPause cleared the
            // requests of both providers for this listener.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_TIME, 0, this);
            new getLocationsFromServer().execute();
        }
    }

    @Override
    protected void onPause() {
        Log.d("MapActivitySST", "onPause called");
        super.onPause();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d("MapActivitySST", "onSaveInstanceState called");
        super.onSaveInstanceState(savedInstanceState);


        // set rotation persistence vars
        savedInstanceState.putInt("page", pageCounter);

        // The camera is read from map, so it is saved only once onMapReady has run.
        if (map != null) {
            savedInstanceState.putDouble("mapCenterLat", map.getCameraPosition().target.latitude);
            savedInstanceState.putDouble("mapCenterLng", map.getCameraPosition().target.longitude);
        }
        savedInstanceState.putBoolean("follow", following);
        savedInstanceState.putBoolean("showMe", showMyLocation);

        if (map != null) {
            savedInstanceState.putFloat("mapBearing", map.getCameraPosition().bearing);
            savedInstanceState.putFloat("mapTilt", map.getCameraPosition().tilt);
            savedInstanceState.putFloat("mapZoom", map.getCameraPosition().zoom);
        }

        // These flags tell onMapReady after recreation whether the lists below can be redrawn
        // without a fetch.
        savedInstanceState.putBoolean("hasSalesAreas", hasSalesAreas);
        savedInstanceState.putBoolean("hasMapMarkers", hasMapMarkers);
        // Written only once a point was tapped; onRestoreInstanceState checks containsKey before
        // reading it back.
        if (addressLatLng != null) {
            savedInstanceState.putDouble("addressLat", addressLatLng.latitude);
            savedInstanceState.putDouble("addressLng", addressLatLng.longitude);
        }
        savedInstanceState.putString("streetLine", streetLine);
        savedInstanceState.putString("streetLine2", streetLine2);
        savedInstanceState.putBoolean("isEditingMarker", isEditingMarker);
        savedInstanceState.putInt("markerIndex", markerIndex);

        savedInstanceState.putStringArrayList("markersLat", markersLat);
        savedInstanceState.putStringArrayList("markersLon", markersLon);
        savedInstanceState.putStringArrayList("markersStatus", markersStatus);
        savedInstanceState.putStringArrayList("markersID", markersID);

        savedInstanceState.putStringArrayList("salesAreaColors", salesAreaColorArrayList);

        // Each polygon's flat coordinate array is stored under its index followed by "area", such
        // as "0area", and the count is stored so the restore knows how many keys to read.
        for (int i = 0; i < salesAreaLatLngArrayList.size(); i++) {
            savedInstanceState.putDoubleArray(i+"area", salesAreaLatLngArrayList.get(i));
        }
        savedInstanceState.putInt("salesAreaCount", salesAreaLatLngArrayList.size());
    }

    @Override
    protected void onStop() {
        Log.d("MapActivitySST", "onStop called");
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        Log.d("MapActivitySST", "onDestroy called");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.d("MapActivitySST", "onBackPressed called");
        // Back starts the dashboard and finishes this activity instead of returning through the
        // back stack.
        Intent i = new Intent(PhoneMapActivity.this, PhoneDashboardActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Method that utilizes the HashMap created in OnCreate, this allows for dynamic access of
     * each button. This is also used along with setBackgroundColor() to render the correct
     * highlights and to show the return later options when that type is selected.
     */
    public void setDetailType(View view) {

        // Tags are compared as strings: the button whose tag matches the clicked view turns gray
        // and its tag becomes the current detail index, and every other button turns white.
        for (int i = 0; i < imageViewMap.size(); i++) {
            if (view.getTag().toString().equals(imageViewMap.get(i).getTag().toString())) {
                tag = Integer.parseInt(imageViewMap.get(i).getTag().toString());
                imageViewMap.get(i).setBackgroundColor(Color.parseColor("#cccccc"));
            } else {
                imageViewMap.get(i).setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }


        // removes a return later layout that was created before, so at most one is shown
        popupMainContainer.removeView(returnLaterLayout);

        // Tag "1" is the return-later type; its date and time controls are added below the popup.
        if (view.getTag().toString().equals("1")) {

            // inflater has to be used to correctly add view to a specific layout. If this is not
            // used it will be added to the actual activity and not the layout
            returnLaterLayout = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.return_later_layout, popupMainContainer, false);

            // addView must come before the lookups below, because findViewById on the activity
            // reaches the inflated views only once they are attached.
            popupMainContainer.addView(returnLaterLayout);

            // find the date picker and time spinner of the inflated layout
            returnDatePicker = (DatePicker) findViewById(R.id.returnLaterDatePicker);
            returnTimeSpinner = (Spinner) findViewById(R.id.returnLaterSpinner);

            // define the array adapter to populate the return times
            ArrayAdapter<CharSequence> timeAdapter = ArrayAdapter.createFromResource(this, R.array.times, android.R.layout.simple_spinner_item);
            timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The spinner items come from R.array.times, and the selected item's text is sent as
            // the event's start_time.
            returnTimeSpinner.setAdapter(timeAdapter);

        }
    }

    /**
     * Layout click handler that behaves like the back key.
     */
    public void backToDash(View view) {
        onBackPressed();
    }

    /**
     * Returns to page 0 and clears the selection; resetDetailType still sees the old tag here,
     * which it needs to remove the return-later layout.
     */
    public void closePopup(View view) {
        pageCounter = 0;
        updatePage();
        resetDetailType();
        hideSoftKeyboard(view);
    }


    // saves the popup according to the selected detail type
    public void popupSaveFunctions(View view) {

        // Street, city, state and zip sit at indexes 0 to 3 because the text keeps the four commas
        // of the geocoded form, which the TextWatcher enforces.
        String[] address = separateAddressFields(addressEditText.getText().toString());

        // Tag 0 hands the address to the lead editor; the others post a location with a fixed
        // status (1 to 4 with an event, 2 to 1, 3 to 5, 4 to 2, 5 to 8, 6 to 7, 7 to 6, 8 to 13),
        // first deleting the edited marker when isEditingMarker is set.
        switch (tag) {

            case 0: // New Lead

                // The lead editor receives the address fields, the tapped coordinates, the details
                // and the action "add".
                Intent i = new Intent(PhoneMapActivity.this, PhoneAddEditLeadActivity.class);
                i.putExtra("street", address[0]);
                i.putExtra("city", address[1]);
                i.putExtra("state", address[2]);
                i.putExtra("zip", address[3]);
                i.putExtra("lat", addressLatLng.latitude);
                i.putExtra("lon", addressLatLng.longitude);
                i.putExtra("details", detailsEditText.getText().toString());
                i.putExtra("action", "add");

                // When a plain location is being replaced, its server id without the "location"
                // prefix goes along as oldMarkerId.
                if (isEditingMarker == true) {
                    i.putExtra("oldMarkerId", markersID.get(markerIndex).replace("location", ""));
                }

                // Details were read into the intent above, before they are cleared here.
                detailsEditText.setText("");
                pageCounter = 0;
                updatePage();
                hideSoftKeyboard(view);
                resetDetailType();
                startActivity(i);

                break;

            case 1: // Return Later -> Status 4

                // Delete, send and fetch are queued in that order on AsyncTask's default serial
                // executor, so the refetch runs after the earlier requests.
                if (isEditingMarker == true) {
                    new DeleteMapMarker().execute();
                }

                // prepareReturnLaterEvent reads detailsEditText and the date and time controls, so
                // it must run before the details are cleared and before resetDetailType removes
                // the return-later layout.
                prepareReturnLaterEvent();
                detailsEditText.setText("");
                pageCounter = 0;
                updatePage();
                resetDetailType();
                hideSoftKeyboard(view);
                new getLocationsFromServer().execute();
                break;

            case 2: // Not Home -> Status 1

                if (isEditingMarker == true) {
                    new DeleteMapMarker().execute();
                }

                // As in the other plain-status cases, the marker data is built from the current
                // fields before they are cleared.
                prepareMapMarkerData(1);
                detailsEditText.setText("");
                pageCounter = 0;
                updatePage();
                resetDetailType();
                hideSoftKeyboard(view);
                new getLocationsFromServer().execute();
                break;

            case 3: // Has Solar -> Status 5

                if (isEditingMarker == true) {
                    new DeleteMapMarker().execute();
                }

                prepareMapMarkerData(5);
                detailsEditText.setText("");
                pageCounter = 0;
                updatePage();
                resetDetailType();
                hideSoftKeyboard(view);
                new getLocationsFromServer().execute();
                break;

            case 4: // Not Interested -> Status 2

                if (isEditingMarker == true) {
                    new DeleteMapMarker().execute();
                }

                prepareMapMarkerData(2);
                detailsEditText.setText("");
                pageCounter = 0;
                updatePage();
                resetDetailType();
                hideSoftKeyboard(view);
                new getLocationsFromServer().execute();
                break;

            case 5: // For Sale -> Status 8

                if (isEditingMarker == true) {
                    new DeleteMapMarker().execute();
                }

                prepareMapMarkerData(8);
                detailsEditText.setText("");
                pageCounter = 0;
                updatePage();
                resetDetailType();
                hideSoftKeyboard(view);
                new getLocationsFromServer().execute();
                break;

            case 6: // Rental -> Status 7

                if (isEditingMarker == true) {
                    new DeleteMapMarker().execute();
                }

                prepareMapMarkerData(7);
                detailsEditText.setText("");
                pageCounter = 0;
                updatePage();
                resetDetailType();
                hideSoftKeyboard(view);
                new getLocationsFromServer().execute();
                break;

            case 7: // Needs Roof Work -> Status 6

                if (isEditingMarker == true) {
                    new DeleteMapMarker().execute();
                }

                prepareMapMarkerData(6);
                detailsEditText.setText("");
                pageCounter = 0;
                updatePage();
                resetDetailType();
                hideSoftKeyboard(view);
                new getLocationsFromServer().execute();
                break;

            case 8: // Other Marker -> Status 13

                if (isEditingMarker == true) {
                    new DeleteMapMarker().execute();
                }

                prepareMapMarkerData(13);
                detailsEditText.setText("");
                pageCounter = 0;
                updatePage();
                resetDetailType();
                hideSoftKeyboard(view);
                new getLocationsFromServer().execute();
                break;
        }
    }

    /**
     * Turning following on also recenters at once instead of waiting for the next update; this
     * needs map to be set.
     */
    public void followMe(View view) {
        following = !following;

        if (following == true) {
            followMeButton.setText("Unfollow");

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));

        } else {
            followMeButton.setText("Follow");

        }
    }

    /**
     * Shows or hides the 'Me' marker without moving the camera.
     */
    public void whereAmI(View view) {
        showMyLocation = !showMyLocation;

        userLocation.setVisible(showMyLocation);

        if (showMyLocation == true) {
            myLocationButton.setText("Hide Me");
        } else {
            myLocationButton.setText("Show Me");
        }
    }

    /**
     * Keeps the current center but sets zoom back to zoomLevel and bearing and tilt to 0, giving a
     * flat north-up view.
     */
    public void resetBearing(View view) {
        CameraPosition current = map.getCameraPosition();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(current.target)
                .zoom(zoomLevel)
                .bearing(0)
                .tilt(0)
                .build()));


    }

    /**
     * Counts ',' characters; the TextWatcher compares the count with 4, the number in the geocoded
     * address text.
     */
    private int commaCount(String toCount){
        int count = 0;
        // convert String to char array
        char[] c = toCount.toCharArray();
        for (int i = 0 ; i < c.length ; i++){
            if (c[i] == ',') count ++;
        }
        return count;
    }

    /**
     * Splits on commas, removes newlines and drops one leading space from each part. For "
     * \nAnytown" the newline goes first, leaving " Anytown", and then the space, leaving
     * "Anytown". Only the first character is tested, so two leading spaces leave one.
     */
    private String[] separateAddressFields (String address) {

        // String.split drops trailing empty parts, so text that ends in a comma yields one fewer
        // field.
        String[] separatedAddress = address.split(",");

        for (int i=0 ; i < separatedAddress.length; i++){
            separatedAddress[i] = separatedAddress[i].replace("\n", "");

            // remove a leading space
            char[] tempLine = separatedAddress[i].toCharArray();
            StringBuilder lineBuild = new StringBuilder();
            for (int j =0 ; j < tempLine.length ; j++ ) {
                // Index 0 is kept unless it is a space; every later character is kept.
                if (tempLine[j] != ' ' && j == 0) {
                    lineBuild.append(tempLine[j]);
                }
                if (j > 0) {
                    lineBuild.append(tempLine[j]);
                }
            }
            separatedAddress[i] = lineBuild.toString();
            Log.i("separatedAddress", separatedAddress[i]);
        }

        return separatedAddress;
    }

    /**
     * Whitens all buttons and removes the return-later layout when tag is 1; tag itself is not
     * reset here.
     */
    private void resetDetailType() {

        for (int i = 0; i < imageViewMap.size(); i++) {
            imageViewMap.get(i).setBackgroundColor(Color.parseColor("#ffffff"));
        }

        if (tag == 1) {
            popupMainContainer.removeView(returnLaterLayout);
        }
    }

    /**
     * Treats null, blank text and the literal "null", which org.json's getString gives for a JSON
     * null, as empty; " null " trims to "null" and counts as empty.
     */
    private boolean isEmptyString(String s) {
        return ((s == null) || (s.trim().equals("null")) || (s.trim().length() <= 0));
    }

    /**
     * The longitude edges use the same padding, so for longitude -75.0 the box runs from
     * -75.833333 to -74.166667.
     */
    private void setMarkerBounds() {
        // The bounds form a box of ±0.833333 degrees around the current position. With latitude
        // 40.0, southernBound is 39.166667 and northernBound is 40.833333. The test in
        // addMarkersToMap accepts a marker between those two values.
        double padding = 0.833333;

        southernBound = (latitude - padding);
        northernBound = (latitude + padding);
        easternBound = (longitude + padding);
        westernBound = (longitude - padding);
    }

    // finds the map control buttons
    private void setUpButtons() {
        myLocationButton = (TextView) findViewById(R.id.myLocationButton);
        followMeButton = (TextView) findViewById(R.id.followMeButton);
    }

    // used to restrict user from adding or deleting commas only allow them to edit the address
    private void setUpEditTexts() {

        // set up address edit text and only allow the user to edit the address not delete or add commas
        addressEditText = (EditText) findViewById(R.id.mapAddressEditText);
        addressEditText.addTextChangedListener(new TextWatcher() {

            // hasRightNumCommas is set by onTextChanged and read by afterTextChanged for the same
            // edit; isEditing marks the restoring setText below, which re-enters this watcher.
            boolean hasRightNumCommas = true;
            boolean isEditing = false;

            @Override
            public void beforeTextChanged
                    (CharSequence charSequence, int start, int before, int count) {
            }

            // determine if user added or deleted a comma. If checkcount (commaCount) is still 4
            // then we're good to take the char sequence and break down fields etc.
            @Override
            public void onTextChanged (CharSequence charSequence, int start, int before, int count) {

                // The count comes from the field's current text; when it is 4, that text becomes
                // the new restore point, so addressText tracks the latest four-comma text.
                if (commaCount(addressEditText.getText().toString()) != 4) {
                    hasRightNumCommas = false;
                } else {
                    hasRightNumCommas = true;
                    addressText = new StringBuilder(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged (Editable editable){

                // addressText is null only until a geocode has filled the field, and then there is
                // nothing to restore.
                if (!hasRightNumCommas && addressText != null) {
                    if (!isEditing) {
                        // The restoring setText calls this watcher again; if the restored text
                        // itself lacks four commas, isEditing stops that nested pass from
                        // restoring again.
                        isEditing = true;
                        Toast.makeText(PhoneMapActivity.this, "Please do not add or delete commas.", Toast.LENGTH_SHORT).show();
                        addressEditText.setText(addressText.toString()); //sets the address to the edittext box
                        isEditing = false;
                    }
                }
            }
        });

        detailsEditText = (EditText) findViewById(R.id.mapDetailsEditText);
    }

    private void setUpLocationManager() {
        // Requests 10-second updates from the GPS and network providers that are enabled at
        // creation, and only when a fine or coarse location permission is held.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
            }

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this);
            }
        }
    }

    private void setUpLayouts() {
        mapWindowPopupLayout = (LinearLayout) findViewById(R.id.mapWindowPopupLayout);
        popupMainContainer = (LinearLayout) findViewById(R.id.popupMainContainer);
        mapContainer = (LinearLayout) findViewById(R.id.mapHolder);

    }


    // all map movements are controlled via the page count int
    private void updatePage() {

        // Page 1 shows the popup and moves mapContainer 5000 pixels down, out of view; page 0 puts
        // it back at y 0. Both pages clear the details field, so typed details must be read before
        // a page change.
        switch (pageCounter) {
            case 0:
                mapWindowPopupLayout.setVisibility(View.INVISIBLE);
                mapContainer.setY(0);
                detailsEditText.setText("");
                break;

            case 1:
                mapWindowPopupLayout.setVisibility(View.VISIBLE);
                mapContainer.setY(5000);
                detailsEditText.setText("");
                break;

        }
    }

    private void hideSoftKeyboard(View view) {
        // Uses the window token of the clicked view, so the keyboard of that window is hidden.
        InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * OnPostExecute util that parses the JSON object, for each location there is a lat / lng coordinate,
     * a status and an id that are parsed and saved to the marker arrays.
     */
    private void parseMarkersFromJSONArray(JSONObject object) {

        try {
            // A null object or one without "locations" leaves the previous lists untouched, so the
            // following addMarkersToMap redraws the old markers.
            if (object != null && object.has("locations")) {
                Log.d("MapActivitySST", "Parsing Markers");

                JSONArray array = object.getJSONArray("locations");
                // All four lists are cleared together before refilling, so their indexes stay
                // aligned.
                markersLat.clear();
                markersLon.clear();
                markersStatus.clear();
                markersID.clear();

                for (int i = 0; i < array.length(); i++) {

                    // Each entry holds a Location object and a Lead object; every value is read
                    // before any add, so a JSONException in one entry stops the loop without
                    // leaving the lists different in length.
                    JSONObject parent = array.getJSONObject(i);
                    JSONObject location = parent.getJSONObject("Location");
                    JSONObject lead = parent.getJSONObject("Lead");

                    String status = location.getString("location_status_id");
                    String lat = location.getString("lat");
                    String lon = location.getString("lon");
                    // The id is either the lead's id or "location" followed by the location's id;
                    // onMarkerClick branches on that prefix and DeleteMapMarker strips it.
                    String id;
                    System.out.println(lead.getString("id"));
                    if (lead.getString("id") != "null") {
                        id = lead.getString("id");
                    } else {
                        id = "location" + location.getString("id");
                    }
                    System.out.println(id);
                    // these marker arrays are used to pick the custom marker icons.
                    markersLat.add(lat);
                    markersLon.add(lon);
                    markersStatus.add(status);
                    markersID.add(id);

                }

            } else {
                Log.d("MapActivitySST", "Server returned no markers");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * After the JSON is parsed and the markers arrays that contain the coordinates are populated
     * this method places each of the markers within the bounds onto the map.
     *
     * The status of each marker selects its custom marker icon
     * that is set up in /drawable/
     */
    private void addMarkersToMap() {

        // Status values outside 1 to 27 match no case and are not drawn. Any exception, such as a
        // non-numeric status, ends the loop and is logged, and the pins already added stay.
        try {

            Log.d("MapActivitySST", "Adding markers to map");
            // Removing the previous pins before redrawing keeps one marker per entry across
            // repeated calls.
            for (Marker pin : pins) pin.remove();
            pins.clear();

            for (int i = 0; i < markersLat.size(); i++) {

                if (!isEmptyString(markersLat.get(i)) && !isEmptyString(markersLon.get(i))) {

                    double lat = Double.parseDouble(markersLat.get(i));
                    double lon = Double.parseDouble(markersLon.get(i));
                    int status = Integer.parseInt(markersStatus.get(i));
                    String id = markersID.get(i);


                    // Keeps only markers inside the box built by setMarkerBounds. The box is taken
                    // from the position known in onCreate and moved by each location update.
                    if (lat > southernBound && lat < northernBound && lon < easternBound && lon > westernBound) {
                        switch (status) {
                            case 1:
                                // The title carries the id string, the key onMarkerClick uses to
                                // find the entry again.
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status1))).setTitle(id);
                                break;
                            case 2:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status2))).setTitle(id);
                                break;
                            case 3:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status3))).setTitle(id);
                                break;
                            case 4:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status4))).setTitle(id);
                                break;
                            case 5:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status5))).setTitle(id);
                                break;
                            case 6:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status6))).setTitle(id);
                                break;
                            case 7:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status7))).setTitle(id);
                                break;
                            case 8:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status8))).setTitle(id);
                                break;
                            case 9:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status9))).setTitle(id);
                                break;
                            case 10:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status10))).setTitle(id);
                                break;
                            case 11:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status11))).setTitle(id);
                                break;
                            case 12:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status12))).setTitle(id);
                                break;
                            case 13:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status13))).setTitle(id);
                                break;
                            case 14:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status14))).setTitle(id);
                                break;
                            case 15:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status15))).setTitle(id);
                                break;
                            case 16:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status16))).setTitle(id);
                                break;
                            case 17:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status17))).setTitle(id);
                                break;
                            case 18:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status18))).setTitle(id);
                                break;
                            case 19:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status19))).setTitle(id);
                                break;
                            case 20:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status20))).setTitle(id);
                                break;
                            case 21:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status21))).setTitle(id);
                                break;
                            case 22:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status22))).setTitle(id);
                                break;
                            case 23:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status23))).setTitle(id);
                                break;
                            case 24:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status24))).setTitle(id);
                                break;
                            case 25:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status25))).setTitle(id);
                                break;
                            case 26:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status26))).setTitle(id);
                                break;
                            case 27:
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status27))).setTitle(id);
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Needs map to be set; every marker drawn goes into pins so the next redraw can remove it.
     */
    private Marker addPin(MarkerOptions options) {
        Marker pin = map.addMarker(options);
        pins.add(pin);
        return pin;
    }

    // builds the marker data and sends it to the server
    private void prepareMapMarkerData(int statusID) {

        // Builds {Location, QuickLead, UserAccountability}: Location and QuickLead describe the
        // tapped point, and UserAccountability records the device position as "lat, lon", so 40.0
        // and -75.0 give "40.0, -75.0".
        JSONObject object = new JSONObject();
        JSONObject location = new JSONObject();
        JSONObject quickLead = new JSONObject();
        JSONObject userAccountability = new JSONObject();
        String lat_lon = latitude + ", " + longitude;

        String[] address = separateAddressFields(addressEditText.getText().toString());

        try {

            // addressLatLng has to be set, which a map tap or a marker click does before the popup
            // can be saved.
            location.put("lat", String.valueOf(addressLatLng.latitude));
            location.put("lon", String.valueOf(addressLatLng.longitude));
            // Empty details, including the text "null", are sent as an empty string.
            if (!isEmptyString(detailsEditText.getText().toString())) {
                location.put("details", detailsEditText.getText().toString());
            } else {
                location.put("details", "");
            }

            location.put("location_status_id", String.valueOf(statusID));
            // The street text comes from the geocoder's lines, not from the edited field; city,
            // state and zip come from the edited field at indexes 1 to 3.
            location.put("address", streetLine + ", " + streetLine2);

            quickLead.put("address", streetLine);
            quickLead.put("address_line_2", "");
            quickLead.put("city", address[1]);
            quickLead.put("state", address[2]);
            quickLead.put("zip", address[3]);

            userAccountability.put("lat_long", lat_lon);


            object.put("Location", location);
            object.put("QuickLead", quickLead);
            object.put("UserAccountability", userAccountability);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON is sent even when a put threw, holding whatever had been added before the
        // exception.
        new SendMapMarker().execute(String.valueOf(object));
    }


    private void prepareReturnLaterEvent() {

        // Same payload as prepareMapMarkerData with status fixed at 4, plus an Event holding the
        // return date and time.
        JSONObject object = new JSONObject();
        JSONObject location = new JSONObject();
        JSONObject quickLead = new JSONObject();
        JSONObject event = new JSONObject();
        JSONObject userAccountability = new JSONObject();

        String lat_lon = latitude + ", " + longitude;
        String[] address = separateAddressFields(addressEditText.getText().toString());
        int status = 4;

        try {


            location.put("lat", String.valueOf(addressLatLng.latitude));
            location.put("lon", String.valueOf(addressLatLng.longitude));
            if (!isEmptyString(detailsEditText.getText().toString())) {
                location.put("details", detailsEditText.getText().toString());
            } else {
                location.put("details", "");
            }
            location.put("location_status_id", String.valueOf(status));
            location.put("address", streetLine + ", " + streetLine2);

            quickLead.put("address", streetLine);
            quickLead.put("address_line_2", "");
            quickLead.put("city", address[1]);
            quickLead.put("state", address[2]);
            quickLead.put("zip", address[3]);

            // DatePicker months are zero-based and the Date(int, int, int) constructor takes a
            // zero-based month and the year minus 1900, so the values pass through and the
            // formatter prints the picked day as yyyy-MM-dd.
            int day = returnDatePicker.getDayOfMonth();
            int month = returnDatePicker.getMonth();
            int year =  returnDatePicker.getYear() - 1900;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("yyyy-MM-dd");
            String date = simpleDateFormat.format(new Date(year, month, day));

            event.put("start_date", date);
            // start_time is the spinner item's text exactly as listed in R.array.times.
            event.put("start_time", returnTimeSpinner.getSelectedItem().toString());

            userAccountability.put("lat_long", lat_lon);


            object.put("Location", location);
            object.put("QuickLead", quickLead);
            object.put("Event", event);
            object.put("UserAccountability", userAccountability);


            Log.d("SalesMapActivitySST", "marker object\n" + object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        new SendMapMarker().execute(String.valueOf(object));
    }


    private void addSalesAreasToMap() {

        // Draws one polygon per color entry, reading the coordinate array at the same index, with
        // the color used for both fill and stroke. With empty lists it draws nothing but still
        // sets hasSalesAreas.
        Log.d("MapActivitySST", "Adding sales areas to map");

        for (int i = 0; i < salesAreaColorArrayList.size(); i++) {
            String color = salesAreaColorArrayList.get(i);
            double[] latLngArray = salesAreaLatLngArrayList.get(i);

            PolygonOptions polyOptions = new PolygonOptions()
                    .fillColor(Color.parseColor(color))
                    .strokeColor(Color.parseColor(color));

            // Coordinates are read in pairs, so an array of length 6 yields three vertices: (a[0],
            // a[1]), (a[2], a[3]) and (a[4], a[5]).
            for (int j = 0; j < latLngArray.length; j += 2) {
                polyOptions.add(new LatLng(latLngArray[j], latLngArray[j+1]));
            }

            Polygon polygon = map.addPolygon(polyOptions);
            // The polygons are kept so onMapClick can test taps against their points.
            mapSalesAreasArrayList.add(polygon);
        }

        hasSalesAreas = true;

    }

    // returns the most accurate last known location of the enabled providers
    private Location getLastKnownLocation() {
        // Location.getAccuracy is a radius in meters, so a 5 m fix beats a 30 m one; providers
        // with no cached fix are skipped, and the result is null when none has one.
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            }
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;

            }
        }
        return bestLocation;
    }



    /**
     * LOCATION LISTENERS, DETERMINE LOCATION CHANGES
     */
    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // The marker box follows the user, so markers show even when no position was known at start.
        setMarkerBounds();
        // userLocation is created in onMapReady. Updates that arrive before the map is ready only
        // keep the position, which onMapReady starts from.
        if (userLocation == null) {
            return;
        }
        // Markers are redrawn on each update because the box moved; the camera then follows only
        // while following is on.
        addMarkersToMap();
        LatLng currentPosition = new LatLng(latitude, longitude);
        userLocation.setPosition(currentPosition);
        if (following == true) map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, zoomLevel));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @SuppressWarnings("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {

        Log.d("MapActivitySST", "Map is ready");

        map = googleMap;
        // clear starts from an empty map; the 'Me' marker, the polygons and the pins are all added
        // again below.
        map.clear();

        // Initial map camera placement if map was rotated
        if (wasRotated == true) {
            // After recreation with following on, nothing moves here; the next location update
            // animates to the user.
            if (following == false) {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(preRotateLatLng)
                        .zoom(mapZoom)
                        .bearing(mapBearing)
                        .tilt(mapTilt)
                        .build()));
            }
        } else {
            // On a fresh start the camera centers on the best known position, or on 0,0 if none
            // was found.
            LatLng initLocation = new LatLng(latitude, longitude);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(initLocation, zoomLevel));
        }

        // map initializations
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // userLocation exists only from this point on. whereAmI dereferences it, so it relies on
        // the map being ready first; onLocationChanged waits for it.
        userLocation = map.addMarker(new MarkerOptions().title("Me").position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.mylocation)));
        userLocation.setVisible(showMyLocation);


        // Restored areas are redrawn from the Bundle data; otherwise they are fetched, and
        // GetAccountSalesAreas draws them when the fetch finishes.
        if (hasSalesAreas == false) {
            Log.d("MapActivitySST", "No sales areas found");
            new GetAccountSalesAreas().execute();
        } else {
            Log.d("MapActivitySST", "Sales areas found");
            addSalesAreasToMap();
        }

        // Same choice for markers: redraw the restored lists or fetch them.
        if (hasMapMarkers == false) {
            Log.d("MapActivitySST", "No map markers found");
            new getLocationsFromServer().execute();
        } else {
            Log.d("MapActivitySST", "Map markers found");
            addMarkersToMap();
        }


        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                // A tap on the map starts a new location, not an edit of the last tapped marker.
                isEditingMarker = false;
                // isGoodClick stays false unless a sales-area polygon contains the tap.
                boolean isGoodClick = false;

                if (salesAreaRequired == true) {
                    for (int i = 0; i < mapSalesAreasArrayList.size(); i++) {
                        // With geodesic false, the polygon edges are treated as rhumb lines. Each
                        // polygon that contains the tap repeats the geocode below, so overlapping
                        // areas open the popup once per match.
                        if (PolyUtil.containsLocation(latLng, mapSalesAreasArrayList.get(i).getPoints(), false)) {
                            isGoodClick = true;
                            addressLatLng = latLng;
                            // if clicked within sales area then...
                            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

                            try {
                                // Reverse-geocodes the tapped point to one result; no result
                                // leaves the popup closed, and an IOException is only logged.
                                List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

                                if (addressList != null && addressList.size() > 0) {

                                    streetLine = addressList.get(0).getAddressLine(0);
                                    streetLine2 = addressList.get(0).getAddressLine(1);
                                    streetLine3 = addressList.get(0).getAddressLine(2);

                                    Log.i("addressTest", String.valueOf(addressList.get(0).getAddressLine(0)));
                                    Log.i("addressTest", String.valueOf(addressList.get(0).getAddressLine(1)));
                                    Log.i("addressTest", String.valueOf(addressList.get(0).getAddressLine(2)));

                                    Log.i("addressTest", String.valueOf(addressList.get(0).getLocality()));
                                    Log.i("addressTest", String.valueOf(addressList.get(0).getAdminArea()));
                                    Log.i("addressTest", String.valueOf(addressList.get(0).getPostalCode()));
                                    Log.i("addressTest", String.valueOf(addressList.get(0).getCountryCode()));
                                    Log.i("addressTest", String.valueOf(addressList.get(0).getCountryName()));
                                    Log.i("addressTest", String.valueOf(addressList.get(0).getFeatureName()));


                                    addressText = new StringBuilder(streetLine  + ", \n" +
                                            addressList.get(0).getLocality() + ", " +
                                            addressList.get(0).getAdminArea() + ", " +
                                            addressList.get(0).getPostalCode() + ", " +
                                            streetLine3);


                                    addressEditText.setText(addressText.toString());

                                    // The popup opens with the New Lead button preselected, so
                                    // Save without another choice uses that button's tag.
                                    setDetailType(newLead);
                                    pageCounter = 1;
                                    updatePage();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Without a required sales area, every tap is accepted and geocoded the same
                    // way.
                    addressLatLng = latLng;


                    Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

                    try {
                        List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

                        if (addressList != null && addressList.size() > 0) {

                            streetLine = addressList.get(0).getAddressLine(0);
                            streetLine2 = addressList.get(0).getAddressLine(1);
                            streetLine3 = addressList.get(0).getAddressLine(2);

                            Log.i("addressTest", String.valueOf(addressList.get(0).getAddressLine(0)));
                            Log.i("addressTest", String.valueOf(addressList.get(0).getAddressLine(1)));
                            Log.i("addressTest", String.valueOf(addressList.get(0).getAddressLine(2)));

                            Log.i("addressTest", String.valueOf(addressList.get(0).getLocality()));
                            Log.i("addressTest", String.valueOf(addressList.get(0).getAdminArea()));
                            Log.i("addressTest", String.valueOf(addressList.get(0).getPostalCode()));
                            Log.i("addressTest", String.valueOf(addressList.get(0).getCountryCode()));
                            Log.i("addressTest", String.valueOf(addressList.get(0).getCountryName()));
                            Log.i("addressTest", String.valueOf(addressList.get(0).getFeatureName()));


                            addressText = new StringBuilder(streetLine  + ", \n" +
                                    addressList.get(0).getLocality() + ", " +
                                    addressList.get(0).getAdminArea() + ", " +
                                    addressList.get(0).getPostalCode() + ", " +
                                    streetLine3);


                            addressEditText.setText(addressText.toString());

                            setDetailType(newLead);
                            pageCounter = 1;
                            updatePage();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The toast appears only when areas are required and no polygon matched; with an
                // empty polygon list, as before GetAccountSalesAreas finishes, every tap gets it.
                if (isGoodClick == false) {
                    if (salesAreaRequired == true) {
                        Toast.makeText(getApplicationContext(), "This location is outside of the sales area.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Info-window clicks do nothing.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
            }
        });

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // The title holds the id set by addMarkersToMap, used to find the entry's index in
                // the parallel lists.
                String id = marker.getTitle();


                markerIndex = markersID.indexOf(id);
                // The user's own marker ("Me") is not in markersID and opens nothing.
                if (markerIndex == -1) return true;
                System.out.println("marker title: " + marker.getTitle());
                System.out.println("marker id: " + id);
                System.out.println("marker index: " + markerIndex);
                addressLatLng = new LatLng(Double.parseDouble(markersLat.get(markerIndex)), Double.parseDouble(markersLon.get(markerIndex)));

                // Status codes that may be edited; 12, 16, 17, 18, 22 and 23 are left out, so
                // those markers only show the permission toast.
                int[] statusAllowEdit = {1,2,3,4,5,6,7,8,9,10,11,13,14,15,19,20,21,24,25,26,27};
                boolean isValidStatus = false;
                for(int l = 0; l < statusAllowEdit.length; l++) {
                    if (statusAllowEdit[l] == Integer.parseInt(markersStatus.get(markerIndex))) {
                        isValidStatus = true;
                        break;
                    }

                }

                // Ids with the "location" prefix are plain locations, and the popup reopens on
                // them with isEditingMarker set so Save replaces them; other ids are leads, opened
                // in the lead editor with the action "edit".
                if (id.contains("location")) {
                    if (isValidStatus == true) {
                        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

                        try {
                            List<Address> addressList = geocoder.getFromLocation(addressLatLng.latitude, addressLatLng.longitude, 1);

                            if (addressList != null && addressList.size() > 0) {

                                streetLine = addressList.get(0).getAddressLine(0);
                                streetLine2 = addressList.get(0).getAddressLine(1);
                                streetLine3 = addressList.get(0).getAddressLine(2);

                                Log.i("addressTest", String.valueOf(addressList.get(0).getAddressLine(0)));
                                Log.i("addressTest", String.valueOf(addressList.get(0).getAddressLine(1)));
                                Log.i("addressTest", String.valueOf(addressList.get(0).getAddressLine(2)));

                                Log.i("addressTest", String.valueOf(addressList.get(0).getLocality()));
                                Log.i("addressTest", String.valueOf(addressList.get(0).getAdminArea()));
                                Log.i("addressTest", String.valueOf(addressList.get(0).getPostalCode()));
                                Log.i("addressTest", String.valueOf(addressList.get(0).getCountryCode()));
                                Log.i("addressTest", String.valueOf(addressList.get(0).getCountryName()));
                                Log.i("addressTest", String.valueOf(addressList.get(0).getFeatureName()));


                                addressText = new StringBuilder(streetLine  + ", \n" +
                                        addressList.get(0).getLocality() + ", " +
                                        addressList.get(0).getAdminArea() + ", " +
                                        addressList.get(0).getPostalCode() + ", " +
                                        streetLine3);


                                addressEditText.setText(addressText.toString());

                                isEditingMarker = true;
                                setDetailType(newLead);
                                pageCounter = 1;
                                updatePage();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(PhoneMapActivity.this, "You do not have permission to edit this marker.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (isValidStatus == true) {
                        Intent e = new Intent(PhoneMapActivity.this, PhoneAddEditLeadActivity.class);
                        e.putExtra("lead_id", String.valueOf(id));
                        e.putExtra("action", "edit");

                        startActivity(e);
                    } else {
                        Toast.makeText(PhoneMapActivity.this, "You do not have permission to edit this marker.", Toast.LENGTH_SHORT).show();
                    }
                }

                // Returning true consumes the click, so the map neither shows an info window nor
                // moves the camera.
                return true;
            }
        });
    }

    /**
     * Fetches the account's sales areas with a GET and, on the main thread, turns them into colors
     * and flat coordinate arrays before drawing them.
     */
    private class GetAccountSalesAreas extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            Log.d("MapActivitySST", "Getting sales areas");

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;

            try {
                // account_id, user_id and api_token default to 0, 0 and an empty string when they
                // are missing from the preferences.
                URL url = new URL("https://api.canvass-app.example/sales_areas/index/" + prefs.getInt("account_id", 0));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod("GET");

                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                // getInputStream throws an IOException for HTTP error statuses, which ends in a
                // null result.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();

                if (inputStream == null)
                    return null;

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0)
                    return null;

                JsonResponse = buffer.toString();
                Log.i("JSON Response", JsonResponse);

            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.e("JSON Response", "Error closing stream", e);
                    }
                }
            }

            // Returns the body with a newline after each line, or null on failure or an empty
            // body.
            return JsonResponse;
        }

        @Override
        protected void onPostExecute(String s) {

            try {
                // A null response is parsed as the text "null", which the JSONObject constructor
                // rejects with a JSONException that the catch below handles.
                JSONObject response = new JSONObject(String.valueOf(s));

                // A response without sales_area changes nothing, and the earlier lists are drawn
                // again below.
                if (response.has("sales_area")) {

                    JSONArray salesAreaArray = response.getJSONArray("sales_area");

                    if (salesAreaArray.length() == 0) {

                        // An empty array turns the sales-area check off for this activity
                        // instance.
                        salesAreaRequired = false;

                    } else {

                        salesAreaColorArrayList.clear();
                        salesAreaLatLngArrayList.clear();

                        for (int i = 0; i < salesAreaArray.length(); i++) {
                            JSONObject salesAreaParent = salesAreaArray.getJSONObject(i);
                            JSONObject salesAreaChild = salesAreaParent.getJSONObject("SalesArea");

                            String areaJson = salesAreaChild.getString("json");
                            // The json field is a comma-terminated list of objects: its last
                            // character is cut and brackets are added, so
                            // {"lat":"1","lng":"2"},{"lat":"3","lng":"4"}, becomes a two-element
                            // array.
                            String trimmedAreaJson = areaJson.substring(0, areaJson.length()-1);
                            String areaTempString = "[" + trimmedAreaJson + "]";
                            JSONArray areaTempArray = new JSONArray(areaTempString);

                            if (!isEmptyString(salesAreaChild.getString("color"))) {
                                String colorTemp = salesAreaChild.getString("color");
                                // Inserts the alpha byte 4B after '#', so "#336699" becomes
                                // "#4B336699" in the #AARRGGBB form that Color.parseColor reads;
                                // only the six characters after '#' are kept.
                                String color = colorTemp.substring(0, 1) + "4B" + colorTemp.substring(1, 7);
                                salesAreaColorArrayList.add(color);

                            } else {
                                salesAreaColorArrayList.add("#4Bff1f1f");
                            }

                            // Two slots per vertex: vertex j fills indexes 2j and 2j+1.
                            double[] latLngArray = new double[areaTempArray.length()*2];

                            for (int j = 0; j < areaTempArray.length(); j++) {
                                JSONObject tempObject = areaTempArray.getJSONObject(j);

                                latLngArray[j*2] = Double.parseDouble(tempObject.getString("lat"));
                                latLngArray[j*2 + 1] = Double.parseDouble(tempObject.getString("lng"));

                            }
                            salesAreaLatLngArrayList.add(latLngArray);
                        }
                    }
                } else {
                    Log.d("MapActivitySST", "Server returned no sales areas");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even after a failed request, drawing whatever the lists hold.
            addSalesAreasToMap();
        }
    }


    // Calls API to save a map marker, with an event when one is given.
    private class SendMapMarker extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // params[0] is the JSON text built by prepareMapMarkerData or prepareReturnLaterEvent.
            String JsonDATA = params[0];
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;
            Writer writer;

            try {
                // The user and account ids go in the path, and the user id also goes with the
                // token in the headers.
                URL url = new URL("https://api.canvass-app.example/locations/set_markers/" + prefs.getInt("user_id", 0) + "/" + prefs.getInt("account_id", 0));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");

                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                // Writing the body before reading the response sends the POST, and closing the
                // writer flushes it first.
                writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(JsonDATA);
                writer.close();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();

                if (inputStream == null) {
                    return null;
                } else {
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;


                    while ((line = reader.readLine()) != null) {
                        buffer.append(line).append("\n");
                    }

                    if (buffer.length() == 0) {
                        return null;
                    } else {
                        JsonResponse = buffer.toString();
                        Log.i("JSON Response", JsonResponse);

                    }
                }

            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.e("JSON Response", "Error closing stream", e);
                    }
                }
            }

            return JsonResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            new getLocationsFromServer();
        }
    }

    private class DeleteMapMarker extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;

            try {
                // Reads markersID at markerIndex when the task runs in the background, so it
                // relies on markerIndex still pointing at the tapped marker; the "location" prefix
                // is stripped to leave the server id.
                URL url = new URL("https://api.canvass-app.example/locations/delete/" + markersID.get(markerIndex).replace("location", ""));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod("DELETE");

                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();

                if (inputStream == null)
                    return null;

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0)
                    return null;

                JsonResponse = buffer.toString();
                Log.i("JSON Response", JsonResponse);

            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.e("JSON Response", "Error closing stream", e);
                    }
                }
            }

            return JsonResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // A null response (failed request) throws a JSONException, handled by the catch.
                JSONObject jsonObject = new JSONObject(String.valueOf(s));
                JSONObject message = jsonObject.getJSONObject("message");
                String text = message.getString("text");
                // Success is recognised only by this exact message text, and any other text shows
                // a failure toast. isEditingMarker is cleared in both cases but stays set when the
                // body cannot be parsed.
                if (!text.equals("The location has been deleted.")) {
                    Toast.makeText(PhoneMapActivity.this, "Marker could not be edited at this time. Please try again later.", Toast.LENGTH_SHORT).show();
                }
                isEditingMarker = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches every location of the account with a GET; it runs from onResume, onMapReady and
     * after each status save.
     */
    private class getLocationsFromServer extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

            // Lines are joined without separators and parsed in the background, and any IO or JSON
            // failure returns null.
            Log.d("MapActivitySST", "Getting markers");

            HttpURLConnection urlConnection = null;
            BufferedReader reader;
            JSONObject jsonResponse = null;

            try {
                URL url = new URL("https://api.canvass-app.example/locations/index/" + prefs.getInt("account_id", 0));

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder buffer = new StringBuilder();

                if (inputStream == null)
                    return null;

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                if (buffer.length() == 0)
                    return null;

                // converts the response string to a JSON object
                jsonResponse = new JSONObject(buffer.toString());
                System.out.println(jsonResponse.toString());

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                // disconnect also closes the stream the reader reads from
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return jsonResponse;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // parse the markers and place them on the map
            parseMarkersFromJSONArray(jsonObject);
            // parseMarkersFromJSONArray accepts null and keeps the old lists, so this redraws
            // either the new or the previous markers.
            addMarkersToMap();

            // Set even after a failed fetch, so a later recreation redraws the saved lists instead
            // of fetching in onMapReady.
            hasMapMarkers = true;
        }
    }





}
