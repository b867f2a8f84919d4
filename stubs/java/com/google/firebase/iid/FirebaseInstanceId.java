package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: getToken() gives this
 * install's push token, a random UUID made on first use and kept in the app's shared preferences
 * file "com.google.firebase.iid" (Firebase reaches the application the same way, without a
 * Context from the caller).
 */
public class FirebaseInstanceId {
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    /**
     * Never null here; Firebase's getToken gives null while no token is ready yet.
     */
    public String getToken() {
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
