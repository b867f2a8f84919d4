package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService. Push delivery is
 * the host's part: the host (a test) creates the service (e.g. Robolectric.setupService) and
 * calls onMessageReceived with a RemoteMessage, as Firebase does when a data message arrives.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
