/* Stand-in for Firebase Cloud Messaging: one token names this device, and a message for it reaches the MESSAGING_EVENT service (see README). */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, whereas Firebase calls onNewToken and onMessageReceived on
        // a background thread.
        if (intent != null && intent.hasExtra(FirebaseMessaging.EXTRA_TOKEN)) {
            onNewToken(intent.getStringExtra(FirebaseMessaging.EXTRA_TOKEN));
        } else if (intent != null) {
            Map<String, String> data = new HashMap<>();
            Bundle b = intent.getBundleExtra("data");
            if (b != null) for (String k : b.keySet()) data.put(k, b.getString(k));
            onMessageReceived(new RemoteMessage(
                    new RemoteMessage.Notification(intent.getStringExtra("title"), intent.getStringExtra("body")), data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
