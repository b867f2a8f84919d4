/*
 * Collects a sales lead on one screen split into five panels and sends it as JSON to a remote lead
 * service. onCreate wires the views through setUpUI, then either fills the address from Intent
 * extras for a new lead or, for an edit, fetches the stored lead with GetLeadInfo. submitLead runs
 * isOkToSubmit, builds an object with Lead, Customer, EnergyUsage and MonthlyUsage sections, and
 * hands it to AddLeadData or EditLeadData. A valid physical zip loads utility company names from a
 * bundled Realm file into utilityCompanyArray, and the company picker dialog reads that list.
 */
package com.tordania.solarsalestracker.Phone;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.tordania.solarsalestracker.R;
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
 * The request tasks are inner classes that read this activity's fields (prefs, leadID,
 * oldMarkerId) when their background work runs, so those fields must be set before each task is
 * executed.
 */
public class PhoneAddEditLeadActivity extends AppCompatActivity {
    /**
     * Shared validator instance. Every check in this class passes a type key ("string", "email",
     * "phone", "zip") and uses only the boolean result.
     */
    private Validator validator = Validator.getInstance();

    /**
     * isOkToSubmit fills this with one newline-terminated line per failing field. submitLead reads
     * it only when that check fails, so it is never empty when read.
     */
    private StringBuilder whatsHoldingThingsUp;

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
    private EditText physAddressLine1EditText;
    private EditText physAddressLine2EditText;
    private EditText physCityEditText;
    private EditText physZipEditText;
    private EditText mailAddressLine1EditText;
    private EditText mailAddressLine2EditText;
    private EditText mailCityEditText;
    private EditText mailZipEditText;
    private EditText utilityAccountNumberEditText;
    /**
     * Twelve usage fields in calendar order, month1 being January. calculateAverage, isOkToSubmit,
     * noUsage and the MonthlyUsage JSON all depend on that order.
     */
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
     * Receives text only from the picker dialogs set up in setUpUI or from GetLeadInfo, because
     * its touch listener consumes every touch.
     */
    private EditText utilityCompaniesEditText;
    /**
     * The five panels below are switched by the view*Layout methods, which make one visible and
     * hide the other four.
     */
    private ScrollView customerInfoLayout;
    private ScrollView addressLayout;
    private LinearLayout utilityAddressLayout;
    private LinearLayout usageLayout;
    private LinearLayout finalInfoLayout;
    /**
     * Shows the integer average set by calculateAverage or the value loaded by GetLeadInfo.
     * submitLead sends its text unchanged as average_billing_amount.
     */
    private TextView monthAverageTextView;
    private TextView taxEntityTextView;
    /**
     * Server id of the lead being edited. Both the GET URL and the edit POST URL are built from
     * it, so it only matters when action is "edit".
     */
    private String leadID;
    /**
     * Read from the launching Intent as "add" or "edit". onCreate and submitLead switch on it, and
     * neither switch does anything for any other value.
     */
    private String action;
    /**
     * Coordinates kept as strings from GetLeadInfo. They are resent unchanged for an edit, while
     * an add uses addressLatLng instead.
     */
    private String lat;
    private String lon;
    /**
     * Generated in submitLead for an add. For an edit it is loaded by GetLeadInfo and resent, so
     * the lead keeps its existing name.
     */
    private String projectName;
    private Spinner physicalStateSpinner;
    private Spinner mailStateSpinner;
    private Spinner taxEntitySpinner;
    /**
     * Assigned only in the add branch of onCreate, from the lat and lon extras, which default to 0
     * when absent.
     */
    private LatLng addressLatLng;
    private CheckBox sameAddressCheckBox;
    private Spinner customerTypeSpinner;
    private Spinner leadSourceSpinner;
    private LinearLayout customerHolderLayout;
    private ArrayAdapter<CharSequence> physicalstateAdapter;
    private ArrayAdapter<CharSequence> custTitleAdapter;
    /**
     * Private app preferences holding the signed-in user's id, names, account id, position id and
     * API token, which the request tasks and submitLead read.
     */
    private SharedPreferences prefs;
    private TextView title;

    /**
     * Set from the oldMarkerId extra in add mode. When isEditingMarker is true, a successful add
     * starts DeleteMapMarker with this id.
     */
    private String oldMarkerId = "";
    private boolean isEditingMarker = false;

