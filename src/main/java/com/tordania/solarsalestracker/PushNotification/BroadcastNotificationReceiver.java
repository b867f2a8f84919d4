/*
 * Handles two broadcasts. On boot it starts the messaging service. On the "notification_cancelled"
 * action, fired by the delete intent the messaging service attaches, it walks the
 * stacked-notification slots in the "NOTIFICATION" prefs and sends a background GET for each slot
 * typed "action" that has a non-zero id. It then clears every slot and resets both counters, so
 * the next push starts a new stack. The background task reads the user id and token from the
 * "prefs" file through a field that onReceive sets before any task is started.
 */
package com.tordania.solarsalestracker.PushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastNotificationReceiver extends BroadcastReceiver {

    /**
     * Assigned on each onReceive before any dismiss task is created; the task reads it later on a
     * background thread.
     */
    private SharedPreferences appPrefs;

    @Override
    public void onReceive(Context context, Intent intent) {

        // After the service starts, control falls through, but the action then differs from
        // "notification_cancelled", so no slot is touched.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            final Intent serviceIntent = new Intent(context, MyFirebaseMessagingService.class);
            context.startService(serviceIntent);
        }
        SharedPreferences prefs = context.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        appPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor e = prefs.edit();

        if (intent.getAction().equals("notification_cancelled")) {
            // The bound is re-read from prefs on each pass, but the edits below stay in editor e
            // until apply, so it is fixed for the whole loop; a stored count of 3 visits slots 0,
            // 1 and 2.
            for (int i=0;i<prefs.getInt("messages_received", 0);i++) {
                if (Objects.equals(prefs.getString("stacked_notification_type_"+i, null), "action")) {
                    // An id of 0 marks an empty slot, the same default written back below.
                    if (prefs.getInt("stacked_notification_id_"+i, 0) != 0) {
                        String stacked_notification_type = prefs.getString("stacked_notification_type_" + i, null);
                        int stacked_notification_id = prefs.getInt("stacked_notification_id_" + i, 0);
                        // One task per matching slot, with the slot's id and type placed in the
                        // request path.
                        new dismiss_notifications().execute("https://api.sales-notify.example/fcm_server/dismiss_notification/" + stacked_notification_id + "/" + stacked_notification_type);

                    }
                }
                // Every visited slot is cleared whatever its type, because the service fills only
                // null or 0 slots.
                e.putString("stacked_notification_title_"+i, null);
                e.putString("stacked_notification_body_"+i, null);
                e.putInt("stacked_notification_id_"+i, 0);
                e.putString("stacked_notification_type_"+i, null);
                e.putString("stacked_notification_sender_"+i, null);
                e.putString("stacked_notification_created_"+i, null);
            }
            e.putInt("messages_received", 0);
            // A 0 here makes the service choose a new summary id when the next stack begins.
            e.putInt("stacked_notification_id", 0);
            e.apply();
        }
    }

    /**
     * Each execute sends one GET to urls[0] and returns the "text" field of the response's
     * "message" object, or "undefined" if the request or the JSON parse throws.
     */
    private class dismiss_notifications extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String JSONoutput = "undefined";
            HttpURLConnection urlConnection = null;
            BufferedReader bufferedReader = null;
            try {
                URL url = new URL(urls[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // A missing user id is sent as 0 and a missing token as an empty string.
                urlConnection.setRequestProperty("UserID", String.valueOf(appPrefs.getInt("user_id", 0)));
                urlConnection.setRequestProperty("APIKey", appPrefs.getString("api_token", ""));
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                bufferedReader = new BufferedReader(new InputStreamReader(in));
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                // readLine strips line breaks, which the JSON parse below does not need.
                while ((inputStr = bufferedReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                System.out.println("Dismiss Notifications JSON: " + responseStrBuilder.toString());
                JSONObject jObject = new JSONObject(responseStrBuilder.toString());
                JSONoutput = jObject.getJSONObject("message").getString("text");
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // Closing can throw, so it has its own catch and the method still returns.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return JSONoutput;
        }

        @Override
        protected void onPostExecute(String string) {
            System.out.println(string);
        }
    }

}
