/*
 * Shows the user's leads in a searchable list and, for the tapped lead, its contacts, address,
 * appointment, energy data, notes, documents and images, and builds disposition requests for it.
 * GetLeads fetches the lead list, replaces the stored LeadModel, CustomerModel and
 * LeadListViewModel records in Realm, and fills two parallel lists that the list view and the
 * search filter index by the same position. A tap runs populateInfo, which copies the chosen
 * LeadModel into the views and starts GetDocs and GetNotes; GetNotes supplies dispID and
 * isProposalRequired, which dispositionLead needs before it opens its dialogs. SetDisposition
 * posts the chosen disposition and runs GetLeads again when the server reports success. The flags
 * resetActivity, refreshCount and refreshLeadList are set before other screens open, and onResume
 * reads them to decide whether to clear the screen and reload on return.
 */
package com.tordania.solarsalestracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tordania.solarsalestracker.Adapters.LeadListAdapter;
import com.tordania.solarsalestracker.Models.CustomerModel;
import com.tordania.solarsalestracker.Models.LeadDocument;
import com.tordania.solarsalestracker.Models.LeadListViewModel;
import com.tordania.solarsalestracker.Models.LeadModel;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * The activity keeps the one Realm instance it opens in onCreate for its whole life. It writes to
 * it only from the onPostExecute methods of GetLeads and GetDocs. Those run on the main thread
 * that opened the instance, and a Realm instance may only be used on its own thread.
 */
public class LeadMGMTActivity extends AppCompatActivity {


    // web view for street view image
    private WebView leadStreetView;

    // some widgets for REST calls
    private ProgressBar loadLeadProgressBar;
    /**
     * loadLeadProgressBar is shown by onResume before a load and hidden in GetLeads.onPostExecute
     * once the reply has been parsed. This second bar follows the images WebView instead: it
     * appears when a page starts and hides when the page finishes.
     */
    private ProgressBar loadImageProgressBar;

    // widget for notes
    private ListView noteListView;

    // containers of data for REST implementation
    private ArrayList<LeadDocument> leadDocuments;

    // variable to track lead selected
    private int selectedLead;

    // disposition widgets and variables
    private TextView dispositionTextView;
    /**
     * This is the index of the row checked in the first disposition dialog, not a server type id;
     * the Select handler turns it into one. The same index means a different type in each of the
     * two lists: index 1 posts type "2" when closed won is offered and type "4" when it is not.
     */
    private int selectedDisposition;

    // lead time/date info textviews
    private TextView appointmentCreationDateTextView;
    /**
     * Besides showing the date, this view's text is read back by showClosedWon. An empty
     * appointment date set by populateInfo therefore removes the closed won choice from the
     * disposition dialog.
     */
    private TextView appointmentDateTextView;
    private TextView appointmentStartTextView;
    private TextView appointmentEndTextView;
    private TextView appointmentDetailsTextView;
    private TextView appointmentCloserTextView;

    // lead address textview
    private TextView addressTextView;

    // string builder to store id
    private StringBuilder leadID;
    /**
     * leadID above is rebuilt from the selected LeadModel on every tap. custID is replaced only
     * when the first customer has a non-empty id, so it stays null until such a lead is picked.
     * scheduleAppointment and gotoPhotos pass it on as a string.
     */
    private StringBuilder custID;
    /**
     * This is the record id of the lead's LeadDisposition row, as returned by GetNotes.
     * populateInfo sets it to null before starting GetNotes, and dispositionLead does nothing
     * while it is null.
     */
    private StringBuilder dispID;
    /**
     * editLead sets this before the edit screen opens, and onActivityResult sets it when the
     * scheduler returns RESULT_OK. onResume then starts GetLeads, and GetLeads clears the flag
     * after it has clicked the previously selected row again.
     */
    private boolean refreshLeadList;
    /**
     * Copied from the "proposalsRequired" field of the GetNotes reply. It starts false; when it is
     * true, showClosedWon keeps closed won out of the disposition list.
     */
    private boolean isProposalRequired;
    /**
     * Maps a lead id to its closer's name and is rebuilt from the "Closers" array on each
     * successful GetLeads. It is null until the first load succeeds, and populateInfo looks up the
     * selected lead in it.
     */
    private HashMap<String,String> closerNameMap;

    // lead coordinates
    private StringBuilder lat;
    /**
     * lat above and lon hold the selected lead's coordinates as text. populateInfo sets either one
     * to null when the lead has no value for it, and that null is how showOnMap knows not to open
     * the map.
     */
    private StringBuilder lon;

    // parent layouts for lead list
    private LinearLayout mainInfoLayout;

    // other info layouts of the lead
    private LinearLayout energyInfoLayout;
    /**
     * mainInfoLayout, energyInfoLayout, notesLayout, docsLayout and imagesLayout are the five
     * detail panels. Each show*Layout method makes one of them visible and the other four
     * invisible.
     */
    private LinearLayout notesLayout;
    private LinearLayout docsLayout;
    private LinearLayout imagesLayout;

    // filtering for search query
    private boolean wasFiltered;
    /**
     * True while a non-empty search is applied. populateInfo then reads filteredleads instead of
     * leadArray, because list positions then refer to the filtered rows.
     */
    private EditText leadSearchEditText;
    /**
     * filteredleadList and filteredleads are rebuilt on every text change and kept parallel. Row i
     * of the filtered list and filteredleads.get(i) are therefore the same lead.
     */
    private ArrayList<LeadListViewModel> filteredleadList;
    private ArrayList<LeadModel> filteredleads;

    // lead status display
    private TextView leadStatusTextView;

    // tab names for lead management
    private TextView energyInfoLinkTextView;
    /**
     * These link labels double as the panel state: a link reads "Main Info" while its own panel is
     * open. The *LayoutHasBeenSelected checks compare all four labels to tell which panel is
     * showing.
     */
    private TextView notesLinkTextView;
    private TextView docsLinkTextView;
    private TextView imagesLinkTextView;

    // prefs
    private SharedPreferences prefs;

    // set up quick lead load
    private boolean resetActivity;
    /**
     * Counts the loads started by the first block of onResume. Together with resetActivity it
     * makes the reset and reload happen once, until addLead, gotoSalesMap or a granted location
     * permission set it back to 0.
     */
    private int refreshCount;

    // set up realm and gson for storing leads
    Realm realm;
    /**
     * Used only in GetDocs, to map each document's JSON object onto a LeadDocument before the
     * explicit setters there overwrite the fields this screen reads.
     */
    Gson gson;

    // textviews for displaying lead info
    private TextView person1NameTextView;
    /**
     * Text views for the first customer and, with the person2 prefix, the second. populateInfo
     * sets each one either to formatted text or to an empty string.
     */
    private TextView person2NameTextView;
    private TextView person1EmailTextView;
    private TextView person2EmailTextView;
    private TextView personHomePhoneTextView;
    private TextView personWorkPhoneTextView;
    private TextView personCellPhoneTextView;
    private TextView person2HomePhoneTextView;
    private TextView person2WorkPhoneTextView;
    private TextView person2CellPhoneTextView;

    // energy information textviews
    private TextView serviceTypeTextView;
    /**
     * Energy panel text views. populateInfo fills them from the selected LeadModel and adds " kWh"
     * to the usage value.
     */
    private TextView voltConfigTextView;
    private TextView utilityCompanyTextView;
    private TextView utilityAcctNumTextView;
    private TextView avgUsageTextView;
    private TextView energyNotesTextView;

    // second customers layout
    private LinearLayout customer2Layout;

    // lead listview and adapter
    private ListView LeadListView;
    /**
     * leadListArray holds the row models and leadArray the full LeadModels. GetLeads builds them
     * together so that index i in both is the same lead, and both the search filter and
     * populateInfo rely on that pairing.
     */
    private ArrayList<LeadListViewModel> leadListArray;
    private RealmList<LeadModel> leadArray;
    /**
     * GetLeads replaces the adapter on every successful load. The search watcher swaps its data
     * between the full row list and the filtered one.
     */
    private LeadListAdapter leadListAdapter;

    // docs listview for lead docs
    private ListView docListView;

    // need reference to this activity inside classes
    private LeadMGMTActivity leadMGMTActivity;
    /**
     * from comes from the "from" extra, or is "" when the extra is absent. The value
     * "closerDashList" makes every successful GetLeads apply searchQuery and open the first match.
     */
    private String from;
    private String searchQuery;

    // webview for load images
    private WebView viewImagesWebView;

    // book appointment button (needs to disappear sometimes)
    private Button bookAppointmentButton;

    // request codes for permission request and scheduler result
    private static final int MY_PERMISSIONS_REQUEST_LOCATION_LEADMGMT = 1;
    /**
     * Checked only in onActivityResult. The location request code is checked only in
     * onRequestPermissionsResult, a separate callback, so the two equal values never meet.
     */
    private static final int SCHEDULE_FROM_LEADMGMT_REQ = 1;

