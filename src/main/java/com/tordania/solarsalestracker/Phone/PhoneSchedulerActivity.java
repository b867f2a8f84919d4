/*
 * Lets a user book an appointment with a closer for a lead. Changing the date, start time or
 * duration posts those choices to the server, which answers with closers free at that slot, at
 * other times on that date, or on other dates at that time. Each answer becomes a display list
 * plus a parallel list of closer id, date, time and duration rows that share indexes, and tapping
 * a row records its index. The finish button turns the chosen row and the details text into an
 * Appointment object and posts it for the lead and customer passed in the starting intent. It
 * closes the screen once the server replies with a message. Both network calls run in AsyncTasks
 * that read the user id, account id and API token from the shared preferences loaded in onCreate.
 */
package com.tordania.solarsalestracker.Phone;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.tordania.solarsalestracker.R;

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

public class PhoneSchedulerActivity extends AppCompatActivity {

    private ListView closerListView;
    private ArrayAdapter<String> closerArrayAdapter;
    /**
     * Index of the tapped row in closerList and masterList, with -1 meaning none. It is reset to
     * -1 whenever a new closer reply replaces the lists, so an old index never points into a new
     * list.
     */
    private int selectedCloserListPosition = -1;
    private EditText detailsEditText;
    private DatePicker appDatePicker;
    private Spinner appDurSpinner;
    private ArrayAdapter appDurArrayAdapter;
    private Spinner appTimeSpinner;
    private ArrayAdapter appTimeAdapter;
    /**
     * Read from the starting intent in onCreate, and still null if the intent lacks these extras.
     */
    private String leadID;
    private String custID;
    private SharedPreferences prefs;
    /**
     * Shown when booking starts and cancelled by SetAppointment on each outcome. The
     * setCancelable(false) call in onCreate keeps the user from dismissing it while the request
     * runs.
     */
    private ProgressDialog progressDialog;

    /**
     * Display text for each row of the closer list. The adapter wraps this list, so changes must
     * happen on the main thread and be followed by notifyDataSetChanged or a new adapter.
     */
    ArrayList<String> closerList = new ArrayList<>();
    /**
     * One row per closerList entry at the same index, laid out as closer id, date, time, duration.
     * schedFinishButtonClick reads these four slots by position, so their order must stay in step
     * with the display list.
     */
    ArrayList<String[]> masterList = new ArrayList<>();
    /**
     * Maps display text to closer id. When two rows show the same text, the later id replaces the
     * earlier one.
     */
    HashMap<String, String> closerMap = new HashMap<>();

