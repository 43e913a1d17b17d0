/*
 * Unit tests of board generation: for each difficulty, seeds are scanned until every layout
 * appears, and each board is checked for an even tile count within bounds, no overlapping tiles on
 * a layer, and a deal order that clears it. Seeding is checked to be repeatable, and the free-tile
 * rule is checked on a hand-built index.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BoardGeneratorTest {
    /**
     * Folds types into match groups: below 34 each type is its own group, 34 to 37 all become 34,
     * and 38 and above become 38.
     */
    static int group(int type) { return type < 34 ? type : type < 38 ? 34 : 38; }

    @Test
    public void everyDifficultyAndLayoutGivesAnEvenClearableBoard() {
        for (Difficulty d : Difficulty.values()) {
            List<Integer> ids = new ArrayList<>();
            // Stops at 400 seeds or once all layouts are found, five for BEGINNER and six
            // otherwise; seeds with an already seen layout are skipped.
            for (long seed = 0; seed < 400 && ids.size() < (d == Difficulty.BEGINNER ? 5 : 6); seed++) {
                BoardGenerator game = new BoardGenerator(d, seed, 1);
                if (ids.contains(game.shape)) continue;
                ids.add(game.shape);
                ArrayList<GameStats> tiles = game.board.tiles;
                int n = tiles.size();
                String where = d + " layout " + game.shape + " seed " + seed;
                assertEquals(where, 0, n % 2);
                assertTrue(where + ": " + n, n >= d.boardCells && n <= d.tileLimit);
                for (GameStats a : tiles) for (GameStats b : tiles) {
                    // Two tiles on one layer clash when both axes differ by less than 2, so tiles
                    // there sit at least 2 units apart on some axis.
                    assertFalse(where + ": overlap", a != b && a.layer == b.layer
                            && Math.abs(a.x - b.x) < 2 && Math.abs(a.y - b.y) < 2);
                }
                // The deal order is a way to clear the board: each pair is free and of one group when its turn comes.
                boolean[] present = new boolean[n];
                Arrays.fill(present, true);
                for (int k = 0; k < n / 2; k++) {
                    int a = game.pairs[2 * k], b = game.pairs[2 * k + 1];
                    assertTrue(where, game.board.index.isFree(a, present) && game.board.index.isFree(b, present));
                    assertEquals(where, group(tiles.get(a).type), group(tiles.get(b).type));
                    // Removing each pair after checking it makes the next pair's freedom depend on
                    // the board as it would be at that point.
                    present[a] = present[b] = false;
                }
            }
            ids.sort(null);
            // The sorted list of layouts found must be exactly 1 to 6, with 5 absent for BEGINNER.
            assertEquals(d.toString(), d == Difficulty.BEGINNER ? Arrays.asList(1, 2, 3, 4, 6)
                    : Arrays.asList(1, 2, 3, 4, 5, 6), ids);
        }
    }

    @Test
    public void theSameSeedGivesTheSameBoard() {
        BoardGenerator a = new BoardGenerator(Difficulty.ADVANCED, 42L, 3), b = new BoardGenerator(Difficulty.ADVANCED, 42L, 3);
        assertEquals(a.board.tiles.size(), b.board.tiles.size());
        for (int i = 0; i < a.board.tiles.size(); i++) {
            GameStats x = a.board.tiles.get(i), y = b.board.tiles.get(i);
            assertArrayEquals(new int[]{x.x, x.y, x.layer, x.type, x.special},
                    new int[]{y.x, y.y, y.layer, y.type, y.special});
        }
    }

    @Test
    public void freeRule() {
        // A row of three on layer 0 (left, middle, right) and one tile on layer 1 over the right one, half a tile down.
        BoardIndex index = BoardIndex.build(new int[]{0, 2, 4, 4}, new int[]{0, 0, 0, 1}, new int[]{0, 0, 0, 1});
        boolean[] present = {true, true, true, true};
        assertTrue(index.isFree(0, present));
        assertFalse("flanked on both sides", index.isFree(1, present));
        assertFalse("covered", index.isFree(2, present));
        assertTrue(index.isFree(3, present));
        present[0] = false;
        assertTrue("one side open", index.isFree(1, present));
        assertFalse("removed", index.isFree(0, present));
        present[3] = false;
        assertTrue(index.isFree(2, present));
    }
}
