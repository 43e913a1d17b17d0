/*
 * Draws a pond scene: an oval of gradient water with a gold rim, lily pads with lotus flowers on
 * top, and up to four decoration bitmaps for items the player owns. Callers push data in through
 * setCounts and setDecor, and both request a redraw. setCounts turns per-kind counts into one kind
 * index per flower. setDecor loads the bitmaps of owned decorations. onSizeChanged builds the
 * water shader from the view size, and onDraw places everything relative to an oval inset from the
 * view bounds.
 */
package com.callevex.jadetilegarden;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

import app.ui.ProgressStore;
import app.ui.ShopCatalogItem;
import app.ui.TileUtils;

import kr.mxs.jadetilegarden.R;

public final class LotusPondView extends View {
    public static final int[] LOTUS_DRAWABLES = {R.drawable.lotus_white, R.drawable.lotus_pink,
            R.drawable.lotus_crimson, R.drawable.lotus_gold, R.drawable.lotus_jade};
    /**
     * One entry per flower to draw, each a kind index into lotusBitmaps; it stays empty until
     * setCounts runs, so the pond first shows pads only.
     */
    public int[] lotusCounts = new int[0];
    public final Bitmap[] lotusBitmaps = new Bitmap[5];
    public final Bitmap lilyPadBitmap;
    public Bitmap lanternBitmap, koiBitmap, bridgeBitmap, pavilionBitmap;
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF pondBounds = new RectF();
    /**
     * One destination rectangle is reused for every bitmap draw, so onDraw allocates no
     * rectangles.
     */
    public final RectF tempRect = new RectF();
    /**
     * Reseeded with a fixed value at the start of each onDraw pass, so the scatter layout is the
     * same on every frame.
     */
    public final Random random = new Random();

