/*
 * Sends a push notification to another user through an HTTP relay. notifyPartner reads the stored
 * together-session document from Firestore, picks the other participant's uid from the saved role
 * and passes it to send. send fetches the signed-in user's Firebase ID token and POSTs a JSON
 * payload with that token as a bearer credential on a new thread. Every step is asynchronous, and
 * a failure at any point ends silently with nothing reported to the caller.
 */
package com.jalrivia.focusbattle;

import android.content.Context;

import com.google.firebase.auth.FirebaseUser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Focus 푸시 중계 클라이언트.
 * 세션 상대에게 보낼 알림을 중계 엔드포인트(WORKER_URL)에 Firebase ID 토큰과 함께 POST 한다.
 */
public class PushRelay {

    // 주소에 "example"이 들어 있으면 아직 미설정으로 보고 전송하지 않는다.
    public static final String WORKER_URL = System.getProperty("focusbattle.relayUrl", "https://push-relay.example/push");

    /**
     * toUid 사용자에게 푸시를 보낸다. ID 토큰을 받은 뒤 백그라운드 스레드에서 엔드포인트를 호출한다.
     */
    public static void send(final String toUid, final String title, final String body, final String link) {
        FirebaseUser me = Cloud.user();
        // notifyPartner can pass a null uid when the session document lacks that field, and that
        // also ends here.
        if (me == null || toUid == null) return;
        if (WORKER_URL.contains("example")) return; // 아직 미설정이면 호출 자체를 생략

        // Only a success listener is attached, so a token failure sends nothing. The network call
        // moves to its own thread because the listener runs on the main thread, where Android
        // forbids network I/O.
        me.getIdToken(false).addOnSuccessListener(result -> {
            final String idToken = result.getToken();
            new Thread(() -> {
                HttpURLConnection conn = null;
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("toUid", toUid);
                    payload.put("title", title);
                    payload.put("body", body);
                    if (link != null) payload.put("link", link);

                    conn = (HttpURLConnection) new URL(WORKER_URL).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer " + idToken);
                    conn.setDoOutput(true);
                    // The 8-second connect and read limits bound how long each sender thread can
                    // live.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Reading the response code makes the request actually complete. The status
                    // value is discarded.
                    conn.getResponseCode(); // 응답 소비만 (실패해도 조용히)
                } catch (Exception e) {
                    // 푸시 전달 실패는 무시한다
                } finally {
                    // A failed connect, write or read still closes the connection.
                    if (conn != null) conn.disconnect();
                }
            }).start();
        });
    }

    /** 현재 세션의 상대 기기로 푸시를 보낸다 (저장된 세션/역할로 상대 판정). */
    public static void notifyPartner(Context ctx, Store store, String title, String body) {
        String sid = store.togetherSessionId();
        if (sid == null || sid.isEmpty() || !Cloud.loggedIn()) return;
        Cloud.db().collection("sessions").document(sid).get().addOnSuccessListener(doc -> {
            if (!doc.exists()) return;
            // Any role other than "host", including null, is treated as guest, so the host's uid
            // is read.
            boolean iAmHost = "host".equals(store.togetherRole());
            String partnerUid = doc.getString(iAmHost ? "guestUid" : "hostUid");
            send(partnerUid, title, body, "focusbattle://session/" + sid);
        });
    }
}
