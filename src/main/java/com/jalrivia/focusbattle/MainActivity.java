/*
 * Runs the whole app from one activity that builds every screen in code: permission onboarding,
 * the home dashboard, the focus countdown, the break countdown, an invite page and a shared study
 * room. Each screen is swapped in by clearing and refilling root, or focusLayer for the focus
 * screen, and the screen shown is recorded in screenState. A 500 ms handler loop calls refresh().
 * It compares the session state kept by Store with screenState and rebuilds only when they differ;
 * otherwise it just updates the clock, the progress bar and the snow view. Session start, break,
 * cancel and give-up are sent as intent actions to FocusService. Shared rooms, invites and the
 * weekly ranking live in Firestore documents, and their snapshot callbacks rebuild the home or
 * room UI.
 */
package com.jalrivia.focusbattle;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 집중배틀 메인 액티비티.
 *
 *  ① 온보딩 : 알림·방해금지·사용정보·정확알람 권한을 한 화면에서 묻고 켠다.
 *  ② 홈     : 세션 시작 버튼 / 과목 선택 / 통계(주 막대·완주율) / 타임라인 / 규칙.
 *  ③ 집중화면: 테마(눈 내리기/타이머만/검은 화면)별 카운트다운과 포기 버튼.
 *  ④ 같이 공부: 초대 → 공부방 → 동시 시작.
 *
 * 화면 refresh()는 상태만 그린다(살아있는 뷰 객체의 값만 바꿈).
 * 화면 "구성"은 상태 전환/버튼 클릭 때만 한다.
 */
public class MainActivity extends Activity {

    /**
     * Request code sent with the POST_NOTIFICATIONS prompt; onRequestPermissionsResult does not
     * check it, so any permission result forces a redraw.
     */
    private static final int REQ_POST_NOTI = 10;

    /**
     * Persisted local state (session phase and end time, totals, subjects, goal, theme, room
     * membership); created first in onCreate because every builder and refresh() read it.
     */
    private Store store;
    /**
     * Column inside scrollView that every non-focus screen clears with removeAllViews and then
     * refills.
     */
    private LinearLayout root;
    /**
     * Hidden while the focus overlay is up and shown again by exitFocusLayer.
     */
    private ScrollView scrollView;
    /**
     * Full-screen overlay added last to the container so it covers both the scroll content and the
     * home hill; visible only on the focus screen.
     */
    private FrameLayout focusLayer;
    /**
     * Null whenever the current screen has no countdown (home, onboarding, black theme); refresh()
     * checks for null before writing to it.
     */
    private TextView focusClock;
    /**
     * Only the break screen creates this bar, so on every focus theme it stays null and refresh()
     * skips the progress update.
     */
    private ProgressBar focusBar;
    /**
     * Exists only while the snow theme is on screen; lifecycle callbacks and exitFocusLayer stop
     * its animation before it is dropped.
     */
    private SnowView focusSnowView;
    /**
     * Bottom-anchored view behind the transparent scroll view; exitFocusLayer makes it visible
     * only when returning to home.
     */
    private SnowView homeSnowHill;
    // 눈 화면: 집중 화면을 그릴 때의 오늘 누적과 목표
    private int focusBaseTodayMin = 0;
    /**
     * Snapshot of the daily goal taken when the snow focus screen is built, so the goal used for
     * snow progress stays fixed for that screen.
     */
    private int focusGoalMin = 120;
    // 공부방 실시간 현황 (한 줄)
    private TextView partnerStatusView;
    /**
     * Latest room summary from roomSummary(); an empty string means there is no room status to
     * show, and buildFocus skips the status line.
     */
    private String partnerStatusText = "";

    /**
     * Bound to the main looper so refresh() and every view change it makes run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean showingFocus = false;

    // 현재 그린 화면 (0홈 1집중 2휴식 3온보딩 4공부방 5초대) — refresh에서 전환 감지용
    private int screenState = 0;

    // 고정(스크린핀) 검증용 상태
    private long pinRequestedAt = 0; // startLockTask를 요청한 시각
    /**
     * Sticky flag: once set during a session it stays true until the session ends, so a pin that
     * is later lifted does not trigger the 15 s cancel.
     */
    private boolean sawLocked = false; // 이 세션에서 한 번이라도 관측됐나
    // 권한 상태 변화 감지용
    private String lastPermSig = "";
    /**
     * True only for the onboarding opened by onCreate; refresh() then returns to home by itself
     * once every permission is granted.
     */
    private boolean onboardingAutoClose = false;

    /**
     * Reschedules itself every 500 ms; onResume removes pending copies before posting, so only one
     * chain runs at a time, and onPause stops it.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Posted after refresh(), so a refresh that rebuilds a screen still gets its next
            // tick.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Replaced each time attachRanking runs; the previous registration is removed first so only
     * one ranking query stays live.
     */
    private ListenerRegistration rankListener;
    /**
     * One live listener per room; showTogether removes the old one before subscribing to a new
     * room, and leaving the room removes it.
     */
    private ListenerRegistration sessionListener;
    private ListenerRegistration inviteListener;

    // 함께 공부 세션 상태
    private String togetherSid = null;
    /**
     * Role for the current room; decides whether the room UI offers editing, manual start and
     * invite controls.
     */
    private boolean togetherHost = false;
    /**
     * Room length in minutes, overwritten from the room document's minutes field on each snapshot;
     * 30 until the first snapshot arrives.
     */
    private int togetherMinutes = 30;
    /**
     * Subject shown in the room UI; starts as the local selection and is then replaced by the room
     * document's subject.
     */
    private String togetherSubject = null;
    /**
     * Guards the synchronized start so refresh() starts the local session at most once per
     * showTogether call.
     */
    private boolean togetherStarted = false;
    /**
     * Shared start time in epoch ms read from the room document; 0 means no start is scheduled
     * yet.
     */
    private long togetherStartAt = 0;

    // 초대 수신(딥링크/초대화면)
    private String pendingInviteId = null; // 로그인 진행 중 들어온 초대

    // "같이 공부하자" 받은 초대(타겟 한정 초대 문서) 리스너
    private ListenerRegistration myInvitesListener;
    /**
     * Id of the first open, unexpired invite targeted at this user; when non-null, home shows a
     * button that opens it.
     */
    private String incomingInviteId = null;
    private String incomingInviteFrom = null;

    /**
     * Lays out three stacked layers, decides between onboarding and home, then handles any deep
     * link that launched the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any builder runs, because buildHome and buildOnboarding both read from
        // it.
        store = new Store(this);

        // Children are added bottom to top: snow hill first, then the scroll view, then the focus
        // layer, which covers both when visible.
        FrameLayout globalContainer = new FrameLayout(this);
        globalContainer.setBackgroundColor(Ui.BG);

        // 홈: 발 아래 눈 언덕
        homeSnowHill = new SnowView(this, SnowView.MODE_HOME_HILL);
        // Starts hidden; buildHome reveals it through exitFocusLayer(true).
        homeSnowHill.setVisibility(View.GONE);
        FrameLayout.LayoutParams hillLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 104));
        // Pins the 104 dp hill to the bottom edge, behind the scrolling content.
        hillLp.gravity = Gravity.BOTTOM;
        globalContainer.addView(homeSnowHill, hillLp);

        scrollView = new ScrollView(this);
        // Transparent so the hill drawn underneath shows through the scroll content.
        scrollView.setBackgroundColor(Color.TRANSPARENT); // 눈 언덕이 비쳐야 함
        scrollView.setFillViewport(true);
        root = Ui.column(this);
        int pad = Ui.dp(this, 24);
        root.setPadding(pad, Ui.dp(this, 20), pad, Ui.dp(this, 76));
        scrollView.addView(root);
        // The scroll view fills the container; setFillViewport lets short screens stretch to full
        // height.
        globalContainer.addView(scrollView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Uses the same background as the container, so the focus screen fully hides the home
        // content under it.
        focusLayer = new FrameLayout(this);
        focusLayer.setBackgroundColor(Ui.BG);
        focusLayer.setVisibility(View.GONE);
        globalContainer.addView(focusLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The container becomes the content view once all three layers are attached.
        setContentView(globalContainer);
        // Seeds the signature so the first refresh() does not mistake startup for a permission
        // change and rebuild the screen.
        lastPermSig = Perms.signature(this);
        Cloud.fetchFcmToken(this);
        // Profile sync and the invite listener need a uid, so they run here only for an existing
        // login; otherwise onActivityResult sets them up after sign-in.
        if (Cloud.loggedIn()) {
            // The sync callback rebuilds home only if home is still showing, so it does not
            // overwrite onboarding or an invite page.
            Cloud.syncProfile(this, store, (ok, msg) -> { if (screenState == 0) buildHome(); });
            listenMyInvites();
        }

        // 활성 세션이 없고 빠진 권한이 있으면 온보딩으로.
        if (!store.active() && !Perms.allGranted(this)) {
            // fromFlow = true, so onboarding closes itself and goes home once every permission is
            // granted.
            buildOnboarding(true);
        } else {
            buildHome();
        }
        // Runs after the first screen is built, so an invite or session link replaces whichever
        // screen was just drawn.
        handleDeepLink(getIntent());
    }

    /**
     * Stores the new intent so later getIntent calls see the latest link, then handles the link at
     * once while the activity is already running.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 구글 로그인 요청
        if (requestCode == Cloud.RC_SIGN_IN) {
            // On success the uid is now known, so the FCM token, invite listener and profile sync
            // run here; on failure the user is sent back to the pending invite if one exists so
            // they can try again.
            Cloud.handleSignInResult(this, data, (ok, msg) -> {
                if (ok) {
                    Toast.makeText(this, "로그인 완료", Toast.LENGTH_SHORT).show();
                    Cloud.fetchFcmToken(this);
                    listenMyInvites(); // 리스너는 uid 확정 후에만 붙인다
                    Cloud.syncProfile(this, store, (o2, m2) -> {
                        // 초대 링크로 들어와 로그인한 경우, 로그인 직후 초대 화면으로
                        if (pendingInviteId != null) showInvite(pendingInviteId);
                        else buildHome();
                    });
                } else {
                    Toast.makeText(this, msg == null ? "로그인 실패" : msg, Toast.LENGTH_LONG).show();
                    if (pendingInviteId != null) showInvite(pendingInviteId);
                    else buildHome();
                }
            });
        }
    }

    // 초대 링크: focusbattle://invite/ID 또는 https://host/invite/ID
    // 세션 링크: focusbattle://session/ID (공부방 재입장용)
    private void handleDeepLink(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        android.net.Uri uri = intent.getData();
        String path = uri.getPath();
        String inviteId = null;
        if ("focusbattle".equals(uri.getScheme()) && "invite".equals(uri.getHost())) {
            inviteId = (path != null && path.length() > 1) ? path.substring(1) : null;
        } else if (path != null && path.startsWith("/invite/")) {
            // Everything after "/invite/" is taken as the id, including any extra path segments.
            inviteId = path.substring("/invite/".length());
        }
        // An empty id is treated like no invite, so control falls through to the session-link
        // check.
        if (inviteId != null && !inviteId.isEmpty()) {
            // Kept so that a sign-in started from the invite page comes back to this invite in
            // onActivityResult.
            pendingInviteId = inviteId;
            showInvite(inviteId);
            return;
        }
        // focusbattle://session/SID — 세션 문서를 확인하고 공부방으로 돌아간다
        if ("focusbattle".equals(uri.getScheme()) && "session".equals(uri.getHost())
                && path != null && path.length() > 1) {
            // Strips the leading "/" of the path to get the session document id.
            String sid = path.substring(1);
            Cloud.db().collection("sessions").document(sid).get()
                    .addOnSuccessListener(doc -> {
                        if (!doc.exists()) return;
                        // The host role is worked out from the document's hostUid, not taken from
                        // the link, so a guest who opens a session link re-enters as a guest.
                        boolean host = Cloud.uid() != null
                                && Cloud.uid().equals(doc.getString("hostUid"));
                        showTogether(sid, host);
                    });
        }
    }

    /**
     * Clearing the stored signature makes the next comparison in refresh() unequal, so permChanged
     * is true and onboarding or home redraws the permission rows.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any non-empty signature differs from "", so this forces exactly one redraw.
        lastPermSig = ""; // 권한 변화 감지를 강제해서 화면을 다시 그리게
        refresh();
    }

    /**
     * Restarts the refresh loop and brings the snow visuals up to date at once after the activity
     * was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps a second loop from being added when onResume runs without a
        // matching onPause having cleared it.
        handler.removeCallbacks(loop);
        handler.post(loop);
        // The snow animation restarts only on the focus screen during the focus phase; on home the
        // hill jumps straight to today's total instead of animating.
        if (screenState == 1 && focusSnowView != null && store.active() && "focus".equals(store.sPhase())) {
            focusSnowView.startAnimation();
        } else if (screenState == 0 && homeSnowHill != null) {
            homeSnowHill.setProgressMinutesImmediate(store.todayMin(), store.goalMin());
        }
    }

    /**
     * Stops the refresh loop, so time-based checks such as the 15 s pin timeout and the room
     * auto-start are evaluated only while the activity is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Without this the loop would keep posting while the activity is not visible.
        handler.removeCallbacks(loop);
        if (focusSnowView != null) focusSnowView.stopAnimation();
    }

    /**
     * Stops the snow animation again for the case where the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (focusSnowView != null) focusSnowView.stopAnimation();
    }

    /**
     * Removes the ranking, invite and room listeners, which would otherwise keep this activity
     * alive and keep firing after it is gone.
     */
    @Override
    protected void onDestroy() {
        if (rankListener != null) rankListener.remove();
        if (myInvitesListener != null) myInvitesListener.remove();
        if (sessionListener != null) sessionListener.remove();
        super.onDestroy();
    }

