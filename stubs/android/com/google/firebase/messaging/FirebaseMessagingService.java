// Stand-in for the Firebase Cloud Messaging service: a plain Service whose message and new-token
// callbacks do nothing until a subclass overrides them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    // Called with a new registration token.
    public void onNewToken(String token) {
    }
}
