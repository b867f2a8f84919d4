/*
 * Runs a lead-tracking map. It shows the device's position on a hybrid Google map, draws the
 * account's sales areas as polygons, and draws location pins whose icon follows a numeric status;
 * it also lists the user's leads with a search filter. Tapping inside a sales area
 * reverse-geocodes the point and opens a popup where a status is chosen. Saving posts a marker
 * (or, for tag 0, creates a location and opens the lead editor) and then fetches the pins again.
 * Pins live in four parallel string lists indexed together, areas in two parallel lists of colors
 * and flat coordinates, and leads in parallel model and row lists cached in Realm. AsyncTask
 * subclasses do the network work, and their onPostExecute methods update this shared state on the
 * main thread; pins and polygons can only be drawn once onMapReady has set map.
 */
package com.tordania.solarsalestracker;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.tordania.solarsalestracker.Adapters.GooglePlacesAutocompleteAdapter;
import com.tordania.solarsalestracker.Adapters.LeadListAdapter;
import com.tordania.solarsalestracker.Models.CustomerModel;
import com.tordania.solarsalestracker.Models.LeadDocument;
import com.tordania.solarsalestracker.Models.LeadListViewModel;
import com.tordania.solarsalestracker.Models.LeadModel;

import io.realm.Realm;
import io.realm.RealmList;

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
import java.net.URLEncoder;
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
 * Acts as its own LocationListener and OnMapReadyCallback: location updates move the Me marker and
 * the pin window, and onMapReady installs the map and its tap handlers. UI callbacks and
 * onPostExecute methods all run on the main thread, so the shared fields need no locking there;
 * the doInBackground bodies only read prefs, markersID and markerIndex.
 */
public class SalesMapActivity extends FragmentActivity implements LocationListener, OnMapReadyCallback {

    /**
     * Null until onMapReady runs. followMe, resetBearing, addPin and the address search result all
     * call methods on it, so they depend on the map having loaded first.
     */
    private GoogleMap map;
    /**
     * Position of the pin the popup describes. A map tap sets it to the tapped point, and a tap on
     * a location pin sets it to that pin's stored coordinates. Every save path sends it as lat and
     * lon, so the popup must not be saved before one of these has set it.
     */
    private LatLng addressLatLng;
    /**
     * Camera state read back by onRestoreInstanceState; onMapReady applies target, zoom, bearing
     * and tilt together, and only after a recreation with following off.
     */
    private LatLng preRotateLatLng;
    private float mapZoom;
    private float mapBearing;
    private float mapTilt;
    /**
     * Last known device position in degrees, 0 and 0 until a cached fix or an update arrives. It
     * centers the camera, places the Me marker, sets the pin window and is sent as lat_long with
     * each marker payload.
     */
    private double latitude, longitude;
    /**
     * Edges of the window outside which pins are not drawn; setMarkerBounds recomputes all four
     * from latitude and longitude whenever the position changes.
     */
    private double southernBound, northernBound, easternBound, westernBound;
    /**
     * The from intent extra, read once in onCreate; onBackPressed picks its destination from it.
     */
    private String from;
    /**
     * Last address text seen with exactly four commas. The address watcher puts it back when an
     * edit changes the comma count, and both reverse-geocoding paths rebuild it in that four-comma
     * shape before setting the field.
     */
    private StringBuilder addressText;
    /**
     * Default Realm instance opened in onCreate; GetLeads replaces all cached leads in it on every
     * load.
     */
    Realm realm;


    private SharedPreferences prefs;
    /**
     * Minimum time in milliseconds and minimum distance in metres between location updates, passed
     * to every requestLocationUpdates call.
     */
    private final int LOCATION_UPDATE_TIME = 15000;
    private final int LOCATION_UPDATE_DISTANCE = 10;
    private LocationManager locationManager;

    private TextView tvActivityTitle;

    private TextView myLocationButton;
    private TextView followMeButton;
    private TextView resetBearingButton;

    private LinearLayout mapWindowPopupLayout;
    private LinearLayout popupMainContainer;
    private LinearLayout mapContainer;

    private ListView LeadListView;

    /**
     * Built anew by GetLeads on each load and set on the list view; it stays null until the first
     * load finishes, which the search watcher checks before filtering.
     */
    private LeadListAdapter leadListAdapter;
    /**
     * leadArray and leadListArray are parallel: GetLeads adds a model and its row together, so
     * index i in one matches index i in the other. The list click and the search filter both
     * depend on that pairing.
     */
    private ArrayList<LeadModel> leadArray;
    private ArrayList<LeadListViewModel> leadListArray;
    /**
     * Search results, kept parallel the same way: the watcher adds a row to filteredleadList and
     * its model to filteredleads in the same step.
     */
    private ArrayList<LeadListViewModel> filteredleadList;
    private RealmList<LeadModel> filteredleads;

    /**
     * Lead id to the closer value from the response's Closers array, rebuilt on each lead load.
     */
    private HashMap<String, String> closerNameMap;

    /**
     * The Me marker created in onMapReady; showMyLocation decides its visibility and each location
     * update moves it.
     */
    private Marker userLocation;
    /**
     * Orange marker for the last address search, titled Search. A new search or a map tap removes
     * it before anything else happens.
     */
    private Marker searchMarker;
    /**
     * Every status pin currently on the map, kept so addMarkersToMap can remove them all before
     * drawing again.
     */
    private ArrayList<Marker> pins = new ArrayList<Marker>();
    AutoCompleteTextView autoCompView;

    /**
     * Keys 0 to 8 map to the nine status images. setDetailType and resetDetailType walk the keys
     * from 0 up to size minus 1, so the keys must stay contiguous from 0.
     */
    private Map<Integer, ImageView> imageViewMap = new HashMap<Integer, ImageView>();
    private ImageView newLead, returnLater, notHome, hasSolar, notInterested, forSale, rental, needsRoof, other;
    private EditText leadSearchEditText;
    private EditText detailsEditText;
    private EditText addressEditText;

    private LinearLayout returnLaterLayout;
    private DatePicker returnDatePicker;
    private Spinner returnTimeSpinner;

    /**
     * Selected status choice, parsed from the chosen image's tag. popupSaveFunctions switches on
     * it, and resetDetailType checks it before removing the return-later form.
     */
    private int tag = 0;
    /**
     * Popup state for updatePage: 0 hides the popup and 1 shows it. It is saved and restored with
     * the instance so an open popup survives recreation.
     */
    private int pageCounter = 0;
    /**
     * Zoom used whenever the camera is moved to a point and when the bearing is reset.
     */
    private int zoomLevel = 18;
    private boolean showMyLocation = false;
    /**
     * When true, each location update animates the camera to the new position; onMapReady also
     * leaves the camera alone after a recreation in that case.
     */
    private boolean following = true;
    /**
     * Set only by onRestoreInstanceState, so onMapReady can tell a recreated activity from a fresh
     * start.
     */
    private boolean wasRotated;
    /**
     * hasMapMarkers and hasSalesAreas tell onMapReady whether to draw from the lists already held
     * or to fetch from the server.
     */
    private boolean hasMapMarkers;
    private boolean hasSalesAreas;
    /**
     * Taps outside every sales area are refused while this is true; it turns false only when the
     * server returns an empty sales area array.
     */
    private boolean salesAreaRequired = true;

    /**
     * Four parallel lists, one entry per server location: index i of each holds that location's
     * latitude, longitude, status number and id, all as text. The id is the lead id, or location
     * followed by the location id when there is no lead. Pin titles carry the id, so a tapped pin
     * finds its row with indexOf.
     */
    private ArrayList<String> markersLat = new ArrayList<String>();
    private ArrayList<String> markersLon = new ArrayList<String>();
    private ArrayList<String> markersStatus = new ArrayList<String>();
    private ArrayList<String> markersID = new ArrayList<String>();
    /**
     * Polygons currently drawn, which showAddPinPopup tests to decide whether a tap lies inside a
     * sales area.
     */
    private ArrayList<Polygon> mapSalesAreasArrayList = new ArrayList<Polygon>();
    /**
     * Parallel per area: an #AARRGGBB color string and a flat array of latitude, longitude pairs.
     * Both are saved with the instance, so the areas can be redrawn after recreation without a
     * fetch.
     */
    private ArrayList<String> salesAreaColorArrayList = new ArrayList<String>();
    private ArrayList<double[]> salesAreaLatLngArrayList = new ArrayList<double[]>();

    private ProgressDialog progressDialog;
    private ProgressBar loadLeadProgressBar;

    /**
     * True while the popup edits an existing location pin. Each save then deletes that location
     * first, and GetLocationID passes its id to the editor as oldMarkerId.
     */
    private boolean isEditingMarker = false;
    private boolean wasFiltered = false;
    /**
     * First, second and third address lines from the last reverse geocode; the first two are
     * joined into the address sent with every marker.
     */
    private String streetLine, streetLine2, streetLine3;