    /**
     * Tears down the focus overlay and shows the scroll content again; showHomeHill decides
     * whether the hill is visible.
     */
    private void exitFocusLayer(boolean showHomeHill) {
        if (focusSnowView != null) {
            focusSnowView.stopAnimation();
            focusSnowView = null;
        }
        // Nulling focusSnowView above keeps refresh() and onResume from driving a view that is no
        // longer attached.
        focusLayer.removeAllViews();
        focusLayer.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        if (homeSnowHill != null) {
            homeSnowHill.setVisibility(showHomeHill ? View.VISIBLE : View.GONE);
            if (showHomeHill) homeSnowHill.setProgressMinutesImmediate(store.todayMin(), store.goalMin());
        }
    }

    /**
     * Reports true for any lock task mode other than NONE, so both screen pinning and full
     * lock-task mode count as locked.
     */
    private boolean isLocked() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // A missing ActivityManager is reported as not locked.
        return am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /** 화면 요소의 "상태"만 갱신. 버튼은 새로 만들지 않는다. */
    private void refresh() {
        // Order matters: pin tracking and lock release first, then the alarm redirect, then the
        // permission signature, then the screens that must not be replaced automatically, then the
        // screen switch, and only then the clock and snow updates on the current views.
        boolean active = store.active();

        // 고정 검증: 고정(lock task) 상태가 이 세션에 한 번이라도 관측되면 기록.
        // 즉시 판정하지 않고 요청 후 15초까지 기다린다.
        boolean lockedNow = isLocked();
        // Sampled on every tick; one sighting within the session is enough to pass the pin check.
        if (lockedNow) sawLocked = true;

        // With no session, a leftover pin is released and the pin tracking is reset, so the next
        // startSession starts from a clean state.
        if (!active) {
            // 세션이 없는데 고정이 남아있으면 여기서 해제한다.
            if (isLocked()) {
                // stopLockTask can throw when the task was not pinned by this activity; the
                // failure is ignored.
                try { stopLockTask(); } catch (Exception ignored) {}
            }
            sawLocked = false;
            pinRequestedAt = 0;
        } else if ("focus".equals(store.sPhase())
                && !sawLocked
                && pinRequestedAt > 0
                && System.currentTimeMillis() - pinRequestedAt > 15000) {
            // 15초 안에 고정이 관측되지 않음 = 고정 거부 → 세션을 취소한다.
            pinRequestedAt = 0;
            // Example: startSession sets pinRequestedAt = T; if a tick at T + 15.5 s finds
            // sawLocked still false in the focus phase, the session is cancelled. pinRequestedAt
            // was set to 0 just before, so the cancel is sent only once.
            Intent svc = new Intent(this, FocusService.class)
                    .setAction("com.jalrivia.focusbattle.CANCEL");
            startService(svc);
            Toast.makeText(this, "화면 고정을 거부해서 세션을 시작하지 않았어", Toast.LENGTH_LONG).show();
            return;
        }

        // ALARM 페이즈면 알람 화면으로
        if (active && "alarm".equals(store.sPhase())) {
            // The snow animation is stopped before the alarm screen opens; once AlarmActivity
            // covers this one, onPause stops the loop, so the activity is not restarted on every
            // tick.
            if (focusSnowView != null) focusSnowView.stopAnimation();
            startActivity(new Intent(this, AlarmActivity.class));
            return;
        }

        // The signature changes whenever any permission changes; permChanged is true on the first
        // tick after the change and false afterwards.
        String sig = Perms.signature(this);
        boolean permChanged = !sig.equals(lastPermSig);
        lastPermSig = sig;

        // 온보딩 중: 권한이 바뀌면(설정에서 켜고 돌아옴) 새로고침.
        // 선택적 온보딩(onboardingAutoClose=false)은 사용자가 직접 연 것이므로
        // "전부 켜짐"이어도 자동으로 닫지 않는다.
        if (screenState == 3 && !active) {
            // Only the onboarding opened by onCreate closes itself; the optional one stays until
            // the user taps a button.
            if (onboardingAutoClose && Perms.allGranted(this)) {
                Toast.makeText(this, "권한 전부 동의 완료!", Toast.LENGTH_SHORT).show();
                buildHome();
            } else if (permChanged) {
                buildOnboarding(onboardingAutoClose);
            }
            return;
        }

        // 초대 화면/함께 공부 준비 화면은 세션이 없는 동안 자동 전환하지 않음
        if ((screenState == 4 || screenState == 5) && !active) {
            // 함께 공부: 정각에 동시 시작 — 시간 되면 자동 시작
            if (screenState == 4 && togetherStartAt > 0 && !togetherStarted
                    && System.currentTimeMillis() >= togetherStartAt) {
                // Set before starting so later ticks past togetherStartAt do not start the session
                // again.
                togetherStarted = true;
                store.setTogether(togetherSid, togetherHost ? "host" : "guest", "공부 중");
                Cloud.pushStats(this, store);
                startSession(togetherMinutes);
            }
            return;
        }

        // Desired screen: no session means home (0), the break phase means the break screen (2),
        // and any other active phase means the focus screen (1). The alarm phase never gets here
        // because it returned earlier.
        int want = !active ? 0 : ("break".equals(store.sPhase()) ? 2 : 1);
        // Rebuilds happen only on a state change. Active sessions also pull the app off
        // onboarding, room or invite screens, because those states never equal 1 or 2.
        if (want != screenState) {
            if (want == 1) buildFocus();
            else if (want == 2) buildBreak();
            else buildHome();
            return;
        }

        // 홈은 권한(설정창 갔다 옴)이 바뀌면 권한 표시를 다시 그려야 한다
        if (want == 0 && permChanged) {
            // Home is rebuilt so its banner and permission rows match the new permissions.
            buildHome();
            return;
        }

        // 집중 타이머 갱신
        if (active && focusClock != null) {
            // The remaining time is clamped at 0, so a session past its end shows 00:00 instead of
            // negative numbers.
            long leftMs = Math.max(0, store.sEndAt() - System.currentTimeMillis());
            // Rounds up to whole seconds. Example: 61,500 ms left gives (61,500 + 999) / 1000 = 62
            // s, shown as "01:02"; 400 ms left still shows 00:01.
            long leftSec = (leftMs + 999) / 1000;
            focusClock.setText(String.format(Locale.US, "%02d:%02d", leftSec / 60, leftSec % 60));
            // sMin minutes in ms; for a 30-minute session this is 1,800,000.
            long totalMs = store.sMin() * 60_000L;
            // Example: 450,000 ms left of 1,800,000 gives (1 − 0.25) × 100 = 75 %. A zero total
            // counts as complete (100), and the result is clamped to 0–100 below.
            int pct = totalMs > 0 ? (int) ((1.0 - (double) leftMs / totalMs) * 100) : 100;
            if (focusBar != null) focusBar.setProgress(Math.max(0, Math.min(100, pct)));
        }

        // 눈: 오늘 공부시간 실시간 반영
        if (active && "focus".equals(store.sPhase()) && focusSnowView != null) {
            // Uses the same elapsed-time math as the countdown, so the snow height follows the
            // timer.
            long totalMs = store.sMin() * 60_000L;
            long leftMs = Math.max(0, store.sEndAt() - System.currentTimeMillis());
            long elapsedMs = Math.max(0, totalMs - leftMs);
            // Example: 40 minutes already studied today plus 10 minutes elapsed gives 50 effective
            // minutes, measured against focusGoalMin.
            float effectiveMin = focusBaseTodayMin + (elapsedMs / 60_000f);
            focusSnowView.setProgressMinutes(effectiveMin, focusGoalMin);
        }
    }

    // ================= 권한 온보딩 =================

