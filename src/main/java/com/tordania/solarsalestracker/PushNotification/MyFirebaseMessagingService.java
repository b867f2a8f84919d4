/*
 * Receives data-only push messages and copies each one into numbered slots in the "NOTIFICATION"
 * prefs. It then posts a single notification, or an inbox-style summary once more than one message
 * is pending. The counters "notification_id" and "messages_received" live in prefs, so they carry
 * over between service instances, and the cancel receiver resets them along with the slots.
 * onMessageReceived fills the fields and prefs, and sendNotification reads messagesReceived and
 * prefs from them.
 */
package com.tordania.solarsalestracker.PushNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tordania.solarsalestracker.LoginActivity;
import com.tordania.solarsalestracker.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Starts at 0 in a new instance; it is used without reading prefs only when the stored id is
     * 0.
     */
    int notificationID;
    /**
     * This field and the three below are assigned only when the message carries the key, so a
     * missing key leaves the previous message's value.
     */
    int messageID;
    String messageSender;
    String messageType;
    String messageCreated;
    SharedPreferences prefs;
    SharedPreferences.Editor e;
    int messagesReceived;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String messageBody = remoteMessage.getData().get("notification");
        String messageTitle = remoteMessage.getData().get("title");
        if (remoteMessage.getData().get("notification_id") != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric id.
            messageID = Integer.parseInt(remoteMessage.getData().get("notification_id"));
        }
        if (remoteMessage.getData().get("notification_type") != null) {
            messageType = remoteMessage.getData().get("notification_type");
        }
        if (remoteMessage.getData().get("sender") != null) {
            messageSender = remoteMessage.getData().get("sender");
        }
        if (remoteMessage.getData().get("created") != null) {
            messageCreated = remoteMessage.getData().get("created");
        }

        prefs = getApplicationContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        e = prefs.edit();

        // A stored 4 yields 5. A stored 0 adds one to the field, which gives 1 in a fresh
        // instance.
        if (prefs.getInt("notification_id", 0) == 0) {
            notificationID += 1;
            e.putInt("notification_id", notificationID);
            e.apply();
        } else {
            notificationID = prefs.getInt("notification_id", 0);
            notificationID += 1;
            e.putInt("notification_id", notificationID);
            e.apply();
        }

        // Counts on from the stored value; a stored 0 (a cleared store) starts again at 1.
        if (prefs.getInt("messages_received", 0) == 0) {
            messagesReceived = 1;
            e.putInt("messages_received", messagesReceived);
            e.apply();
        } else {
            messagesReceived = prefs.getInt("messages_received", 0);
            messagesReceived += 1;
            e.putInt("messages_received", messagesReceived);
            e.apply();
        }

        // apply updates the in-memory prefs at once, so these reads see the counter just written.
        if (prefs.getInt("messages_received", 0) >= 1) {
            // Fills each empty slot from 0 to count−1 with this message and keeps filled slots.
            // After two messages, slot 0 holds the first and slot 1 the second.
            for (int i=0;i < prefs.getInt("messages_received",0);i++) {
                if (prefs.getString("stacked_notification_created_"+i, null) == null) {
                    e.putString("stacked_notification_created_" + i, messageCreated);
                }
                if (prefs.getString("stacked_notification_sender_"+i, null) == null) {
                    e.putString("stacked_notification_sender_" + i, messageSender);
                }
                if (prefs.getString("stacked_notification_title_"+i, null) == null) {
                    e.putString("stacked_notification_title_" + i, messageTitle);
                }
                if (prefs.getString("stacked_notification_body_"+i, null) == null) {
                    e.putString("stacked_notification_body_" + i, messageBody);
                }
                if (prefs.getString("stacked_notification_type_"+i, null) == null) {
                    e.putString("stacked_notification_type_" + i, messageType);
                }
                if (prefs.getInt("stacked_notification_id_"+i, 0) == 0) {
                    e.putInt("stacked_notification_id_" + i, messageID);
                }
            }
            e.apply();
        }

        // With more than one pending and no summary id yet, the summary takes notification_id − 1,
        // the id the previous single notification was posted under, so the summary replaces it. A
        // notification_id of 7 gives 6, and later messages keep that id until it is reset.
        if (prefs.getInt("messages_received", 0) > 1) {
            if (prefs.getInt("stacked_notification_id", 0) == 0) {
                e.putInt("stacked_notification_id", (prefs.getInt("notification_id", 0) - 1));
                e.apply();
            }
        } else {
            e.putInt("stacked_notification_id", 0);
            e.apply();
        }

        sendNotification(messageBody, messageTitle, notificationID);
    }

    /**
     * The layout is chosen from the messagesReceived field set by onMessageReceived, not from the
     * parameter.
     */
    private void sendNotification(String messageBody, String messageTitle, int notificationID) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("Opened", "true");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT lets this PendingIntent be sent once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        if (messagesReceived > 1) {
            Notification.Builder mBuilder = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_stat_solarmtn_icon)
                    .setColor(getResources().getColor(R.color.orange))
                    .setContentTitle(messagesReceived +" New Notifications")
                    .setContentText("Solar Sales Tracker")
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDeleteIntent(getDeleteIntent())
                    .setContentIntent(pendingIntent);

            Notification.InboxStyle inboxStyle = new Notification.InboxStyle(mBuilder);
            if (messagesReceived > 1) {
                // Only the titles in slots 0 to 2 are listed. Five pending messages give three
                // lines and "+2 More".
                for (int i = 0; i < messagesReceived; i++) {
                    if (i < 3) {
                        inboxStyle.addLine(prefs.getString("stacked_notification_title_" + i, null));
                    }
                }
                inboxStyle.setBigContentTitle("Notifications");
                if (messagesReceived > 3) {
                    int summaryText = messagesReceived - 3;
                    inboxStyle.setSummaryText("+" + summaryText + " More");
                } else {
                    inboxStyle.setSummaryText("Solar Sales Tracker");
                }
            }

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the stored summary id replaces whatever notification already has that
            // id.
            nm.notify(prefs.getInt("stacked_notification_id", 0), inboxStyle.build());
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_solarmtn_icon)
                    .setColor(getResources().getColor(R.color.orange))
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDeleteIntent(getDeleteIntent())
                    .setContentIntent(pendingIntent);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Each single message is posted under the new notificationID, so one does not replace
            // another.
            notificationManager.notify(notificationID, notificationBuilder.build());
        }
    }

    /**
     * Get delete intent so we can keep track of
     * the notifications that are cleared out
     *
     * @return PendingIntent
     */
    protected PendingIntent getDeleteIntent() {
        // The broadcast reaches the cancel receiver with the action it checks. FLAG_CANCEL_CURRENT
        // drops any earlier PendingIntent with request code 0 before creating this one.
        Intent intent = new Intent(getApplicationContext(), BroadcastNotificationReceiver.class);
        intent.setAction("notification_cancelled");
        return PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