    /**
     * Set the first time the time spinner or date picker reports a selection, and never cleared.
     * These flags decide whether a lookup body carries the widget's date and time or empty
     * strings.
     */
    private boolean hasTimeBeenTouched = false;
    private boolean hasDateBeenTouched = false;
    /**
     * True only after a reply containing one of the three known keys; finish refuses to book while
     * it is false.
     */
    private boolean thereAreClosers = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("SchedulerActivitySST", "onRestoreInstanceState called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_scheduler);

        // The same private preferences file the network tasks read for user id, account id and API
        // token.
        prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Scheduling Appointment");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Builds every widget reference; the listeners and tasks below depend on these fields
        // being set here.
        setUpElements();

        Intent extras = getIntent();
        if (extras != null) {
            leadID = extras.getStringExtra("lead_id");
            custID = extras.getStringExtra("cust_id");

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

    /**
     * Books the selected row. Two guards come first: closers must have been returned and a row
     * must have been tapped. Otherwise a toast says what is missing and nothing is sent.
     */
    public void schedFinishButtonClick(View view) {
        if (thereAreClosers) {
            if (selectedCloserListPosition != -1) {

                final int selection = selectedCloserListPosition;
                Log.i("SELECTION", String.valueOf(selection));
                // The row already holds the values the list was built with, so the booking uses
                // the date, time and duration shown with that closer rather than the widgets'
                // current state. For a times_today row, for example, slot 2 is the time key from
                // the server, not the time spinner's value.
                String[] closerInfo = masterList.get(selection).clone();

                String id = closerInfo[0];
                String date = closerInfo[1];
                String time = closerInfo[2];
                String duration = closerInfo[3];

                try {
                    JSONObject apptJSON = new JSONObject();
                    JSONObject jsonBodyObject = new JSONObject();

                    apptJSON.put("customer_id", custID);
                    apptJSON.put("details", detailsEditText.getText().toString());
                    apptJSON.put("start", time);
                    apptJSON.put("duration", duration);
                    apptJSON.put("event_date", date);
                    apptJSON.put("closer_id", id);
                    // The appointment type is fixed at 1 for every booking from this screen.
                    apptJSON.put("appointment_type_id", "1");

                    // The server gets the fields wrapped under an Appointment key, so the body has
                    // the form {Appointment: {...}}.
                    jsonBodyObject.put("Appointment", apptJSON);

                    // Shown before the task starts. SetAppointment.onPostExecute cancels it on
                    // success, on a null reply and on unreadable JSON.
                    progressDialog.show();
                    new SetAppointment().execute(String.valueOf(jsonBodyObject));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(this, "Please select a closer from the list.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Please select a date that has available closers.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaves without booking; nothing is sent.
     */
    public void schedSkipButtonClick(View view) {
        finish();
    }



    /**
     * Formats the picker's date as yyyy-MM-dd. The Date(int,int,int) constructor counts years from
     * 1900 and months from 0, so the year is offset by 1900 while the picker's zero-based month
     * passes through unchanged. The formatter then adds 1900 back and prints the month one-based.
     */
    private String getDate() {
        String date;
        final int day = appDatePicker.getDayOfMonth();
        final int month = appDatePicker.getMonth();
        final int year = appDatePicker.getYear() - 1900;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        date = simpleDateFormat.format(new Date(year, month, day));
        Log.i("DATE", date);
        return date;
    }

    /**
     * Finds each widget and attaches its listener. A change to date, time or duration can post a
     * new GetClosers lookup whose body has date, time and duration keys, with an empty string for
     * a date or time the user has not yet chosen.
     */
    private void setUpElements() {

        //ADDITION INFORMATION
        detailsEditText = (EditText) findViewById(R.id.schedDetailsEditText);

        //CLOSER LIST VIEW
        closerListView = (ListView) findViewById(R.id.closerListView);
        closerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the index is stored; it is looked up in masterList when finish is pressed.
                selectedCloserListPosition = position;
            }
        });

        //DURATION SPINNER
        appDurSpinner = (Spinner) findViewById(R.id.appDurSpinner);
        appDurArrayAdapter = ArrayAdapter.createFromResource(this, R.array.appDuration, android.R.layout.simple_spinner_item);
        appDurArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        appDurSpinner.setAdapter(appDurArrayAdapter);
        appDurSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A duration change alone never starts a lookup: with neither flag set nothing is
                // sent, so a selection event before any date or time change sends no request.
                // Otherwise the body follows the same rule as the time and date listeners.
                if (hasDateBeenTouched && hasTimeBeenTouched) {
                    try {
                        JSONObject jsonRequestBody = new JSONObject();
                        jsonRequestBody.put("date", getDate());
                        jsonRequestBody.put("time", appTimeSpinner.getSelectedItem().toString());
                        jsonRequestBody.put("duration", appDurSpinner.getSelectedItem().toString());
                        Log.i("Json request body", String.valueOf(jsonRequestBody));
                        new GetClosers().execute(String.valueOf(jsonRequestBody));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (hasTimeBeenTouched) {
                    try {
                        JSONObject jsonRequestBody = new JSONObject();
                        jsonRequestBody.put("date", "");
                        jsonRequestBody.put("time", appTimeSpinner.getSelectedItem().toString());
                        jsonRequestBody.put("duration", appDurSpinner.getSelectedItem().toString());
                        Log.i("Json request body", String.valueOf(jsonRequestBody));
                        Log.i("Request Body", String.valueOf(jsonRequestBody));
                        new GetClosers().execute(String.valueOf(jsonRequestBody));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (hasDateBeenTouched) {
                    try {
                        JSONObject jsonRequestBody = new JSONObject();
                        jsonRequestBody.put("date", getDate());
                        jsonRequestBody.put("time", "");
                        jsonRequestBody.put("duration", appDurSpinner.getSelectedItem().toString());
                        Log.i("Request Body", String.valueOf(jsonRequestBody));
                        new GetClosers().execute(String.valueOf(jsonRequestBody));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //TIME SPINNER
        appTimeSpinner = (Spinner) findViewById(R.id.schedTimeSpinner);
        appTimeAdapter = ArrayAdapter.createFromResource(this, R.array.times, android.R.layout.simple_spinner_item);
        appTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        appTimeSpinner.setAdapter(appTimeAdapter);
        // The initial selection is set before the listener is attached, so this call does not
        // reach it.
        appTimeSpinner.setSelection(0, false);
        appTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Marks time as chosen before the body is built, so later duration and date
                // changes include the spinner's time.
                hasTimeBeenTouched = true;
                if (hasDateBeenTouched) {
                    try {
                        JSONObject jsonRequestBody = new JSONObject();
                        jsonRequestBody.put("date", getDate());
                        jsonRequestBody.put("time", appTimeSpinner.getSelectedItem().toString());
                        jsonRequestBody.put("duration", appDurSpinner.getSelectedItem().toString());
                        Log.i("Json request body", String.valueOf(jsonRequestBody));
                        new GetClosers().execute(String.valueOf(jsonRequestBody));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        JSONObject jsonRequestBody = new JSONObject();
                        jsonRequestBody.put("date", "");
                        jsonRequestBody.put("time", appTimeSpinner.getSelectedItem().toString());
                        jsonRequestBody.put("duration", appDurSpinner.getSelectedItem().toString());
                        Log.i("Json request body", String.valueOf(jsonRequestBody));
                        Log.i("Request Body", String.valueOf(jsonRequestBody));
                        new GetClosers().execute(String.valueOf(jsonRequestBody));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //DATE PICKER
        appDatePicker = (DatePicker) findViewById(R.id.datePicker);
        // The picker starts on the current day by the device clock.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        appDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // Marks the date as chosen, so later time and duration changes send getDate()
                // instead of an empty date.
                hasDateBeenTouched = true;

                if (hasTimeBeenTouched) {
                    try {
                        JSONObject jsonRequestBody = new JSONObject();
                        jsonRequestBody.put("date", getDate());
                        jsonRequestBody.put("time", appTimeSpinner.getSelectedItem().toString());
                        jsonRequestBody.put("duration", appDurSpinner.getSelectedItem().toString());
                        new GetClosers().execute(String.valueOf(jsonRequestBody));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        JSONObject jsonRequestBody = new JSONObject();
                        jsonRequestBody.put("date", getDate());
                        jsonRequestBody.put("time", "");
                        jsonRequestBody.put("duration", appDurSpinner.getSelectedItem().toString());
                        Log.i("Request Body", String.valueOf(jsonRequestBody));
                        new GetClosers().execute(String.valueOf(jsonRequestBody));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Posts the date, time and duration body to the availability endpoint for the stored user and
     * account, and passes the raw reply text to onPostExecute, which rebuilds the closer list.
     * Every widget change can start one of these, so several can be in flight at once, and
     * whichever non-null reply is handled last decides what the list shows.
     */
    private class GetClosers extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String JsonDATA = params[0];
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;
            try {
                // User and account ids come from preferences, with 0 when they were never stored.
                URL url = new URL("https://api.scheduler-backend.example/appointments/get_appointments/" + prefs.getInt("user_id", 0) + "/" + prefs.getInt("account_id", 0));

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                // The request is identified by the user id and stored API token sent as headers;
                // with no stored token the header value is empty.
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                // Closing the writer sends the body, and the reply can only be read after that.
                Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(JsonDATA);
                writer.close();

                // For an error status getInputStream throws an IOException. The catch below
                // handles it and leaves the result null, so onPostExecute changes nothing.
                InputStream stream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();

                if (stream == null) {
                    // Nothing to do.
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(stream));

                String line;
                // Each line is rejoined with a newline, so the text ends in one extra newline,
                // which the JSON parser ignores.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    // Stream was empty.  No point in parsing.
                    return null;
                }
                JsonResponse = buffer.toString();
                Log.i("JSON Response", JsonResponse);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // This also runs after the early null returns, so the connection is released and
                // the reader closed on every path.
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
        protected void onPostExecute(String jsonResponseString) {
            //UPDATE UI AND CHECK FOR ERRORS//
            if (jsonResponseString == null) {
                // A null reply returns before anything is cleared, so the previous list and
                // selection stay in place.
                return;
            }
            try {
                //Convert string to JSON
                JSONObject jsonResponse = new JSONObject(jsonResponseString);

                // The old results, the tapped row and the closer flag are cleared before any branch
                // runs, so a response with none of the three keys leaves an empty list shown.
                closerList.clear();
                closerMap.clear();
                masterList.clear();
                selectedCloserListPosition = -1;
                thereAreClosers = false;
                // The old adapter still wraps closerList, so it is told about the clearing before
                // a branch may replace it.
                if (closerArrayAdapter != null) closerArrayAdapter.notifyDataSetChanged();

                // Only the first matching key is used, checked in the order closers, times_today,
                // other_times. A closers object with no entries still sets thereAreClosers,
                // leaving an empty list that finish rejects for lack of a selection.
                if (jsonResponse.has("closers")) {

                    thereAreClosers = true;
                    //closers at user date/time
                    JSONObject closers = jsonResponse.getJSONObject("closers");
                    for (Iterator<String> iterator = closers.keys(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        // In this shape each key is a closer id and its value is the name shown. A
                        // reply of closers {7: Name} gives the row Name, backed by {7, picked
                        // date, picked time, duration}.
                        String value = closers.get(key).toString();

                        // Date, time and duration are read from the widgets when the reply
                        // arrives, not taken from the body that was sent.
                        String date = getDate();
                        String time = appTimeSpinner.getSelectedItem().toString();
                        String duration = appDurSpinner.getSelectedItem().toString();

                        closerList.add(value);
                        closerMap.put(value, key);
                        String[] masterElement = {key, date, time, duration};
                        masterList.add(masterElement);

                    }

                    closerArrayAdapter = new ArrayAdapter<>(PhoneSchedulerActivity.this, android.R.layout.simple_list_item_1, closerList);
                    closerListView.setAdapter(closerArrayAdapter);

                } else if (jsonResponse.has("times_today")) {

                    thereAreClosers = true;
                    //closers at user date anytime
                    JSONObject timesToday = jsonResponse.getJSONObject("times_today");
                    for (Iterator<String> iterator = timesToday.keys(); iterator.hasNext(); ) {

                        String key = iterator.next();
                        // Here the outer keys are start times on the chosen date, and each maps
                        // closer ids to names. A closer free at several times appears once per
                        // time.
                        JSONObject closers = timesToday.getJSONObject(key);

                        for (Iterator<String> closerKeys = closers.keys(); closerKeys.hasNext(); ) {
                            String keyValue = closerKeys.next();
                            String closerName = closers.getString(keyValue);

                            String date = getDate();
                            String duration = appDurSpinner.getSelectedItem().toString();

                            // For example, time key 10:00 with closer 7 named Name gives the row
                            // "10:00 - Name" and the stored row {7, picked date, 10:00, duration}.
                            String displayValue = key + " - " + closerName;

                            closerList.add(displayValue);
                            closerMap.put(displayValue, keyValue);
                            String[] masterElement = {keyValue, date, key, duration};
                            masterList.add(masterElement);
                        }
                    }

                    closerArrayAdapter = new ArrayAdapter<>(PhoneSchedulerActivity.this, android.R.layout.simple_list_item_1, closerList);
                    closerListView.setAdapter(closerArrayAdapter);


                } else if (jsonResponse.has("other_times")) {
                    thereAreClosers = true;
                    //closers at any date user time
                    JSONObject otherTimes = jsonResponse.getJSONObject("other_times");
                    for (Iterator<String> iterator = otherTimes.keys(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        // Outer keys are dates here. The key goes in slot 1 and the time spinner's
                        // value in slot 2, so the server decides the date while in times_today it
                        // decides the time.
                        JSONObject closers = otherTimes.getJSONObject(key);

                        for (Iterator<String> closerKeys = closers.keys(); closerKeys.hasNext(); ) {
                            String keyValue = closerKeys.next();
                            String closerName = closers.getString(keyValue);

                            String time = appTimeSpinner.getSelectedItem().toString();
                            String duration = appDurSpinner.getSelectedItem().toString();

                            String displayValue = key + " - " + closerName;

                            closerList.add(displayValue);
                            closerMap.put(displayValue, keyValue);
                            String[] masterElement = {keyValue, key, time, duration};
                            masterList.add(masterElement);

                        }
                    }

                    closerArrayAdapter = new ArrayAdapter<>(PhoneSchedulerActivity.this, android.R.layout.simple_list_item_1, closerList);
                    closerListView.setAdapter(closerArrayAdapter);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the Appointment body to the booking endpoint for the stored user, the stored account
     * and the lead, then reports the server's message. Its network half mirrors GetClosers; only
     * the URL and the result handling differ.
     */
    private class SetAppointment extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String JsonDATA = params[0];
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;
            try {
                // leadID is concatenated as it is, so a screen started without lead_id puts the
                // text null in this path segment.
                URL url = new URL("https://api.scheduler-backend.example/calendars/new_scheduler/" + prefs.getInt("user_id", 0) + "/" + prefs.getInt("account_id", 0) + "/" + leadID);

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

                // An error status throws here and yields null, which onPostExecute treats as a
                // failure.
                InputStream stream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();

                if (stream == null) {
                    // Nothing to do.
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(stream));

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    // Stream was empty.  No point in parsing.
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
            return JsonResponse;
        }

        @Override
        protected void onPostExecute(String json ) {
            //UPDATE UI AND CHECK FOR ERRORS//
            if (json == null) {
                // A missing or failed reply only removes the dialog. The screen stays open with
                // the user's choices, so finish can be pressed again.
                progressDialog.cancel();
                return;
            }
            try {
                JSONObject jsonResponse = new JSONObject(json);
                // A reply without message.text throws JSONException, which is caught below, so the
                // dialog is dismissed and the screen does not finish.
                JSONObject message = jsonResponse.getJSONObject("message");
                // The message is shown through the application context because the activity
                // finishes two lines later.
                Toast.makeText(getApplicationContext(), message.get("text").toString(), Toast.LENGTH_SHORT).show();
                progressDialog.cancel();
                // Only a reply carrying message.text closes the screen.
                finish();



            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.cancel();
            }

        }
    }
}
