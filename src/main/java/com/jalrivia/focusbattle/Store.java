/*
 * The app's saved state, in the SharedPreferences file "focusbattle": the running session that
 * FocusService owns (active, phase, minutes, end time, alarm deadline), the totals and per-day,
 * per-week and per-subject minutes, settings (nickname, goal, exam date, subjects, theme), the
 * session log and the study room this device is in. Each getter reads the preferences again, so
 * every Store over the same file sees the same values.
 */
package com.jalrivia.focusbattle;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// 로컬 저장소: 세션 상태 · 누적 · 설정 · 기록
public class Store {
    /** One finished session: ok = completed, otherwise why tells the escape. at = its start. */
    public static class Session {
        public final boolean ok;
        public final int min;
        public final long at;
        public final String why;
        public final String subject;

        public Session(boolean ok, int min, long at, String why, String subject) {
            this.ok = ok; this.min = min; this.at = at; this.why = why; this.subject = subject;
        }
    }

    private final SharedPreferences sp;

    public Store(Context ctx) {
        sp = ctx.getSharedPreferences("focusbattle", Context.MODE_PRIVATE);
    }

    // ===== 진행 중 세션 (FocusService가 씀) =====
    public boolean active() { return sp.getBoolean("sActive", false); }
    public String sPhase() { return sp.getString("sPhase", ""); }
    public int sMin() { return sp.getInt("sMin", 0); }
    public long sEndAt() { return sp.getLong("sEndAt", 0); }
    public long sAckDeadline() { return sp.getLong("sAckDeadline", 0); }
    public String sSubject() { return sp.getString("sSubject", selectedSubject()); }

    public void setSession(String phase, int min, long endAt, String subject) {
        sp.edit().putBoolean("sActive", true).putString("sPhase", phase).putInt("sMin", min)
                .putLong("sEndAt", endAt).putString("sSubject", subject).apply();
    }
    public void setAlarm(long ackDeadline) {
        sp.edit().putString("sPhase", "alarm").putLong("sAckDeadline", ackDeadline).apply();
    }
    public void clearSession() {
        sp.edit().putBoolean("sActive", false).putString("sPhase", "").putLong("sAckDeadline", 0).apply();
    }

    // ===== 누적 =====
    public int totalMin() { return sp.getInt("totalMin", 0); }
    public void setTotalMin(int v) { sp.edit().putInt("totalMin", v).apply(); }
    public int escapes() { return sp.getInt("escapes", 0); }
    public void setEscapes(int v) { sp.edit().putInt("escapes", v).apply(); }

    /** Minutes of the week that Cloud.weekKey() names; minutes of an earlier week count as 0. */
    public int weekMin() {
        return Cloud.weekKey().equals(sp.getString("weekKey", "")) ? sp.getInt("weekMin", 0) : 0;
    }

    public int dayMin(long dayStart) { return sp.getInt("day_" + dayKey(dayStart), 0); }
    public int todayMin() { return dayMin(System.currentTimeMillis()); }
    public int subjectTotalMin(String subject) { return sp.getInt("subj_" + subject, 0); }
    public long lastOkAt() { return sp.getLong("lastOkAt", 0); }

    /** Days in a row, up to today (or yesterday when today has none yet), with completed minutes. */
    public int streak() {
        long day = dayStart(System.currentTimeMillis());
        if (dayMin(day) == 0) day = dayStart(day - 43_200_000L);
        int n = 0;
        while (dayMin(day) > 0) { n++; day = dayStart(day - 43_200_000L); }
        return n;
    }

    /** A completed session: its minutes go to the total, today, this week and its subject. */
    public void addCompleted(int min, String subject) {
        String key = "day_" + dayKey(System.currentTimeMillis());
        sp.edit().putInt("totalMin", totalMin() + min)
                .putInt(key, sp.getInt(key, 0) + min)
                .putInt("weekMin", weekMin() + min).putString("weekKey", Cloud.weekKey())
                .putInt("subj_" + subject, subjectTotalMin(subject) + min)
                .putLong("lastOkAt", System.currentTimeMillis()).apply();
    }

    // ===== 기록 (한 줄에 하나: ok|min|at|why|subject) =====
    public List<Session> sessions() {
        List<Session> out = new ArrayList<>();
        for (String line : sp.getString("sessions", "").split("\n")) {
            String[] f = line.split("\\|", -1);
            if (f.length < 5) continue;
            out.add(new Session("1".equals(f[0]), Integer.parseInt(f[1]), Long.parseLong(f[2]), f[3], f[4]));
        }
        return out;
    }
    public void addSession(Session s) {
        String old = sp.getString("sessions", "");
        String line = (s.ok ? "1" : "0") + "|" + s.min + "|" + s.at + "|" + s.why + "|" + s.subject;
        sp.edit().putString("sessions", old.isEmpty() ? line : old + "\n" + line).apply();
    }

    // ===== 설정 =====
    public String nick() { return sp.getString("nick", "지훈"); }
    public void setNick(String v) { sp.edit().putString("nick", v).apply(); }
    public int goalMin() { return sp.getInt("goalMin", 120); }
    public void setGoalMin(int v) { sp.edit().putInt("goalMin", v).apply(); }
    /** Default: 100 days from today. */
    public long examDate() { return sp.getLong("examDate", dayStart(System.currentTimeMillis() + 100 * 86_400_000L)); }
    public void setExamDate(long v) { sp.edit().putLong("examDate", v).apply(); }
    public String focusTheme() { return sp.getString("focusTheme", "snow"); }
    public void setFocusTheme(String v) { sp.edit().putString("focusTheme", v).apply(); }

    /** A fresh list on every call, never empty. */
    public List<String> subjects() {
        String s = sp.getString("subjects", "");
        if (s.isEmpty()) return new ArrayList<>(Arrays.asList("국어", "수학", "영어"));
        return new ArrayList<>(Arrays.asList(s.split("\\|")));
    }
    public void setSubjects(List<String> list) {
        if (!list.isEmpty()) sp.edit().putString("subjects", String.join("|", list)).apply();
    }
    /** The chosen subject, or the first one when the chosen one was deleted. */
    public String selectedSubject() {
        List<String> list = subjects();
        String s = sp.getString("selectedSubject", null);
        return s != null && list.contains(s) ? s : list.get(0);
    }
    public void setSelectedSubject(String v) { sp.edit().putString("selectedSubject", v).apply(); }

    // ===== 공부방 =====
    public String togetherSessionId() { return sp.getString("togetherSid", ""); }
    public String togetherRole() { return sp.getString("togetherRole", "guest"); }
    public String lastTogetherStatus() { return sp.getString("togetherStatus", ""); }
    public void setTogether(String sid, String role, String status) {
        sp.edit().putString("togetherSid", sid).putString("togetherRole", role)
                .putString("togetherStatus", status).apply();
    }

    // ===== 형식 =====
    public static String fmtMin(int min) {
        if (min < 60) return min + "분";
        return (min / 60) + "시간" + (min % 60 > 0 ? " " + (min % 60) + "분" : "");
    }

    public static long dayStart(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String dayKey(long t) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(t));
    }
}
