/*
 * Runs the focus session that MainActivity and AlarmActivity drive through intent actions
 * (START, BREAK, CANCEL, GIVEUP, ACK) and keeps its state in Store. A main-thread tick every second
 * moves the focus phase to the alarm phase at its end, turns a missed 10 s alarm into an escape,
 * ends a break, and watches usage events for another app coming to the front. While a session
 * runs it holds a foreground notification, do-not-disturb (when allowed) and an exact alarm at
 * the end (when allowed).
 */
package com.jalrivia.focusbattle;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.HashMap;
import java.util.Map;

// 세션 타이머 서비스: 집중 → 알람(10초) → 완주/도망, 휴식
public class FocusService extends Service {
    private static final String ACTION_PREFIX = "com.jalrivia.focusbattle.";
    private static final int NOTI_ID = 1;
    private Store store;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ringtone ringtone;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            check();
            if (store.active()) handler.postDelayed(this, 1000);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        store = new Store(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        long now = System.currentTimeMillis();
        if (action.equals(ACTION_PREFIX + "START") || action.equals(ACTION_PREFIX + "BREAK")) {
            int min = intent.getIntExtra("min", 30);
            boolean focus = action.equals(ACTION_PREFIX + "START");
            store.setSession(focus ? "focus" : "break", min, now + min * 60_000L, store.selectedSubject());
            startForeground(NOTI_ID, notification(focus ? min + "분 집중 중" : min + "분 휴식 중", null));
            if (focus) beginFocus();
        } else if (action.equals(ACTION_PREFIX + "CANCEL")) {
            end();
        } else if (action.equals(ACTION_PREFIX + "GIVEUP")) {
            if (store.active()) escape("포기");
        } else if (action.equals(ACTION_PREFIX + "ACK")) {
            if (store.active() && "alarm".equals(store.sPhase())) {
                if (now <= store.sAckDeadline()) complete(); else escape("알람 10초 초과");
            }
        }
        handler.removeCallbacks(tick);
        if (store.active()) handler.post(tick);
        else stopSelf();
        return START_NOT_STICKY;
    }

    private void beginFocus() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Perms.dndPolicyGranted(this)) {
            getSharedPreferences("focusbattle", MODE_PRIVATE).edit()
                    .putInt("prevDnd", nm.getCurrentInterruptionFilter()).apply();
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        }
        if (Perms.exactAlarmGranted(this)) {
            getSystemService(AlarmManager.class).setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, store.sEndAt(), wakeIntent());
        }
    }

    private PendingIntent wakeIntent() {
        return PendingIntent.getForegroundService(this, 1, new Intent(this, FocusService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void check() {
        if (!store.active()) return;
        long now = System.currentTimeMillis();
        String phase = store.sPhase();
        if ("break".equals(phase)) {
            if (now >= store.sEndAt()) end();
        } else if ("focus".equals(phase)) {
            if (leftApp()) escape("이탈");
            else if (now >= store.sEndAt()) toAlarm();
        } else if ("alarm".equals(phase) && now > store.sAckDeadline()) {
            escape("알람 10초 초과");
        }
    }

    /** Another app or the home screen came to the front since the session began (screen off aside). */
    private boolean leftApp() {
        if (!Perms.usageStatsGranted(this)) return false;
        UsageStatsManager usm = getSystemService(UsageStatsManager.class);
        long start = store.sEndAt() - store.sMin() * 60_000L;
        UsageEvents events = usm.queryEvents(start, System.currentTimeMillis() + 1);
        UsageEvents.Event e = new UsageEvents.Event();
        boolean screenOff = false;
        while (events.hasNextEvent()) {
            events.getNextEvent(e);
            int type = e.getEventType();
            if (type == UsageEvents.Event.SCREEN_NON_INTERACTIVE) screenOff = true;
            else if (type == UsageEvents.Event.SCREEN_INTERACTIVE) screenOff = false;
            else if (type == UsageEvents.Event.ACTIVITY_RESUMED && !screenOff
                    && !getPackageName().equals(e.getPackageName())) return true;
        }
        return false;
    }

    private void toAlarm() {
        store.setAlarm(System.currentTimeMillis() + 10_000L);
        restoreDnd();
        Intent open = new Intent(this, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent full = PendingIntent.getActivity(this, 2, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        getSystemService(NotificationManager.class).notify(NOTI_ID, notification("끝! 10초 안에 알람을 꺼", full));
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        if (ringtone != null) ringtone.play();
        Vibrator vib = getSystemService(Vibrator.class);
        if (vib != null) vib.vibrate(VibrationEffect.createWaveform(new long[]{0, 600, 400}, 0));
        startActivity(open);
    }

    private void complete() {
        int min = store.sMin();
        String subject = store.sSubject();
        store.addSession(new Store.Session(true, min, store.sEndAt() - min * 60_000L, "", subject));
        store.addCompleted(min, subject);
        String sid = store.togetherSessionId();
        if (!sid.isEmpty()) {
            store.setTogether(sid, store.togetherRole(), "완주");
            bumpMember(sid, "studiedSec", min * 60L, new HashMap<>());
            PushRelay.notifyPartner(this, store, "완주!", store.nick() + "님이 " + min + "분 완주했어");
        }
        Cloud.pushStats(this, store);
        end();
    }

    /** An escape: a failed record, one more escape, no minutes. */
    private void escape(String why) {
        int min = store.sMin();
        store.addSession(new Store.Session(false, min, store.sEndAt() - min * 60_000L, why, store.sSubject()));
        store.setEscapes(store.escapes() + 1);
        String sid = store.togetherSessionId();
        if (!sid.isEmpty()) {
            store.setTogether(sid, store.togetherRole(), "자리 비움");
            Map<String, Object> f = new HashMap<>();
            f.put("awaySince", System.currentTimeMillis());
            bumpMember(sid, "escapes", 1, f);
        }
        Cloud.pushStats(this, store);
        end();
    }

    /** Adds delta to members.{me}.field of the room and writes it with the other fields (Cloud.pushStats writes the status). */
    private void bumpMember(String sid, String field, long delta, Map<String, Object> fields) {
        String uid = Cloud.uid();
        if (uid == null) return;
        Cloud.db().collection("sessions").document(sid).get().addOnSuccessListener(doc -> {
            Object v = doc.get("members." + uid + "." + field);
            fields.put(field, (v instanceof Number ? ((Number) v).longValue() : 0) + delta);
            Cloud.updateMemberFields(sid, uid, fields);
        });
    }

    /** Ends a session or break in any way: alarm, sound, do-not-disturb and notification go. */
    private void end() {
        if (ringtone != null) ringtone.stop();
        Vibrator vib = getSystemService(Vibrator.class);
        if (vib != null) vib.cancel();
        getSystemService(AlarmManager.class).cancel(wakeIntent());
        restoreDnd();
        store.clearSession();
        handler.removeCallbacks(tick);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void restoreDnd() {
        android.content.SharedPreferences sp = getSharedPreferences("focusbattle", MODE_PRIVATE);
        int prev = sp.getInt("prevDnd", 0);
        if (prev != 0 && Perms.dndPolicyGranted(this)) {
            getSystemService(NotificationManager.class).setInterruptionFilter(prev);
            sp.edit().remove("prevDnd").apply();
        }
    }

    private Notification notification(String text, PendingIntent fullScreen) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("focus", "집중 세션", NotificationManager.IMPORTANCE_HIGH));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, "focus")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("집중배틀").setContentText(text)
                .setContentIntent(open).setOngoing(true);
        if (fullScreen != null) b.setFullScreenIntent(fullScreen, true);
        return b.build();
    }
}
