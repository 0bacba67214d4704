// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no registry here serves.
// The push service is not rebuilt: Android starts this Service, and whoever plays the push service
// calls onNewToken and onMessageReceived on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
