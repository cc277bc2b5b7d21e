/*
 * Static helpers over Firebase for battle mode: Google sign-in exchanged for a Firebase Auth
 * session, two-way syncing of Store stats with the user's "users/{uid}" document, FCM token
 * storage, invite creation, and per-member updates inside "sessions" documents. Sign-in needs
 * startSignIn first, then handleSignInResult with the Intent returned under RC_SIGN_IN.
 * syncProfile merges cloud and local values before calling pushStats. Most writes are
 * fire-and-forget: they report no result, and when signed out they return quietly.
 */
package com.jalrivia.focusbattle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

// 배틀 모드: Firebase(Auth=구글, Firestore=데이터).
public class Cloud {
    public static final String HOST = "https://focus-battle.example";
    /**
     * Request code for the sign-in activity. The caller matches it in onActivityResult before
     * passing the data to handleSignInResult.
     */
    public static final int RC_SIGN_IN = 9001;

    /**
     * ok is true with a null err on success. Otherwise ok is false with a message.
     */
    public interface Cb { void done(boolean ok, String err); }

    public static FirebaseAuth auth() { return FirebaseAuth.getInstance(); }
    public static FirebaseFirestore db() { return FirebaseFirestore.getInstance(); }

    public static FirebaseUser user() { return auth().getCurrentUser(); }
    public static boolean loggedIn() { return user() != null; }
    public static String uid() { FirebaseUser u = user(); return u == null ? null : u.getUid(); }

