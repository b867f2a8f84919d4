/*
 * Lets the user pick an appointment duration, start time and date, asks the server which closers
 * are free for that slot, and submits an appointment for the chosen closer. Views and listeners
 * are wired once in setUpElements. Changes to the date picker or spinners, and the second press of
 * the duration Next button, post the date, time and duration through GetClosers. Its result
 * refills three parallel collections and resets the list selection. The finish action reads the
 * stored slot for the selected row and hands a JSON body to SetAppointment, which creates a new
 * appointment or edits an existing one depending on whether a scheduler id came in the intent.
 */
package com.tordania.solarsalestracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SchedulerActivity extends AppCompatActivity {

    private TextView tvActivityTitle, tvNextArrow, tvSeparator, tvCancel;
    private LinearLayout ll_bottom, llCalendar, llCloserList, llTimeSelection, llDetails;
    private SharedPreferences prefs;
    private ProgressDialog progressDialog;
    private DatePicker appDatePicker;
    private Spinner appDurSpinner, appTimeSpinner;
    private Button btnDurationNext;
    private ArrayAdapter appDurArrayAdapter , appTimeAdapter;
    private ListView closerListView;
    private ArrayAdapter<String> closerArrayAdapter;
    /**
     * Ids passed in the intent. scheduler_id stays null unless an existing appointment id was
     * supplied, and that null is what switches the finish action and SetAppointment between create
     * and edit mode.
     */
    private String leadID, custID, from, scheduler_id;
    private EditText detailsEditText;
    /**
     * Row index of the tapped closer in closerListView, or -1 when nothing is chosen. Each parsed
     * GetClosers result resets it to -1 because the list contents change underneath it.
     */
    private int selectedCloserListPosition = -1;
    /**
     * Display names of available closers, in the order the response iterated them. It backs the
     * closer list adapter, so a row position indexes this list and masterList alike.
     */
    ArrayList<String> closerList = new ArrayList<String>();
    /**
     * One entry per closer, in the same order as closerList: the closer key, then the date, time
     * and duration that were queried. For example, a row tapped at position 1 reads
     * masterList.get(1).
     */
    ArrayList<String[]> masterList = new ArrayList<>();
    /**
     * Maps each closer name back to its key. Two closers with the same name would leave only the
     * later key here, while closerList and masterList keep both.
     */
    HashMap<String,String> closerMap = new HashMap<String, String>();
    /**
     * Becomes true once a GetClosers response contains a closers object. The finish action refuses
     * to submit while it is false.
     */
    private boolean thereAreClosers = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("SchedulerActivitySST", "onRestoreInstanceState called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduler);
        // Holds user_id, account_id and api_token, which both network tasks read to build the
        // request path and headers.
        prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Scheduling Appointment");
        // The user cannot cancel it, so the screen stays blocked until
        // SetAppointment.onPostExecute cancels it on each of its outcomes.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Must run before anything touches the view fields, since they are all assigned there.
        setUpElements();
        Intent extras = getIntent();
        if(extras != null){
            leadID = extras.getStringExtra("lead_id");
            custID = extras.getStringExtra("cust_id");
            if(extras.hasExtra("from")){
                from = extras.getStringExtra("from");
            }else {
                // An empty string rather than null, so the from.equals check in
                // SetAppointment.onPostExecute works when the caller sent no origin.
                from = "";
            }
            // A scheduler_id whose text is the word null is treated as absent. The field then
            // stays null, so the screen creates a new appointment instead of editing one.
            if(extras.hasExtra("scheduler_id") && !(extras.getStringExtra("scheduler_id").equals("null"))){
                scheduler_id = extras.getStringExtra("scheduler_id");
            }
        }
    }

    @Override
    protected void onStart() {
        Log.d("SchedulerActivitySST", "onStart called");
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d("SchedulerActivitySST", "onRestoreInstanceState called");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d("SchedulerActivitySST", "onResume called");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d("SchedulerActivitySST", "onPause called");
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d("SchedulerActivitySST", "onSaveInstanceState called");
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        Log.d("SchedulerActivitySST", "onStop called");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("SchedulerActivitySST", "onDestroy called");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.d("SchedulerActivitySST", "onBackPressed called");
        super.onBackPressed();
        finish();
    }

    //   __________________________________________NAVIGATION___________________________________________Begin__

    public void schedFinishButtonClick(View view) {
        // Both guards show a toast instead of sending a request. The outer one catches the case
        // where no response with closers has arrived; the inner one catches the case where no row
        // has been tapped since the last list refresh.
        if(thereAreClosers) {
            if (!(selectedCloserListPosition == -1)) {
                int selection = selectedCloserListPosition;
                Log.i("SELECTION", String.valueOf(selection));
                // The array layout is key, date, time, duration, as built in
                // GetClosers.onPostExecute.
                String closerDetails[] = masterList.get(selection).clone();
                String closerID = closerDetails[0];
                String schedDate = closerDetails[1];
                String schedTime = closerDetails[2];
                String schedDuration = closerDetails[3];
                JSONObject schedulerJS = new JSONObject();
                try {
                    // Create mode nests the fields under an Appointment object. Edit mode sends
                    // them flat and adds lead_id and scheduler_id. SetAppointment picks the
                    // matching endpoint with the same null test.
                    if (scheduler_id == null) {
                        JSONObject appointment = new JSONObject();
                        appointment.put("customer_id", custID);
                        appointment.put("details", detailsEditText.getText().toString());
                        appointment.put("start", schedTime);
                        appointment.put("duration", schedDuration);
                        appointment.put("event_date", schedDate);
                        appointment.put("closer_id", closerID);
                        // appointment_type_id is fixed to 1 in both branches.
                        appointment.put("appointment_type_id", "1");
                        schedulerJS.put("Appointment", appointment);
                    } else {
                        schedulerJS.put("lead_id", leadID);
                        schedulerJS.put("scheduler_id", scheduler_id);
                        schedulerJS.put("customer_id", custID);
                        schedulerJS.put("details", detailsEditText.getText().toString());
                        schedulerJS.put("start", schedTime);
                        schedulerJS.put("duration", schedDuration);
                        schedulerJS.put("event_date", schedDate);
                        schedulerJS.put("closer_id", closerID);
                        schedulerJS.put("appointment_type_id", "1");
                    }
                    // Shown before the task starts; the task's onPostExecute is responsible for
                    // cancelling it.
                    progressDialog.show();
                    new SetAppointment().execute(String.valueOf(schedulerJS));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, "Please select a closer from the list.", Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this, "Please select a date that has available closers.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaves without scheduling and passes the lead and customer ids on to PhotoActivity.
     * Finishing means back does not return here.
     */
    public void schedSkipButtonClick(View view) {
        Intent photoIntent;
        photoIntent = new Intent(this, PhotoActivity.class);
        photoIntent.putExtra("lead_id", leadID);
        photoIntent.putExtra("cust_id", custID);
        startActivity(photoIntent);
        finish();
    }

    /**
     * Two-press flow. The first press only reveals the time selection. The second press, with time
     * selection visible, hides this button, shows the calendar and closer list, and fetches
     * closers for the current date, time and duration. Hiding the button also enables the time
     * spinner's own refetch.
     */
    public void NextFromDuration(View view) {
        if(llTimeSelection.getVisibility() == View.VISIBLE) {
            btnDurationNext.setVisibility(View.GONE);
            llCalendar.setVisibility(View.VISIBLE);
            llCloserList.setVisibility(View.VISIBLE);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("date", getDate());
                // getSelectedItem returns the spinner's string entry, and this is the value later
                // echoed back in masterList.
                jsonObject.put("time", appTimeSpinner.getSelectedItem().toString());
                jsonObject.put("duration", appDurSpinner.getSelectedItem().toString());
                Log.i("Json request body", String.valueOf(jsonObject));
                new GetClosers().execute(String.valueOf(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            llTimeSelection.setVisibility(View.VISIBLE);
        }
    }

    //   __________________________________________NAVIGATION___________________________________________End____

    private String getDate() {
        // getMonth is zero-based, and Calendar.MONTH uses the same numbering, so no adjustment is
        // needed; SimpleDateFormat then prints the month one-based. For example, day 5 and month 0
        // format as 01-05 after the picked year.
        int day = appDatePicker.getDayOfMonth();
        int month = appDatePicker.getMonth();
        int year = appDatePicker.getYear();
        // Starts from the current moment, so the hour and minute of now remain in the Calendar but
        // are dropped by the date-only pattern.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        Date startingDate = cal.getTime();
        // Uses default-locale formatting. The pattern yields the yyyy-MM-dd text sent as date in
        // every closers request.
        SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = pattern.format(startingDate);
        Log.i("DATE", formattedDate);
        return formattedDate;
    }

    /**
     * Finds every view, wires the header actions to finish and skip, and installs the listeners
     * that refetch closers. onCreate calls it once, before reading the intent.
     */
    private void setUpElements() {
        tvActivityTitle = (TextView)findViewById(R.id.tvActivityTitle);

        tvActivityTitle.setText(R.string.title_activity_scheduler);

        tvNextArrow = (TextView)findViewById(R.id.tvNextArrow);
        tvSeparator = (TextView)findViewById(R.id.tvSeparator);
        tvCancel = (TextView)findViewById(R.id.tvCancel);
        tvNextArrow.setVisibility(View.VISIBLE);
        tvCancel.setVisibility(View.VISIBLE);
        tvSeparator.setVisibility(View.VISIBLE);
        // The header arrow and cancel text reuse the finish and skip handlers, passing themselves
        // as the view argument, which those handlers ignore.
        tvNextArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                schedFinishButtonClick(tvNextArrow);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                schedSkipButtonClick(tvCancel);
            }
        });
        llTimeSelection = (LinearLayout) findViewById(R.id.llTimeSelection);
        llCalendar = (LinearLayout) findViewById(R.id.llCalendar);
        llCloserList = (LinearLayout) findViewById(R.id.llCloserList);
        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        llDetails = (LinearLayout) findViewById(R.id.llDetails);
        btnDurationNext = (Button) findViewById(R.id.btnDurationNext);
        detailsEditText = (EditText) findViewById(R.id.schedDetailsEditText);
        closerListView = (ListView) findViewById(R.id.closerListView);

        closerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int selection, long id) {
                // Only records the position. The data for that row is looked up in masterList when
                // finish is pressed.
                selectedCloserListPosition = selection;
            }
        });

        // Keep the parent from stealing scroll gestures from the list
        closerListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles item clicks.
                return false;
            }
        });

        appDurSpinner = (Spinner)findViewById(R.id.appDurSpinner);
        appDurArrayAdapter = ArrayAdapter.createFromResource(this, R.array.appDuration, android.R.layout.simple_spinner_item);
        appDurArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        appDurSpinner.setAdapter(appDurArrayAdapter);
        // Starts on the third entry of the duration array.
        appDurSpinner.setSelection(2);
        appDurSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Refetches only when the time selection section is not GONE, so duration changes
                // while it is gone send no request.
                if(llTimeSelection.getVisibility() != View.GONE){
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject();
                        jsonObject.put("date", getDate());
                        jsonObject.put("time", appTimeSpinner.getSelectedItem().toString());
                        jsonObject.put("duration", appDurSpinner.getSelectedItem().toString());
                        Log.i("Request Body", String.valueOf(jsonObject));
                        new GetClosers().execute(String.valueOf(jsonObject));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        appTimeSpinner = (Spinner) findViewById(R.id.schedTimeSpinner);
        appTimeAdapter = ArrayAdapter.createFromResource(this, R.array.times, android.R.layout.simple_spinner_item);
        appTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        appTimeSpinner.setAdapter(appTimeAdapter);
        // The false argument selects the first time entry without animation.
        appTimeSpinner.setSelection(0, false);
        appTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> av, View v, int i, long l) {
                // Time changes refetch only after NextFromDuration has hidden the Next button,
                // which is the point where the calendar and closer list are shown.
                if(btnDurationNext.getVisibility() != View.VISIBLE) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("date", getDate());
                        jsonObject.put("time", appTimeSpinner.getSelectedItem().toString());
                        jsonObject.put("duration", appDurSpinner.getSelectedItem().toString());
                        Log.i("Json request body", String.valueOf(jsonObject));
                        Log.i("Request Body", String.valueOf(jsonObject));
                        new GetClosers().execute(String.valueOf(jsonObject));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> av) {

            }
        });

        appDatePicker = (DatePicker) findViewById(R.id.datePicker);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Subtracting a second puts the minimum just before the current moment, so today stays
        // selectable and earlier days do not.
        appDatePicker.setMinDate(System.currentTimeMillis() - 1000);
        // init starts the picker on today and installs the listener. Every date change refetches
        // closers with the current spinner values, whichever sections are visible. The listener
        // ignores its arguments and reads the picker again through getDate.
        appDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("date", getDate());
                    jsonObject.put("time", appTimeSpinner.getSelectedItem().toString());
                    jsonObject.put("duration", appDurSpinner.getSelectedItem().toString());
                    new GetClosers().execute(String.valueOf(jsonObject));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posts a date, time and duration to the closers endpoint on a background thread, then
     * rebuilds the closer list from the reply on the UI thread. Each instance handles one request
     * and keeps its own request body.
     */
    private class GetClosers extends AsyncTask<String, Void, String> {

        // The date, time and duration this request asked about.
        private String enteredJson;

        @Override
        protected String doInBackground(String... params) {
            // These two need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Will contain the raw JSON response as a string.
            String JsonResponse = null;

            try {
                // Saved in a field because onPostExecute parses it again to attach the queried
                // slot to each closer. AsyncTask makes this background write visible to the UI
                // thread.
                enteredJson = params[0];
                // The path carries the stored user and account ids, which default to 0 if missing.
                URL url = new URL("https://api.crm-backend.example/appointments/get_appointments/"+prefs.getInt("user_id",0)+"/"+prefs.getInt("account_id",0));
                urlConnection = (HttpURLConnection) url.openConnection();
                // setDoOutput together with POST sends the JSON request body written below.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id",0)));
                // Authentication travels in the UserID and APIKey headers, read from the same
                // preferences as the path ids.
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token",""));
                Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(enteredJson);
                writer.close();
                // For an error status, HttpURLConnection throws IOException here, and the catch
                // turns that into a null result.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                if (inputStream == null) {
                    // Nothing to do.
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                    // But it does make debugging a *lot* easier if you print out the completed
                    // buffer for debugging.
                    buffer.append(line);
                    buffer.append("\n");
                }
                if (buffer.length() == 0) {
                    // Stream was empty.  No point in parsing.
                    return null;
                }
                JsonResponse = buffer.toString();
                Log.i("JSON Response", JsonResponse);
            } catch (IOException e) {
                e.printStackTrace();
                // Without a response there is nothing to parse.
            } finally{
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
            // Null on network failure or an empty body; onPostExecute then returns without
            // touching the list.
            return JsonResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            // A failed request leaves the previous list, selection and thereAreClosers as they
            // were.
            if (response == null) {
                return;
            }
            JSONObject JsonResponse = null;
            try {
                JsonResponse = new JSONObject(response);
                // All three collections and the selection are cleared before the closers are read,
                // so a stale position cannot index a newly filled list.
                closerList.clear();
                closerMap.clear();
                masterList.clear();
                selectedCloserListPosition =-1;

                // closers is read as an object mapping closer keys to display names. A reply
                // without it shows an empty list and an alert. For example, closers {7: A, 9: B}
                // gives closerList [A, B] and masterList [[7,…],[9,…]] in key iteration order.
                if(JsonResponse.has("closers")){
                    thereAreClosers = true;
                    JSONObject closers = JsonResponse.getJSONObject("closers");
                    // The request body is parsed back here to get the slot values, which are the
                    // same for every closer in one response.
                    JSONObject queried = new JSONObject(enteredJson);
                    Iterator<String> keys = closers.keys();
                    while(keys.hasNext())  {

                        String key = keys.next();
                        // get returns the stored value, and toString turns a non-string name into
                        // text.
                        String value = closers.get(key).toString();
                        // The date, time and duration that were queried are stored with each
                        // closer. These stored values, not the pickers' state at tap time, are
                        // what schedFinishButtonClick submits.
                        String date = queried.getString("date");
                        String time = queried.getString("time");
                        String duration = queried.getString("duration");
                        closerList.add(value);
                        closerMap.put(value,key);
                        String[] tempArray = {key, date, time, duration};
                        masterList.add(tempArray);
                    }

                    // A new adapter is created each time, bound to closerList, so rows appear in
                    // the same order as the masterList entries.
                    closerArrayAdapter = new ArrayAdapter<String>(SchedulerActivity.this, android.R.layout.simple_list_item_1, closerList);
                    closerListView.setAdapter(closerArrayAdapter);
                }else{
                    // closerList was cleared above, so this adapter shows an empty list.
                    closerArrayAdapter = new ArrayAdapter<String>(SchedulerActivity.this, android.R.layout.simple_list_item_1, closerList);
                    closerListView.setAdapter(closerArrayAdapter);
                    Utils.showAlertDialog(SchedulerActivity.this, "Alert", "No Closers are available on this date or time.\nPlease try some other date or time.", "Ok");
                }
            } catch (JSONException e) {
                // A malformed reply can land here after the collections were already cleared,
                // leaving a partial or empty list with the selection at -1.
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the appointment body built by schedFinishButtonClick and, on success, moves to the
     * confirmation screen.
     */
    private class SetAppointment extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // These two need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Will contain the raw JSON response as a string.
            String JsonResponse = null;

            try {
                String enteredJson = params[0];
                URL url;
                // Uses the same null test as schedFinishButtonClick. The flat edit body goes to
                // the edit endpoint keyed by scheduler_id, and the nested body goes to the create
                // endpoint keyed by user and account.
                if (scheduler_id == null) {
                    url = new URL("https://api.crm-backend.example/calendars/new_scheduler/" + prefs.getInt("user_id", 0) + "/" + prefs.getInt("account_id", 0) + "/");
                }else{
                    url = new URL("https://api.crm-backend.example/appointments/edit/"+scheduler_id+"/");
                }
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));
                Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(enteredJson);
                writer.close();
                // Error statuses throw here and end as null, which onPostExecute reports as a
                // scheduling error.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                if (inputStream == null) {
                    // Nothing to do.
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                    // But it does make debugging a *lot* easier if you print out the completed
                    // buffer for debugging.
                    buffer.append(line);
                    buffer.append("\n");
                }
                if (buffer.length() == 0) {
                    // Stream was empty.  No point in parsing.
                    return null;
                }
                JsonResponse = buffer.toString();
                Log.i("JSON Response", JsonResponse);
            } catch (IOException e) {
                e.printStackTrace();
                // Without a response there is nothing to parse.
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
        protected void onPostExecute(String response) {
            // Each branch cancels the progress dialog, since the user cannot dismiss it.
            if (response == null) {
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(), "Error occurred in scheduling", Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject JsonResponse = null;
            try {
                JsonResponse = new JSONObject(response);
                // A reply lacking a message object or its text throws JSONException and takes the
                // error path below instead of navigating.
                JSONObject messageObject = JsonResponse.getJSONObject("message");
                Toast.makeText(getApplicationContext(), messageObject.get("text").toString(), Toast.LENGTH_SHORT).show();
                // Only callers that passed from as mgmt get RESULT_OK; others get the default
                // result when this activity finishes.
                if(from.equals("mgmt")) {
                    setResult(Activity.RESULT_OK);
                }
                progressDialog.cancel();
                Intent scheduleSuccess = new Intent(SchedulerActivity.this, LeadScheduleSuccessActivity.class);
                scheduleSuccess.putExtra("lead_id",leadID);
                scheduleSuccess.putExtra("cust_id",custID);
                startActivity(scheduleSuccess);
                // Finishing removes this screen, so going back from the confirmation screen does
                // not return to it.
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(), "Error occurred in scheduling", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
