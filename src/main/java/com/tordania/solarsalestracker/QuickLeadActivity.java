/*
 * Collects a sales lead from a form, posts it as JSON to a remote API, and closes the screen when
 * the server reports success. onCreate loads the layout, fills the title and state spinners from
 * array resources and binds the text fields, which submit later reads. submit nests the values
 * under a "QuickLead" key and hands the string to SubmitQuickLead. That task reads the user id,
 * account id and API token from the private "prefs" store on a background thread and shows the
 * server's message on the UI thread. The lifecycle overrides only log before delegating, except
 * onDestroy, which also detaches drawables from the layout tree.
 */
package com.tordania.solarsalestracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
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

import org.json.JSONException;
import org.json.JSONObject;

public class QuickLeadActivity extends AppCompatActivity {
    // Initialize variables
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText addressLine1EditText;
    private EditText addressLine2EditText;
    private EditText cityEditText;
    private Spinner stateSpinner;
    private EditText zipEditText;
    private EditText phoneEditText;
    private Spinner titleSpinner;
    /**
     * Read by SubmitQuickLead for user_id, account_id and api_token.
     */
    private SharedPreferences prefs;

    // Functions overridden for verbose logging
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("QuickLeadActivitySST", "onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_lead);
        prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Add items to Title Spinner from array resource
        titleSpinner = (Spinner) findViewById(R.id.qlTitleSpinner);
        // simple_spinner_item draws the closed spinner and the drop-down resource draws each open
        // row; the state spinner uses the same pair.
        ArrayAdapter<CharSequence> titleAdapter = ArrayAdapter.createFromResource(this, R.array.custTitle, android.R.layout.simple_spinner_item);
        titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        titleSpinner.setAdapter(titleAdapter);

        // Add items to State/Province Spinner from array resource
        stateSpinner = (Spinner) findViewById(R.id.qlStateSpinner);
        ArrayAdapter<CharSequence> stateAdapter = ArrayAdapter.createFromResource(this, R.array.states, android.R.layout.simple_spinner_item);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(stateAdapter);

        // Link input fields with variables
        firstNameEditText = (EditText) findViewById(R.id.qlFirstNameEditText);
        lastNameEditText = (EditText) findViewById(R.id.qlLastNameEditText);
        addressLine1EditText = (EditText) findViewById(R.id.qlAddressLine1EditText);
        addressLine2EditText = (EditText) findViewById(R.id.qlAddressLine2EditText);
        cityEditText = (EditText) findViewById(R.id.qlCityEditText);
        zipEditText = (EditText) findViewById(R.id.qlZipEditText);
        phoneEditText = (EditText) findViewById(R.id.qlPhoneEditText);
    }

