/*
 * Collects a sales lead (one or two customers, physical and mailing addresses, a utility account,
 * twelve months of kWh and bill amounts, and server-defined custom fields), checks the required
 * fields and posts the lead as JSON to create or update it on a backend. onCreate reads label
 * lists from the "completeResponse" extra, binds every view in setUpUI, then prefills the address
 * from extras ("add") or starts GetLeadInfo to load a lead ("edit"). submitLead validates, builds
 * one payload from the views and passes it to AddLeadData or EditLeadData. The inner AsyncTasks
 * share the activity's fields and make their HTTP calls in doInBackground.
 */
package com.tordania.solarsalestracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.tordania.solarsalestracker.RealmModels.UtilityCompanies;
import com.tordania.solarsalestracker.Validator.Validator;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for entering or editing one lead. Most state lives in view fields bound by setUpUI, plus
 * a few ids and strings that GetLeadInfo stores so that an edit submission can point back at the
 * rows it loaded.
 */
public class AddEditLeadActivity extends AppCompatActivity {
    /**
     * The "prefs" file opened in onCreate. It supplies user_id, account_id, position_id, api_token
     * and the user's first and last name, which are used in request URLs, in the UserID and APIKey
     * headers, and in the sales_owner value.
     */
    private SharedPreferences prefs;
    /**
     * Shared validator. It is called here with the kinds "string", "email", "phone" and "zip", and
     * its verdict decides both text colouring and which values are copied into the form or the
     * payload.
     */
    private Validator validator;

    //Added Lead stuff
    private Spinner spinnerUtilityCompanies;
    /**
     * Its selected position, not its text, is sent as lead_source_id. GetLeadInfo turns the stored
     * id back into a selection by the same position, so the order of leadSourceArray has to match
     * between loading and submitting.
     */
    private Spinner leadSourceSpinner;
    /**
     * Utility names shared by the zip lookup and the utility picker dialog. After a lookup, the
     * last entry is always "Enter Company Manually", and the dialog relies on that position. It is
     * replaced with a new empty list whenever the physical zip stops validating.
     */
    private ArrayList<String> utilityCompanyArray = new ArrayList<>();
    /**
     * Lead source labels that back leadSourceSpinner. onCreate fills this from "completeResponse"
     * before setUpUI builds the adapter over it. GetLeadInfo appends the server's list to it
     * later.
     */
    private ArrayList<String> leadSourceArray = new ArrayList<>();
    /**
     * Sent as project_name. On "add" submitLead builds a fresh value. On "edit" it holds the value
     * GetLeadInfo read, so the name is resent unchanged.
     */
    private String projectName;
    /**
     * Id of the lead being edited, from the "lead_id" extra. It goes into the view URL in
     * GetLeadInfo and the edit URL in EditLeadData, and is sent as the lead's "id" in the edit
     * payload.
     */
    private String leadID;
    /**
     * One dialog shared by AddLeadData and EditLeadData. Each creates it in onPreExecute and
     * cancels it in onPostExecute, and a later task overwrites the reference.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only on "add" when the Intent carries "oldMarkerId". After a successful add, AddLeadData
     * then starts DeleteMapMarker to remove that location.
     */
    private boolean isEditingMarker = false;
    private String oldMarkerId = "";
    /**
     * Copied from the "location_id" extra on "add" only. When it is still null, org.json's put
     * removes the key, so the payload then has no location_id.
     */
    private String location_id;

    //Added customer stuff
    private StringBuilder whatsHoldingThingsUp;
    /**
     * The "Individual" choice hides the tax entity row, sends tax_entity as "Individual" and sets
     * service_type to "Residential". Any other choice uses taxEntitySpinner and "Commercial".
     */
    private Spinner customerTypeSpinner;
    private Spinner taxEntitySpinner;
    private EditText customer1FirstNameEditText;
    private EditText customer1LastNameEditText;
    private EditText customer1EmailEditText;
    private EditText customer1HomePhoneEditText;
    private EditText customer1CellPhoneEditText;
    private EditText customer1WorkPhoneEditText;
    private EditText customer1WorkExtEditText;
    private EditText customer2FirstNameEditText;
    private EditText customer2LastNameEditText;
    private EditText customer2EmailEditText;
    private EditText customer2HomePhoneEditText;
    private EditText customer2CellPhoneEditText;
    private EditText customer2WorkPhoneEditText;
    private EditText customer2WorkExtEditText;
    private TextView taxEntityTextView;
    private TextView tvActivityTitle;
    /**
     * Built over R.array.states. The "add" branch looks the upper-cased state extra up in it, so a
     * match needs the array to hold exactly that text.
     */
    private ArrayAdapter<CharSequence> physicalstateAdapter;
    private ArrayAdapter<CharSequence> mailStateAdapter;

    //Physical Address Stuff
    private EditText physAddressLine1EditText;
    private EditText physAddressLine2EditText;
    private EditText physCityEditText;
    private Spinner physicalStateSpinner;
    private EditText physZipEditText;

    //Mailing Address Stuff
    private EditText mailAddressLine1EditText;
    private EditText mailAddressLine2EditText;
    private EditText mailCityEditText;
    private Spinner mailStateSpinner;
    private EditText mailZipEditText;
    private CheckBox sameAddressCheckBox;

    //Energy Usage Stuff
    private EditText utilityCompaniesEditText;
    private EditText utilityAccountNumberEditText;
    private EditText month1EditText;
    private EditText month2EditText;
    private EditText month3EditText;
    private EditText month4EditText;
    private EditText month5EditText;
    private EditText month6EditText;
    private EditText month7EditText;
    private EditText month8EditText;
    private EditText month9EditText;
    private EditText month10EditText;
    private EditText month11EditText;
    private EditText month12EditText;
    /**
     * Sum of the twelve kWh fields, with blanks counted as 0. calculateAverageKWH rewrites it on
     * every change to a month field, and it is sent as total_kwh.
     */
    private int totalKWH;
    private TextView monthAverageTextView;
    private EditText month1BillAmount;
    private EditText month2BillAmount;
    private EditText month3BillAmount;
    private EditText month4BillAmount;
    private EditText month5BillAmount;
    private EditText month6BillAmount;
    private EditText month7BillAmount;
    private EditText month8BillAmount;
    private EditText month9BillAmount;
    private EditText month10BillAmount;
    private EditText month11BillAmount;
    private EditText month12BillAmount;
    /**
     * Sum of the twelve bill fields in whole units, with blanks counted as 0.
     * calculateAverageBillAmount rewrites it, and it is sent as total_billing_amount.
     */
    private int totalBillAmount;
    private TextView monthAverageBill;
    private EditText etNotes;

    //Activity stuff
    private TextView tvNextArrow;
    private TextView tvSeparator;
    private TextView tvCancel;
    private TextView tvAdditionalFieldsTitle;
    private TextView title;
    /**
     * Coordinates for a new lead, taken from the "lat" and "lon" extras with 0 when they are
     * absent. Only the "add" path sets and reads it.
     */
    private LatLng addressLatLng;
    /**
     * Either "add" or "edit", from the Intent. onCreate, submitLead and the final dispatch all
     * switch on it, and any other value skips every case.
     */
    private String action;
    /**
     * Server ids that GetLeadInfo stores on "edit". submitLead echoes them back as "id" fields so
     * the server updates the existing customer, energy and monthly rows instead of creating new
     * ones.
     */
    private String customer1Id;
    private String customer2Id;
    private String monthlyUsageId;
    /**
     * Coordinates kept as the strings the server sent on "edit". They are resent unchanged for
     * both customers.
     */
    private String lat;
    private String lon;
    private String energyUsageId;
    private GridLayout glAdditionalFields;
    /**
     * Input fields created in setUpUI, in the same order as the labels in additionaFieldsArray.
     * Position i pairs with additionalFieldsIds[i] when the payload is built.
     */
    private List<EditText> allAdditionalFields = new ArrayList<>();
    /**
     * Scratch array that getAdditionalFieldsData rebuilds from the fields on every call.
     */
    String[] additionalFieldsData;//to save additional fields data
    /**
     * Custom field labels from the "CustomLeadField" array of "completeResponse". One input is
     * created per label.
     */
    private ArrayList<String> additionaFieldsArray = new ArrayList<>();

    /**
     * Keys for the CustomLeadField payload, matched to the custom inputs by index, so the i-th
     * label's text is sent under the i-th id. Reordering either side changes which key a value
     * lands under.
     */
    String[] additionalFieldsIds = {"38", "39", "136", "163", "591"};


