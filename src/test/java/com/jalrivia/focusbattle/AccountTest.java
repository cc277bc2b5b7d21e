package com.jalrivia.focusbattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private MainActivity act;

    @Before public void setUp() {
        Host.reset();
        Host.grantAll();
    }

    private View screen() { return act.getWindow().getDecorView(); }

    @Test public void signInKeepsTheLargerStatsAndSignOutReturnsTheCard() throws Exception {
        new Store(Host.app()).setTotalMin(40);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.signIn(act, "구글로 로그인", null, null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("12501"));
        assertFalse(Cloud.loggedIn());

        Host.signIn(act, "구글로 로그인", "mina@example.com", "미나");
        assertTrue(Host.screen(screen()).contains("미나님 로그인 중 · mina@example.com"));
        DocumentSnapshot doc = Host.doc("users", Cloud.uid());
        assertEquals(40L, (long) doc.getLong("totalMin"));
        assertEquals("미나", doc.getString("nick"));
        assertEquals(Cloud.weekKey(), doc.getString("weekKey"));
        assertEquals(new Store(act).nick(), "미나");
        String token = com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, act.getSharedPreferences("focusbattle", 0).getString("fcmToken", null));
        assertEquals(token, doc.getString("fcmToken"));

        Map<String, Object> other = new HashMap<>();
        other.put("totalMin", 300);
        other.put("escapes", 2);
        Cloud.updateDoc("users", Cloud.uid(), other);
        Host.find(screen(), "로그아웃").performClick();
        Host.pass(java.time.Duration.ofMillis(300));
        assertTrue(Host.screen(screen()).contains("구글로 로그인"));
        Host.signIn(act, "구글로 로그인", "mina@example.com", "미나");
        assertEquals(300, new Store(act).totalMin());
        assertEquals(2, new Store(act).escapes());
    }

    @Test public void rankingShowsThisWeeksTopTwentyWithMeMarked() throws Exception {
        for (int i = 0; i < 20; i++) {
            Map<String, Object> u = new HashMap<>();
            u.put("nick", i == 0 ? "지난주" : i == 1 ? "꼴찌" : "u" + i);
            u.put("weekMin", i == 0 ? 999 : i == 1 ? 10 : 30 + i);
            u.put("weekKey", i == 0 ? "2000-W01" : Cloud.weekKey());
            Cloud.updateDoc("users", "u" + i, u);
        }
        new Store(Host.app()).addCompleted(25, "국어");
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.screen(screen()).contains("로그인하면 실제 사용자 랭킹에 참여할 수 있어."));
        Host.signIn(act, "구글로 로그인", "mina@example.com", "미나");
        String s = Host.screen(screen());
        assertTrue(s, s.contains("1\nu19\n") && s.contains("19\n미나 (나)\n"));
        assertFalse(s, s.contains("지난주") || s.contains("꼴찌"));
    }
}
