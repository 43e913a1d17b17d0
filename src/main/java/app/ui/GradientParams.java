package app.ui;

/** Bounds of the placed tiles, in half-tile units; a tile at x covers x..x+2. */
public final class GradientParams {
    public final int minX, maxX;
    public final double centerX, centerY, radiusX, radiusY, reach;

    public GradientParams(int minX, int maxX, int minY, int maxY) {
        this.minX = minX;
        this.maxX = maxX;
        // The +2 adds the width of the far tile. minX 0 and maxX 10 give centre 6 and radius 6.
        centerX = (minX + maxX + 2) / 2.0;
        centerY = (minY + maxY + 2) / 2.0;
        radiusX = (maxX - minX + 2) / 2.0;
        radiusY = (maxY - minY + 2) / 2.0;
        reach = radiusY;
    }
}
