/*
 * Draws tile bitmaps and a pressed-tile transform on a Canvas, reusing the same Paint, rect, path
 * and filter objects on every call instead of allocating. The constructor builds two 17-step
 * filter tables once. drawTile picks a lighting filter by quantizing its light argument, scales
 * about the tile centre, then draws into a rect grown around the tile. applyPressEffect changes
 * the canvas matrix without saving or restoring it itself. Because the shared paints are mutated
 * per call, one instance holds state between draws.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

/** 타일 렌더러. 그리기용 Paint/Rect/Path를 인스턴스 필드로 재사용한다. */
public final class TileRenderer {
    public final float liftUnit;   // 눌림 이동량 단위

    public TileRenderer(float liftUnit) {
        this.liftUnit = liftUnit;
        strokePaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The bound is inclusive, so 17 entries fill both arrays. Step i = 8 gives a shade alpha
        // of round(64 × 8/16) = 32 and adds round(90 × 8/16) = 45 to each RGB channel, while the
        // 0xFFFFFF multiplier leaves the colour itself unscaled.
        for (int i = 0; i <= 16; i++) {
            shadeFilters[i] = new PorterDuffColorFilter(
                    Color.argb(Math.round(64f * i / 16f), 0, 0, 0),
                    PorterDuff.Mode.SRC_ATOP);
            int lu = Math.round(90f * i / 16f);
            lightFilters[i] = new LightingColorFilter(0xFFFFFF, Color.rgb(lu, lu, lu));
        }
    }

    /* 재사용하는 스크래치 객체. 필터 배열은 단계 0..16. */
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Paint shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Paint tintPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final PorterDuffColorFilter[] shadeFilters = new PorterDuffColorFilter[17];
    public final LightingColorFilter[] lightFilters = new LightingColorFilter[17];
    public final RectF destRect = new RectF();
    public final RectF tmpRect = new RectF();
    public final Path outlinePath = new Path(), clipPath = new Path();

    /** 눌림 연출 — 강도 t만큼 아래로 옮기고 타일 중심을 기준으로 살짝 줄인다. */
    public final void applyPressEffect(Canvas canvas, float innerL, float innerT,
                                float tile, float t) {
        // A t of zero or below leaves the canvas untouched. At t = 1 the canvas moves down 4 ×
        // liftUnit and shrinks to 0.98 about the centre of a 168 × 224 tile scaled by tile.
        if (t <= 0f) return;
        float key = 1f - 0.02f * t;
        canvas.translate(0f, 4f * liftUnit * t);
        canvas.scale(key, key, innerL + 168f * tile / 2f, innerT + 224f * tile / 2f);
    }

    /** 타일 비트맵 한 장을 둘레 여백을 두고 그린다. scale은 타일 중심 기준 배율,
     *  light는 [0,1] 밝기 단계, alpha는 0..255로 잘린다. */
    public final void drawTile(Canvas canvas, Bitmap bitmap, float left, float top,
                               float tile, float scale, int alpha, float light) {
        float pad = 6f * tile;
        RectF dest = destRect;
        // With tile = 1 the rect starts at (left − 6, top − 6) and spans 210 × 270, so the bitmap
        // is stretched to that size rather than to the bare 168 × 224 tile.
        dest.set(left - pad, top - pad, 204f * tile + left, 264f * tile + top);
        // The scale is undone by restoreToCount, so the caller's matrix is the same after the
        // call.
        int save = canvas.save();
        canvas.scale(scale, scale, 168f * tile / 2f + left, tile * 224f / 2f + top);
        // light is clamped to [0,1] before rounding, so the index stays within 0..16. For example,
        // 0.5 maps to step 8 and 1.7 maps to step 16.
        int level = Math.round(Math.max(0f, Math.min(1f, light)) * 16f);
        LightingColorFilter filter = lightFilters[level];
        // tintPaint is shared, and each call overwrites its filter and its alpha, which is clamped
        // to 0..255 first.
        Paint paint = tintPaint;
        paint.setColorFilter(filter);
        paint.setAlpha(Math.max(0, Math.min(255, alpha)));
        canvas.drawBitmap(bitmap, null, dest, paint);
        canvas.restoreToCount(save);
    }
}
