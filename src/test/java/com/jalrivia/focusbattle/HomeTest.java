/*
 * Drives the home screen of MainActivity under Robolectric. Each test finds views by their text,
 * answers the latest dialog and lets time pass through Host, then reads the result back through a
 * Store on the same activity. Where a test expects a value to have been saved rather than only
 * shown, it reads it through a fresh Store.
 */
package com.jalrivia.focusbattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private MainActivity act;
    private Store store;

    @Before public void setUp() {
        // reset must come before grantAll: reset sets usage access to MODE_IGNORED and grantAll
        // sets it back to MODE_ALLOWED, so every test begins with usage access on.
        Host.reset();
        Host.grantAll();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity is the Store's context, so this Store sees the same data that the screen
        // writes.
        store = new Store(act);
    }

    private View screen() { return act.getWindow().getDecorView(); }

    /**
     * Needs a dialog to be showing. When input is not null it fills the dialog's first EditText,
     * clicks the given button, then passes 100 ms so that work posted by the click runs before the
     * assertions.
     */
    private void answer(String input, int button) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (input != null) ((EditText) Host.findEdit(d.getWindow().getDecorView())).setText(input);
        d.getButton(button).performClick();
        Host.pass(Duration.ofMillis(100));
    }

    @Test public void giveUpRecordsAnEscape() {
        // The theme is set before the duration is tapped, so the session starts with the "timer"
        // theme.
        store.setFocusTheme("timer");
        Host.find(screen(), "30분").performClick();
        // Two seconds pass so the session is running before it is given up.
        Host.pass(Duration.ofSeconds(2));
        Host.find(screen(), "포기하고 도망가기").performClick();
        // In this confirm dialog the test expects the negative button to be the one that gives up.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(store.active());
        assertEquals(1, store.escapes());
        assertEquals("포기", store.sessions().get(0).why);
    }

    @Test public void subjectsAddIgnoringBlankAndKeepTheLast() {
        Host.find(screen(), "+ 과목 추가").performClick();
        // Whitespace-only input is expected to add nothing, so the count stays at the three
        // subjects that are removed below.
        answer("  ", DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, store.subjects().size());
        Host.find(screen(), "+ 과목 추가").performClick();
        // The '|' is expected to be dropped: "과|학" is stored as "과학", becomes the selected subject
        // and is saved as the fourth entry.
        answer("과|학", DialogInterface.BUTTON_POSITIVE);
        assertEquals("과학", store.selectedSubject());
        assertEquals("과학", new Store(act).subjects().get(3));
        for (String s : new String[]{"국어", "수학", "영어"}) {
            Host.find(screen(), s).performLongClick();
            answer(null, DialogInterface.BUTTON_POSITIVE);
        }
        // No dialog is answered here, so the count stays at 1 and the last subject cannot be
        // removed.
        Host.find(screen(), "과학").performLongClick();
        assertEquals(1, store.subjects().size());
    }

    @Test public void goalAcceptsOneToADayOnly() {
        Host.find(screen(), "오늘 0분 / 목표 2시간  (눌러서 목표 변경)").performClick();
        // 1441 is one more than the 1440 minutes in a day, so it is rejected and the default of 2
        // hours (120) stays.
        answer("1441", DialogInterface.BUTTON_POSITIVE);
        assertEquals(120, store.goalMin());
        Host.find(screen(), "오늘 0분 / 목표 2시간  (눌러서 목표 변경)").performClick();
        answer("90", DialogInterface.BUTTON_POSITIVE);
        assertEquals(90, new Store(act).goalMin());
    }

    @Test public void blankNicknameSavesDefault() {
        // The nickname field is the first EditText on the home screen.
        EditText nick = (EditText) Host.findEdit(screen());
        nick.setText("민수");
        // Each text change saves at once, with no confirm step.
        assertEquals("민수", store.nick());
        nick.setText(" ");
        // A blank nickname is expected to save the default name instead.
        assertEquals("하늘", store.nick());
    }

    @Test public void dashboardShowsTheDayTheExamAndTheUsageBanner() {
        long now = System.currentTimeMillis(), today = Store.dayStart(now);
        // Math.max keeps the start inside today even when the test runs less than an hour after
        // midnight, so the session counts toward today's totals.
        store.addSession(new Store.Session(true, 30, Math.max(today, now - 3_600_000), "", "수학"));
        store.addCompleted(30, "수학");
        store.addSession(new Store.Session(false, 60, Math.max(today, now - 1_800_000), "포기", "국어"));
        Host.usageAccess(android.app.AppOpsManager.MODE_IGNORED);
        Host.pass(Duration.ofSeconds(1));
        String s = Host.screen(screen());
        // Worked: one completed 30-minute math session gives a total of 30 minutes, and math is
        // 100% of it. One completion and one escape give 1 / 2 = 50%. The whole screen is the
        // failure message.
        assertTrue(s, s.contains("사용정보 접근 권한이 꺼져 있어") && s.contains("30분\n오늘 누적")
                && s.contains("수학 30분 (100%)") && s.contains("집중도 점수(완주율) 50% · 완주 1 / 도망 1")
                && s.contains("30분 ✔ 완주") && s.contains("60분 ✘ 포기"));

        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy년 M월 d일", java.util.Locale.KOREA);
        // The label is built from the stored exam date in the Korean format, and it expects 100
        // days left and a streak of 1.
        Host.find(screen(), "시험 D-100  ·  연속 1일  ·  " + f.format(new java.util.Date(store.examDate()))).performClick();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, 3);
        android.app.DatePickerDialog d = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog expects, so the values can be passed
        // straight through.
        d.updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(Duration.ofMillis(10));
        assertTrue(Host.screen(screen()).contains("시험 D-3  ·  연속 1일"));
        // The chosen date is expected to be saved as the start of that day.
        assertEquals(Store.dayStart(c.getTimeInMillis()), new Store(act).examDate());
    }

    @Test public void themeChoiceIsSavedAtOnce() {
        Host.find(screen(), "검은 화면").performClick();
        // Tapping the theme saves it at once, with no confirm step.
        assertEquals("black", new Store(act).focusTheme());
    }
}
