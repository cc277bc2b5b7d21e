/*
 * Renders falling snowflakes and a two-layer snow hill whose height follows a fill ratio computed
 * from focus minutes. In focus mode, a main-thread Runnable reposts itself about every 33 ms. Each
 * tick runs step, which moves the flakes, eases displayedRatio toward targetRatio and decays
 * per-vertex drift bumps left where flakes land, then invalidates. onDraw samples the hill heights
 * into frontY/backY and turns them into smooth quadratic paths. Home-hill mode allocates no flake
 * arrays and never starts the ticker, so its ratio changes only through the setters. Flakes are
 * created at the first nonzero size, and the ticker runs only while started, attached and visible.
 */
package com.jalrivia.focusbattle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

/**
 * 내리는 눈 입자와 진행률만큼 쌓이는 눈 언덕을 그리는 네이티브 View.
 *
 * 모드:
 *  - MODE_FOCUS: 눈 입자 애니메이션 + 착지 지점에 drift가 쌓이는 눈밭.
 *  - MODE_HOME_HILL: 입자 없이 옅은 색의 정적 눈 언덕만 그린다.
 *
 * 과부하 방어: 고정 입자 수·dt clamp·프레임당 1회 draw.
 */
public class SnowView extends View {

    /**
     * The mode is fixed at construction. Most branches test only for MODE_FOCUS.
     */
    public static final int MODE_FOCUS = 0;
    public static final int MODE_HOME_HILL = 1;

    /** computeFillRatio에서 눈밭이 가득 찼다고 보는 최소 분. */
    public static final float DEFAULT_FULL_MINUTES = 240f;

    /**
     * The flake count is fixed. Every per-flake array has this length, and step and onDraw walk
     * all entries.
     */
    public static final int MAX_FLAKES = 96;

    /**
     * This is the target frame period, roughly 30 fps. frameTicker shortens each delay by the time
     * spent in that frame.
     */
    private static final long FRAME_INTERVAL_MS = 33L;

    // 능선 샘플 구간 수. 정점 배열은 SAMPLES + 1 개.
    private static final int SAMPLES = 36;

    // 입자 상태 — 집중 모드에서만 할당한다.
    private final float[] fx;
    private final float[] fy;
    private final float[] fr;
    private final float[] fSpeedY;
    private final float[] fWindVx;
    private final float[] fSwayAmp;
    private final float[] fSwayFreq;
    private final float[] fPhase;
    private final int[] fAlpha;

    // 능선을 부드럽게 그리는 캐시 경로(매 프레임 재할당 대신 reset 재사용)
    private final Path frontPath = new Path();
    private final Path backPath = new Path();
    private final Path rimPath = new Path();
    private final Matrix shaderMatrix = new Matrix();
    private final Paint flakePaint;
    private final Paint frontPaint;
    private final Paint backPaint;
    private final Paint rimPaint;
    private final LinearGradient frontShader;
    private final LinearGradient backShader;
    private final Runnable frameTicker = new Runnable() {
        @Override public void run() {
            // The flag is cleared first so that an early return below leaves scheduleNextIfReady
            // free to post again later.
            tickerScheduled = false;
            if (!running || mode != MODE_FOCUS
                    || getVisibility() != VISIBLE || getWindowVisibility() != VISIBLE) return;
            long now = SystemClock.uptimeMillis();
            // dt is clamped to 1–80 ms, so after a stall the flakes advance at most 80 ms of
            // motion instead of jumping.
            float dtSec = lastFrameMs > 0 ? (now - lastFrameMs) / 1000f : 0.033f;
            if (dtSec < 0.001f) dtSec = 0.001f;
            if (dtSec > 0.08f) dtSec = 0.08f;
            lastFrameMs = now;

            step(dtSec);
            invalidate();

            long spent = SystemClock.uptimeMillis() - now;
            // Example: a tick that spends 5 ms waits 28 ms. One that spends 20 ms gets max(16, 13)
            // = 16 ms.
            long delay = Math.max(16L, FRAME_INTERVAL_MS - spent);
            tickerScheduled = true;
            postDelayed(this, delay);
        }
    };

    private final int mode;
    private final float density;
    private final Random rng = new Random();

