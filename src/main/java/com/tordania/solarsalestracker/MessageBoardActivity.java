package com.tordania.solarsalestracker;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows three lists (notifications, the user's messages and manager messages), filled from two
 * server requests started when the screen opens.
 */
public class MessageBoardActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    ListView messageListView;
    ListView actionListView;
    ListView mgrMessageListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_board);

        // get shared prefs
        prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);

        // Both requests start before the list views are looked up below. Their results arrive in
        // onPostExecute on the main thread after onCreate has returned, so the fields are set by
        // then. An id of 0 is sent when none is stored.
        new get_notifications().execute("https://api.example-host.example/fcm_server/get_notifications/" +
                prefs.getInt("user_id", 0) + "/" + prefs.getInt("account_id", 0));

        new get_messages().execute("https://api.example-host.example/fcm_server/get_messages/" +
                prefs.getInt("user_id", 0) + "/" + prefs.getInt("account_id", 0));

        // set our action and message list views to the layout
        actionListView = (ListView) findViewById(R.id.messageBoardActionList);
        messageListView = (ListView) findViewById(R.id.messageBoardMessageList);
        mgrMessageListView = (ListView) findViewById(R.id.mgrMessageBoardMessageList);
    }

    @Override
    public void onBackPressed() {
        // Back just closes this screen, returning to whatever activity is below it in the stack.
        finish();
    }

    public void backToDash(View v) {
        finish();
    }

    /**
     * Loads the user's messages and manager messages with one GET and fills two lists from the one
     * response.
     */
    private class get_messages extends AsyncTask<String, String, JSONObject> {

        // execute http request in background
        @Override
        protected JSONObject doInBackground(String... url) {
            // Stays null if the connection, the read or the JSON parse fails, and that null is
            // what onPostExecute receives.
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
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                // The server authenticates from these headers. With no stored token an empty key
                // is sent, and with no stored user a UserID of 0.
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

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
                    // readLine drops the line breaks, so a multi-line body is joined into one
                    // string. JSON does not depend on that whitespace, so it still parses.
                    result.append(line);
                }

                // output results so we can see it in logcat
                System.out.println("Get Notifications JSON: " + result.toString());

                // create a new jsonobject from the results
                json = new JSONObject(result.toString());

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

        // after the request has run, show the results in the lists
        @Override
        protected void onPostExecute(JSONObject json){

            // Any exception here (missing key, bad date, null response) stops the rest of this
            // block. A failure in the manager section leaves the message list unfilled too.
            try {
                ArrayList<String> mgrMessageArrayList = new ArrayList<>();
                JSONArray mgmtMessagesArray = json.getJSONArray("manager_messages");
                String manager_message;
                if (mgmtMessagesArray.length() != 0) {
                    // Turns the server's "yyyy-MM-dd HH:mm:ss" timestamp into a long weekday,
                    // month, day and year line. The time of day is dropped.
                    SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat newDateFormat = new SimpleDateFormat("EEEE MMMM dd yyyy");
                    for (int i = 0; i < mgmtMessagesArray.length(); i++) {
                        JSONObject c = mgmtMessagesArray.getJSONObject(i);
                        // A timestamp that does not match the pattern throws ParseException, which
                        // the outer catch handles.
                        Date date = oldDateFormat.parse(c.getString("manager_created"));
                        manager_message = c.getString("manager_message");
                        manager_message += "\n" + newDateFormat.format(date);
                        mgrMessageArrayList.add(manager_message);
                    }
                    ArrayAdapter arrayAdapter = new ArrayAdapter<>(MessageBoardActivity.this, android.R.layout.simple_list_item_1, mgrMessageArrayList);
                    mgrMessageListView.setAdapter(arrayAdapter);
                } else {
                    // An empty array still gets one placeholder row, so the list never shows
                    // blank.
                    mgrMessageArrayList.add("No manager messages for now.");
                    ArrayAdapter arrayAdapter = new ArrayAdapter<>(MessageBoardActivity.this, android.R.layout.simple_list_item_1, mgrMessageArrayList);
                    mgrMessageListView.setAdapter(arrayAdapter);
                }

                // Read only after the manager messages succeed. Unlike manager messages, the
                // created value is shown as sent, without reformatting.
                JSONArray messagesArray = json.getJSONArray("messages"); // message array
                ArrayList<String> messageArrayList = new ArrayList<>(); // arraylist to hold messages
                String message; // each line item string
                String created;

                if (messagesArray.length() != 0) {
                    for (int i = 0; i < messagesArray.length(); i++) {
                        JSONObject c = messagesArray.getJSONObject(i);
                        message = c.getString("message");
                        created = c.getString("created");
                        message = "Message: " + message + "\nCreated: " + created; // add date sent to output
                        messageArrayList.add(message); // add message to array
                    }
                    ArrayAdapter arrayAdapter = new ArrayAdapter<>(MessageBoardActivity.this, android.R.layout.simple_list_item_1, messageArrayList); // configure adapter to show items in a list view
                    messageListView.setAdapter(arrayAdapter); // show list view
                } else {
                    messageArrayList.add("No messages for now.");
                    ArrayAdapter arrayAdapter = new ArrayAdapter<>(MessageBoardActivity.this, android.R.layout.simple_list_item_1, messageArrayList); // configure adapter to show items in a list view
                    messageListView.setAdapter(arrayAdapter); // show list view
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Loads the notification list with the same GET and headers used for messages.
     */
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
                urlConnection.setRequestProperty("UserID", String.valueOf(prefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", prefs.getString("api_token", ""));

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
                json = new JSONObject(result.toString());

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

        // after the request has run, show the results in the list
        @Override
        protected void onPostExecute(JSONObject json){
            // the request failed, nothing to show
            if (json == null) {
                // Leaves the list empty rather than showing the placeholder row when the request
                // failed.
                return;
            }

            try {
                JSONArray actions = json.getJSONArray("notifications"); // action array
                ArrayList<String> arrayList = new ArrayList<>(); // arraylist to hold messages
                String action; // each line item string
                String message;
                String link;
                String created;
                if (actions.length() != 0) {
                    for (int i = 0; i < actions.length(); i++) {
                        JSONObject a = actions.getJSONObject(i);
                        // Each array entry wraps its fields in an "Action" object. An entry
                        // without it throws, and no rows from this response are shown.
                        JSONObject c = a.getJSONObject("Action");
                        message = c.getString("message");
                        link = c.getString("link");
                        created = c.getString("created");
                        action = "Message: " + message + "\nLink: " + link + "\nCreated: " + created; // add date sent to output
                        arrayList.add(action); // add message to array
                    }
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MessageBoardActivity.this, android.R.layout.simple_list_item_1, arrayList);
                    actionListView.setAdapter(arrayAdapter);
                } else {
                    arrayList.add("No notifications for now.");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MessageBoardActivity.this, android.R.layout.simple_list_item_1, arrayList);
                    actionListView.setAdapter(arrayAdapter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
