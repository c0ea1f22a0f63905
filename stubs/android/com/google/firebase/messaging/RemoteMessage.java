// Stand-in for the Firebase Cloud Messaging RemoteMessage: a push message's data map.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    // The message's title from its data, or null.
    public String l() {
        return data.get("title");
    }
}
