/*
 * Gives a weight for a point: a band within halfWidth of centerX gets a peak that falls off with
 * vertical distance from centerY, and anywhere else gets a flat 1.3.
 */
package app.ui;

/** gx가 중심에서 halfWidth 이내면 gy 거리에 따라 줄어드는 피크, 아니면 바닥 1.3. */
public final class PeakCurve implements DoubleBinaryFunction {
    public final GradientParams range;
    public final double halfWidth;
    public final int tallness;

    public PeakCurve(GradientParams range, double halfWidth, int tallness) {
        this.range = range; this.halfWidth = halfWidth; this.tallness = tallness;
    }

    @Override
    public final double evaluate(double gx, double gy) {
        // Nothing is clamped. With tallness 2 and reach 8, a point 5 from centerY gives 0.5 + 2 ×
        // (1 − 5/10) = 1.5, and beyond 1.25 × reach the result drops below 0.5.
        return Math.abs(gx - range.centerX) <= halfWidth
            ? 0.5 + tallness * (1.0 - Math.abs(gy - range.centerY) / (1.25 * range.reach))
            : 1.3;
    }
}
