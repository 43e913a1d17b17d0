/*
 * Draws the current board. Each frame it takes a layout, sorts the tiles by three integer keys and
 * paints each one with its entry animation, its selection or hint highlight, a dark wash if the
 * board index reports it as blocked, and its special badge. The match effects are painted on top.
 * User zoom and pan form one canvas transform around all of this, and taps are mapped back through
 * the same transform before the layout hit test. setGame must come first; it resets the zoom,
 * hint, effects and per-tile animators.
 */
package com.callevex.jadetilegarden;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import app.ui.BoardAnimationUpdater;
import app.ui.BoardGenerator;
import app.ui.BoardLayout;
import app.ui.EffectRenderer;
import app.ui.GameStats;
import app.ui.IntKeyExtractor;
import app.ui.Marker;
import app.ui.Segment;
import app.ui.TileAnimationEndListener;
import app.ui.TileRenderer;
import app.ui.TileUtils;
import app.ui.ViewAnimationUpdater;

/** 게임 보드 — 타일을 층·대각·열 순서로 그리고, 확대/이동과 탭 판정을 맡는다. */
public final class BoardView extends View {
    /**
     * The zoom steps. Scale starts at 1, and dragging pans only when the scale is above 1.
     */
    public static final float[] zoomLevels = {1f, 1.5f, 2f};
    /** 배지 색: 1 금화, 2 시간, 3 힌트. */
    public static final int[] BADGE_COLORS = {0xFFFFC83D, 0xFF5EC8F2, 0xFFA070E8};
    /**
     * Sort keys 0, 1 and 2 of each tile are compared in turn. Tiles that come earlier are painted
     * first and so lie underneath, and tap hit testing receives the same order.
     */
    @SuppressWarnings("unchecked")
    public static final Comparator<GameStats> DRAW_ORDER = Comparator.<GameStats>comparingInt(new IntKeyExtractor(0))
            .thenComparingInt(new IntKeyExtractor(1)).thenComparingInt(new IntKeyExtractor(2));

