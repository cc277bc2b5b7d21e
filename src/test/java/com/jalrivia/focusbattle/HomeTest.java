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
        Host.reset();
        Host.grantAll();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        store = new Store(act);
    }

    private View screen() { return act.getWindow().getDecorView(); }

    private void answer(String input, int button) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (input != null) ((EditText) Host.findEdit(d.getWindow().getDecorView())).setText(input);
        d.getButton(button).performClick();
        Host.pass(Duration.ofMillis(100));
    }

    @Test public void giveUpRecordsAnEscape() {
        store.setFocusTheme("timer");
        Host.find(screen(), "30분").performClick();
        Host.pass(Duration.ofSeconds(2));
        Host.find(screen(), "포기하고 도망가기").performClick();
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(store.active());
        assertEquals(1, store.escapes());
        assertEquals("포기", store.sessions().get(0).why);
    }

    @Test public void subjectsAddIgnoringBlankAndKeepTheLast() {
        Host.find(screen(), "+ 과목 추가").performClick();
        answer("  ", DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, store.subjects().size());
        Host.find(screen(), "+ 과목 추가").performClick();
        answer("과|학", DialogInterface.BUTTON_POSITIVE);
        assertEquals("과학", store.selectedSubject());
        assertEquals("과학", new Store(act).subjects().get(3));
        for (String s : new String[]{"국어", "수학", "영어"}) {
            Host.find(screen(), s).performLongClick();
            answer(null, DialogInterface.BUTTON_POSITIVE);
        }
        Host.find(screen(), "과학").performLongClick();
        assertEquals(1, store.subjects().size());
    }

    @Test public void goalAcceptsOneToADayOnly() {
        Host.find(screen(), "오늘 0분 / 목표 2시간  (눌러서 목표 변경)").performClick();
        answer("1441", DialogInterface.BUTTON_POSITIVE);
        assertEquals(120, store.goalMin());
        Host.find(screen(), "오늘 0분 / 목표 2시간  (눌러서 목표 변경)").performClick();
        answer("90", DialogInterface.BUTTON_POSITIVE);
        assertEquals(90, new Store(act).goalMin());
    }

    @Test public void blankNicknameSavesDefault() {
        EditText nick = (EditText) Host.findEdit(screen());
        nick.setText("민수");
        assertEquals("민수", store.nick());
        nick.setText(" ");
        assertEquals("하늘", store.nick());
    }
}