    // drift 여진 성분(정점별). 앱 재시작에 영속하지 않음.
    private final float[] localDrift = new float[SAMPLES + 1];
    /**
     * This scratch buffer lets the smoothing pass read unmodified neighbour values before they are
     * written back.
     */
    private final float[] nextDrift = new float[SAMPLES + 1];
    /**
     * Screen y values per ridge vertex are filled in each onDraw and consumed by
     * buildSmoothHillPath.
     */
    private final float[] frontY = new float[SAMPLES + 1];
    private final float[] backY = new float[SAMPLES + 1];

    // 타겟/표시 fillRatio — 집중 모드에서는 표시값이 step()에서 목표로 보간된다.
    private float targetRatio = 0f;
    private float displayedRatio = 0f;

    /**
     * Sway phase depends on this clock, which both step and onDraw read, so a flake is drawn where
     * its landing was tested.
     */
    private float elapsedSec = 0f;
    private boolean initializedFlakes = false;
    private boolean running = false;
    /**
     * This prevents a second post of frameTicker while one is already queued.
     */
    private boolean tickerScheduled = false;
    private long lastFrameMs = 0L;

    public SnowView(Context context, int mode) {
        super(context);
        this.mode = mode;
        // The screen density scale is used by dp() to convert dp values to pixels.
        density = context.getResources().getDisplayMetrics().density;

        // The flake arrays exist only in focus mode. Every method that touches them first checks
        // the mode or initializedFlakes.
        if (mode == MODE_FOCUS) {
            fx = new float[MAX_FLAKES];
            fy = new float[MAX_FLAKES];
            fr = new float[MAX_FLAKES];
            fSpeedY = new float[MAX_FLAKES];
            fWindVx = new float[MAX_FLAKES];
            fSwayAmp = new float[MAX_FLAKES];
            fSwayFreq = new float[MAX_FLAKES];
            fPhase = new float[MAX_FLAKES];
            fAlpha = new int[MAX_FLAKES];
        } else {
            fx = null;
            fy = null;
            fr = null;
            fSpeedY = null;
            fWindVx = null;
            fSwayAmp = null;
            fSwayFreq = null;
            fPhase = null;
            fAlpha = null;
        }

        flakePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        flakePaint.setStyle(Paint.Style.FILL);

        frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        frontPaint.setStyle(Paint.Style.FILL);

        backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setStyle(Paint.Style.FILL);

        rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(dp(1.2f));
        rimPaint.setStrokeCap(Paint.Cap.ROUND);
        rimPaint.setStrokeJoin(Paint.Join.ROUND);
        rimPaint.setColor(mode == MODE_FOCUS ? Color.argb(220, 255, 255, 255) : Color.argb(82, 245, 247, 250));

        // 모드별 눈밭 그라데이션: 집중 모드는 불투명한 눈빛, 홈 언덕은 옅은 반투명.
        if (mode == MODE_FOCUS) {
            // Gradients span y 0..1. onDraw maps them through shaderMatrix onto each layer's
            // highest point down to the bottom edge.
            frontShader = new LinearGradient(0f, 0f, 0f, 1f,
                    new int[] {
                            Color.rgb(244, 246, 250),
                            Color.rgb(221, 227, 236),
                            Color.rgb(190, 198, 212)
                    },
                    new float[] { 0f, 0.55f, 1f },
                    Shader.TileMode.CLAMP);
            backShader = new LinearGradient(0f, 0f, 0f, 1f,
                    Color.argb(58, 232, 238, 246),
                    Color.argb(14, 232, 238, 246),
                    Shader.TileMode.CLAMP);
        } else {
            frontShader = new LinearGradient(0f, 0f, 0f, 1f,
                    new int[] {
                            Color.argb(44, 242, 245, 250),
                            Color.argb(24, 224, 230, 240),
                            Color.argb(12, 208, 216, 228)
                    },
                    new float[] { 0f, 0.55f, 1f },
                    Shader.TileMode.CLAMP);
            backShader = new LinearGradient(0f, 0f, 0f, 1f,
                    Color.argb(22, 242, 245, 250),
                    Color.argb(4, 242, 245, 250),
                    Shader.TileMode.CLAMP);
        }
        frontPaint.setShader(frontShader);
        backPaint.setShader(backShader);
    }

