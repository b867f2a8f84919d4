package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: a push message's data
 * payload. The host (a test) makes one with new RemoteMessage(data).
 */
public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /**
     * Null if made with null; Firebase's getData gives an empty map for a message without data.
     */
    public Map<String, String> getData() {
        return data;
    }
}
