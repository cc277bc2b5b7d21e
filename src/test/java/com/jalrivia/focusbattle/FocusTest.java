package com.jalrivia.focusbattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FocusTest {
    private MainActivity act;

    @Before public void setUp() {
        Host.reset();
    }

    private View screen() { return act.getWindow().getDecorView(); }

    @Test public void onboardingShowsFourRowsAndClosesWhenAllGranted() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        String s = Host.screen(screen());
        assertTrue(s, s.contains("알림  꺼짐") && s.contains("방해금지 제어  꺼짐")
                && s.contains("사용정보 접근  꺼짐") && s.contains("정확 알람  "));
        Host.grantAll();
        Host.pass(Duration.ofSeconds(1));
        assertTrue(Host.screen(screen()).contains("오늘 누적"));
        Host.find(screen(), "권한 한 번에 설정하기").performClick();
        Host.pass(Duration.ofSeconds(1));
        assertTrue(Host.screen(screen()).contains("방해금지 제어  켜짐"));
        Host.find(screen(), "나중에 하기 (건너뛰기)").performClick();
        assertTrue(Host.screen(screen()).contains("오늘 누적"));
    }

    @Test public void testSessionCompletesWithAckAndEscapesWithout() {
        Host.grantAll();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.find(screen(), "1분 테스트").performClick();
        Host.pass(Duration.ofSeconds(1));
        Store store = new Store(act);
        assertTrue(store.active());
        assertEquals("focus", store.sPhase());
        Host.pass(Duration.ofSeconds(61));
        assertEquals("alarm", store.sPhase());
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        Host.find(alarm.getWindow().getDecorView(), "알람 끄기").performClick();
        Host.pass(Duration.ofSeconds(1));
        assertFalse(store.active());
        assertEquals(1, store.totalMin());
        assertEquals(1, store.todayMin());
        assertEquals(1, store.streak());
        assertTrue(store.sessions().get(0).ok);

        Host.find(screen(), "1분 테스트").performClick();
        Host.pass(Duration.ofSeconds(75));
        assertFalse(store.active());
        assertEquals(1, store.escapes());
        assertEquals(1, store.totalMin());
    }

    @Test public void noPinWithin15SecondsCancels() {
        Host.grantAll();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.find(screen(), "30분").performClick();
        org.robolectric.Shadows.shadowOf(act.getSystemService(android.app.ActivityManager.class))
                .setLockTaskModeState(android.app.ActivityManager.LOCK_TASK_MODE_NONE);
        Host.pass(Duration.ofSeconds(10));
        assertTrue(new Store(act).active());
        Host.pass(Duration.ofSeconds(7));
        assertFalse(new Store(act).active());
        assertEquals(0, new Store(act).sessions().size());
    }

    @Test public void breakOfferedAfterCompletionAndEndedEarly() {
        Host.grantAll();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.find(screen(), "1분 테스트").performClick();
        Host.pass(Duration.ofSeconds(61));
        Host.find(Robolectric.buildActivity(AlarmActivity.class).setup().get().getWindow().getDecorView(), "알람 끄기").performClick();
        Host.pass(Duration.ofSeconds(1));
        Host.find(screen(), "5분 휴식").performClick();
        Host.pass(Duration.ofSeconds(2));
        assertEquals("break", new Store(act).sPhase());
        assertTrue(Host.screen(screen()).contains("휴식 중"));
        Host.find(screen(), "휴식 끝내기").performClick();
        Host.pass(Duration.ofSeconds(1));
        assertFalse(new Store(act).active());
        assertEquals(1, new Store(act).sessions().size());
    }

    private static android.app.usage.UsageEvents.Event event(String pkg, int type) {
        return org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setEventType(type).setTimeStamp(System.currentTimeMillis()).build();
    }

    @Test public void leavingTheAppEscapesButScreenOffDoesNot() {
        Host.grantAll();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.find(screen(), "타이머만").performClick();
        Host.find(screen(), "30분").performClick();
        Host.pass(Duration.ofSeconds(2));
        assertTrue(Host.screen(screen()).contains("29:5"));
        org.robolectric.shadows.ShadowUsageStatsManager usm =
                org.robolectric.Shadows.shadowOf(act.getSystemService(android.app.usage.UsageStatsManager.class));
        usm.addEvent(event("android", android.app.usage.UsageEvents.Event.SCREEN_NON_INTERACTIVE));
        usm.addEvent(event("com.android.systemui", android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED));
        usm.addEvent(event("android", android.app.usage.UsageEvents.Event.SCREEN_INTERACTIVE));
        Host.pass(Duration.ofSeconds(2));
        assertTrue(new Store(act).active());
        usm.addEvent(event("com.android.launcher", android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED));
        Host.pass(Duration.ofSeconds(2));
        assertFalse(new Store(act).active());
        assertEquals("이탈", new Store(act).sessions().get(0).why);
    }

    @Test public void doNotDisturbAndAnExactAlarmHoldForTheSessionOnly() {
        Host.grantAll();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.app.NotificationManager nm = act.getSystemService(android.app.NotificationManager.class);
        android.app.AlarmManager am = act.getSystemService(android.app.AlarmManager.class);
        Host.find(screen(), "1분 테스트").performClick();
        Host.pass(Duration.ofSeconds(1));
        assertEquals(android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
        assertEquals(new Store(act).sEndAt(), org.robolectric.Shadows.shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
        Host.pass(Duration.ofSeconds(75));
        assertFalse(new Store(act).active());
        assertEquals(android.app.NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertEquals(null, org.robolectric.Shadows.shadowOf(am).peekNextScheduledAlarm());
    }

    private static float field(SnowView v, String name) {
        return org.robolectric.util.ReflectionHelpers.getField(v, name);
    }

    @Test public void snowFillsWithTodaysMinutesOnTheHillAndDuringFocus() {
        Host.grantAll();
        Store store = new Store(Host.app());
        store.addCompleted(60, "수학");
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pass(Duration.ofSeconds(1));
        assertEquals(SnowView.computeFillRatio(60, store.goalMin()), field((SnowView) Host.first(screen(), v -> v instanceof SnowView), "displayedRatio"), 0.0001f);

        Host.find(screen(), "30분").performClick();
        Host.pass(Duration.ofMinutes(6));
        SnowView focus = (SnowView) Host.first(screen(), v -> v instanceof SnowView);
        assertEquals(SnowView.computeFillRatio(66, store.goalMin()), field(focus, "targetRatio"), 0.002f);
        float[] fy = ((float[]) org.robolectric.util.ReflectionHelpers.getField(focus, "fy")).clone();
        // The window manager shows the app's window, which Robolectric leaves to the host.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(screen().getViewRootImpl(), "dispatchAppVisibility",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
        Host.pass(Duration.ofSeconds(1));
        assertTrue(field(focus, "displayedRatio") > SnowView.computeFillRatio(60, store.goalMin()));
        assertFalse(java.util.Arrays.equals(fy, org.robolectric.util.ReflectionHelpers.getField(focus, "fy")));
    }
}
