package com.tordania.solarsalestracker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows notifications stored locally in the "NOTIFICATION" prefs, plus action notifications
 * fetched from the server. When it is opened from a clicked notification, it dismisses and clears
 * the stored ones.
 */
public class NotificationViewerActivity extends Activity{
    private ArrayList<HashMap<String, String>> notification_list = new ArrayList<>();
    private JSONArray subjects = null;
    private JSONArray messages = null;
    private JSONArray links = null;
    private JSONArray created_dates = null;
    private ArrayList<String> stringArrayList = new ArrayList<>();
    private SharedPreferences appPrefs;
    private SharedPreferences.Editor editor;
    private String wasClicked;
    private ListView list;
    private SharedPreferences prefs;
    private  int messagesReceived;
    private int stackedNotificationID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Bundle extras = getIntent().getExtras();
        // Expects the launching intent to carry extras. "Opened" is compared later against the
        // exact string "true" to decide whether the stored notifications are cleared.
        wasClicked =  extras.getString("Opened");

        ListView mListView = (ListView) findViewById(R.id.custom_list);

        // Holds the user id, account id and API token. The prefs field below instead holds the
        // stacked notification slots.
        appPrefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);

        // get notifications from shared prefs

        prefs = getApplicationContext().getSharedPreferences("NOTIFICATION", MODE_PRIVATE);
        String custom_body;
        String custom_title;
        String custom_sender;
        String custom_sent;
        String notification_string;
        // Stored notifications live in numbered slots 0 to messages_received - 1. Each field is a
        // key with the slot index appended.
        for (int i = 0; i < prefs.getInt("messages_received", 0); i++) {
            // A slot that is empty or of type "action" adds a placeholder row, so the list can
            // show that line several times. With zero slots the list is simply empty.
            if ((prefs.getString("stacked_notification_type_" + i, null) != null)
                    && !Objects.equals(prefs.getString("stacked_notification_type_" + i, null), "action")) {
                custom_sender = "From: " + prefs.getString("stacked_notification_sender_" + i, null) + "\n";
                custom_title = "Subject: " + prefs.getString("stacked_notification_title_" + i, null) + "\n";
                custom_body = "Message: " + prefs.getString("stacked_notification_body_" + i, null) + "\n";
                custom_sent = "Sent: " + prefs.getString("stacked_notification_created_" + i, null) + "\n";
                // Fields that are missing in a slot come through as null and appear as the text
                // "null" in the row.
                notification_string = custom_sender + "\n" + custom_title + "\n" + custom_body + "\n" + custom_sent;
                stringArrayList.add(notification_string);
            } else {
                notification_string = "There are no messages to display";
                stringArrayList.add(notification_string);
            }

        }
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, stringArrayList));

        notification_list = new ArrayList<>();
        // Fetched after the local list is drawn. Action notifications go in a separate list,
        // filled when the response arrives.
        new get_notifications().execute("https://api.example-host.example/fcm_server/get_notifications/" + appPrefs.getInt("user_id", 0) + "/" + appPrefs.getInt("account_id", 0));
    }

    /**
     * Tells the server that one action notification is dismissed. Only the message text of the
     * reply is used, for logging.
     */
    private class dismiss_notifications extends AsyncTask<String, Void, String> {

        // execute http request in background
        @Override
        protected String doInBackground(String... url) {
            // Returned unchanged if the request or parsing fails, so "undefined" is what gets
            // printed in that case.
            String result = "undefined";
            JSONObject json;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {

                // create a new url object with our supplied string
                URL u = new URL(url[0]);

                // create a new connection and open it
                urlConnection = (HttpURLConnection) u.openConnection();

                // set the method
                urlConnection.setRequestMethod("GET");

                // pass the user id and api key so the api can authenticate the app
                urlConnection.setRequestProperty("UserID", String.valueOf(appPrefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", appPrefs.getString("api_token", ""));

                // create a new buffered input stream off our opened connection's
                // input stream
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                // now reat the response
                reader = new BufferedReader(new InputStreamReader(in));

                // create a new string builder
                StringBuilder response = new StringBuilder();

                // create an temp string to store reader line
                String line;

                // loop through the input appending each line to the string builder
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                // output results so we can see it in logcat
                System.out.println("Dismiss Notifications JSON: " + response.toString());

                // create a new jsonobject from the results
                json = new JSONObject(response.toString());

                // create a new json object from the message object in our json string
                JSONObject message = json.getJSONObject("message");

                // now extract the text string from the message object
                result = String.valueOf(message.getString("text"));

            } catch (IOException | JSONException e1) {
                e1.printStackTrace();
            } finally {
                // disconnect and close the reader so we cleanup our connection
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result){
            System.out.println(result);
        }
    }

    private class get_notifications extends AsyncTask<String, String, JSONObject> {

        // execute http request in background
        @Override
        protected JSONObject doInBackground(String... url) {
            JSONObject json = null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {

                // create a new url object with our supplied string
                URL u = new URL(url[0]);

                // create a new connection and open it
                urlConnection = (HttpURLConnection) u.openConnection();

                // set the method
                urlConnection.setRequestMethod("GET");

                // pass the user id and api key so the api can authenticate the app
                urlConnection.setRequestProperty("UserID", String.valueOf(appPrefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", appPrefs.getString("api_token", ""));

                // create a new buffered input stream off our opened connection's
                // input stream
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                // now reat the response
                reader = new BufferedReader(new InputStreamReader(in));

                // create a new string builder
                StringBuilder result = new StringBuilder();

                // create an temp string to store reader line
                String line;

                // loop through the input appending each line to the string builder
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                // output results so we can see it in logcat
                System.out.println("Get Notifications JSON: " + result.toString());

                // create a new jsonobject from the results
                JSONObject received_notifications = new JSONObject(result.toString());

                // get the action_notifications object
                json = received_notifications.getJSONObject("action_notifications");

            } catch (IOException | JSONException e1) {
                e1.printStackTrace();
            } finally {
                // disconnect and close the reader so we cleanup our connection
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // return the results
            return json;
        }

        // after the request has run, show the results and clear clicked notifications
        @Override
        protected void onPostExecute(JSONObject json) {
            // the request failed, nothing to show
            if (json == null) {
                return;
            }
            try {
                // grab datafrom json
                subjects = json.getJSONArray("subjects");
                messages = json.getJSONArray("messages");
                links = json.getJSONArray("links");
                created_dates = json.getJSONArray("created_dates");

                // setup our notification list and add the data from json
                for (int i = 0; i < created_dates.length(); i++) {
                    String subject = subjects.getString(i);
                    String message = messages.getString(i);
                    String link = links.getString(i);
                    String created_date = created_dates.getString(i);
                    HashMap<String, String> notifications = new HashMap<>();
                    notifications.put("subjects", "Type: " + subject + "\n");
                    notifications.put("messages", "Message: " + message + "\n");
                    notifications.put("links", "Link: " + link + "\n");
                    notifications.put("created_dates", "Sent: " + created_date + "\n");

                    // add this row to the notification list
                    notification_list.add(notifications);
                    // The adapter is rebuilt on every pass. The one set on the last pass holds all
                    // rows, since it uses the same notification_list.
                    list = (ListView) findViewById(R.id.action_list);

                    // Create a new SimpleAdapter to draw out list for us
                    ListAdapter adapter = new SimpleAdapter(
                            NotificationViewerActivity.this, notification_list, R.layout.list_notifications, new String[]{"subjects", "messages", "links", "created_dates"},
                            new int[]{R.id.action_subject, R.id.action_message, R.id.action_link, R.id.action_created});

                    // use our adapter to show the data
                    list.setAdapter(adapter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // if notification was clicked clear notification data and dismiss it in the db
            if (Objects.equals(wasClicked, "true")) {
                editor = prefs.edit();
                String action_type;
                int id;
                for (int i = 0; i < prefs.getInt("messages_received", 0); i++) {
                    if ((Objects.equals(prefs.getString("stacked_notification_type_" + i, null), "action")) &&
                            (prefs.getInt("stacked_notification_id_" + i, 0) != 0)) {
                        action_type = prefs.getString("stacked_notification_type_" + i, null);
                        id = prefs.getInt("stacked_notification_id_" + i, 0);
                        // Each dismissal is its own background request. Its result is only
                        // printed, and the local slot is cleared whether or not it succeeds.
                        new dismiss_notifications().execute("https://api.example-host.example/fcm_server/dismiss_notification/" + id + "/" + action_type);
                    }
                    // Slots are overwritten with null and 0 rather than removed, so the keys stay
                    // but read back as empty.
                    editor.putString("stacked_notification_title_" + i, null);
                    editor.putString("stacked_notification_body_" + i, null);
                    editor.putInt("stacked_notification_id_" + i, 0);
                    editor.putString("stacked_notification_type_" + i, null);
                    editor.putString("stacked_notification_sender_" + i, null);
                    editor.putString("stacked_notification_created_" + i, null);

                }
                // Resetting the count makes the next incoming notification start again at slot 0
                // and makes the loop in onCreate show nothing.
                messagesReceived = 0;
                stackedNotificationID = 0;
                editor.putInt("messages_received", messagesReceived);
                editor.putInt("stacked_notification_id", stackedNotificationID);
                // apply writes asynchronously, so the cleared values are visible through these
                // prefs right away, while the disk write may finish later.
                editor.apply();

            }
        }
    }
}