    // ===== 로그인 =====
    private static GoogleSignInClient client(Activity a) {
        // Requesting an ID token with the web client id is what gives the account the token that
        // handleSignInResult turns into a Firebase credential.
        String webId = a.getString(R.string.default_web_client_id);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webId).requestEmail().build();
        return GoogleSignIn.getClient(a, gso);
    }

    public static void startSignIn(Activity a) {
        a.startActivityForResult(client(a).getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * A cancel or a Google failure arrives as ApiException and is reported with its status code. A
     * missing token is rejected. Otherwise cb fires later, when Firebase sign-in completes.
     */
    public static void handleSignInResult(Activity a, Intent data, Cb cb) {
        try {
            GoogleSignInAccount acct = GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(ApiException.class);
            if (acct == null || acct.getIdToken() == null) { cb.done(false, "구글 계정 정보를 못 받았어"); return; }
            AuthCredential cred = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
            auth().signInWithCredential(cred)
                    .addOnSuccessListener(r -> cb.done(true, null))
                    .addOnFailureListener(e -> cb.done(false, e.getMessage()));
        } catch (ApiException e) {
            cb.done(false, "로그인 취소/실패 (" + e.getStatusCode() + ")");
        }
    }

    public static void signOut(Activity a, Cb cb) {
        auth().signOut();
        // Firebase is signed out immediately. The Google client is also signed out so the next
        // startSignIn offers account choice. cb always reports success, whatever that task's
        // outcome.
        client(a).signOut().addOnCompleteListener(t -> cb.done(true, null));
    }

    // ===== 프로필/누적 동기화 =====
    public static void syncProfile(Context ctx, Store store, Cb cb) {
        FirebaseUser u = user();
        if (u == null) { if (cb != null) cb.done(false, "비로그인"); return; }
        DocumentReference ref = db().collection("users").document(u.getUid());
        ref.get().addOnSuccessListener(doc -> {
            if (doc.exists()) {
                // 클라우드와 로컬 큰 값 채택 (어디서 했든 누적 보존)
                long sTotal = num(doc.get("totalMin"));
                long sEsc = num(doc.get("escapes"));
                if (sTotal > store.totalMin()) store.setTotalMin((int) sTotal);
                if (sEsc > store.escapes()) store.setEscapes((int) sEsc);
                String sNick = doc.getString("nick");
                // 로컬 닉네임이 기본값이거나 비었을 때만 서버 닉네임으로 채움
                if (sNick != null && !sNick.isEmpty() && ("지훈".equals(store.nick()) || store.nick().isEmpty()))
                    store.setNick(sNick);
            } else if (u.getDisplayName() != null && !u.getDisplayName().isEmpty()
                    && ("지훈".equals(store.nick()) || store.nick().isEmpty())) {
                store.setNick(u.getDisplayName());
            }
            // Runs in both branches, so a first login creates the document from local stats.
            pushStats(ctx, store);
            if (cb != null) cb.done(true, null);
        }).addOnFailureListener(e -> { if (cb != null) cb.done(false, e.getMessage()); });
    }

    /**
     * A missing or non-numeric field counts as 0, so it can never win the max comparison.
     */
    private static long num(Object o) { return o instanceof Number ? ((Number) o).longValue() : 0L; }

    /**
     * A merge write updates only the listed fields and keeps other fields in the document.
     */
    public static void pushStats(Context ctx, Store store) {
        FirebaseUser u = user();
        if (u == null) return;
        Map<String, Object> m = new HashMap<>();
        m.put("nick", store.nick());
        m.put("totalMin", store.totalMin());
        m.put("weekMin", store.weekMin());
        // Stored beside weekMin so readers can tell which week the minutes belong to.
        m.put("weekKey", weekKey());
        m.put("escapes", store.escapes());
        m.put("streak", store.streak());
        m.put("updatedAt", System.currentTimeMillis());
        // FCM 토큰도 함께 (초대 알림 수신용). FcmService에서도 갱신.
        String token = ctx.getSharedPreferences("focusbattle", Context.MODE_PRIVATE).getString("fcmToken", null);
        if (token != null) m.put("fcmToken", token);
        db().collection("users").document(u.getUid()).set(m, SetOptions.merge());

        // 배틀 중이면 내 멤버 상태도 같이 갱신
        String sid = store.togetherSessionId();
        // Mirrors the local status into the session only while a battle id and a non-empty status
        // both exist.
        if (sid != null && !sid.isEmpty() && !store.lastTogetherStatus().isEmpty()) {
            updateMember(sid, u.getUid(), "status", store.lastTogetherStatus());
        }
    }

    // ===== FCM 토큰 =====
    public static void fetchFcmToken(Context ctx) {
        // The token is always saved locally, but only written to Firestore when signed in.
        // Otherwise pushStats carries it up after a later login.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            ctx.getSharedPreferences("focusbattle", Context.MODE_PRIVATE).edit().putString("fcmToken", token).apply();
            FirebaseUser u = user();
            if (u != null) {
                Map<String, Object> m = new HashMap<>();
                m.put("fcmToken", token);
                db().collection("users").document(u.getUid()).set(m, SetOptions.merge());
            }
        });
    }

    // ===== 초대 =====
    public static void createInvite(Store store, Consumer<String> cb) {
        FirebaseUser u = user();
        if (u == null) { cb.accept(null); return; }
        Map<String, Object> m = new HashMap<>();
        m.put("hostUid", u.getUid());
        m.put("hostNick", store.nick());
        m.put("status", "pending");
        m.put("createdAt", System.currentTimeMillis());
        m.put("expiresAt", System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
        db().collection("invites").add(m)
                .addOnSuccessListener(ref -> cb.accept(ref.getId()))
                .addOnFailureListener(e -> cb.accept(null));
    }

    /**
     * The caller must keep the returned registration and call remove() to stop updates.
     */
    public static ListenerRegistration listenInvite(String id, EventListener<DocumentSnapshot> l) {
        return db().collection("invites").document(id).addSnapshotListener(l);
    }
    public static ListenerRegistration listenSession(String id, EventListener<DocumentSnapshot> l) {
        return db().collection("sessions").document(id).addSnapshotListener(l);
    }
    /**
     * A merge set also creates the document if it does not exist.
     */
    public static void updateDoc(String col, String id, Map<String, Object> fields) {
        db().collection(col).document(id).set(fields, SetOptions.merge());
    }

    /**
     * The dotted path, e.g. "members.abc.status" for uid "abc", changes only that nested field and
     * leaves other members intact. update() fails if the session document is absent. updatedAt is
     * bumped with it.
     */
    public static void updateMember(String sessionId, String uid, String field, Object value) {
        Map<String, Object> m = new HashMap<>();
        m.put("members." + uid + "." + field, value);
        m.put("updatedAt", System.currentTimeMillis());
        db().collection("sessions").document(sessionId).update(m);
    }

    /**
     * Same path scheme, applying several fields in one write.
     */
    public static void updateMemberFields(String sessionId, String uid, Map<String, Object> fields) {
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<String, Object> e : fields.entrySet()) m.put("members." + uid + "." + e.getKey(), e.getValue());
        m.put("updatedAt", System.currentTimeMillis());
        db().collection("sessions").document(sessionId).update(m);
    }

    /**
     * Starting state for a member entry. The caller places it under "members.<uid>".
     */
    public static Map<String, Object> newMember(String nick, boolean host) {
        Map<String, Object> mem = new HashMap<>();
        mem.put("nick", nick);
        mem.put("host", host);
        mem.put("status", "대기");
        mem.put("ready", false);
        mem.put("studiedSec", 0);
        mem.put("awaySec", 0);
        mem.put("escapes", 0);
        mem.put("joinedAt", System.currentTimeMillis());
        return mem;
    }

    // ===== 주간 범위 =====
    public static String weekKey() {
        Calendar c = Calendar.getInstance();
        // Uses the week-based year with WEEK_OF_YEAR, so late-December days that belong to week 1
        // get the next year. Week 5 formats as "W05", and Locale.US keeps ASCII digits.
        return String.format(Locale.US, "%d-W%02d", c.getWeekYear(), c.get(Calendar.WEEK_OF_YEAR));
    }
}
