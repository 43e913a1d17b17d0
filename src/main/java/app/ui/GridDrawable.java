/*
 * Paints a backdrop: a radial gradient between a catalog item's two colors, overlaid with faint
 * grid lines. The gradient shader is built in onBoundsChange, so the fill has no shader until
 * bounds are set. The scale sets line spacing and stroke width.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Draws a subtle grid pattern over a radial gradient. */
public final class GridDrawable extends Drawable {
    public final Paint fillPaint = new Paint();

    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final int startColor;

    public final float scale;

    public final int endColor;

    public GridDrawable(ShopCatalogItem item, float scale) {
        startColor = item.gradientStart;
        endColor = item.gradientEnd;
        this.scale = scale;
        // The 0x0F alpha byte keeps the lines faint over the fill.
        linePaint.setColor(0x0FD9B865);
        // Stroke width never drops below 1; scale 3 gives 1.8.
        linePaint.setStrokeWidth(Math.max(1.0F, scale * 0.6F));
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = this.getBounds();
        canvas.drawRect(bounds, fillPaint);
        float step = scale * 56.0F;
        float left = bounds.left;
        float offset = step / 2.0F;
        for (float x = left + offset; x < bounds.right; x += step) {
            canvas.drawLine(
                    x,
                    bounds.top,
                    x,
                    bounds.bottom,
                    linePaint);
        }
        for (float y = bounds.top + offset; y < bounds.bottom; y += step) {
            canvas.drawLine(
                    bounds.left,
                    y,
                    bounds.right,
                    y,
                    linePaint);
        }
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        // The radius is 0.72 of the larger side and the center sits 46% down; bounds 1000 by 2000
        // give radius 1440 with its center at top + 920.
        float radius = Math.max(bounds.width(), bounds.height()) * 0.72F;
        float centerX = bounds.exactCenterX();
        float centerY = bounds.top + bounds.height() * 0.46F;
        RadialGradient gradient =
                new RadialGradient(
                        centerX,
                        centerY,
                        radius,
                        startColor,
                        endColor,
                        Shader.TileMode.CLAMP);
        fillPaint.setShader(gradient);
    }

    @Override
    public final void setAlpha(int alpha) {
        // Alpha and the color filter apply only to the fill paint; the grid lines keep their own
        // paint.
        fillPaint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter filter) {
        fillPaint.setColorFilter(filter);
    }
}