    /**
     * Order matters here. The label lists are parsed first because setUpUI builds the lead source
     * adapter and the custom field grid from them. setUpUI then binds every view before the action
     * branch writes into those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_lead);

        // The same private "prefs" file that every request below reads for user and account
        // details.
        prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        final Intent intent = getIntent();
        // When "completeResponse" is present, its "CustomLeadField" and "LeadSource" arrays become
        // the custom field labels and lead source names. Each entry is cast to String, so the
        // arrays must hold JSON strings. A JSONException is only logged and leaves whatever was
        // read up to that point.
        if (intent.hasExtra("completeResponse")) {
            try {

                JSONObject response = new JSONObject(intent.getStringExtra("completeResponse"));
                JSONArray customFields = response.getJSONArray("CustomLeadField");
                JSONArray leadSource = response.getJSONArray("LeadSource");
                // Fresh lists are sized to the JSON arrays. The size is only a capacity, so the
                // lists start empty and are filled by the loops below.
                additionaFieldsArray = new ArrayList<>(customFields.length());
                leadSourceArray = new ArrayList<>(leadSource.length());
                for (int i = 0; i < customFields.length(); i++) {
                    additionaFieldsArray.add((String) customFields.get(i));
                }
                for (int i = 0; i < leadSource.length(); i++) {
                    leadSourceArray.add((String) leadSource.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        //Initialize validator
        validator = Validator.getInstance();

        //Pull info from previous activity.
        //determine action.

        if (intent != null) {
            // Read before setUpUI, but only used after it, to pick the branch below.
            action = intent.getStringExtra("action");
            Log.d("AddContactActivitySST", "Extras found from previous activity. Action = " + action);

            // Binds all views and listeners. Every case below writes into fields set here, so this
            // call has to come first.
            setUpUI();

            //Based on the action there may be two things we need to do.
            //1) tell the view to autofill based on inbound values
            //2) tell the view to pull some information from the server and then fill in the view.

            switch (action) {
                // New lead from a map location: the address extras fill both the physical and the
                // mailing blocks, and the checkbox is ticked to match.
                case "add":
                    physAddressLine1EditText.setText(intent.getStringExtra("street"));
                    physAddressLine2EditText.setText(intent.getStringExtra("street2"));
                    physCityEditText.setText(intent.getStringExtra("city"));
                    String stateName = intent.getStringExtra("state");
                    // The state is matched only when the validator accepts the name. The
                    // upper-cased name is looked up in each adapter and that position is selected
                    // on both spinners.
                    if (validator.validate(stateName, "string")) {
                        int physicalStatePosition = physicalstateAdapter.getPosition(stateName.toUpperCase());
                        physicalStateSpinner.setSelection(physicalStatePosition);
                        int mailStatePosition = mailStateAdapter.getPosition(stateName.toUpperCase());
                        mailStateSpinner.setSelection(mailStatePosition);
                    }
                    // Setting the zip fires the physical zip watcher, which starts a utility
                    // lookup once the text validates as a zip.
                    physZipEditText.setText(intent.getStringExtra("zip"));

                    mailAddressLine1EditText.setText(intent.getStringExtra("street"));
                    mailAddressLine2EditText.setText(intent.getStringExtra("street2"));
                    mailCityEditText.setText(intent.getStringExtra("city"));
                    mailZipEditText.setText(intent.getStringExtra("zip"));
                    // Marks the mailing block as a copy of the physical one. Because the mailing
                    // fields were already filled above, they match even if this does not call
                    // makeSameAddress.
                    sameAddressCheckBox.setChecked(true);

                    // Missing coordinates become 0.0, and those zeros are what submitLead then
                    // sends as lat and lon.
                    addressLatLng = new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lon", 0));

                    // Remembers the old location id so that a successful add can delete that
                    // marker.
                    if (intent.hasExtra("oldMarkerId")) {
                        isEditingMarker = true;
                        oldMarkerId = intent.getStringExtra("oldMarkerId");
                    }
                    if (intent.hasExtra("location_id")) {
                        location_id = intent.getStringExtra("location_id");
                    }
                    break;
                // Edit flow: the custom field heading is hidden, the lead id is taken from the
                // Intent, and GetLeadInfo fills the form when its reply arrives. Until then the
                // form shows only setUpUI defaults.
                case "edit":
                    tvAdditionalFieldsTitle.setVisibility(View.GONE);//hide additional fields heading
                    leadID = intent.getStringExtra("lead_id");
                    Log.d("AddContactActivitySST", "Extras found from previous activity. Lead = " + leadID);
                    new GetLeadInfo().execute();
                    break;
            }
        } else {
            Log.d("AddContactActivitySST", "No extras were loaded from previous activity");
        }

    }

    /**
     * Takes the user back to the last activity viewed, does not create a new instance.
     */
    @Override
    public void onBackPressed() {
        // Logs, lets the framework handle back, then finishes so the activity is not kept on the
        // back stack.
        Log.d("AddContactActivitySST", "onBackPressed called");
        super.onBackPressed();
        finish();
    }

    /**
     * Target of the Cancel text, wired in setUpUI. It behaves the same as the system back button.
     */
    public void back(View view) {
        onBackPressed();
    }

