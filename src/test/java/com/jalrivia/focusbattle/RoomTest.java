/*
 * Plays two users as two phones in one process sharing one database. Each phone is a fresh
 * MainActivity: its preferences are cleared and its user signs in through an account-picker
 * result. The tests create a room, take the invite link from the share chooser, and then check the
 * invites and sessions documents, the screen text, and the notification that pushes leave under id
 * 7001. FirebaseAuth is shared by both phones, so Host.as switches the signed-in user before the
 * other phone's screen is used again. Host.pass and Host.await run the services that were started,
 * including messaging events, so that pushes arrive.
 */
package com.jalrivia.focusbattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Two users are two phones over the one database; the phone in hand is resumed, the other paused. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    private static final String HOST = "host@example.com", GUEST = "guest@example.com";

    @Before public void setUp() {
        Host.reset();
        Host.grantAll();
    }

    private static View screen(MainActivity a) { return a.getWindow().getDecorView(); }

    /** A fresh phone opened with the link (or the launcher), its user signed in from the first sign-in button. */
    private static ActivityController<MainActivity> phone(String email, String name, String link) {
        // Signs out first so that the new phone does not carry over the previous user.
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        // Both phones share one app, so clearing the "focusbattle" preferences gives this phone no
        // state left by the other. commit writes synchronously before the activity is built.
        Host.app().getSharedPreferences("focusbattle", 0).edit().clear().commit();
        Intent i = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        // Lets the screen finish loading before the sign-in button is looked up.
        Host.pass(Duration.ofMillis(300));
        // The sign-in button has a different label when the phone is opened by a link.
        Host.signIn(c.get(), link == null ? "구글로 로그인" : "구글로 로그인하고 들어가기", email, name);
        return c;
    }

    /** Taps "같이 공부하자" and returns the invite link that the share sheet carries. */
    private static String createRoom(MainActivity a) {
        Host.find(screen(a), "같이 공부하자").performClick();
        Host.pass(Duration.ofMillis(300));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The invite text is inside the chooser's wrapped EXTRA_INTENT, not on the chooser itself.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Throws if the text does not contain the invite link, because indexOf then returns -1.
        return text.substring(text.indexOf("https://focusbattle.example/invite/"));
    }

    /**
     * The last path segment: ".../invite/abc" gives "abc".
     */
    private static String id(String link) { return link.substring(link.lastIndexOf('/') + 1); }

    /**
     * The dotted field path reads the nested map under members keyed by the uid.
     */
    private static Map<?, ?> member(DocumentSnapshot room, String uid) { return (Map<?, ?>) room.get("members." + uid); }

    /** The notification that a push left on this device, once it has come. */
    private static Notification pushed(String title) throws InterruptedException {
        NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
        // Polls up to 200 times at 25 ms each while idling the looper. The title check is needed
        // because an earlier push may still sit under the same id.
        Host.await(() -> shadowOf(nm).getNotification(7001) != null
                && title.equals(shadowOf(nm).getNotification(7001).extras.getString(Notification.EXTRA_TITLE)));
        Notification n = shadowOf(nm).getNotification(7001);
        assertEquals("invite", n.getChannelId());
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        return n;
    }

    @Test public void createRoomShareLinkLeaveAndComeBack() {
        MainActivity a = phone(HOST, "호스트", null).get();
        String link = createRoom(a);
        // The invite document is named by the link's id and points to the session.
        DocumentSnapshot inv = Host.doc("invites", id(link));
        String sid = inv.getString("sessionId");
        DocumentSnapshot room = Host.doc("sessions", sid);
        assertEquals(Cloud.uid(), room.getString("hostUid"));
        assertEquals("setup", room.getString("status"));
        // The room is expected to start with 30 minutes and the first subject.
        assertEquals(30L, (long) room.getLong("minutes"));
        assertEquals("국어", room.getString("subject"));
        assertEquals(Boolean.TRUE, member(room, Cloud.uid()).get("host"));
        assertTrue(Host.screen(screen(a)).contains("호스트 (나) · 방장"));

        Host.find(screen(a), "방 나가기 (기록은 남아)").performClick();
        Host.pass(Duration.ofMillis(300));
        Host.find(screen(a), "공부방으로 돌아가기").performClick();
        Host.pass(Duration.ofMillis(300));
        // Leaving and coming back is expected to restore the host's start button.
        assertTrue(Host.screen(screen(a)).contains("지금 시작하기 (방장)"));
    }

    @Test public void inviteLinkNotFoundExpiredSignInAndDecline() {
        // The custom scheme with an unknown id is expected to show the not-found text, with no
        // sign-in needed.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("focusbattle://invite/nothing"))).setup().get();
        Host.pass(Duration.ofMillis(300));
        assertTrue(Host.screen(screen(a)).contains("초대를 찾을 수 없어"));

        // An expired invite is written straight to the database, one second in the past.
        Map<String, Object> old = new HashMap<>();
        old.put("hostNick", "호스트");
        old.put("sessionId", "s1");
        old.put("expiresAt", System.currentTimeMillis() - 1000);
        Cloud.updateDoc("invites", "old", old);
        a = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://focusbattle.example/invite/old"))).setup().get();
        Host.pass(Duration.ofMillis(300));
        assertTrue(Host.screen(screen(a)).contains("만료된 초대야"));

        // The same invite is moved 60 seconds into the future, so it is valid for the guest.
        old.put("expiresAt", System.currentTimeMillis() + 60_000);
        Cloud.updateDoc("invites", "old", old);
        a = phone(GUEST, "게스트", "focusbattle://invite/old").get();
        assertTrue(Host.screen(screen(a)).contains("호스트님이 같이 공부하자고 초대했어요!"));
        Host.find(screen(a), "다음에 할게").performClick();
        Host.pass(Duration.ofMillis(300));
        // Declining returns to the home screen, which shows the daily total.
        assertTrue(Host.screen(screen(a)).contains("오늘 누적"));
    }

    @Test public void joinPushesTheHostWhoseLinkReopensTheRoomAsHost() throws Exception {
        ActivityController<MainActivity> hc = phone(HOST, "호스트", null);
        // Read before the guest signs in, because Cloud.uid follows whoever is signed in at the
        // time.
        String hostUid = Cloud.uid();
        String link = createRoom(hc.get());
        String sid = Host.doc("invites", id(link)).getString("sessionId");
        // Pausing the host's phone makes the guest's phone the one in hand.
        hc.pause();

        MainActivity g = phone(GUEST, "게스트", link).get();
        Host.find(screen(g), "공부방 들어가기").performClick();
        Host.pass(Duration.ofMillis(300));
        DocumentSnapshot room = Host.doc("sessions", sid);
        assertEquals("게스트", member(room, Cloud.uid()).get("nick"));
        assertEquals("호스트", member(room, hostUid).get("nick"));
        assertTrue(Host.screen(screen(g)).contains("준비 완료"));
        // Only the host is expected to see the start button.
        assertFalse(Host.screen(screen(g)).contains("지금 시작하기 (방장)"));

        // The join push to the host carries an intent that opens the session by its id.
        Intent open = shadowOf(pushed("공부방 입장").contentIntent).getSavedIntent();
        assertEquals("focusbattle://session/" + sid, open.getDataString());
        // Switches back to the host before the host's phone opens the session.
        Host.as(HOST);
        MainActivity h = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Host.pass(Duration.ofMillis(300));
        Host.find(screen(h), "지금 시작하기 (방장)").performClick();
        Host.pass(Duration.ofMillis(300));
        assertEquals("running", Host.doc("sessions", sid).getString("status"));
        pushed("같이 공부 시작!");
    }

    @Test public void roomSettingsReadyAutoStartTogether() throws Exception {
        // The guest signs in once first, then that phone is paused for the host's turn.
        ActivityController<MainActivity> gc = phone(GUEST, "게스트", null);
        gc.pause();
        ActivityController<MainActivity> hc = phone(HOST, "호스트", null);
        MainActivity h = hc.get();
        String link = createRoom(h);
        String sid = Host.doc("invites", id(link)).getString("sessionId");
        Host.find(screen(h), "60분").performClick();
        Host.find(screen(h), "수학").performClick();
        Host.pass(Duration.ofMillis(300));
        // The chosen duration is expected to be remembered in preferences as lastRoomMin.
        assertEquals(60, Host.app().getSharedPreferences("focusbattle", 0).getInt("lastRoomMin", 0));
        assertEquals("수학", Host.doc("sessions", sid).getString("subject"));
        Host.find(screen(h), "준비 완료").performClick();
        Host.pass(Duration.ofMillis(300));
        assertTrue(Host.screen(screen(h)).contains("준비 취소"));
        // With only the host ready, startAt stays 0 and nothing is scheduled.
        assertEquals(0L, (long) Host.doc("sessions", sid).getLong("startAt"));
        hc.pause();

        Host.as(GUEST);
        MainActivity g = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Host.pass(Duration.ofMillis(300));
        Host.find(screen(g), "공부방 들어가기").performClick();
        Host.pass(Duration.ofMillis(300));
        // The second ready is expected to start the room, with startAt set in the future as a
        // countdown.
        Host.find(screen(g), "준비 완료").performClick();
        Host.pass(Duration.ofMillis(300));
        DocumentSnapshot room = Host.doc("sessions", sid);
        assertEquals("running", room.getString("status"));
        assertTrue(room.getLong("startAt") > System.currentTimeMillis());
        // Six seconds get past startAt, so the guest's own session is running with the room's 60
        // minutes.
        Host.pass(Duration.ofSeconds(6));
        Store store = new Store(g);
        assertTrue(store.active());
        assertEquals(60, store.sMin());
        Host.pass(Duration.ofSeconds(2));
        assertTrue(Host.screen(screen(g)), Host.screen(screen(g)).contains("공부 중 1 · 자리 비움 0 · 완주 0"));
    }

    @Test public void escapeInARunningRoomThenRejoinFoldsTheAwayTime() {
        MainActivity h = phone(HOST, "호스트", null).get();
        String sid = Host.doc("invites", id(createRoom(h))).getString("sessionId");
        Host.find(screen(h), "지금 시작하기 (방장)").performClick();
        Host.pass(Duration.ofSeconds(6));
        Host.find(screen(h), "포기하고 도망가기").performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.pass(Duration.ofSeconds(1));
        Map<?, ?> me = member(Host.doc("sessions", sid), Cloud.uid());
        assertEquals("자리 비움", me.get("status"));
        assertEquals(1L, me.get("escapes"));

        // Two minutes pass while the host is away.
        Host.pass(Duration.ofMinutes(2));
        Host.find(screen(h), "공부방으로 돌아가기").performClick();
        Host.pass(Duration.ofMillis(300));
        // Worked: of the default 30 minutes, after about two minutes away plus a few seconds
        // studied, the label expects 28 minutes left.
        Host.find(screen(h), "돌아와서 이어서 공부하기 (남은 28분)").performClick();
        Host.pass(Duration.ofSeconds(1));
        me = member(Host.doc("sessions", sid), Cloud.uid());
        assertEquals("공부 중", me.get("status"));
        // On rejoin awaySince is cleared to 0, and the time away is added into awaySec, at least
        // the 120 seconds that passed.
        assertEquals(0L, me.get("awaySince"));
        assertTrue(String.valueOf(me.get("awaySec")), ((Long) me.get("awaySec")) >= 120);
        assertEquals(28, new Store(h).sMin());
    }

    @Test public void targetedInviteIsPushedAndShownOnTheInviteesHome() throws Exception {
        ActivityController<MainActivity> gc = phone(GUEST, "게스트", null);
        gc.pause();
        MainActivity h = phone(HOST, "호스트", null).get();
        createRoom(h);
        ((View) Host.find(screen(h), "게스트").getParent()).performClick();
        Host.find(screen(h), "1명에게 초대 보내기").performClick();
        Intent open = shadowOf(pushed("같이 공부하자 초대").contentIntent).getSavedIntent();
        assertTrue(open.getDataString().startsWith("focusbattle://invite/"));
        // The invite is expected to name the host's uid, read here as the id of the host's users
        // document.
        assertEquals(Host.doc("users", Cloud.uid()).getId(), Host.doc("invites", id(open.getDataString())).getString("hostUid"));

        Host.as(GUEST);
        // Resuming the guest's phone as the guest is expected to show the invite on its home
        // screen.
        gc.resume();
        Host.pass(Duration.ofMillis(300));
        Host.find(screen(gc.get()), "호스트님이 같이 공부하자고 초대했어 · 들어가기").performClick();
        Host.pass(Duration.ofMillis(300));
        assertTrue(Host.screen(screen(gc.get())).contains("공부방 들어가기"));
        // Opening the intent from the push leads to the same join screen.
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Host.pass(Duration.ofMillis(300));
        assertTrue(Host.screen(screen(tapped)).contains("공부방 들어가기"));
    }

    @Test public void completingARoomSessionTellsThePartner() throws Exception {
        ActivityController<MainActivity> hc = phone(HOST, "호스트", null);
        String link = createRoom(hc.get());
        String sid = Host.doc("invites", id(link)).getString("sessionId");
        hc.pause();
        MainActivity g = phone(GUEST, "게스트", link).get();
        Host.find(screen(g), "공부방 들어가기").performClick();
        Host.pass(Duration.ofMillis(300));
        // The guest leaves the room, and the test expects that person's record in it to be kept.
        Host.find(screen(g), "방 나가기 (기록은 남아)").performClick();
        Host.pass(Duration.ofMillis(300));
        Host.find(screen(g), "1분 테스트").performClick();
        // 61 seconds pass so that the 1-minute test session runs to the end.
        Host.pass(Duration.ofSeconds(61));
        // The alarm screen is built directly, and its dismiss button is tapped.
        Host.find(Robolectric.buildActivity(AlarmActivity.class).setup().get().getWindow().getDecorView(), "알람 끄기").performClick();
        Host.pass(Duration.ofSeconds(1));
        Map<?, ?> me = member(Host.doc("sessions", sid), Cloud.uid());
        assertEquals("완주", me.get("status"));
        // The solo session is still expected to count in the room left earlier: marked finished
        // with 60 seconds studied.
        assertEquals(60L, me.get("studiedSec"));
        // The host is expected to get a push whose tap opens that session.
        Notification n = pushed("완주!");
        assertEquals("focusbattle://session/" + sid, shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }
}