    /**
     * Guards the action methods that use the selected lead's ids. A list tap sets it and resetAll
     * clears it.
     */
    private boolean wasSelectionMade = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_mgmt);

        // The "prefs" file supplies user_position here and, elsewhere in the activity, user_id,
        // api_token, position_id and account_id for every request. A missing value falls back to
        // the default passed with each read.
        prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
        // resetActivity true together with refreshCount 0 makes the first onResume clear the views
        // and start GetLeads.
        resetActivity = true;
        refreshLeadList = false;
        // -1 marks that no row is selected. onSaveInstanceState stores this value and
        // onRestoreInstanceState scrolls back to it.
        selectedLead = -1;
        /* reference to this activity for the inner classes */
        leadMGMTActivity = this;

        refreshCount = 0;

        /* realm stores the lead models; gson maps the json documents */
        realm = Realm.getDefaultInstance();
        gson = new GsonBuilder().create();

        // Must run before the role checks and listeners below, which call methods on the views it
        // looks up; until it runs, every view field is null.
        setUpLayoutElements();

        Intent i = getIntent();

        // The caller's "from" extra and its optional "search_query" are kept for GetLeads.
        // searchQuery stays null when no search extra was given.
        if (i != null && i.hasExtra("from")) {
            from = i.getStringExtra("from");
            searchQuery = i.getStringExtra("search_query");

        } else {
            // from is set to "" instead of being left null, because GetLeads calls from.equals on
            // each successful load.
            from = "";
        }

        // load different disposition layouts/buttons based on access level
        String userPosition = prefs.getString("user_position", "");
        // closers and admins: get disposition button, keep docs link
        if (userPosition.equals("closer") || userPosition.equals("admin")) {
            // Only the closer and admin positions get the disposition link. Every other position,
            // including a missing preference read as "", loses the documents link instead.
            dispositionTextView.setVisibility(View.VISIBLE);

            // everyone else gets no docs link
        } else {
            docsLinkTextView.setVisibility(View.GONE);
        }



        // A row tap selects a lead. The position belongs to whichever list the adapter shows at
        // that moment, full or filtered, and populateInfo resolves it through wasFiltered.
        LeadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // wasSelectionMade unlocks editLead, showOnMap, scheduleAppointment, gotoPhotos,
                // the tab links and dispositionLead. selectedLead is saved across recreation and
                // reused when GetLeads re-clicks a row after a refresh.
                wasSelectionMade = true;
                selectedLead = position;

                populateInfo(position);

            } //End onItemClick
        });

        //listen for clicks on doc list
        docListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Doc rows map to leadDocuments by position, because GetDocs adds one row and one
            // LeadDocument per server document, in the same order.
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // the "No documents have been created." row has no document behind it
                if (leadDocuments.isEmpty()) return;

                // prevent quick lead from refreshing
                resetActivity = false;
                // The document's site URL is appended to a fixed Google Docs viewer prefix.
                // resetActivity was cleared just above so that returning from the viewer does not
                // reset the screen and reload the lead list.
                String url = "https://docs.google.com/viewer?url=app.fieldcrm.example"
                        + leadDocuments.get(position).getSiteURL();
                // Only spaces are escaped here, so a site URL ending in "Site Plan.pdf" becomes
                // "Site%20Plan.pdf". Other characters are passed on as they stand.
                url = url.replace(" ", "%20");
                Intent i = new Intent(LeadMGMTActivity.this, DocViewerActivity.class);
                i.putExtra("url", url);
                // DocViewerActivity receives the user id as a string, "0" when none is stored, and
                // the API token, "" when none is stored.
                i.putExtra("user_id", String.valueOf(prefs.getInt("user_id", 0)));
                i.putExtra("api_token", prefs.getString("api_token", ""));
                startActivity(i);
            } //End onItemClick
        });

        // Filters the lead list as the user types. GetLeads also triggers this watcher by setting
        // the text again after each load.
        leadSearchEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Both filtered lists are created anew on every change, so they never carry
                // matches from an earlier query.
                filteredleads = new ArrayList<>();
                filteredleadList = new ArrayList<>();

                // isEmptyString treats whitespace and the word "null" as empty. Typing "null"
                // therefore shows the full list instead of searching for that word.
                if (isEmptyString(s.toString())) {
                    leadListAdapter.updateData(leadListArray);
                    wasFiltered = false;
                } else {
                    // x walks leadListArray and leadArray in step. This works because GetLeads
                    // builds the two lists with matching indices.
                    int x = 0;
                    for (LeadListViewModel currentlead : leadListArray) {
                        // A row matches when its toString text contains the query, ignoring case;
                        // for example, "main" matches a row whose text includes "Main St".
                        if (currentlead.toString().toLowerCase().contains(s.toString().toLowerCase())) {
                            filteredleadList.add(currentlead);
                            filteredleads.add(leadArray.get(x));
                        }
                        x++;
                    }
                    // The adapter is pointed at the filtered rows and wasFiltered is set, so a
                    // later tap on row i reads filteredleads.get(i).
                    leadListAdapter.updateData(filteredleadList);
                    wasFiltered = true;
                }

                leadListAdapter.notifyDataSetChanged();
            }

            public void afterTextChanged(Editable s) {
            }
        });

    } //end onCreate

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data) {
        Log.d("ContactsActivitySST", "onActivityResult called");
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the scheduler started by scheduleAppointment marks the
        // list for reload. onActivityResult runs before onResume, which then acts on the flag.
        if (resultCode == RESULT_OK && requestCode == SCHEDULE_FROM_LEADMGMT_REQ) {
            refreshLeadList = true;
        }
    }

    @Override
    protected void onStart () {
        Log.d("ContactsActivitySST", "onStart called");
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        Log.d("ContactsActivitySST", "onRestoreInstanceState called");
        super.onRestoreInstanceState(savedInstanceState);
        // The saved flag and position are restored before onResume runs, so a recreated activity
        // whose resetActivity was false skips the full reset. setSelection only scrolls the list;
        // it does not run the click listener, so the detail views are not refilled.
        resetActivity = savedInstanceState.getBoolean("reset_activity");
        selectedLead = savedInstanceState.getInt("selected_lead");
        // reselect list item after save
        LeadListView.setSelection(selectedLead);
    }

    @Override
    protected void onResume () {
        Log.d("ContactsActivitySST", "onResume called");
        super.onResume();
        // The full reset and load run only when the last navigation allowed it and no such load
        // has run since. After onCreate (resetActivity true, refreshCount 0) this block runs and
        // refreshCount becomes 1, so a later return with resetActivity false, as after showOnMap,
        // skips it.
        if (resetActivity&& refreshCount == 0) {
            resetAll();
            // The bar is reset and shown before the task starts, and GetLeads hides it after
            // parsing the reply.
            loadLeadProgressBar.setProgress(0);
            loadLeadProgressBar.setVisibility(View.VISIBLE);
            new GetLeads().execute();
            refreshCount++;
        }
        // Reloads after an edit or a successful scheduling. The flag stays set until GetLeads
        // finishes, because GetLeads needs it to re-click the selected row.
        if ( refreshLeadList ) {
            loadLeadProgressBar.setProgress(0);
            loadLeadProgressBar.setVisibility(View.VISIBLE);
            new GetLeads().execute();
        }
    }

    @Override
    protected void onPause () {
        Log.d("ContactsActivitySST", "onPause called");
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState (Bundle savedInstanceState) {
        Log.d("ContactsActivitySST", "onSaveInstanceState called");
        super.onSaveInstanceState(savedInstanceState);
        // These two values are what onRestoreInstanceState reads back. The lead lists and the
        // detail texts are not saved.
        savedInstanceState.putBoolean("reset_activity", resetActivity);
        savedInstanceState.putInt("selected_lead", selectedLead);
    }

    @Override
    protected void onStop () {
        Log.d("ContactsActivitySST", "onStop called");
        super.onStop();
    }

    @Override
    protected void onDestroy () {
        Log.d("ContactsActivitySST", "onDestroy called");
        super.onDestroy();
    }

    // raw back button
    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity first. The dashboard that matches the user's
        // position is then started.
        Log.d("ContactsActivitySST", "onBackPressed called");
        super.onBackPressed();
        String userPosition = prefs.getString("user_position", "app_setter"); // app setter is the fallback for a missing preference
        // A closer goes to CloserDashActivity. Every other value, including "admin" and a missing
        // preference, goes to AppSetDashActivity.
        switch (userPosition){
            case "app_setter":
                Intent i = new Intent(LeadMGMTActivity.this, AppSetDashActivity.class);
                startActivity(i);
                finish();
                break;
            case "closer":
                Intent j = new Intent(LeadMGMTActivity.this, CloserDashActivity.class);
                startActivity(j);
                finish();
                break;
            default:
                Intent k = new Intent(LeadMGMTActivity.this, AppSetDashActivity.class);
                startActivity(k);
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the location request from gotoSalesMap is handled. One permission was requested, so
        // only grantResults[0] is checked, and an empty array, which arrives when the request is
        // interrupted, counts as denied.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION_LEADMGMT : {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant resets the load flags, so returning from SalesMapActivity clears the
                    // views and reloads the list. The map is then opened.
                    resetActivity = true;
                    refreshCount = 0;
                    Intent i = new Intent(LeadMGMTActivity.this, SalesMapActivity.class);
                    i.putExtra("from", "contacts");
                    startActivity(i);
                } else {
                    Toast.makeText(LeadMGMTActivity.this, "Permission denied to access your location.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Uses the same routing as onBackPressed, for a button: closers go to CloserDashActivity, all
     * other positions go to AppSetDashActivity, and this activity finishes.
     */
    public void backToDash (View view) {
        String userPosition = prefs.getString("user_position", "app_setter"); // app setter is the fallback for a missing preference
        switch (userPosition){
            case "app_setter":
                Intent i = new Intent(LeadMGMTActivity.this, AppSetDashActivity.class);
                startActivity(i);
                finish();
                break;
            case "closer":
                Intent j = new Intent(LeadMGMTActivity.this, CloserDashActivity.class);
                startActivity(j);
                finish();
                break;
            default:
                Intent k = new Intent(LeadMGMTActivity.this, AppSetDashActivity.class);
                startActivity(k);
                finish();
                break;
        }
    }

    /**
     * The flags are set before leaving so that the return from QuickLeadActivity clears the screen
     * and loads the list again.
     */
    public void addLead (View view) {
        resetActivity = true;
        refreshCount = 0;
        Intent i = new Intent(LeadMGMTActivity.this, QuickLeadActivity.class);
        startActivity(i);
    }

    /**
     * resetActivity false keeps the current screen. refreshLeadList makes onResume reload the list
     * and click the same row position again after AddEditLeadActivity closes.
     */
    public void editLead (View view) {
        if (wasSelectionMade) {
            resetActivity = false;
            refreshLeadList = true;
            Intent i = new Intent(LeadMGMTActivity.this, AddEditLeadActivity.class);
            i.putExtra("action", "edit");
            i.putExtra("lead_id", leadID.toString());
            startActivity(i);
        }
    }

    public void showOnMap (View view) {
        // Both coordinates must be present; populateInfo sets either one to null when the lead has
        // no value for it.
        if (wasSelectionMade && lat != null && lon != null) {
            resetActivity = false;
            // lat and lon are the selected lead's coordinates; they are passed on as strings.
            Intent i = new Intent(LeadMGMTActivity.this, LeadLocationMapActivity.class);i.putExtra("lat", lat.toString());
            i.putExtra("lon", lon.toString());
            i.putExtra("address", addressTextView.getText().toString());
            i.putExtra("name", person1NameTextView.getText().toString());
            startActivity(i);
        }
    }

    public void gotoSalesMap (View view) {
        // From Android M, dangerous permissions are granted at run time, so the map opens from
        // onRequestPermissionsResult once the user has answered. On older versions the permission
        // was granted at install and the map opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(LeadMGMTActivity.this,
                    new String[]{ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION_LEADMGMT);
        } else {
            resetActivity = true;
            refreshCount = 0;
            Intent i = new Intent(LeadMGMTActivity.this, SalesMapActivity.class);
            i.putExtra("from", "contacts");
            startActivity(i);
        }
    }

    /**
     * Started for a result so that onActivityResult can mark the list for reload when the
     * scheduler returns RESULT_OK.
     */
    public void scheduleAppointment (View view) {
        if (wasSelectionMade) {
            resetActivity = false;
            Intent i = new Intent(LeadMGMTActivity.this, SchedulerActivity.class);
            i.putExtra("lead_id", leadID.toString());
            i.putExtra("cust_id", custID.toString());
            i.putExtra("from", "mgmt");
            startActivityForResult(i, SCHEDULE_FROM_LEADMGMT_REQ );
        }
    }

    public void gotoPhotos (View view) {
        // resetActivity false keeps the lead list and the selection intact across the trip to
        // PhotoActivity.
        if (wasSelectionMade) {
            resetActivity = false;
            Intent i = new Intent(LeadMGMTActivity.this, PhotoActivity.class);
            i.putExtra("from", "LeadMGMTActivity");
            i.putExtra("lead_id", leadID.toString());
            i.putExtra("cust_id", custID.toString());
            startActivity(i);
        }
    }

    // toggles between the energy info and the main info
    public void lookUpEnergyInfo (View view) {
        // Tab links do nothing until a lead is selected. Pressing this link from any other panel
        // restores that panel's label and opens the energy panel; pressing it while the energy
        // panel is open returns to the main panel. From the notes panel, for example, the notes
        // label goes back to "Notes", the energy label becomes "Main Info", and the energy panel
        // shows.
        if (wasSelectionMade) {
            if (noLayoutHasBeenSelected()) {
                // set link name so it can be reset
                energyInfoLinkTextView.setText("Main Info");
                showEnergyInfoLayout();
            } else if (notesLayoutHasBeenSelected()) {
                notesLinkTextView.setText("Notes");
                energyInfoLinkTextView.setText("Main Info");
                showEnergyInfoLayout();
            } else if (energyLayoutHasBeenSelected()) {
                energyInfoLinkTextView.setText("Energy Info");
                showMainInfoLayout();
            } else if (docsLayoutHasBeenSelected()) {
                docsLinkTextView.setText("Documents");
                energyInfoLinkTextView.setText("Main Info");
                showEnergyInfoLayout();
            } else if (imagesLayoutHasBeenSelected()) {
                imagesLinkTextView.setText("Images");
                energyInfoLinkTextView.setText("Main Info");
                showEnergyInfoLayout();
            }
        }
    }

    /**
     * True when all four labels show their default text, which is the state in which the main
     * panel is showing.
     */
    private boolean noLayoutHasBeenSelected() {
        return  (   energyInfoLinkTextView.getText().toString().equals("Energy Info")
                    && notesLinkTextView.getText().toString().equals("Notes")
                    && docsLinkTextView.getText().toString().equals("Documents")
                    && imagesLinkTextView.getText().toString().equals("Images")
        );
    }


    /**
     * The five checks are exclusive, and the lookUp methods keep at most one label at "Main Info",
     * so one check matches at a time. A label combination that matches none makes the lookUp
     * methods do nothing.
     */
    private boolean energyLayoutHasBeenSelected() {
        return  (   energyInfoLinkTextView.getText().toString().equals("Main Info")
                    && notesLinkTextView.getText().toString().equals("Notes")
                    && docsLinkTextView.getText().toString().equals("Documents")
                    && imagesLinkTextView.getText().toString().equals("Images")
        );
    }

    private boolean notesLayoutHasBeenSelected() {
        return  (   energyInfoLinkTextView.getText().toString().equals("Energy Info")
                    && notesLinkTextView.getText().toString().equals("Main Info")
                    && docsLinkTextView.getText().toString().equals("Documents")
                    && imagesLinkTextView.getText().toString().equals("Images")
        );
    }

    private boolean docsLayoutHasBeenSelected() {
        return  (  energyInfoLinkTextView.getText().toString().equals("Energy Info")
                    && notesLinkTextView.getText().toString().equals("Notes")
                    && docsLinkTextView.getText().toString().equals("Main Info")
                    && imagesLinkTextView.getText().toString().equals("Images")

        );
    }

    private boolean imagesLayoutHasBeenSelected() {
        return  ( energyInfoLinkTextView.getText().toString().equals("Energy Info")
                    && notesLinkTextView.getText().toString().equals("Notes")
                    && docsLinkTextView.getText().toString().equals("Documents")
                    && imagesLinkTextView.getText().toString().equals("Main Info")
        );
    }

    /**
     * INVISIBLE hides a panel but keeps its layout space, unlike GONE. Each of these five methods
     * leaves exactly one panel visible.
     */
    private void showMainInfoLayout() {
        mainInfoLayout.setVisibility(View.VISIBLE);
        notesLayout.setVisibility(View.INVISIBLE);
        energyInfoLayout.setVisibility(View.INVISIBLE);
        docsLayout.setVisibility(View.INVISIBLE);
        imagesLayout.setVisibility(View.INVISIBLE);
    }

    private void showEnergyInfoLayout() {
        mainInfoLayout.setVisibility(View.INVISIBLE);
        energyInfoLayout.setVisibility(View.VISIBLE);
        notesLayout.setVisibility(View.INVISIBLE);
        docsLayout.setVisibility(View.INVISIBLE);
        imagesLayout.setVisibility(View.INVISIBLE);
    }

    private void showNotesLayout() {
        mainInfoLayout.setVisibility(View.INVISIBLE);
        energyInfoLayout.setVisibility(View.INVISIBLE);
        notesLayout.setVisibility(View.VISIBLE);
        docsLayout.setVisibility(View.INVISIBLE);
        imagesLayout.setVisibility(View.INVISIBLE);
    }

    private void showDocsLayout() {
        mainInfoLayout.setVisibility(View.INVISIBLE);
        energyInfoLayout.setVisibility(View.INVISIBLE);
        notesLayout.setVisibility(View.INVISIBLE);
        docsLayout.setVisibility(View.VISIBLE);
        imagesLayout.setVisibility(View.INVISIBLE);
    }

    private void showImagesLayout() {
        mainInfoLayout.setVisibility(View.INVISIBLE);
        energyInfoLayout.setVisibility(View.INVISIBLE);
        notesLayout.setVisibility(View.INVISIBLE);
        docsLayout.setVisibility(View.INVISIBLE);
        imagesLayout.setVisibility(View.VISIBLE);
    }

    // method to show the lead's notes
    public void lookUpNotes (View view) {
        // The same toggle as lookUpEnergyInfo, for the notes panel. From another panel it restores
        // that panel's label and opens notes; while notes is open it returns to the main panel.
        if (wasSelectionMade) {
            if (noLayoutHasBeenSelected()) {
                // set link name so it can be reset
                notesLinkTextView.setText("Main Info");
                showNotesLayout();
            } else if (energyLayoutHasBeenSelected()) {
                energyInfoLinkTextView.setText("Energy Info");
                notesLinkTextView.setText("Main Info");
                showNotesLayout();
            } else if (notesLayoutHasBeenSelected()) {
                notesLinkTextView.setText("Notes");
                showMainInfoLayout();
            } else if (docsLayoutHasBeenSelected()) {
                docsLinkTextView.setText("Documents");
                notesLinkTextView.setText("Main Info");
                showNotesLayout();
            } else if (imagesLayoutHasBeenSelected()) {
                imagesLinkTextView.setText("Images");
                notesLinkTextView.setText("Main Info");
                showNotesLayout();
            }
        }
    }

    // method to show the lead's docs
    public void lookUpDocs (View view) {
        // The same toggle for the documents panel. Its link is hidden for positions other than
        // closer and admin, so for those users this method only runs if something else calls it.
        if (wasSelectionMade) {
            if (noLayoutHasBeenSelected()) {
                docsLinkTextView.setText("Main Info");
                showDocsLayout();
            } else if (energyLayoutHasBeenSelected()) {
                energyInfoLinkTextView.setText("Energy Info");
                docsLinkTextView.setText("Main Info");
                showDocsLayout();
            } else if (notesLayoutHasBeenSelected()) {
                notesLinkTextView.setText("Notes");
                docsLinkTextView.setText("Main Info");
                showDocsLayout();
            } else if (docsLayoutHasBeenSelected()) {
                docsLinkTextView.setText("Documents");
                showMainInfoLayout();
            } else if (imagesLayoutHasBeenSelected()) {
                imagesLinkTextView.setText("Images");
                docsLinkTextView.setText("Main Info");
                showDocsLayout();
            }
        }
    }

    // method to show the lead's images
    public void lookUpImages (View view) {
        // The same toggle for the images panel, whose WebView populateInfo loads when a lead is
        // selected.
        if (wasSelectionMade) {
            if (noLayoutHasBeenSelected()) {
                imagesLinkTextView.setText("Main Info");
                showImagesLayout();
            } else if (energyLayoutHasBeenSelected()) {
                energyInfoLinkTextView.setText("Energy Info");
                imagesLinkTextView.setText("Main Info");
                showImagesLayout();
            } else if (notesLayoutHasBeenSelected()) {
                notesLinkTextView.setText("Notes");
                imagesLinkTextView.setText("Main Info");
                showImagesLayout();
            } else if (docsLayoutHasBeenSelected()) {
                docsLinkTextView.setText("Documents");
                imagesLinkTextView.setText("Main Info");
                showImagesLayout();
            } else if (imagesLayoutHasBeenSelected()) {
                imagesLinkTextView.setText("Images");
                showMainInfoLayout();
            }
        }

    }

    // method to add a document
    public void addNewDoc (View view) {
        // There is no selection check here, so the precondition is that a lead has been tapped;
        // leadID is null until then. The add screen receives the id of the last lead populated.
        Intent i = new Intent(LeadMGMTActivity.this, AddDocumentActivity.class);
        i.putExtra("lead_id", leadID.toString());
        startActivity(i);
    }

    // method to add a note
    public void addNewNote (View view) {
        // Same precondition as addNewDoc: leadID must have been set by a tap before this is
        // pressed.
        Intent i = new Intent(LeadMGMTActivity.this, AddNoteActivity.class);
        i.putExtra("lead_id", leadID.toString());
        startActivity(i);
    }

    // method to link up all menu elements during create
    private void setUpLayoutElements () {

        // main lead info views
        leadSearchEditText = (EditText) findViewById(R.id.leadsSearchEditText);
        // Each cast is only as correct as the view type in activity_lead_mgmt. An id missing from
        // that layout leaves its field null.
        leadStatusTextView = (TextView) findViewById(R.id.leadStatusTextView);
        person1NameTextView = (TextView) findViewById(R.id.leadPerson1FullNameTextView);
        person2NameTextView = (TextView) findViewById(R.id.leadPerson2FullNameTextView);
        personHomePhoneTextView = (TextView) findViewById(R.id.leadPersonHomePhoneTextView);
        personWorkPhoneTextView = (TextView) findViewById(R.id.leadPersonWorkPhoneTextView);
        personCellPhoneTextView = (TextView) findViewById(R.id.leadPersonCellPhoneTextView);
        person2HomePhoneTextView = (TextView) findViewById(R.id.leadPerson2HomePhoneTextView);
        person2WorkPhoneTextView = (TextView) findViewById(R.id.leadPerson2WorkPhoneTextView);
        person2CellPhoneTextView = (TextView) findViewById(R.id.leadPerson2CellPhoneTextView);
        person1EmailTextView = (TextView) findViewById(R.id.leadPerson1EmailTextView);
        person2EmailTextView = (TextView) findViewById(R.id.leadPerson2EmailTextView);
        addressTextView = (TextView) findViewById(R.id.leadAddressTextView);

        appointmentCreationDateTextView = (TextView) findViewById(R.id.appointmentCreationDateTextView);
        appointmentDateTextView = (TextView) findViewById(R.id.appointmentDateTextView);
        appointmentStartTextView = (TextView) findViewById(R.id.appointmentStartTimeTextView);
        appointmentEndTextView = (TextView) findViewById(R.id.appointmentEndTimeTextView);
        appointmentDetailsTextView = (TextView) findViewById(R.id.appointmentDetailsTextView);

        // disposition link
        dispositionTextView = (TextView) findViewById(R.id.mgmtDispositionLink);

        // these are some of the links for the different layouts
        energyInfoLinkTextView = (TextView) findViewById(R.id.leadEnergyInfoLink);
        notesLinkTextView = (TextView) findViewById(R.id.leadEnergyNotesLink);
        docsLinkTextView = (TextView) findViewById(R.id.leadDocsLink);
        bookAppointmentButton = (Button) findViewById(R.id.bookAppointmentButton);

        // parents for other info layouts
        mainInfoLayout = (LinearLayout) findViewById(R.id.leadMainInfoLayout);
        energyInfoLayout = (LinearLayout) findViewById(R.id.leadEnergyInfoLayout);
        notesLayout = (LinearLayout) findViewById(R.id.leadtNotesLayout);
        docsLayout = (LinearLayout) findViewById(R.id.leadDocsLayout);

        // these are from the energy layout
        serviceTypeTextView = (TextView) findViewById(R.id.leadEnergyServiceType);
        voltConfigTextView = (TextView) findViewById(R.id.leadVoltageConfig);
        utilityCompanyTextView = (TextView) findViewById(R.id.leadUtilityCompany);
        utilityAcctNumTextView = (TextView) findViewById(R.id.leadUtilityAcctNum);
        avgUsageTextView = (TextView) findViewById(R.id.leadAvgBillAmount);
        energyNotesTextView = (TextView) findViewById(R.id.leadEnergyNotes);

        // closer for the appt
        appointmentCloserTextView = (TextView) findViewById(R.id.appointmentCloserTextView);

        // doc view
        docListView = (ListView) findViewById(R.id.leadDocList);

        // note view
        noteListView = (ListView) findViewById(R.id.leadNoteList);

        // get and set up lead list data
        LeadListView = (ListView) findViewById(R.id.leadListView);

        // get and set up images layout
        imagesLayout = (LinearLayout) findViewById(R.id.leadImagesLayout);
        imagesLinkTextView = (TextView) findViewById(R.id.leadImagesLink);

        // second customer layout inside of main info
        customer2Layout = (LinearLayout) findViewById(R.id.customer2DisplayLayout);

        // webview to get the street view
        leadStreetView = (WebView) findViewById(R.id.leadStreetView);

        // image view for loading images in images tab
        viewImagesWebView = (WebView) findViewById(R.id.leadImageWebView);

        // progress bars for the lead list load and image webview load
        loadLeadProgressBar = (ProgressBar) findViewById(R.id.loadLeadProgress);
        loadImageProgressBar = (ProgressBar) findViewById(R.id.loadImageProgress);
    }

    /**
     * True for null, for text that is only whitespace, and for the text "null" after trimming,
     * which is what org.json's getString gives for a JSON null. For example, "  null " counts as
     * empty and "nullable" does not.
     */
    private boolean isEmptyString( String s ) {
        return s == null || s.trim().equals("null") || s.trim().length() <= 0;
    }

    // only requests to the app server carry the user id and api key
    private boolean isAppServerUrl(String url) {
        // Compares the URL's host with the app server's host, ignoring case. A different host or a
        // subdomain gives false, and so does a string that URL cannot parse, which limits where
        // the images WebView adds the user id and key.
        try {
            return "app.fieldcrm.example".equalsIgnoreCase(new URL(url).getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private void populateInfo(int position) {
        // This local shadows the int field of the same name: the field keeps the list position,
        // and this local holds the LeadModel.
        LeadModel selectedLead;
        // Positions come from the adapter, which shows the filtered rows while a search is active,
        // so the model list that matches those rows must be used.
        if ( wasFiltered ){
            selectedLead = filteredleads.get(position);
        }else{
            selectedLead = leadArray.get(position);
        }

        // leadID is read later by GetNotes on its background thread and by every action method, so
        // it must be set before the tasks start.
        leadID = new StringBuilder(selectedLead.getLeadID());

        // Documents and notes load in the background; dispID and isProposalRequired are only valid
        // after GetNotes has finished, and dispID stays null until then.
        dispID = null;
        // GetDocs receives the id as a parameter, while GetNotes reads the leadID field when it
        // runs. With execute, both go to AsyncTask's default serial executor and run one after the
        // other.
        new GetDocs().execute(leadID.toString());
        new GetNotes().execute();
        // Every stored lead has at least one customer, because GetLeads reads the address from
        // Customer[0] and abandons the whole load when that entry is missing.
        CustomerModel customer1 = selectedLead.getCustomer(0);

        // custID is updated only for a non-empty id; otherwise it keeps whatever it held before.
        if (!isEmptyString(customer1.getCustomerID())) {
            custID = new StringBuilder(customer1.getCustomerID());
        }

        if (! isEmptyString(customer1.getFullName())) {
            person1NameTextView.setText(customer1.getFullName());
        } else {
            person1NameTextView.setText("");
        }

        if (! isEmptyString(customer1.getEmail())) {
            person1EmailTextView.setText(customer1.getEmail());
        } else {
            person1EmailTextView.setText("");
        }

        // A phone is shown as 3-3-4 digits when exactly ten characters remain after removing
        // dashes, so "1234567890" becomes "123-456-7890". Otherwise the dash-free text gets "
        // Invalid", so "123-4567" shows as "1234567 Invalid". Only dashes are removed, so "(123)
        // 4567890" is also shown as invalid.
        if (! isEmptyString(customer1.getHomePhone())) {
            if (customer1.getHomePhone().replace("-", "").length() == 10) {
                String temp = customer1.getHomePhone().replace("-", "");
                String newCharSeq = temp.substring(0, 3) + "-" + temp.substring(3, 6) + "-" + temp.substring(6, 10);
                personHomePhoneTextView.setText(newCharSeq);
            } else {
                String temp = customer1.getHomePhone().replace("-", "") + " Invalid";
                personHomePhoneTextView.setText(temp);
            }
        } else {
            personHomePhoneTextView.setText("");
        }

        if (! isEmptyString(customer1.getWorkPhone())) {
            // Follows the same rule as the home phone. The extension is added only to a valid
            // number, so extension "12" gives "123-456-7890 x12".
            if (customer1.getWorkPhone().replace("-", "").length() == 10) {
                String temp = customer1.getWorkPhone().replace("-", "");
                String newCharSeq = temp.substring(0, 3) + "-" + temp.substring(3, 6) + "-" + temp.substring(6, 10);
                if (!isEmptyString(customer1.getWorkExt())) {
                    newCharSeq += " x" + customer1.getWorkExt();
                }
                personWorkPhoneTextView.setText(newCharSeq);
            } else {
                String temp = customer1.getWorkPhone().replace("-", "") + " Invalid";
                personWorkPhoneTextView.setText(temp);
            }
        } else {
            personWorkPhoneTextView.setText("");
        }

        if (! isEmptyString(customer1.getCellPhone())) {
            if (customer1.getCellPhone().replace("-", "").length() == 10) {
                String temp = customer1.getCellPhone().replace("-", "");
                String newCharSeq = temp.substring(0, 3) + "-" + temp.substring(3, 6) + "-" + temp.substring(6, 10);
                personCellPhoneTextView.setText(newCharSeq);
            } else {
                String temp = customer1.getCellPhone().replace("-", "") + " Invalid";
                personCellPhoneTextView.setText(temp);
            }
        } else {
            personCellPhoneTextView.setText("");
        }
        // get the second customer off the model and show if present
        if (selectedLead.getNumberOfCustomers() > 1) {
            customer2Layout.setVisibility(View.VISIBLE);
            // WRAP_CONTENT params are restored here because the else branch shrinks the layout to
            // 0 by 0. setMargins takes pixels, so the 50 left indent is not scaled for screen
            // density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(50, 0, 0, 0);
            customer2Layout.setLayoutParams(params);
            customer2Layout.setLayoutParams(params);

            // Customer 2 uses the same blank-on-empty and phone-format rules as customer 1.
            CustomerModel customer2 = selectedLead.getCustomer(1);

            if (!isEmptyString(customer2.getFullName())) {
                person2NameTextView.setText(customer2.getFullName());
            } else {
                person2NameTextView.setText("");
            }

            if (!isEmptyString(customer2.getEmail())) {
                person2EmailTextView.setText(customer2.getEmail());
            } else {
                person2EmailTextView.setText("");
            }

            if (!isEmptyString(customer2.getHomePhone())) {
                if (customer2.getHomePhone().replace("-", "").length() == 10) {
                    String temp = customer2.getHomePhone().replace("-", "");
                    String newCharSeq = temp.substring(0, 3) + "-" + temp.substring(3, 6) + "-" + temp.substring(6, 10);
                    person2HomePhoneTextView.setText(newCharSeq);
                } else {
                    String temp = customer2.getHomePhone().replace("-", "") + " Invalid";
                    person2HomePhoneTextView.setText(temp);
                }
            } else {
                person2HomePhoneTextView.setText("");
            }

            if (!isEmptyString(customer2.getWorkPhone())) {
                if (customer2.getWorkPhone().replace("-", "").length() == 10) {
                    String temp = customer2.getWorkPhone().replace("-", "");
                    String newCharSeq = temp.substring(0, 3) + "-" + temp.substring(3, 6) + "-" + temp.substring(6, 10);
                    if (!isEmptyString(customer2.getWorkExt())) {
                        newCharSeq += " x" + customer2.getWorkExt();
                    }
                    person2WorkPhoneTextView.setText(newCharSeq);
                } else {
                    String temp = customer2.getWorkPhone().replace("-", "") + " Invalid";
                    person2WorkPhoneTextView.setText(temp);
                }
            } else {
                person2WorkPhoneTextView.setText("");
            }

            if (!isEmptyString(customer2.getCellPhone())) {
                if (customer2.getCellPhone().replace("-", "").length() == 10) {
                    String temp = customer2.getCellPhone().replace("-", "");
                    String newCharSeq = temp.substring(0, 3) + "-" + temp.substring(3, 6) + "-" + temp.substring(6, 10);
                    person2CellPhoneTextView.setText(newCharSeq);
                } else {
                    String temp = customer2.getCellPhone().replace("-", "") + " Invalid";
                    person2CellPhoneTextView.setText(temp);
                }
            } else {
                person2CellPhoneTextView.setText("");
            }

        } else {
            // INVISIBLE keeps the layout's space, so it is the 0 by 0 params that collapse it. The
            // next lead with two customers gets its size back from the branch above.
            customer2Layout.setVisibility(View.INVISIBLE);
            customer2Layout.setLayoutParams(new LinearLayout.LayoutParams(0, 0)); //hides view
        }

        // getFullAddress is built by LeadModel from the address fields GetLeads copied from the
        // first customer.
        if (! isEmptyString(selectedLead.getFullAddress())) {
            addressTextView.setText(selectedLead.getFullAddress());

        } else {
            addressTextView.setText("");
        }

        // A lead without coordinates leaves lat or lon null, so it is not shown on the map.
        if (! isEmptyString(selectedLead.getLatitude())) {
            // The coordinate text is copied into new builders, so showOnMap passes the values of
            // the lead selected last.
            lat = new StringBuilder();
            lat.append(selectedLead.getLatitude());
        } else {
            lat = null;
        }
        if (! isEmptyString(selectedLead.getLongitude())) {
            lon = new StringBuilder();
            lon.append(selectedLead.getLongitude());
        } else {
            lon = null;
        }

        // Disposition type ids are 1-based positions in R.array.dispositions, so id "3" shows
        // entry index 2 after "Status: ".
        if (! isEmptyString(selectedLead.getDispositionID())) {
            String[] dispositionArray = getResources().getStringArray(R.array.dispositions);
            String disposition = "Status: " + dispositionArray[Integer.parseInt(selectedLead.getDispositionID()) - 1];
            leadStatusTextView.setText(disposition);
        } else {
            leadStatusTextView.setText("Status: Unknown");
        }


        // A lead with an appointment date hides the book button and one without shows it. The same
        // text later decides, through showClosedWon, whether closed won is offered.
        if (! isEmptyString(selectedLead.getAppointmentDate())) {
            appointmentDateTextView.setText(selectedLead.getAppointmentDate());
            bookAppointmentButton.setVisibility(View.INVISIBLE);
        } else {
            appointmentDateTextView.setText("");
            bookAppointmentButton.setVisibility(View.VISIBLE);
        }

        // A lead with no entry in the closers map gets an empty closer line.
        if (closerNameMap.containsKey(selectedLead.getLeadID())) {
            appointmentCloserTextView.setText(closerNameMap.get(selectedLead.getLeadID()));
        } else {
            appointmentCloserTextView.setText("");
        }

        if (! isEmptyString(selectedLead.getAppointmentStartTime())) {
            appointmentStartTextView.setText(selectedLead.getAppointmentStartTime());
        } else {
            appointmentStartTextView.setText("");
        }

        if (! isEmptyString(selectedLead.getAppointmentEndTime())) {
            appointmentEndTextView.setText(selectedLead.getAppointmentEndTime());
        } else {
            appointmentEndTextView.setText("");
        }

        if (! isEmptyString(selectedLead.getAppointmentCreationDate())) {
            appointmentCreationDateTextView.setText(selectedLead.getAppointmentCreationDate());
        } else {
            appointmentCreationDateTextView.setText("");
        }

        if (! isEmptyString(selectedLead.getAppointmentDetails())) {
            appointmentDetailsTextView.setText(selectedLead.getAppointmentDetails());
        } else {
            appointmentDetailsTextView.setText("");
        }


        if (! isEmptyString(selectedLead.getEnergyServiceType())) {
            serviceTypeTextView.setText(selectedLead.getEnergyServiceType());
        } else {
            serviceTypeTextView.setText("");
        }

        if (! isEmptyString(selectedLead.getVoltageConfig())) {
            voltConfigTextView.setText(selectedLead.getVoltageConfig());
        } else {
            voltConfigTextView.setText("");
        }

        if (! isEmptyString(selectedLead.getUtilityCompany())) {
            utilityCompanyTextView.setText(selectedLead.getUtilityCompany());
        } else {
            utilityCompanyTextView.setText("");
        }

        if (! isEmptyString(selectedLead.getUtilityAccountNumber())) {
            utilityAcctNumTextView.setText(selectedLead.getUtilityAccountNumber());
        } else {
            utilityAcctNumTextView.setText("");
        }

        // The stored usage string is shown with " kWh" added, so "850" becomes "850 kWh".
        if (! isEmptyString(selectedLead.getAverageMonthlyUsage())) {
            String usage = selectedLead.getAverageMonthlyUsage() + " kWh";
            avgUsageTextView.setText(usage);
        } else {
            avgUsageTextView.setText("");
        }

        if (! isEmptyString(selectedLead.getEnergyNotes())) {
            energyNotesTextView.setText(selectedLead.getEnergyNotes());
        } else {
            energyNotesTextView.setText("");
        }

        // get street view
        leadStreetView.setWebViewClient(new WebViewClient());
        // The address is wrapped in single quotes inside the location parameter and is
        // URL-encoded, so a '#' or '&' in it stays part of the location.
        leadStreetView.loadUrl(
                "https://maps.googleapis.com/maps/api/streetview?size=210x210&location='" +
                        Uri.encode(selectedLead.getFullAddress()) + "'" +
                        "&key=YOUR_GOOGLE_MAPS_API_KEY"
        );

        //load images from server using custom WebViewClient
        viewImagesWebView.loadUrl("about:blank");

        // The blank page loaded just before clears the previous lead's images while the
        // authenticated page is prepared. Any exception in this block is only printed, and the
        // views filled above stay as they are.
        try {
            // These headers are used by shouldOverrideUrlLoading and are read from prefs once per
            // selection. shouldInterceptRequest reads prefs again on each request instead.
            final Map<String, String> headers = new HashMap<>();
            headers.put("UserID", String.valueOf(prefs.getInt("user_id", 0)));
            headers.put("APIKey", prefs.getString("api_token", ""));


            // The images page is addressed by the selected lead's id.
            String url = "https://app.fieldcrm.example/leads/app_view_images/" + leadID.toString();

            // webview needs to support different versions; Lollipop introduced the WebResourceRequest callbacks
            viewImagesWebView.setWebViewClient(new WebViewClient() {
                // this manifests as a loading bar
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The bar follows page loads in this WebView, not individual images.
                    loadImageProgressBar.setProgress(0);
                    loadImageProgressBar.setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    loadImageProgressBar.setProgress(100);
                    loadImageProgressBar.setVisibility(View.INVISIBLE);
                    super.onPageFinished(view, url);
                }

                // Lollipop and forward (SDK >= 21)
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view,
                                                                  WebResourceRequest request) {

                    // A request for another host returns null, which lets the WebView load it
                    // itself without the user id and key.
                    if (!isAppServerUrl(request.getUrl().toString())) {
                        return null;
                    }
                    // If the connection fails, null is returned and the WebView loads that request
                    // itself, without the extra headers.
                    WebResourceResponse response = null;
                    try {
                        URL urlNonString = new URL(request.getUrl().toString());
                        // The request is repeated with HttpURLConnection's default GET. Only the
                        // user id and key are added; the original request's method and headers are
                        // not carried over.
                        HttpURLConnection urlConnection = (HttpURLConnection) urlNonString.openConnection();
                        urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                        urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                        InputStream inputStream = urlConnection.getInputStream();
                        response = new WebResourceResponse("text/html", "UTF-8", inputStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return response;
                }

                // Lollipop and forward (SDK >= 21 )
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView webview,
                                                        WebResourceRequest request) {
                    // Navigation to another host returns false, so the WebView follows it
                    // normally. Navigation within the app server is reloaded with the header map
                    // and reported as handled.
                    if (!isAppServerUrl(request.getUrl().toString())) {
                        return false;
                    }
                    try {
                        // reload the url with the auth headers
                        URL urlNonString = new URL(request.getUrl().toString());
                        // The string is only passed through URL and back. A malformed address
                        // throws here, and the navigation is still reported as handled with
                        // nothing loaded.
                        webview.loadUrl(urlNonString.toString(), headers);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // the url is handled here
                    return true;
                }

                // KitKat and backwards support (SDK < 21)
                @SuppressWarnings("deprecation")
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                    // The same host check as the newer overload, in the string-based callback that
                    // WebView uses below Lollipop.
                    if (!isAppServerUrl(url)) {
                        return null;
                    }
                    WebResourceResponse response = null;
                    try {
                        URL urlNonString = new URL(url);
                        // As in the newer overload, this is a default GET carrying the two
                        // headers. A failure returns null, and the WebView then loads the request
                        // itself.
                        HttpURLConnection urlConnection = (HttpURLConnection) urlNonString.openConnection();
                        urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                        urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                        InputStream inputStream = urlConnection.getInputStream();
                        response = new WebResourceResponse("text/html", "UTF-8", inputStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return response;
                }

                // KitKat and backwards support (SDK < 21)
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                    // For older APIs: other hosts load normally, while app-server pages are
                    // reloaded with the header map and reported as handled.
                    if (!isAppServerUrl(url)) {
                        return false;
                    }
                    webview.loadUrl(url, headers);

                    // the url is handled here
                    return true;
                }
            });

            //used for debugging
            Log.i("URL", url);

            // render the webview in software
            viewImagesWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // This first load also passes through shouldInterceptRequest, since its host is the
            // app server, and that is where its headers are added.
            viewImagesWebView.loadUrl(url);
        } catch (Exception e) {
            // A failure while setting up the images view is only printed; the rest of populateInfo
            // has already run.
            e.printStackTrace();
        }
    }

    // method to clear all lead data when reset required
    private void resetAll() {

        // Clearing wasSelectionMade disables the action methods until a new row is tapped. Fields
        // not cleared here are overwritten by the next populateInfo.
        wasSelectionMade = false;

        leadStatusTextView.setText("Status:");

        person1NameTextView.setText("");

        personHomePhoneTextView.setText("");

        person1EmailTextView.setText("");

        // Only visibility is changed here; populateInfo sets the layout's size again for each
        // lead.
        customer2Layout.setVisibility(View.INVISIBLE);

        addressTextView.setText("");


        appointmentDateTextView.setText("");

        appointmentCloserTextView.setText("");

        appointmentStartTextView.setText("");

        appointmentEndTextView.setText("");

        appointmentCreationDateTextView.setText("");

        // The energy, notes and docs labels return to their defaults and their panels are hidden,
        // with the main panel shown.
        energyInfoLinkTextView.setText("Energy Info");
        energyInfoLayout.setVisibility(View.INVISIBLE);
        notesLinkTextView.setText("Notes");
        notesLayout.setVisibility(View.INVISIBLE);
        docsLinkTextView.setText("Documents");
        docsLayout.setVisibility(View.INVISIBLE);
        mainInfoLayout.setVisibility(View.VISIBLE);
    }


    /**
     * True when proposals are not required and an appointment date is shown. A lead with a date
     * and proposalsRequired false gets the list that starts with closed won; a lead without a date
     * gets the shorter list.
     */
    private boolean showClosedWon() {
        return  !isProposalRequired &&
                !isEmptyString(appointmentDateTextView.getText().toString());
    }

    // method to set disposition
    public void dispositionLead(View view) {
        // Without a selected lead there is no leadID, and until its notes have loaded there is no
        // dispID, so the button does nothing.
        if ( wasSelectionMade && dispID != null ) {
            // Disposition is a two-step flow. The first dialog records a list index, and a second
            // dialog per choice collects the detail the server needs before SetDisposition posts
            // the JSON.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // if proposals not required and appt date not null:
            // user is able to mark a closed won
            if ( showClosedWon() ) {
                // A starting checked index of -1 means no row is preselected. A tap only records
                // the index, and Select acts on it.
                builder
                        .setSingleChoiceItems(getResources().
                                getStringArray(R.array.disp_for_set_disp), -1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        selectedDisposition = item;
                                        Log.i("disp selected", item + " "
                                                + getResources().
                                                getStringArray(R.array.dispositions)[item]);
                                    }
                                })
                        // Set the dialog title
                        .setTitle("Select Disposition.")

                        // Set the action buttons
                        .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                            // The second step runs when Select is pressed and branches on
                            // selectedDisposition. Rows 8 to 15 post at once without a second
                            // dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // ask for the details of the selected disposition

                                AlertDialog.Builder nextDialog = new AlertDialog.Builder(LeadMGMTActivity.this);
                                LinearLayout.LayoutParams matchWrap = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                );

                                LinearLayout.LayoutParams matchMatch = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.MATCH_PARENT
                                );

                                // reason and callBackView are created before the switch for
                                // whichever case needs them, and each is used by at most one
                                // dialog per click.
                                final EditText reason = new EditText(LeadMGMTActivity.this);
                                reason.setLayoutParams(matchMatch);
                                final View callBackView = View.inflate(LeadMGMTActivity.this, R.layout.disposition_callback_dialog, null);

                                // In this list, index 0 maps to type "1" and index 1 to type "2".
                                // From index 2 up, index i maps to type i + 2, so 2 gives "4" and
                                // 15 gives "17". Type "3" is not sent from this list.
                                switch (selectedDisposition) {

                                    // Closed won asks for the kWh and posts type "1" with a
                                    // LeadKwh field.
                                    case 0:
                                        final EditText kiloWattInput = new EditText(LeadMGMTActivity.this);
                                        kiloWattInput.setLayoutParams(matchWrap);
                                        nextDialog.setTitle("Enter kWh for \"Closed (Won) \"")
                                                .setView(kiloWattInput)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // An empty kWh field shows a toast and posts
                                                                // nothing; the dialog still closes, because
                                                                // AlertDialog buttons dismiss it.
                                                                if (!isEmptyString(kiloWattInput.getText().toString())) {
                                                                    try {

                                                                        // The body has the shape {"LeadDisposition": {"id":
                                                                        // dispID, "lead_id": leadID, "disposition_type_id":
                                                                        // "1", "LeadKwh": text}}. Every disposition sends
                                                                        // the same LeadDisposition object with its own type
                                                                        // id and detail fields.
                                                                        JSONObject object = new JSONObject();
                                                                        // dispID comes from GetNotes for the selected lead.
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "1");
                                                                        object.put("LeadKwh", kiloWattInput.getText().toString());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "kWh needed for \"Closed (Won) \"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    // Customer no show requires a reason and posts type "2"; empty
                                    // text gives a toast instead.
                                    case 1:
                                        nextDialog.setTitle("Enter Reason for \"Customer No Show\"")
                                                .setView(reason)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (!isEmptyString(reason.getText().toString())) {
                                                                    try {

                                                                        JSONObject object = new JSONObject();
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "2");
                                                                        object.put("reason", reason.getText().toString());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "Enter a reason for \"Customer No Show\"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    // Rows 2 and 3 both collect a callback date, time and reason.
                                    // They differ only in the type id they post, "4" and "5".
                                    case 2:
                                        nextDialog.setTitle("Enter Date, Time, Reason for \"Callback\"")
                                                .setView(callBackView)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // read date, time and reason from the callback layout
                                                                LinearLayout thisLayout = (LinearLayout) callBackView;
                                                                // The children are read by position in
                                                                // disposition_callback_dialog: index 1 is a layout
                                                                // holding the DatePicker and then the TimePicker,
                                                                // and index 3 is the reason field. Reordering that
                                                                // layout breaks these casts.
                                                                LinearLayout dateAndTime = (LinearLayout) thisLayout.getChildAt(1);
                                                                DatePicker datePicker = (DatePicker) dateAndTime.getChildAt(0);
                                                                TimePicker timePicker = (TimePicker) dateAndTime.getChildAt(1);
                                                                EditText callBackReason = (EditText) thisLayout.getChildAt(3);
                                                                if (!isEmptyString(callBackReason.getText().toString())) {
                                                                    try {

                                                                        JSONObject object = new JSONObject();
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "4");
                                                                        object.put("reason", callBackReason.getText().toString());

                                                                        JSONObject apptObject = new JSONObject();
                                                                        // DatePicker months are 0-based, hence the + 1. No
                                                                        // zero padding is added, so the fifth day of the
                                                                        // third month gives a string ending in "-3-5".
                                                                        String eventDate = datePicker.getYear() + "-"
                                                                                + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth();
                                                                        Log.i("date", eventDate);
                                                                        apptObject.put("event_date", eventDate);
                                                                        // getCurrentHour gives 0 to 23 whatever the picker's
                                                                        // display mode, and minutes are not padded, so 9:05
                                                                        // PM is sent as "21:5".
                                                                        apptObject.put("start", timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);
                                                                        // Callback bodies add an Appointment object next to
                                                                        // LeadDisposition, holding event_date and start.
                                                                        requestBody.put("Appointment", apptObject);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "Enter a reason for \"Callback\"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    // The same dialog and field reading as row 2, posting type
                                    // "5".
                                    case 3:
                                        nextDialog.setTitle("Enter Date, Time, Reason for \"Callback\"")
                                                .setView(callBackView)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // read date, time and reason from the callback layout
                                                                LinearLayout thisLayout = (LinearLayout) callBackView;
                                                                LinearLayout dateAndTime = (LinearLayout) thisLayout.getChildAt(1);
                                                                DatePicker datePicker = (DatePicker) dateAndTime.getChildAt(0);
                                                                TimePicker timePicker = (TimePicker) dateAndTime.getChildAt(1);
                                                                EditText callBackReason = (EditText) thisLayout.getChildAt(3);
                                                                if (!isEmptyString(callBackReason.getText().toString())) {
                                                                    try {

                                                                        JSONObject object = new JSONObject();
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "5");
                                                                        object.put("reason", callBackReason.getText().toString());

                                                                        JSONObject apptObject = new JSONObject();
                                                                        String eventDate = datePicker.getYear() + "-"
                                                                                + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth();
                                                                        Log.i("date", eventDate);
                                                                        apptObject.put("event_date", eventDate);
                                                                        apptObject.put("start", timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);
                                                                        requestBody.put("Appointment", apptObject);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "Enter a reason for \"Callback\"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    // Lost for failed credit requires a reason and posts type "6".
                                    case 4:
                                        nextDialog.setTitle("Enter Reason for \"Opportunity lost(failed credit)\"")
                                                .setView(reason)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (!isEmptyString(reason.getText().toString())) {
                                                                    try {

                                                                        JSONObject object = new JSONObject();
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "6");
                                                                        object.put("reason", reason.getText().toString());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "Enter a reason for \"Opportunity lost(failed credit)\"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    // Lost on price requires a reason and posts type "7".
                                    case 5:
                                        nextDialog.setTitle("Enter Reason for \"Opportunity lost(price too high)\"")
                                                .setView(reason)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (!isEmptyString(reason.getText().toString())) {
                                                                    try {

                                                                        JSONObject object = new JSONObject();
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "7");
                                                                        object.put("reason", reason.getText().toString());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "Enter a reason for \"Opportunity lost(price too high)\"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    // Lost to another company requires a reason and posts type
                                    // "8".
                                    case 6:
                                        nextDialog.setTitle("Enter Reason for \"Opportunity lost(another company)\"")
                                                .setView(reason)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (!isEmptyString(reason.getText().toString())) {
                                                                    try {

                                                                        JSONObject object = new JSONObject();
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "8");
                                                                        object.put("reason", reason.getText().toString());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "Enter a reason for \"Opportunity lost(another company)\"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    // Lost for another cause requires a reason and posts type "9".
                                    case 7:
                                        nextDialog.setTitle("Enter Reason for \"Opportunity lost(other)\"")
                                                .setView(reason)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (!isEmptyString(reason.getText().toString())) {
                                                                    try {
                                                                        JSONObject object = new JSONObject();
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "9");
                                                                        object.put("reason", reason.getText().toString());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));


                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "Enter a reason for \"Opportunity lost(other)\"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    // Rows 8 to 15 need no detail. Their body holds only id,
                                    // lead_id and a type id from "10" to "17", and nextDialog is
                                    // not shown for them.
                                    case 8:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "10");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 9:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "11");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 10:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "12");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 11:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "13");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 12:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "14");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 13:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "15");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 14:

                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "16");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 15:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "17");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        })
                        .show();

                //if proposals are required, or there is no appt
                //disallow the setting of a closed won
            } else {
                // This list drops the closed won row, so each index maps to the type of the next
                // index in the other list. Index 0 maps to "2", and from index 1 up, index i maps
                // to type i + 3, so 1 gives "4" and 14 gives "17".
                builder
                        .setSingleChoiceItems(getResources().
                                        getStringArray(R.array.disp_for_set_disp_no_closed_won), -1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        selectedDisposition = item;
                                        Log.i("disp selected", item + " "
                                                + getResources().
                                                getStringArray(R.array.dispositions)[item]);
                                    }
                                })
                        // Set the dialog title
                        .setTitle("Select Disposition.")

                        // Set the action buttons
                        .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                            // The same two-step flow as the closed won branch; here rows 7 to 14
                            // post at once.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // ask for the details of the selected disposition

                                AlertDialog.Builder nextDialog = new AlertDialog.Builder(LeadMGMTActivity.this);
                                LinearLayout.LayoutParams matchWrap = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                );

                                LinearLayout.LayoutParams matchMatch = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.MATCH_PARENT
                                );

                                final EditText reason = new EditText(LeadMGMTActivity.this);
                                reason.setLayoutParams(matchMatch);
                                final View callBackView = View.inflate(LeadMGMTActivity.this, R.layout.disposition_callback_dialog, null);

                                switch (selectedDisposition) {

                                    // Row 0 is customer no show: a reason is required and type "2"
                                    // is posted.
                                    case 0:
                                        nextDialog.setTitle("Enter Reason for \"Customer No Show\"")
                                                .setView(reason)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (!isEmptyString(reason.getText().toString())) {
                                                                    try {

                                                                        JSONObject object = new JSONObject();
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "2");
                                                                        object.put("reason", reason.getText().toString());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "Enter a reason for \"Customer No Show\"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    // Rows 1 and 2 collect a callback date, time and reason, and
                                    // post types "4" and "5".
                                    case 1:
                                        nextDialog.setTitle("Enter Date, Time, Reason for \"Callback\"")
                                                .setView(callBackView)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // read date, time and reason from the callback layout
                                                                LinearLayout thisLayout = (LinearLayout) callBackView;
                                                                LinearLayout dateAndTime = (LinearLayout) thisLayout.getChildAt(1);
                                                                DatePicker datePicker = (DatePicker) dateAndTime.getChildAt(0);
                                                                TimePicker timePicker = (TimePicker) dateAndTime.getChildAt(1);
                                                                EditText callBackReason = (EditText) thisLayout.getChildAt(3);
                                                                if (!isEmptyString(callBackReason.getText().toString())) {
                                                                    try {

                                                                        JSONObject object = new JSONObject();
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "4");
                                                                        object.put("reason", callBackReason.getText().toString());

                                                                        JSONObject apptObject = new JSONObject();
                                                                        String eventDate = datePicker.getYear() + "-"
                                                                                + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth();
                                                                        Log.i("date", eventDate);
                                                                        apptObject.put("event_date", eventDate);
                                                                        apptObject.put("start", timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);
                                                                        requestBody.put("Appointment", apptObject);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "Enter a reason for \"Callback\"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    case 2:
                                        nextDialog.setTitle("Enter Date, Time, Reason for \"Callback\"")
                                                .setView(callBackView)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // read date, time and reason from the callback layout
                                                                LinearLayout thisLayout = (LinearLayout) callBackView;
                                                                LinearLayout dateAndTime = (LinearLayout) thisLayout.getChildAt(1);
                                                                DatePicker datePicker = (DatePicker) dateAndTime.getChildAt(0);
                                                                TimePicker timePicker = (TimePicker) dateAndTime.getChildAt(1);
                                                                EditText callBackReason = (EditText) thisLayout.getChildAt(3);
                                                                if (!isEmptyString(callBackReason.getText().toString())) {
                                                                    try {

                                                                        JSONObject object = new JSONObject();
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "5");
                                                                        object.put("reason", callBackReason.getText().toString());

                                                                        JSONObject apptObject = new JSONObject();
                                                                        String eventDate = datePicker.getYear() + "-"
                                                                                + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth();
                                                                        Log.i("date", eventDate);
                                                                        apptObject.put("event_date", eventDate);
                                                                        apptObject.put("start", timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);
                                                                        requestBody.put("Appointment", apptObject);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "Enter a reason for \"Callback\"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    // Row 3 is lost for failed credit: a reason is required and
                                    // type "6" is posted.
                                    case 3:
                                        nextDialog.setTitle("Enter Reason for \"Opportunity lost(failed credit)\"")
                                                .setView(reason)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (!isEmptyString(reason.getText().toString())) {
                                                                    try {

                                                                        JSONObject object = new JSONObject();
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "6");
                                                                        object.put("reason", reason.getText().toString());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "Enter a reason for \"Opportunity lost(failed credit)\"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    // Row 4 is lost on price: a reason is required and type "7" is
                                    // posted.
                                    case 4:
                                        nextDialog.setTitle("Enter Reason for \"Opportunity lost(price too high)\"")
                                                .setView(reason)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (!isEmptyString(reason.getText().toString())) {
                                                                    try {

                                                                        JSONObject object = new JSONObject();
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "7");
                                                                        object.put("reason", reason.getText().toString());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "Enter a reason for \"Opportunity lost(price too high)\"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    // Row 5 is lost to another company: a reason is required and
                                    // type "8" is posted.
                                    case 5:
                                        nextDialog.setTitle("Enter Reason for \"Opportunity lost(another company)\"")
                                                .setView(reason)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (!isEmptyString(reason.getText().toString())) {
                                                                    try {

                                                                        JSONObject object = new JSONObject();
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "8");
                                                                        object.put("reason", reason.getText().toString());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "Enter a reason for \"Opportunity lost(another company)\"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    // Row 6 is lost for another cause: a reason is required and
                                    // type "9" is posted.
                                    case 6:
                                        nextDialog.setTitle("Enter Reason for \"Opportunity lost(other)\"")
                                                .setView(reason)
                                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // no action needed
                                                    }
                                                })
                                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (!isEmptyString(reason.getText().toString())) {
                                                                    try {
                                                                        JSONObject object = new JSONObject();
                                                                        object.put("id", dispID.toString());
                                                                        object.put("lead_id", leadID.toString());
                                                                        object.put("disposition_type_id", "9");
                                                                        object.put("reason", reason.getText().toString());

                                                                        JSONObject requestBody = new JSONObject();
                                                                        requestBody.put("LeadDisposition", object);

                                                                        Log.i("request_body", String.valueOf(requestBody));
                                                                        new SetDisposition().execute(String.valueOf(requestBody));


                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(LeadMGMTActivity.this, "Enter a reason for \"Opportunity lost(other)\"", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                ).show();
                                        break;

                                    // Rows 7 to 14 post at once with types "10" to "17" and no
                                    // detail fields.
                                    case 7:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "10");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 8:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "11");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 9:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "12");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 10:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "13");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 11:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "14");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 12:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "15");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 13:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "16");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                    case 14:
                                        try {
                                            JSONObject object = new JSONObject();
                                            object.put("id", dispID.toString());
                                            object.put("lead_id", leadID.toString());
                                            object.put("disposition_type_id", "17");
                                            JSONObject requestBody = new JSONObject();
                                            requestBody.put("LeadDisposition", object);

                                            Log.i("request_body", String.valueOf(requestBody));
                                            new SetDisposition().execute(String.valueOf(requestBody));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            // Cancel closes the list dialog and sends no request.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        })
                        .show();
            }
        }
    }


    // custom class for get lead docs API call
    private class GetDocs extends AsyncTask<String, Void, String> {

        /**
         * Runs on a background thread, so it reads only prefs and its parameter, the lead id. It
         * returns the raw body for onPostExecute.
         */
        @Override
        protected String doInBackground(String... params) {

            // These two need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Will contain the raw JSON response as a string.
            String JsonResponse = null;

            try {
                // Documents are listed per lead id, which populateInfo passes in.
                URL url = new URL("https://api.fieldcrm.example/lead_documents/list_documents/" + params[0]);

                // Create the request, and open the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                // A plain GET with JSON content headers, plus the user id and API key as custom
                // headers.
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                // getInputStream throws an IOException for error statuses instead of returning
                // null, so such failures reach the catch below and yield null.
                if (inputStream == null) {
                    // Nothing to do
                    return null;
                }
                // InputStreamReader without a charset uses the platform default, which is UTF-8 on
                // Android.
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                    // But it does make debugging a *lot* easier if you print out the completed
                    // buffer for debugging.
                    Log.d("ContactsActivitySST",line);
                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    // Stream was empty. No point in parsing.
                    return null;
                }
                JsonResponse = buffer.toString();
            } catch (IOException e) {
                e.printStackTrace();
                // the response could not be read, so null is returned
            } finally {
                // The connection is disconnected whether or not the read succeeded. A failure
                // while closing the reader is only logged.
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

            // The result is null after a read failure or an empty body; otherwise it is the full
            // text with a newline after each line.
            return JsonResponse;
        }

        // show the received documents
        @Override
        protected void onPostExecute(String result) {
            // No response when the request failed
            if (result == null) {
                // After a failure, the doc list and leadDocuments keep what they held before.
                return;
            }
            try {
                // convert to jsonObject
                JSONObject response = new JSONObject(result);
                // A missing "lead_docs" array throws and is caught below, which also leaves the
                // list unchanged.
                JSONArray docJSONArray = response.getJSONArray("lead_docs");
                ArrayList<String> docArrayList = new ArrayList<>();

                // leadDocuments is rebuilt so that doc row i and leadDocuments.get(i) match. With
                // no documents it stays empty behind the placeholder row, which the click listener
                // checks for.
                leadDocuments = new ArrayList<>();
                // only display if documents exist
                if (docJSONArray.length() > 0) {

                    for (int i = 0; i < docJSONArray.length(); i++) {
                        JSONObject docObject = docJSONArray.getJSONObject(i);
                        String fileName;
                        // Plain documents carry "file_name" and proposals carry "name"; either one
                        // becomes the row text.
                        if (docObject.has("file_name")) {
                            fileName = docObject.getString("file_name");
                        } else {
                            fileName = docObject.getString("name");
                        }

                        String typeID;
                        boolean isProposal;

                        // A lead_document_type_id marks a plain document. Without it the entry is
                        // a proposal, and its proposal_type_id is stored in the proposal field
                        // instead.
                        if (docObject.has("lead_document_type_id")) {
                            typeID = docObject.getString("lead_document_type_id");
                            isProposal = false;
                        } else {
                            typeID = docObject.getString("proposal_type_id");
                            isProposal = true;
                        }

                        // Gson first fills any fields whose names match the JSON keys. The setters
                        // below then overwrite the fields this screen relies on.
                        LeadDocument leadDocument = gson.fromJson(String.valueOf(docObject),LeadDocument.class);

                        // A missing lead_id, id, url, site_url, created or signed key throws,
                        // which stops the whole list from being shown.
                        leadDocument.setLead_id(docObject.getInt("lead_id"));
                        leadDocument.setDocID(docObject.getString("id"));
                        leadDocument.setFileName(fileName);
                        leadDocument.setUrl(docObject.getString("url"));
                        leadDocument.setSiteURL(docObject.getString("site_url"));
                        leadDocument.setCreated(docObject.getString("created"));
                        // Boolean.parseBoolean is true only for "true" in any letter case, so the
                        // JSON value true read through getString gives true.
                        leadDocument.setSigned(Boolean.parseBoolean(docObject.getString("signed")));
                        if(isProposal){
                            leadDocument.setProposalTypeID(typeID);
                        }else{
                            leadDocument.setLeadDocTypeID(typeID);
                        }

                        leadDocuments.add(leadDocument);
                        docArrayList.add(fileName);

                        // Each document is written in its own transaction. copyToRealmOrUpdate
                        // replaces a stored record with the same primary key instead of adding a
                        // second one.
                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(leadDocument); //Persist unmanaged objects
                        realm.commitTransaction();
                    }
                } else {
                    docArrayList.add("No documents have been created.");
                }
                // set up adapter
                ArrayAdapter<String> docAdapter = new ArrayAdapter<>(
                        LeadMGMTActivity.this,
                        android.R.layout.simple_list_item_1,
                        docArrayList);

                // The adapter is replaced on every successful response.
                docListView.setAdapter(docAdapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // method for getting notes
    private class GetNotes extends AsyncTask<String, Void, String> {

        /**
         * Despite the name, this call fetches the lead's full record. From it come the notes, the
         * proposal rule and the disposition record id.
         */
        @Override
        protected String doInBackground(String... params) {

            // These two need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Will contain the raw JSON response as a string.
            String JsonResponse = null;

            try {
                // The path carries the leadID field as it is when the task runs, then user_id,
                // position_id as a string (default "0") and account_id.
                URL url = new URL("https://api.fieldcrm.example/leads/view/"
                        + leadID.toString() + "/" + prefs.getInt("user_id", 0) + "/"
                        + prefs.getString("position_id", "0") + "/" + prefs.getInt("account_id", 0));

                // Create the request, and open the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                if (inputStream == null) {
                    // Nothing to do
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                    // But it does make debugging a *lot* easier if you print out the completed
                    // buffer for debugging.
                    Log.d("ContactsActivitySST",line);
                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    // Stream was empty. No point in parsing.
                    return null;
                }
                JsonResponse = buffer.toString();
            } catch (Exception e) {
                // Unlike the other three tasks, this catch takes any Exception, so a runtime
                // failure also yields null.
                e.printStackTrace();
                // the response could not be read, so null is returned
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

        // show the received notes
        @Override
        protected void onPostExecute(String result) {
            // No response when the request failed
            if (result == null) {
                // After a failure, the notes list and dispID stay as they were. dispID is
                // therefore still null from populateInfo, and the disposition dialog will not
                // open.
                return;
            }
            try {
                // convert to jsonObject
                JSONObject response = new JSONObject(result);

                // Notes sit in lead.LeadNote, and the disposition record in lead.LeadDisposition.
                JSONObject leadObject = response.getJSONObject("lead");

                JSONArray leadNoteJSONArray = leadObject.getJSONArray("LeadNote");

                ArrayList<String> leadNoteArrayList = new ArrayList<>();


                // Each note is parsed in its own try, so a note with a bad date or a missing User
                // is skipped and the rest still show.
                for (int i = 0; i < leadNoteJSONArray.length(); i++) {
                    try {
                        JSONObject tempObject = leadNoteJSONArray.getJSONObject(i);
                        // set up time
                        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(tempObject.getString("created"));
                        // Dates are read as "yyyy-MM-dd HH:mm:ss" and shown as full month name,
                        // day, year and 12-hour time, using the device's locale and time zone. A
                        // time of 14:05:00, for example, shows as 2:05 PM.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM dd yyyy   h:mm aaa");


                        // Each row has three lines: the date, the note text, and "Created by: "
                        // followed by the user's full name.
                        String entry = simpleDateFormat.format(date) + "\n"
                                + tempObject.getString("notes") + "\nCreated by: "
                                + tempObject.getJSONObject("User").getString("full_name");

                        Log.i("note array", entry);
                        leadNoteArrayList.add(entry);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A missing proposalsRequired throws into the outer catch, and then neither dispID
                // nor the notes list is set.
                isProposalRequired = response.getBoolean("proposalsRequired");

                Log.i("proposal required", String.valueOf(isProposalRequired));

                // This is the LeadDisposition record's own id, sent as "id" in every disposition
                // body. The type id shown as the status comes from GetLeads instead.
                dispID = new StringBuilder(
                        leadObject
                        .getJSONObject("LeadDisposition")
                        .getString("id")
                );

                Log.i("dispID", dispID.toString());

                // set up adapter
                ArrayAdapter<String> noteAdapter = new ArrayAdapter<>(
                        LeadMGMTActivity.this,
                        android.R.layout.simple_list_item_1,
                        leadNoteArrayList);

                // The notes adapter is replaced only after dispID has been read, so both come from
                // the same reply.
                noteListView.setAdapter(noteAdapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // custom class for set disposition API call
    private class SetDisposition extends AsyncTask<String, Void, String> {

        /**
         * Posts the JSON body built by dispositionLead and returns the server's reply text.
         */
        @Override
        protected String doInBackground(String... params) {

            // These two need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Will contain the raw JSON response as a string.
            String JsonResponse = null;

            try {
                // params[0] is the whole request body, already serialized by dispositionLead.
                String jsonData = params[0];

                // The user and account ids go in the path; the lead and disposition ids are in the
                // body.
                URL url = new URL("https://api.fieldcrm.example/lead_dispositions/disposition/"
                        + prefs.getInt("user_id", 0) + "/" + prefs.getInt("account_id", 0));

                // Create the request, and open the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                // setDoOutput(true) is needed to write a body, and the method is set to POST
                // explicitly.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                // The body must be written and the writer closed before getInputStream, which
                // sends the request and waits for the reply.
                Writer out = new BufferedWriter(new OutputStreamWriter(
                        urlConnection.getOutputStream(), "UTF-8"));
                out.write(jsonData);
                out.close();

                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                if (inputStream == null) {
                    // Nothing to do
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
                    // Stream was empty. No point in parsing.
                    return null;
                }
                JsonResponse = buffer.toString();
                // The reply is logged in full before onPostExecute parses it.
                Log.i("JSON Response", JsonResponse);

            } catch (IOException e) {
                e.printStackTrace();
                // the response could not be read, so null is returned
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

        // show the server's answer
        @Override
        protected void onPostExecute(String result) {
            // A failed request gives a null result; it is only logged and the user sees no toast.
            if (result == null) {
                return;
            }
            try {
                JSONObject response = new JSONObject(result);

                // The reply must hold a "message" object whose "text" is shown as a toast. A
                // "type" of exactly "success" reloads the lead list.
                JSONObject message = response.getJSONObject("message");

                // show what happened
                Toast.makeText(LeadMGMTActivity.this, message.getString("text"), Toast.LENGTH_SHORT).show();

                // This reload runs without refreshLeadList or the progress bar, so no row is
                // re-clicked. The search text is still applied again once the list loads.
                if (message.getString("type").equals("success")) {
                    // leads need to be refreshed in order to get rid of it from list
                    new GetLeads().execute();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // custom class for get leads API call
    private class GetLeads extends AsyncTask<String, Void, String> {

        /**
         * Fetches the lead list for the user, position and account stored in prefs. onPostExecute
         * stores the leads and rebuilds the list.
         */
        @Override
        protected String doInBackground(String... params) {

            // These two need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Will contain the raw JSON response as a string.
            String JsonResponse = null;

            try {
                URL url = new URL(
                        "https://api.fieldcrm.example/leads/my_leads/"
                                + prefs.getInt("user_id", 0) + "/"
                                +  prefs.getString("position_id", "fuck_you")
                                + "/" + prefs.getInt("account_id", 0)
                );

                // Create the request, and open the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                // A plain GET with JSON content headers and the same user id and key headers as
                // the other tasks.
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                // An error status makes getInputStream throw, so the catch returns null.
                if (inputStream == null) {
                    // Nothing to do
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                    // But it does make debugging a *lot* easier if you print out the completed
                    // buffer for debugging.
                    Log.d("ContactsActivitySST",line);
                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    // Stream was empty. No point in parsing.
                    return null;
                }
                JsonResponse = buffer.toString();
            } catch (IOException e) {
                e.printStackTrace();
                // the response could not be read, so null is returned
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

        // store the received leads and fill the lead list
        @Override
        protected void onPostExecute(String result) {
            // A failed request gives a null result, and the old list stays on screen.
            if (result == null) {
                // After a failure, the list on screen and the stored records are left untouched.
                return;
            }
            try {
                // convert to jsonObject
                final JSONObject response = new JSONObject(result);

                // Both arrays are read before the transaction opens, so a reply missing either one
                // fails before any stored lead is deleted.
                JSONArray leadJSONArray = response.getJSONArray("my_leads");

                JSONArray closerArray = response.getJSONArray("Closers");

                // All stored leads, customers and list rows are deleted before the new response is
                // written, in the same transaction, so the local store only ever holds the most
                // recent lead list, and a lead that cannot be read leaves the old one.
                realm.beginTransaction();
                // All three record types are cleared together so that no customer or list row
                // outlives its lead.
                realm.delete(LeadModel.class);
                realm.delete(CustomerModel.class);
                realm.delete(LeadListViewModel.class);

                // The new rows go into local lists first and reach the fields only after the
                // commit. A failed parse therefore leaves leadListArray and leadArray as they
                // were.
                ArrayList<LeadListViewModel> loadedListArray = new ArrayList<>();
                RealmList<LeadModel> loadedArray = new RealmList<>();

                Log.i("number of leads", String.valueOf(leadJSONArray.length()));

                /* iterate over the data */
                for (int i = 0; i < leadJSONArray.length(); i++) {

                    // createObject makes managed records inside the open transaction, so each lead
                    // and its row are stored as they are filled.
                    LeadModel leadModel = realm.createObject(LeadModel.class);
                    LeadListViewModel leadListViewModel = realm.createObject(LeadListViewModel.class);


                    JSONObject leadParent = leadJSONArray.getJSONObject(i);

                    // EnergyUsage, Appointment and Customer must all be present. A lead missing
                    // any of them aborts the whole load, which is then rolled back.
                    JSONObject energyObject = leadParent.getJSONObject("EnergyUsage");
                    JSONObject apptObject = leadParent.getJSONObject("Appointment");
                    JSONArray custArray = leadParent.getJSONArray("Customer");

                    Log.i("Lead ID", leadParent.getJSONObject("Lead").getString("id"));
                    Log.i("number of customers", String.valueOf(custArray.length()));

                    /* add every customer of the lead */
                    for (int j = 0; j < custArray.length(); j++) {

                        // Customers are added in server order, so customer 0 in populateInfo is
                        // the first in the array, whatever its primary flag says.
                        Log.i("customer info", "lead " + i + " customer " + j);
                        JSONObject custObject = custArray.getJSONObject(j);

                        leadModel.addCustomer(
                                custObject.getString("id"),
                                custObject.getString("first_name"),
                                custObject.getString("last_name"),
                                custObject.getString("title"),
                                custObject.getString("email"),
                                custObject.getString("home_phone"),
                                custObject.getString("work_phone"),
                                custObject.getString("work_phone_ext"),
                                custObject.getString("cell_phone"),
                                custObject.getBoolean("primary")
                        );
                    }

                    //get all the leads
                    leadModel.setLeadID(leadParent.getJSONObject("Lead").getString("id"));
                    // The appointment and energy record ids are stored alongside the lead id.
                    leadModel.setAppointmentID(apptObject.getString("id"));
                    leadModel.setEnergyID(energyObject.getString("id"));
                    // dispositionID holds the disposition type id, which populateInfo uses for the
                    // status text; GetNotes fetches the record id separately.
                    leadModel.setDispositionID(leadParent.getJSONObject("LeadDisposition")
                            .getString("disposition_type_id")
                    );
                    // just populate the first address
                    leadModel.setAddressLine1(custArray.getJSONObject(0).getString("address"));
                    // The address and coordinates come from the first customer only.
                    leadModel.setAddressLine2(custArray.getJSONObject(0).getString("address_line_2"));
                    leadModel.setCity(custArray.getJSONObject(0).getString("city"));
                    leadModel.setState(custArray.getJSONObject(0).getString("state"));
                    leadModel.setZip(custArray.getJSONObject(0).getString("zip"));
                    leadModel.setLatitude(custArray.getJSONObject(0).getString("lat"));
                    leadModel.setLongitude(custArray.getJSONObject(0).getString("lon"));

                    leadModel.setEnergyServiceType(energyObject.getString("service_type"));
                    leadModel.setUtilityCompany(energyObject.getString("utility"));
                    leadModel.setVoltageConfig(energyObject.getString("service_config_voltage"));
                    leadModel.setUtilityAccountNumber(energyObject.getString("utility_account_number"));
                    // average_billing_amount is stored as the average monthly usage, which
                    // populateInfo shows with " kWh" added.
                    leadModel.setAverageMonthlyUsage(energyObject.getString("average_billing_amount"));
                    leadModel.setEnergyNotes(energyObject.getString("notes"));

                    leadModel.setAppointmentCreationDate(apptObject.getString("created"));
                    leadModel.setAppointmentDetails(apptObject.getString("details"));
                    leadModel.setAppointmentStartTime(apptObject.getString("start"));
                    leadModel.setAppointmentEndTime(apptObject.getString("end"));
                    leadModel.setAppointmentDate(apptObject.getString("event_date"));

                    // set up listview info
                    String fullName = custArray.getJSONObject(0).getString("full_name");
                    // The row name joins the full names of the first two customers with ", "; any
                    // further customers are left out.
                    if (leadModel.getNumberOfCustomers() > 1) {
                        fullName += ", " + custArray.getJSONObject(1).getString("full_name");
                    }

                    // The row's contact fields all come from the first customer.
                    leadListViewModel.setName(fullName);
                    leadListViewModel.setAddress(leadModel.getFullAddress());
                    leadListViewModel.setHomePhoneNum(custArray.getJSONObject(0).getString("home_phone"));
                    leadListViewModel.setWorkPhoneNum(custArray.getJSONObject(0).getString("work_phone"));
                    leadListViewModel.setCellPhoneNum(custArray.getJSONObject(0).getString("cell_phone"));
                    leadListViewModel.setEmail(custArray.getJSONObject(0).getString("email"));

                    // The model and its row are added in the same step, which keeps the two lists
                    // index-aligned.
                    loadedArray.add(leadModel);
                    loadedListArray.add(leadListViewModel);
                }
                // Committing makes the deletions and the new records visible together.
                realm.commitTransaction();
                // The fields are swapped only after a successful commit.
                leadListArray = loadedListArray;
                leadArray = loadedArray;

                // Closer names are keyed by lead id; if a lead id repeats, the last entry wins.
                closerNameMap = new HashMap<>();
                for (int i = 0; i < closerArray.length(); i++){
                    JSONObject jsonObject = closerArray.getJSONObject(i);
                    closerNameMap.put(jsonObject.getString("lead_id"), jsonObject.getString("closer"));
                }

                Resources res = getResources();

                // set up lead list adapter
                leadListAdapter = new LeadListAdapter(
                        leadMGMTActivity,
                        R.layout.lead_list_item,
                        leadListArray,
                        res
                );

                // onPostExecute already runs on the main thread, so runOnUiThread runs this at
                // once. The bar is hidden only after a successful parse.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadLeadProgressBar.setVisibility(View.INVISIBLE);
                        loadLeadProgressBar.setProgress(100);
                    }
                });

                // The adapter is replaced on every load; the search text is applied again so the
                // list and its row mapping follow it.
                LeadListView.setAdapter(leadListAdapter);
                // Setting the same text fires the search watcher. It rebuilds filteredleads,
                // filteredleadList and wasFiltered against the new lists and points the new
                // adapter at the right rows.
                leadSearchEditText.setText(leadSearchEditText.getText().toString());

                // After a refresh, the previously selected position is clicked again to refill the
                // detail views. The position refers to the new list, so if the list order changed
                // it can point to a different lead; a searched list may no longer hold it at all.
                if (refreshLeadList) {
                    // The check keeps the position below the new row count. performItemClick calls
                    // the listener directly, and getChildAt may return null for an off-screen row,
                    // which the listener does not use.
                    if (selectedLead < LeadListView.getAdapter().getCount()) {
                        LeadListView.performItemClick(
                                LeadListView.getChildAt(selectedLead),
                                selectedLead,
                                LeadListView.getAdapter().getItemId(selectedLead)
                        );
                    }
                    // The flag is cleared here so that later loads, such as the one after a
                    // disposition, do not re-click the row.
                    refreshLeadList = false;
                }

                // auto set name if clicked from dashboard
                if (from.equals("closerDashList")) {
                    // The dashboard query is applied on every successful load, because from is set
                    // only in onCreate. The cursor is then moved to the end of the text.
                    leadSearchEditText.setText(searchQuery);
                    leadSearchEditText.setSelection(leadSearchEditText.getText().length());
                    // the first match is opened, if the search found one
                    if (LeadListView.getAdapter().getCount() > 0) {
                        // Row 0 of the adapter is the first match of the query just applied.
                        LeadListView.performItemClick(
                                LeadListView.getChildAt(0),
                                0, LeadListView.getAdapter().getItemId(0)
                        );
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // the shown list and the stored leads stay as they were
                if (realm.isInTransaction()) {
                    // cancelTransaction rolls back the deletions and any new records. The check is
                    // needed because a reply missing "my_leads" or "Closers" fails before a
                    // transaction is opened, and cancelling needs an open transaction.
                    realm.cancelTransaction();
                }
            }

        }
    }

} // end main class
