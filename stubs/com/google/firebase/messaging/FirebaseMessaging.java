/* Stand-in for Firebase Cloud Messaging: one token names this device, and a message for it reaches the MESSAGING_EVENT service (see README). */
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;

public class FirebaseMessaging {
    static final String EXTRA_TOKEN = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    /** This device's token; the first call makes it and tells the service through onNewToken. */
    public synchronized Task<String> getToken() {
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
            Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra(EXTRA_TOKEN, token);
            new Handler(Looper.getMainLooper()).post(() -> startService(i));
        }
        return Tasks.forResult(token);
    }

    /** Delivers a message to the device that holds the token; false for an unknown token. */
    public static boolean deliver(String toToken, String title, String body, Map<String, String> data) {
        synchronized (INSTANCE) { if (toToken == null || !toToken.equals(INSTANCE.token)) return false; }
        Bundle b = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) b.putString(e.getKey(), e.getValue());
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", title).putExtra("body", body).putExtra("data", b);
        new Handler(Looper.getMainLooper()).post(() -> startService(i));
        return true;
    }

    private static void startService(Intent i) {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            app.startService(i.setPackage(app.getPackageName()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
