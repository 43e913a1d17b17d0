/*
 * Computes a falloff value at a point from a center and radii in the shared params, scaled by
 * level, with kind choosing the shape.
 */
package app.ui;

/** Evaluates a square or elliptical falloff around a center, scaled by level. */
public final class GradientField implements DoubleBinaryFunction {
    public final GradientParams params;

    public final int level;

    public final int kind;

    public GradientField(int level, GradientParams params, int kind) {
        this.kind = kind;
        this.level = level;
        this.params = params;
    }

    @Override
    public final double evaluate(double x, double y) {
        // Kind 0 uses the larger normalized axis distance, so equal values form rectangles; level
        // 2 at the center gives 2.6, and at half the x-radius gives 2 * 0.5 + 0.6 = 1.6.
        switch (kind) {
            case 0:
                return (level
                                        * (1.0
                                                - Math.max(
                                                        Math.abs(x - params.centerX) / params.radiusX,
                                                        Math.abs(y - params.centerY) / params.radiusY)))
                                + 0.6;
            // Other kinds use elliptical distance; the value is level + 1.2 at the center, 0.4 on
            // the ellipse and keeps falling beyond it.
            default:
                return ((level + 0.8)
                                * (1.0
                                        - Math.hypot(
                                                (x - params.centerX) / params.radiusX,
                                                (y - params.centerY) / params.radiusY)))
                                + 0.4;
        }
    }
}
