/* Stand-in for Firebase Cloud Messaging: one token names this device, and a message for it reaches the MESSAGING_EVENT service (see README). */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    public static class Notification {
        private final String title, body;
        Notification(String title, String body) { this.title = title; this.body = body; }
        public String getTitle() { return title; }
        public String getBody() { return body; }
    }

    private final Notification notification;
    private final Map<String, String> data;

    RemoteMessage(Notification notification, Map<String, String> data) { this.notification = notification; this.data = data; }

    public Notification getNotification() { return notification; }
    public Map<String, String> getData() { return data; }
}
