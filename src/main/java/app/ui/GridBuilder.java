package app.ui;

import java.util.ArrayList;

/** Collects tiles {x, y, z} in half-tile units; a tile covers 2 x 2 cells and never overlaps one of its own layer. */
public final class GridBuilder {
    public final ArrayList<int[]> tiles = new ArrayList<>();

    public boolean canPlace(int x, int y, int z) {
        for (int[] t : tiles) {
            // Same layer and under 2 half-units apart on both axes means the 2×2 cells overlap.
            if (t[2] == z && Math.abs(t[0] - x) < 2 && Math.abs(t[1] - y) < 2) return false;
        }
        return true;
    }

    public void place(int x, int y, int z) {
        // Overlapping placements are dropped without notice, so tiles can end up with fewer
        // entries than place calls.
        if (canPlace(x, y, z)) tiles.add(new int[]{x, y, z});
    }

    public GradientParams bounds() {
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int[] t : tiles) {
            minX = Math.min(minX, t[0]);
            maxX = Math.max(maxX, t[0]);
            minY = Math.min(minY, t[1]);
            maxY = Math.max(maxY, t[1]);
        }
        return new GradientParams(minX, maxX, minY, maxY);
    }
}
