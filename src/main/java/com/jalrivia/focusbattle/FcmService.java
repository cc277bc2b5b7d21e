/*
 * Receives FCM messages and shows each as a high-importance notification on the "invite" channel,
 * falling back to a default title and empty body. Tapping it opens MainActivity with the message's
 * "link" data value as the Intent data. Refreshed tokens are saved locally and passed on to Cloud
 * for the users document.
 */
package com.jalrivia.focusbattle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

// FCM 초대 알림 수신 → 알림 표시. 탭하면 메인 화면을 link 데이터와 함께 연다.
public class FcmService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        // 토큰 변경: 로컬 저장 + (로그인 상태면) users 문서에 반영
        getSharedPreferences("focusbattle", MODE_PRIVATE).edit().putString("fcmToken", token).apply();
        // fetchFcmToken asks FCM for the current token again and writes it to Firestore only when
        // signed in.
        Cloud.fetchFcmToken(this);
    }

    @Override public void onMessageReceived(RemoteMessage msg) {
        String title = "집중배틀", body = "";
        if (msg.getNotification() != null) {
            if (msg.getNotification().getTitle() != null) title = msg.getNotification().getTitle();
            if (msg.getNotification().getBody() != null) body = msg.getNotification().getBody();
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return; // 알림 못 띄우는 상황 — 앱이 죽지 않게 그냥 무시
        // Recreating an existing channel leaves it unchanged, so calling this on every message is
        // fine.
        nm.createNotificationChannel(
                new NotificationChannel("invite", "초대 알림", NotificationManager.IMPORTANCE_HIGH));
        Intent open = new Intent(this, MainActivity.class);
        String link = msg.getData().get("link");
        if (link != null) open.setData(Uri.parse(link));
        // If MainActivity is already on top, the intent goes to that instance instead of starting
        // a new one.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its
        // data with the latest link.
        PendingIntent pi = PendingIntent.getActivity(this, 7, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "invite")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(body)
                .setContentIntent(pi).setAutoCancel(true).build();
        // A fixed id means each new message replaces the previous notification rather than
        // stacking.
        nm.notify(7001, n);
    }
}
