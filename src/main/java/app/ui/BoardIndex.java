package app.ui;

import java.util.ArrayList;

/**
 * Which tiles block which. A tile is free when it is present, no present tile of a higher layer
 * overlaps it, and its left or its right side on its own layer is open.
 */
public final class BoardIndex {
    /** For each tile, the tiles that cover it or flank it. */
    public final int[][] neighbors;
    public final int[][] above, left, right;

    public BoardIndex(int[][] neighbors, int[][] above, int[][] left, int[][] right) {
        this.neighbors = neighbors;
        this.above = above;
        this.left = left;
        this.right = right;
    }

    public static BoardIndex build(int[] xs, int[] ys, int[] zs) {
        int n = xs.length;
        int[][] neighbors = new int[n][], above = new int[n][], left = new int[n][], right = new int[n][];
        for (int i = 0; i < n; i++) {
            ArrayList<Integer> up = new ArrayList<>(), l = new ArrayList<>(), r = new ArrayList<>();
            for (int j = 0; j < n; j++) {
                // Tiles whose rows are 2 or more half-units apart never touch, so they are skipped
                // for every relation.
                if (j == i || Math.abs(ys[j] - ys[i]) >= 2) continue;
                int dx = xs[j] - xs[i];
                // Any higher layer counts, not only the next one. An exact x offset of 2 on the
                // same layer is a flank: a tile at x=4 has left x=2 and right x=6.
                if (zs[j] > zs[i] && Math.abs(dx) < 2) up.add(j);
                else if (zs[j] == zs[i] && dx == -2) l.add(j);
                else if (zs[j] == zs[i] && dx == 2) r.add(j);
            }
            above[i] = toArray(up);
            left[i] = toArray(l);
            right[i] = toArray(r);
            // neighbors is above, then left, then right. up is reused, so above must be copied out
            // first.
            up.addAll(l);
            up.addAll(r);
            neighbors[i] = toArray(up);
        }
        return new BoardIndex(neighbors, above, left, right);
    }

    public boolean isFree(int i, boolean[] present) {
        // Both conditions are needed: no present tile above, and at least one side with no present
        // tile.
        return present[i] && !any(above[i], present) && (!any(left[i], present) || !any(right[i], present));
    }

    public static boolean any(int[] tiles, boolean[] present) {
        for (int t : tiles) if (present[t]) return true;
        return false;
    }

    public static int[] toArray(ArrayList<Integer> list) {
        int[] out = new int[list.size()];
        for (int k = 0; k < out.length; k++) out[k] = list.get(k);
        return out;
    }
}