    /**
     * Entries for the utility picker dialog. getUtilityCompaniesFromRealm rebuilds the list on
     * each valid physical zip, and the dialog treats its last entry as the manual-entry choice.
     */
    private ArrayList<String> utilityCompanyArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_add_edit_lead);

        // Preferences are loaded before setUpUI and before any task starts, because every request
        // task and submitLead reads them.
        prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // set up all the UI items and behavior
        setUpUI();

        // get the contents of the Bundle Extra
        Intent i = getIntent();
        if (i != null) {
            action = i.getStringExtra("action");
            Log.d("AddContactActivitySST", "Extras found from previous activity. Action = " + action);
            // The switch reads action directly, so the launching Intent must carry an "action"
            // extra.
            switch (action) {

                case "add":
                    // get all the information from the previous activity and set the UI fields
                    physAddressLine1EditText.setText(i.getStringExtra("street"));
                    physAddressLine2EditText.setText(i.getStringExtra("street2"));
                    physCityEditText.setText(i.getStringExtra("city"));

                    // The state arrives as a name and is upper-cased, because setSpinnerPosition
                    // matches with case-sensitive equals. It is applied to both state spinners, so
                    // the mailing state starts out equal to the physical one.
                    String stateName = i.getStringExtra("state");
                    if (validator.validate(stateName, "string")) {
                        setSpinnerPosition(physicalStateSpinner, stateName.toUpperCase(), Arrays.asList(getResources().getStringArray(R.array.states)));
                        setSpinnerPosition(mailStateSpinner, stateName.toUpperCase(), Arrays.asList(getResources().getStringArray(R.array.states)));
                    }

                    // Setting the zip fires the physical zip watcher. If the text passes the zip
                    // check, the watcher loads the utility companies for that zip, so the picker
                    // is ready without the user retyping it.
                    physZipEditText.setText(i.getStringExtra("zip"));
                    // The mailing fields are filled from the same extras, to agree with the
                    // same-address box that is checked below.
                    mailAddressLine1EditText.setText(i.getStringExtra("street"));
                    mailAddressLine2EditText.setText(i.getStringExtra("street2"));
                    mailCityEditText.setText(i.getStringExtra("city"));
                    mailZipEditText.setText(i.getStringExtra("zip"));
                    // A missing lat or lon extra becomes 0. submitLead later sends these values
                    // for an add, for example "0.0" when the extra was absent.
                    addressLatLng = new LatLng(i.getDoubleExtra("lat", 0), i.getDoubleExtra("lon", 0));
                    // setChecked does not run makeSameAddress. The mailing fields were already
                    // copied from the extras above.
                    sameAddressCheckBox.setChecked(true);

                    // Marker deletion after a successful add is switched on by the presence of
                    // this extra, not by its value.
                    if (i.hasExtra("oldMarkerId")) {
                        isEditingMarker = true;
                        oldMarkerId = i.getStringExtra("oldMarkerId");
                    }

                    break;

                // In edit mode the form starts empty and is filled only when GetLeadInfo returns
                // on the main thread.
                case "edit":
                    // leadID must be assigned before GetLeadInfo starts, because its background
                    // work builds the request URL from this field.
                    leadID = i.getStringExtra("lead_id");
                    Log.d("AddContactActivitySST", "Extras found from previous activity. Lead = " + leadID);

                    // pull data from API with Lead Id
                    new GetLeadInfo().execute();
                    break;
            }
        } else {
            Log.d("AddContactActivitySST", "No extras were loaded from previous activity");
        }
    }

    @Override
    public void onBackPressed() {
        // Logs the event, then lets the default back handling close the activity.
        Log.d("AddContactActivitySST", "onBackPressed called");
        super.onBackPressed();
        finish();
    }

    /**
     * Shows only the customer panel. INVISIBLE keeps the hidden panels' layout space, and the
     * unused View parameter gives the form that layout onClick attributes require.
     */
    public void viewCustomerLayout(View view) {
        customerInfoLayout.setVisibility(View.VISIBLE);
        addressLayout.setVisibility(View.INVISIBLE);
        utilityAddressLayout.setVisibility(View.INVISIBLE);
        usageLayout.setVisibility(View.INVISIBLE);
        finalInfoLayout.setVisibility(View.INVISIBLE);
        title.setText("Customer Information");
    }

    /**
     * Shows only the address panel and sets the title to match, hiding the other four panels the
     * same way.
     */
    public void viewAddressLayout(View view) {
        customerInfoLayout.setVisibility(View.INVISIBLE);
        addressLayout.setVisibility(View.VISIBLE);
        utilityAddressLayout.setVisibility(View.INVISIBLE);
        usageLayout.setVisibility(View.INVISIBLE);
        finalInfoLayout.setVisibility(View.INVISIBLE);
        title.setText("Address");
    }

    /**
     * Shows only the billing panel held in utilityAddressLayout and retitles the screen.
     */
    public void viewBillingLayout(View view) {
        customerInfoLayout.setVisibility(View.INVISIBLE);
        addressLayout.setVisibility(View.INVISIBLE);
        utilityAddressLayout.setVisibility(View.VISIBLE);
        usageLayout.setVisibility(View.INVISIBLE);
        finalInfoLayout.setVisibility(View.INVISIBLE);
        title.setText("Energy Billing");
    }

    /**
     * Shows only the usage panel with the twelve month fields and retitles the screen.
     */
    public void viewUsageLayout(View view) {
        customerInfoLayout.setVisibility(View.INVISIBLE);
        addressLayout.setVisibility(View.INVISIBLE);
        utilityAddressLayout.setVisibility(View.INVISIBLE);
        usageLayout.setVisibility(View.VISIBLE);
        finalInfoLayout.setVisibility(View.INVISIBLE);
        title.setText("Energy Usage");
    }

    /**
     * Shows only the final info panel and retitles the screen.
     */
    public void viewFinalLayout(View view) {
        customerInfoLayout.setVisibility(View.INVISIBLE);
        addressLayout.setVisibility(View.INVISIBLE);
        utilityAddressLayout.setVisibility(View.INVISIBLE);
        usageLayout.setVisibility(View.INVISIBLE);
        finalInfoLayout.setVisibility(View.VISIBLE);
        title.setText("Final Info");
    }

    /**
     * Validates the form, builds the request body and starts AddLeadData or EditLeadData according
     * to action. Nothing is sent when validation fails. Customer holds one or two people,
     * depending on whether any customer 2 field has text.
     */
    public void submitLead(View view) {
        if (!isOkToSubmit()) {
            // Each failure line ends in a newline, so dropping the last character removes only the
            // final one. For example, a missing first name and city give "Customer 1 First
            // Name\nPhysical Address City".
            stateTheHoldUp(whatsHoldingThingsUp.toString().substring(0, whatsHoldingThingsUp.length() - 1));
        } else {
            final JSONObject fullJSON = new JSONObject();
            JSONObject lead = new JSONObject();
            JSONObject customer2 = new JSONObject();
            JSONArray customerArray = new JSONArray();
            JSONObject energy = new JSONObject();
            JSONObject monthly = new JSONObject();

            try {
                lead.put("type", customerTypeSpinner.getSelectedItem().toString());
                // For an Individual the tax entity is always sent as "Individual", matching the
                // hidden tax spinner. Other types send the tax spinner's current choice.
                if (customerTypeSpinner.getSelectedItem().toString().equals("Individual")) {
                    lead.put("tax_entity", "Individual");
                } else {
                    lead.put("tax_entity", taxEntitySpinner.getSelectedItem().toString());
                }
                // The sales owner is the signed-in user's first and last name from preferences,
                // joined by a single space.
                lead.put("sales_owner", prefs.getString("user_first_name", "null first name") + " " + prefs.getString("user_last_name", "null last name"));
                // The spinner position is turned into an id: position 0 sends "2", position 1
                // sends "3", and so on up to position 5 sending "7". Positions past 5 leave
                // lead_source_id out of the Lead object.
                switch (leadSourceSpinner.getSelectedItemPosition()) {
                    case 0:
                        lead.put("lead_source_id", "2");
                        break;

                    case 1:
                        lead.put("lead_source_id", "3");
                        break;

                    case 2:
                        lead.put("lead_source_id", "4");
                        break;

                    case 3:
                        lead.put("lead_source_id", "5");
                        break;

                    case 4:
                        lead.put("lead_source_id", "6");
                        break;

                    case 5:
                        lead.put("lead_source_id", "7");
                        break;
                }


                // A new lead gets a generated name of the form "Last,First Project-<user_id>-<8
                // random chars>", for example "Last,First Project-42-a7K0zQ3b". user_id falls back
                // to 0 when preferences lack it. An edit resends the name GetLeadInfo loaded.
                if (action.equals("add")) {
                    projectName = customer1LastNameEditText.getText().toString() + "," + customer1FirstNameEditText.getText().toString() + " Project-" + prefs.getInt("user_id", 0) + "-" + uniqueID();
                    lead.put("project_name", projectName);
                } else {
                    lead.put("project_name", projectName);
                }

                // organization and title are always sent as empty strings, because the form has no
                // fields for them.
                JSONObject customer = new JSONObject();
                customer.put("organization", "");
                customer.put("first_name", customer1FirstNameEditText.getText().toString());
                customer.put("last_name", customer1LastNameEditText.getText().toString());
                customer.put("title", "");
                customer.put("email", customer1EmailEditText.getText().toString());
                // Phones are sent without dashes: the watchers display "555-123-4567" but this
                // sends "5551234567". A field that fails the "string" check is sent as an empty
                // string, not left out.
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
                if (validator.validate(customer1WorkExtEditText.getText().toString(), "string")) {
                    customer.put("work_phone_ext", customer1WorkExtEditText.getText().toString());
                } else {
                    customer.put("work_phone_ext", "");
                }
                // Customer 1 carries both the physical and the mailing address from the address
                // panel, state names taken from the spinner text.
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
                // Coordinates come from the add-mode LatLng, converted with String.valueOf, or,
                // for an edit, from the strings GetLeadInfo stored.
                switch (action) {
                    case "add":
                        customer.put("lat", String.valueOf(addressLatLng.latitude));
                        customer.put("lon", String.valueOf(addressLatLng.longitude));
                        break;

                    case "edit":
                        customer.put("lat", lat);
                        customer.put("lon", lon);
                        break;
                }
                customerArray.put(customer);

                // The second customer is added only when at least one of its seven contact fields
                // has non-blank text. Otherwise Customer holds a single entry.
                if (!customer2FieldsAreEmpty()) {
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

                    // Customer 2 repeats customer 1's addresses and coordinates, since the form
                    // has only one address panel.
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
                            customer2.put("lat", lat);
                            customer2.put("lon", lon);
                            break;
                    }
                    customerArray.put(customer2);
                }



                // service_type follows the customer type the same way tax_entity does: Individual
                // becomes Residential, and any other type becomes Commercial.
                if (customerTypeSpinner.getSelectedItem().toString().equals("Individual")) {
                    energy.put("service_type", "Residential");
                } else {
                    energy.put("service_type", "Commercial");
                }
                energy.put("utility", utilityCompaniesEditText.getText().toString());
                // The voltage configuration is always sent as this fixed value, since the form has
                // no field for it.
                energy.put("service_config_voltage", "240 V : 120 V Split Phase");
                energy.put("utility_account_number", utilityAccountNumberEditText.getText().toString());
                // The average is sent as displayed. It reflects the last calculateAverage run or
                // the loaded value, not a fresh computation from the month fields at submit time.
                energy.put("average_billing_amount", monthAverageTextView.getText().toString());
                energy.put("notes", "");

                // Billing days are fixed month lengths, except February, which febLeapYear gives
                // for the current year. Consumption is the raw month field text, not parsed.
                monthly.put("jan_billing_days", "31");
                monthly.put("jan_consumption", month1EditText.getText().toString());
                monthly.put("feb_billing_days", String.valueOf(febLeapYear()));
                monthly.put("feb_consumption", month2EditText.getText().toString());
                monthly.put("mar_billing_days", "31");
                monthly.put("mar_consumption", month3EditText.getText().toString());
                monthly.put("apr_billing_days", "30");
                monthly.put("apr_consumption", month4EditText.getText().toString());
                monthly.put("may_billing_days", "31");
                monthly.put("may_consumption", month5EditText.getText().toString());
                monthly.put("jun_billing_days", "30");
                monthly.put("jun_consumption", month6EditText.getText().toString());
                monthly.put("jul_billing_days", "31");
                monthly.put("jul_consumption", month7EditText.getText().toString());
                monthly.put("aug_billing_days", "31");
                monthly.put("aug_consumption", month8EditText.getText().toString());
                monthly.put("sep_billing_days", "30");
                monthly.put("sep_consumption", month9EditText.getText().toString());
                monthly.put("oct_billing_days", "31");
                monthly.put("oct_consumption", month10EditText.getText().toString());
                monthly.put("nov_billing_days", "30");
                monthly.put("nov_consumption", month11EditText.getText().toString());
                monthly.put("dec_billing_days", "31");
                monthly.put("dec_consumption", month12EditText.getText().toString());

                // GetLeadInfo later reads the Lead, Customer and EnergyUsage sections back under a
                // "lead" wrapper, so these key names must stay in step with that reader.
                fullJSON.put("Lead", lead);
                fullJSON.put("Customer", customerArray);
                fullJSON.put("EnergyUsage", energy);
                fullJSON.put("MonthlyUsage", monthly);

                Log.i("JSON add lead", fullJSON.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The JSON text goes to a background task. The request runs off the main thread, and
            // the reply is handled in that task's onPostExecute.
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
     * Checking the box copies the physical address into the mailing fields. Unchecking clears them
     * and resets the mailing state to the first entry. Later edits to the physical address are not
     * mirrored automatically.
     */
    public void makeSameAddress(View view) {
        if (sameAddressCheckBox.isChecked()) {
            mailAddressLine1EditText.setText(physAddressLine1EditText.getText().toString());
            mailAddressLine2EditText.setText(physAddressLine2EditText.getText().toString());
            mailCityEditText.setText(physCityEditText.getText().toString());
            // Setting the mailing zip also runs the mailing zip watcher, which recolours the
            // field.
            mailZipEditText.setText(physZipEditText.getText());
            // Both state spinners are built from R.array.states, so copying the selected position
            // copies the same state.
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
     * Closes the form without sending anything. Entered data is not kept.
     */
    public void back(View view) {
        finish();
    }


    /**
     * Fills all twelve months with the same resource value, then recomputes the average at once.
     * Twelve equal integer values n total 12n, so the average shown is n.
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

        calculateAverage(view);
    }

    /**
     * Sums the twelve months and shows total / 12 using integer division. An empty field counts as
     * its hint, so each field must hold an integer, or be empty with an integer hint, or parseInt
     * throws NumberFormatException. For example, months totalling 12345 give 1028, with the .75
     * dropped.
     */
    public void calculateAverage(View view) {
        int total;
        int month1;
        // Empty text falls back to the hint, so an untouched month counts as the value its hint
        // shows.
        if (month1EditText.getText().toString().equals("")) {
            month1 = Integer.parseInt(month1EditText.getHint().toString());
        } else {
            month1 = Integer.parseInt(month1EditText.getText().toString());
        }
        int month2;
        if (month2EditText.getText().toString().equals("")) {
            month2 = Integer.parseInt(month2EditText.getHint().toString());
        } else {
            month2 = Integer.parseInt(month2EditText.getText().toString());
        }
        int month3;
        if (month3EditText.getText().toString().equals("")) {
            month3 = Integer.parseInt(month3EditText.getHint().toString());
        } else {
            month3 = Integer.parseInt(month3EditText.getText().toString());
        }
        int month4;
        if (month4EditText.getText().toString().equals("")) {
            month4 = Integer.parseInt(month4EditText.getHint().toString());
        } else {
            month4 = Integer.parseInt(month4EditText.getText().toString());
        }
        int month5;
        if (month5EditText.getText().toString().equals("")) {
            month5 = Integer.parseInt(month5EditText.getHint().toString());
        } else {
            month5 = Integer.parseInt(month5EditText.getText().toString());
        }
        int month6;
        if (month6EditText.getText().toString().equals("")) {
            month6 = Integer.parseInt(month6EditText.getHint().toString());
        } else {
            month6 = Integer.parseInt(month6EditText.getText().toString());
        }
        int month7;
        if (month7EditText.getText().toString().equals("")) {
            month7 = Integer.parseInt(month7EditText.getHint().toString());
        } else {
            month7 = Integer.parseInt(month7EditText.getText().toString());
        }
        int month8;
        if (month8EditText.getText().toString().equals("")) {
            month8 = Integer.parseInt(month8EditText.getHint().toString());
        } else {
            month8 = Integer.parseInt(month8EditText.getText().toString());
        }
        int month9;
        if (month9EditText.getText().toString().equals("")) {
            month9 = Integer.parseInt(month9EditText.getHint().toString());
        } else {
            month9 = Integer.parseInt(month9EditText.getText().toString());
        }
        int month10;
        if (month10EditText.getText().toString().equals("")) {
            month10 = Integer.parseInt(month10EditText.getHint().toString());
        } else {
            month10 = Integer.parseInt(month10EditText.getText().toString());
        }
        int month11;
        if (month11EditText.getText().toString().equals("")) {
            month11 = Integer.parseInt(month11EditText.getHint().toString());
        } else {
            month11 = Integer.parseInt(month11EditText.getText().toString());
        }
        int month12;
        if (month12EditText.getText().toString().equals("")) {
            month12 = Integer.parseInt(month12EditText.getHint().toString());
        } else {
            month12 = Integer.parseInt(month12EditText.getText().toString());
        }

        // The sum is an int, so twelve values adding past Integer.MAX_VALUE would wrap around
        // before the division.
        total = month1 + month2 + month3 + month4 + month5 + month6 + month7 + month8 + month9 + month10 + month11 + month12;

        int average = total / 12;

        monthAverageTextView.setText(String.valueOf(average));
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~ PRIVATE METHODS ~~~~~~~~~~~~~~~~~~~~~~~~~~~

    private void getUtilityCompaniesFromRealm(String zipCode) {
        // Clearing first makes each call replace the list rather than append to the previous zip's
        // companies.
        utilityCompanyArray.clear();
        try {
            // Realm.init has to run before a configuration is built, and here it runs on every
            // lookup.
            Realm.init(this);
            // Opens the bundled utilityCompanies.realm asset and queries rows whose zipcode equals
            // the zip parsed as an int. A zip such as "01234" is therefore looked up as 1234.
            RealmConfiguration utilityCompRealmConfig = new RealmConfiguration.Builder().assetFile("utilityCompanies.realm").build();
            Realm utilityCompRealm = Realm.getInstance(utilityCompRealmConfig);
            RealmResults<UtilityCompanies> utilityCompanies = utilityCompRealm.where(UtilityCompanies.class).equalTo("zipcode", Integer.parseInt(zipCode)).findAll();

            for (int i = 0; i < utilityCompanies.size(); i++) {
                // Each matching row contributes the name read through realmGet$name, in result
                // order.
                utilityCompanyArray.add(utilityCompanies.get(i).realmGet$name());
            }

            // The manual-entry choice goes after the matches. The picker dialog recognises it only
            // by being at the last index.
            utilityCompanyArray.add("Enter Company Manually");

            // The names were copied into plain Strings, so the list stays usable after the Realm
            // is closed.
            utilityCompRealm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Prints the final list to standard output for debugging. It has no effect on the form.
        for (int i = 0; i < utilityCompanyArray.size(); i++) {
            System.out.println(utilityCompanyArray.get(i));
        }
    }

    // helper methods to check customer2 fields before validation

    private boolean customer2FieldsAreEmpty() {
        // A field counts as empty when it is blank after trimming, so spaces alone count as empty.
        // isOkToSubmit and submitLead both use this check, which keeps validation and payload in
        // step.
        return isEmpty(customer2FirstNameEditText) && isEmpty(customer2LastNameEditText) &&
                isEmpty(customer2EmailEditText) && isEmpty(customer2HomePhoneEditText) &&
                isEmpty(customer2CellPhoneEditText) && isEmpty(customer2WorkPhoneEditText) &&
                isEmpty(customer2WorkExtEditText);
    }

    private boolean isEmpty(EditText etText) {
        // trim removes leading and trailing whitespace, so "   " gives length 0.
        return etText.getText().toString().trim().length() == 0;
    }

    // determines the number of days in February for the current year
    private int febLeapYear() {
        // Uses the device's current year, not a year taken from the billing data. Through the
        // condition below, a year divisible by 4 but not by 100 gives 29, one divisible by 100 but
        // not by 400 gives 28, and one divisible by 400 gives 29.
        int fbyear = Calendar.getInstance().get(Calendar.YEAR); // get the current year

        /**
         * Conditions for February leap days:
         * i.) Must be a multiple of 400
         * ii.) Must be a multiple of 4 AND NOT a multiple of 100
         */
        if (fbyear % 4 == 0 && (fbyear % 100 != 0 || fbyear % 400 == 0)) {
            return 29;  // return 29 days if February is a leap year
        } else {
            return 28;  // return 28 days if it's not
        }
    }

    // method that checks what is wrong with the data before allowing submission
    private boolean isOkToSubmit() {
        // A new builder on every call stops messages from earlier attempts piling up. Every check
        // runs even after one fails, so the user sees all missing fields at once.
        whatsHoldingThingsUp = new StringBuilder();
        boolean isOkToMoveOn = true;

        if (!validator.validate(customer1FirstNameEditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("Customer 1 First Name\n");
        }

        if (!validator.validate(customer1LastNameEditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("Customer 1 Last Name\n");
        }

        // Customer 2's names are required only once any customer 2 field has text. A fully empty
        // customer 2 block is skipped.
        if (!customer2FieldsAreEmpty()) {
            if (!validator.validate(customer2FirstNameEditText.getText().toString(), "string")) {
                isOkToMoveOn = false;
                whatsHoldingThingsUp.append("Customer 2 First Name\n");
            }

            if (!validator.validate(customer2LastNameEditText.getText().toString(), "string")) {
                isOkToMoveOn = false;
                whatsHoldingThingsUp.append("Customer 2 Last Name\n");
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

        // All twelve months must pass the check. noUsage can fill every month in one step.
        if (!validator.validate(month1EditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("January Energy Usage\n");
        }

        if (!validator.validate(month2EditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("February Energy Usage\n");
        }

        if (!validator.validate(month3EditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("March Energy Usage\n");
        }

        if (!validator.validate(month4EditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("April Energy Usage\n");
        }

        if (!validator.validate(month5EditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("May Energy Usage\n");
        }

        if (!validator.validate(month6EditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("June Energy Usage\n");
        }

        if (!validator.validate(month7EditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("July Energy Usage\n");
        }

        if (!validator.validate(month8EditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("August Energy Usage\n");
        }

        if (!validator.validate(month9EditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("September Energy Usage\n");
        }

        if (!validator.validate(month10EditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("October Energy Usage\n");
        }

        if (!validator.validate(month11EditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("November Energy Usage\n");
        }

        if (!validator.validate(month12EditText.getText().toString(), "string")) {
            isOkToMoveOn = false;
            whatsHoldingThingsUp.append("December Energy Usage\n");
        }

        return isOkToMoveOn;
    }

    /**
     * Puts a fixed heading in front of the list of fields built by isOkToSubmit and shows it as a
     * long toast.
     */
    private void stateTheHoldUp(String message) {
        message = "Please enter the follow information:\n" + message;

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Finds every view and attaches the watchers and listeners. It must run after setContentView
     * so findViewById can find the views, and before onCreate fills any field, because the
     * watchers only react to changes made after they are attached.
     */
    private void setUpUI() {
        customer1FirstNameEditText = (EditText) findViewById(R.id.cust1FirstNameEditText);

        customer1LastNameEditText = (EditText) findViewById(R.id.cust1LastNameEditText);

        customer1EmailEditText = (EditText) findViewById(R.id.cust1EmailEditText);
        // Turns the email black when it passes the email check and red when it fails, on every
        // change. Submission does not depend on this colour.
        customer1EmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (validator.validate(s.toString(), "email")) {
                    customer1EmailEditText.setTextColor(Color.BLACK);
                } else customer1EmailEditText.setTextColor(Color.RED);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        customer1HomePhoneEditText = (EditText) findViewById(R.id.cust1HomePhoneEditText);
        customer1HomePhoneEditText.addTextChangedListener(new TextWatcher() {
            // Guards against re-entry: setText below fires onTextChanged again on this same
            // watcher. The flag makes that nested call skip reformatting and only set the colour.
            boolean isEditing = false;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Dashes are removed before the phone check, so already formatted text is tested
                // as bare digits.
                if (validator.validate(s.toString().replace("-", ""), "phone")) {
                    if (!isEditing) {
                        isEditing = true;
                        String temp = s.toString().replace("-", "");
                        // Reformats into 3-3-4 groups, for example "5551234567" becomes
                        // "555-123-4567". substring(6,10) needs at least ten characters, so this
                        // relies on the phone check passing only strings that long. Any characters
                        // past the tenth are dropped.
                        String newCharSeq = temp.substring(0,3) + "-" + temp.substring(3,6) + "-" + temp.substring(6,10);
                        customer1HomePhoneEditText.setText(newCharSeq);
                        isEditing = false;
                    }
                    customer1HomePhoneEditText.setTextColor(Color.BLACK);
                } else customer1HomePhoneEditText.setTextColor(Color.RED);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        customer1CellPhoneEditText = (EditText) findViewById(R.id.cust1CellPhoneEditText);
        // The same dash-formatting watcher as the home phone. Each watcher instance has its own
        // isEditing flag, because the flag guards only its own field.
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
                } else customer1CellPhoneEditText.setTextColor(Color.RED);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        customer1WorkPhoneEditText = (EditText) findViewById(R.id.cust1WorkPhoneEditText);
        // Another dash-formatting watcher, here for customer 1's work phone. The extension field
        // next to it gets no formatting.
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
                } else customer1WorkPhoneEditText.setTextColor(Color.RED);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        customer1WorkExtEditText = (EditText) findViewById(R.id.cust1WorkExtEditText);

        customer2FirstNameEditText = (EditText) findViewById(R.id.cust2FirstNameEditText);

        customer2LastNameEditText = (EditText) findViewById(R.id.cust2LastNameEditText);

        customer2EmailEditText = (EditText) findViewById(R.id.cust2EmailEditText);
        customer2EmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field rather than s. Inside onTextChanged both hold the same text, so
                // the result matches the customer 1 email watcher.
                if (validator.validate(customer2EmailEditText.getText().toString(), "email")) {
                    customer2EmailEditText.setTextColor(Color.BLACK);
                } else customer2EmailEditText.setTextColor(Color.RED);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        customer2HomePhoneEditText = (EditText) findViewById(R.id.cust2HomePhoneEditText);
        // Customer 2's home phone gets the same validate-then-reformat watcher as customer 1's.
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
                } else customer2HomePhoneEditText.setTextColor(Color.RED);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        customer2CellPhoneEditText = (EditText) findViewById(R.id.cust2CellPhoneEditText);
        // Cell phone formatting watcher for customer 2. It behaves like the others, with its own
        // re-entry flag.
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
                } else customer2CellPhoneEditText.setTextColor(Color.RED);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        customer2WorkPhoneEditText = (EditText) findViewById(R.id.cust2WorkPhoneEditText);
        // Work phone formatting watcher for customer 2. It behaves like the others, with its own
        // re-entry flag.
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
                } else customer2WorkPhoneEditText.setTextColor(Color.RED);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        customer2WorkExtEditText = (EditText) findViewById(R.id.cust2WorkExtEditText);

        physAddressLine1EditText = (EditText) findViewById(R.id.physAddressLine1EditText);

        physAddressLine2EditText = (EditText) findViewById(R.id.physAddressLine2EditText);

        physCityEditText = (EditText) findViewById(R.id.physCityEditText);

        physZipEditText = (EditText) findViewById(R.id.physZipEditText);
        physZipEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A zip that passes the check turns the field black and reloads
                // utilityCompanyArray for that zip, so the company list follows the latest valid
                // physical zip. The lookup runs on the main thread each time the text changes into
                // a valid zip.
                if (validator.validate(s.toString(), "zip")) {
                    physZipEditText.setTextColor(Color.BLACK);
                    getUtilityCompaniesFromRealm(s.toString());
                } else physZipEditText.setTextColor(Color.RED);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mailAddressLine1EditText = (EditText) findViewById(R.id.mailAddressLine1EditText);

        mailAddressLine2EditText = (EditText) findViewById(R.id.mailAddressLine2EditText);

        mailCityEditText = (EditText) findViewById(R.id.mailCityEditText);

        mailZipEditText = (EditText) findViewById(R.id.mailZipEditText);
        mailZipEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The mailing zip is only recoloured. It plays no part in the utility company
                // lookup.
                if (validator.validate(s.toString(), "zip")) {
                    mailZipEditText.setTextColor(Color.BLACK);
                } else mailZipEditText.setTextColor(Color.RED);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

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

        monthAverageTextView = (TextView) findViewById(R.id.monthAverage);

        // sets up spinners
        taxEntityTextView = (TextView) findViewById(R.id.taxEntityTextView);

        physicalStateSpinner = (Spinner) findViewById(R.id.physStateSpinner);
        // Both state spinners use R.array.states, so a given position is the same state in each.
        // makeSameAddress and setSpinnerPosition depend on this.
        physicalstateAdapter = ArrayAdapter.createFromResource(this, R.array.states, android.R.layout.simple_spinner_item);
        physicalstateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        physicalStateSpinner.setAdapter(physicalstateAdapter);

        mailStateSpinner = (Spinner) findViewById(R.id.mailStateSpinner);
        ArrayAdapter<CharSequence> mailStateAdapter = ArrayAdapter.createFromResource(this, R.array.states, android.R.layout.simple_spinner_item);
        mailStateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mailStateSpinner.setAdapter(mailStateAdapter);

        title = (TextView) findViewById(R.id.addEditLeadTitleTextView);

        customerTypeSpinner = (Spinner) findViewById(R.id.custTypeSpinner);
        ArrayAdapter<CharSequence> customerTypeAdapter = ArrayAdapter.createFromResource(this, R.array.custType, android.R.layout.simple_spinner_item);
        customerTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        customerTypeSpinner.setAdapter(customerTypeAdapter);
        // Hides the tax entity spinner and its label for Individual and shows them for other
        // types. taxEntitySpinner is assigned further down, and it is read only when the selection
        // callback runs, which Spinner does after layout, once setUpUI has returned.
        customerTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Tests the item text rather than its position, so this depends on
                // R.array.custType containing exactly "Individual".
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

        taxEntitySpinner = (Spinner) findViewById(R.id.taxEntitySpinner);
        ArrayAdapter<CharSequence> taxEntityAdapter = ArrayAdapter.createFromResource(this, R.array.taxEntity, android.R.layout.simple_spinner_item);
        taxEntityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taxEntitySpinner.setAdapter(taxEntityAdapter);

        utilityCompaniesEditText = (EditText) findViewById(R.id.utilityCompaniesEditText);
        // Replaces typing with a picker. Returning true consumes every touch event, so the field's
        // own touch handling never runs and its text changes only through the dialogs.
        utilityCompaniesEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN opens the dialog, so one tap opens one dialog even though move
                // and up events also arrive.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // The list shows utilityCompanyArray as it is at the moment of the tap. Item 0
                    // starts checked and no per-item listener is set, so the choice is read from
                    // the ListView when Select is pressed.
                    AlertDialog.Builder selectCompanyDialog = new AlertDialog.Builder(PhoneAddEditLeadActivity.this)
                            .setTitle("Select Utility Company.")
                            .setSingleChoiceItems(utilityCompanyArray.toArray(new String[utilityCompanyArray.size()]), 0, null)
                            .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // getCheckedItemPosition returns the radio choice, which is 0
                                    // unless the user picked another item.
                                    int selectedPosition = ((AlertDialog)dialogInterface).getListView().getCheckedItemPosition();

                                    // The last entry is the manual-entry item added by
                                    // getUtilityCompaniesFromRealm, and choosing it opens a second
                                    // dialog with a free-text field. When no companies matched the
                                    // zip, that item is at index 0, so the default choice opens
                                    // manual entry.
                                    if (selectedPosition == utilityCompanyArray.size() - 1) {
                                        final EditText input = new EditText(PhoneAddEditLeadActivity.this);
                                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.MATCH_PARENT);
                                        input.setLayoutParams(lp);

                                        // The second dialog has only a Submit button. Whatever was
                                        // typed, including nothing, is copied into the company
                                        // field.
                                        AlertDialog.Builder manualEntryDialog = new AlertDialog.Builder(PhoneAddEditLeadActivity.this)
                                                .setTitle("Enter the utility company name.")
                                                .setView(input)
                                                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Hides the soft keyboard opened for the input
                                                        // before copying its text into the company field.
                                                        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                                                        inputMethodManager.hideSoftInputFromWindow(input.getWindowToken() , 0);

                                                        utilityCompaniesEditText.setText(input.getText().toString());
                                                        dialogInterface.dismiss();
                                                    }
                                                });

                                        manualEntryDialog.show();
                                    } else {
                                        // Any other choice copies the chosen company name from the
                                        // list item into the field.
                                        utilityCompaniesEditText.setText(((AlertDialog)dialogInterface).getListView().getItemAtPosition(selectedPosition).toString());
                                    }

                                    // This dismisses the list dialog. A manual-entry dialog shown
                                    // above stays open on its own.
                                    dialogInterface.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", null);

                    selectCompanyDialog.show();
                }
                return true;
            }
        });

        // The item order in R.array.leadSource must match the position-to-id mapping used by
        // submitLead and GetLeadInfo.
        leadSourceSpinner = (Spinner) findViewById(R.id.leadSourceSpinner);
        ArrayAdapter<CharSequence> leadSourceAdapter = ArrayAdapter.createFromResource(this, R.array.leadSource, android.R.layout.simple_spinner_item);
        leadSourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        leadSourceSpinner.setAdapter(leadSourceAdapter);

        // set up layouts
        customerInfoLayout = (ScrollView) findViewById(R.id.CustomerInfoScrollingLayout);

        addressLayout = (ScrollView) findViewById(R.id.customerAddressLayout);

        utilityAddressLayout = (LinearLayout) findViewById(R.id.customerEnergyBillingLayout);

        usageLayout = (LinearLayout) findViewById(R.id.customerEnergyUsageLayout);

        finalInfoLayout = (LinearLayout) findViewById(R.id.customerFinalInfoLayout);

        // onCreate checks this box in add mode, and makeSameAddress reads its state to decide
        // whether to copy or clear.
        sameAddressCheckBox = (CheckBox) findViewById(R.id.sameAddressCheckBox);
    }

    /**
     * Builds an eight-character random suffix by rejection sampling. nextInt(75)+48 gives codes 48
     * to 122, and only 48-57 (digits), 65-90 (upper case) and 97-122 (lower case) are kept.
     * Collisions between project names are possible, only unlikely.
     */
    @NonNull
    private static String uniqueID() {
        StringBuilder stringBuilder = new StringBuilder();
        Random random = new Random();

        // eight characters from 0-9, A-Z and a-z
        for (int i = 0; i < 8; i++) {
            // For example, a draw of 0 gives 48 ('0'), 17 gives 65 ('A') and 74 gives 122 ('z'),
            // while 12 gives 60, which is rejected.
            int randNum = random.nextInt(75) + 48;

            if (randNum < 58) {
                stringBuilder.append((char)randNum);
            } else if (randNum > 64 && randNum < 91) {
                stringBuilder.append((char)randNum);
            } else if (randNum > 96) {
                stringBuilder.append((char)randNum);
            } else {
                // A rejected code (58-64 or 91-96) undoes the loop increment, so exactly eight
                // accepted characters are produced.
                i--;
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Selects the first index whose entry equals value exactly, case included. With no match the
     * spinner keeps its current selection. The index is applied to the spinner's own adapter, so
     * array must list items in the same order as that adapter.
     */
    private void setSpinnerPosition(Spinner spinner, String value, List<String> array) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).equals(value)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Async Tasks ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    private class AddLeadData extends AsyncTask<String, Void, String> {

        /**
         * POSTs the JSON body to the add endpoint, whose path carries the user and account ids
         * from preferences. The UserID and APIKey headers carry the same user id and the stored
         * token. Returns the whole reply text, or null.
         */
        @Override
        protected String doInBackground(String... JsonDATA) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;

            try {
                // set up URL and open connection
                URL url = new URL("https://api.leadservice.example/leads/add/" + prefs.getInt("user_id", 0) + "/" + prefs.getInt("account_id", 0));
                urlConnection = (HttpURLConnection)url.openConnection();
                // setDoOutput(true) allows a request body. With POST set, the request goes out
                // when the output and input streams are used.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));
                // The body is written as UTF-8 to match the JSON Content-Type. Closing the writer
                // flushes it before the reply is read.
                Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));

                writer.write(JsonDATA[0]);
                writer.close();

                // connect and read response
                InputStream inputStream = urlConnection.getInputStream();
                // getInputStream just above throws IOException for HTTP error statuses, and the
                // catch turns that into a null result, like a network failure.
                StringBuilder buffer = new StringBuilder();
                // doInBackground returns null on an empty body or an IOException, and
                // onPostExecute shows the could-not-be-saved message for null.
                if (inputStream == null) {
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    // Lines are rejoined with newlines, so non-empty text ends with one.
                    // JSONObject parsing ignores that trailing whitespace.
                    buffer.append(inputLine).append("\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }

                JsonResponse = buffer.toString();
                Log.i("JSON Response", JsonResponse);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Disconnecting and closing run whether the request succeeded, threw or returned
                // early from the try block.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                // The reader is closed after the disconnect. An error while closing is logged, not
                // rethrown, so it cannot replace the result.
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
        protected void onPostExecute(String JSONResponse) {
            // a failed request gets the same message as a refused one
            if (JSONResponse == null) {
                Toast.makeText(PhoneAddEditLeadActivity.this, "The Lead could not be saved. Please try again later.", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // The reply must hold a message object with text, and a new_lead object with
                // lead_id and customer_id. All are read before the toast, so a JSONException from
                // any of them goes to the catch and no message is shown.
                JSONObject response = new JSONObject(JSONResponse);
                JSONObject message = response.getJSONObject("message");
                JSONObject newLead = response.getJSONObject("new_lead");

                String m = message.getString("text");
                String id = newLead.getString("lead_id");
                String custID = newLead.getString("customer_id");

                Toast.makeText(getApplicationContext(), m, Toast.LENGTH_SHORT).show();

                // Success is decided by exact equality with this server message text, not by a
                // status field. Any other text counts as failure.
                if (m.equals("The lead was successfully created.")) {
                    Log.d("AddContactActivitySST", m);

                    if (isEditingMarker) {
                        // Deleting the old map marker is fire-and-forget. Its reply is never
                        // checked, and the activity moves on at once.
                        new DeleteMapMarker().execute();
                    }

                    // Passes the new lead and customer ids on to the photo step, then finishes so
                    // that going back does not return to this form.
                    Intent i = new Intent(PhoneAddEditLeadActivity.this, PhonePhotoActivity.class);
                    i.putExtra("lead_id", id);
                    i.putExtra("cust_id", custID);
                    startActivity(i);
                    finish();
                } else {
                    Toast.makeText(PhoneAddEditLeadActivity.this, "The Lead could not be saved. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class GetLeadInfo extends AsyncTask<String, Void, String> {

        /**
         * GETs the stored lead using leadID plus the user id, position id and account id from
         * preferences. Returns the reply text, or null on failure or an empty body.
         */
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;

            try {
                // set up URL and open connection
                URL url = new URL("https://api.leadservice.example/leads/view//" + leadID + "/" + prefs.getInt("user_id", 0) + "/" + prefs.getString("position_id", "fuck_you") + "/" + prefs.getInt("account_id", 0));
                urlConnection = (HttpURLConnection)url.openConnection();
                // No body is sent, so output stays off. The GET goes out when the input stream is
                // requested.
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                // connect and read response
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                if (inputStream == null) {
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    buffer.append(inputLine).append("\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }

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

            // A null result makes onPostExecute return without touching the form.
            return JsonResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread and fills the form from the reply. A missing key throws
            // JSONException, which stops filling at that key and leaves the later fields as they
            // were.
            try {
                Log.d("AddContactActivitySST", "Lead info found. \ninfo =\n" + s);
                // nothing to fill in when the request failed
                if (s == null) {
                    return;
                }
                JSONObject response = new JSONObject(s);
                // The lead sits under a "lead" wrapper holding the same Lead, Customer and
                // EnergyUsage sections that submitLead sends.
                JSONObject jsonObject = response.getJSONObject("lead");
                JSONObject lead = jsonObject.getJSONObject("Lead");
                JSONArray customerArray = jsonObject.getJSONArray("Customer");
                JSONObject energyUsage = jsonObject.getJSONObject("EnergyUsage");

                // Set the information to fields from lead
                setSpinnerPosition(customerTypeSpinner, lead.getString("type"), Arrays.asList(getResources().getStringArray(R.array.custType)));

                // The tax fields' visibility is set here directly rather than waiting for the type
                // spinner's listener, which also runs after the selection changes.
                if (customerTypeSpinner.getSelectedItem().toString().equals("Individual")) {
                    taxEntitySpinner.setVisibility(View.GONE);
                    taxEntityTextView.setVisibility(View.GONE);
                } else {
                    taxEntitySpinner.setVisibility(View.VISIBLE);
                    taxEntityTextView.setVisibility(View.VISIBLE);
                    // The tax entity is restored only for non-Individual types, matching how
                    // submitLead ignores the tax spinner for individuals.
                    setSpinnerPosition(taxEntitySpinner, lead.getString("tax_entity"), Arrays.asList(getResources().getStringArray(R.array.taxEntity)));
                }

                // The first Customer entry fills customer 1 and both address panels. The array
                // must hold at least one entry, or getJSONObject throws and nothing below is
                // filled.
                JSONObject customer = customerArray.getJSONObject(0);
                String first_name = customer.getString("first_name");
                // Each value is copied only when it passes the "string" check, so a failing value
                // leaves the field's current text instead of clearing it.
                if (validator.validate(first_name, "string")) {
                    customer1FirstNameEditText.setText(first_name);
                }
                String last_name = customer.getString("last_name");
                if (validator.validate(last_name, "string")) {
                    customer1LastNameEditText.setText(last_name);
                }
                String email = customer.getString("email");
                if (validator.validate(email, "string")) {
                    customer1EmailEditText.setText(email);
                }
                String homePhone = customer.getString("home_phone");
                if (validator.validate(homePhone, "string")) {
                    // Stored numbers come back without dashes. Setting them fires the phone
                    // watchers, which reformat valid ones into 3-3-4 groups.
                    customer1HomePhoneEditText.setText(homePhone);
                }
                String cellPhone = customer.getString("cell_phone");
                if (validator.validate(cellPhone, "string")) {
                    customer1CellPhoneEditText.setText(cellPhone);
                }
                String workPhone = customer.getString("work_phone");
                if (validator.validate(workPhone, "string")) {
                    customer1WorkPhoneEditText.setText(workPhone);
                }
                String workPhone_ext = customer.getString("work_phone_ext");
                if (validator.validate(workPhone_ext, "string")) {
                    customer1WorkExtEditText.setText(workPhone_ext);
                }
                String addressLine1 = customer.getString("address");
                if (validator.validate(addressLine1, "string")) {
                    physAddressLine1EditText.setText(addressLine1);
                }
                String addressLine2 = customer.getString("address_line_2");
                if (validator.validate(addressLine2, "string")) {
                    physAddressLine2EditText.setText(addressLine2);
                }
                String city = customer.getString("city");
                if (validator.validate(city, "string")) {
                    physCityEditText.setText(city);
                }

                // The stored state is looked up in R.array.abbreviated_states, and the index found
                // is applied to a spinner built from R.array.states. Both arrays must therefore
                // list the states in the same order.
                setSpinnerPosition(physicalStateSpinner, customer.getString("state"), Arrays.asList(getResources().getStringArray(R.array.abbreviated_states)));

                String zip = customer.getString("zip");
                if (validator.validate(zip, "string")) {
                    // Setting the zip fires its watcher, which loads the utility companies for the
                    // stored zip so the picker is ready.
                    physZipEditText.setText(zip);
                }
                String mailingLine1 = customer.getString("mailing_street");
                if (validator.validate(mailingLine1, "string")) {
                    mailAddressLine1EditText.setText(mailingLine1);
                }
                String mailingLine2 = customer.getString("mailing_address_line_2");
                if (validator.validate(mailingLine2, "string")) {
                    mailAddressLine2EditText.setText(mailingLine2);
                }
                String mailingCity = customer.getString("mailing_city");
                if (validator.validate(mailingCity, "string")) {
                    mailCityEditText.setText(mailingCity);
                }

                setSpinnerPosition(mailStateSpinner, customer.getString("mailing_state"), Arrays.asList(getResources().getStringArray(R.array.abbreviated_states)));

                String mailingZip = customer.getString("mailing_zip");
                if (validator.validate(mailingZip, "string")) {
                    mailZipEditText.setText(mailingZip);
                }

                // Coordinates are kept as strings so an edit resends them. They are not shown
                // anywhere on the form.
                lat = customer.getString("lat");
                lon = customer.getString("lon");

                // A second Customer entry fills only customer 2's contact fields. Its address is
                // not read, since submitLead copies customer 1's address for both customers.
                if (customerArray.length() > 1) {
                    customer = customerArray.getJSONObject(1);
                    first_name = customer.getString("first_name");
                    if (validator.validate(first_name, "string")) {
                        customer2FirstNameEditText.setText(first_name);
                    }
                    last_name = customer.getString("last_name");
                    if (validator.validate(last_name, "string")) {
                        customer2LastNameEditText.setText(last_name);
                    }
                    email = customer.getString("email");
                    if (validator.validate(email, "string")) {
                        customer2EmailEditText.setText(email);
                    }
                    homePhone = customer.getString("home_phone");
                    if (validator.validate(homePhone, "string")) {
                        customer2HomePhoneEditText.setText(homePhone);
                    }
                    cellPhone = customer.getString("cell_phone");
                    if (validator.validate(cellPhone, "string")) {
                        customer2CellPhoneEditText.setText(cellPhone);
                    }
                    workPhone = customer.getString("work_phone");
                    if (validator.validate(workPhone, "string")) {
                        customer2WorkPhoneEditText.setText(workPhone);
                    }
                    workPhone_ext = customer.getString("work_phone_ext");
                    if (validator.validate(workPhone_ext, "string")) {
                        customer2WorkExtEditText.setText(workPhone_ext);
                    }
                }

                // The utility name is set without the "string" check that guards the other fields.
                utilityCompaniesEditText.setText(energyUsage.getString("utility"));

                String utilityAccNum = energyUsage.getString("utility_account_number");
                if (validator.validate(utilityAccNum, "string")) {
                    utilityAccountNumberEditText.setText(utilityAccNum);
                }

                // Only the average is restored, so every month is filled with it and recomputing
                // gives the same value. For example, twelve months of 150 total 1800, and 1800 /
                // 12 is again 150.
                String average = energyUsage.getString("average_billing_amount");
                if (validator.validate(average, "string")) {
                    monthAverageTextView.setText(average);

                    month1EditText.setText(average);
                    month2EditText.setText(average);
                    month3EditText.setText(average);
                    month4EditText.setText(average);
                    month5EditText.setText(average);
                    month6EditText.setText(average);
                    month7EditText.setText(average);
                    month8EditText.setText(average);
                    month9EditText.setText(average);
                    month10EditText.setText(average);
                    month11EditText.setText(average);
                    month12EditText.setText(average);
                }

                // lead_source_id was sent as the spinner position plus two ("2".."7"), so it is
                // matched against those ids. Any other id leaves the spinner where it is.
                setSpinnerPosition(leadSourceSpinner, lead.getString("lead_source_id"), Arrays.asList("2", "3", "4", "5", "6", "7"));

                // Kept so that an edit resends the existing project name instead of generating a
                // new one.
                projectName = lead.getString("project_name");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class EditLeadData extends AsyncTask<String, Void, String> {

        /**
         * POSTs the edited lead to the edit endpoint for leadID and the account id. It uses the
         * same headers, body writing and reply reading as AddLeadData.
         */
        @Override
        protected String doInBackground(String... JsonDATA) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;

            try {
                // set up URL and open connection
                URL url = new URL("https://api.leadservice.example/leads/edit/" + leadID + "/" + prefs.getInt("account_id", 0));
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));
                // The writer must be closed, which flushes the body, before getInputStream reads
                // the reply.
                Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));

                writer.write(JsonDATA[0]);
                writer.close();

                // connect and read response
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                if (inputStream == null) {
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    buffer.append(inputLine).append("\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }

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

            // A null here makes onPostExecute return at once. The form stays as it was and no
            // message is shown.
            return JsonResponse;
        }

        @Override
        protected void onPostExecute(String JSONFirstAPICallResponse) {
            // nothing to show when the request failed
            if (JSONFirstAPICallResponse == null) {
                return;
            }
            try {
                JSONObject jsonResponse = new JSONObject(JSONFirstAPICallResponse);
                // The reply's message object supplies both the toast text and the type that is
                // checked below.
                JSONObject jsonObject = jsonResponse.getJSONObject("message");
                String message = jsonObject.getString("text");

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                // The activity closes only when the server reports success, so a refused edit
                // keeps the form and the user's changes.
                if (jsonObject.getString("type").equals("success")) {
                    finish();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class DeleteMapMarker extends AsyncTask<String, Void, String> {

        /**
         * Sends a DELETE for oldMarkerId with the usual user headers and returns the reply text or
         * null. With no onPostExecute, the result is discarded. It is started only after a
         * successful add that replaced a map marker.
         */
        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;

            try {
                // set up URL and open connection
                URL url = new URL("https://api.leadservice.example/locations/delete/" + oldMarkerId);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(false);
                // DELETE carries no body, so output stays off, as for the GET in GetLeadInfo.
                urlConnection.setRequestMethod("DELETE");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                // connect and read response
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                if (inputStream == null) {
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    buffer.append(inputLine).append("\n");
                }

                // If the stream is empty, return null
                if (buffer.length() == 0) {
                    return null;
                }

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
            // The return value reaches no callback, so a failed delete is visible only in the log.
            return JsonResponse;
        }
    }
}