    @Override
    protected void onStart(){
        Log.d("QuickLeadActivitySST", "onStart called");
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        Log.d("QuickLeadActivitySST", "onRestoreInstanceState called");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume(){
        Log.d("QuickLeadActivitySST", "onResume called");
        super.onResume();
    }

    @Override
    protected void onPause(){
        Log.d("QuickLeadActivitySST", "onPause called");
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        Log.d("QuickLeadActivitySST", "onSaveInstanceState called");
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop(){
        Log.d("QuickLeadActivitySST", "onStop called");
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        Log.d("QuickLeadActivitySST", "onDestroy called");
        super.onDestroy();
        // Runs after super.onDestroy, starting from the layout root found by id, to release
        // background drawables throughout the tree.
        unbindDrawables(findViewById(R.id.add_lead_activity_layout));
    }

    @Override
    public void onBackPressed() {
        Log.d("QuickLeadActivitySST", "onBackPressed called");

        super.onBackPressed();
        finish();
    }

    // Function if Cancel button is pressed
    public void cancel(View view) {
        // Closes the form without sending anything, so entered text is discarded.
        finish();
    }

    // Function if Submit button is pressed
    public void submit(View view) {
        // Initialize JSONObject to convert data into JSON
        JSONObject jsonRoot = new JSONObject();
        // The field values go into jsonLead, which is then stored in jsonRoot, giving
        // {"QuickLead":{"first_name":...,"zip":...}}.
        JSONObject jsonLead = new JSONObject();
        try {
            // Add data to JSON object
            jsonLead.put("first_name", firstNameEditText.getText().toString());
            jsonLead.put("last_name", lastNameEditText.getText().toString());
            // getSelectedItem returns the entry from the array resource, so title and state are
            // sent as their display strings.
            jsonLead.put("title", titleSpinner.getSelectedItem().toString());
            jsonLead.put("phone", phoneEditText.getText().toString());
            jsonLead.put("address", addressLine1EditText.getText().toString());
            jsonLead.put("address_line_2", addressLine2EditText.getText().toString());
            jsonLead.put("city", cityEditText.getText().toString());
            jsonLead.put("state", stateSpinner.getSelectedItem().toString());
            jsonLead.put("zip", zipEditText.getText().toString());
            jsonRoot.put("QuickLead",jsonLead);
            // Send lead via SubmitQuickLead task
            new QuickLeadActivity.SubmitQuickLead().execute(String.valueOf(jsonRoot));
        } catch (JSONException e) {
            // If a put fails, the task is never started and the user sees no message.
            e.printStackTrace();
        }
    }



    /**
     * Posts the JSON in strings[0] and returns the response body. It returns null on I/O failure
     * or an empty body, and onPostExecute then tells the user the lead was not saved.
     */
    private class SubmitQuickLead extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... strings) {
            String jsonData = strings[0];
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JSONString;

            try {
                // The path ends with user_id then account_id from prefs; a missing key becomes 0,
                // so the path ends in /0/0.
                URL url = new URL("https://api.crm-host.example/quick_leads/add/" + prefs.getInt("user_id", 0) + "/" + prefs.getInt("account_id", 0));
                urlConnection = (HttpURLConnection) url.openConnection();
                // setDoOutput(true) allows a request body, so with POST the JSON travels in the
                // body rather than the URL.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestProperty("Accept","application/json");
                // The same user id also goes in a header, with api_token (an empty string if
                // unset) as the APIKey header.
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey",prefs.getString("api_token",""));

                // Closing the writer flushes the UTF-8 body before getInputStream waits for the
                // reply. An error status makes getInputStream throw an IOException, which is
                // caught and turns the result into null.
                Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(jsonData);
                writer.close();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder stringBuilder = new StringBuilder();

                if(inputStream == null){
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;

                // readLine drops line breaks, so each line gets "\n" back; a one-line body {}
                // becomes "{}\n".
                while((line = reader.readLine()) != null){
                    stringBuilder.append(line).append("\n");
                }

                if (stringBuilder.length() == 0) {
                    return null;
                }
                JSONString = stringBuilder.toString();
                Log.i("JSON Response", JSONString);

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs after every return path as well as the normal one: it disconnects and
                // closes the reader if it was opened, and a close failure is only logged.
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
            // Reached only when the body was read without error and was not empty.
            return JSONString;
        }

        /**
         * Runs on the UI thread, so it can show toasts and finish the activity. It expects
         * {"message":{"text":...,"type":...}}: text is shown for any type, and only type "success"
         * closes the form.
         */
        @Override
        protected void onPostExecute(String s) {
            // No response when the request failed
            if (s == null) {
                Toast.makeText(QuickLeadActivity.this.getApplicationContext(), "The quick lead could not be saved. Please try again later.", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(s);
                JSONObject messageJsonObject = jsonObject.getJSONObject("message");
                String message = messageJsonObject.getString("text");

                Toast.makeText(QuickLeadActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                // an error reply keeps the form open, so the user can correct and resend the lead
                if (messageJsonObject.getString("type").equals("success")) {
                    QuickLeadActivity.this.finish();
                }
            } catch (final JSONException e) {
                // A reply that is not JSON, or lacks message or text, ends here with no toast; a
                // missing type, read after the toast, only leaves the form open.
                e.printStackTrace();
            }
        }
    }


    /**
     * Walks the tree from the given view depth-first, clearing each background drawable's callback
     * so the drawable no longer refers back to its view. Children of a ViewGroup are processed
     * before the group is emptied. An AdapterView is neither descended into nor emptied, because
     * AdapterView does not support removeAllViews.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null){
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)){
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++){
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }

    }



}
