/*
 * Lets the user write a note on a lead and post it to the lead-notes API. onCreate caches the
 * preferences, the text field and the lead id. submitNote wraps these in a LeadNote JSON object
 * and hands the text to a background task, which posts it with the user id and API token as
 * headers and returns the raw reply body. Back on the main thread, the reply's message text
 * decides what is logged, and the screen closes once a reply parses.
 */
package com.tordania.solarsalestracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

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

public class AddNoteActivity extends AppCompatActivity {


    private EditText noteEditText;
    private SharedPreferences prefs;
    /**
     * Taken from the "lead_id" intent extra. If the launcher passed none it is null, and
     * JSONObject.put then drops the key instead of storing a null.
     */
    private String leadID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);

        prefs =
                getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        noteEditText = (EditText) findViewById(R.id.addNoteEditText);
        leadID = getIntent().getStringExtra("lead_id");
    }

    public void backToContacts(View v){
        finish();
    }

    public void submitNote(View v){
        JSONObject leadNoteObject = new JSONObject();
        try {
            leadNoteObject.put("lead_id", leadID);
            leadNoteObject.put("notes", noteEditText.getText().toString());
            // Sent as a string, so user 42 becomes "42"; a missing id is sent as "0".
            leadNoteObject.put("user_id", String.valueOf(prefs.getInt("user_id", 0)));
            JSONObject sendData = new JSONObject();
            // The request body is {"LeadNote": {"lead_id": ..., "notes": ..., "user_id": ...}}.
            sendData.put("LeadNote", leadNoteObject);

            // The network call runs off the main thread, and the activity stays open until
            // onPostExecute handles the reply.
            new SendNote().execute(String.valueOf(sendData));
        } catch (JSONException e){
            e.printStackTrace();
        }


    }

    /**
     * Returns the reply body, or null for an empty body or any I/O failure. That includes an error
     * status, which makes getInputStream throw.
     */
    private class SendNote extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String JsonDATA = params[0];
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;
            try {
                URL url = new URL("https://api.lead-portal.example/lead_notes/add");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                // The credentials travel as headers, not in the JSON body; the token defaults to
                // an empty string if none is stored.
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

                Writer wr = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                wr.write(JsonDATA);
                // Closing the writer flushes the body before the response is requested.
                wr.close();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                if (inputStream == null) {
                    // Nothing to do.
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets its newline back, so a one-line reply "{...}" becomes
                    // "{...}\n", which the JSON parser still accepts.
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
                // Runs whether the request succeeded or threw: the connection is dropped first,
                // then the reader is closed.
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
        protected void onPostExecute(String result) {
            // A null result covers transport failures and empty bodies, and the screen stays open
            // with the typed note.
            if (result == null) {
                Log.d("AddContactActivitySST", "Contact note failed");
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                JSONObject messageJSON = json.getJSONObject("message");

                // Success is recognised only by this exact text. Any other text is logged as a
                // failure but still closes the screen. A reply without a message object throws,
                // and the screen stays open.
                if (messageJSON.getString("text").equals("The lead note has been saved.")) {
                    Log.d("AddContactActivitySST", "Contact note was successfully saved");
                } else {
                    Log.d("AddContactActivitySST", "Contact note failed");
                }
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
