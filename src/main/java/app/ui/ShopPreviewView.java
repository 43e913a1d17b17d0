/*
 * Plays a looping effect preview: two copies of one tile slide from a quarter and from three
 * quarters of the width to the centre while a trail is drawn from the left start point toward the
 * right, then they fade as a burst opens where they meet. onDraw derives all positions, scales and
 * alphas from the progress field.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.callevex.jadetilegarden.ShopActivity;

/**
 * 상점 이펙트 미리보기 - 양쪽 두 타일이 가운데로 모이는 동안 잔상(trail)을 그리고,
 * 만난 뒤 충격파(burst)를 그리는 장면을 반복한다.
 */
public final class ShopPreviewView extends View {

    public final String itemId;                  // 미리볼 이펙트 아이템 id
    public final TileRenderer itemRenderer;      // 타일 렌더러
    public final EffectRenderer effectRenderer;  // 이펙트 렌더러

    /** 1.4초 주기로 반복하는 애니메이터. */
    public final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
    /** 애니메이션 진행도 0..1. */
    public float progress;

    public ShopPreviewView(ShopActivity ctx, String itemId) {
        super(ctx);
        this.itemId = itemId;
        float scale = ctx.getResources().getDisplayMetrics().density;
        itemRenderer = new TileRenderer(scale);
        effectRenderer = new EffectRenderer(scale);
        animator.setDuration(1400);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ViewAnimationUpdater(this, 2));
    }

    /**
     * Starting on attach and cancelling on detach keeps the endless animator from running once the
     * view leaves the window.
     */
    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); animator.start(); }
    @Override public void onDetachedFromWindow() { animator.cancel(); super.onDetachedFromWindow(); }

    @Override
    public void onDraw(Canvas canvas) {
        // 168x224 타일이 뷰 높이의 42%를 차지하도록 하는 배율.
        float s = getHeight() * 0.42f / 224;
        float w = 168 * s, h = 224 * s;
        float cx = getWidth() * 0.25f, cx2 = getWidth() * 0.75f, cy = getHeight() / 2f;
        // u reaches 1 after 320 ms of the 1400 ms cycle, at a progress of about 0.23, so the scene
        // plays early and the rest of the loop holds u at 1.
        float u = Math.min(1, progress * 1400 / 320);
        effectRenderer.drawTrail(canvas, itemId, cx, cy, cx2, cy, u);
        float slide = EffectRenderer.fadeCurve(u);
        float bounce = EffectRenderer.bounceCurve(u);
        float scl = u < 0.2f ? u / 0.2f : 1f - EffectRenderer.fadeCurve(u) * 0.3f;
        // Tiles stay opaque until u reaches 0.5 and vanish at 0.7; at u = 0.6 the alpha is
        // round(127.5) = 128.
        int tileAlpha = Math.round(255 * (1f - Math.max(0f, Math.min(1f, (u - 0.5f) / 0.2f))));
        float mid = getWidth() / 2f;
        float tx1 = cx + (mid - cx) * slide;
        float tx2 = cx2 + (mid - cx2) * slide;
        float ty = cy;
        if (tileAlpha > 0) {
            Resources res = getResources();
            // Previews the tile type at index tileTypeCount - 2.
            int shopIndex = Constants.tileTypeCount - 2;
            Bitmap b1 = TileUtils.getTileBitmap(res, shopIndex);
            itemRenderer.drawTile(canvas, b1, tx1 - w / 2, ty - h / 2, s, bounce, tileAlpha, scl);
            Bitmap b2 = TileUtils.getTileBitmap(getResources(), shopIndex);
            itemRenderer.drawTile(canvas, b2, tx2 - w / 2, ty - h / 2, s, bounce, tileAlpha, scl);
        }
        // 충격파는 타일이 가운데서 만난 뒤에 터진다.
        float ep = (u - 0.58f) / 0.42f;
        // drawBurst skips ep outside the open range 0..1, so the burst shows only while u is
        // between 0.58 and 1, and nothing is drawn once u reaches 1.
        effectRenderer.drawBurst(canvas, itemId, mid, ty, h, ep);
    }
}
