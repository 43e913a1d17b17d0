package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 발동 이펙트 렌더러 - 한쪽에서 다른 쪽으로 뻗는 잔상(trail)과 만나는 지점에서
 * 퍼지는 충격파(burst)를 그린다.
 */
public final class EffectRenderer {

    /** 기본 배색 - fx_ripple, fx_petal 이외의 아이템에 쓴다. */
    public static final int[] defaultPalette = {
            0xFFE3C46F,   // [0] 잔상 띠·충격파 고리
            0xFFFFF6DC    // [1] 잔상 코어·점·방사선
    };
    /** 파문 효과 배색. */
    public static final int[] rippleColors = {
            0xFF4FD6A0,   // [0] 잔상 띠·충격파 고리
            0xFFE4FFF3    // [1]
    };
    /** 꽃잎 효과 배색. */
    public static final int[] petalColors = {
            0xFFF0A63C,   // [0] 잔상 띠·충격파 고리
            0xFFFFEFC7    // [1]
    };

    public final float scale;                   // 화면 밀도
    public final Paint trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint corePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 효과 렌더러 생성. */
    public EffectRenderer(float scale) {
        this.scale = scale;
        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setStrokeCap(Paint.Cap.ROUND);
        corePaint.setStyle(Paint.Style.STROKE);
        corePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** 0.22~0.65 구간을 0..1로 옮긴 뒤 제곱한 완화 곡선. */
    public static float fadeCurve(float a) {
        // Maps a to 0..1 over 0.22-0.65 and clamps it; for example a=0.435 gives w=0.5 and returns
        // 0.25.
        float w = Math.max(0f, Math.min(1f, (a - 0.22f) / 0.43f));
        return w * w;
    }

    /** 처음 0.2 동안 1.14배까지 부풀었다가 fadeCurve에 따라 줄어드는 배율. */
    public static float bounceCurve(float a) {
        // At a=0.2 both branches give 1.14, so the curve is continuous; at a>=0.65 it ends at
        // 0.24.
        return a < 0.2f
                ? 1f + 0.14f * (float) Math.sin((a / 0.2f) * Math.PI / 2)
                : 1.14f - fadeCurve(a) * 0.9f;
    }

    /**
     * 시작점에서 끝점으로 뻗어 가는 잔상 - 굵은 띠 두 겹, 가는 코어 선, 앞쪽 점을 그리고
     * 0.45 이후 서서히 사라진다.
     */
    public void drawTrail(Canvas canvas, String itemId, float fx, float fy, float tx, float ty, float a) {
        // At a=0.7, flight reaches 0, so later frames would draw nothing anyway.
        if (a >= 0.7f) return;    // 완전히 사라진 뒤에는 그리지 않는다
        int[] p = paletteFor(itemId);
        // The head reaches the target at a=0.2; for example a=0.1 gives travel 1-0.5^2=0.75.
        float travel = 1f - Math.min(1f, a / 0.2f);
        travel = 1f - travel * travel;    // 빠르게 출발해 천천히 도달
        float ex = fx + (tx - fx) * travel;
        float ey = fy + (ty - fy) * travel;
        // Drops linearly from 1 at a=0.45 to 0 at a=0.7.
        float flight = a < 0.45f ? 1f : 1f - (a - 0.45f) / 0.25f;    // 도달 후 사라짐
        trailPaint.setColor(p[0]);
        trailPaint.setAlpha(Math.round(90 * flight));
        trailPaint.setStrokeWidth(12 * scale);
        canvas.drawLine(fx, fy, ex, ey, trailPaint);
        trailPaint.setAlpha(Math.round(150 * flight));
        trailPaint.setStrokeWidth(5 * scale);
        canvas.drawLine(fx, fy, ex, ey, trailPaint);
        corePaint.setColor(p[1]);
        corePaint.setAlpha(Math.round(255 * flight));
        corePaint.setStrokeWidth(2 * scale);
        canvas.drawLine(fx, fy, ex, ey, corePaint);
        dotPaint.setColor(p[1]);
        dotPaint.setAlpha(Math.round(255 * flight));
        canvas.drawCircle(ex, ey, 4 * scale, dotPaint);
    }

    /**
     * 만나는 지점에서 퍼지는 충격파 - 고리 하나와 12갈래 방사선(꽃잎 효과면 점),
     * 가운데 섬광을 그린다. p가 0..1 밖이면 그리지 않는다.
     */
    public void drawBurst(Canvas c, String itemId, float cx, float cy, float s, float p) {
        // Both ends are excluded, so a negative start value such as (u-0.58)/0.42 draws nothing
        // until u passes 0.58.
        if (p <= 0f || p >= 1f) return;
        int[] pal = paletteFor(itemId);
        // Ease-out: p=0.5 gives e=0.75.
        float e = 1f - (1f - p) * (1f - p);
        trailPaint.setColor(pal[0]);
        trailPaint.setAlpha(Math.round(200 * (1 - p)));
        trailPaint.setStrokeWidth((6 - 4 * p) * scale);
        c.drawCircle(cx, cy, s * (0.15f + 0.85f * e), trailPaint);
        corePaint.setColor(pal[1]);
        corePaint.setAlpha(Math.round(230 * (1 - p)));
        corePaint.setStrokeWidth(2 * scale);
        dotPaint.setColor(pal[1]);
        dotPaint.setAlpha(Math.round(255 * (1 - p)));
        for (int k = 0; k < 12; k++) {
            // Offsets the 12 rays by 0.2 rad so none lies exactly horizontal or vertical.
            double ang = k * Math.PI * 2 / 12 + 0.2;
            float r0 = s * (0.12f + 0.55f * e), r1 = s * (0.22f + 0.95f * e);
            float cosA = (float) Math.cos(ang), sinA = (float) Math.sin(ang);
            if ("fx_petal".equals(itemId)) {
                c.drawCircle(cx + cosA * r1, cy + sinA * r1, scale + 3 * scale * (1 - p), dotPaint);
            } else {
                c.drawLine(cx + cosA * r0, cy + sinA * r0, cx + cosA * r1, cy + sinA * r1, corePaint);
            }
        }
        // The central flash fades out by p=0.4, faster than the ring.
        dotPaint.setAlpha(Math.round(255 * Math.max(0f, 1f - p * 2.5f)));
        c.drawCircle(cx, cy, s * 0.18f * (1 - p), dotPaint);
    }

    /** 아이템 id에서 이펙트 배색을 고른다. */
    private static int[] paletteFor(String itemId) {
        if ("fx_ripple".equals(itemId)) return rippleColors;
        if ("fx_petal".equals(itemId)) return petalColors;
        return defaultPalette;
    }
}