    /**
     * 집중 분량을 눈밭 채움 비율(0~1)로 바꾼다. 첫 1분까지 최대 0.12가 올라가고,
     * 나머지 0.88은 max(DEFAULT_FULL_MINUTES, goalMin) 분에 걸쳐 선형으로 채워진다.
     * 0보다 크면 최소 0.12를 보장한다.
     */
    public static float computeFillRatio(float effectiveMinutes, int goalMin) {
        // Zero or negative minutes give 0, and nothing is drawn for the hill.
        if (effectiveMinutes <= 0f) return 0f;
        // A goal above 240 minutes stretches the linear part over the goal instead.
        float fullMin = Math.max(DEFAULT_FULL_MINUTES, goalMin);
        float base = Math.min(1f, effectiveMinutes) * 0.12f;
        float linear = Math.min(1f, effectiveMinutes / fullMin) * 0.88f;
        // Example: 30 min with goal 60 gives fullMin 240, base 0.12, linear 0.125 × 0.88 = 0.11,
        // total 0.23. At 0.5 min the sum is about 0.062, which is raised to 0.12.
        return Math.max(0.12f, Math.min(1f, base + linear));
    }

    /**
     * 목표 비율을 갱신한다. 홈 언덕 모드는 애니메이션이 없으므로 의미 있는 변화가 있을 때 즉시 반영한다.
     */
    public void setProgressMinutes(float effectiveMinutes, int goalMin) {
        float next = computeFillRatio(effectiveMinutes, goalMin);
        targetRatio = next;
        // Home mode shows the change immediately only when it exceeds 0.0005 or drops to zero.
        // Focus mode leaves easing to step.
        if (mode == MODE_HOME_HILL
                && (Math.abs(displayedRatio - next) > 0.0005f || (next == 0f && displayedRatio != 0f))) {
            displayedRatio = next;
            invalidate();
        }
    }

    /** 보간 없이 목표와 표시 비율을 동시에 설정한다. */
    public void setProgressMinutesImmediate(float effectiveMinutes, int goalMin) {
        float next = computeFillRatio(effectiveMinutes, goalMin);
        targetRatio = next;
        displayedRatio = next;
        invalidate();
    }

    /**
     * 눈 입자 애니메이션 lifecycle. 창 복귀 시 밀린 프레임을 따라잡지 않고,
     * stop 중에는 main-thread runnable을 완전히 취소한다.
     */
    public void startAnimation() {
        // Home-hill views ignore this call and never animate.
        if (mode != MODE_FOCUS) return;
        running = true;
        scheduleNextIfReady();
    }

    public void stopAnimation() {
        running = false;
        cancelTicker();
    }

    private void scheduleNextIfReady() {
        if (!running || mode != MODE_FOCUS || tickerScheduled) return;
        // If the view is not attached or visible yet, nothing is posted; the attach and visibility
        // callbacks call this again later.
        if (!isAttachedToWindow() || getVisibility() != VISIBLE || getWindowVisibility() != VISIBLE) return;
        // Resetting the clock makes the first dt after a resume about one frame instead of the
        // whole pause.
        lastFrameMs = SystemClock.uptimeMillis();
        tickerScheduled = true;
        postDelayed(frameTicker, FRAME_INTERVAL_MS);
    }

    private void cancelTicker() {
        removeCallbacks(frameTicker);
        tickerScheduled = false;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNextIfReady();
    }

