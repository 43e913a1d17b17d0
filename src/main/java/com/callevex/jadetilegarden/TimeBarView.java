/*
 * Draws a rounded time bar: a dark track, then a fill whose width is fraction of the view and
 * whose color follows stars, then tick marks at threeStarMark and twoStarMark, all read afresh on
 * each onDraw.
 */
package com.callevex.jadetilegarden;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** 남은 시간 막대 — 별 개수에 따라 색이 바뀌고, 3별·2별 경계에 눈금을 긋는다. */
public final class TimeBarView extends View {
    public float fraction, threeStarMark, twoStarMark;
    public int stars;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    public TimeBarView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2f;
        rect.set(0, 0, w, h);
        paint.setColor(0xFF1E2A26);
        canvas.drawRoundRect(rect, r, r, paint);
        // Clamped to 0..1, so the fill never overruns the track; zero skips it.
        float f = Math.max(0f, Math.min(1f, fraction));
        if (f > 0f) {
            rect.set(0, 0, w * f, h);
            // Three or more stars, exactly two, and anything else each get their own color.
            paint.setColor(stars >= 3 ? 0xFF7BD389 : stars == 2 ? 0xFFF2B33D : 0xFFE5534B);
            canvas.drawRoundRect(rect, r, r, paint);
        }
        paint.setColor(0xCCFFF6DC);
        // Marks are a sixth of the height wide, at least 1 px, and centred on their x.
        float mw = Math.max(1f, h / 6f);
        for (float m : new float[] {threeStarMark, twoStarMark}) {
            float x = w * Math.max(0f, Math.min(1f, m));
            canvas.drawRect(x - mw / 2, 0, x + mw / 2, h, paint);
        }
    }
}
