/*
 * Loads the signed-in closer's leads in a background task and shows the ones with an appointment
 * date as list rows. The user, position and account ids and the API token come from the "prefs"
 * shared preferences. GetLeads sends them as path segments and headers, and onPostExecute parses
 * the reply on the UI thread. customerNames is filled in step with the rows, so a tapped position
 * maps straight to its customer's name. That name is passed on as the search text of the lead
 * management screen.
 */
package com.tordania.solarsalestracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen of closers: the buttons of the app setter dashboard, and the closer's leads that have
 * an appointment. A row opens the lead management screen searched for that customer.
 */
public class CloserDashActivity extends AppSetDashActivity {

    /**
     * Set in onCreate before GetLeads starts, because doInBackground builds its request from it.
     */
    private SharedPreferences prefs;
    private ListView apptListView;
    // customer full name of each row, in row order
    private ArrayList<String> customerNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // same buttons as the app setter dashboard, plus the appointment list
        setContentView(R.layout.activity_closer_dash);

        prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
        apptListView = (ListView) findViewById(R.id.closerDashApptList);
        // Relies on customerNames holding one name per row at the same index; a tap also closes
        // this dashboard after starting lead management.
        apptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent i = new Intent(CloserDashActivity.this, LeadMGMTActivity.class);
                i.putExtra("from", "closerDashList");
                i.putExtra("search_query", customerNames.get(position));
                startActivity(i);
                finish();
            }
        });

        // Started once per onCreate; until it finishes, the list has no adapter.
        new GetLeads().execute();
    }

    // the closer's leads, as the lead management screen loads them
    private class GetLeads extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String jsonResponse = null;
            try {
                // The ids form the last three path segments: user 7, position "3" and account 2
                // give my_leads/7/3/2, and missing prefs give 0/0/0.
                URL url = new URL("https://api.fieldcrm.example/leads/my_leads/"
                        + prefs.getInt("user_id", 0) + "/"
                        + prefs.getString("position_id", "0")
                        + "/" + prefs.getInt("account_id", 0));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with newlines, which the JSON parser ignores as
                    // whitespace.
                    buffer.append(line).append("\n");
                }
                jsonResponse = buffer.toString();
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
            // Null when the request failed, which onPostExecute treats as nothing to show.
            return jsonResponse;
        }

        // one row per lead with an appointment: customer name, appointment date and start
        @Override
        protected void onPostExecute(String result) {
            // a failed request leaves the list empty
            if (result == null) {
                return;
            }
            try {
                JSONArray leadJSONArray = new JSONObject(result).getJSONArray("my_leads");
                ArrayList<String> rows = new ArrayList<>();
                // Cleared before refilling so that its indexes restart at 0 alongside rows.
                customerNames.clear();
                for (int i = 0; i < leadJSONArray.length(); i++) {
                    JSONObject leadParent = leadJSONArray.getJSONObject(i);
                    JSONObject apptObject = leadParent.getJSONObject("Appointment");
                    // A null or empty event_date skips the lead for both lists, which keeps them
                    // aligned.
                    if (apptObject.isNull("event_date") || apptObject.getString("event_date").isEmpty()) {
                        continue;
                    }
                    // Only the first entry of the Customer array names the row; a lead missing
                    // Appointment or Customer throws and ends the whole parse before the adapter
                    // is set.
                    String fullName = leadParent.getJSONArray("Customer").getJSONObject(0).getString("full_name");
                    customerNames.add(fullName);
                    rows.add(fullName + "\n" + apptObject.getString("event_date") + "  " + apptObject.getString("start"));
                }
                apptListView.setAdapter(new ArrayAdapter<>(CloserDashActivity.this, android.R.layout.simple_list_item_1, rows));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