    @Override protected void onDetachedFromWindow() {
        // The ticker is cancelled before the view leaves the window so no frame runs while
        // detached.
        cancelTicker();
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) scheduleNextIfReady();
        else cancelTicker();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) scheduleNextIfReady();
        else cancelTicker();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped so that initFlakes always receives real bounds.
        if (w <= 0 || h <= 0) return;
        if (mode == MODE_FOCUS) {
            if (!initializedFlakes) {
                initFlakes(w, h);
                initializedFlakes = true;
            } else if (oldw > 0 && oldh > 0) {
                // 레이아웃 크기 변화에 맞춰 입자 위치를 스케일한다.
                float scaleX = w / (float) oldw;
                float scaleY = h / (float) oldh;
                for (int i = 0; i < MAX_FLAKES; i++) {
                    fx[i] *= scaleX;
                    fy[i] *= scaleY;
                }
            }
        }
    }

    // ===== 생성 (첫 크기 확정 시 1회) =====
    private void initFlakes(int w, int h) {
        // Starting heights are spread over the full height so the screen is already populated on
        // the first frame.
        for (int i = 0; i < MAX_FLAKES; i++) configureFlake(i, w, rng.nextFloat() * h);
    }

    private void configureFlake(int i, int w, float startY) {
        float r = rng.nextFloat();
        float radiusDp, speedDp;
        int alpha;
        // There are three tiers with probabilities of 42%, 38% and 20%. Larger flakes fall faster
        // and are more opaque.
        if (r < 0.42f) {
            radiusDp = 1.0f + rng.nextFloat() * 0.65f;   // 1.0~1.65
            speedDp = 16f + rng.nextFloat() * 12f;       // 16~28
            alpha = 72 + rng.nextInt(54);                // 72~125
        } else if (r < 0.80f) {
            radiusDp = 1.65f + rng.nextFloat() * 0.8f;   // 1.65~2.45
            speedDp = 28f + rng.nextFloat() * 16f;       // 28~44
            alpha = 128 + rng.nextInt(58);               // 128~185
        } else {
            radiusDp = 2.45f + rng.nextFloat() * 1.05f;  // 2.45~3.5
            speedDp = 44f + rng.nextFloat() * 18f;       // 44~62
            alpha = 186 + rng.nextInt(52);               // 186~237
        }

        fx[i] = rng.nextFloat() * w;
        fy[i] = startY;
        fr[i] = dp(radiusDp);
        fSpeedY[i] = dp(speedDp);
        fWindVx[i] = dp(-3.5f + rng.nextFloat() * 7f); // ±3.5dp/s
        fSwayAmp[i] = dp(6f + rng.nextFloat() * 13f);
        fSwayFreq[i] = 0.45f + rng.nextFloat() * 0.75f;
        fPhase[i] = (float) (rng.nextFloat() * Math.PI * 2);
        fAlpha[i] = alpha;
    }

    // ===== 업데이트 — 고정 입자 수만 갱신, 할당 0 =====
    private void step(float dt) {
        int w = getWidth(), h = getHeight();
        // Ticks before the first sizing do nothing.
        if (w <= 0 || h <= 0 || !initializedFlakes) return;
        elapsedSec += dt;

        // 표시 fillRatio 보간 (눈밭이 부드럽게 차오름)
        final float smooth = 3.2f;
        // This is exponential easing. At dt 0.033 it closes about 10.6% of the gap per frame, and
        // at the 0.08 cap 25.6%. The min(1) prevents overshoot.
        displayedRatio += (targetRatio - displayedRatio) * Math.min(1f, smooth * dt);
        // Snapping ends the easing exactly instead of approaching the target forever.
        if (Math.abs(targetRatio - displayedRatio) < 0.0002f) displayedRatio = targetRatio;

        // drift 여진 감쇠 (지수) + 이웃 정점으로 번짐
        float decay = (float) Math.pow(0.72, dt);
        for (int s = 0; s <= SAMPLES; s++) {
            float left = localDrift[Math.max(0, s - 1)];
            float right = localDrift[Math.min(SAMPLES, s + 1)];
            float smoothed = localDrift[s] * 0.68f + (left + right) * 0.16f;
            nextDrift[s] = smoothed * decay;
        }
        System.arraycopy(nextDrift, 0, localDrift, 0, SAMPLES + 1);

        // This uses the same threshold onDraw uses to skip the hill, so flakes never land on an
        // undrawn surface.
        boolean hasFill = displayedRatio > 0.0008f;

        float snagCapPx = dp(4.5f);
        float widthMargin = dp(12f);
        for (int i = 0; i < MAX_FLAKES; i++) {
            fy[i] += fSpeedY[i] * dt;
            fx[i] += fWindVx[i] * dt;
            // A flake leaving more than 12 dp past either side wraps to the opposite margin.
            if (fx[i] < -widthMargin) fx[i] += w + widthMargin * 2f;
            else if (fx[i] > w + widthMargin) fx[i] -= w + widthMargin * 2f;

            // Sway is applied only to the rendered position; the stored fx follows wind alone.
            float renderX = fx[i] + (float) Math.sin(elapsedSec * fSwayFreq[i] + fPhase[i]) * fSwayAmp[i];
            float renderY = fy[i];
            float surfaceY;
            if (!hasFill) {
                // With no hill, the surface lies just below the bottom edge, so flakes respawn
                // after leaving the screen.
                surfaceY = h + fr[i] * 2f;
            } else {
                surfaceY = surfaceYAt(renderX, w, h);
            }

            // 표면에 닿은 입자는 그 자리에 drift를 남기고 화면 위에서 다시 태어난다.
            if (renderY >= surfaceY) {
                if (hasFill && renderX >= 0f && renderX <= w) {
                    // The landing x maps to the nearest ridge vertex. For example, the centre of
                    // the view maps to round(0.5 × 36) = 18.
                    int idx = Math.max(0, Math.min(SAMPLES, Math.round(renderX / w * SAMPLES)));
                    // Each landing raises that vertex by 35% of the flake radius, capped at 4.5
                    // dp.
                    localDrift[idx] = Math.min(snagCapPx, localDrift[idx] + fr[i] * 0.35f);
                }
                // The flake respawns with new random traits just above the top edge, staggered by
                // up to 18 dp.
                configureFlake(i, w, -fr[i] * 2f - rng.nextFloat() * dp(18f));
            }
        }
    }

    // ===== 형태 함수 =====
    /** 이 면적에서 허용하는 최대 눈 높이. */
    private float maxPileHeight(int h) {
        return h * (mode == MODE_FOCUS ? 0.42f : 0.78f);
    }

    /**
     * 앞 능선 높이: 세 파동의 합 + (집중 모드에서 {@code sampleIdx}가 0 이상이면) 해당 정점의 drift.
     * 파동 진폭은 모드별 상한(dp)으로 제한되고, 결과는 하한 {@code dp(1.5f)}로 clamp한다.
     */
    private float computeFrontHeight(float u, int h, int sampleIdx) {
        // amp is the base pile height. Below 0.1 px the hill is treated as absent.
        float amp = maxPileHeight(h) * displayedRatio;
        if (amp <= 0.1f) return 0f;

        float maxWaveAmp = dp(mode == MODE_FOCUS ? 22f : 11f);
        // The wave swing is 26% of the base, capped at 22 dp in focus mode or 11 dp otherwise.
        float waveAmp = Math.min(amp * 0.26f, maxWaveAmp);
        // The weights 0.52 + 0.30 + 0.18 sum to 1, so wave stays within −1..1.
        float wave = (float) Math.sin(u * Math.PI * 1.35 + 0.35) * 0.52f
                + (float) Math.cos(u * Math.PI * 2.5 - 0.7) * 0.30f
                + (float) Math.sin(u * Math.PI * 3.8 + 1.2) * 0.18f;
        float drift = mode == MODE_FOCUS && sampleIdx >= 0 ? localDrift[sampleIdx] : 0f;
        return Math.max(dp(1.5f), wave * waveAmp + amp + drift);
    }

    private float computeBackHeight(float u, int h) {
        // The back layer's base is 12% taller than the front so that it peeks out behind it.
        float amp = maxPileHeight(h) * displayedRatio * 1.12f;
        if (amp <= 0.1f) return 0f;
        float maxBackWaveAmp = dp(mode == MODE_FOCUS ? 26f : 13f);
        float backWaveAmp = Math.min(amp * 0.28f, maxBackWaveAmp);
        float wave = (float) Math.cos(u * Math.PI * 1.55 + 0.9) * 0.58f
                + (float) Math.sin(u * Math.PI * 2.85 + 0.2) * 0.42f;
        return Math.max(dp(2f), wave * backWaveAmp + amp);
    }

    /** x 위치의 실제 눈 표면 y좌표. */
    private float surfaceYAt(float x, int w, int h) {
        // x is normalised to 0..1, and Math.max(1, w) avoids dividing by zero.
        float u = Math.max(0f, Math.min(1f, x / Math.max(1, w)));
        int idx = Math.max(0, Math.min(SAMPLES, Math.round(u * SAMPLES)));
        // This uses the same 4 dp top clamp as onDraw, so collisions match the drawn ridge.
        return Math.max(dp(4f), h - computeFrontHeight(u, h, idx));
    }

    // ===== 렌더 =====
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        if (mode == MODE_FOCUS && initializedFlakes) {
            float softCapPx = dp(2f);
            for (int i = 0; i < MAX_FLAKES; i++) {
                float r = fr[i];
                float cx = fx[i] + (float) Math.sin(elapsedSec * fSwayFreq[i] + fPhase[i]) * fSwayAmp[i];
                float cy = fy[i];
                // Flakes more than two radii outside the view are skipped.
                if (cx < -r * 2f || cx > w + r * 2f || cy < -r * 2f || cy > h + r * 2f) continue;
                int a = fAlpha[i];
                // Flakes of at least 2 dp get a halo at 1.95× radius and one-fifth alpha beneath
                // the core.
                if (r >= softCapPx) {
                    flakePaint.setColor(Color.argb(a / 5, 245, 248, 255));
                    canvas.drawCircle(cx, cy, r * 1.95f, flakePaint);
                }
                flakePaint.setColor(Color.argb(a, 245, 248, 255));
                canvas.drawCircle(cx, cy, r, flakePaint);
            }
        }

        // 쌓인 눈이 거의 없으면 언덕은 그리지 않는다.
        if (displayedRatio <= 0.0008f) return;

        float segV = w / (float) SAMPLES;
        float frontMin = h;
        float backMin = h;
        // Each layer's minimum y, its highest point, is recorded to fit that layer's gradient.
        for (int s = 0; s <= SAMPLES; s++) {
            float u = s / (float) SAMPLES;
            float frontH = computeFrontHeight(u, h, s);
            float front = Math.max(dp(4f), h - frontH);
            float backH = computeBackHeight(u, h);
            float back = Math.max(dp(4f), h - backH);
            frontY[s] = front;
            backY[s] = back;
            if (front < frontMin) frontMin = front;
            if (back < backMin) backMin = back;
        }

        // The gradient is stretched from backMin to the bottom, with a span of at least 12 dp.
        shaderMatrix.setScale(1f, Math.max(dp(12f), h - backMin));
        shaderMatrix.postTranslate(0f, backMin);
        backShader.setLocalMatrix(shaderMatrix);
        // The back layer is drawn first so that the front hill overlaps it.
        buildSmoothHillPath(backPath, null, backY, w, h, segV);
        canvas.drawPath(backPath, backPaint);

        shaderMatrix.setScale(1f, Math.max(dp(12f), h - frontMin));
        shaderMatrix.postTranslate(0f, frontMin);
        frontShader.setLocalMatrix(shaderMatrix);
        // Only the front ridge gets a rim stroke.
        buildSmoothHillPath(frontPath, rimPath, frontY, w, h, segV);
        canvas.drawPath(frontPath, frontPaint);
        canvas.drawPath(rimPath, rimPaint);
    }

    private void buildSmoothHillPath(Path fillPath, Path strokePath, float[] ys,
                                     int w, int h, float segV) {
        fillPath.reset();
        // The fill starts at the bottom-left corner so that the closed shape includes everything
        // below the ridge.
        fillPath.moveTo(0f, h);
        fillPath.lineTo(0f, ys[0]);
        if (strokePath != null) {
            strokePath.reset();
            strokePath.moveTo(0f, ys[0]);
        }

        // Each vertex acts as a control point, and the curve passes through segment midpoints,
        // giving a smooth ridge without corners.
        for (int s = 0; s < SAMPLES; s++) {
            float x0 = s * segV;
            float x1 = (s + 1) * segV;
            float midX = (x0 + x1) * 0.5f;
            float midY = (ys[s] + ys[s + 1]) * 0.5f;
            fillPath.quadTo(x0, ys[s], midX, midY);
            if (strokePath != null) strokePath.quadTo(x0, ys[s], midX, midY);
        }
        // The curve ends at the last midpoint, so a straight line completes it to the final
        // vertex.
        fillPath.lineTo(w, ys[SAMPLES]);
        fillPath.lineTo(w, h);
        fillPath.close();
        if (strokePath != null) strokePath.lineTo(w, ys[SAMPLES]);
    }

    private float dp(float v) { return density * v; }
}
