package com.jalrivia.focusbattle;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** The host's part under Robolectric: permissions, services started by intents, the clock, the screen. */
final class Host {
    private static ServiceController<FocusService> focus;

    private Host() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A fresh phone: today's date, signed out, usage access off (Robolectric's app ops allow everything). */
    static void reset() {
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        FirebaseAuth.getInstance().signOut();
        usageAccess(AppOpsManager.MODE_IGNORED);
        focus = null;
        try {
            java.lang.reflect.Field db = com.google.firebase.firestore.FirebaseFirestore.class.getDeclaredField("instance");
            db.setAccessible(true);
            db.set(null, null);
            if (relayServer == null) relayServer = relay.RelayServer.start(PushRelay.WORKER_URL);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static com.sun.net.httpserver.HttpServer relayServer;

    /** The account picker's answer: the account chosen, or cancelled when email is null. */
    static Intent account(String email, String name) {
        return email == null ? new Intent() : new Intent().putExtra("email", email).putExtra("displayName", name);
    }

    /** Taps a sign-in button and picks the account. */
    static void signIn(android.app.Activity a, String button, String email, String name) {
        find(a.getWindow().getDecorView(), button).performClick();
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(req, email == null ? android.app.Activity.RESULT_CANCELED : android.app.Activity.RESULT_OK,
                account(email, name));
        pass(Duration.ofMillis(300));
    }

    /** The phone of this account is the one in hand: its user is the signed-in one. */
    static void as(String email) throws Exception {
        FirebaseAuth.getInstance().signInWithCredential(com.google.firebase.auth.GoogleAuthProvider.getCredential(
                com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(account(email, null))
                        .getResult().getIdToken(), null));
    }

    /** A document as the database holds it now. */
    static com.google.firebase.firestore.DocumentSnapshot doc(String col, String id) {
        return Cloud.db().collection(col).document(id).get().getResult();
    }

    /** Waits for work on other threads (the push relay) while the main looper runs. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
        }
    }

    static void grantAll() {
        Application app = app();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        usageAccess(AppOpsManager.MODE_ALLOWED);
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** Turns usage access (the app op GET_USAGE_STATS) on or off, as the settings screen would. */
    static void usageAccess(int mode) {
        app().getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app().getPackageName(), mode);
    }

    /** Runs the services that the app started, as Android would. */
    static void runServices() {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (cls.equals(FocusService.class.getName())) {
                if (focus == null || shadowOf(focus.get()).isStoppedBySelf()) focus = Robolectric.buildService(FocusService.class).create();
                focus.withIntent(i).startCommand(0, 1);
            } else if ("com.google.firebase.MESSAGING_EVENT".equals(i.getAction())) {
                ServiceController<FcmService> c = Robolectric.buildService(FcmService.class, i).create();
                c.startCommand(0, 1);
            }
        }
    }

    /** Lets time pass on the main looper, running the started services as they come. */
    static void pass(Duration d) {
        long steps = Math.max(1, d.toMillis() / 250);
        for (long s = 0; s < steps; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250, d.toMillis())));
            runServices();
        }
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    /** Every text on screen, one a line. */
    static String screen(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The first shown view that passes the test, depth first. */
    static View first(View v, java.util.function.Predicate<View> test) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (test.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = first(((ViewGroup) v).getChildAt(i), test);
                if (f != null) return f;
            }
        return null;
    }

    static View findEdit(View v) {
        return first(v, x -> x instanceof android.widget.EditText);
    }

    static View find(View v, String text) {
        return first(v, x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text));
    }
}