    public LotusPondView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < 5; i++)
            lotusBitmaps[i] = BitmapFactory.decodeResource(getResources(), LOTUS_DRAWABLES[i]);
        lilyPadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lilypad);
        // ARGB(0x55D9B865) — 호수 테두리 금선.
        strokePaint.setStyle(Paint.Style.STROKE); strokePaint.setColor(0x55D9B865);
    }

    /** 보유한 치장 아이템의 비트맵. 미보유면 null(그리지 않음). */
    public final Bitmap loadDecor(ProgressStore progress, String shopItemId) {
        ShopCatalogItem item = TileUtils.findItem(shopItemId);
        // An item that is not owned yields null, which drawCentered treats as nothing to draw.
        return progress.isOwned(item) ? BitmapFactory.decodeResource(getResources(), item.imageRes) : null;
    }

    /** 비트맵을 중심 (cx, cy), 세로 heightPx로 그린다(가로는 비율대로). null이면 생략. */
    public final void drawCentered(Canvas canvas, Bitmap b, float cx, float cy, float heightPx) {
        if (b == null) return;
        // Width keeps the bitmap's aspect ratio: a 200×100 bitmap drawn 50px tall becomes 100px
        // wide and spans cx±50.
        float width = heightPx * b.getWidth() / b.getHeight();
        tempRect.set(cx - width / 2f, cy - heightPx / 2f, cx + width / 2f, cy + heightPx / 2f);
        canvas.drawBitmap(b, null, tempRect, bitmapPaint);
    }

    /** 치장 4종(초롱·잉어·다리·정자) 중 보유한 것만 호수에 그린다. */
    public void setDecor(ProgressStore progress) {
        lanternBitmap = loadDecor(progress, "dc_lantern");
        koiBitmap = loadDecor(progress, "dc_koi");
        bridgeBitmap = loadDecor(progress, "dc_bridge");
        pavilionBitmap = loadDecor(progress, "dc_pavilion");
        invalidate();
    }

    /** 종류별 연꽃 개수를 설정(최대 40송이, 뒤쪽 종류부터 채움). */
    public void setCounts(int[] counts) {
        // Counts become one kind index per flower, capped at 40 and starting from the last kind.
        // For counts {2, 0, 1} the result is [2, 0, 0]. If the sum passes 40, flowers of the
        // earliest kinds are the ones dropped.
        int total = 0; for (int c : counts) total += c;
        total = Math.min(total, 40);
        lotusCounts = new int[total];
        int idx = 0;
        for (int diff = counts.length - 1; diff >= 0 && idx < total; diff--)
            for (int n = 0; n < counts[diff] && idx < lotusCounts.length; n++)
                lotusCounts[idx++] = diff;
        invalidate();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        // 호숫물 채움 — 은은한 방사 그라디언트.
        float cx = w * 0.45f, cy = h * 0.40f, r = Math.max(w, h) * 0.6f;
        // The shader is rebuilt only when the size changes; its center sits a little left of and
        // above the middle of the view.
        fillPaint.setShader(new RadialGradient(cx, cy, r, 0xFF2E6F66, 0xFF123C35, Shader.TileMode.CLAMP));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float pad = w * 0.04f;
        pondBounds.set(pad, h * 0.08f, w * 0.96f, h * 0.96f);
        // 바탕 호수(그라디언트 채움) + 금선 테두리.
        canvas.drawOval(pondBounds, fillPaint);
        // Rim width scales with height but never drops below one pixel; for example, h = 500 gives
        // 6px.
        strokePaint.setStrokeWidth(Math.max(1f, h * 0.012f));
        canvas.drawOval(pondBounds, strokePaint);

        // 연꽃 크기 기준.
        float lotusSize = Math.min(h * 0.30f, w * 0.16f);

        // 잉어 — 호수 오른쪽 아래.
        drawCentered(canvas, koiBitmap, pondBounds.left + pondBounds.width() * 0.66f,
                pondBounds.top + pondBounds.height() * 0.62f, h * 0.20f);

        // 연꽃+연잎을 호숫면 위에 흩뿌린다(2단계: 먼저 연잎, 그 위에 연꽃). 잎+꽃이 같은 슬롯에 들어가
        // 자연스럽게 어울린다(꽃이 없는 슬롯도 잎만 그려져 허전하지 않음).
        int flowers = lotusCounts.length;
        // At least three slots are laid out, so an empty pond still shows three lily pads.
        int slots = Math.max(flowers, 3);
        // The koi was drawn before this loop, so pads and flowers cover it; the bridge, lantern
        // and pavilion come after and sit on top.
        for (int pass = 0; pass < 2; pass++) {
            // Both passes reseed with the same value and take the same three random numbers per
            // slot, so the flower pass lands exactly on the pads of the first pass. Adding or
            // removing a random call in only one branch would break that alignment.
            random.setSeed(20260926L);
            for (int i = 0; i < slots; i++) {
                double ang = random.nextDouble() * Math.PI * 2;
                // The square root of a uniform value spreads points evenly over the oval's area
                // instead of bunching them at the center; the 0.78 factor keeps them well inside
                // the rim.
                double t = Math.sqrt(random.nextDouble()) * 0.78;
                float x = pondBounds.centerX() + (float) (Math.cos(ang) * t * pondBounds.width() / 2f);
                float y = pondBounds.centerY() + (float) (Math.sin(ang) * t * pondBounds.height() / 2f);
                // 크기만 살짝 변주.
                float fh = lotusSize * (0.85f + random.nextFloat() * 0.30f);
                if (pass == 0) {
                    // 연잎.
                    float cw = fh * 0.62f;
                    // The pad is 1.24 × fh wide and sits mostly below the slot point, from 0.10 fh
                    // above it to 0.68 fh below.
                    tempRect.set(x - cw, y - fh * 0.10f, x + cw, y + fh * 0.68f);
                    canvas.drawBitmap(lilyPadBitmap, null, tempRect, bitmapPaint);
                } else if (i < flowers) {
                    float cw = fh * 1.00f, ch = fh * 1.00f;
                    // The flower box is fh square and sits mostly above the point (0.62 fh up,
                    // 0.38 fh down), so it rises out of its pad.
                    tempRect.set(x - cw / 2f, y - ch * 0.62f, x + cw / 2f, y + ch * 0.38f);
                    int diff = lotusCounts[i];
                    canvas.drawBitmap(lotusBitmaps[diff], null, tempRect, bitmapPaint);
                }
            }
        }

        // 다리 — 호수 아래쪽(세로 = 뷰 높이의 22%; 가로는 비율대로).
        drawCentered(canvas, bridgeBitmap, pondBounds.centerX() + pondBounds.width() * 0.18f,
                pondBounds.bottom - pondBounds.height() * 0.12f, h * 0.22f);

        // 초롱 — 우측 가장자리 근처(세로 = 뷰 높이의 30%).
        drawCentered(canvas, lanternBitmap, pondBounds.right - pad, pondBounds.centerY(), h * 0.30f);

        // 정자 — 호수 뒤 좌상단.
        drawCentered(canvas, pavilionBitmap, pondBounds.left + pondBounds.width() * 0.10f,
                pondBounds.top + pondBounds.height() * 0.20f, h * 0.42f);
    }
}
