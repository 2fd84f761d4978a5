// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging, needs
// a live Firebase app): the Service push messages are handed to. Nothing pushes on this host; a caller
// hands a RemoteMessage to onMessageReceived the way the push service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
