package app.ui;

/** range 구간에서 첫 좌표를 정규화한 선형 램프 가중치. */
public final class RampCurve implements DoubleBinaryFunction {
    public final GradientParams range;
    public final boolean inverted;
    public final int width;

    public RampCurve(GradientParams range, boolean inverted, int width) {
        this.range = range; this.inverted = inverted; this.width = width;
    }

    @Override
    public final double evaluate(double gx, double gy) {
        int x0 = range.minX;
        // Math.max guards against division by zero when maxX equals x0. t is not clamped, so gx
        // outside the range gives a value below 0 or above 1.
        double t = (gx - x0) / Math.max(1, range.maxX - x0);
        if (!inverted) t = 1.0 - t;
        // The value spans 0.7 to 0.7 + 0.95 * width; with width 2 that is 0.7 to 2.6.
        return t * width * 0.95 + 0.7;
    }
}