    /**
     * on click of next button.
     *
     * @param view the view.
     */
    public void submitLead(View view) {
        // On failure, the collected list of missing fields is shown without its final newline. For
        // example, "Physical Address City\nMailing Address City\n" becomes the same text minus the
        // trailing "\n". isOkToSubmit appends text for every failed check, so the string is never
        // empty here.
        if (!isOkToSubmit()) {
            String missingFields = whatsHoldingThingsUp.toString();
            stateTheHoldUp(missingFields.substring(0, missingFields.length() - 1));
        } else {

            // The payload has five parts: Lead, a Customer array of one or two entries,
            // EnergyUsage, MonthlyUsage and CustomLeadField. Each part is built separately and
            // nested at the end.
            JSONObject fullJSON = new JSONObject();
            JSONObject lead = new JSONObject();
            JSONArray customerArray = new JSONArray();
            JSONObject energy = new JSONObject();
            JSONObject monthly = new JSONObject();
            JSONObject customLeadField = new JSONObject();
            try {
                lead.put("type", customerTypeSpinner.getSelectedItem().toString());
                lead.put("location_id", location_id);
                // For "Individual" the tax entity spinner is hidden, so a fixed "Individual" is
                // sent instead of its selection.
                if (customerTypeSpinner.getSelectedItem().toString().equals("Individual")) {
                    lead.put("tax_entity", "Individual");
                } else {
                    lead.put("tax_entity", taxEntitySpinner.getSelectedItem().toString());
                }
                // Owner name built from prefs. A missing name part becomes the literal placeholder
                // given as the default, such as "null first name".
                lead.put("sales_owner", prefs.getString("user_first_name", "null first name") + " " + prefs.getString("user_last_name", "null last name"));
                // Sends the zero-based spinner position. GetLeadInfo later selects by this same
                // number, so an id only round-trips if the list order is unchanged.
                lead.put("lead_source_id", leadSourceSpinner.getSelectedItemPosition());
                if (action.equals("add")) {
                    // Project name is "Last,First Project-<user_id>-<8 random characters>". For
                    // example, last "Ng", first "Ana", user_id 42 and a random part "a8K2xQ1z"
                    // give "Ng,Ana Project-42-a8K2xQ1z". A missing user_id shows as 0.
                    projectName = customer1LastNameEditText.getText().toString() + "," + customer1FirstNameEditText.getText().toString() + " Project-" + prefs.getInt("user_id", 0) + "-" + uniqueID();
                    lead.put("project_name", projectName);
                } else {
                    // Editing resends the name GetLeadInfo loaded and adds the lead id, so the
                    // server updates this lead.
                    lead.put("project_name", projectName);
                    lead.put("id", leadID);
                }

                JSONObject customer = new JSONObject();
                // Organization and title are always sent blank.
                customer.put("organization", "");
                customer.put("first_name", customer1FirstNameEditText.getText().toString());
                customer.put("last_name", customer1LastNameEditText.getText().toString());
                customer.put("title", "");
                customer.put("email", customer1EmailEditText.getText().toString());
                // Each phone is sent only if the validator accepts it, with the hyphens added by
                // the watchers removed: "555-123-4567" becomes "5551234567". A rejected or blank
                // value is sent as "".
                if (validator.validate(customer1HomePhoneEditText.getText().toString(), "string")) {
                    customer.put("home_phone", customer1HomePhoneEditText.getText().toString().replace("-", ""));
                } else {
                    customer.put("home_phone", "");
                }
                if (validator.validate(customer1CellPhoneEditText.getText().toString(), "string")) {
                    customer.put("cell_phone", customer1CellPhoneEditText.getText().toString().replace("-", ""));
                } else {
                    customer.put("cell_phone", "");
                }
                if (validator.validate(customer1WorkPhoneEditText.getText().toString(), "string")) {
                    customer.put("work_phone", customer1WorkPhoneEditText.getText().toString().replace("-", ""));
                } else {
                    customer.put("work_phone", "");
                }
                // The extension is sent as typed, without removing hyphens.
                if (validator.validate(customer1WorkExtEditText.getText().toString(), "string")) {
                    customer.put("work_phone_ext", customer1WorkExtEditText.getText().toString());
                } else {
                    customer.put("work_phone_ext", "");
                }
                // Customer 1 takes the physical fields as its address and the mailing fields as
                // its mailing address. The state is the spinner's displayed text.
                customer.put("address", physAddressLine1EditText.getText().toString());
                customer.put("address_line_2", physAddressLine2EditText.getText().toString());
                customer.put("city", physCityEditText.getText().toString());
                customer.put("state", physicalStateSpinner.getSelectedItem().toString());
                customer.put("zip", physZipEditText.getText().toString());
                customer.put("mailing_street", mailAddressLine1EditText.getText().toString());
                customer.put("mailing_address_line_2", mailAddressLine2EditText.getText().toString());
                customer.put("mailing_city", mailCityEditText.getText().toString());
                customer.put("mailing_state", mailStateSpinner.getSelectedItem().toString());
                customer.put("mailing_zip", mailZipEditText.getText().toString());
                // On "add" the coordinates come from the Intent. On "edit" the stored ids and
                // coordinates are echoed back. The EnergyUsage and MonthlyUsage ids are also set
                // in this branch, so they appear only on edit.
                switch (action) {
                    case "add":
                        customer.put("lat", String.valueOf(addressLatLng.latitude));
                        customer.put("lon", String.valueOf(addressLatLng.longitude));
                        break;
                    case "edit":
                        energy.put("id", energyUsageId);
                        monthly.put("id", monthlyUsageId);
                        customer.put("id", customer1Id);
                        customer.put("lat", lat);
                        customer.put("lon", lon);
                        break;
                }
                // Customer 1 is always the first array entry. EditLeadData reads index 0 of the
                // reply's Customer array as the customer id.
                customerArray.put(customer);

                // A second customer is sent only when at least one of its seven fields has
                // non-blank text. Whitespace-only text counts as blank.
                if (!customer2FieldsAreEmpty()) {
                    JSONObject customer2 = new JSONObject();
                    customer2.put("organization", "");
                    customer2.put("first_name", customer2FirstNameEditText.getText().toString());
                    customer2.put("last_name", customer2LastNameEditText.getText().toString());
                    customer2.put("title", "");
                    customer2.put("email", customer2EmailEditText.getText().toString());
                    if (validator.validate(customer2HomePhoneEditText.getText().toString(), "string")) {
                        customer2.put("home_phone", customer2HomePhoneEditText.getText().toString().replace("-", ""));
                    } else {
                        customer2.put("home_phone", "");
                    }
                    if (validator.validate(customer2CellPhoneEditText.getText().toString(), "string")) {
                        customer2.put("cell_phone", customer2CellPhoneEditText.getText().toString().replace("-", ""));
                    } else {
                        customer2.put("cell_phone", "");
                    }
                    if (validator.validate(customer2WorkPhoneEditText.getText().toString(), "string")) {
                        customer2.put("work_phone", customer2WorkPhoneEditText.getText().toString().replace("-", ""));
                    } else {
                        customer2.put("work_phone", "");
                    }
                    if (validator.validate(customer2WorkExtEditText.getText().toString(), "string")) {
                        customer2.put("work_phone_ext", customer2WorkExtEditText.getText().toString());
                    } else {
                        customer2.put("work_phone_ext", "");
                    }
                    // Customer 2 has no address fields of its own, so it shares customer 1's
                    // physical and mailing address.
                    customer2.put("address", physAddressLine1EditText.getText().toString());
                    customer2.put("address_line_2", physAddressLine2EditText.getText().toString());
                    customer2.put("city", physCityEditText.getText().toString());
                    customer2.put("state", physicalStateSpinner.getSelectedItem().toString());
                    customer2.put("zip", physZipEditText.getText().toString());
                    customer2.put("mailing_street", mailAddressLine1EditText.getText().toString());
                    customer2.put("mailing_address_line_2", mailAddressLine2EditText.getText().toString());
                    customer2.put("mailing_city", mailCityEditText.getText().toString());
                    customer2.put("mailing_state", mailStateSpinner.getSelectedItem().toString());
                    customer2.put("mailing_zip", mailZipEditText.getText().toString());
                    switch (action) {
                        case "add":
                            customer2.put("lat", String.valueOf(addressLatLng.latitude));
                            customer2.put("lon", String.valueOf(addressLatLng.longitude));
                            break;
                        case "edit":
                            // Editing echoes customer2Id. If the loaded lead had only one
                            // customer, this stays null and put removes the key, so the server
                            // sees no id.
                            customer2.put("id", customer2Id);
                            customer2.put("lat", lat);
                            customer2.put("lon", lon);
                            break;
                    }
                    customerArray.put(customer2);
                }

                // The service type follows only the customer type: Residential for "Individual"
                // and Commercial for anything else.
                if (customerTypeSpinner.getSelectedItem().toString().equals("Individual")) {
                    energy.put("service_type", "Residential");
                } else {
                    energy.put("service_type", "Commercial");
                }
                // The payload uses the company chosen or typed in the utility dialog.
                energy.put("utility", utilityCompaniesEditText.getText().toString());
                // Voltage is fixed and not taken from any field.
                energy.put("service_config_voltage", "240 V : 120 V Split Phase");
                energy.put("utility_account_number", utilityAccountNumberEditText.getText().toString());
                // The averages are sent as the text that the calculate methods or GetLeadInfo last
                // displayed, for example "150.00".
                energy.put("average_billing_amount", monthAverageBill.getText().toString());
                energy.put("average_kwh", monthAverageTextView.getText().toString());
                // The totals are ints turned into strings, so "1800" rather than a number.
                energy.put("total_kwh", "" + totalKWH);
                energy.put("total_billing_amount", "" + totalBillAmount);
                energy.put("notes", etNotes.getText().toString());

                // Billing days are fixed per month, and February comes from febLeapYear for the
                // current year. A month's consumption key is included only when its field is
                // non-empty, so blank months are left out instead of being sent as "".
                monthly.put("jan_billing_days", "31");
                if (!month1EditText.getText().toString().equals("")) {
                    monthly.put("jan_consumption", month1EditText.getText().toString());
                }
                // 28 or 29, depending on the device's current year, not on any year the usage
                // belongs to.
                monthly.put("feb_billing_days", String.valueOf(febLeapYear()));
                if (!month2EditText.getText().toString().equals("")) {
                    monthly.put("feb_consumption", month2EditText.getText().toString());
                }
                monthly.put("mar_billing_days", "31");
                if (!month3EditText.getText().toString().equals("")) {
                    monthly.put("mar_consumption", month3EditText.getText().toString());
                }
                monthly.put("apr_billing_days", "30");
                if (!month4EditText.getText().toString().equals("")) {
                    monthly.put("apr_consumption", month4EditText.getText().toString());
                }
                monthly.put("may_billing_days", "31");
                if (!month5EditText.getText().toString().equals("")) {
                    monthly.put("may_consumption", month5EditText.getText().toString());
                }
                monthly.put("jun_billing_days", "30");
                if (!month6EditText.getText().toString().equals("")) {
                    monthly.put("jun_consumption", month6EditText.getText().toString());
                }
                monthly.put("jul_billing_days", "31");
                if (!month7EditText.getText().toString().equals("")) {
                    monthly.put("jul_consumption", month7EditText.getText().toString());
                }
                monthly.put("aug_billing_days", "31");
                if (!month8EditText.getText().toString().equals("")) {
                    monthly.put("aug_consumption", month8EditText.getText().toString());
                }
                monthly.put("sep_billing_days", "30");
                if (!month9EditText.getText().toString().equals("")) {
                    monthly.put("sep_consumption", month9EditText.getText().toString());
                }
                monthly.put("oct_billing_days", "31");
                if (!month10EditText.getText().toString().equals("")) {
                    monthly.put("oct_consumption", month10EditText.getText().toString());
                }
                monthly.put("nov_billing_days", "30");
                if (!month11EditText.getText().toString().equals("")) {
                    monthly.put("nov_consumption", month11EditText.getText().toString());
                }
                monthly.put("dec_billing_days", "31");
                if (!month12EditText.getText().toString().equals("")) {
                    monthly.put("dec_consumption", month12EditText.getText().toString());
                }
                //month bills
                if (!month1BillAmount.getText().toString().equals("")) {
                    monthly.put("jan_billing", month1BillAmount.getText().toString());
                }
                //month bills
                if (!month2BillAmount.getText().toString().equals("")) {
                    monthly.put("feb_billing", month2BillAmount.getText().toString());
                }
                //month bills
                if (!month3BillAmount.getText().toString().equals("")) {
                    monthly.put("mar_billing", month3BillAmount.getText().toString());
                }
                //month bills
                if (!month4BillAmount.getText().toString().equals("")) {
                    monthly.put("apr_billing", month4BillAmount.getText().toString());
                }
                //month bills
                if (!month5BillAmount.getText().toString().equals("")) {
                    monthly.put("may_billing", month5BillAmount.getText().toString());
                }
                //month bills
                if (!month6BillAmount.getText().toString().equals("")) {
                    monthly.put("jun_billing", month6BillAmount.getText().toString());
                }
                //month bills
                if (!month7BillAmount.getText().toString().equals("")) {
                    monthly.put("jul_billing", month7BillAmount.getText().toString());
                }
                //month bills
                if (!month8BillAmount.getText().toString().equals("")) {
                    monthly.put("aug_billing", month8BillAmount.getText().toString());
                }
                //month bills
                if (!month9BillAmount.getText().toString().equals("")) {
                    monthly.put("sep_billing", month9BillAmount.getText().toString());
                }
                //month bills
                if (!month10BillAmount.getText().toString().equals("")) {
                    monthly.put("oct_billing", month10BillAmount.getText().toString());
                }
                //month bills
                if (!month11BillAmount.getText().toString().equals("")) {
                    monthly.put("nov_billing", month11BillAmount.getText().toString());
                }
                //month bills
                if (!month12BillAmount.getText().toString().equals("")) {
                    monthly.put("dec_billing", month12BillAmount.getText().toString());
                }

                //additional fields data
                for (int i = 0; i < getAdditionalFieldsData().length; i++) {
                    if (!getAdditionalFieldsData()[i].equals(""))//add not empty ones only
                    {
                        customLeadField.put(additionalFieldsIds[i], getAdditionalFieldsData()[i]);

                    }
                }

                // Nests the five parts under their fixed top-level keys and logs the full payload.
                fullJSON.put("Lead", lead);
                fullJSON.put("Customer", customerArray);
                fullJSON.put("EnergyUsage", energy);
                fullJSON.put("MonthlyUsage", monthly);
                fullJSON.put("CustomLeadField", customLeadField);
                Log.i("JSON add lead", fullJSON.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // "add" posts to the create endpoint and "edit" posts to the edit endpoint. The
            // request and its reply are handled off the UI thread by these tasks.
            switch (action) {
                case "add":
                    new AddLeadData().execute(String.valueOf(fullJSON));
                    break;
                case "edit":
                    new EditLeadData().execute(String.valueOf(fullJSON));
                    break;
            }
        }
    }

    /**
     * Ticked: copies the physical address into the mailing fields once, and picks the mailing
     * state by the physical spinner's position, which works because both spinners use
     * R.array.states. Unticked: clears the mailing fields and selects position 0. Later edits to
     * the physical fields are not copied over.
     */
    public void makeSameAddress(View view) {
        if (sameAddressCheckBox.isChecked()) {
            mailAddressLine1EditText.setText(physAddressLine1EditText.getText().toString());
            mailAddressLine2EditText.setText(physAddressLine2EditText.getText().toString());
            mailCityEditText.setText(physCityEditText.getText().toString());
            mailZipEditText.setText(physZipEditText.getText());
            mailStateSpinner.setSelection(physicalStateSpinner.getSelectedItemPosition());
        } else {
            mailAddressLine1EditText.setText("");
            mailAddressLine2EditText.setText("");
            mailCityEditText.setText("");
            mailZipEditText.setText("");
            mailStateSpinner.setSelection(0);
        }
    }

    /**
     * Fills all twelve usage fields and all twelve bill fields with fixed resource text. Each
     * setText fires that field's watcher, so the averages are recalculated as it goes. The last
     * call recomputes kWh once more with every month set.
     */
    public void noUsage(View view) {
        month1EditText.setText(R.string.no_energy_usage_number);
        month2EditText.setText(R.string.no_energy_usage_number);
        month3EditText.setText(R.string.no_energy_usage_number);
        month4EditText.setText(R.string.no_energy_usage_number);
        month5EditText.setText(R.string.no_energy_usage_number);
        month6EditText.setText(R.string.no_energy_usage_number);
        month7EditText.setText(R.string.no_energy_usage_number);
        month8EditText.setText(R.string.no_energy_usage_number);
        month9EditText.setText(R.string.no_energy_usage_number);
        month10EditText.setText(R.string.no_energy_usage_number);
        month11EditText.setText(R.string.no_energy_usage_number);
        month12EditText.setText(R.string.no_energy_usage_number);
        month1BillAmount.setText(R.string.unknown_bill_amount);
        month2BillAmount.setText(R.string.unknown_bill_amount);
        month3BillAmount.setText(R.string.unknown_bill_amount);
        month4BillAmount.setText(R.string.unknown_bill_amount);
        month5BillAmount.setText(R.string.unknown_bill_amount);
        month6BillAmount.setText(R.string.unknown_bill_amount);
        month7BillAmount.setText(R.string.unknown_bill_amount);
        month8BillAmount.setText(R.string.unknown_bill_amount);
        month9BillAmount.setText(R.string.unknown_bill_amount);
        month10BillAmount.setText(R.string.unknown_bill_amount);
        month11BillAmount.setText(R.string.unknown_bill_amount);
        month12BillAmount.setText(R.string.unknown_bill_amount);

        calculateAverageKWH(view);
    }

    /**
     * Blank months count as 0, but the sum is still divided by 12. For example, January 1200 and
     * February 600 with the rest blank give a total of 1800 and an average of 150.00. Text that is
     * not an integer, such as "12.5", makes Integer.parseInt throw a NumberFormatException, which
     * is not caught here.
     */
    public void calculateAverageKWH(View view) {
        int month1 = 0;
        int month2 = 0;
        int month3 = 0;
        int month4 = 0;
        int month5 = 0;
        int month6 = 0;
        int month7 = 0;
        int month8 = 0;
        int month9 = 0;
        int month10 = 0;
        int month11 = 0;
        int month12 = 0;

        if (!month1EditText.getText().toString().equals(""))
            month1 = Integer.parseInt(month1EditText.getText().toString());
        if (!month2EditText.getText().toString().equals(""))
            month2 = Integer.parseInt(month2EditText.getText().toString());
        if (!month3EditText.getText().toString().equals(""))
            month3 = Integer.parseInt(month3EditText.getText().toString());
        if (!month4EditText.getText().toString().equals(""))
            month4 = Integer.parseInt(month4EditText.getText().toString());
        if (!month5EditText.getText().toString().equals(""))
            month5 = Integer.parseInt(month5EditText.getText().toString());
        if (!month6EditText.getText().toString().equals(""))
            month6 = Integer.parseInt(month6EditText.getText().toString());
        if (!month7EditText.getText().toString().equals(""))
            month7 = Integer.parseInt(month7EditText.getText().toString());
        if (!month8EditText.getText().toString().equals(""))
            month8 = Integer.parseInt(month8EditText.getText().toString());
        if (!month9EditText.getText().toString().equals(""))
            month9 = Integer.parseInt(month9EditText.getText().toString());
        if (!month10EditText.getText().toString().equals(""))
            month10 = Integer.parseInt(month10EditText.getText().toString());
        if (!month11EditText.getText().toString().equals(""))
            month11 = Integer.parseInt(month11EditText.getText().toString());
        if (!month12EditText.getText().toString().equals(""))
            month12 = Integer.parseInt(month12EditText.getText().toString());

        // A float divisor keeps the division from truncating: 1805 / 12f is about 150.42, where
        // int division would give 150.
        float total_months = 12;

        int yearlyTotal = month1 + month2 + month3 + month4 + month5 + month6 + month7 + month8 + month9 + month10 + month11 + month12;
        // Stores the total for submitLead, which sends it as total_kwh.
        totalKWH = yearlyTotal;
        float average = yearlyTotal / total_months;

        // String.format without a Locale uses the device's default locale, so the decimal
        // separator follows that locale. This text is what gets sent as average_kwh.
        monthAverageTextView.setText(String.format("%.2f", average));
    }

    /**
     * Same method as calculateAverageKWH, but for bills: blanks count as 0, the sum is divided by
     * 12, and only whole numbers parse. For example, twelve bills of 100 give a total of 1200 and
     * an average of 100.00. An entry like "99.50" throws a NumberFormatException.
     */
    public void calculateAverageBillAmount() {
        int month1 = 0;
        int month2 = 0;
        int month3 = 0;
        int month4 = 0;
        int month5 = 0;
        int month6 = 0;
        int month7 = 0;
        int month8 = 0;
        int month9 = 0;
        int month10 = 0;
        int month11 = 0;
        int month12 = 0;

        if (!month1BillAmount.getText().toString().equals(""))
            month1 = Integer.parseInt(month1BillAmount.getText().toString());
        if (!month2BillAmount.getText().toString().equals(""))
            month2 = Integer.parseInt(month2BillAmount.getText().toString());
        if (!month3BillAmount.getText().toString().equals(""))
            month3 = Integer.parseInt(month3BillAmount.getText().toString());
        if (!month4BillAmount.getText().toString().equals(""))
            month4 = Integer.parseInt(month4BillAmount.getText().toString());
        if (!month5BillAmount.getText().toString().equals(""))
            month5 = Integer.parseInt(month5BillAmount.getText().toString());
        if (!month6BillAmount.getText().toString().equals(""))
            month6 = Integer.parseInt(month6BillAmount.getText().toString());
        if (!month7BillAmount.getText().toString().equals(""))
            month7 = Integer.parseInt(month7BillAmount.getText().toString());
        if (!month8BillAmount.getText().toString().equals(""))
            month8 = Integer.parseInt(month8BillAmount.getText().toString());
        if (!month9BillAmount.getText().toString().equals(""))
            month9 = Integer.parseInt(month9BillAmount.getText().toString());
        if (!month10BillAmount.getText().toString().equals(""))
            month10 = Integer.parseInt(month10BillAmount.getText().toString());
        if (!month11BillAmount.getText().toString().equals(""))
            month11 = Integer.parseInt(month11BillAmount.getText().toString());
        if (!month12BillAmount.getText().toString().equals(""))
            month12 = Integer.parseInt(month12BillAmount.getText().toString());

        float total_months = 12;

        // Stored for submitLead, which sends it as total_billing_amount.
        totalBillAmount = month1 + month2 + month3 + month4 + month5 + month6 + month7 + month8 + month9 + month10 + month11 + month12;
        float average = totalBillAmount / total_months;

        monthAverageBill.setText(String.format("%.2f", average));
    }

    /**
     * Used to grab Utility Companies from zipcode.
     *
     * @param zipCode the zipcode as a String.
     */
    private void getUtilityCompaniesFromRealm(String zipCode) {
        // Clears the shared list before querying, so a failed query leaves it empty or partly
        // filled.
        utilityCompanyArray.clear();
        try {
            Realm.init(this);
            // Opens a local Realm built from the bundled "utilityCompanies.realm" asset, which is
            // deleted and recreated if a migration is needed.
            RealmConfiguration utilityCompRealmConfig = new RealmConfiguration.Builder().assetFile("utilityCompanies.realm").deleteRealmIfMigrationNeeded().build();
            Realm utilityCompRealm = Realm.getInstance(utilityCompRealmConfig);

            // The zip is compared as an integer, so "02134" is looked up as 2134. A non-numeric
            // zip throws here, and the catch below handles it.
            RealmResults<UtilityCompanies> utilityCompanies = utilityCompRealm.where(UtilityCompanies.class).equalTo("zipcode", Integer.parseInt(zipCode)).findAll();

            for (int i = 0; i < utilityCompanies.size(); i++) {
                utilityCompanyArray.add(utilityCompanies.get(i).realmGet$name());
            }

            // The manual-entry choice is added last, at the position the picker dialog checks.
            utilityCompanyArray.add("Enter Company Manually");

            // Closed only on the success path. An exception before this line skips the close.
            utilityCompRealm.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Prints every entry to standard output.
        for (int i = 0; i < utilityCompanyArray.size(); i++) {
            System.out.println(utilityCompanyArray.get(i));
        }
    }

    /**
     * Returns 8 characters drawn from digits, upper-case and lower-case ASCII letters. The value
     * is random and is not checked against earlier project names.
     */
    @NonNull
    private String uniqueID() {
        StringBuilder sb = new StringBuilder();
        Random rand = new Random();

        int randomNum;
        for (int i = 0; i < 8; i++) {
            // Draws a code from 48 to 122 inclusive, because nextInt(75) returns 0 to 74.
            randomNum = 48 + rand.nextInt(75);

            // Codes 48 to 57 are the ASCII digits '0' to '9'.
            if (randomNum < 58) {
                sb.append((char) randomNum);
            } else if (randomNum > 64 && randomNum < 91) {
                sb.append((char) randomNum);
            } else if (randomNum > 96) {
                sb.append((char) randomNum);
            } else {
                // Codes 58 to 64 and 91 to 96 are punctuation. Decrementing i redraws that slot,
                // so the result always has exactly 8 characters.
                --i;
            }
        }
        return sb.toString();
    }

    /**
     * Runs every check without stopping early, so the message names every missing field at once.
     * It resets whatsHoldingThingsUp on each call, and submitLead reads that list right after.
     * Only non-blank text, as judged by the validator, is required. Email format, phone format and
     * the state spinners are not checked.
     */
    private boolean isOkToSubmit() {
        whatsHoldingThingsUp = new StringBuilder();
        boolean isOkToMoveOn = true;

        // Customer entries start with ": " and address entries do not, so the toast shows both
        // forms.
        if (!validator.validate(customer1FirstNameEditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append(": Customer 1 First Name\n");
        }
        if (!validator.validate(customer1LastNameEditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append(": Customer 1 Last Name\n");
        }
        // Customer 2's names are required only after any of its seven fields has text. A fully
        // blank customer 2 is skipped both here and in the payload.
        if (!customer2FieldsAreEmpty()) {
            if (!validator.validate(customer2FirstNameEditText.getText().toString(), "string")) {
                isOkToMoveOn = false;
                whatsHoldingThingsUp.append(": Customer 2 First Name\n");
            }
            if (!validator.validate(customer2LastNameEditText.getText().toString(), "string")) {
                isOkToMoveOn = false;
                whatsHoldingThingsUp.append(": Customer 2 Last Name\n");
            }
        }

        if (!validator.validate(physAddressLine1EditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("Physical Address Line 1\n");
        }
        if (!validator.validate(physCityEditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("Physical Address City\n");
        }
        if (!validator.validate(physZipEditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("Physical Address Zip Code\n");
        }

        if (!validator.validate(mailAddressLine1EditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("Mailing Address Line 1\n");
        }
        if (!validator.validate(mailCityEditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("Mailing Address City\n");
        }
        if (!validator.validate(mailZipEditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("Mailing Address Zip Code\n");
        }
        return isOkToMoveOn;
    }

    /**
     * Shows the list in a long toast under a fixed heading. No field is focused or highlighted.
     */
    private void stateTheHoldUp(String missingFields) {
        String message = "The following fields cannot be blank:\n" + missingFields;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Gregorian leap rule for the device's current year. The condition returns 28 when the year is
     * not divisible by 4, or is divisible by 100, unless it is also divisible by 400. So a year
     * divisible by 100 but not 400 gets 28, and one divisible by 400 gets 29.
     */
    private int febLeapYear() {
        int year = Calendar.getInstance().get(Calendar.YEAR);

        if ((year % 4 != 0 || year % 100 == 0) && year % 400 != 0)
            return 28;
        else
            return 29;
    }

    /**
     * Selects the first entry equal to item. Equality is exact and case-sensitive.
     */
    private void setSpinnerPosition(Spinner spinner, String item, List<String> array) {
        int position;

        // Selects the position of the first match in array, so array must be in the same order as
        // the spinner's adapter. When nothing matches, the current selection is left unchanged.
        for (position = 0; position < array.size(); position++) {
            if (array.get(position).equals(item)) {
                spinner.setSelection(position);
                break;
            }
        }
    }

    /**
     * True only when all seven customer 2 fields are blank after trimming. Both the required-field
     * check and the payload builder use this to decide whether a second customer exists.
     */
    private boolean customer2FieldsAreEmpty() {
        return (isEmpty(customer2FirstNameEditText) && isEmpty(customer2LastNameEditText) && isEmpty(customer2EmailEditText)
                && isEmpty(customer2HomePhoneEditText) && isEmpty(customer2CellPhoneEditText) && isEmpty(customer2WorkPhoneEditText)
                && isEmpty(customer2WorkExtEditText));
    }

    /**
     * Trims before measuring, so a field holding only spaces counts as empty.
     */
    private boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().length() == 0;
    }

    /**
     * sets up the UI. Basically declares all of the UI items.  Could be likened to a constructor.
     */
    private void setUpUI() {
        // Called once from onCreate. It binds every view field and attaches the watchers. It also
        // builds the lead source adapter and the custom field grid from lists onCreate filled just
        // before.
        tvActivityTitle = (TextView) findViewById(R.id.tvActivityTitle);
        tvActivityTitle.setText(R.string.title_activity_lead);

        tvNextArrow = (TextView) findViewById(R.id.tvNextArrow);
        tvSeparator = (TextView) findViewById(R.id.tvSeparator);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
        // The Next and Cancel texts and their separator start hidden in the shared layout and are
        // shown here.
        tvNextArrow.setVisibility(View.VISIBLE);
        tvCancel.setVisibility(View.VISIBLE);
        tvSeparator.setVisibility(View.VISIBLE);
        tvAdditionalFieldsTitle = (TextView) findViewById(R.id.tvAdditionalFieldsTitle);

        // Next runs the same submit path as any other caller of submitLead.
        tvNextArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitLead(tvNextArrow);
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back(tvCancel);
            }
        });

        customer1FirstNameEditText = (EditText) findViewById(R.id.customer1FirstNameEditText);
        customer1LastNameEditText = (EditText) findViewById(R.id.customer1LastNameEditText);

        etNotes = (EditText) findViewById(R.id.etNotes);
        customer1EmailEditText = (EditText) findViewById(R.id.customer1EmailEditText);
        // Colours the email black when the validator accepts it as an email and red otherwise,
        // updated on every keystroke. The colour is only a hint, because isOkToSubmit does not
        // check email format.
        customer1EmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (validator.validate(s.toString(), "email")) {
                    customer1EmailEditText.setTextColor(Color.BLACK);
                } else {
                    customer1EmailEditText.setTextColor(Color.RED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        customer1HomePhoneEditText = (EditText) findViewById(R.id.customer1HomePhoneEditText);
        // Once the digits, with hyphens removed, validate as a phone, the text is rewritten as
        // 3-3-4: "5551234567" becomes "555-123-4567". The substrings need at least ten characters
        // after hyphens are removed, which the validator's verdict is relied on to guarantee.
        customer1HomePhoneEditText.addTextChangedListener(new TextWatcher() {
            boolean isEditing = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (validator.validate(s.toString().replace("-", ""), "phone")) {
                    // setText calls onTextChanged again synchronously. isEditing makes that nested
                    // call only set the colour, so the rewrite cannot recurse.
                    if (!isEditing) {
                        isEditing = true;
                        String temp = s.toString().replace("-", "");
                        String newCharSeq = temp.substring(0, 3) + "-" + temp.substring(3, 6) + "-" + temp.substring(6, 10);
                        customer1HomePhoneEditText.setText(newCharSeq);
                        isEditing = false;
                    }
                    customer1HomePhoneEditText.setTextColor(Color.BLACK);
                } else {
                    customer1HomePhoneEditText.setTextColor(Color.RED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same formatter and recursion guard as the home phone, applied to the cell phone.
        customer1CellPhoneEditText = (EditText) findViewById(R.id.customer1CellPhoneEditText);
        customer1CellPhoneEditText.addTextChangedListener(new TextWatcher() {
            boolean isEditing = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (validator.validate(s.toString().replace("-", ""), "phone")) {
                    if (!isEditing) {
                        isEditing = true;
                        String temp = s.toString().replace("-", "");
                        String newCharSeq = temp.substring(0, 3) + "-" + temp.substring(3, 6) + "-" + temp.substring(6, 10);
                        customer1CellPhoneEditText.setText(newCharSeq);
                        isEditing = false;
                    }
                    customer1CellPhoneEditText.setTextColor(Color.BLACK);
                } else {
                    customer1CellPhoneEditText.setTextColor(Color.RED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same formatter and recursion guard as the home phone, applied to the work phone.
        customer1WorkPhoneEditText = (EditText) findViewById(R.id.customer1WorkPhoneEditText);
        customer1WorkPhoneEditText.addTextChangedListener(new TextWatcher() {
            boolean isEditing = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (validator.validate(s.toString().replace("-", ""), "phone")) {
                    if (!isEditing) {
                        isEditing = true;
                        String temp = s.toString().replace("-", "");
                        String newCharSeq = temp.substring(0, 3) + "-" + temp.substring(3, 6) + "-" + temp.substring(6, 10);
                        customer1WorkPhoneEditText.setText(newCharSeq);
                        isEditing = false;
                    }
                    customer1WorkPhoneEditText.setTextColor(Color.BLACK);
                } else {
                    customer1WorkPhoneEditText.setTextColor(Color.RED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Extensions have no watcher, so they are neither formatted nor coloured.
        customer1WorkExtEditText = (EditText) findViewById(R.id.customer1WorkExtEditText);
        customer2FirstNameEditText = (EditText) findViewById(R.id.customer2FirstNameEditText);
        customer2LastNameEditText = (EditText) findViewById(R.id.customer2LastNameEditText);
        customer2EmailEditText = (EditText) findViewById(R.id.customer2EmailEditText);
        // Same colouring as customer 1's email. It reads the field's current text, which holds the
        // same value as s.
        customer2EmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (validator.validate(customer2EmailEditText.getText().toString(), "email")) {
                    customer2EmailEditText.setTextColor(Color.BLACK);
                } else {
                    customer2EmailEditText.setTextColor(Color.RED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Customer 2's phones use the same 3-3-4 formatter and recursion guard as customer 1's.
        customer2HomePhoneEditText = (EditText) findViewById(R.id.customer2HomePhoneEditText);
        customer2HomePhoneEditText.addTextChangedListener(new TextWatcher() {
            boolean isEditing = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (validator.validate(s.toString().replace("-", ""), "phone")) {
                    if (!isEditing) {
                        isEditing = true;
                        String temp = s.toString().replace("-", "");
                        String newCharSeq = temp.substring(0, 3) + "-" + temp.substring(3, 6) + "-" + temp.substring(6, 10);
                        customer2HomePhoneEditText.setText(newCharSeq);
                        isEditing = false;
                    }
                    customer2HomePhoneEditText.setTextColor(Color.BLACK);
                } else {
                    customer2HomePhoneEditText.setTextColor(Color.RED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        customer2CellPhoneEditText = (EditText) findViewById(R.id.customer2CellPhoneEditText);
        customer2CellPhoneEditText.addTextChangedListener(new TextWatcher() {
            boolean isEditing = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (validator.validate(s.toString().replace("-", ""), "phone")) {
                    if (!isEditing) {
                        isEditing = true;
                        String temp = s.toString().replace("-", "");
                        String newCharSeq = temp.substring(0, 3) + "-" + temp.substring(3, 6) + "-" + temp.substring(6, 10);
                        customer2CellPhoneEditText.setText(newCharSeq);
                        isEditing = false;
                    }
                    customer2CellPhoneEditText.setTextColor(Color.BLACK);
                } else {
                    customer2CellPhoneEditText.setTextColor(Color.RED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        customer2WorkPhoneEditText = (EditText) findViewById(R.id.customer2WorkPhoneEditText);
        customer2WorkPhoneEditText.addTextChangedListener(new TextWatcher() {
            boolean isEditing = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (validator.validate(s.toString().replace("-", ""), "phone")) {
                    if (!isEditing) {
                        isEditing = true;
                        String temp = s.toString().replace("-", "");
                        String newCharSeq = temp.substring(0, 3) + "-" + temp.substring(3, 6) + "-" + temp.substring(6, 10);
                        customer2WorkPhoneEditText.setText(newCharSeq);
                        isEditing = false;
                    }
                    customer2WorkPhoneEditText.setTextColor(Color.BLACK);
                } else {
                    customer2WorkPhoneEditText.setTextColor(Color.RED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        customer2WorkExtEditText = (EditText) findViewById(R.id.customer2WorkExtEditText);

        physAddressLine1EditText = (EditText) findViewById(R.id.physAddressLine1EditText);

        physAddressLine2EditText = (EditText) findViewById(R.id.physAddressLine2EditText);
        physCityEditText = (EditText) findViewById(R.id.physCityEditText);

        physZipEditText = (EditText) findViewById(R.id.physZipEditText);
        // The physical zip drives the utility list. Every change that validates starts a new
        // lookup. Any change that fails replaces utilityCompanyArray with a new empty list, so the
        // picker then goes straight to manual entry.
        physZipEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (validator.validate(s.toString(), "zip")) {
                    physZipEditText.setTextColor(Color.BLACK);
                    // Each valid keystroke can start its own task, and whichever reply arrives
                    // last sets the list.
                    new GetUtilitiesfromZip().execute(s.toString());
                } else {
                    physZipEditText.setTextColor(Color.RED);
                    // The spinner gets an adapter over the new empty list, so it shows no
                    // companies either.
                    utilityCompanyArray = new ArrayList<String>();
                    ArrayAdapter<String> utilityCompaniesAdapter = new ArrayAdapter<>(AddEditLeadActivity.this,
                            android.R.layout.simple_spinner_item, utilityCompanyArray);
                    utilityCompaniesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerUtilityCompanies.setAdapter(utilityCompaniesAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        mailAddressLine1EditText = (EditText) findViewById(R.id.mailAddressLine1EditText);
        mailAddressLine2EditText = (EditText) findViewById(R.id.mailAddressLine2EditText);
        mailCityEditText = (EditText) findViewById(R.id.mailCityEditText);
        mailZipEditText = (EditText) findViewById(R.id.mailZipEditText);
        // The mailing zip only changes colour. It does not start a utility lookup.
        mailZipEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (validator.validate(s.toString(), "zip")) {
                    mailZipEditText.setTextColor(Color.BLACK);
                } else {
                    mailZipEditText.setTextColor(Color.RED);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // These twelve fields are the monthly kWh inputs, from January (month1) to December
        // (month12). submitLead maps them to jan_ through dec_ keys in that order.
        utilityAccountNumberEditText = (EditText) findViewById(R.id.utilityAccountNum);
        month1EditText = (EditText) findViewById(R.id.month1);
        month2EditText = (EditText) findViewById(R.id.month2);
        month3EditText = (EditText) findViewById(R.id.month3);
        month4EditText = (EditText) findViewById(R.id.month4);
        month5EditText = (EditText) findViewById(R.id.month5);
        month6EditText = (EditText) findViewById(R.id.month6);
        month7EditText = (EditText) findViewById(R.id.month7);
        month8EditText = (EditText) findViewById(R.id.month8);
        month9EditText = (EditText) findViewById(R.id.month9);
        month10EditText = (EditText) findViewById(R.id.month10);
        month11EditText = (EditText) findViewById(R.id.month11);
        month12EditText = (EditText) findViewById(R.id.month12);

        // Each month's watcher recomputes the kWh total and average on every change. Text set from
        // code, by noUsage or GetLeadInfo, also triggers the recompute.
        month1EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageKWH(month1EditText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month2EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageKWH(month2EditText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month3EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageKWH(month3EditText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month4EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageKWH(month4EditText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month5EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageKWH(month5EditText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month6EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageKWH(month6EditText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month7EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageKWH(month7EditText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month8EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageKWH(month8EditText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month9EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageKWH(month9EditText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month10EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageKWH(month10EditText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month11EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageKWH(month11EditText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month12EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageKWH(month12EditText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The twelve bill inputs use the same January-to-December order as the kWh fields.
        month1BillAmount = (EditText) findViewById(R.id.month1BillAmount);
        month2BillAmount = (EditText) findViewById(R.id.month2BillAmount);
        month3BillAmount = (EditText) findViewById(R.id.month3BillAmount);
        month4BillAmount = (EditText) findViewById(R.id.month4BillAmount);
        month5BillAmount = (EditText) findViewById(R.id.month5BillAmount);
        month6BillAmount = (EditText) findViewById(R.id.month6BillAmount);
        month7BillAmount = (EditText) findViewById(R.id.month7BillAmount);
        month8BillAmount = (EditText) findViewById(R.id.month8BillAmount);
        month9BillAmount = (EditText) findViewById(R.id.month9BillAmount);
        month10BillAmount = (EditText) findViewById(R.id.month10BillAmount);
        month11BillAmount = (EditText) findViewById(R.id.month11BillAmount);
        month12BillAmount = (EditText) findViewById(R.id.month12BillAmount);

        // Each bill watcher recomputes the bill total and average on every change, including text
        // set from code.
        month1BillAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageBillAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month2BillAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageBillAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month3BillAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageBillAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month4BillAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageBillAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month5BillAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageBillAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month6BillAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageBillAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month7BillAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageBillAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month8BillAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageBillAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month9BillAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageBillAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month10BillAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageBillAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month11BillAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageBillAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        month12BillAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                calculateAverageBillAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        monthAverageTextView = (TextView) findViewById(R.id.monthAverage);
        monthAverageBill = (TextView) findViewById(R.id.monthAverageBill);
        taxEntityTextView = (TextView) findViewById(R.id.taxEntityTextView);

        // Both state spinners are built over R.array.states. makeSameAddress copies a selection
        // between them by position, which only works because the lists are identical.
        physicalStateSpinner = (Spinner) findViewById(R.id.physStateSpinner);
        physicalstateAdapter = ArrayAdapter.createFromResource(this, R.array.states,
                android.R.layout.simple_spinner_item);
        physicalstateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        physicalStateSpinner.setAdapter(physicalstateAdapter);

        mailStateSpinner = (Spinner) findViewById(R.id.mailStateSpinner);
        mailStateAdapter = ArrayAdapter.createFromResource(this, R.array.states,
                android.R.layout.simple_spinner_item);
        mailStateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mailStateSpinner.setAdapter(mailStateAdapter);

        title = (TextView) findViewById(R.id.addEditLeadTitleTextView);
        customerTypeSpinner = (Spinner) findViewById(R.id.custTypeSpinner);
        ArrayAdapter<CharSequence> customerTypeAdapter = ArrayAdapter.createFromResource(this, R.array.custType,
                android.R.layout.simple_spinner_item);
        customerTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        customerTypeSpinner.setAdapter(customerTypeAdapter);
        // Shows the tax entity row only for customer types other than "Individual". submitLead
        // makes the same "Individual" test when choosing tax_entity.
        customerTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (customerTypeSpinner.getSelectedItem().toString().equals("Individual")) {
                    taxEntitySpinner.setVisibility(View.GONE);
                    taxEntityTextView.setVisibility(View.GONE);
                } else {
                    taxEntitySpinner.setVisibility(View.VISIBLE);
                    taxEntityTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Tax entity choices come from R.array.taxEntity. GetLeadInfo matches the stored value
        // against that same array.
        taxEntitySpinner = (Spinner) findViewById(R.id.taxEntitySpinner);
        ArrayAdapter<CharSequence> taxEntityAdapte = ArrayAdapter.createFromResource(this, R.array.taxEntity,
                android.R.layout.simple_spinner_item);
        taxEntityAdapte.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taxEntitySpinner.setAdapter(taxEntityAdapte);


        // This spinner only displays the looked-up companies. The value that is submitted comes
        // from utilityCompaniesEditText, which the dialog below fills.
        spinnerUtilityCompanies = (Spinner) findViewById(R.id.spinnerUtilityCompanies);
        utilityCompaniesEditText = (EditText) findViewById(R.id.utilityCompaniesEditText);
        // Touching the utility field opens a picker instead of the keyboard. Returning true
        // consumes every touch event, so the text is set only by the dialogs.
        utilityCompaniesEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The dialog copies the list as it is when opened, with entry 0 preselected. A
                    // lookup that finishes while the dialog is open does not change the choices
                    // shown.
                    AlertDialog.Builder selectCompanyDialog =
                            new AlertDialog.Builder(AddEditLeadActivity.this).setTitle("Select Utility Company.")
                                    .setSingleChoiceItems(utilityCompanyArray.toArray(new String[utilityCompanyArray.size()]),
                                            0, null)
                                    .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // setSingleChoiceItems starts with item 0 checked, so
                                            // a position is always checked, even when the list is
                                            // empty.
                                            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                            // The last entry is the manual-entry choice, which
                                            // the zip lookup appends at the end. An empty list
                                            // also asks for the name.
                                            if (selectedPosition >= utilityCompanyArray.size() - 1) {
                                                // A one-off input for typing a company name, placed
                                                // in a second dialog that opens after the picker
                                                // closes.
                                                final EditText input = new EditText(AddEditLeadActivity.this);
                                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                                        LinearLayout.LayoutParams.MATCH_PARENT);
                                                input.setLayoutParams(lp);
                                                AlertDialog.Builder manualEntryDialog = new AlertDialog
                                                        .Builder(AddEditLeadActivity.this)
                                                        .setTitle("Enter the utility company name.")
                                                        .setView(input)
                                                        .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                // Hides the soft keyboard that the typed entry
                                                                // opened before the dialog closes.
                                                                InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                imm.hideSoftInputFromWindow(input.getWindowToken(),0);
                                                                // The typed text is stored as it is, even if empty,
                                                                // and becomes the "utility" value at submit.
                                                                utilityCompaniesEditText.setText(input.getText().toString());
                                                                dialogInterface.dismiss();
                                                            }
                                                        });
                                                manualEntryDialog.show();
                                            }else{
                                                // A picked company's text is copied into the field
                                                // the payload reads.
                                                utilityCompaniesEditText.setText(((AlertDialog) dialog).getListView().getItemAtPosition(selectedPosition).toString());
                                            }
                                            // Closes the picker in both branches. The manual-entry
                                            // dialog, when shown, stays open on its own.
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("Cancel", null);
                    selectCompanyDialog.show();
                }
                return true;
            }
        });

        // The adapter wraps the lead source list filled in onCreate. GetLeadInfo later installs a
        // new adapter after appending the server's lead sources.
        leadSourceSpinner = (Spinner) findViewById(R.id.leadSourceSpinner);
        ArrayAdapter<String> leadSourceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                leadSourceArray);
        leadSourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        leadSourceSpinner.setAdapter(leadSourceAdapter);

        sameAddressCheckBox = (CheckBox) findViewById(R.id.sameAddressCheckBox);

        //dynamic additional fields

        glAdditionalFields = (GridLayout) findViewById(R.id.glAdditionalFields);
        //calculate column width
        int columnWidth = Utils.calculateColumnWidth(getApplicationContext());
        // One input is built per custom field label. With no labels, the grid is set up but stays
        // empty.
        int total = additionaFieldsArray.size();
        int COLUMN_COUNT = 4;//number of columns to generate
        // Rows are total / 4 plus one. For example, 5 labels give 1 + 1 = 2 rows and 8 labels give
        // 2 + 1 = 3. GridLayout places the views in the order they are added, filling 4 columns
        // per row.
        int ROW_COUNT = total / COLUMN_COUNT;
        int c = 0;
        int r = 0;

        glAdditionalFields.setColumnCount(COLUMN_COUNT);
        glAdditionalFields.setRowCount(ROW_COUNT + 1);

        for (int i = 0; i < total; i++) {
            if (c == COLUMN_COUNT) {
                c = 0;
                r++;
            }
            // Every cell has the width from Utils.calculateColumnWidth, with content height, a
            // small right and top margin, and is centred.
            GridLayout.LayoutParams param = new GridLayout.LayoutParams();
            param.height = GridLayout.LayoutParams.WRAP_CONTENT;
            param.width = columnWidth;
            param.rightMargin = 10;
            param.topMargin = 5;
            param.setGravity(Gravity.CENTER);

            // Each cell is inflated from dynamic_additional_fields and must contain tvfieldLabel
            // and etFieldData.
            LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewInflate = vi.inflate(R.layout.dynamic_additional_fields, null);
            viewInflate.setLayoutParams(param);
            TextView textView = (TextView) viewInflate.findViewById(R.id.tvfieldLabel);
            EditText etFieldData = (EditText) viewInflate.findViewById(R.id.etFieldData);
            // The label is used both as the caption and as the input hint.
            textView.setText(additionaFieldsArray.get(i));
            etFieldData.setHint(additionaFieldsArray.get(i));
            etFieldData.setImeOptions(EditorInfo.IME_ACTION_DONE);

            // Keeps the inputs in label order, which the index pairing with additionalFieldsIds
            // depends on.
            allAdditionalFields.add(etFieldData);//to receive fields data later

            glAdditionalFields.addView(viewInflate);
            c++;

        }
    }

    /**
     * Builds a new array of the current text of each custom input, in creation order. It is empty
     * when no labels were given.
     */
    private String[] getAdditionalFieldsData() {
        additionalFieldsData = new String[allAdditionalFields.size()];
        for (int i = 0; i < allAdditionalFields.size(); i++) {
            additionalFieldsData[i] = allAdditionalFields.get(i).getText().toString();
        }
        return additionalFieldsData;
    }

    /**
     * Class that handles the retrieving of Utilities when zip code is entered.
     */
    private class GetUtilitiesfromZip extends AsyncTask<String, Void, String> {
        /**
         * POSTs the zip to the utility lookup endpoint. The zip is part of the URL path and is
         * also the request body. Returns the reply text, or null if the stream is missing, the
         * reply is empty or an IOException occurs.
         */
        @Override
        protected String doInBackground(String... strings) {
            String JsonDATA = strings[0];
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;

            //Pulls user information from prefs to pass to server.

            try {
                URL url = new URL("https://api.backend.example/auth/utility_companies_for_zip/" + strings[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Output is enabled so a body can be written. Writing the body before reading the
                // reply is what sends the request.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                // Every request in this class identifies the user with UserID and APIKey headers
                // from prefs. A missing value becomes 0 or an empty key.
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                // The body is the zip string itself, written as UTF-8.
                Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(JsonDATA);
                writer.close();
                // HttpURLConnection throws an IOException here for an error status, so those
                // replies take the catch branch and return null.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();

                if (inputStream == null) {
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // readLine drops line endings, so each line gets "\n" added back. An empty reply
                // is treated as no reply.
                while ((line = reader.readLine()) != null) {

                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }

                JsonResponse = buffer.toString();
                Log.i("JSON Response", JsonResponse);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on every path, including the early returns. It releases the connection and
                // then closes the reader if one was opened.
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

            return JsonResponse;
        }

        /**
         * Expects an object with a "utility_companies" array. A null or unreadable reply throws
         * before clear(), is caught by the broad catch, and leaves the previous list and spinner
         * as they were.
         */
        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                JSONArray jsonArray = jsonObject.getJSONArray("utility_companies");
                // Clears the list in place rather than replacing it, so the dialog and any adapter
                // that still hold this list see the new contents.
                utilityCompanyArray.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    utilityCompanyArray.add(jsonArray.get(i).toString());
                }
                // Appended last, so the dialog finds the manual option at size() - 1.
                utilityCompanyArray.add("Enter Company Manually");

                // The spinner gets a new adapter over the refreshed list, including the
                // manual-entry entry.
                ArrayAdapter<String> utilityCompaniesAdapter = new ArrayAdapter<>(AddEditLeadActivity.this,
                        android.R.layout.simple_spinner_item, utilityCompanyArray);
                utilityCompaniesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerUtilityCompanies.setAdapter(utilityCompaniesAdapter);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads one lead and fills the form for editing. It also stores the server ids, coordinates
     * and project name that submitLead needs to update the same records.
     */
    private class GetLeadInfo extends AsyncTask<String, Void, String> {
        /**
         * GETs the lead by id, scoped by user_id, position_id and account_id from prefs. Missing
         * prefs become 0 or "nothing" in the path. Returns the reply text, or null on an
         * IOException, a missing stream or an empty reply.
         */
        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;

            try {
                URL url = new URL("https://api.backend.example/leads/view//" + leadID + "/" + prefs.getInt("user_id", 0)
                        + "/" + prefs.getString("position_id", "nothing") + "/" + prefs.getInt("account_id", 0));
                urlConnection = (HttpURLConnection) url.openConnection();
                // GET with no body, so output stays disabled and nothing is written before
                // reading.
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

                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }

                JsonResponse = buffer.toString();
                Log.i("JSON Response", JsonResponse);
            } catch (IOException e) {
                e.printStackTrace();
                return null;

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
            // A failed request leaves the form as it is, like a reply that cannot be read.
            if (s == null) {
                return;
            }
            // Expected shape: a "lead" object holding Lead, a Customer array, EnergyUsage and
            // MonthlyUsage, next to a top-level "leadSource" array. A missing required key throws
            // a JSONException, which stops filling at that point but keeps everything already set.
            try {
                JSONObject completeResponse = new JSONObject(s);
                JSONObject leadResponse = completeResponse.getJSONObject("lead");
                JSONObject lead = leadResponse.getJSONObject("Lead");
                JSONArray customer = leadResponse.getJSONArray("Customer");
                JSONObject energyUsage = leadResponse.getJSONObject("EnergyUsage");
                JSONObject monthlyUsage = leadResponse.getJSONObject("MonthlyUsage");
                JSONArray leadSourceJSONArray = completeResponse.getJSONArray("leadSource");

                // Selects the stored type by exact, case-sensitive text. Visibility is set right
                // here instead of waiting for the spinner's listener.
                setSpinnerPosition(customerTypeSpinner, lead.getString("type"),
                        Arrays.asList(getResources().getStringArray(R.array.custType)));
                if (customerTypeSpinner.getSelectedItem().toString().equals("Individual")) {
                    taxEntitySpinner.setVisibility(View.GONE);
                    taxEntityTextView.setVisibility(View.GONE);
                } else {
                    taxEntitySpinner.setVisibility(View.VISIBLE);
                    taxEntityTextView.setVisibility(View.VISIBLE);
                    // The tax entity is restored only for non-Individual leads, where it is
                    // visible and will be sent.
                    setSpinnerPosition(taxEntitySpinner, lead.getString("tax_entity"),
                            Arrays.asList(getResources().getStringArray(R.array.taxEntity)));
                }

                // The first customer must exist. Its id goes back as "id" on submit.
                JSONObject customer1 = customer.getJSONObject(0);
                customer1Id = customer1.getString("id");
                String fName = customer1.getString("first_name");
                // Each value is copied only when the validator accepts it as a string. Otherwise
                // the field keeps what it had.
                if (validator.validate(fName, "string")) {
                    customer1FirstNameEditText.setText(fName);
                }
                String lName = customer1.getString("last_name");
                if (validator.validate(lName, "string")) {
                    customer1LastNameEditText.setText(lName);
                }
                String eMail = customer1.getString("email");
                if (validator.validate(eMail, "string")) {
                    customer1EmailEditText.setText(eMail);
                }
                String hPhone = customer1.getString("home_phone");
                if (validator.validate(hPhone, "string")) {
                    // Setting a stored phone fires its watcher, which reformats valid numbers with
                    // hyphens. submitLead removes them again.
                    customer1HomePhoneEditText.setText(hPhone);
                }
                String cPhone = customer1.getString("cell_phone");
                if (validator.validate(cPhone, "string")) {
                    customer1CellPhoneEditText.setText(cPhone);
                }
                String wPhone = customer1.getString("work_phone");
                if (validator.validate(wPhone, "string")) {
                    customer1WorkPhoneEditText.setText(wPhone);
                }
                String wPhoneExt = customer1.getString("work_phone_ext");
                if (validator.validate(wPhoneExt, "string")) {
                    customer1WorkExtEditText.setText(wPhoneExt);
                }

                String physAddressLine1 = customer1.getString("address");
                if (validator.validate(physAddressLine1, "string")) {
                    physAddressLine1EditText.setText(physAddressLine1);
                }

                String physAddressLine2 = customer1.getString("address_line_2");
                if (validator.validate(physAddressLine2, "string")) {
                    physAddressLine2EditText.setText(physAddressLine2);
                }

                String physCity = customer1.getString("city");
                if (validator.validate(physCity, "string")) {
                    physCityEditText.setText(physCity);
                }
                // The stored state is matched against R.array.abbreviated_states, but the position
                // is applied to a spinner built on R.array.states. The two arrays must list states
                // in the same order.
                setSpinnerPosition(physicalStateSpinner, customer1.getString("state"),
                        Arrays.asList(getResources().getStringArray(R.array.abbreviated_states)));
                String physZip = customer1.getString("zip");
                if (validator.validate(physZip, "string")) {
                    // Filling the zip fires its watcher, which starts a utility lookup for the
                    // stored zip.
                    physZipEditText.setText(physZip);
                }

                String mailAddressLine1 = customer1.getString("mailing_street");
                if (validator.validate(mailAddressLine1, "string")) {
                    mailAddressLine1EditText.setText(mailAddressLine1);
                }

                String mailAddressLine2 = customer1.getString("mailing_address_line_2");
                if (validator.validate(mailAddressLine2, "string")) {
                    mailAddressLine2EditText.setText(mailAddressLine2);
                }

                String mailCity = customer1.getString("mailing_city");
                if (validator.validate(mailCity, "string")) {
                    mailCityEditText.setText(mailCity);
                }
                setSpinnerPosition(mailStateSpinner, customer1.getString("mailing_state"),
                        Arrays.asList(getResources().getStringArray(R.array.abbreviated_states)));
                String mailZip = customer1.getString("mailing_zip");
                if (validator.validate(mailZip, "string")) {
                    mailZipEditText.setText(mailZip);
                }

                // Kept as strings for submitLead, which resends them on edit because the "edit"
                // path has no addressLatLng.
                lat = customer1.getString("lat");
                lon = customer1.getString("lon");

                // A second customer is loaded only when the array has more than one entry.
                // Otherwise customer2Id stays null and the customer 2 fields stay blank.
                if (customer.length() > 1) {
                    JSONObject customer2 = customer.getJSONObject(1);
                    customer2Id = customer2.getString("id");
                    fName = customer2.getString("first_name");
                    if (validator.validate(fName, "string")) {
                        customer2FirstNameEditText.setText(fName);
                    }
                    lName = customer2.getString("last_name");
                    if (validator.validate(lName, "string")) {
                        customer2LastNameEditText.setText(lName);
                    }
                    eMail = customer2.getString("email");
                    if (validator.validate(eMail, "string")) {
                        customer2EmailEditText.setText(eMail);
                    }
                    hPhone = customer2.getString("home_phone");
                    if (validator.validate(hPhone, "string")) {
                        customer2HomePhoneEditText.setText(hPhone);
                    }
                    cPhone = customer2.getString("cell_phone");
                    if (validator.validate(cPhone, "string")) {
                        customer2CellPhoneEditText.setText(cPhone);
                    }
                    wPhone = customer2.getString("work_phone");
                    if (validator.validate(wPhone, "string")) {
                        customer2WorkPhoneEditText.setText(wPhone);
                    }
                    wPhoneExt = customer2.getString("work_phone_ext");
                    if (validator.validate(wPhoneExt, "string")) {
                        customer2WorkExtEditText.setText(wPhoneExt);
                    }
                }

                // The stored utility name is set without validation, so the field shows whatever
                // text the server returned.
                utilityCompaniesEditText.setText(energyUsage.getString("utility"));

                // Kept so the edit payload updates the same MonthlyUsage row.
                monthlyUsageId = monthlyUsage.getString("id");

                String utilityAccNum = energyUsage.getString("utility_account_number");
                if (validator.validate(utilityAccNum, "string")) {
                    utilityAccountNumberEditText.setText(utilityAccNum);
                }

                // Kept so the edit payload updates the same EnergyUsage row.
                energyUsageId = energyUsage.getString("id");

                // optString returns "" for a missing key instead of throwing, so missing months
                // just leave their fields as they are. Each setText fires the kWh watcher.
                if (validator.validate(monthlyUsage.optString("jan_consumption"), "string")) {
                    month1EditText.setText(monthlyUsage.optString("jan_consumption"));
                }
                if (validator.validate(monthlyUsage.optString("feb_consumption"), "string")) {
                    month2EditText.setText(monthlyUsage.optString("feb_consumption"));
                }
                if (validator.validate(monthlyUsage.optString("mar_consumption"), "string")) {
                    month3EditText.setText(monthlyUsage.optString("mar_consumption"));
                }
                if (validator.validate(monthlyUsage.optString("apr_consumption"), "string")) {
                    month4EditText.setText(monthlyUsage.optString("apr_consumption"));
                }
                if (validator.validate(monthlyUsage.optString("may_consumption"), "string")) {
                    month5EditText.setText(monthlyUsage.optString("may_consumption"));
                }
                if (validator.validate(monthlyUsage.optString("jun_consumption"), "string")) {
                    month6EditText.setText(monthlyUsage.optString("jun_consumption"));
                }
                if (validator.validate(monthlyUsage.optString("jul_consumption"), "string")) {
                    month7EditText.setText(monthlyUsage.optString("jul_consumption"));
                }
                if (validator.validate(monthlyUsage.optString("aug_consumption"), "string")) {
                    month8EditText.setText(monthlyUsage.optString("aug_consumption"));
                }
                if (validator.validate(monthlyUsage.optString("sep_consumption"), "string")) {
                    month9EditText.setText(monthlyUsage.optString("sep_consumption"));
                }
                if (validator.validate(monthlyUsage.optString("oct_consumption"), "string")) {
                    month10EditText.setText(monthlyUsage.optString("oct_consumption"));
                }
                if (validator.validate(monthlyUsage.optString("nov_consumption"), "string")) {
                    month11EditText.setText(monthlyUsage.optString("nov_consumption"));
                }
                if (validator.validate(monthlyUsage.optString("dec_consumption"), "string")) {
                    month12EditText.setText(monthlyUsage.optString("dec_consumption"));
                }
                // Set after the months, so the stored average replaces the one the watchers just
                // computed. totalKWH still holds the recomputed sum.
                if (validator.validate(energyUsage.optString("average_kwh"), "string")) {
                    monthAverageTextView.setText(energyUsage.optString("average_kwh"));
                }
                // Bills follow the same optString pattern. Each setText fires the bill watcher and
                // updates totalBillAmount.
                if (validator.validate(monthlyUsage.optString("jan_billing"), "string")) {
                    month1BillAmount.setText(monthlyUsage.optString("jan_billing"));
                }
                //month bills
                if (validator.validate(monthlyUsage.optString("feb_billing"), "string")) {
                    month2BillAmount.setText(monthlyUsage.optString("feb_billing"));
                }
                //month bills
                if (validator.validate(monthlyUsage.optString("mar_billing"), "string")) {
                    month3BillAmount.setText(monthlyUsage.optString("mar_billing"));
                }
                //month bills
                if (validator.validate(monthlyUsage.optString("apr_billing"), "string")) {
                    month4BillAmount.setText(monthlyUsage.optString("apr_billing"));
                }
                //month bills
                if (validator.validate(monthlyUsage.optString("may_billing"), "string")) {
                    month5BillAmount.setText(monthlyUsage.optString("may_billing"));
                }
                //month bills
                if (validator.validate(monthlyUsage.optString("jun_billing"), "string")) {
                    month6BillAmount.setText(monthlyUsage.optString("jun_billing"));
                }
                //month bills
                if (validator.validate(monthlyUsage.optString("jul_billing"), "string")) {
                    month7BillAmount.setText(monthlyUsage.optString("jul_billing"));
                }
                //month bills
                if (validator.validate(monthlyUsage.optString("aug_billing"), "string")) {
                    month8BillAmount.setText(monthlyUsage.optString("aug_billing"));
                }
                //month bills
                if (validator.validate(monthlyUsage.optString("sep_billing"), "string")) {
                    month9BillAmount.setText(monthlyUsage.optString("sep_billing"));
                }
                //month bills
                if (validator.validate(monthlyUsage.optString("oct_billing"), "string")) {
                    month10BillAmount.setText(monthlyUsage.optString("oct_billing"));
                }
                if (validator.validate(monthlyUsage.optString("nov_billing"), "string")) {
                    month11BillAmount.setText(monthlyUsage.optString("nov_billing"));
                }
                //month bills
                if (validator.validate(monthlyUsage.optString("dec_billing"), "string")) {
                    month12BillAmount.setText(monthlyUsage.optString("dec_billing"));
                }
                // Set after the bills, so the stored average replaces the recomputed one.
                if (validator.validate(energyUsage.optString("average_billing_amount"), "string")) {
                    monthAverageBill.setText(energyUsage.optString("average_billing_amount"));
                }


                // Appends the server's lead sources after any names already read from
                // "completeResponse", then installs a new adapter over the combined list.
                for (int i = 0; i < leadSourceJSONArray.length(); i++) {
                    leadSourceArray.add(leadSourceJSONArray.get(i).toString());
                }

                ArrayAdapter<String> leadSourceAdapter = new ArrayAdapter<>(AddEditLeadActivity.this,
                        android.R.layout.simple_spinner_item, leadSourceArray);
                leadSourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                leadSourceSpinner.setAdapter(leadSourceAdapter);

                // Treats lead_source_id as a position in the list just filled. A missing or
                // non-numeric value selects the first entry.
                leadSourceSpinner.setSelection(lead.optInt("lead_source_id"));

                // Notes are read from EnergyUsage, the same object submitLead writes them back to.
                if (validator.validate(energyUsage.optString("notes"), "string")) {
                    etNotes.setText(energyUsage.optString("notes"));
                }

                // Read last. A missing project_name throws, but every field above has already been
                // filled, and projectName then stays null.
                projectName = lead.getString("project_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the edit payload for leadID. On a "success" reply it opens LeadSuccessActivity with
     * the lead, first customer and scheduler ids, then finishes.
     */
    private class EditLeadData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancellable progress dialog blocks input until onPostExecute cancels it.
            progressDialog = new ProgressDialog(AddEditLeadActivity.this);
            progressDialog.setMessage("Adding Lead");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;
            String JsonDATA = params[0];

            //Pulls user information from prefs to pass to server.

            try {
                // The lead id and account_id form the path. A missing account_id becomes 0.
                URL url = new URL("https://api.backend.example/leads/edit/" + leadID + "/" + prefs.getInt("account_id", 0));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                // The payload JSON from submitLead is the request body, encoded as UTF-8.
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

                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }

                JsonResponse = buffer.toString();
                Log.i("JSON Response", JsonResponse);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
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

            return JsonResponse;
        }

        /**
         * The dialog is cancelled first, so every outcome closes it. A null reply shows an error
         * toast and leaves the form as it was so the user can try again.
         */
        @Override
        protected void onPostExecute(String s) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if (s == null) {
                Toast.makeText(AddEditLeadActivity.this, "Error occurred in Updating lead.", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject response = new JSONObject(s);
                JSONObject message = response.getJSONObject("message");
                // Success is judged only by message.type being "success". The reply's object must
                // then contain Lead and a non-empty Customer array.
                if (message.getString("type").equals("success")) {
                    JSONObject object = response.getJSONObject("object");
                    JSONArray customerArray = object.getJSONArray("Customer");
                    Intent i = new Intent(AddEditLeadActivity.this, LeadSuccessActivity.class);
                    // optString returns "" for a missing id instead of throwing, so the success
                    // screen can receive empty ids.
                    i.putExtra("lead_id", object.getJSONObject("Lead").optString("id"));
                    i.putExtra("cust_id", customerArray.getJSONObject(0).optString("id"));
                    i.putExtra("scheduler_id", object.getJSONObject("Lead").optString("scheduler_id"));
                    startActivity(i);
                    finish();
                } else {
                    Toast.makeText(AddEditLeadActivity.this, "Error occurred in Updating lead.", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // An unreadable reply is only logged. The dialog is already gone, no toast appears
                // and the form stays open.
                e.printStackTrace();
            }


        }
    }

    /**
     * Posts a new lead. When the server returns the exact success text, it optionally deletes the
     * old map marker, opens LeadSuccessActivity with the new lead and customer ids, and finishes.
     */
    private class AddLeadData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(AddEditLeadActivity.this);
            progressDialog.setMessage("Adding Lead");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;
            String JsonDATA = params[0];

            //Pulls user information from prefs to pass to server.

            try {
                // The path carries user_id and account_id from prefs, with 0 for a missing value.
                URL url = new URL("https://api.backend.example/leads/add/" + prefs.getInt("user_id", 0) + "/" + prefs.getInt("account_id", 0));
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

                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }

                JsonResponse = buffer.toString();
                Log.i("JSON Response", JsonResponse);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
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

            return JsonResponse;
        }

        /**
         * Cancels the dialog first so every outcome closes it. A null reply shows the "could not
         * be saved" toast and leaves the form for another try.
         */
        @Override
        protected void onPostExecute(String s) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if (s == null) {
                Toast.makeText(AddEditLeadActivity.this, "The Lead could not be saved. Please try again later.", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(s);
                String m;
                String id;
                String custID;
                // Both message and new_lead are required before the text is checked. A reply
                // without new_lead throws and shows "Error Occurred" instead of the server's
                // message.
                JSONObject response = jsonObject.getJSONObject("message");
                JSONObject newLead = jsonObject.getJSONObject("new_lead");
                m = response.getString("text");
                id = newLead.getString("lead_id");
                custID = newLead.getString("customer_id");


                // The server's message text is always shown, whether or not it reports success.
                Toast.makeText(getApplicationContext(), m, Toast.LENGTH_SHORT).show();

                // Success is decided by an exact, case-sensitive match with this sentence. Any
                // other text shows the "could not be saved" toast as well.
                if (m.equals("The lead was successfully created.")) {
                    Log.d("AddContactActivitySST", m);

                    // Marker deletion is started without waiting for it. The activity finishes
                    // right after, and the task's result is not reported to the user.
                    if (isEditingMarker) {
                        new DeleteMapMarker().execute();
                    }

                    Intent i = new Intent(AddEditLeadActivity.this, LeadSuccessActivity.class);
                    i.putExtra("lead_id", id);
                    i.putExtra("cust_id", custID);
                    startActivity(i);
                    finish();
                } else {
                    Toast.makeText(AddEditLeadActivity.this, "The Lead could not be saved. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(AddEditLeadActivity.this, "Error Occurred", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends a DELETE for oldMarkerId and reads the reply. It is started only after a successful
     * add that replaced a marker.
     */
    private class DeleteMapMarker extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;

            //Pulls user information from prefs to pass to server.

            try {
                URL url = new URL("https://api.backend.example/locations/delete/" + oldMarkerId);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(false);
                // DELETE with no body, so output stays disabled and the request is sent when the
                // reply is read.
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

                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }

                JsonResponse = buffer.toString();
                Log.i("JSON Response", JsonResponse);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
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

            return JsonResponse;
        }

        /**
         * Only checks that the reply parses and has a "message" object. The value is not used, and
         * failures are just logged.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s == null) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(s);
                JSONObject response = jsonObject.getJSONObject("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