    /**
     * scale is the user zoom applied on top of the layout's own fit scale. panX and panY are
     * screen-pixel offsets. The two pulses are read as 0-to-1 intensities in onDraw. animScale is
     * the system animator duration scale, and it is multiplied into every duration here.
     */
    public float scale = zoomLevels[0], panX, panY, feverPulse, hintPulse, animScale;
    public GameStats[] hintPair;
    public ValueAnimator hintAnimator, feverAnimator;
    public final ArrayList<Segment> effects = new ArrayList<>();
    /**
     * Entry progress per tile, from 0 to 1. A tile with no entry is drawn at full size and fully
     * opaque.
     */
    public final HashMap<GameStats, Float> cellProgress = new HashMap<>();
    /**
     * Holds one animator per tile, so a later refresh can cancel the one that is still running.
     */
    public final HashMap<GameStats, ValueAnimator> cellAnimators = new HashMap<>();
    /**
     * A scratch list reused by sortedTiles. Each call clears and reorders this same object.
     */
    public final ArrayList<GameStats> order = new ArrayList<>();
    public final TileRenderer tileRenderer;
    public final EffectRenderer effectRenderer;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 타일 단위(168×224)의 외곽 육각형 — BoardLayout.findTileAt과 같은 모양. */
    public final Path outline = new Path();
    public final float density;
    public BoardGenerator game;
    /**
     * Receives taps that resolve to a tile. While it is unset, taps are ignored.
     */
    public Marker listener;
    public String effectId;
    /**
     * The last layout that had a usable scale, kept so that an emptied board can still be drawn
     * and hit tested.
     */
    public BoardLayout layout;
    public float downX, downY, lastX, lastY;
    public boolean dragging;

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        tileRenderer = new TileRenderer(density);
        effectRenderer = new EffectRenderer(density);
        // With animations turned off this scale is 0, which makes every duration below 0.
        animScale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        // The coordinates are in tile units before the per-tile scale. The cut corners at the top
        // right and bottom left give the six-sided shape.
        outline.moveTo(18, 18); outline.lineTo(150, 18); outline.lineTo(164, 36);
        outline.lineTo(164, 224); outline.lineTo(32, 224); outline.lineTo(18, 206); outline.close();
    }

    public void setGame(BoardGenerator game) {
        this.game = game;
        // Dropping layout makes the next draw measure the new board instead of falling back to the
        // old one.
        scale = zoomLevels[0]; panX = panY = 0f; layout = null;
        clearHint();
        effects.clear();
        // The loop iterates over a copy, so anything the cancel callbacks do to the map cannot
        // disturb it.
        for (ValueAnimator a : new ArrayList<>(cellAnimators.values())) a.cancel();
        cellAnimators.clear(); cellProgress.clear();
        invalidate();
    }

    public void setListener(Marker listener) { this.listener = listener; }

    public void setEffect(String itemId) { effectId = itemId; invalidate(); }

    public void setFever(boolean on) {
        // The guard stops repeated calls from starting a second animator. REVERSE repeat makes the
        // pulse rise and then fall, 600 ms each way before scaling.
        if (on && feverAnimator == null) {
            feverAnimator = ValueAnimator.ofFloat(0f, 1f);
            feverAnimator.setDuration((long) (animScale * 600f));
            feverAnimator.setRepeatCount(ValueAnimator.INFINITE);
            feverAnimator.setRepeatMode(ValueAnimator.REVERSE);
            feverAnimator.addUpdateListener(new ViewAnimationUpdater(this, 0));
            feverAnimator.start();
        } else if (!on && feverAnimator != null) {
            feverAnimator.cancel(); feverAnimator = null; feverPulse = 0f;
            invalidate();
        }
    }

    public void clearHint() {
        if (hintAnimator != null) hintAnimator.cancel();
        hintAnimator = null; hintPair = null; hintPulse = 0f;
        invalidate();
    }

    /**
     * Stopping the endlessly repeating fever animator and the hint animator on detach keeps them
     * from running after the view is gone.
     */
    @Override public void onDetachedFromWindow() { setFever(false); clearHint(); super.onDetachedFromWindow(); }

    /** 화면 점 (fx, fy) 아래의 보드 점이 그대로 남도록 확대한다. */
    public void zoomAt(float newScale, float fx, float fy) {
        // Converts the focus point to board coordinates at the old scale, then picks the pan that
        // puts that board point back under the finger. For example, zooming from 1 to 2 at fx 100
        // with panX 0 gives bx 100 and panX −100.
        float bx = (fx - panX) / scale, by = (fy - panY) / scale;
        scale = newScale;
        panTo(fx - bx * newScale, fy - by * newScale);
    }

    /** 확대된 보드가 화면을 벗어나지 않게 이동량을 [뷰 크기×(1-배율), 0]으로 자른다. */
    public void panTo(float x, float y) {
        // With a width of 1000 and scale 2, panX is limited to −1000..0. At scale 1 both bounds
        // are 0, so the view cannot move.
        panX = Math.max(getWidth() * (1f - scale), Math.min(0f, x));
        panY = Math.max(getHeight() * (1f - scale), Math.min(0f, y));
        invalidate();
    }

    /** 재배치 후 남은 타일이 새 자리에서 다시 나타나게 한다. */
    public void refreshCells() {
        for (GameStats tile : game.board.tiles) {
            if (tile.removed) continue;
            ValueAnimator old = cellAnimators.get(tile);
            ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
            // The replacement is stored before the old animator is cancelled, so when the old
            // animator's cancel callbacks run, the map already holds the new one.
            cellAnimators.put(tile, a);
            if (old != null) old.cancel();
            // Progress 0 draws the tile at 70% size and fully transparent until the animator
            // raises it.
            cellProgress.put(tile, 0f);
            a.setDuration((long) (animScale * 350f));
            a.addUpdateListener(new BoardAnimationUpdater(this, tile, 1));
            a.addListener(new TileAnimationEndListener(this, tile, a));
            a.start();
        }
        invalidate();
    }

    /** 그리기 순서(층, 대각, 열)로 정렬한 타일 목록. */
    public ArrayList<GameStats> sortedTiles() {
        // Sorts the shared list in place, so every caller receives the same list object.
        order.clear(); order.addAll(game.board.tiles); order.sort(DRAW_ORDER);
        return order;
    }

    /** 타일이 하나도 없으면 경계가 무한이 되므로 직전 배치를 그대로 쓴다. */
    public BoardLayout currentLayout() {
        BoardLayout l = new BoardLayout(game.board.tiles, 0f, getWidth(), getHeight(), 8f * density);
        // The new layout is kept only if its scale is positive and its offset is a number;
        // otherwise the previous layout is reused. When there is no previous layout, the new one
        // is taken regardless.
        if ((l.scale > 0f && !Float.isNaN(l.offsetX)) || layout == null) layout = l;
        return layout;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (feverAnimator != null) {
            // The fever wash alpha runs from 26 to 66 and the border alpha from 120 to 255 as
            // feverPulse goes from 0 to 1.
            canvas.drawColor(Color.argb(Math.round(26 + 40 * feverPulse), 255, 190, 70));
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4f * density);
            paint.setColor(Color.argb(Math.round(120 + 135 * feverPulse), 255, 200, 80));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        // This check comes after the fever tint, so the tint still appears when there is no board
        // or no size yet.
        if (game == null || getWidth() == 0) return;
        BoardLayout l = currentLayout();
        float s = l.scale;
        ArrayList<GameStats> tiles = game.board.tiles;
        // The flags are indexed like board.tiles, which is the form the free-tile check expects.
        boolean[] present = new boolean[tiles.size()];
        for (int k = 0; k < present.length; k++) present[k] = !tiles.get(k).removed;
        canvas.save();
        // User pan and zoom wrap every tile and every effect, while the layout scale s is applied
        // per tile inside this transform.
        canvas.translate(panX, panY); canvas.scale(scale, scale);
        for (GameStats t : sortedTiles()) {
            if (t.removed) continue;
            float x = l.tileToScreenX(t), y = l.tileToScreenY(t);
            Float progress = cellProgress.get(t);
            // At progress 0.5 the tile is drawn at 85% size with alpha 128.
            float p = progress == null ? 1f : progress, sf = 0.7f + 0.3f * p;
            boolean selected = t == game.selectedTile;
            boolean hinted = hintPair != null && (t == hintPair[0] || t == hintPair[1]);
            int save = canvas.save();
            if (selected) tileRenderer.applyPressEffect(canvas, x, y, s, 1f);
            // The hint light pulses between 0.2 and 0.7 and takes priority over the fixed 0.25 of
            // a selected tile.
            float light = hinted ? 0.2f + 0.5f * hintPulse : selected ? 0.25f : 0f;
            tileRenderer.drawTile(canvas, TileUtils.getTileBitmap(getResources(), t.type), x, y, s, sf, Math.round(255 * p), light);
            // Shrinks about the tile centre, since 84 by 112 is half of 168 by 224, so the
            // overlays match the drawn tile. It then switches into tile units for the outline and
            // badge coordinates.
            canvas.scale(sf, sf, x + 84f * s, y + 112f * s);
            canvas.translate(x, y); canvas.scale(s, s);
            // Tiles the board index reports as not free get a dark wash that fades in along with
            // the entry progress.
            if (!game.board.index.isFree(tiles.indexOf(t), present)) fill(canvas, Color.argb(Math.round(100 * p), 0, 0, 0));
            // Only special values 1 to 3 have a badge colour; any other value draws no badge.
            if (t.special >= 1 && t.special <= 3) {
                paint.setStyle(Paint.Style.FILL); paint.setColor(BADGE_COLORS[t.special - 1]); paint.setAlpha(Math.round(255 * p));
                canvas.drawCircle(138f, 46f, 15f, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4f); paint.setColor(Color.argb(Math.round(230 * p), 255, 255, 255));
                canvas.drawCircle(138f, 46f, 15f, paint);
            }
            if (hinted) stroke(canvas, Color.argb(Math.round((110 + 145 * hintPulse) * p), 124, 240, 200), 6f + 6f * hintPulse);
            if (selected) stroke(canvas, 0xFFFFD23F, 8f);
            // Restoring per tile keeps the press effect, the shrink and the unit scaling from
            // piling up across tiles.
            canvas.restoreToCount(save);
        }
        // The tile size in the canvas's current units, used to find tile centres.
        float w = 168f * s, h = 224f * s;
        for (int i = 0; i < effects.size(); i++) {
            Segment e = effects.get(i);
            // Each effect runs u from 0 to 1. The pair slides toward its midpoint, fades out
            // between u 0.5 and 0.7, and the burst is given progress 0 at u 0.58 and 1 at u 1.
            float u = e.progress;
            float x1 = l.tileToScreenX(e.start) + w / 2, y1 = l.tileToScreenY(e.start) + h / 2;
            float x2 = l.tileToScreenX(e.end) + w / 2, y2 = l.tileToScreenY(e.end) + h / 2;
            float mx = (x1 + x2) / 2, my = (y1 + y2) / 2;
            effectRenderer.drawTrail(canvas, effectId, x1, y1, x2, y2, u);
            float slide = EffectRenderer.fadeCurve(u), bounce = EffectRenderer.bounceCurve(u);
            // Light ramps linearly from 0 to 1 over u 0 to 0.2, then follows 1 − 0.3 ×
            // fadeCurve(u).
            float light = u < 0.2f ? u / 0.2f : 1f - EffectRenderer.fadeCurve(u) * 0.3f;
            // For example, u 0.6 gives a clamped fraction of 0.5 and therefore alpha 128; from u
            // 0.7 onward the tiles are skipped.
            int alpha = Math.round(255 * (1f - Math.max(0f, Math.min(1f, (u - 0.5f) / 0.2f))));
            if (alpha > 0) {
                tileRenderer.drawTile(canvas, TileUtils.getTileBitmap(getResources(), e.start.type),
                        x1 + (mx - x1) * slide - w / 2, y1 + (my - y1) * slide - h / 2, s, bounce, alpha, light);
                tileRenderer.drawTile(canvas, TileUtils.getTileBitmap(getResources(), e.end.type),
                        x2 + (mx - x2) * slide - w / 2, y2 + (my - y2) * slide - h / 2, s, bounce, alpha, light);
            }
            effectRenderer.drawBurst(canvas, effectId, mx, my, h, (u - 0.58f) / 0.42f);
        }
        canvas.restore();
    }

    /**
     * Draws in whatever units the canvas is in, so onDraw calls it only after switching to tile
     * units.
     */
    public void fill(Canvas canvas, int color) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color);
        canvas.drawPath(outline, paint);
    }

    /**
     * Like fill, this relies on the canvas already being in tile units.
     */
    public void stroke(Canvas canvas, int color, float width) {
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width); paint.setColor(color);
        canvas.drawPath(outline, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A slop of 10 dp separates a tap from a drag.
        float x = event.getX(), y = event.getY(), slop = 10f * density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x; downY = lastY = y; dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only when the view is zoomed in and the finger has moved past the
                // slop. After that, each move pans by the distance since the previous event.
                if (scale > 1f && (dragging || Math.hypot(x - downX, y - downY) > slop)) {
                    dragging = true;
                    panTo(panX + x - lastX, panY + y - lastY);
                }
                lastX = x; lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                // A release counts as a tap only if there was no drag and the finger stayed within
                // the slop. The point is then mapped back through pan and zoom before the hit
                // test.
                if (!dragging && game != null && listener != null && Math.hypot(x - downX, y - downY) <= slop) {
                    GameStats tile = currentLayout().findTileAt(sortedTiles(), (x - panX) / scale, (y - panY) / scale);
                    if (tile != null) listener.onTileClicked(tile);
                }
                dragging = false;
                return true;
        }
        // Other actions, such as cancel, go to the default handling and leave dragging unchanged.
        return super.onTouchEvent(event);
    }
}
