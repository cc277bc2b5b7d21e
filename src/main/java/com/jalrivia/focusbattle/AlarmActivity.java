/*
 * Shows a full-screen alarm over the lock screen when a focus session ends, and counts down to the
 * acknowledgement deadline held in Store. A main-thread loop re-reads Store on every tick, so the
 * screen never keeps its own timer state. The loop closes the activity once the session is
 * inactive or its phase is no longer "alarm". The button forwards an ACK action to FocusService
 * and closes without checking the deadline itself.
 */
package com.jalrivia.focusbattle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// 10초 응답창 (잠금화면 위에도 표시). 루프마다 store를 다시 읽어 카운트다운.
public class AlarmActivity extends Activity {
    /**
     * Updated only by loop, which recomputes the text from the stored deadline each tick.
     */
    private TextView countdown;
    private Store store;
    /**
     * Bound to the main looper so loop can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new Store(this);
        // 잠금화면 위 표시 + 화면 켜기
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        LinearLayout root = Ui.column(this);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Ui.BG);
        int pad = Ui.dp(this, 24);
        root.setPadding(pad, pad, pad, pad);

        TextView title = Ui.text(this, "끝났다", 28, Ui.TEXT, true);
        Ui.center(title);
        root.addView(title, Ui.matchWrap());

        // The minutes value is read once here and is not refreshed by loop.
        TextView msg = Ui.text(this, store.sMin() + "분 끝! 10초 안에 꺼야 누적돼",
                16, Color.parseColor("#FFD9A8"), false);
        Ui.center(msg);
        LinearLayout.LayoutParams mlp = Ui.matchWrap();
        mlp.topMargin = Ui.dp(this, 8);
        root.addView(msg, mlp);

        countdown = Ui.text(this, "10.0", 64, Ui.TEXT, true);
        Ui.center(countdown);
        LinearLayout.LayoutParams clp = Ui.matchWrap();
        clp.topMargin = Ui.dp(this, 16);
        clp.bottomMargin = Ui.dp(this, 28);
        root.addView(countdown, clp);

        Button ack = Ui.accentButton(this, "알람 끄기");
        ack.setTextSize(22);
        ack.setPadding(Ui.dp(this,44), Ui.dp(this,18), Ui.dp(this,44), Ui.dp(this,18));
        // Sends the ACK action and finishes at once, even after the countdown shows 0.0.
        ack.setOnClickListener(v -> {
            Intent svc = new Intent(this, FocusService.class).setAction("com.jalrivia.focusbattle.ACK");
            startService(svc);
            finish();
        });
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(ack, blp);

        setContentView(root);
    }

    /**
     * Removing before posting keeps a repeated onResume from running two loops in parallel.
     */
    @Override protected void onResume() { super.onResume(); handler.removeCallbacks(loop); handler.post(loop); }
    /**
     * Ticking stops while hidden. On return the display catches up because loop recomputes time
     * left from the deadline.
     */
    @Override protected void onPause()  { super.onPause(); handler.removeCallbacks(loop); }

    private final Runnable loop = new Runnable() {
        @Override public void run() {
            // Any exception from stopLockTask is swallowed so finish() still runs.
            if (!store.active() || !"alarm".equals(store.sPhase())) {
                try { stopLockTask(); } catch (Exception ignored) {}
                finish();   // 알람 단계가 아니면 종료
                return;
            }
            // If the deadline is 7,340 ms away, 7340 / 1000.0 = 7.34, which displays as "7.3".
            long left = store.sAckDeadline() - System.currentTimeMillis();
            // Past the deadline the text stays at 0.0 and polling slows to 300 ms until Store's
            // phase changes and the check above closes the screen.
            if (left <= 0) {
                countdown.setText("0.0");
                handler.postDelayed(this, 300);
                return;
            }
            countdown.setText(String.format("%.1f", left / 1000.0));
            // A 50 ms period is fine enough for the tenths digit to change smoothly.
            handler.postDelayed(this, 50);
        }
    };
}