    private void requestNotificationPerm() {
        // The runtime prompt exists only on API 33 and later and only while the permission is
        // missing; in every other case the app's notification settings page opens instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !Perms.notificationsGranted(this)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTI);
        } else {
            startActivity(Perms.appNotificationSettingsIntent(this));
        }
    }

    // 앱별 사용정보 설정을 먼저 열고, 안 되면 전체 목록으로
    private void openUsageSettings() {
        // Any exception from the app-specific usage page falls back to the full list of apps with
        // usage access.
        try { startActivity(Perms.usageSettingsIntentForApp(this)); }
        catch (Exception e) { startActivity(Perms.usageSettingsIntent()); }
    }

    /**
     * Rebuilds the four permission rows from the current grant state; refresh() calls this again
     * whenever the permission signature changes while onboarding is shown.
     */
    private void buildOnboarding(boolean fromFlow) {
        showingFocus = false;
        screenState = 3;
        // fromFlow(첫 실행 자동 온보딩): 전부 켜지면 자동으로 홈.
        // !fromFlow(홈에서 직접 연 선택 온보딩): 사용자가 원할 때까지 계속 둔다.
        onboardingAutoClose = fromFlow;
        focusClock = null;
        focusBar = null;
        // false keeps the home hill hidden on this screen.
        exitFocusLayer(false);
        root.removeAllViews();

        root.addView(Ui.text(this, "집중배틀", 28, Ui.TEXT, true), Ui.matchWrap());
        TextView sub = Ui.text(this,
                "제대로 잠그고 감지하려면 권한 4개가 필요해.\n각 항목의 버튼을 눌러 설정에서 켜고 돌아오면 자동으로 체크돼.",
                14, Ui.MUTED, false);
        LinearLayout.LayoutParams slp = Ui.matchWrap();
        slp.topMargin = Ui.dp(this, 6);
        slp.bottomMargin = Ui.dp(this, 20);
        root.addView(sub, slp);

        // 알림
        root.addView(onboardingRow("알림",
                Perms.notificationsGranted(this),
                "타이머 진행과 종료 알람을 보여주는 데 필요해.",
                v -> requestNotificationPerm()));

        // 방해금지
        root.addView(onboardingRow("방해금지 제어",
                Perms.dndPolicyGranted(this),
                "세션 동안 알림을 막고, 끝나면 원래대로 복원해.",
                v -> startActivity(Perms.dndSettingsIntent())));

        // 사용정보 접근 — 앱별 상세 페이지를 우선 연다
        root.addView(onboardingRow("사용정보 접근",
                Perms.usageStatsGranted(this),
                "세션 중 다른 앱을 쓰거나 홈으로 가면 도망으로 감지해. 설정 목록에서 집중배틀을 찾아 켜줘.",
                v -> openUsageSettings()));

        // 정확 알람
        root.addView(onboardingRow("정확 알람",
                Perms.exactAlarmGranted(this),
                "종료 시각에 정확히 알람이 울리게 해.",
                v -> startActivity(Perms.exactAlarmSettingsIntent(this))));

        // The start button stays disabled and dimmed to 45 % until all permissions are granted,
        // while the skip button below works at any time.
        boolean all = Perms.allGranted(this);
        Button start = Ui.accentButton(this, all ? "시작하기" : "아직 동의 안 한 권한이 있어");
        start.setEnabled(all);
        if (!all) start.setAlpha(0.45f);
        LinearLayout.LayoutParams stlp = Ui.matchWrap();
        stlp.topMargin = Ui.dp(this, 6);
        stlp.bottomMargin = Ui.dp(this, 10);
        start.setLayoutParams(stlp);
        // Both buttons go home without touching onboardingAutoClose; leaving screenState 3 is
        // enough to end onboarding handling in refresh().
        start.setOnClickListener(v -> buildHome());
        root.addView(start);

        // 건너뛰기: 권한 없이 홈으로
        Button skip = Ui.ghostButton(this, "나중에 하기 (건너뛰기)");
        skip.setLayoutParams(Ui.matchWrap());
        skip.setOnClickListener(v -> buildHome());
        root.addView(skip);

        TextView note = Ui.text(this,
                "건너뛰어도 앱은 동작해. 다만 해당 기능(방해금지/도망 감지)이 꺼진 상태로 돌아가고, 메인 화면 권한 카드에서 언제든 다시 열 수 있어.",
                12, Ui.MUTED, false);
        LinearLayout.LayoutParams nlp = Ui.matchWrap();
        nlp.topMargin = Ui.dp(this, 14);
        root.addView(note, nlp);
    }

    /**
     * A granted row shows only a check mark and a label; the button that opens the settings is
     * added only when the permission is missing.
     */
    private LinearLayout onboardingRow(String name, boolean granted, String desc, View.OnClickListener onClick) {
        LinearLayout card = Ui.card(this, null);
        LinearLayout line = Ui.row(this);
        line.setGravity(Gravity.CENTER_VERTICAL);

        TextView check = Ui.text(this, granted ? "✔" : "✘",
                22, granted ? Ui.GOOD : Ui.BAD, true);
        check.setWidth(Ui.dp(this, 36));
        Ui.center(check);
        line.addView(check);

        LinearLayout texts = Ui.column(this);
        texts.addView(Ui.text(this, name + (granted ? "  켜짐" : "  꺼짐"), 16, Ui.TEXT, true), Ui.matchWrap());
        texts.addView(Ui.text(this, desc, 13, Ui.MUTED, false), Ui.matchWrap());
        line.addView(texts, Ui.weight(1));
        card.addView(line, Ui.matchWrap());

        // Rows that are already granted get no action here; permissionCard on home still offers a
        // settings button for them.
        if (!granted) {
            Button b = Ui.accentButton(this, "동의하러 가기");
            b.setTextSize(15);
            LinearLayout.LayoutParams blp = Ui.matchWrap();
            blp.topMargin = Ui.dp(this, 12);
            b.setLayoutParams(blp);
            b.setOnClickListener(onClick);
            card.addView(b);
        }
        return card;
    }

    // ================= 홈 =================

    private void buildHome() {
        // Clears and rebuilds the whole home from Store each time; nearly every edit on home
        // (subject, goal, exam date, invites, sign-in) calls this again instead of patching views.
        showingFocus = false;
        screenState = 0;
        focusClock = null;
        focusBar = null;
        // true: the hill becomes visible and jumps straight to today's minutes and goal.
        exitFocusLayer(true);
        root.removeAllViews();

        TextView title = Ui.text(this, "집중배틀", 13, Ui.MUTED, true);
        title.setLetterSpacing(0.2f);
        root.addView(title, Ui.matchWrap());

        // Large text showing today's accumulated minutes, formatted by Store.fmtMin.
        TextView bigToday = Ui.text(this, Store.fmtMin(store.todayMin()), 56, Ui.TEXT, true);
        LinearLayout.LayoutParams btlp2 = Ui.matchWrap();
        btlp2.topMargin = Ui.dp(this, 18);
        root.addView(bigToday, btlp2);
        TextView bigLabel = Ui.text(this, "오늘 누적", 13, Ui.MUTED, false);
        root.addView(bigLabel, Ui.matchWrap());

        // 디데이: 탭해서 날짜 변경
        long examAt = store.examDate();
        // Both times are cut to the start of their day before dividing by 86,400,000 ms. Example:
        // an exam three days ahead gives 3 ("D-3"), the same day gives 0 ("D-DAY"), two days past
        // gives -2 ("D+2").
        long dday = (Store.dayStart(examAt) - Store.dayStart(System.currentTimeMillis())) / 86_400_000L;
        String ddayText = dday > 0 ? "D-" + dday : (dday == 0 ? "D-DAY" : "D+" + (-dday));
        SimpleDateFormat edf = new SimpleDateFormat("yyyy년 M월 d일", Locale.KOREA);
        TextView ddayView = Ui.text(this, "시험 " + ddayText + "  ·  연속 " + store.streak()
                + "일  ·  " + edf.format(new Date(examAt)), 14, Ui.MUTED, false);
        LinearLayout.LayoutParams dylp = Ui.matchWrap();
        dylp.topMargin = Ui.dp(this, 14);
        dylp.bottomMargin = Ui.dp(this, 8);
        root.addView(ddayView, dylp);
        // Tapping the line opens a date picker seeded with the stored exam date; the picked day is
        // saved as local midnight and home is rebuilt.
        ddayView.setOnClickListener(v -> {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(store.examDate());
            new android.app.DatePickerDialog(this, (dp, y, m, d) -> {
                Calendar pick = Calendar.getInstance();
                // Hour, minute and second are set to 0 and milliseconds cleared on the next line,
                // so the stored value is the start of the picked day.
                pick.set(y, m, d, 0, 0, 0);
                pick.set(Calendar.MILLISECOND, 0);
                store.setExamDate(pick.getTimeInMillis());
                buildHome();
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        });

        TextView sub = Ui.text(this, "시작하면 화면이 고정된다. 종료 알람은 10초 안에 꺼야 누적.", 13, Ui.MUTED, false);
        LinearLayout.LayoutParams slp = Ui.matchWrap();
        slp.topMargin = Ui.dp(this, 4);
        slp.bottomMargin = Ui.dp(this, 20);
        root.addView(sub, slp);

        // 권한 상태 배너: 사용정보 접근이 꺼져 있으면 핵심 기능(도망 감지)이 안 돌아감
        if (!Perms.usageStatsGranted(this)) {
            // The banner appears only for the usage-access permission; tapping it goes to the same
            // settings path as the onboarding row.
            LinearLayout banner = Ui.column(this);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.parseColor("#1A1206"));
            bg.setCornerRadius(Ui.dp(this, 12));
            bg.setStroke(Math.max(1, Ui.dp(this, 1)), Ui.ACCENT);
            banner.setBackground(bg);
            int bp = Ui.dp(this, 18);
            banner.setPadding(bp, bp, bp, bp);
            LinearLayout.LayoutParams blp2 = Ui.matchWrap();
            blp2.bottomMargin = Ui.dp(this, 14);
            banner.setLayoutParams(blp2);
            banner.addView(Ui.text(this, "사용정보 접근 권한이 꺼져 있어", 16, Ui.ACCENT, true), Ui.matchWrap());
            TextView bt = Ui.text(this, "이 권한이 없으면 세션 중 다른 앱을 써도 도망으로 감지할 수 없어. 눌러서 설정에서 집중배틀을 켜줘.", 13, Color.parseColor("#FFD9A8"), false);
            LinearLayout.LayoutParams btlp = Ui.matchWrap();
            btlp.topMargin = Ui.dp(this, 6);
            banner.addView(bt, btlp);
            banner.setOnClickListener(v -> openUsageSettings());
            root.addView(banner);
        }

        // 휴식: 최근 15분 안에 성공한 세션이 있으면 5분 휴식 제공. 안되면 안 보임
        if (System.currentTimeMillis() - store.lastOkAt() < 15 * 60_000L && store.lastOkAt() > 0) {
            // Shown only when lastOkAt is set and less than 15 minutes old. Example: a session
            // finished 10 minutes ago shows the 5-minute break button; after 15 minutes it
            // disappears on the next rebuild.
            Button breakBtn = Ui.greenButton(this, "5분 휴식");
            LinearLayout.LayoutParams bblp = Ui.matchWrap();
            bblp.bottomMargin = Ui.dp(this, 14);
            breakBtn.setLayoutParams(bblp);
            breakBtn.setOnClickListener(v -> startBreak(5));
            root.addView(breakBtn);
        }

        // Four start options in a 2×2 grid: 30, 60 and 90 minutes, plus a green 1-minute test,
        // each calling startSession with its minute count.
        LinearLayout startCard = Ui.card(this, "집중 시작");
        LinearLayout r1 = Ui.row(this);
        // spacedWeight gives the left cell a right margin and the right cell a left margin, so the
        // gap between them is 10 dp.
        r1.addView(startButton(30, "30분", false), spacedWeight(true));
        r1.addView(startButton(60, "60분", false), spacedWeight(false));
        startCard.addView(r1, Ui.matchWrap());
        LinearLayout r2 = Ui.row(this);
        LinearLayout.LayoutParams r2lp = Ui.matchWrap();
        r2lp.topMargin = Ui.dp(this, 10);
        r2.addView(startButton(90, "90분", false), spacedWeight(true));
        r2.addView(startButton(1, "1분 테스트", true), spacedWeight(false));
        startCard.addView(r2, r2lp);
        root.addView(startCard);

        // 받은 초대 (타겟 한정 초대가 들어와 있으면 항상 보인다)
        if (incomingInviteId != null) {
            // Falls back to a generic name when the invite has no hostNick.
            Button inv = Ui.greenButton(this,
                    (incomingInviteFrom == null ? "친구" : incomingInviteFrom) + "님이 같이 공부하자고 초대했어 · 들어가기");
            LinearLayout.LayoutParams ilp = Ui.matchWrap();
            ilp.bottomMargin = Ui.dp(this, 14);
            inv.setLayoutParams(ilp);
            // The id is copied into a local, so later changes to incomingInviteId from the
            // listener do not change where this button leads.
            final String iid = incomingInviteId;
            inv.setOnClickListener(v -> { pendingInviteId = iid; showInvite(iid); });
            root.addView(inv);
        }

        // 계정(같이 공부/랭킹용)
        root.addView(accountCard());

        // 닉네임
        LinearLayout nickCard = Ui.card(this, "내 닉네임");
        LinearLayout nickRow = Ui.row(this);
        // Edits are saved on every keystroke, with no save button.
        android.widget.EditText nick = new android.widget.EditText(this);
        nick.setText(store.nick());
        nick.setHint("닉네임 입력");
        nick.setTextColor(Ui.TEXT);
        nick.setHintTextColor(Ui.MUTED);
        nick.setTextSize(16);
        nick.setSingleLine(true);
        // Caps the nickname at 12 characters as it is typed.
        nick.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(12)});
        nick.setBackgroundColor(Ui.CARD2);
        int np = Ui.dp(this, 12);
        nick.setPadding(np, np, np, np);
        nick.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                String v = s.toString().trim();
                // A blank or whitespace-only entry saves a default nickname, while the field
                // itself keeps showing what the user typed.
                store.setNick(v.isEmpty() ? "하늘" : v);
            }
        });
        nickRow.addView(nick, Ui.weight(1));
        nickCard.addView(nickRow, Ui.matchWrap());
        root.addView(nickCard);

        // Subject chips, add and delete; a tap saves the selection and rebuilds home.
        root.addView(subjectCard());

        // 테마 선택
        root.addView(themeCard());

        // 일일 목표 카드
        LinearLayout statCard = Ui.card(this, "오늘 목표");
        // Today's minutes against the daily goal; tapping the line opens editGoal.
        int today = store.todayMin();
        int goal = store.goalMin();
        boolean achieved = today >= goal;
        TextView goalText = Ui.text(this,
                "오늘 " + Store.fmtMin(today) + " / 목표 " + Store.fmtMin(goal)
                        + (achieved ? "  ✔ 달성!" : "  (눌러서 목표 변경)"), 15,
                achieved ? Ui.GOOD : Ui.TEXT, true);
        statCard.addView(goalText, Ui.matchWrap());
        goalText.setOnClickListener(v -> editGoal());

        ProgressBar goalBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        goalBar.setMax(100);
        // Example: 90 of 120 minutes gives 90 × 100 / 120 = 75; going over the goal is capped at
        // 100, and a goal of 0 shows a full bar.
        goalBar.setProgress(goal > 0 ? Math.min(100, today * 100 / goal) : 100);
        LinearLayout.LayoutParams gblp = Ui.matchWrap();
        gblp.topMargin = Ui.dp(this, 10);
        gblp.bottomMargin = Ui.dp(this, 16);
        statCard.addView(goalBar, gblp);

        LinearLayout stats = Ui.row(this);
        // Four equal-width columns: total, this week, streak and escape count.
        stats.addView(statView(Store.fmtMin(store.totalMin()), "총 누적"), Ui.weight(1));
        stats.addView(statView(Store.fmtMin(store.weekMin()), "이번 주"), Ui.weight(1));
        stats.addView(statView(store.streak() + "일", "연속 완주"), Ui.weight(1));
        stats.addView(statView(store.escapes() + "회", "도망"), Ui.weight(1));
        statCard.addView(stats, Ui.matchWrap());
        root.addView(statCard);

        // 이번 주 랭킹/배틀 — 실제 사용자 데이터 (로그인 시 클라우드)
        LinearLayout rankCard = Ui.card(this, "주간 랭킹 배틀");
        // Assigned before attachRanking because that method returns early while rankContainer is
        // null.
        rankContainer = Ui.column(this);
        rankCard.addView(rankContainer, Ui.matchWrap());
        root.addView(rankCard);
        // Re-subscribing on every home rebuild points the listener at the freshly created
        // container.
        attachRanking();

        // 통계 카드 (최근 7일 막대 + 과목 비율 + 완주율)
        root.addView(statsCard());

        // 타임라인
        LinearLayout tlCard = Ui.card(this, "오늘 타임라인");
        // Sessions that started today, from timelineView.
        tlCard.addView(timelineView(), Ui.matchWrap());
        root.addView(tlCard);

        // 최근 세션 기록
        LinearLayout logCard = Ui.card(this, "최근 기록");
        logCard.addView(logView(), Ui.matchWrap());
        root.addView(logCard);

        // 권한 재관리
        root.addView(permissionCard());

        LinearLayout ruleCard = Ui.card(this, "룰");
        TextView rules = Ui.text(this,
                "1. 시작하면 화면이 고정돼 홈으로 못 나간다. 고정을 풀고 다른 앱을 쓰거나 홈으로 가면 도망 처리, 시간 0. 화면 끄기(잠금)는 도망 아님.\n"
                + "2. 시간이 끝나면 진동+알람. 10초 안에 알람을 꺼야 완주로 인정돼.\n"
                + "3. 10초를 넘기면 자고 있었던 걸로 간주, 누적 없음 ㅋㅋ\n"
                + "4. 포기·이탈·알람 10초 초과는 전부 도망 횟수에 쌓인다. 완주한 시간만 랭킹에 쌓인다.",
                13, Ui.MUTED, false);
        // The rules text is fixed and does not depend on any stored state.
        ruleCard.addView(rules, Ui.matchWrap());
        root.addView(ruleCard);
    }

    /**
     * Equal-weight layout params with a 5 dp margin on the inner side only; first = true is for
     * the left cell.
     */
    private LinearLayout.LayoutParams spacedWeight(boolean first) {
        LinearLayout.LayoutParams lp = Ui.weight(1);
        if (first) lp.rightMargin = Ui.dp(this, 5);
        else lp.leftMargin = Ui.dp(this, 5);
        return lp;
    }

    /**
     * The button's minute count goes straight into startSession; green picks the test styling.
     */
    private Button startButton(int min, String label, boolean green) {
        Button b = green ? Ui.greenButton(this, label) : Ui.accentButton(this, label);
        b.setOnClickListener(v -> startSession(min));
        return b;
    }

    /**
     * Centered value over a small label, used for the stats row.
     */
    private LinearLayout statView(String value, String label) {
        LinearLayout col = Ui.column(this);
        col.setGravity(Gravity.CENTER);
        TextView v = Ui.text(this, value, 22, Ui.TEXT, true);
        Ui.center(v);
        TextView l = Ui.text(this, label, 12, Ui.MUTED, false);
        Ui.center(l);
        col.addView(v, Ui.matchWrap());
        col.addView(l, Ui.matchWrap());
        return col;
    }

    /**
     * Re-created by each buildHome; the ranking listener's callback writes into whatever container
     * is current at that moment.
     */
    private LinearLayout rankContainer;

    /**
     * Lists the last six entries of the session list, walking backwards so the last entry comes
     * first. Example: with 10 sessions, from = 4 and entries 9 down to 4 are shown.
     */
    private TextView logView() {
        java.util.List<Store.Session> sessions = store.sessions();
        // An empty history shows a prompt to start the first session instead of a list.
        if (sessions.isEmpty()) return Ui.text(this, "아직 기록이 없어. 첫 판 시작해봐.", 13, Ui.MUTED, false);
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat df = new SimpleDateFormat("M/d HH:mm", Locale.KOREA);
        // Math.max keeps the loop bound at 0 when there are fewer than six sessions.
        int from = Math.max(0, sessions.size() - 6);
        for (int i = sessions.size() - 1; i >= from; i--) {
            Store.Session s = sessions.get(i);
            if (sb.length() > 0) sb.append('\n');
            if (s.ok) {
                sb.append("✔ 완주 ").append(s.min).append("분 · ").append(df.format(new Date(s.at)));
            } else {
                sb.append("✘ ").append(s.why).append(' ').append(s.min).append("분 도전 · ").append(df.format(new Date(s.at)));
            }
        }
        return Ui.text(this, sb.toString(), 13, Ui.MUTED, false);
    }

    /**
     * Same four permissions as onboarding, but every row has a button ("설정" when granted, "켜기"
     * when not), so settings can be reached either way.
     */
    private LinearLayout permissionCard() {
        LinearLayout card = Ui.card(this, "권한 설정");
        card.addView(permRow("알림", Perms.notificationsGranted(this), "타이머·알람 알림 표시에 필요",
                v -> requestNotificationPerm()), Ui.matchWrap());
        card.addView(permRow("방해금지 제어", Perms.dndPolicyGranted(this), "세션 동안 알림을 막고 끝나면 복원",
                v -> startActivity(Perms.dndSettingsIntent())), Ui.matchWrap());
        card.addView(permRow("사용정보 접근", Perms.usageStatsGranted(this), "세션 중 다른 앱 사용을 도망으로 감지",
                v -> openUsageSettings()), Ui.matchWrap());
        card.addView(permRow("정확 알람", Perms.exactAlarmGranted(this), "종료 시각에 정확히 알람 울리기",
                v -> startActivity(Perms.exactAlarmSettingsIntent(this))), Ui.matchWrap());

        TextView note = Ui.text(this, "권한이 없어도 앱은 동작해. 다만 해당 기능(방해금지/도망 감지)이 꺼진 상태로 돌아가.",
                12, Ui.MUTED, false);
        LinearLayout.LayoutParams nlp = Ui.matchWrap();
        nlp.topMargin = Ui.dp(this, 8);
        card.addView(note, nlp);

        Button reopen = Ui.ghostButton(this, "권한 한 번에 설정하기");
        LinearLayout.LayoutParams rlp = Ui.matchWrap();
        rlp.topMargin = Ui.dp(this, 12);
        reopen.setLayoutParams(rlp);
        // Opens onboarding with autoClose off, so it stays open even when everything is already
        // granted.
        reopen.setOnClickListener(v -> buildOnboarding(false));
        card.addView(reopen);
        return card;
    }

    /**
     * Row with colored status text and a ghost button; the 10 dp bottom margin is set on the row
     * itself.
     */
    private LinearLayout permRow(String name, boolean granted, String desc, View.OnClickListener onClick) {
        LinearLayout line = Ui.row(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = Ui.column(this);
        texts.addView(Ui.text(this, name + (granted ? "  ✔ 켜짐" : "  ✘ 꺼짐"), 15,
                granted ? Ui.GOOD : Ui.BAD, true), Ui.matchWrap());
        texts.addView(Ui.text(this, desc, 12, Ui.MUTED, false), Ui.matchWrap());
        line.addView(texts, Ui.weight(1));
        // The button label reflects the grant state, but both labels run the same action.
        Button b = Ui.ghostButton(this, granted ? "설정" : "켜기");
        b.setOnClickListener(onClick);
        line.addView(b);
        LinearLayout.LayoutParams lp = Ui.matchWrap();
        lp.bottomMargin = Ui.dp(this, 10);
        line.setLayoutParams(lp);
        return line;
    }

    /**
     * Shows subjects as chips, three per row. A tap selects a subject, a long press deletes one
     * after confirmation, and "+" adds one; each change rebuilds home.
     */
    private LinearLayout subjectCard() {
        LinearLayout card = Ui.card(this, "과목 (길게 누르면 삭제)");
        java.util.List<String> subjects = store.subjects();
        String selected = store.selectedSubject();
        LinearLayout row = null;
        // Example with 5 subjects: indices 0–2 fill the first row, and 3–4 start a second row that
        // gets an 8 dp top margin.
        for (int i = 0; i < subjects.size(); i++) {
            // A new row starts at every multiple of three; row is always set on index 0 before it
            // is used below.
            if (i % 3 == 0) {
                row = Ui.row(this);
                LinearLayout.LayoutParams rlp = Ui.matchWrap();
                if (i > 0) rlp.topMargin = Ui.dp(this, 8);
                card.addView(row, rlp);
            }
            String s = subjects.get(i);
            // The selected subject is drawn with the accent style and all others with the ghost
            // style.
            Button chip = s.equals(selected) ? Ui.accentButton(this, s) : Ui.ghostButton(this, s);
            chip.setTextSize(14);
            // The lambda captures s, so each chip keeps its own subject name.
            chip.setOnClickListener(v -> { store.setSelectedSubject(s); buildHome(); });
            chip.setOnLongClickListener(v -> {
                // The last remaining subject cannot be deleted, so a selectable subject is always
                // left.
                if (store.subjects().size() <= 1) {
                    Toast.makeText(this, "과목이 하나뿐이라 삭제 못 해", Toast.LENGTH_SHORT).show();
                    return true;
                }
                new android.app.AlertDialog.Builder(this)
                        .setTitle("과목 삭제")
                        .setMessage("'" + s + "' 과목을 삭제할까? 기록은 남아 있어.")
                        .setPositiveButton("삭제", (dlg, w) -> {
                            // Reads a fresh list at confirm time, removes this name and saves the
                            // list back; stored sessions for the subject are untouched.
                            java.util.List<String> list = store.subjects();
                            list.remove(s);
                            store.setSubjects(list);
                            buildHome();
                        })
                        .setNegativeButton("취소", null)
                        .show();
                return true;
            });
            LinearLayout.LayoutParams clp = Ui.weight(1);
            // Chips in the first two columns get an 8 dp right margin; the third column gets none.
            if (i % 3 != 2) clp.rightMargin = Ui.dp(this, 8);
            row.addView(chip, clp);
        }
        // Opens a dialog with a 12-character input; the entered name is saved and selected.
        Button add = Ui.ghostButton(this, "+ 과목 추가");
        LinearLayout.LayoutParams alp = Ui.matchWrap();
        alp.topMargin = Ui.dp(this, 10);
        add.setLayoutParams(alp);
        add.setOnClickListener(v -> {
            android.widget.EditText input = new android.widget.EditText(this);
            input.setHint("과목 이름");
            input.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(12)});
            new android.app.AlertDialog.Builder(this)
                    .setTitle("과목 추가")
                    .setView(input)
                    .setPositiveButton("추가", (dlg, w) -> {
                        // Trimmed, with "|" and newlines removed before the name is checked or
                        // saved.
                        String name = input.getText().toString().trim().replace("|", "").replace("\n", "");
                        if (name.isEmpty()) return;
                        java.util.List<String> list = store.subjects();
                        // A duplicate name is not added again but is still selected below.
                        if (!list.contains(name)) {
                            list.add(name);
                            store.setSubjects(list);
                        }
                        // The new or existing name becomes the selected subject before home is
                        // rebuilt.
                        store.setSelectedSubject(name);
                        buildHome();
                    })
                    .setNegativeButton("취소", null)
                    .show();
        });
        card.addView(add);

        // Selected subject's accumulated minutes, read from Store.
        TextView sel = Ui.text(this, "선택: " + selected + " · 누적 " + Store.fmtMin(store.subjectTotalMin(selected)), 13, Ui.MUTED, false);
        LinearLayout.LayoutParams slp = Ui.matchWrap();
        slp.topMargin = Ui.dp(this, 10);
        card.addView(sel, slp);
        return card;
    }

    /**
     * Number-only dialog prefilled with the current goal.
     */
    private void editGoal() {
        android.widget.EditText input = new android.widget.EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(store.goalMin()));
        input.setHint("하루 목표(분)");
        new android.app.AlertDialog.Builder(this)
                .setTitle("오늘 목표 설정")
                .setMessage("하루 목표 시간을 분 단위로 입력해줘.")
                .setView(input)
                .setPositiveButton("저장", (dlg, w) -> {
                    try {
                        int m = Integer.parseInt(input.getText().toString().trim());
                        // Accepts 1 to 1440 minutes (the minutes in a day); unparseable or
                        // out-of-range input is silently ignored.
                        if (m > 0 && m <= 1440) store.setGoalMin(m);
                    } catch (NumberFormatException ignored) {}
                    // Home is rebuilt even when nothing was saved.
                    buildHome();
                })
                .setNegativeButton("취소", null)
                .show();
    }

    // 최근 7일 요약: 요일별 막대 + 과목 비율 + 집중도(완주율). 표시 전용.
    private LinearLayout statsCard() {
        // Builds the 7-day bars, then the subject split and completion rate as one text block.
        LinearLayout card = Ui.card(this, "통계");
        // Local start of today; each bar's day is found by stepping back whole 86,400,000 ms days
        // from here.
        long today = Store.dayStart(System.currentTimeMillis());
        int[] mins = new int[7];
        // Starts at 1 so the height division below cannot divide by zero when every day is 0.
        int max = 1;
        for (int i = 0; i < 7; i++) {
            // Index i covers the day (6 − i) days ago, so index 6 is today and index 0 is six days
            // earlier.
            mins[i] = store.dayMin(today - (6 - i) * 86_400_000L);
            max = Math.max(max, mins[i]);
        }
        String[] dow = {"일", "월", "화", "수", "목", "금", "토"}; // Calendar: MON=2 .. SUN=1
        // Bottom gravity lines the bars up along a shared baseline.
        LinearLayout bars = Ui.row(this);
        bars.setGravity(Gravity.BOTTOM);
        for (int i = 0; i < 7; i++) {
            LinearLayout col = Ui.column(this);
            col.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            TextView val = Ui.text(this, mins[i] > 0 ? String.valueOf(mins[i]) : "", 11, Ui.ACCENT, true);
            Ui.center(val);
            col.addView(val, Ui.matchWrap());
            View bar = new View(this);
            // Height is 90 dp scaled by the day's share of the busiest day, with a 4 dp minimum.
            // Example: 60 of a maximum of 120 minutes gives 45 dp; a zero day gets 4 dp.
            int h = Math.max(Ui.dp(this, 4), Ui.dp(this, 90) * mins[i] / max);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(Ui.dp(this, 22), h);
            blp.topMargin = Ui.dp(this, 4);
            blp.bottomMargin = Ui.dp(this, 4);
            blp.gravity = Gravity.CENTER_HORIZONTAL;
            bar.setLayoutParams(blp);
            // Today's bar uses the accent color; the other six use the muted card color.
            bar.setBackgroundColor(i == 6 ? Ui.ACCENT : Ui.CARD2);
            col.addView(bar);
            // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 indexes
            // the dow array that starts at "일".
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(today - (6 - i) * 86_400_000L);
            // Today's column is labelled "오늘" instead of a weekday.
            TextView day = Ui.text(this, i == 6 ? "오늘" : dow[cal.get(Calendar.DAY_OF_WEEK) - 1], 11, Ui.MUTED, false);
            Ui.center(day);
            col.addView(day, Ui.matchWrap());
            bars.addView(col, Ui.weight(1));
        }
        card.addView(bars, Ui.matchWrap());

        // 과목 비율 + 완주율
        int total = store.totalMin();
        // One line per subject with minutes above zero, with an integer percentage of the total.
        // Example: 45 of 200 minutes shows 22 %.
        StringBuilder sb = new StringBuilder();
        for (String s : store.subjects()) {
            int m = store.subjectTotalMin(s);
            if (m <= 0) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(s).append(' ').append(Store.fmtMin(m));
            // The percentage is skipped when the total is 0, which avoids dividing by zero.
            if (total > 0) sb.append(" (").append(m * 100 / total).append("%)");
        }
        // Completion rate counts every stored session: ok ones as completed, all others as
        // escapes.
        int okCount = 0, failCount = 0;
        for (Store.Session s : store.sessions()) {
            if (s.ok) okCount++; else failCount++;
        }
        // Integer percentage. Example: 3 completed and 1 escape gives 300 / 4 = 75; no sessions
        // gives 0.
        int rate = (okCount + failCount) > 0 ? okCount * 100 / (okCount + failCount) : 0;
        if (sb.length() > 0) sb.append('\n');
        sb.append("집중도 점수(완주율) ").append(rate).append("% · 완주 ").append(okCount).append(" / 도망 ").append(failCount);

        TextView detail = Ui.text(this, sb.toString(), 13, Ui.MUTED, false);
        LinearLayout.LayoutParams dlp = Ui.matchWrap();
        dlp.topMargin = Ui.dp(this, 14);
        card.addView(detail, dlp);
        return card;
    }

    /**
     * Lists only sessions whose start time is at or after local midnight today, in list order.
     */
    private TextView timelineView() {
        long start = Store.dayStart(System.currentTimeMillis());
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.KOREA);
        StringBuilder sb = new StringBuilder();
        for (Store.Session s : store.sessions()) {
            // Sessions from earlier days are skipped.
            if (s.at < start) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(df.format(new Date(s.at))).append("  ")
                    .append(s.subject).append(' ')
                    .append(s.min).append("분 ")
                    .append(s.ok ? "✔ 완주" : "✘ " + s.why);
        }
        // When nothing is left after filtering, a placeholder line is shown.
        if (sb.length() == 0) sb.append("오늘 아직 세션이 없어.");
        return Ui.text(this, sb.toString(), 13, Ui.MUTED, false);
    }

    // ================= 휴식 =================

    private void startBreak(int min) {
        // Asks FocusService to start a break of min minutes through the BREAK action and its "min"
        // extra.
        Intent svc = new Intent(this, FocusService.class).setAction("com.jalrivia.focusbattle.BREAK").putExtra("min", min);
        startForegroundService(svc);
        // An extra refresh 300 ms later switches to the break screen without waiting for the next
        // 500 ms tick.
        handler.postDelayed(this::refresh, 300);
    }

    // 집중 화면 테마 선택 UI. 세그먼트 탭을 누르면 바로 모드가 바뀌고
    // 즉시 저장(store.setFocusTheme)되며, 설명 텍스트가 같이 바뀐다.
    private LinearLayout themeCard() {
        // Segmented control for the focus theme; a tap saves the choice at once and restyles the
        // tabs in place without rebuilding home.
        LinearLayout card = Ui.card(this, "집중 화면 테마");

        LinearLayout segBox = Ui.row(this);
        GradientDrawable boxBg = new GradientDrawable();
        boxBg.setColor(Ui.CARD);
        boxBg.setCornerRadius(Ui.dp(this, 10));
        boxBg.setStroke(Math.max(1, Ui.dp(this, 1)), Ui.LINE);
        segBox.setBackground(boxBg);
        int pad = Ui.dp(this, 3);
        segBox.setPadding(pad, pad, pad, pad);

        String[] keys = {"snow", "timer", "black"};
        String[] labels = {"눈 내리기", "타이머만", "검은 화면"};
        TextView[] tabs = new TextView[keys.length];
        TextView desc = Ui.text(this, "", 12, Ui.MUTED, false);
        LinearLayout.LayoutParams dlp = Ui.matchWrap();
        dlp.topMargin = Ui.dp(this, 10);

        // Restyles all tabs from the stored theme: the chosen tab gets a white rounded background
        // and black text, the others are cleared to muted text.
        Runnable applySelection = () -> {
            String cur = store.focusTheme();
            for (int k = 0; k < keys.length; k++) {
                boolean sel = keys[k].equals(cur);
                TextView tab = tabs[k];
                if (sel) {
                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(Color.WHITE);
                    bg.setCornerRadius(Ui.dp(this, 8));
                    tab.setBackground(bg);
                    tab.setTextColor(Color.BLACK);
                } else {
                    tab.setBackground(null);
                    tab.setTextColor(Ui.MUTED);
                }
            }
            // Any value other than "black" or "timer" gets the snow description, matching
            // buildFocus, which also falls back to snow.
            if ("black".equals(cur)) {
                desc.setText("화면 표시 없이 도망 버튼만 최소로 둔다.");
            } else if ("timer".equals(cur)) {
                desc.setText("검은 배경에 남은 시간만 표시한다.");
            } else {
                desc.setText("눈이 내리고 오늘 누적 공부시간만큼 바닥에 쌓인다.");
            }
        };
        // Each tab's listener captures its own key; applySelection reads the tabs array, which is
        // filled in here before it first runs.
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            TextView tab = new TextView(this);
            tab.setText(labels[i]);
            tab.setTextSize(13);
            tab.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(Ui.dp(this, 8), Ui.dp(this, 11), Ui.dp(this, 8), Ui.dp(this, 11));
            // Save first, then restyle, so applySelection reads the new value from the store.
            tab.setOnClickListener(v -> { store.setFocusTheme(key); applySelection.run(); });
            tabs[i] = tab;
            segBox.addView(tab, Ui.weight(1));
        }
        // Run once at build time so the current theme is highlighted before any tap.
        applySelection.run();

        card.addView(segBox, Ui.matchWrap());
        card.addView(desc, dlp);
        return card;
    }

    // ================= 휴식 화면 =================

    private void buildBreak() {
        // Break screen inside root with its own clock and bar; refresh() fills both from the same
        // end time and length fields as the focus timer.
        showingFocus = false;
        screenState = 2;
        // The hill stays hidden during the break.
        exitFocusLayer(false);
        root.removeAllViews();
        root.addView(Ui.spacer(this, 80));
        TextView label = Ui.text(this, "휴식 중", 15, Ui.GOOD, true);
        Ui.center(label);
        root.addView(label, Ui.matchWrap());
        // Placeholder text until the refresh() call at the end writes the real time.
        focusClock = Ui.text(this, "--:--", 84, Ui.TEXT, true);
        Ui.center(focusClock);
        LinearLayout.LayoutParams clp = Ui.matchWrap();
        clp.topMargin = Ui.dp(this, 10);
        root.addView(focusClock, clp);

        // A horizontal bar from 0 to 100, which refresh() sets to the elapsed percentage.
        focusBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        focusBar.setMax(100);
        LinearLayout.LayoutParams blp = Ui.matchWrap();
        blp.topMargin = Ui.dp(this, 28);
        blp.bottomMargin = Ui.dp(this, 36);
        blp.leftMargin = Ui.dp(this, 30);
        blp.rightMargin = Ui.dp(this, 30);
        root.addView(focusBar, blp);

        Button end = Ui.ghostButton(this, "휴식 끝내기");
        // Ending the break early sends CANCEL to FocusService; the screen changes on a later
        // refresh once the session is no longer active.
        end.setOnClickListener(v -> {
            Intent svc = new Intent(this, FocusService.class).setAction("com.jalrivia.focusbattle.CANCEL");
            startService(svc);
        });
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        elp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(end, elp);
        // Fills in the clock and bar right away instead of waiting for the next tick.
        refresh();
    }

    // ================= 집중 화면 =================

    // 포기 확인 대화상자
    private void showGiveUpDialog() {
        // The dialog cannot be dismissed by tapping outside or back, so one of the two buttons
        // must be chosen.
        new android.app.AlertDialog.Builder(this)
                .setTitle("진짜 도망치는 거냐?")
                .setMessage("한 번이 쉽지, 두 번은 더더더더 쉽다. 도망치지 마라.")
                .setPositiveButton("공부", (dlg, w) -> dlg.dismiss())
                .setNegativeButton("도망", (dlg, w) -> {
                    // Only the escape button reports the give-up to FocusService; the study button
                    // just closes the dialog.
                    Intent svc = new Intent(this, FocusService.class).setAction("com.jalrivia.focusbattle.GIVEUP");
                    startService(svc);
                    Toast.makeText(this, "도망 처리됐다", Toast.LENGTH_SHORT).show();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Builds the focus overlay for the stored theme; black shows only a faint give-up link, timer
     * a large clock, and anything else the snow view with a small clock.
     */
    private void buildFocus() {
        showingFocus = true;
        screenState = 1;
        focusClock = null;
        focusBar = null;
        // Any earlier snow view is stopped and dropped before the overlay is cleared, so a rebuild
        // does not leave a second animation running.
        if (focusSnowView != null) { focusSnowView.stopAnimation(); focusSnowView = null; }
        focusLayer.removeAllViews();
        scrollView.setVisibility(View.GONE);
        if (homeSnowHill != null) homeSnowHill.setVisibility(View.GONE);
        focusLayer.setVisibility(View.VISIBLE);

        // Read once per build; changing the theme takes effect on the next focus build.
        String theme = store.focusTheme();

        // No clock is created here, so focusClock stays null and refresh() draws no countdown.
        if ("black".equals(theme)) {
            // 검은 화면: 화면 표시 없이 도망 버튼만 최소로
            TextView giveup = Ui.text(this, "포기하고 도망가기", 13, Color.parseColor("#4A4A50"), true);
            // The padding enlarges the tap area around the small, dim text.
            giveup.setPadding(Ui.dp(this, 24), Ui.dp(this, 14), Ui.dp(this, 24), Ui.dp(this, 14));
            giveup.setOnClickListener(v -> showGiveUpDialog());
            FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            glp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            glp.bottomMargin = Ui.dp(this, 36);
            focusLayer.addView(giveup, glp);
        } else if ("timer".equals(theme)) {
            // 타이머만: 중앙 큰 시간
            focusClock = Ui.text(this, "--:--", 84, Ui.TEXT, true);
            // Tabular figures keep the digits the same width, so the clock does not shift as
            // seconds change.
            focusClock.setFontFeatureSettings("tnum");
            Ui.center(focusClock);
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            clp.gravity = Gravity.CENTER;
            focusLayer.addView(focusClock, clp);

            Button giveup = Ui.ghostButton(this, "포기하고 도망가기");
            giveup.setTextSize(13);
            giveup.setTextColor(Color.parseColor("#636366"));
            GradientDrawable gbg = new GradientDrawable();
            gbg.setColor(Color.TRANSPARENT);
            gbg.setCornerRadius(Ui.dp(this, 10));
            gbg.setStroke(Math.max(1, Ui.dp(this, 1)), Ui.LINE);
            giveup.setBackground(gbg);
            giveup.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10));
            giveup.setOnClickListener(v -> showGiveUpDialog());
            FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            glp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            glp.bottomMargin = Ui.dp(this, 36);
            focusLayer.addView(giveup, glp);
        } else {
            // 눈 내리기(기본): 전체 화면 눈 시각화 위에 작은 카운트다운과 포기 버튼.
            focusBaseTodayMin = store.todayMin();
            // Together with focusBaseTodayMin, this fixes the starting point that refresh() adds
            // elapsed time to.
            focusGoalMin = store.goalMin();
            focusSnowView = new SnowView(this, SnowView.MODE_FOCUS);

            // 복귀/재진입 시 실제 경과분을 즉시 반영
            long totalMs = store.sMin() * 60_000L;
            // Same remaining-time math as refresh(), so when the screen is built in the middle of
            // a session the snow starts at the right height.
            long leftMs = Math.max(0, store.sEndAt() - System.currentTimeMillis());
            long elapsedMs = Math.max(0, totalMs - leftMs);
            // Example: 40 minutes studied today plus 12 minutes elapsed gives 52 minutes, set
            // without animating toward it.
            focusSnowView.setProgressMinutesImmediate(focusBaseTodayMin + (elapsedMs / 60_000f), focusGoalMin);

            focusLayer.addView(focusSnowView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Started after the view is attached; onPause, onStop and exitFocusLayer stop it.
            focusSnowView.startAnimation();

            // 카운트다운: 화면 상단 가운데
            focusClock = Ui.text(this, "--:--", 22, Color.parseColor("#D8D8DE"), true);
            // Small clock 56 dp from the top, with tabular digits and slight letter spacing.
            focusClock.setFontFeatureSettings("tnum");
            focusClock.setLetterSpacing(0.08f);
            Ui.center(focusClock);
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            clp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            clp.topMargin = Ui.dp(this, 56);
            focusLayer.addView(focusClock, clp);

            // 포기 버튼: 반투명 어두운 배경의 둥근 버튼, 화면 하단
            Button giveup = Ui.ghostButton(this, "포기하고 도망가기");
            // Rounded translucent dark button, 36 dp above the bottom, that opens the give-up
            // dialog.
            giveup.setTextSize(13);
            giveup.setTextColor(Color.parseColor("#C7C7CC"));
            GradientDrawable gbg = new GradientDrawable();
            gbg.setColor(Color.parseColor("#B8000000"));
            gbg.setCornerRadius(Ui.dp(this, 18));
            gbg.setStroke(Math.max(1, Ui.dp(this, 1)), Color.parseColor("#2EFFFFFF"));
            giveup.setBackground(gbg);
            giveup.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), Ui.dp(this, 10));
            giveup.setOnClickListener(v -> showGiveUpDialog());
            FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            glp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            glp.bottomMargin = Ui.dp(this, 36);
            focusLayer.addView(giveup, glp);
        }

        // 공부방 실시간 현황 (세션 문서 리스너가 갱신)
        if (!partnerStatusText.isEmpty()) {
            // The room listener keeps this view's text up to date while it is on screen.
            partnerStatusView = Ui.text(this, partnerStatusText, 14, Color.parseColor("#FFD9A8"), true);
            Ui.center(partnerStatusView);
            FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            plp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            plp.topMargin = Ui.dp(this, 96);
            focusLayer.addView(partnerStatusView, plp);
        }

        // Fills the clock and snow values at once.
        refresh();
    }

    // ================= 세션 시작 =================

    private void startSession(int min) {
        // 알림 권한 없으면 시작 때 한 번 요청 (거부돼도 세션은 진행)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !Perms.notificationsGranted(this)) {
            // The prompt is not awaited; the session starts below whether or not it is granted.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTI);
        }
        // Order: ask FocusService to START with the minutes, note when the pin was requested,
        // request the pin, then refresh shortly after so the screen switches.
        Intent svc = new Intent(this, FocusService.class)
                .setAction("com.jalrivia.focusbattle.START")
                .putExtra("min", min);
        // Started as a foreground service.
        startForegroundService(svc);
        // 고정 거부 감지용: startLockTask 요청 시각을 남긴다.
        // (refresh()에서 15초 안에 고정이 관측되지 않으면 세션을 취소한다.)
        pinRequestedAt = System.currentTimeMillis();
        // Reset with the request time so the 15 s check in refresh() judges only this session.
        sawLocked = false;
        // Any failure is swallowed here; if no lock is seen within 15 s, refresh() cancels the
        // session.
        try { startLockTask(); } catch (Exception e) { /* 미지원 환경은 조용히 무시 */ }
        // Toast confirming the chosen length.
        Toast.makeText(this, min + "분 집중 시작!", Toast.LENGTH_SHORT).show();
        // A delayed refresh gives the service a moment to mark the session active before the
        // screen is compared.
        handler.postDelayed(this::refresh, 300);
    }

    // ================= 계정 =================

    private LinearLayout accountCard() {
        // Logged in: show the nickname and email, plus room creation, a return-to-room button and
        // sign-out. Logged out: explain the benefits and offer Google sign-in.
        LinearLayout card = Ui.card(this, "회원 · 같이 공부하기");
        // The two branches are chosen when home is built; sign-in and sign-out both end by
        // rebuilding home.
        if (Cloud.loggedIn()) {
            String email = Cloud.user().getEmail();
            card.addView(Ui.text(this, store.nick() + "님 로그인 중"
                    + (email != null ? " · " + email : ""), 14, Ui.TEXT, true), Ui.matchWrap());

            // 같이 공부하기 = 공부방 생성 + 초대 링크 공유
            Button together = Ui.accentButton(this, "같이 공부하자");
            LinearLayout.LayoutParams tlp = Ui.matchWrap();
            tlp.topMargin = Ui.dp(this, 12);
            together.setLayoutParams(tlp);
            together.setOnClickListener(v -> createAndShareInvite());
            card.addView(together);

            // 진행 중인 공부방이 있으면 다시 들어갈 수 있게
            if (!store.togetherSessionId().isEmpty()) {
                // Shown while Store still holds a room id; the role saved with it decides whether
                // the room reopens as host.
                Button back = Ui.greenButton(this, "공부방으로 돌아가기");
                LinearLayout.LayoutParams blp = Ui.matchWrap();
                blp.topMargin = Ui.dp(this, 10);
                back.setLayoutParams(blp);
                back.setOnClickListener(v -> showTogether(store.togetherSessionId(),
                        "host".equals(store.togetherRole())));
                card.addView(back);
            }

            Button out = Ui.ghostButton(this, "로그아웃");
            LinearLayout.LayoutParams olp = Ui.matchWrap();
            olp.topMargin = Ui.dp(this, 10);
            out.setLayoutParams(olp);
            // Home is rebuilt in the sign-out callback so the card switches to its logged-out
            // form.
            out.setOnClickListener(v -> Cloud.signOut(this, (o, m) -> buildHome()));
            card.addView(out);
        } else {
            card.addView(Ui.text(this,
                    "구글 로그인하면 기록이 계정에 쌓이고, 실제 랭킹과 같이 공부하기를 쓸 수 있어. 로그인 없이 혼자 쓰는 것도 가능해.",
                    13, Ui.MUTED, false), Ui.matchWrap());
            Button login = Ui.accentButton(this, "구글로 로그인");
            LinearLayout.LayoutParams llp = Ui.matchWrap();
            llp.topMargin = Ui.dp(this, 12);
            login.setLayoutParams(llp);
            // The result arrives in onActivityResult under request code Cloud.RC_SIGN_IN.
            login.setOnClickListener(v -> Cloud.startSignIn(this));
            card.addView(login);
        }
        return card;
    }

    // ================= 초대 (공부방 생성 → 공유 → 수락 → 공부방) =================

    private void createAndShareInvite() {
        // Creates the room document, then an invite that points to it, then shares the invite link
        // and opens the room as host; each step runs only after the previous write succeeds.
        Toast.makeText(this, "공부방 만드는 중...", Toast.LENGTH_SHORT).show();
        java.util.Map<String, Object> room = new java.util.HashMap<>();
        room.put("hostUid", Cloud.uid());
        room.put("hostNick", store.nick());
        // The room starts with the length the host last picked in a room, defaulting to 30
        // minutes.
        room.put("minutes", getSharedPreferences("focusbattle", MODE_PRIVATE).getInt("lastRoomMin", 30));
        room.put("subject", store.selectedSubject());
        room.put("status", "setup");
        room.put("startAt", 0);
        room.put("createdAt", System.currentTimeMillis());
        java.util.Map<String, Object> members = new java.util.HashMap<>();
        members.put(Cloud.uid(), Cloud.newMember(store.nick(), true));
        room.put("members", members);
        // The room is written first because the invite needs its generated id in sessionId.
        Cloud.db().collection("sessions").add(room)
        .addOnSuccessListener(roomRef -> {
            String sid = roomRef.getId();
            java.util.Map<String, Object> inv = new java.util.HashMap<>();
            inv.put("hostUid", Cloud.uid());
            inv.put("hostNick", store.nick());
            inv.put("sessionId", sid);
            inv.put("status", "open");
            inv.put("createdAt", System.currentTimeMillis());
            // Expires 24 × 60 × 60,000 = 86,400,000 ms (one day) after creation; showInvite
            // rejects invites past that time.
            inv.put("expiresAt", System.currentTimeMillis() + 24 * 60 * 60_000L);
            Cloud.db().collection("invites").add(inv)
                    .addOnSuccessListener(invRef -> {
                        String link = "https://focusbattle.example/invite/" + invRef.getId();
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT,
                                store.nick() + "님이 같이 공부하자고 초대했어! 집중배틀 공부방으로 와\n" + link);
                        startActivity(Intent.createChooser(share, "같이 공부하자 초대 보내기"));
                        // The room screen opens right after the share chooser is launched.
                        showTogether(sid, true);
                    })
                    .addOnFailureListener(e ->
                            Toast.makeText(this, "초대 생성 실패: " + e.getMessage(), Toast.LENGTH_LONG).show());
            })
            .addOnFailureListener(e ->
                    Toast.makeText(this, "방 생성 실패: " + e.getMessage(), Toast.LENGTH_LONG).show());
    }

    /**
     * Shows the invite page in a loading state, then fills it from the invite document: not found,
     * expired, sign-in needed, or join and decline buttons.
     */
    private void showInvite(String inviteId) {
        // State 5 stops refresh() from replacing this page while there is no session.
        screenState = 5;
        exitFocusLayer(false);
        root.removeAllViews();
        root.addView(Ui.spacer(this, 60));
        TextView t = Ui.text(this, "같이 공부 초대", 28, Ui.TEXT, true);
        Ui.center(t);
        root.addView(t, Ui.matchWrap());
        TextView sub = Ui.text(this, "초대 정보를 불러오는 중...", 14, Ui.MUTED, false);
        Ui.center(sub);
        LinearLayout.LayoutParams slp = Ui.matchWrap();
        slp.topMargin = Ui.dp(this, 12);
        root.addView(sub, slp);

        // The subtitle view was created above and is changed in place when the read finishes.
        Cloud.db().collection("invites").document(inviteId).get().addOnSuccessListener(inv -> {
            // A missing document and a failed read both end with a home button, so the user is not
            // stuck.
            if (!inv.exists()) {
                sub.setText("초대를 찾을 수 없어. 링크가 잘못됐거나 만료됐어.");
                addHomeButton();
                return;
            }
            String hostNick = inv.getString("hostNick");
            // An invite with no expiresAt field is treated as still valid.
            Long exp = inv.getLong("expiresAt");
            // Example: an invite created 25 hours ago has expiresAt in the past and is rejected.
            if (exp != null && exp < System.currentTimeMillis()) {
                sub.setText("만료된 초대야. 다시 초대해달라고 해줘.");
                addHomeButton();
                return;
            }
            sub.setText((hostNick == null ? "친구" : hostNick) + "님이 같이 공부하자고 초대했어요!\n"
                    + "몇 명이든 들어올 수 있는 공부방이야.");
            // Signing in from here returns through onActivityResult, which reopens this invite
            // using pendingInviteId.
            if (!Cloud.loggedIn()) {
                Button login = Ui.accentButton(this, "구글로 로그인하고 들어가기");
                LinearLayout.LayoutParams llp = Ui.matchWrap();
                llp.topMargin = Ui.dp(this, 24);
                login.setLayoutParams(llp);
                login.setOnClickListener(v -> Cloud.startSignIn(this));
                root.addView(login);
                addHomeButton();
            } else {
                Button accept = Ui.accentButton(this, "공부방 들어가기");
                LinearLayout.LayoutParams alp = Ui.matchWrap();
                alp.topMargin = Ui.dp(this, 24);
                accept.setLayoutParams(alp);
                // The loaded snapshot is passed along, so joinRoom uses the invite data read here.
                accept.setOnClickListener(v -> joinRoom(inv));
                root.addView(accept);
                Button decline = Ui.ghostButton(this, "다음에 할게");
                LinearLayout.LayoutParams dlp = Ui.matchWrap();
                dlp.topMargin = Ui.dp(this, 10);
                decline.setLayoutParams(dlp);
                // Declining clears the pending invite so a later sign-in does not reopen it.
                decline.setOnClickListener(v -> { pendingInviteId = null; buildHome(); });
                root.addView(decline);
            }
        }).addOnFailureListener(e -> {
            sub.setText("초대를 불러오지 못했어: " + e.getMessage());
            addHomeButton();
        });
    }

    /**
     * Appends a button that clears the pending invite and goes home.
     */
    private void addHomeButton() {
        Button home = Ui.ghostButton(this, "홈으로");
        LinearLayout.LayoutParams hlp = Ui.matchWrap();
        hlp.topMargin = Ui.dp(this, 16);
        home.setLayoutParams(hlp);
        // Clearing pendingInviteId here stops a later sign-in from jumping back to this invite.
        home.setOnClickListener(v -> { pendingInviteId = null; buildHome(); });
        root.addView(home);
    }

    /**
     * Reads the room, adds this user as a member if they are not one yet, tells the host about a
     * new guest, closes a targeted invite, then opens the room screen.
     */
    private void joinRoom(DocumentSnapshot inv) {
        // An invite without sessionId cannot lead anywhere, so the join stops with a toast.
        String sid = inv.getString("sessionId");
        if (sid == null) { Toast.makeText(this, "방 정보를 찾을 수 없어", Toast.LENGTH_LONG).show(); return; }
        // The host role comes from comparing the invite's hostUid with the signed-in uid, so a
        // host who opens their own link rejoins as host.
        boolean isHost = Cloud.uid() != null && Cloud.uid().equals(inv.getString("hostUid"));
        Cloud.db().collection("sessions").document(sid).get()
        .addOnSuccessListener(room -> {
            if (!room.exists()) { Toast.makeText(this, "방이 사라졌어", Toast.LENGTH_LONG).show(); return; }
            // Anyone already listed keeps their member entry, including any ready flag, instead of
            // having it overwritten.
            boolean already = room.get("members") instanceof java.util.Map
                    && ((java.util.Map<?, ?>) room.get("members")).containsKey(Cloud.uid());
            if (!already) {
                java.util.Map<String, Object> m = new java.util.HashMap<>();
                java.util.Map<String, Object> members = new java.util.HashMap<>();
                members.put(Cloud.uid(), Cloud.newMember(store.nick(), isHost));
                m.put("members", members);
                if (!isHost) m.put("guestUid", Cloud.uid()); // PushRelay.notifyPartner reads it
                // The merge write adds only this user's key inside members; the other members'
                // entries are kept.
                Cloud.db().collection("sessions").document(sid).set(m, SetOptions.merge());
                // Only a newly joining guest triggers a push to the host, carrying a session deep
                // link that reopens the room.
                if (!isHost) PushRelay.send(inv.getString("hostUid"), "공부방 입장",
                        store.nick() + "님이 공부방에 들어왔어", "focusbattle://session/" + sid);
            }
            // A targeted invite is answered, so it leaves the invitee's home.
            if (Cloud.uid().equals(inv.getString("targetUid")))
                Cloud.updateDoc("invites", inv.getId(), java.util.Collections.singletonMap("status", "accepted"));
            // The invite is consumed, so a later sign-in does not bring back the invite page.
            pendingInviteId = null;
            showTogether(sid, isHost);
        });
    }

    // ================= 함께 공부 (초대 수락 후) =================

    private void showTogether(String sid, boolean host) {
        // Resets the local room state, records the room and role in Store, and subscribes to the
        // room document; every later change to the room UI comes through this listener.
        screenState = 4;
        togetherSid = sid;
        togetherHost = host;
        togetherStarted = false;
        togetherStartAt = 0;
        togetherSubject = store.selectedSubject();
        // The saved id and role let the home card and the session deep link return to this room
        // later.
        store.setTogether(sid, host ? "host" : "guest", "대기");
        exitFocusLayer(false);
        // Removes the previous room's listener so callbacks from an old room stop updating this
        // one.
        if (sessionListener != null) sessionListener.remove();
        sessionListener = Cloud.listenSession(sid, (room, e) -> {
            // Snapshots are ignored unless the room screen or the focus screen is showing, so
            // leaving for home stops room rebuilds.
            if (room == null || !room.exists() || (screenState != 4 && screenState != 1)) return;
            Long mins = room.getLong("minutes");
            if (mins != null) togetherMinutes = mins.intValue();
            String subj = room.getString("subject");
            if (subj != null) togetherSubject = subj;
            Long sa = room.getLong("startAt");
            // Only a positive startAt is copied, so a scheduled start is not cleared locally by a
            // later snapshot.
            if (sa != null && sa > 0) {
                // A room that started before this entry is joined through its button with the
                // remaining minutes, not auto-started again with the full length.
                if (togetherStartAt == 0 && sa <= System.currentTimeMillis()) togetherStarted = true;
                togetherStartAt = sa;
            }
            partnerStatusText = roomSummary(room);
            if (partnerStatusView != null) partnerStatusView.setText(partnerStatusText);
            // The room UI is rebuilt only on the room screen; on the focus screen only the status
            // line is updated. Afterwards the host writes a start time when none is set and
            // everyone is ready.
            if (screenState == 4) buildTogetherUi(room);
            // 호스트: 전원 준비 완료되면 자동으로 startAt 기록 → 전원 동시 시작
            if (host && togetherStartAt == 0 && allReady(room)) startRoom(room);
        });
    }

    /**
     * Returns the members map from a room document, or an empty map when the field is missing or
     * not a map, so callers can iterate without checks.
     */
    @SuppressWarnings("unchecked")
    private java.util.Map<String, Object> membersOf(DocumentSnapshot room) {
        Object o = room.get("members");
        // The cast is unchecked; entries are still type-checked one by one where they are read.
        return o instanceof java.util.Map ? (java.util.Map<String, Object>) o : new java.util.HashMap<>();
    }

    /**
     * True only when there are at least two members and every map entry has ready = true. Example:
     * three members with one ready = false gives false.
     */
    private boolean allReady(DocumentSnapshot room) {
        java.util.Map<String, Object> members = membersOf(room);
        // A single member never auto-starts; the host can still start manually.
        if (members.size() < 2) return false;
        // Entries that are not maps are skipped rather than counted as not ready.
        for (Object v : members.values()) {
            if (v instanceof java.util.Map
                    && !Boolean.TRUE.equals(((java.util.Map<?, ?>) v).get("ready"))) return false;
        }
        return true;
    }

    /**
     * Writes a shared start time 5 s in the future and marks the room running, then notifies every
     * other member. Each device's refresh() starts its own session when its clock reaches startAt.
     */
    private void startRoom(DocumentSnapshot room) {
        java.util.Map<String, Object> m = new java.util.HashMap<>();
        // The 5 s lead gives the other devices time to receive the snapshot before the start
        // moment.
        m.put("startAt", System.currentTimeMillis() + 5_000L);
        m.put("status", "running");
        Cloud.updateDoc("sessions", togetherSid, m);
        // The sender is skipped, since the host's own device starts through refresh().
        for (String uid : membersOf(room).keySet()) {
            if (!uid.equals(Cloud.uid()))
                PushRelay.send(uid, "같이 공부 시작!", "5초 뒤 동시에 시작해", "focusbattle://session/" + togetherSid);
        }
    }

    /**
     * Counts members by status text: studying, away and completed. Any other status, such as
     * waiting, is not counted.
     */
    private String roomSummary(DocumentSnapshot room) {
        int studying = 0, away = 0, done = 0;
        for (Object v : membersOf(room).values()) {
            if (!(v instanceof java.util.Map)) continue;
            // A missing status becomes the text "null", which matches none of the three counts.
            String st = String.valueOf(((java.util.Map<?, ?>) v).get("status"));
            if ("공부 중".equals(st)) studying++;
            else if ("자리 비움".equals(st)) away++;
            else if ("완주".equals(st)) done++;
        }
        return "공부 중 " + studying + " · 자리 비움 " + away + " · 완주 " + done;
    }

    /**
     * Rebuilds the room screen from a snapshot: header, invite section (host, before start),
     * member list, time and subject settings, ready or start controls or the join button, and the
     * leave button.
     */
    private void buildTogetherUi(DocumentSnapshot room) {
        root.removeAllViews();
        // Running needs both the document's running status and a known start time, so a room
        // marked running before togetherStartAt is set still shows the setup controls.
        boolean running = "running".equals(room.getString("status")) && togetherStartAt > 0;
        TextView t = Ui.text(this, "공부방", 28, Ui.TEXT, true);
        root.addView(t, Ui.matchWrap());
        TextView sub = Ui.text(this, membersOf(room).size() + "명 · " + partnerStatusText
                + (running ? " · 진행 중" : " · 시작 전"), 14, Ui.MUTED, false);
        LinearLayout.LayoutParams slp = Ui.matchWrap();
        slp.topMargin = Ui.dp(this, 8);
        slp.bottomMargin = Ui.dp(this, 20);
        root.addView(sub, slp);

        // 초대 (시작 전, 방장만)
        if (togetherHost && !running) root.addView(inviteSection(room));

        // 멤버 현황: 상태/누적/자리비움
        LinearLayout memCard = Ui.card(this, "멤버");
        // Non-map entries are skipped, and missing fields fall back to a default nickname, the
        // waiting status and 0 seconds.
        for (java.util.Map.Entry<String, Object> e : membersOf(room).entrySet()) {
            if (!(e.getValue() instanceof java.util.Map)) continue;
            java.util.Map<?, ?> mem = (java.util.Map<?, ?>) e.getValue();
            boolean me = e.getKey().equals(Cloud.uid());
            String nick = mem.get("nick") == null ? "익명" : String.valueOf(mem.get("nick"));
            String st = mem.get("status") == null ? "대기" : String.valueOf(mem.get("status"));
            long studied = mem.get("studiedSec") instanceof Number ? ((Number) mem.get("studiedSec")).longValue() : 0;
            long awayS = mem.get("awaySec") instanceof Number ? ((Number) mem.get("awaySec")).longValue() : 0;
            long awaySince = mem.get("awaySince") instanceof Number ? ((Number) mem.get("awaySince")).longValue() : 0;
            // While a member is away, the time since awaySince is added to the stored total.
            // Example: 120 s stored and away for 90 s gives 210 s, shown as "비움 3분".
            if ("자리 비움".equals(st) && awaySince > 0)
                awayS += Math.max(0, (System.currentTimeMillis() - awaySince) / 1000);

            LinearLayout line = Ui.row(this);
            line.setGravity(Gravity.CENTER_VERTICAL);
            int p = Ui.dp(this, 8);
            line.setPadding(p, Ui.dp(this, 10), p, Ui.dp(this, 10));
            if (me) line.setBackgroundColor(Color.parseColor("#2A2110"));
            line.addView(Ui.text(this, nick + (me ? " (나)" : "")
                    + (Boolean.TRUE.equals(mem.get("host")) ? " · 방장" : ""), 15, Ui.TEXT, true), Ui.weight(1));
            TextView info = Ui.text(this, st + " · 공부 " + Store.fmtMin((int) (studied / 60))
                            + (awayS > 0 ? " · 비움 " + (awayS / 60) + "분" : ""), 13,
                    "공부 중".equals(st) ? Ui.GOOD : "자리 비움".equals(st) ? Ui.ACCENT : Ui.MUTED, false);
            line.addView(info);
            memCard.addView(line, Ui.matchWrap());
        }
        root.addView(memCard);

        // 시간 + 과목 설정 (방장만, 시작 전)
        LinearLayout card = Ui.card(this, (togetherHost && !running) ? "공부 조건 (내가 정하면 전원에게 바로 반영돼)" : "공부 조건");
        // Three fixed lengths; the one that matches togetherMinutes is drawn in the accent style.
        LinearLayout row = Ui.row(this);
        for (int i = 0; i < 3; i++) {
            final int min = new int[]{30, 60, 90}[i];
            Button b = min == togetherMinutes ? Ui.accentButton(this, min + "분") : Ui.ghostButton(this, min + "분");
            // Only the host can change the length, and only before the start.
            b.setEnabled(togetherHost && !running);
            // When locked, the current length stays fully visible and the others are dimmed to
            // half.
            if (!(togetherHost && !running)) b.setAlpha(min == togetherMinutes ? 1f : 0.5f);
            // The tap saves the choice as the next room's default and writes it to the room; the
            // highlight changes only when the snapshot comes back.
            b.setOnClickListener(v -> {
                getSharedPreferences("focusbattle", MODE_PRIVATE).edit().putInt("lastRoomMin", min).apply();
                java.util.Map<String, Object> m = new java.util.HashMap<>();
                m.put("minutes", min);
                // Every member's listener picks up the new minutes and rebuilds.
                Cloud.updateDoc("sessions", togetherSid, m);
            });
            LinearLayout.LayoutParams blp = Ui.weight(1);
            if (i < 2) blp.rightMargin = Ui.dp(this, 8);
            row.addView(b, blp);
        }
        card.addView(row, Ui.matchWrap());
        TextView subj = Ui.text(this, "과목: " + togetherSubject, 14, Ui.TEXT, true);
        LinearLayout.LayoutParams sjlp = Ui.matchWrap();
        sjlp.topMargin = Ui.dp(this, 14);
        card.addView(subj, sjlp);
        // The host's subject picker offers only the first three local subjects; the choice is
        // written to the room document.
        if (togetherHost && !running) {
            LinearLayout srow = Ui.row(this);
            LinearLayout.LayoutParams srlp = Ui.matchWrap();
            srlp.topMargin = Ui.dp(this, 8);
            java.util.List<String> subjects = store.subjects();
            // With fewer than three subjects, only those are shown.
            for (int i = 0; i < Math.min(3, subjects.size()); i++) {
                String sn = subjects.get(i);
                Button b = sn.equals(togetherSubject) ? Ui.accentButton(this, sn) : Ui.ghostButton(this, sn);
                b.setTextSize(13);
                b.setOnClickListener(v -> {
                    java.util.Map<String, Object> m = new java.util.HashMap<>();
                    m.put("subject", sn);
                    Cloud.updateDoc("sessions", togetherSid, m);
                });
                LinearLayout.LayoutParams blp = Ui.weight(1);
                if (i < 2) blp.rightMargin = Ui.dp(this, 8);
                srow.addView(b, blp);
            }
            card.addView(srow, srlp);
        }
        root.addView(card);

        if (!running) {
            // 준비 완료 버튼 (누구나)
            Object meObj = membersOf(room).get(Cloud.uid());
            // myReady is read when the screen is built; the button writes its opposite, and the
            // rebuilt UI shows the new state.
            boolean myReady = meObj instanceof java.util.Map
                    && Boolean.TRUE.equals(((java.util.Map<?, ?>) meObj).get("ready"));
            Button ready = Ui.accentButton(this, myReady ? "준비 취소" : "준비 완료");
            ready.setLayoutParams(Ui.matchWrap());
            // Any member can toggle ready; once all are ready the host's listener schedules the
            // start.
            ready.setOnClickListener(v -> Cloud.updateMember(togetherSid, Cloud.uid(), "ready", !myReady));
            root.addView(ready);
            // 방장 수동 시작
            if (togetherHost) {
                // Starts without waiting for everyone to be ready.
                Button start = Ui.greenButton(this, "지금 시작하기 (방장)");
                LinearLayout.LayoutParams stlp = Ui.matchWrap();
                stlp.topMargin = Ui.dp(this, 10);
                start.setLayoutParams(stlp);
                start.setOnClickListener(v -> startRoom(room));
                root.addView(start);
            }
            TextView hint = Ui.text(this,
                    "전원 준비하면 자동으로 동시에 시작해. 늦게 온 사람은 중간 합류도 가능해.", 12, Ui.MUTED, false);
            LinearLayout.LayoutParams hlp = Ui.matchWrap();
            hlp.topMargin = Ui.dp(this, 12);
            root.addView(hint, hlp);
        } else {
            // 진행 중: 남은 시간이 있고 아직 완주 전이면 합류/복귀 버튼을 보여준다.
            long endAt = togetherStartAt + (long) togetherMinutes * 60_000L;
            // Remaining minutes rounded up. Example: 61 s left gives (61,000 + 59,999) / 60,000 =
            // 2, and a room past its end gives 0.
            long remainMin = Math.max(0, (endAt - System.currentTimeMillis() + 59_999) / 60_000);
            Object meObj = membersOf(room).get(Cloud.uid());
            String myStatus = meObj instanceof java.util.Map && ((java.util.Map<?, ?>) meObj).get("status") != null
                    ? String.valueOf(((java.util.Map<?, ?>) meObj).get("status")) : "대기";
            // The join button appears only while time remains and this member has not completed;
            // an away member gets "come back" wording.
            if (remainMin > 0 && !"완주".equals(myStatus)) {
                Button join = Ui.accentButton(this,
                        ("자리 비움".equals(myStatus) ? "돌아와서 이어서 공부하기" : "지금 합류해서 공부하기")
                                + " (남은 " + remainMin + "분)");
                join.setLayoutParams(Ui.matchWrap());
                join.setOnClickListener(v -> rejoinSession(room, (int) remainMin));
                root.addView(join);
            } else {
                root.addView(Ui.text(this, "이번 방 세션은 끝났어. 수고했어.", 14, Ui.MUTED, false), Ui.matchWrap());
            }
        }

        // Leaving detaches the listener, clears the status line and the room id, then goes home.
        Button leave = Ui.ghostButton(this, "방 나가기 (기록은 남아)");
        LinearLayout.LayoutParams llp = Ui.matchWrap();
        llp.topMargin = Ui.dp(this, 14);
        leave.setLayoutParams(llp);
        // Store's saved room is left as it is, so the home card can still offer to go back.
        leave.setOnClickListener(v -> {
            if (sessionListener != null) sessionListener.remove();
            partnerStatusText = "";
            // With togetherSid null the room is no longer referenced locally; refresh() leaves
            // state 4 once home is built.
            togetherSid = null;
            buildHome();
        });
        root.addView(leave);
    }

    // 방 세션을 이어서 시작 — 자리비움으로 나간 경우 누적된 자리비움 시간을
    // 기록한 뒤, 남은 분만큼만 새 세션으로 집중 시작한다.
    private void rejoinSession(DocumentSnapshot room, int remainMin) {
        // If this user has a member entry, the current away stretch is folded into awaySec,
        // awaySince is cleared and the status is set to studying; the local session is then
        // started for the remaining minutes.
        Object meObj = membersOf(room).get(Cloud.uid());
        if (meObj instanceof java.util.Map) {
            java.util.Map<?, ?> mem = (java.util.Map<?, ?>) meObj;
            long awaySince = mem.get("awaySince") instanceof Number ? ((Number) mem.get("awaySince")).longValue() : 0;
            long awaySec = mem.get("awaySec") instanceof Number ? ((Number) mem.get("awaySec")).longValue() : 0;
            // Example: 300 s stored plus an away stretch that began 120 s ago gives 420 s.
            if (awaySince > 0) awaySec += Math.max(0, (System.currentTimeMillis() - awaySince) / 1000);
            java.util.Map<String, Object> mf = new java.util.HashMap<>();
            mf.put("awaySec", awaySec);
            // 0 marks the member as no longer away, so buildTogetherUi stops adding elapsed away
            // time.
            mf.put("awaySince", 0);
            mf.put("status", "공부 중");
            Cloud.updateMemberFields(togetherSid, Cloud.uid(), mf);
        }
        // Local record of the room and role with the studying status, written before the session
        // starts.
        store.setTogether(togetherSid, togetherHost ? "host" : "guest", "공부 중");
        // Marked as started so refresh() does not also run the scheduled auto-start for this room.
        togetherStarted = true;
        // At least one minute, even if the rounding produced 0.
        startSession(Math.max(1, remainMin));
    }

    // ================= 실시간 주간 랭킹 =================

    // 랭킹 카드를 다시 붙이기 전에 이전 리스너를 먼저 떼어낸다
    private void attachRanking() {
        // Detaches the old listener first, then either shows a sign-in hint or subscribes to the
        // top 20 users by weekMin.
        if (rankListener != null) rankListener.remove();
        // Without a container there is nowhere to draw, so no new listener is attached.
        if (rankContainer == null) return;
        // Signed-out users get only the hint text; no query is made.
        if (!Cloud.loggedIn()) {
            rankContainer.removeAllViews();
            rankContainer.addView(Ui.text(this, "로그인하면 실제 사용자 랭킹에 참여할 수 있어.", 13, Ui.MUTED, false),
                    Ui.matchWrap());
            return;
        }
        // Live query: top 20 by weekly minutes in descending order, rebuilt on every change.
        rankListener = Cloud.db().collection("users")
                .orderBy("weekMin", Query.Direction.DESCENDING)
                .limit(20)
                .addSnapshotListener((snap, e) -> {
                    // Updates are ignored while home is not showing, so the other screens are not
                    // touched.
                    if (snap == null || rankContainer == null || screenState != 0) return;
                    rankContainer.removeAllViews();
                    // Rows whose weekKey differs from the current week are skipped. rank counts
                    // only the rows kept, so the shown ranks stay consecutive even when stale rows
                    // come first.
                    String wk = Cloud.weekKey();
                    int rank = 0;
                    for (DocumentSnapshot d : snap.getDocuments()) {
                        // Example: a user who last synced in an earlier week is left out, even if
                        // their stored weekMin is higher.
                        if (!wk.equals(d.getString("weekKey"))) continue;
                        rank++;
                        boolean me = d.getId().equals(Cloud.uid());
                        Long week = d.getLong("weekMin");
                        Long esc = d.getLong("escapes");
                        LinearLayout line = Ui.row(this);
                        line.setGravity(Gravity.CENTER_VERTICAL);
                        int p = Ui.dp(this, 8);
                        line.setPadding(p, Ui.dp(this, 10), p, Ui.dp(this, 10));
                        if (me) line.setBackgroundColor(Color.parseColor("#2A2110"));
                        TextView no = Ui.text(this, String.valueOf(rank), 15, Ui.MUTED, true);
                        no.setWidth(Ui.dp(this, 30));
                        Ui.center(no);
                        line.addView(no);
                        line.addView(Ui.text(this, (d.getString("nick") == null ? "익명" : d.getString("nick")) + (me ? " (나)" : ""), 15, Ui.TEXT, true), Ui.weight(1));
                        TextView escV = Ui.text(this, "도망 " + (esc == null ? 0 : esc), 12, Ui.BAD, false);
                        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        elp.rightMargin = Ui.dp(this, 10);
                        line.addView(escV, elp);
                        line.addView(Ui.text(this, Store.fmtMin(week == null ? 0 : week.intValue()), 15, Ui.ACCENT, true));
                        rankContainer.addView(line, Ui.matchWrap());
                    }
                    // If no row matches the current week, an encouragement line is shown instead
                    // of an empty card.
                    if (rank == 0) rankContainer.addView(Ui.text(this,
                            "아직 이번 주 기록이 없어. 첫 완주로 1등 먹어봐.", 13, Ui.MUTED, false), Ui.matchWrap());
                });
    }

    // ================= "같이 공부하자" 타겟 한정 초대 수신 =================
    // invites 중 targetUid == 내 uid && status open && 만료 안 된 것을 로그인 직후부터
    // 지켜본다. 하나라도 있으면 홈 화면에 들어가기 버튼이 보인다.
    private void listenMyInvites() {
        // Watches open invites whose targetUid is this user and keeps the first one that has not
        // expired; home shows it as a button.
        if (!Cloud.loggedIn()) return;
        // Replaces any earlier listener so signing in again does not leave two of them running.
        if (myInvitesListener != null) myInvitesListener.remove();
        // Matches targetUid and open status; invites without a targetUid, such as shared links,
        // never appear here.
        myInvitesListener = Cloud.db().collection("invites")
            .whereEqualTo("targetUid", Cloud.uid())
            .whereEqualTo("status", "open")
            .addSnapshotListener((snap, e) -> {
                // A null snapshot (error case) changes nothing.
                if (snap == null) return;
                String foundId = null, foundFrom = null;
                for (DocumentSnapshot d : snap.getDocuments()) {
                    Long exp = d.getLong("expiresAt");
                    // Invites without expiresAt are kept; expired ones are skipped and the next is
                    // checked.
                    if (exp != null && exp < System.currentTimeMillis()) continue; // 만료
                    foundId = d.getId();
                    foundFrom = d.getString("hostNick");
                    break;
                }
                // Changed when one side is null and the other is not, or when both are ids that
                // differ. Example: null to "x1" is a change, "x1" to "x1" is not.
                boolean changed = (foundId == null) != (incomingInviteId == null)
                        || (foundId != null && !foundId.equals(incomingInviteId));
                incomingInviteId = foundId;
                incomingInviteFrom = foundFrom;
                // Home is rebuilt only on a change and only when home is showing, so other screens
                // are not interrupted.
                if (changed && screenState == 0) buildHome();
            });
    }

    // ================= 함께 공부: 초대 관리 =================

    private final java.util.Set<String> inviteTargets = new java.util.HashSet<>();

    /**
     * Card with a share-link button, a checklist of up to 30 recently updated users (excluding
     * self and current members), and a send button. The ticks live in inviteTargets, which
     * survives room UI rebuilds.
     */
    private LinearLayout inviteSection(DocumentSnapshot room) {
        LinearLayout card = Ui.card(this, "초대");
        Button share = Ui.ghostButton(this, "초대 링크 공유 (카카오톡 등)");
        share.setLayoutParams(Ui.matchWrap());
        share.setOnClickListener(v -> shareInviteLink());
        card.addView(share);
        // 로그인한 사용자 중 선택해서 바로 초대 (users 컬렉션 기반)
        LinearLayout memberList = Ui.column(this);
        LinearLayout.LayoutParams mlp = Ui.matchWrap();
        mlp.topMargin = Ui.dp(this, 12);
        card.addView(memberList, mlp);
        memberList.addView(Ui.text(this, "회원 불러오는 중...", 13, Ui.MUTED, false), Ui.matchWrap());
        Button send = Ui.accentButton(this, "체크한 사람에게 초대 보내기");
        LinearLayout.LayoutParams slp = Ui.matchWrap();
        slp.topMargin = Ui.dp(this, 12);
        send.setLayoutParams(slp);
        send.setOnClickListener(v -> sendInvitesToChecked());
        card.addView(send);

        // A one-time read rather than a listener; the list shows the state at the moment the room
        // screen was built.
        Cloud.db().collection("users").orderBy("updatedAt", Query.Direction.DESCENDING).limit(30)
            .get().addOnSuccessListener(snap -> {
                memberList.removeAllViews();
                int shown = 0;
                for (DocumentSnapshot d : snap.getDocuments()) {
                    String uid = d.getId();
                    // Skips self and anyone already in the room, using the room snapshot passed
                    // in.
                    if (uid.equals(Cloud.uid()) || membersOf(room).containsKey(uid)) continue;
                    shown++;
                    String nick = d.getString("nick") == null ? "익명" : d.getString("nick");
                    LinearLayout line = Ui.row(this);
                    line.setGravity(Gravity.CENTER_VERTICAL);
                    int p = Ui.dp(this, 8);
                    line.setPadding(p, Ui.dp(this, 10), p, Ui.dp(this, 10));
                    // Each tick mark is drawn from inviteTargets, so choices made before a rebuild
                    // show again.
                    TextView check = Ui.text(this, inviteTargets.contains(uid) ? "☑" : "☐", 20,
                            inviteTargets.contains(uid) ? Ui.GOOD : Ui.MUTED, true);
                    check.setWidth(Ui.dp(this, 40));
                    Ui.center(check);
                    line.addView(check);
                    line.addView(Ui.text(this, nick, 15, Ui.TEXT, true), Ui.weight(1));
                    Long week = d.getLong("weekMin");
                    line.addView(Ui.text(this, "이번 주 " + Store.fmtMin(week == null ? 0 : week.intValue()), 12, Ui.MUTED, false));
                    // A tap toggles membership in the set, then updates the tick, its color and
                    // the send button's count directly, without a rebuild.
                    line.setOnClickListener(v -> {
                        if (inviteTargets.contains(uid)) inviteTargets.remove(uid);
                        else inviteTargets.add(uid);
                        check.setText(inviteTargets.contains(uid) ? "☑" : "☐");
                        check.setTextColor(inviteTargets.contains(uid) ? Ui.GOOD : Ui.MUTED);
                        send.setText(inviteTargets.isEmpty() ? "체크한 사람에게 초대 보내기"
                                : inviteTargets.size() + "명에게 초대 보내기");
                    });
                    memberList.addView(line, Ui.matchWrap());
                }
                if (shown == 0) memberList.addView(Ui.text(this,
                        "아직 다른 회원이 없어. 링크로 초대해봐.", 13, Ui.MUTED, false), Ui.matchWrap());
            }).addOnFailureListener(e -> {
                memberList.removeAllViews();
                memberList.addView(Ui.text(this, "회원 목록을 못 불러왔어.", 13, Ui.MUTED, false), Ui.matchWrap());
            });
        return card;
    }

    /**
     * Writes a new open invite with no targetUid for the current room and shares its link; each
     * tap creates another document.
     */
    private void shareInviteLink() {
        java.util.Map<String, Object> inv = new java.util.HashMap<>();
        inv.put("hostUid", Cloud.uid());
        inv.put("hostNick", store.nick());
        inv.put("sessionId", togetherSid);
        inv.put("status", "open");
        inv.put("createdAt", System.currentTimeMillis());
        inv.put("expiresAt", System.currentTimeMillis() + 24 * 60 * 60_000L);
        // The share sheet opens only after the write succeeds; a failure produces no message.
        Cloud.db().collection("invites").add(inv).addOnSuccessListener(ref -> {
            String link = "https://focusbattle.example/invite/" + ref.getId();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT,
                    store.nick() + "님이 같이 공부하자고 초대했어! 집중배틀 공부방으로 와\n" + link);
            startActivity(Intent.createChooser(share, "같이 공부하자 초대 보내기"));
        });
    }

    /**
     * Writes one targeted invite per ticked user and pushes an invite deep link to each after its
     * write succeeds; the ticks are then cleared.
     */
    private void sendInvitesToChecked() {
        if (inviteTargets.isEmpty()) {
            Toast.makeText(this, "초대할 사람을 체크해줘", Toast.LENGTH_SHORT).show();
            return;
        }
        int n = inviteTargets.size();
        // Each lambda captures its own targetUid, so clearing the set below does not affect pushes
        // still pending.
        for (String targetUid : inviteTargets) {
            java.util.Map<String, Object> inv = new java.util.HashMap<>();
            inv.put("hostUid", Cloud.uid());
            inv.put("hostNick", store.nick());
            inv.put("sessionId", togetherSid);
            inv.put("targetUid", targetUid);
            inv.put("status", "open");
            inv.put("createdAt", System.currentTimeMillis());
            inv.put("expiresAt", System.currentTimeMillis() + 24 * 60 * 60_000L);
            Cloud.db().collection("invites").add(inv).addOnSuccessListener(ref -> {
                PushRelay.send(targetUid, "같이 공부하자 초대",
                        store.nick() + "님이 공부방으로 초대했어",
                        "focusbattle://invite/" + ref.getId());
            });
        }
        // Cleared right away, before the asynchronous writes finish.
        inviteTargets.clear();
        // The count n was taken before the loop, so the toast reports how many invites were
        // requested, not how many were confirmed.
        Toast.makeText(this, n + "명에게 초대 보냈어", Toast.LENGTH_SHORT).show();
    }
}