    private RealmList<LeadDocument> leadDocuments;
    /**
     * Row in the marker lists of the last tapped location pin, read later by DeleteMapMarker and
     * GetLocationID.
     */
    private int markerIndex = 0;

    /**
     * Sets up views and services in an order the later calls need. setUpLayouts must run before
     * setDetailType, which removes and adds views in popupMainContainer. setUpEditTexts must run
     * before updatePage, which clears detailsEditText. Network fetches are left to onResume and
     * onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("MapActivitySST", "onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        realm = Realm.getDefaultInstance();


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // setRetainInstance keeps the map fragment across a configuration change. getMapAsync
        // calls onMapReady later on the main thread, and only after that is map usable.
        mapFragment.setRetainInstance(true);
        mapFragment.getMapAsync(this);

        // Registers this activity for GPS and network updates, if location permission has been
        // granted.
        setUpLocationManager();

        setUpEditTexts();
        setUpLayouts();
        setUpButtons();

        tvActivityTitle = (TextView) findViewById(R.id.tvActivityTitle);
        tvActivityTitle.setText(R.string.title_activity_map);

        newLead = (ImageView) findViewById(R.id.newLeadImageView);
        returnLater = (ImageView) findViewById(R.id.comeBackImageView);
        notHome = (ImageView) findViewById(R.id.notHomeImageView);
        hasSolar = (ImageView) findViewById(R.id.hasSolarImageView);
        notInterested = (ImageView) findViewById(R.id.notIntImageView);
        forSale = (ImageView) findViewById(R.id.forSaleImageView);
        rental = (ImageView) findViewById(R.id.rentalHouseImageView);
        needsRoof = (ImageView) findViewById(R.id.needsRoofImageView);
        other = (ImageView) findViewById(R.id.otherImageView);

        imageViewMap.put(0, newLead);
        imageViewMap.put(1, returnLater);
        imageViewMap.put(2, notHome);
        imageViewMap.put(3, hasSolar);
        imageViewMap.put(4, notInterested);
        imageViewMap.put(5, forSale);
        imageViewMap.put(6, rental);
        imageViewMap.put(7, needsRoof);
        imageViewMap.put(8, other);

        // Seeds the position from the most accurate cached fix of the enabled providers. With no
        // cached fix, latitude and longitude stay 0 until the first update arrives.
        if (getLastKnownLocation() != null) {
            latitude = getLastKnownLocation().getLatitude();
            longitude = getLastKnownLocation().getLongitude();
        }

        // The marker window is set here from the first known position, and each location update
        // moves it.
        setMarkerBounds();

        // Selects tag 0 and highlights its image, so a save without any choice takes the tag 0
        // path. updatePage then hides the popup because pageCounter starts at 0.
        setDetailType(newLead);
        updatePage();

        // onRestoreInstanceState runs after onCreate, so after a recreation it sets these flags
        // again from the bundle.
        hasMapMarkers = false;
        hasSalesAreas = false;

        // Read once here; onBackPressed decides where back leads from this value.
        Intent i = getIntent();
        if (i != null) {
            from = i.getStringExtra("from");
        }
    }

    @Override
    protected void onStart() {
        Log.d("MapActivitySST", "onStart called");
        super.onStart();

    }

    /**
     * Reads back the keys onSaveInstanceState wrote. It runs after onCreate, so the buttons
     * already exist and their labels can be set here. It sets wasRotated, so onMapReady reuses the
     * saved camera and draws from the restored lists.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d("MapActivitySST", "onRestoreInstanceState called");
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            pageCounter = savedInstanceState.getInt("page");
            hasSalesAreas = savedInstanceState.getBoolean("hasSalesAreas");
            hasMapMarkers = savedInstanceState.getBoolean("hasMapMarkers");
            wasRotated = true;
            following = savedInstanceState.getBoolean("follow");
            if (following) {
                followMeButton.setText("Unfollow");
            } else {
                followMeButton.setText("Follow");
            }
            showMyLocation = savedInstanceState.getBoolean("showMe");
            if (showMyLocation) {
                myLocationButton.setText("Hide Me");
            } else {
                myLocationButton.setText("Show Me");
            }
            mapTilt = savedInstanceState.getFloat("mapTilt");
            mapBearing = savedInstanceState.getFloat("mapBearing");
            mapZoom = savedInstanceState.getFloat("mapZoom");
            // onCreate already hid the popup, so only page 1 needs its visibility changed here.
            if (pageCounter == 1) {
                mapWindowPopupLayout.setVisibility(View.VISIBLE);
            }

            // If the map was not ready when the state was saved, the center keys are absent and
            // Bundle returns 0 for both coordinates.
            preRotateLatLng = new LatLng(savedInstanceState.getDouble("mapCenterLat"), savedInstanceState.getDouble("mapCenterLng"));
            // The open popup's pin, which its Save sends.
            if (savedInstanceState.containsKey("addressLat")) {
                addressLatLng = new LatLng(savedInstanceState.getDouble("addressLat"), savedInstanceState.getDouble("addressLng"));
            }
            streetLine = savedInstanceState.getString("streetLine");
            streetLine2 = savedInstanceState.getString("streetLine2");
            isEditingMarker = savedInstanceState.getBoolean("isEditingMarker");
            markerIndex = savedInstanceState.getInt("markerIndex");

            // The marker lists are replaced by the saved ones, so onMapReady can draw pins before
            // any new fetch finishes.
            markersLat = savedInstanceState.getStringArrayList("markersLat");
            markersLon = savedInstanceState.getStringArrayList("markersLon");
            markersStatus = savedInstanceState.getStringArrayList("markersStatus");
            markersID = savedInstanceState.getStringArrayList("markersID");

            salesAreaColorArrayList = savedInstanceState.getStringArrayList("salesAreaColors");


            // Areas are stored under keys 0area, 1area and so on, with their number under
            // salesAreaCount. Two saved areas are read from 0area and 1area and appended in that
            // order, which keeps them parallel with the restored colors.
            for (int i = 0; i < savedInstanceState.getInt("salesAreaCount"); i++) {
                String tagName = i + "area";
                double[] latLngArray = savedInstanceState.getDoubleArray(tagName);
                salesAreaLatLngArrayList.add(latLngArray);
            }

        }
    }

    /**
     * Starts GPS updates again, since onPause removed them. It also fetches pins and leads on each
     * resume, so both are refreshed after returning from the lead editor. Without location
     * permission nothing is requested or fetched.
     */
    @Override
    protected void onResume() {
        Log.d("MapActivitySST", "onResume called");
        super.onResume();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Only the GPS provider is registered here; the network provider is registered only by
            // setUpLocationManager in onCreate.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_TIME, LOCATION_UPDATE_DISTANCE, this);
            new getLocationsFromServer().execute();

            new GetLeads().execute();
        }
    }

    /**
     * removeUpdates unregisters this listener from every provider it was registered with, so no
     * location updates arrive while the activity is paused.
     */
    @Override
    protected void onPause() {
        Log.d("MapActivitySST", "onPause called");
        super.onPause();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Writes everything onRestoreInstanceState reads back, including the marker and sales area
     * lists, so a recreated activity can redraw without waiting for the server.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d("MapActivitySST", "onSaveInstanceState called");
        super.onSaveInstanceState(savedInstanceState);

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
        savedInstanceState.putBoolean("hasSalesAreas", hasSalesAreas);
        savedInstanceState.putBoolean("hasMapMarkers", hasMapMarkers);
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

        // Each area's coordinates go under their own key, the index followed by area. The count is
        // stored so the restore loop knows how many keys to read.
        for (int i = 0; i < salesAreaLatLngArrayList.size(); i++) {
            String tagName = i + "area";
            double[] latLngArray = salesAreaLatLngArrayList.get(i);
            savedInstanceState.putDoubleArray(tagName, latLngArray);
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

    /**
     * Back leads to a screen chosen by the from extra: the dashboard matching the user_position
     * preference, the lead management screen, or a logout confirmation. super is never called, so
     * for any other from value, or none, back does nothing.
     */
    @Override
    public void onBackPressed() {
        Log.d("MapActivitySST", "onBackPressed called");
        if (from != null && from.equals("dash")) {
            // A missing preference reads as app_setter, and an unknown value also opens the app
            // setter dashboard.
            switch (prefs.getString("user_position", "app_setter")) {
                case "app_setter": {
                    Intent i = new Intent(this, AppSetDashActivity.class);
                    startActivity(i);
                    finish();
                    break;
                }
                case "closer": {
                    Intent j = new Intent(this, CloserDashActivity.class);
                    startActivity(j);
                    finish();
                    break;
                }
                default: {
                    Intent k = new Intent(this, AppSetDashActivity.class);
                    startActivity(k);
                    finish();
                    break;
                }
            }

            finish();
        } else if (from != null && from.equals("contacts")) {
            Intent i = new Intent(this, LeadMGMTActivity.class);
            startActivity(i);
            finish();
        } else if (from != null && from.equals("login")) {
            Utils.showAlertDialog(this, "Log Out", getString(R.string.logout_text), "Yes", "No");
        }

    }

    /**
     * Highlights the image whose tag matches the tapped view and copies that tag, as an integer,
     * into tag; all other images turn white. The return-later form is then removed and added back
     * only when the chosen tag is 1. Tags must be integer text, or parseInt throws.
     */
    public void setDetailType(View view) {

        // For example, a tap on the image tagged 4 leaves tag at 4, that image grey and the other
        // eight white.
        for (int i = 0; i < imageViewMap.size(); i++) {
            if (view.getTag().toString().equals(imageViewMap.get(i).getTag().toString())) {
                tag = Integer.parseInt(imageViewMap.get(i).getTag().toString());
                imageViewMap.get(i).setBackgroundColor(Color.parseColor("#cccccc"));
            } else {
                imageViewMap.get(i).setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }

        popupMainContainer.removeView(returnLaterLayout);
        if (view.getTag().toString().equals("1")) {
            // The return-later form is inflated afresh each time tag "1" is chosen, in place of
            // any earlier one. The picker and spinner are looked up after addView so findViewById
            // can reach them.
            returnLaterLayout = (LinearLayout) (LayoutInflater.from(this).inflate(R.layout.return_later_layout, popupMainContainer, false));
            popupMainContainer.addView(returnLaterLayout);

            returnDatePicker = (DatePicker) findViewById(R.id.returnLaterDatePicker);

            returnTimeSpinner = (Spinner) findViewById(R.id.returnLaterSpinner);
            ArrayAdapter<CharSequence> timeAdapter = ArrayAdapter.createFromResource(this, R.array.times, android.R.layout.simple_spinner_item);
            timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            returnTimeSpinner.setAdapter(timeAdapter);
        }

    }

    public void backToDash(View view) {
        onBackPressed();
    }

    /**
     * Closes the popup without saving. It clears editing mode, hides the popup, unhighlights the
     * images and hides the keyboard. tag keeps its value, so resetDetailType can still find and
     * remove the return-later form.
     */
    public void closePopup(View view) {
        isEditingMarker = false;
        pageCounter = 0;
        updatePage();
        resetDetailType();
        hideSoftKeyboard(view);
    }

    /**
     * Saves the popup according to tag. Tag 0 posts a new location through prepareNewLeadEvent,
     * and its popup stays open until GetLocationID succeeds. Tag 1 posts a return-later event with
     * status 4. Tags 2 to 8 post a marker with a status number: 2 sends 1, 3 sends 5, 4 sends 2, 5
     * sends 8, 6 sends 7, 7 sends 6 and 8 sends 13. Those paths then clear and close the popup and
     * fetch the pins again.
     */
    public void popupSaveFunctions(View view) {
        switch (tag) {
            case 0: { //New Lead
                prepareNewLeadEvent();
                break;
            }
            case 1: {//Call Back Later
                // When editing a location pin, its deletion is started before the new marker.
                // AsyncTask.execute runs tasks one at a time in the order they were started, so
                // the delete request completes before the send, and the fetch below runs after
                // both.
                if (isEditingMarker) {
                    new DeleteMapMarker().execute();
                }
                // The payload is built first, while detailsEditText still holds the user's text;
                // updatePage below clears it.
                prepareReturnLaterEvent();
                detailsEditText.setText("");
                pageCounter = 0;
                updatePage();
                resetDetailType();
                hideSoftKeyboard(view);

                new getLocationsFromServer().execute();
                break;
            }
            case 2: { //Not Home
                if (isEditingMarker) {
                    new DeleteMapMarker().execute();
                }
                prepareMapMarkerData(1);
                detailsEditText.setText("");
                pageCounter = 0;
                updatePage();
                resetDetailType();
                hideSoftKeyboard(view);

                new getLocationsFromServer().execute();
                break;
            }
            case 3: { //Has Solar
                if (isEditingMarker) {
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
            }
            case 4: { //Not Interested
                if (isEditingMarker) {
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
            }
            case 5: { //For Sale
                if (isEditingMarker) {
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
            }
            case 6: { //Rental
                if (isEditingMarker) {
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
            }
            case 7: { //Needs Roof
                if (isEditingMarker) {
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
            }
            case 8: { //Other
                if (isEditingMarker) {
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
    }

    /**
     * Toggles camera following. Turning it on moves the camera straight to the last known position
     * at zoom 18, rather than waiting for the next update; map must already be set.
     */
    public void followMe(View view) {
        following = !following;
        if (following) {
            followMeButton.setText("Unfollow");
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
        } else {
            followMeButton.setText("Follow");

        }
    }

    /**
     * Toggles the Me marker. userLocation is created in onMapReady, so this needs the map to have
     * loaded.
     */
    public void whereAmI(View view) {

        showMyLocation = !showMyLocation;
        userLocation.setVisible(showMyLocation);
        if (showMyLocation) {
            myLocationButton.setText("Hide Me");
        } else {
            myLocationButton.setText("Show Me");
        }
    }

    /**
     * Keeps the current camera target but sets zoom to 18 and bearing and tilt to 0.
     */
    public void resetBearing(View view) {
        CameraPosition current = map.getCameraPosition();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(current.target).zoom(zoomLevel).bearing(0).tilt(0).build()));
    }

    /**
     * Counts comma characters. The address watcher requires exactly four, the number the geocoding
     * paths write; for example the text A, \nB, C, D, E gives 4.
     */
    private int commaCount(String toCount) {

        int count = 0;

        for (char c : toCount.toCharArray()) {
            if (c == ',') count++;
        }

        return count;
    }

    /**
     * Splits the address text at commas, removes newlines and drops one leading space from each
     * part. For example, A, \nB, C, D, E becomes A, B, C, D and E. Callers read index 0 as street,
     * 1 as city, 2 as state and 3 as zip.
     */
    private String[] separateAddressFields(String address) {

        String[] separatedAddress = address.split(",");

        for (int i = 0; i < separatedAddress.length; i++) {

            separatedAddress[i] = separatedAddress[i].replace("\n", "");

            char[] tempLine = separatedAddress[i].toCharArray();

            StringBuilder lineBuild = new StringBuilder();

            for (int j = 0; j < tempLine.length; j++) {

                // Only the first character can be dropped, and only when it is a space, so a part
                // that starts with two spaces keeps one.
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
     * Unhighlights all nine images. The return-later form is removed only when tag is 1, the only
     * case in which setDetailType added it.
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
     * Treats null, blank text and the literal text null, ignoring surrounding spaces, as empty.
     * org.json's getString gives the text null for a JSON null, so such values also count as
     * empty.
     */
    private boolean isEmptyString(String s) {
        if (s == null || s.trim().equals("null") || s.trim().length() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    private void setMarkerBounds() {
        // Markers are drawn only when strictly inside latitude ± 0.833333 and longitude ± 0.833333
        // degrees of the current position. For example, at latitude 40.0 the accepted band is
        // 39.166667 to 40.833333.
        double padding = 0.833333;
        southernBound = latitude - padding;
        northernBound = latitude + padding;
        easternBound = longitude + padding;
        westernBound = longitude - padding;
    }

    /**
     * Wires the three map buttons to whereAmI, followMe and resetBearing, passing each handler its
     * own button.
     */
    private void setUpButtons() {
        myLocationButton = (TextView) findViewById(R.id.myLocationButton);
        followMeButton = (TextView) findViewById(R.id.followMeButton);
        resetBearingButton = (TextView) findViewById(R.id.resetBearingButton);

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                whereAmI(myLocationButton);
            }
        });

        followMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                followMe(followMeButton);
            }
        });

        resetBearingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetBearing(resetBearingButton);
            }
        });
    }

    /**
     * Installs three text handlers: the address field watcher that keeps four commas, the place
     * search box whose chosen suggestion is geocoded and marked, and the lead search box that
     * filters the lead list.
     */
    private void setUpEditTexts() {
        addressEditText = (EditText) findViewById(R.id.mapAddressEditText);
        addressEditText.addTextChangedListener(new TextWatcher() {
            boolean hasRightNumCommas = true;
            boolean isEditing = false;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // The whole field is counted on each change. With exactly four commas the new text
                // becomes the restore point; any other count flags the change so afterTextChanged
                // can undo it. For example, deleting one comma leaves 3 and the field returns to
                // its last four-comma text, and that restore counts 4 again.
                if (commaCount(addressEditText.getText().toString()) != 4) {
                    hasRightNumCommas = false;
                } else {

                    hasRightNumCommas = true;
                    addressText = new StringBuilder(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // isEditing stops the setText below from setting off this watcher again and
                // looping. addressText is null only until a geocode has filled the field, and
                // then there is nothing to restore.
                if (!hasRightNumCommas && !isEditing && addressText != null) {
                    isEditing = true;
                    Toast.makeText(SalesMapActivity.this, "Please do not add or delete commas.", Toast.LENGTH_SHORT).show();
                    addressEditText.setText(addressText.toString());
                    isEditing = false;
                }
            }
        });

        autoCompView = (AutoCompleteTextView)
                findViewById(R.id.autoCompleteTextView);

        autoCompView.setAdapter(new GooglePlacesAutocompleteAdapter(this, R.layout.places_list_item));
        autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                hideSoftKeyboard(autoCompView);

                // The suggestion item is a String. It is geocoded in the background, and the popup
                // is closed before the result arrives.
                String searchAddress = (String) adapterView.getItemAtPosition(i);

                if (searchMarker != null) {
                    searchMarker.remove();
                }

                pageCounter = 0;
                updatePage();
                new GetLocationFromAddress().execute(searchAddress);

            }
        });

        detailsEditText = (EditText) findViewById(R.id.mapDetailsEditText);

        leadSearchEditText = (EditText) findViewById(R.id.leadsSearchEditText);
        leadSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Text restored before the leads have loaded is applied when GetLeads sets it again.
                if (leadListAdapter == null) {
                    return;
                }
                // Builds fresh result lists on each change. A row matches when its toString,
                // lowercased, contains the lowercased search text. x walks leadArray in step with
                // leadListArray, so each matching model lands at the same position as its row. For
                // example, OAK matches a row whose text contains oak. Empty text, or the text
                // null, shows the full list again.
                filteredleads = new RealmList<LeadModel>();
                filteredleadList = new ArrayList<LeadListViewModel>();
                if (!isEmptyString(charSequence.toString())) {
                    int x = 0;
                    for (LeadListViewModel currentlead : leadListArray) {
                        if (currentlead.toString().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            filteredleadList.add(currentlead);
                            filteredleads.add(leadArray.get(x));
                        }
                        x++;
                    }
                    leadListAdapter.updateData(filteredleadList);
                    // wasFiltered tells the list click to read positions from filteredleads
                    // instead of leadArray.
                    wasFiltered = true;
                } else {
                    leadListAdapter.updateData(leadListArray);
                    wasFiltered = false;
                }

                leadListAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Registers for updates from each enabled provider, GPS and network, with the same time and
     * distance limits; without location permission nothing is registered.
     */
    private void setUpLocationManager() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_TIME, LOCATION_UPDATE_DISTANCE, this);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_TIME, LOCATION_UPDATE_DISTANCE, this);
            }
        }
    }

    /**
     * Finds the popup and list views. A list tap opens the lead editor in edit mode for the lead
     * at the tapped position, taken from the filtered models while a search is active.
     */
    private void setUpLayouts() {
        mapWindowPopupLayout = (LinearLayout) findViewById(R.id.mapWindowPopupLayout);
        popupMainContainer = (LinearLayout) findViewById(R.id.popupMainContainer);
        mapContainer = (LinearLayout) findViewById(R.id.mapHolder);

        loadLeadProgressBar = (ProgressBar) findViewById(R.id.loadLeadProgress);

        LeadListView = (ListView) findViewById(R.id.leadListView);
        LeadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent e = new Intent(SalesMapActivity.this, AddEditLeadActivity.class);
                if (wasFiltered) {
                    e.putExtra("lead_id", filteredleads.get(position).getLeadID());
                } else {
                    e.putExtra("lead_id", leadArray.get(position).getLeadID());
                }
                e.putExtra("action", "edit");
                startActivity(e);
            }
        });
    }

    /**
     * Shows the popup for page 1 and hides it for page 0, clearing the details text in both cases;
     * any other value changes nothing. INVISIBLE keeps the popup's space in the layout.
     */
    private void updatePage() {
        switch (pageCounter) {
            case 0: {
                mapWindowPopupLayout.setVisibility(View.INVISIBLE);
                detailsEditText.setText("");
                break;
            }
            case 1: {
                mapWindowPopupLayout.setVisibility(View.VISIBLE);
                detailsEditText.setText("");
                break;
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that holds view.
     */
    private void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Refills the four marker lists from the locations array of a server response, each item
     * holding a Location and a Lead object. A null response, or one without locations, leaves the
     * lists as they were, so the pins already shown stay.
     */
    private void parseMarkersFromJSONArray(JSONObject object) {
        try {
            if (object != null && object.has("locations")) {
                Log.d("MapActivitySST", "Parsing Markers");
                JSONArray array = object.getJSONArray("locations");

                String lat, lon, status, id, lead_id;
                markersLat.clear();
                markersLon.clear();
                markersStatus.clear();
                markersID.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject parent = array.getJSONObject(i);
                    JSONObject location = parent.getJSONObject("Location");
                    JSONObject lead = parent.getJSONObject("Lead");

                    // All fields are read before any list is changed, so a JSONException partway
                    // through leaves the four lists the same length, holding the items read so
                    // far.
                    lead_id = lead.getString("id");
                    status = location.getString("location_status_id");
                    lat = location.getString("lat");
                    lon = location.getString("lon");
                    // A location without a lead gets location followed by its location id; for
                    // example, location id 42 gives location42. That prefix marks a pin as a bare
                    // location when tapped and is stripped again before the id is sent.
                    if (lead_id.equals("null")) {
                        id = "location" + location.getString("id");
                    } else {
                        id = lead.getString("id");
                    }

                    markersLat.add(lat);
                    markersLon.add(lon);
                    markersStatus.add(status);
                    markersID.add(id);

                }
                System.out.println(markersID.toString());
            } else {
                Log.d("MapActivitySST", "Server returned no markers");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes every pin from the previous pass and draws one pin for each row whose coordinates
     * lie inside the window. The icon is the drawable statusN for status N from 1 to 27, and any
     * other status draws nothing. Each pin's title is its id, so the marker tap handler can look
     * up its row.
     */
    private void addMarkersToMap() {
        try {
            Log.d("MapActivitySST", "Adding markers to map");
            for (Marker pin : pins) pin.remove();
            pins.clear();
            for (int i = 0; i < markersLat.size(); i++) {
                // A row is skipped when either coordinate is empty. Any parse failure jumps
                // to the outer catch, so markers after it in the list are not added in this pass.
                if (!isEmptyString(markersLat.get(i)) && !isEmptyString(markersLon.get(i))) {
                    double lat = Double.parseDouble(markersLat.get(i));
                    double lon = Double.parseDouble(markersLon.get(i));
                    int status = Integer.parseInt(markersStatus.get(i));
                    String id = markersID.get(i);

                    // This test accepts the band between southernBound and northernBound.
                    if (lat > southernBound && lat < northernBound && lon < easternBound && lon > westernBound) {
                        switch (status) {
                            case 1: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status1))).setTitle(id);
                                break;
                            }
                            case 2: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status2))).setTitle(id);
                                break;
                            }
                            case 3: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status3))).setTitle(id);
                                break;
                            }
                            case 4: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status4))).setTitle(id);
                                break;
                            }
                            case 5: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status5))).setTitle(id);
                                break;
                            }
                            case 6: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status6))).setTitle(id);
                                break;
                            }
                            case 7: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status7))).setTitle(id);
                                break;
                            }
                            case 8: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status8))).setTitle(id);
                                break;
                            }
                            case 9: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status9))).setTitle(id);
                                break;
                            }
                            case 10: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status10))).setTitle(id);
                                break;
                            }
                            case 11: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status11))).setTitle(id);
                                break;
                            }
                            case 12: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status12))).setTitle(id);
                                break;
                            }
                            case 13: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status13))).setTitle(id);
                                break;
                            }
                            case 14: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status14))).setTitle(id);
                                break;
                            }
                            case 15: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status15))).setTitle(id);
                                break;
                            }
                            case 16: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status16))).setTitle(id);
                                break;
                            }
                            case 17: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status17))).setTitle(id);
                                break;
                            }
                            case 18: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status18))).setTitle(id);
                                break;
                            }
                            case 19: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status19))).setTitle(id);
                                break;
                            }
                            case 20: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status20))).setTitle(id);
                                break;
                            }
                            case 21: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status21))).setTitle(id);
                                break;
                            }
                            case 22: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status22))).setTitle(id);
                                break;
                            }
                            case 23: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status23))).setTitle(id);
                                break;
                            }
                            case 24: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status24))).setTitle(id);
                                break;
                            }
                            case 25: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status25))).setTitle(id);
                                break;
                            }
                            case 26: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status26))).setTitle(id);
                                break;
                            }
                            case 27: {
                                addPin(new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.status27))).setTitle(id);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the marker and records it in pins, so the next redraw can remove it, and returns it so
     * the caller can set its title.
     */
    private Marker addPin(MarkerOptions options) {
        Marker pin = map.addMarker(options);
        pins.add(pin);
        return pin;
    }

    /**
     * Builds and posts the marker payload for one status. Location holds the pin's coordinates,
     * details, status and address. QuickLead holds the address split into street, city, state and,
     * when there are at least four parts, zip. UserAccountability holds the device position.
     * Numbers are sent as strings.
     */
    private void prepareMapMarkerData(int statusID) {
        JSONObject object = new JSONObject();
        JSONObject location = new JSONObject();
        JSONObject quickLead = new JSONObject();
        JSONObject userAccountability = new JSONObject();

        // The device position, not the pin's: at 40.5 and -111.9 this gives the text 40.5, -111.9.
        String lat_lon = latitude + ", " + longitude;

        // The split address needs at least three parts, since city and state are read from indexes
        // 1 and 2; the four-comma rule keeps five.
        String[] address = separateAddressFields(addressEditText.getText().toString());

        try {
            location.put("lat", String.valueOf(addressLatLng.latitude));
            location.put("lon", String.valueOf(addressLatLng.longitude));
            if (!isEmptyString(detailsEditText.getText().toString())) {
                location.put("details", detailsEditText.getText().toString());
            } else {
                location.put("details", "");
            }

            location.put("location_status_id", String.valueOf(statusID));

            // Location's address joins the first two geocoder lines, while QuickLead carries the
            // first line alone with an empty second line.
            location.put("address", streetLine + ", " + streetLine2);

            quickLead.put("address", streetLine);
            quickLead.put("address_line_2", "");
            quickLead.put("city", address[1]);
            quickLead.put("state", address[2]);
            if (address.length > 3) {
                quickLead.put("zip", address[3]);
            }

            userAccountability.put("lat_long", lat_lon);

            object.put("Location", location);
            object.put("QuickLead", quickLead);
            object.put("UserAccountability", userAccountability);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        new SendMapMarker().execute(String.valueOf(object));
    }

    /**
     * Builds the same payload as prepareMapMarkerData with status 4, plus an Event holding the
     * chosen return date and time. It reads the return-later form, which exists only when tag 1
     * was chosen; tag 1 is the only path that calls this.
     */
    private void prepareReturnLaterEvent() {
        JSONObject object = new JSONObject();
        JSONObject location = new JSONObject();
        JSONObject quickLead = new JSONObject();
        JSONObject event = new JSONObject();
        JSONObject userAccountability = new JSONObject();

        String lat_lon = latitude + ", " + longitude;

        String[] address = separateAddressFields(addressEditText.getText().toString());

        try {
            location.put("lat", String.valueOf(addressLatLng.latitude));
            location.put("lon", String.valueOf(addressLatLng.longitude));
            if (!isEmptyString(detailsEditText.getText().toString())) {
                location.put("details", detailsEditText.getText().toString());
            } else {
                location.put("details", "");
            }

            location.put("location_status_id", "4");

            location.put("address", streetLine + ", " + streetLine2);

            quickLead.put("address", streetLine);
            quickLead.put("address_line_2", "");
            quickLead.put("city", address[1]);
            quickLead.put("state", address[2]);
            if (address.length > 3) {
                quickLead.put("zip", address[3]);
            }

            // java.util.Date's year, month, day constructor takes the year minus 1900 and a
            // zero-based month. DatePicker's getMonth is already zero-based, so only the year is
            // shifted. The result is formatted as four-digit year, month and day joined by
            // hyphens.
            int day = returnDatePicker.getDayOfMonth();
            int month = returnDatePicker.getMonth();
            int year = returnDatePicker.getYear() - 1900;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String date = simpleDateFormat.format(new Date(year, month, day));

            event.put("start_date", date);
            // The time is the spinner's selected label from the times array, sent as it appears.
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

    /**
     * Builds a Location with status 3, the user and account ids from the preferences (0 if
     * absent), and the pin's coordinates, details and address, then posts it through
     * GetLocationID. Unlike the other saves it sends no QuickLead; the lead itself is added in the
     * editor opened with the new location id.
     */
    private void prepareNewLeadEvent() {

        JSONObject object = new JSONObject();
        JSONObject location = new JSONObject();

        try {
            //put data into json obj
            location.put("user_id", prefs.getInt("user_id", 0));
            location.put("account_id", prefs.getInt("account_id", 0));

            location.put("lat", String.valueOf(addressLatLng.latitude));
            location.put("lon", String.valueOf(addressLatLng.longitude));
            if (!isEmptyString(detailsEditText.getText().toString())) {
                location.put("details", detailsEditText.getText().toString());
            } else {
                location.put("details", "");
            }

            location.put("location_status_id", "3");
            location.put("address", streetLine + ", " + streetLine2);

            object.put("Location", location);


            // The request is started inside the try, so a JSONException while building skips it.
            new GetLocationID().execute(String.valueOf(object));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one polygon per entry of the parallel color and coordinate lists, using the color for
     * both fill and outline, and records each in mapSalesAreasArrayList for the tap test. It draws
     * whatever the lists hold, so it serves both the restore path and the fetch path.
     */
    private void addSalesAreasToMap() {
        Log.d("MapActivitySST", "Adding sales areas to map");
        for (int i = 0; i < salesAreaColorArrayList.size(); i++) {
            String color = salesAreaColorArrayList.get(i);
            double[] latLngArray = salesAreaLatLngArrayList.get(i);

            PolygonOptions polyOptions = new PolygonOptions()
                    .fillColor(Color.parseColor(color))
                    .strokeColor(Color.parseColor(color));

            // The coordinates are flat pairs: the array 1.0, 2.0, 3.0, 4.0 gives the points (1.0,
            // 2.0) and (3.0, 4.0). The array must have even length.
            for (int j = 0; j < latLngArray.length; j += 2) {
                polyOptions.add(new LatLng(latLngArray[j], latLngArray[j + 1]));
            }

            Polygon polygon = map.addPolygon(polyOptions);
            mapSalesAreasArrayList.add(polygon);
        }

        // Marks the areas as drawn; this flag, saved with the instance, lets onMapReady redraw
        // from the lists rather than fetch.
        hasSalesAreas = true;
    }

    /**
     * Asks every enabled provider for its cached fix and keeps the one with the smallest accuracy
     * value, the radius of uncertainty in metres. It returns null when no provider has a fix, and
     * it also reassigns locationManager.
     */
    private Location getLastKnownLocation() {
        locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            }
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // For example, fixes with accuracy 30 and 12 keep the 12 metre one.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    /**
     * Stores the new position and moves the pin window. Once the map is ready it also redraws the
     * pins, moves the Me marker and, when following, moves the camera.
     */
    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // The marker window follows the user, so markers show even when no position was known at start.
        setMarkerBounds();

        LatLng currentPosition = new LatLng(latitude, longitude);
        // userLocation is created in onMapReady. Updates that arrive before the map is ready only
        // keep the position, which onMapReady starts from.
        if (userLocation == null) {
            return;
        }
        // Pins are redrawn because the window moved, so pins that came into range appear and those
        // that left it go.
        addMarkersToMap();
        userLocation.setPosition(currentPosition);

        if (following) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, zoomLevel));
        }

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Takes the map, sets the camera, adds the Me marker and then draws the sales areas and pins,
     * either from the lists restored with the instance or by fetching them. It also installs the
     * map tap and marker tap handlers that open the popup.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("MapActivitySST", "Map is ready");
        map = googleMap;

        // clear removes any markers and polygons still on a retained map, since everything is
        // added again below.
        map.clear();


        // After a recreation with following on, the camera is left as it is and the next location
        // update moves it. With following off, the saved target, zoom, bearing and tilt are
        // restored. A fresh start centers on the last known position at zoom 18.
        if (wasRotated) {
            if (!following) {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(preRotateLatLng).zoom(mapZoom).bearing(mapBearing).tilt(mapTilt).build()));
            }
        } else {
            LatLng initLocation = new LatLng(latitude, longitude);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(initLocation, zoomLevel));
        }
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // The Me marker is created hidden unless showMyLocation was restored as true. Its title Me
        // keeps the marker handler from treating it as a pin.
        userLocation = map.addMarker(new MarkerOptions().title("Me").position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.mylocation)));
        userLocation.setVisible(showMyLocation);

        // hasSalesAreas is true only after a restore from a state in which areas were drawn, so a
        // fresh start always fetches them.
        if (!hasSalesAreas) {
            Log.d("MapActivitySST", "No sales areas found");
            new GetAccountSalesAreas().execute();
        } else {
            Log.d("MapActivitySST", "Sales areas found");
            addSalesAreasToMap();
        }

        if (!hasMapMarkers) {
            Log.d("MapActivitySST", "No map markers found");
            new getLocationsFromServer().execute();
        } else {
            Log.d("MapActivitySST", "Map markers found");
            addMarkersToMap();
        }

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A map tap clears the search text and the search marker before testing whether
                // the point lies in a sales area.
                autoCompView.setText("");
                if (searchMarker != null) {
                    searchMarker.remove();
                }

                showAddPinPopup(latLng);
            }
        });
        // Info window clicks are accepted but do nothing.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {


            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Search and Me markers act like a map tap at their position. Every other marker
                // is a pin whose title is its id, and indexOf finds the first row in markersID
                // with that id.
                if (!marker.getTitle().equals("Search") && !marker.getTitle().equals("Me")) {
                    String id = marker.getTitle();

                    markerIndex = markersID.indexOf(id);


                    System.out.println("marker title: " + marker.getTitle());
                    System.out.println("marker id: " + id);
                    System.out.println("marker index: " + markerIndex);
                    System.out.println("marker id from array: " + markersID.get(markerIndex));

                    addressLatLng = new LatLng(Double.parseDouble(markersLat.get(markerIndex)), Double.parseDouble(markersLon.get(markerIndex)));

                    // Statuses 1 to 27 except 12, 16 and 17 may be edited; tapping a pin with one
                    // of those three shows a refusal toast.
                    int[] statusAllowEdit = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
                    boolean isValidStatus = false;
                    for (int i = 0; i < statusAllowEdit.length; i++) {
                        if (statusAllowEdit[i] == Integer.parseInt(markersStatus.get(markerIndex))) {
                            isValidStatus = true;
                            break;
                        }
                    }


                    // Ids without the location prefix are leads and open the lead editor in edit
                    // mode. Location pins are reverse geocoded and opened in the popup in editing
                    // mode, with the pin's stored coordinates as addressLatLng.
                    if (!id.contains("location")) {
                        if (isValidStatus) {
                            Intent e = new Intent(SalesMapActivity.this, AddEditLeadActivity.class);
                            e.putExtra("lead_id", String.valueOf(id));
                            e.putExtra("action", "edit");
                            startActivity(e);
                        } else {
                            Toast.makeText(SalesMapActivity.this, "You do not have permission to edit this marker.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (!isValidStatus) {
                            Toast.makeText(SalesMapActivity.this, "You do not have permission to edit this marker.", Toast.LENGTH_SHORT).show();
                        } else {
                            // The lookup takes at most one address; if none is found or an
                            // IOException occurs, the popup stays closed.
                            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.US);

                            try {
                                List<Address> addressList = geocoder.getFromLocation(addressLatLng.latitude, addressLatLng.longitude, 1);

                                if (addressList != null && addressList.size() > 0) {
                                    streetLine = addressList.get(0).getAddressLine(0);
                                    // A street line with a number range keeps only the first
                                    // number. For example, 12-14 Main St splits into 12 and 14
                                    // Main St; the second part loses its first word, giving 12
                                    // Main St.
                                    if (streetLine.contains("-")) {
                                        String[] dashSeparated = streetLine.split("-");
                                        String[] splitStr = dashSeparated[1].split(" ");
                                        StringBuilder addBuilder = new StringBuilder();
                                        // Build result string
                                        for (int splitIndex = 1; splitIndex < splitStr.length; ++splitIndex) {
                                            addBuilder.append(" " + splitStr[splitIndex]);
                                        }
                                        streetLine = dashSeparated[0] + addBuilder;
                                    }

                                    streetLine2 = addressList.get(0).getAddressLine(1);
                                    streetLine3 = addressList.get(0).getAddressLine(2);


                                    // This builds "street, \nlocality, admin, postal, line3".
                                    // A missing part is left empty but keeps its comma, so the
                                    // text always has the four commas the address watcher enforces.
                                    addressText = new StringBuilder(streetLine + ", \n");
                                    if (addressList.get(0).getLocality() != null && !addressList.get(0).getLocality().isEmpty()) {
                                        addressText.append(addressList.get(0).getLocality());
                                    }
                                    addressText.append(", ");
                                    if (addressList.get(0).getAdminArea() != null && !addressList.get(0).getAdminArea().isEmpty()) {
                                        addressText.append(addressList.get(0).getAdminArea());
                                    }
                                    addressText.append(", ");
                                    if (addressList.get(0).getPostalCode() != null && !addressList.get(0).getPostalCode().isEmpty()) {
                                        addressText.append(addressList.get(0).getPostalCode());
                                    }
                                    addressText.append(", ");
                                    if (streetLine3 != null) {
                                        addressText.append(streetLine3);
                                    }

                                    addressEditText.setText(addressText.toString());
                                    // Editing mode makes the next save delete this location before
                                    // sending the new one.
                                    isEditingMarker = true;

                                    pageCounter = 1;
                                    updatePage();
                                    // The popup opens with tag 0 selected, whatever the pin's
                                    // current status.
                                    setDetailType(newLead);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    LatLng latLng = marker.getPosition();
                    showAddPinPopup(latLng);
                }
                // Returning true consumes the tap, so the map does not also center on the marker
                // or open its info window.
                return true;
            }
        });


    }

    /**
     * Performs a GET on requestURL with 15 second connect and read timeouts and returns the body
     * with its line breaks removed. It returns null for an empty body and the empty string when
     * any exception occurs, so callers must handle both.
     */
    public String getLatLongByURL(String requestURL) {
        URL url;
        String response = "";
        HttpURLConnection conn = null;
        try {
            url = new URL(requestURL);

            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000 /*milliseconds*/);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            // getResponseCode sends the request and waits for the status; the body is then read
            // from getInputStream.
            conn.getResponseCode();
            conn.connect();

            InputStream inputStream = new BufferedInputStream(conn.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder buffer = new StringBuilder();

            String inputLine;

            if (inputStream == null) {
                // Nothing to do.
                return null;
            }

            while ((inputLine = reader.readLine()) != null)
                buffer.append(inputLine);

            if (buffer.length() == 0) {
                // Stream was empty. No point in parsing.
                return null;
            }

            response = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // disconnect also closes the stream the reader reads from
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Opens the popup for a tapped point. While salesAreaRequired is true the point must lie
     * inside at least one drawn polygon, tested with non-geodesic edges; otherwise a toast reports
     * that it is outside. With no areas drawn yet and the requirement on, every tap is refused.
     */
    private void showAddPinPopup(LatLng latLng) {
        boolean isGoodClick = false;
        if (salesAreaRequired) {

            for (int i = 0; i < mapSalesAreasArrayList.size(); i++) {
                // A point inside overlapping areas is geocoded once for each area that contains
                // it.
                if (PolyUtil.containsLocation(latLng, mapSalesAreasArrayList.get(i).getPoints(), false)) {
                    isGoodClick = true;
                    getAddressOnMapClick(latLng);
                }
            }
        } else {
            getAddressOnMapClick(latLng);
        }

        if (!isGoodClick && salesAreaRequired) {
            Toast.makeText(getApplicationContext(), "This location is outside of the sales area.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reverse geocodes the tapped point with a US locale. When an address is found, it fills the
     * address field and opens the popup for a new pin with tag 0 selected. addressLatLng keeps the
     * tapped point itself, not the geocoded address's position.
     */
    private void getAddressOnMapClick(LatLng latLng) {
        addressLatLng = latLng;
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.US);

        try {
            List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

            if (addressList != null && addressList.size() > 0) {
                streetLine = addressList.get(0).getAddressLine(0);
                streetLine2 = addressList.get(0).getAddressLine(1);
                streetLine3 = addressList.get(0).getAddressLine(2);


                // Same shape as in the marker tap handler; the field text set below has four
                // commas, so the watcher also takes it as its restore point.
                addressText = new StringBuilder(streetLine + ", \n");
                if (addressList.get(0).getLocality() != null && !addressList.get(0).getLocality().isEmpty()) {
                    addressText.append(addressList.get(0).getLocality());
                }
                addressText.append(", ");
                if (addressList.get(0).getAdminArea() != null && !addressList.get(0).getAdminArea().isEmpty()) {
                    addressText.append(addressList.get(0).getAdminArea());
                }
                addressText.append(", ");
                if (addressList.get(0).getPostalCode() != null && !addressList.get(0).getPostalCode().isEmpty()) {
                    addressText.append(addressList.get(0).getPostalCode());
                }
                addressText.append(", ");
                if (streetLine3 != null) {
                    addressText.append(streetLine3);
                }

                addressEditText.setText(addressText.toString());
                // A tapped point is always new, so any earlier editing mode is cleared.
                isEditingMarker = false;
                setDetailType(newLead);

                pageCounter = 1;
                updatePage();

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Geocodes a chosen place suggestion through the Google geocoding web service, drops an orange
     * Search marker at the first result and moves the camera there at zoom 18.
     */
    private class GetLocationFromAddress extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String... params) {
            String[] response;
            try {
                // The address is URL-encoded so spaces and commas survive in the query string.
                params[0] = URLEncoder.encode(params[0], "UTF-8");
                response = new String[]{getLatLongByURL("https://maps.google.com/maps/api/geocode/json?address=" + params[0])};
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the result is the text error, which the JSON parse below rejects.
                response = new String[]{"error"};
            }
            return response;
        }

        @Override
        protected void onPostExecute(String... result) {

            try {
                // An empty or error body, or one without results, throws JSONException and no
                // marker is added; otherwise results[0].geometry.location supplies lat and lng.
                JSONObject jsonObject = new JSONObject(result[0]);

                double lng = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                        .getJSONObject("geometry").getJSONObject("location")
                        .getDouble("lng");

                double lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                        .getJSONObject("geometry").getJSONObject("location")
                        .getDouble("lat");

                LatLng point = new LatLng(lat, lng);

                if (point != null) {
                    searchMarker = map.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)).title("Search"));
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, zoomLevel));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Loads the user's leads and closers, caches the leads in Realm and shows them in the list.
     * The request path carries the user id, position id and account id from the preferences, and
     * the user id and API key also go as headers.
     */
    private class GetLeads extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar shows while loading; onPostExecute hides it on every outcome.
            loadLeadProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            String JsonResponse = null;

            try {
                URL url = new URL("https://api.fieldpins.example/leads/my_leads/" + prefs.getInt("user_id", 0) + "/" + prefs.getString("position_id", "fuck_you") + "/" + prefs.getInt("account_id", 0));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(false);

                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                // getInputStream throws IOException for an error status, which leads to the null
                // return below.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                if (inputStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                    // But it does make debugging a *lot* easier if you print out the completed
                    // buffer for debugging.
                    Log.d("ContactsActivitySST", line);
                    buffer.append(line + "\n");

                }

                if (buffer.length() == 0) {
                    return null;
                }

                JsonResponse = buffer.toString();
                return JsonResponse;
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
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            loadLeadProgressBar.setVisibility(View.GONE);
            // On a failed request (a null response) only the progress bar is hidden.
            if (s == null) {
                return;
            }
            try {
                JSONObject response = new JSONObject(s);
                JSONArray leadJSONArray = response.getJSONArray("my_leads");
                JSONArray closerArray = response.getJSONArray("Closers");

                String name;
                realm.beginTransaction();
                // Every cached lead, customer and list row is wiped in the same transaction that
                // writes the new list, so the Realm copy always mirrors only the latest response,
                // and a lead that cannot be read leaves the old list.
                realm.delete(LeadModel.class);
                realm.delete(CustomerModel.class);
                realm.delete(LeadListViewModel.class);

                ArrayList<LeadListViewModel> loadedListArray = new ArrayList<>();
                ArrayList<LeadModel> loadedArray = new ArrayList<>();

                Log.i("number of leads", String.valueOf(leadJSONArray.length()));
                // Only leads with at least one customer are added to the lists. Their address,
                // coordinates, phones and email come from the first customer.
                for (int i = 0; i < leadJSONArray.length(); i++) {

                    LeadModel leadModel = realm.createObject(LeadModel.class);
                    LeadListViewModel leadListViewModel = realm.createObject(LeadListViewModel.class);


                    JSONObject leadParent = leadJSONArray.getJSONObject(i);
                    JSONObject energyObject = leadParent.getJSONObject("EnergyUsage");
                    JSONObject apptObject = leadParent.getJSONObject("Appointment");
                    JSONArray custArray = leadParent.getJSONArray("Customer");


                    Log.i("Lead ID", leadParent.getJSONObject("Lead").getString("id"));
                    Log.i("number of customers", String.valueOf(custArray.length()));
                    if (custArray.length() != 0) {
                        for (int j = 0; j < custArray.length(); j++) {
                            Log.i("customer info", "lead " + i + " customer " + j);

                            JSONObject custObject = custArray.getJSONObject(j);

                            // Each customer is added to the lead model; optString gives the empty
                            // string for a missing field.
                            leadModel.addCustomer(
                                    custObject.optString("id"), custObject.optString("first_name"), custObject.optString("last_name"),
                                    custObject.optString("title"), custObject.optString("email"),
                                    custObject.optString("home_phone"), custObject.optString("work_phone"),
                                    custObject.optString("work_phone_ext"), custObject.optString("cell_phone"),
                                    custObject.optBoolean("primary"));
                        }

                        leadModel.setLeadID(leadParent.getJSONObject("Lead").optString("id"));
                        leadModel.setAppointmentID(apptObject.optString("id"));
                        leadModel.setEnergyID(energyObject.optString("id"));
                        leadModel.setDispositionID(leadParent.getJSONObject("LeadDisposition").optString("disposition_type_id"));

                        leadModel.setAddressLine1(custArray.getJSONObject(0).optString("address"));
                        leadModel.setAddressLine2(custArray.getJSONObject(0).optString("address_line_2"));
                        leadModel.setCity(custArray.getJSONObject(0).optString("city"));
                        leadModel.setState(custArray.getJSONObject(0).optString("state"));
                        leadModel.setZip(custArray.getJSONObject(0).optString("zip"));
                        leadModel.setLatitude(custArray.getJSONObject(0).optString("lat"));
                        leadModel.setLongitude(custArray.getJSONObject(0).optString("lon"));

                        leadModel.setEnergyServiceType(energyObject.optString("service_type"));
                        leadModel.setUtilityCompany(energyObject.optString("utility"));
                        leadModel.setVoltageConfig(energyObject.optString("service_config_voltage"));
                        leadModel.setUtilityAccountNumber(energyObject.optString("utility_account_number"));
                        leadModel.setAverageMonthlyUsage(energyObject.optString("average_billing_amount"));
                        leadModel.setEnergyNotes(energyObject.optString("notes"));

                        leadModel.setAppointmentCreationDate(apptObject.optString("created"));
                        leadModel.setAppointmentDetails(apptObject.optString("details"));
                        leadModel.setAppointmentStartTime(apptObject.optString("start"));
                        leadModel.setAppointmentEndTime(apptObject.optString("end"));
                        leadModel.setAppointmentDate(apptObject.optString("event_date"));

                        // The row name is the first customer's full name, followed by a comma and
                        // the second customer's when there are two or more; a third is not shown.
                        name = custArray.getJSONObject(0).optString("full_name");
                        if (leadModel.getNumberOfCustomers() > 1) {
                            name += ", " + custArray.getJSONObject(1).optString("full_name");
                        }


                        leadListViewModel.setName(name);
                        leadListViewModel.setAddress(leadModel.getFullAddress());
                        leadListViewModel.setHomePhoneNum(custArray.getJSONObject(0).optString("home_phone"));
                        leadListViewModel.setWorkPhoneNum(custArray.getJSONObject(0).optString("work_phone"));
                        leadListViewModel.setCellPhoneNum(custArray.getJSONObject(0).optString("cell_phone"));
                        leadListViewModel.setEmail(custArray.getJSONObject(0).optString("email"));


                        loadedArray.add(leadModel);
                        loadedListArray.add(leadListViewModel);
                    }

                }
                realm.commitTransaction();
                leadListArray = loadedListArray;
                leadArray = loadedArray;

                // Each closer item maps its lead_id to its closer value; a later item with the
                // same lead_id replaces an earlier one.
                closerNameMap = new HashMap<>();
                for (int i = 0; i < closerArray.length(); i++) {
                    JSONObject jsonObject = closerArray.getJSONObject(i);
                    closerNameMap.put(jsonObject.getString("lead_id"), jsonObject.getString("closer"));
                }

                Resources res = getResources();
                // A new adapter is set on each load, holding leadListArray. The search watcher
                // then switches its data between this list and the filtered one.
                leadListAdapter = new LeadListAdapter(SalesMapActivity.this, R.layout.lead_list_item, leadListArray, res);
                LeadListView.setAdapter(leadListAdapter);
                // the search text is applied again so the new list follows it
                leadSearchEditText.setText(leadSearchEditText.getText().toString());


                // The search box accepts touch focus once leads are present.
                leadSearchEditText.setFocusableInTouchMode(true);
            } catch (JSONException e) {
                e.printStackTrace();
                // The transaction is cancelled so the partly written cache is dropped and the next
                // load can begin a transaction of its own.
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
            }
        }
    }

    /**
     * Posts a new location. When the server reports success, it opens the lead editor in add mode
     * with the address parts, pin coordinates, details, the new location id and the full response.
     */
    private class GetLocationID extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable dialog blocks the screen until onPostExecute closes it, on success
            // or on failure.
            progressDialog = new ProgressDialog(SalesMapActivity.this);
            progressDialog.setMessage("Loading");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            String JsonDATA = params[0];
            String JsonResponse = null;

            try {

                URL url = new URL("https://api.fieldpins.example/locations/add/" + prefs.getInt("account_id", 0));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(JsonDATA);
                writer.close();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();

                if (inputStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                    // But it does make debugging a *lot* easier if you print out the completed
                    // buffer for debugging.
                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }

                JsonResponse = buffer.toString();
                Log.i("JSON Response", JsonResponse);
                return JsonResponse;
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
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            // A failed request leaves the popup open for another try.
            if (s == null) {
                return;
            }
            try {
                JSONObject response = new JSONObject(s);
                JSONObject message = response.getJSONObject("message");

                if (message.getString("type").equals("success")) {

                    String location_id = response.getJSONObject("message").getString("location_id");

                    // The address field is split the same way as in the marker payloads. Street,
                    // city and state come from parts 0 to 2, and zip from part 3 when present.
                    String[] address = separateAddressFields(addressEditText.getText().toString());
                    Intent i = new Intent(SalesMapActivity.this, AddEditLeadActivity.class);
                    i.putExtra("street", address[0]);
                    i.putExtra("city", address[1]);
                    i.putExtra("state", address[2]);
                    if (address.length > 3) {
                        i.putExtra("zip", address[3]);
                    }

                    i.putExtra("lat", addressLatLng.latitude);
                    i.putExtra("lon", addressLatLng.longitude);
                    i.putExtra("details", detailsEditText.getText().toString());
                    i.putExtra("action", "add");
                    i.putExtra("location_id", location_id);
                    i.putExtra("completeResponse", s);

                    if (isEditingMarker) {
                        // The old location id is sent without its "location" prefix. The old pin
                        // goes when the pins are fetched again on resume; the areas and the user's
                        // marker stay.
                        i.putExtra("oldMarkerId", markersID.get(markerIndex).replace("location", ""));

                    }

                    // The popup is reset only after the details were copied into the intent, since
                    // updatePage clears them.
                    detailsEditText.setText("");
                    pageCounter = 0;
                    updatePage();
                    resetDetailType();

                    startActivity(i);

                } else {
                    // Any reply whose message type is not success shows a generic alert and leaves
                    // the popup open.
                    Utils.showAlertDialog(SalesMapActivity.this, "Alert", "Error Occured", "Ok");
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Deletes the location of the tapped pin. The id comes from markersID at markerIndex with the
     * location prefix removed, so location42 becomes 42.
     */
    private class DeleteMapMarker extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... Strings) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            String JsonResponse = null;

            try {
                URL url = new URL("https://api.fieldpins.example/locations/delete/" + markersID.get(markerIndex).replace("location", ""));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(false);

                urlConnection.setRequestMethod("DELETE");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                if (inputStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                    // But it does make debugging a *lot* easier if you print out the completed
                    // buffer for debugging.
                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }
                JsonResponse = buffer.toString();

                Log.i("JSON Response", JsonResponse);
                return JsonResponse;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {

                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("JSON Response", "Error closing stream", e);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // No reply, or an error status, shows the failure toast and leaves editing mode on.
            if (s == null) {
                Toast.makeText(SalesMapActivity.this, "Marker could not be edited at this time. Please try again later.", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject response = new JSONObject(s);
                String msg = response.getJSONObject("message").getString("text");
                // Success is recognized only by this exact message text; any other text shows the
                // failure toast. Editing mode is cleared whenever a JSON reply arrives.
                if (!msg.equals("The location has been deleted.")) {
                    Toast.makeText(SalesMapActivity.this, "Marker could not be edited at this time. Please try again later.", Toast.LENGTH_SHORT).show();
                }
                isEditingMarker = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the account's sales areas, turns each into a color and a flat coordinate array, and
     * then draws them.
     */
    private class GetAccountSalesAreas extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            Log.d("MapActivitySST", "Getting sales areas");
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            String JsonResponse = null;

            try {

                URL url = new URL("https://api.fieldpins.example/sales_areas/index/" + prefs.getInt("account_id", 0));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(false);

                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                if (inputStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                    // But it does make debugging a *lot* easier if you print out the completed
                    // buffer for debugging.
                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }
                JsonResponse = buffer.toString();

                Log.i("JSON Response", JsonResponse);
                return JsonResponse;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {

                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("JSON Response", "Error closing stream", e);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {
                    JSONObject response = new JSONObject(s);
                    if(response.has("sales_area")) {
                        JSONArray salesAreaArray = response.getJSONArray("sales_area");
                        // A non-empty array replaces both lists. An empty one keeps them and turns
                        // off the sales area requirement, so every tap opens the popup.
                        if (salesAreaArray.length() != 0) {
                            salesAreaColorArrayList.clear();
                            salesAreaLatLngArrayList.clear();

                            for (int i = 0; i < salesAreaArray.length(); i++) {
                                JSONObject salesAreaParent = salesAreaArray.getJSONObject(i);
                                JSONObject salesAreaChild = salesAreaParent.getJSONObject("SalesArea");

                                String areaJson = salesAreaChild.getString("json");
                                // The stored json text loses its last character and is wrapped in
                                // brackets to form an array: if it reads {A},{B}, it becomes
                                // [{A},{B}]. Each object must hold lat and lng values that parse
                                // as doubles.
                                String trimmedAreaJson = areaJson.substring(0, areaJson.length() - 1);

                                String areaTempString = "[" + trimmedAreaJson + "]";

                                JSONArray areaTempArray = new JSONArray(areaTempString);

                                if (!isEmptyString(salesAreaChild.getString("color"))) {
                                    String colorTemp = salesAreaChild.getString("color");
                                    // A six-digit #RRGGBB color gets the alpha 4B inserted after
                                    // the #, giving the #AARRGGBB form Color.parseColor accepts:
                                    // #1a2b3c becomes #4B1a2b3c. Colors must have at least seven
                                    // characters; an empty color uses the fixed value below.
                                    String color = colorTemp.substring(0, 1) + "4B" + colorTemp.substring(1, 7);
                                    salesAreaColorArrayList.add(color);
                                } else {
                                    salesAreaColorArrayList.add("#4Bff1f1f");

                                }

                                // Two slots per point, latitude then longitude, the layout that
                                // addSalesAreasToMap and the saved state expect.
                                double[] latLngArray = new double[areaTempArray.length() * 2];

                                for (int j = 0; j < areaTempArray.length(); j++) {
                                    JSONObject tempObject = areaTempArray.getJSONObject(j);

                                    int index = j * 2;
                                    latLngArray[index] = Double.parseDouble(tempObject.getString("lat"));
                                    latLngArray[index + 1] = Double.parseDouble(tempObject.getString("lng"));

                                }

                                salesAreaLatLngArrayList.add(latLngArray);

                            }
                        }else {
                            salesAreaRequired = false;
                        }
                }else{
                    Log.d("MapActivitySST", "Server returned no sales areas");
                }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Drawing runs for any non-null reply, even after a JSONException, and draws
                // whatever the lists then hold.
                addSalesAreasToMap();
            }
        }
    }

    /**
     * Posts a marker payload, with the user and account ids in the path, and fetches the pins
     * again whatever the reply.
     */
    private class SendMapMarker extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            String JsonDATA = params[0];
            String JsonResponse = null;

            try {
                URL url = new URL("https://api.fieldpins.example/locations/set_markers/" + prefs.getInt("user_id", 0) + "/" + prefs.getInt("account_id", 0));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(JsonDATA);
                writer.close();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();

                if (inputStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                    // But it does make debugging a *lot* easier if you print out the completed
                    // buffer for debugging.
                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }

                JsonResponse = buffer.toString();
                Log.i("JSON Response", JsonResponse);
                return JsonResponse;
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
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                if (s != null) {
                    // The reply is only checked to be JSON; its content does not change what
                    // happens next.
                    new JSONObject(s);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new getLocationsFromServer().execute();
        }
    }

    /**
     * Fetches every location of the account and parses the body into a JSONObject in the
     * background; any IO or JSON failure gives null.
     */
    private class getLocationsFromServer extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... datas) {
            Log.d("MapActivitySST", "Getting markers");
            JSONObject jsonResponse = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("https://api.fieldpins.example/locations/index/" + prefs.getInt("account_id", 0));

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(false);

                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder buffer = new StringBuilder();
                String line;

                if (inputStream == null) {
                    return null;
                }

                while ((line = reader.readLine()) != null)
                    buffer.append(line);

                if (buffer.length() == 0) {
                    return null;
                }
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

            // A null result leaves the marker lists unchanged, and the same pins are redrawn;
            // hasMapMarkers becomes true either way. If this finishes before onMapReady has set
            // map, addPin throws and addMarkersToMap's catch ends that pass. onMapReady then draws
            // from the lists, because hasMapMarkers is true.
            parseMarkersFromJSONArray(jsonObject);
            addMarkersToMap();
            hasMapMarkers = true;

        }
    }
}
