/*
 * Builds a randomised tile-stacking board from a difficulty, seed and variant, and holds the
 * counters and limits a game session reads and updates. The constructor loops: a shape generator
 * seeded from the current seed picks a layout family and lays out base cells on a grid where one
 * tile spans two units. It then builds a height function, stacks upper layers wherever that
 * function exceeds the layer number, and trims or pads the tile count. A second generator deals
 * tile types, and a failed deal increments the seed and restarts the loop. Later,
 * assignMatchGroups moves special markers onto fresh pairs, and setPaused switches playState
 * between running and paused.
 */
package app.ui;

import app.ui.GridBuilder;
import util.IntSequence;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * Public mutable fields hold session state such as score, combo and timers. Final fields are fixed
 * once the constructor has produced a dealable board.
 */
public final class BoardGenerator {
    public GameStats selectedTile;
    public int score;
    public int combo;
    public int matches;
    public int hintsUsed;
    public int shufflesUsed;
    public int lastReward;
    public int gold;
    public int maxCombo;
    public int bonusCoins;
    public long elapsedTime;
    public long feverTime;
    public boolean redealt;
    public boolean relaidOut;
    public boolean feverStarted;
    public int specialEffect;
    public final int[] typeCounts;
    /**
     * Starts at 1 (running). setPaused only ever switches this between 1 and 2; any other value is
     * left alone.
     */
    public int playState;
    public long sinceLastMatch;
    public final Difficulty difficulty;
    public final int variant;
    public final long seed;
    public final Random random;
    /**
     * Layout id taken from the TilePositions built for the accepted board.
     */
    public final int shape;
    public final TileDealer board;
    /**
     * Flat list of pairs: entries 2k and 2k+1 are indices into board.tiles for pair k, as the
     * variant 3 marking below reads them.
     */
    public final int[] pairs;
    public long initialTime;
    public long timeLimit;
    public long comboWindow;
    public int hintLimit;
    public int shuffleLimit;

    /**
     * Returns only after TileUtils.generateDeal accepts a layout. Each rejected attempt bumps the
     * local seed, so the next pass draws a different shape.
     */
    public BoardGenerator(Difficulty difficulty, long seed, int variant) {
        this.typeCounts = new int[Constants.tileTypeCount];
        this.playState = 1;
        this.sinceLastMatch = 2305843009213693951L;
        this.difficulty = difficulty;
        this.variant = variant;
        this.seed = seed;
        // The dealing generator mixes the seed with a constant, so its sequence differs from the
        // shape generator's even though both come from the same seed. It is created once and not
        // reset on retries.
        this.random = new Random(seed ^ 0x5DEECE66DL);
        while (true) {
            // Recreated on every pass from the current seed, so a retry after a failed deal yields
            // a new layout while a given seed always reproduces the same one.
            Random shapeRandom = new Random(seed);
            int[] layoutPool = difficulty == Difficulty.BEGINNER
                    ? TileUtils.beginnerLayouts : IntSequence.values(6);
            int layoutId = layoutPool[shapeRandom.nextInt(layoutPool.length)];
            GridBuilder builder = new GridBuilder();
            // Column count is uniform in [minColumns, maxColumns]. For example, with 8 and 10,
            // nextInt(3)+8 gives 8, 9 or 10.
            int cols = shapeRandom.nextInt(difficulty.maxColumns - difficulty.minColumns + 1) + difficulty.minColumns;
            int rows = difficulty.rowCount;
            int maxLayers = difficulty.layerCount;
            int tileLimit = difficulty.tileLimit;
            int targetCount = difficulty.boardCells;
            // The family selects the case below. Family 4, and any value other than 0, 1, 2, 3 and
            // 5, falls through to the random-walk default.
            int family = IntSequence.ordinal(layoutId);
            // Shape function chosen by the layout family; it limits how high tiles are stacked.
            DoubleBinaryFunction shape;
            switch (family) {
                case 0 -> {
                    double slope = 0.6 + shapeRandom.nextDouble() * 0.9;
                    double center = (rows - 1) / 2.0;
                    for (int y = 0; y < rows; y++) {
                        // Row width shrinks by twice the rounded distance from the middle row
                        // times slope, and never drops below 2. leftEmpty then centres every row
                        // on x = cols-1. With rows 5, cols 8 and slope 1.0, row 0 gets width 4 at
                        // x 4..10, and row 2 gets width 8 at x 0..14.
                        int halfWidth = Math.max(2, cols - (int) Math.round(Math.abs(y - center) * slope) * 2);
                        int leftEmpty = cols - halfWidth;
                        for (int x = 0; x < halfWidth; x++) {
                            builder.place(x * 2 + leftEmpty, y * 2, 0);
                        }
                    }
                    GradientParams gp = builder.bounds();
                    shape = new GradientField(maxLayers, gp, 0);
                }
                case 1 -> {
                    int step = shapeRandom.nextInt(2) + 1;
                    boolean flip = shapeRandom.nextBoolean();
                    // Staircase layout: each row is shifted by its index times step, rising or
                    // falling depending on flip. Each row also gets a random start of 0 or 1 and
                    // may lose one tile from startWidth, which is at least 3.
                    int startWidth = Math.max(3, cols - rows * step / 2);
                    for (int y = 0; y < rows; y++) {
                        int shift = flip ? y : rows - 1 - y;
                        int offset = shift * step;
                        int left = shapeRandom.nextInt(2);
                        int width = startWidth - shapeRandom.nextInt(2);
                        for (int x = left; x < left + width; x++) {
                            builder.place(x * 2 + offset, y * 2, 0);
                        }
                    }
                    GradientParams gp = builder.bounds();
                    shape = new RampCurve(gp, shapeRandom.nextBoolean(), maxLayers);
                }
                case 2 -> {
                    // Subtracting the parity of cols/3 + cols gives widthTile the same parity as
                    // cols, so start = (cols - widthTile)/2 centres the band exactly. For cols 10:
                    // 3 - 1 = 2, and start is 4.
                    int widthTile = Math.max(2, (cols / 3) - ((cols / 3 + cols) % 2));
                    int start = (cols - widthTile) / 2;
                    boolean wanderPath = difficulty != Difficulty.BEGINNER;
                    for (int y = 0; y < rows; y++) {
                        for (int x = 0; x < widthTile; x++) {
                            builder.place((start + x) * 2, y * 2, 0);
                        }
                        // Side fringes shrink toward later rows, down to about 45% of start on the
                        // last row, minus a random 0 or 1, and are never under 1. With start 4 and
                        // rows 5, row 4 gets round(1.8) = 2 before the random step.
                        int fringe = Math.max(1, (int) Math.round(start * (1.0 - 0.55 * y / Math.max(1, rows - 1))) - shapeRandom.nextInt(2));
                        // Off beginner level, odd rows move each fringe one cell outward and make
                        // it one cell shorter, leaving a gap next to the central band.
                        int bias = wanderPath && y % 2 == 1 ? 1 : 0;
                        for (int x = 0; x < fringe - bias; x++) {
                            builder.place((start - 1 - bias - x) * 2, y * 2, 0);
                            builder.place((start + widthTile + bias + x) * 2, y * 2, 0);
                        }
                    }
                    GradientParams gp = builder.bounds();
                    // Two extra tiles are placed one tile beyond the left and right bounds, and
                    // bounds are then recomputed so PeakCurve sees the widened extent.
                    builder.place(gp.minX - 2, rows - 1, 0);
                    builder.place(gp.maxX + 2, rows - 1, 0);
                    gp = builder.bounds();
                    shape = new PeakCurve(gp, widthTile + 0.5, maxLayers);
                }
                case 3 -> {
                    int layerCount;
                    if (difficulty == Difficulty.BEGINNER) {
                        layerCount = 2;
                    } else if (difficulty == Difficulty.INTERMEDIATE) {
                        layerCount = 3;
                    } else {
                        layerCount = 3 + shapeRandom.nextInt(2);
                    }
                    // Here "layers" are separate side-by-side blocks, not stack levels.
                    // bottomWidth starts as the total width budget. Each block except the last
                    // takes roughly an even share plus -1, 0 or 1 (at least 3), and the last block
                    // takes whatever remains.
                    int tier = layerCount - 1;
                    int bottomWidth = cols + (difficulty == Difficulty.BEGINNER ? 1 : 2) - tier;
                    int offset = 0;
                    List<double[]> layerBoxes = new ArrayList<>();
                    for (int z = 0; z < layerCount; z++) {
                        int layerWidth = z == tier ? bottomWidth : Math.max(3, bottomWidth / (layerCount - z) + shapeRandom.nextInt(3) - 1);
                        bottomWidth -= layerWidth;
                        // Below ADVANCED a block may be one row shorter. top is a vertical offset
                        // in grid units, not rows: 0 or 1 for full-height blocks, and 0 to 2 for
                        // shortened ones.
                        int layerHeight = (difficulty.compareTo(Difficulty.ADVANCED) >= 0 ? 0 : shapeRandom.nextInt(2));
                        int sideLength = rows - layerHeight;
                        int top = shapeRandom.nextInt((rows - sideLength) * 2 + 1 + (sideLength < rows ? 0 : 1));
                        // Style 0 keeps a full rectangle. Style 1 cuts all four corners. Style 2
                        // cuts both top corners, and cuts the bottom corners only when the block
                        // is wider than 3.
                        int style = shapeRandom.nextInt(3);
                        for (int y = 0; y < sideLength; y++) {
                            for (int x = 0; x < layerWidth; x++) {
                                boolean edge = y == 0 || y == sideLength - 1;
                                boolean side = x == 0 || x == layerWidth - 1;
                                boolean carve = style == 1 && edge && side;
                                carve = carve || (style == 2 && y == 0 && (x == 0 || x == layerWidth - 1));
                                carve = carve || (style == 2 && y == sideLength - 1 && side && layerWidth > 3);
                                if (!carve) {
                                    builder.place((offset + x) * 2, y * 2 + top, 0);
                                }
                            }
                        }
                        // Per-block record for FalloffFunction: the horizontal centre in grid
                        // units, top + sideLength, width, height, and a peak of maxLayers or one
                        // less.
                        layerBoxes.add(new double[]{(double) offset * 2 + layerWidth, top + sideLength, layerWidth, sideLength, maxLayers - shapeRandom.nextInt(2)});
                        // The extra 1 leaves an empty column between neighbouring blocks.
                        offset += layerWidth + 1;
                    }
                    shape = new FalloffFunction(0, layerBoxes);
                }
                case 5 -> {
                    double reach = (cols - 1) / 2.0;
                    double drop = (rows - 1) / 2.0;
                    double spread = 0.85 + shapeRandom.nextDouble() * 0.35;
                    double taper = shapeRandom.nextBoolean() ? 0.6 : 1.1;
                    for (int y = 0; y < rows; y++) {
                        for (int x = 0; x < cols; x++) {
                            // A cell is kept if it lies inside a rhombus of relative radius spread
                            // (0.85 to 1.2), or on the central row, or within taper of the central
                            // column. taper 1.1 gives a wider central column band than 0.6.
                            double radial = Math.abs(x - reach) / (cols / 2.0) + Math.abs(y - drop) / (rows / 2.0);
                            if (radial <= spread || Math.abs(y - drop) < 0.6 || Math.abs(x - reach) < taper) {
                                builder.place(x * 2, y * 2, 0);
                            }
                        }
                    }
                    GradientParams gp = builder.bounds();
                    shape = new GradientField(maxLayers, gp, 1);
                }
                default -> {
                    // Random walk over a cell grid until about three quarters of it is covered.
                    boolean[][] grid = new boolean[rows][cols];
                    int startRow = rows / 2;
                    // Growth starts on the middle row within the left third of the columns.
                    int startCol = shapeRandom.nextInt(Math.max(1, cols / 3));
                    grid[startRow][startCol] = true;
                    List<int[]> walk = new ArrayList<>();
                    walk.add(new int[]{startRow, startCol});
                    int filled = 1;
                    int target = (int) (cols * rows * 0.74);
                    while (filled < target) {
                        // Each step grows from a random already-filled cell, so the walk spreads
                        // as a blob rather than a single path. Moves that leave the grid or hit a
                        // filled cell are simply retried.
                        int[] source = walk.get(shapeRandom.nextInt(walk.size()));
                        int bias = shapeRandom.nextInt(100);
                        // From bias 0..99: below 40 moves right (40%), 40..54 moves left (15%),
                        // 55..77 moves up (23%), and 78..99 moves down (22%).
                        int dy = bias < 40 ? 0 : (bias < 55 ? 0 : (bias < 78 ? -1 : 1));
                        int dx = bias < 40 ? 1 : (bias < 55 ? -1 : 0);
                        int newY = source[0] + dy;
                        int newX = source[1] + dx;
                        if (newY >= 0 && newY < rows && newX >= 0 && newX < cols && !grid[newY][newX]) {
                            grid[newY][newX] = true;
                            walk.add(new int[]{newY, newX});
                            filled++;
                        }
                    }
                    for (int y = 0; y < rows; y++) {
                        // Roughly one row in three is shifted by half a tile.
                        int shift = shapeRandom.nextInt(3) == 0 ? 1 : 0;
                        for (int x = 0; x < cols; x++) {
                            if (grid[y][x]) {
                                builder.place(x * 2 + shift, y * 2, 0);
                            }
                        }
                    }
                    GradientParams gp = builder.bounds();
                    int peakCount = shapeRandom.nextInt(2) + 2;
                    double[][] peaks = new double[peakCount][];
                    for (int i = 0; i < peakCount; i++) {
                        int[] tile = builder.tiles.get(shapeRandom.nextInt(builder.tiles.size()));
                        // Two or three peaks are centred on random placed tiles. Their radius is
                        // 0.35 to 0.55 of radiusX, and their height falls by 0.6 per peak, from
                        // maxLayers + 0.4.
                        peaks[i] = new double[]{tile[0] + 1, tile[1] + 1,
                                (shapeRandom.nextDouble() * 0.2 + 0.35) * gp.radiusX, maxLayers + 0.4 - i * 0.6};
                    }
                    shape = new FalloffFunction(1, peaks);
                }
            }
            // Beginner thinning: tiles are grouped by y in sorted order. On every other row,
            // starting at the first or second by chance, a row of 7 or more tiles loses one tile
            // at sorted index 2 through size-3. For size 7 that is index 2, 3 or 4.
            if (difficulty == Difficulty.BEGINNER) {
                TreeMap<Integer, List<int[]>> byY = new TreeMap<>();
                for (int[] tile : builder.tiles) {
                    byY.computeIfAbsent(tile[1], y -> new ArrayList<>()).add(tile);
                }
                int skip = shapeRandom.nextInt(2);
                for (List<int[]> row : byY.values()) {
                    if (skip % 2 == 0 && row.size() >= 7) {
                        row.sort(Comparator.comparingInt((int[] t) -> t[0]));
                        // The row lists share the same arrays as builder.tiles, so removal by
                        // object reference deletes that exact tile.
                        builder.tiles.remove(row.get(2 + shapeRandom.nextInt(row.size() - 4)));
                    }
                    skip++;
                }
            }
            // Everything past baseSize is upper-layer tiles, which each attempt below discards and
            // rebuilds.
            int baseSize = builder.tiles.size();
            // Beginner boards scale heights to 60-85%, giving lower stacks.
            double scale = difficulty == Difficulty.BEGINNER ? 0.6 + shapeRandom.nextDouble() * 0.25 : 1.0;
            // Up to 10 attempts, each shrinking heights by 10% until the total is at most
            // tileLimit + 4. If all 10 fail, the last result is kept and the loop below trims it.
            for (int attempt = 0; attempt < 10; attempt++) {
                builder.tiles.subList(baseSize, builder.tiles.size()).clear();
                for (int z = 1; z < maxLayers; z++) {
                    boolean jitterX = false;
                    boolean jitterY = false;
                    // From layer 2 up, ADVANCED and harder levels shift the whole layer half a
                    // tile in x, and sometimes also in y, with chance 2/5 (3/5 on MASTER).
                    // INTERMEDIATE shifts x only, with chance 1/4.
                    if (z >= 2 && difficulty.compareTo(Difficulty.ADVANCED) >= 0 && shapeRandom.nextInt(5) < (difficulty == Difficulty.MASTER ? 3 : 2)) {
                        jitterY = shapeRandom.nextBoolean();
                        jitterX = true;
                    } else if (z >= 2 && difficulty == Difficulty.INTERMEDIATE && shapeRandom.nextInt(4) == 0) {
                        jitterX = true;
                    }
                    List<int[]> exposed = new ArrayList<>();
                    for (int[] center : builder.tiles) {
                        if (center[2] != z - 1) {
                            continue;
                        }
                        int cx = center[0] + (jitterX ? 1 : 0);
                        int cy = center[1] + (jitterY ? 1 : 0);
                        // A tile spans two units, so +1 samples the height function at the tile's
                        // centre. A slot on layer z exists only above a tile on z-1 and only where
                        // the scaled height exceeds z.
                        double height = shape.evaluate(cx + 1, cy + 1) * scale;
                        if (height > z) {
                            exposed.add(new int[]{cx, cy});
                        }
                    }
                    // Sorting by y, then x, makes the order in which slots reach builder.place
                    // depend only on their coordinates.
                    exposed.sort(Comparator.comparingInt((int[] t) -> t[1])
                            .thenComparingInt(t -> t[0]));
                    for (int[] slot : exposed) {
                        builder.place(slot[0], slot[1], z);
                    }
                }
                if (builder.tiles.size() <= tileLimit + 4) {
                    break;
                }
                scale *= 0.9;
            }
            // Drop uncovered tiles farthest from the centre until the count fits.
            while (builder.tiles.size() > tileLimit
                    || (builder.tiles.size() % 2 == 1 && builder.tiles.size() > targetCount)) {
                GradientParams gp = builder.bounds();
                int dropIndex = -1;
                double bestDrop = -1.0;
                for (int i = 0; i < builder.tiles.size(); i++) {
                    int[] candidate = builder.tiles.get(i);
                    // A tile counts as covered if any higher tile lies within less than 2 units in
                    // both x and y. Covered tiles are never dropped.
                    if (builder.tiles.stream().anyMatch(c -> c[2] > candidate[2] && Math.abs(c[0] - candidate[0]) < 2 && Math.abs(c[1] - candidate[1]) < 2)) {
                        continue;
                    }
                    // The score is the normalised elliptical distance from the bounds centre plus
                    // up to 0.05 of noise, which breaks ties between equidistant tiles.
                    double score = Math.hypot((candidate[0] + 1 - gp.centerX) / gp.radiusX, (candidate[1] + 1 - gp.centerY) / gp.radiusY) + shapeRandom.nextDouble() * 0.05;
                    if (score > bestDrop) {
                        bestDrop = score;
                        dropIndex = i;
                    }
                }
                builder.tiles.remove(dropIndex);
            }
            // Add tiles near the centre, lowest layer first, until the board is full and even.
            while (builder.tiles.size() < targetCount || builder.tiles.size() % 2 == 1) {
                GradientParams gp = builder.bounds();
                int[] spot = null;
                double bestDistance = Double.MAX_VALUE;
                for (int z = 1; z < maxLayers; z++) {
                    List<int[]> tiles = new ArrayList<>(builder.tiles);
                    for (int[] center : tiles) {
                        if (center[2] != z - 1 || !builder.canPlace(center[0], center[1], z)) {
                            continue;
                        }
                        // The z*10 penalty makes a lower-layer slot win unless a higher one is
                        // more than 10 normalised units closer to the centre.
                        double distance = Math.hypot((center[0] + 1 - gp.centerX) / gp.radiusX, (center[1] + 1 - gp.centerY) / gp.radiusY) + z * 10;
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            spot = new int[]{center[0], center[1], z};
                        }
                    }
                }
                // If no tile can be stacked, the base layer is widened instead: one tile width
                // left or right of an existing base tile, choosing the spot horizontally nearest
                // the centre.
                if (spot == null) {
                    List<int[]> tiles = new ArrayList<>(builder.tiles);
                    for (int[] center : tiles) {
                        if (center[2] != 0) {
                            continue;
                        }
                        for (int off : new int[]{-2, 2}) {
                            if (!builder.canPlace(center[0] + off, center[1], 0)) {
                                continue;
                            }
                            double distance = Math.abs(center[0] + off + 1 - gp.centerX) / gp.radiusX;
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                spot = new int[]{center[0] + off, center[1], 0};
                            }
                        }
                    }
                }
                builder.tiles.add(spot);
            }
            TilePositions positions = new TilePositions(layoutId, builder.tiles);
            int[] types = new int[positions.xs.length];
            int pairCount = positions.xs.length / 2;
            // The 34 base types are shuffled with the dealing generator (Fisher-Yates). Boards
            // with more than 34 pairs reuse them cyclically.
            int[] typePool = new int[34];
            for (int i = 0; i < typePool.length; i++) {
                typePool[i] = i;
            }
            for (int i = typePool.length - 1; i > 0; i--) {
                int other = random.nextInt(i + 1);
                int value = typePool[i];
                typePool[i] = typePool[other];
                typePool[other] = value;
            }
            int[] baseTypes = new int[pairCount];
            // In hard mode the first four pairs get group types: two of 34 and two of 38. For
            // example, 36 pairs become 2 + 2 group pairs plus 32 pool pairs, and the whole list is
            // then shuffled.
            int groupPairs = difficulty.hardMode ? 4 : 0;
            for (int i = 0; i < baseTypes.length; i++) {
                baseTypes[i] = i < groupPairs ? (i < 2 ? 34 : 38) : typePool[(i - groupPairs) % 34];
            }
            for (int i = baseTypes.length - 1; i > 0; i--) {
                int other = random.nextInt(i + 1);
                int value = baseTypes[i];
                baseTypes[i] = baseTypes[other];
                baseTypes[other] = value;
            }
            // Writes a type for every position into types and returns the pair assignments, or
            // null when this layout cannot be dealt.
            int[] pairAssignments = TileUtils.generateDeal(positions.xs, positions.ys, positions.zs, baseTypes, random, types);
            if (pairAssignments == null) {
                // No deal could be made for this layout; retry with the next seed.
                seed++;
                continue;
            }
            ArrayList<GameStats> tiles = new ArrayList<>(positions.xs.length);
            for (int i = 0; i < positions.xs.length; i++) {
                GameStats tile = new GameStats();
                tile.x = positions.xs[i];
                tile.y = positions.ys[i];
                tile.layer = positions.zs[i];
                tile.type = types[i];
                tiles.add(tile);
            }
            this.shape = positions.id;
            this.board = new TileDealer(tiles);
            this.pairs = pairAssignments;
            // Limits are stored in milliseconds. For example, timeLimitSeconds 300 becomes 300000,
            // used as both the starting and current limit.
            timeLimit = (initialTime = (long) difficulty.timeLimitSeconds * 1000L);
            comboWindow = (long) difficulty.comboSeconds * 1000L;
            hintLimit = difficulty.hintCount;
            shuffleLimit = difficulty.shuffleCount;
            // Variant 3 gives three distinct random pairs the markers 1, 2 and 3 on both of their
            // tiles. This needs at least three pairs.
            if (variant == 3) {
                List<Integer> pairIndices = new ArrayList<>();
                for (int i = 0; i < pairs.length / 2; i++) {
                    pairIndices.add(i);
                }
                Collections.shuffle(pairIndices, random);
                int[] toggles = new int[]{1, 2, 3};
                for (int i = 0; i < 3; i++) {
                    int pair = pairIndices.get(i);
                    board.tiles.get(pairs[pair * 2]).special = toggles[i];
                    board.tiles.get(pairs[pair * 2 + 1]).special = toggles[i];
                }
            }
            return;
        }
    }

    /**
     * Draws three stars, filling as many as score. For example, 2 gives "★★☆", 0 or less gives all
     * hollow, and 3 or more gives all filled.
     */
    public static String starsFor(int score) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            out.append(i < score ? '★' : '☆');
        }
        return out.toString();
    }

    /**
     * This moves the remaining group markers to new random pairs. Group numbers are taken only
     * from tiles that are not removed. Every tile's marker is cleared first, so a group number
     * with no matching pair left disappears.
     */
    public final void assignMatchGroups() {
        // Collects each distinct marker once, in board order, while clearing every tile's marker
        // in the same pass.
        List<Integer> groupNumbers = new ArrayList<>();
        for (GameStats tile : board.tiles) {
            if (!tile.removed && tile.special != 0 && !groupNumbers.contains(tile.special)) {
                groupNumbers.add(tile.special);
            }
            tile.special = 0;
        }
        for (int groupNumber : groupNumbers) {
            // Candidates are rebuilt for each group and exclude tiles already marked, so no tile
            // ends up in two groups.
            List<GameStats> candidates = new ArrayList<>();
            for (GameStats tile : board.tiles) {
                if (!tile.removed && tile.special == 0) {
                    candidates.add(tile);
                }
            }
            Collections.shuffle(candidates, random);
            loop:
            for (GameStats left : candidates) {
                for (GameStats right : candidates) {
                    if (left == right) {
                        continue;
                    }
                    int leftType = left.type;
                    int rightType = right.type;
                    // Types 34-37 are compared as 34, and 38 and above as 38, so group tiles pair
                    // anywhere within their family. Ordinary types must match exactly.
                    if (leftType >= 34) {
                        leftType = leftType < 38 ? 34 : 38;
                    }
                    if (rightType >= 34) {
                        rightType = rightType < 38 ? 34 : 38;
                    }
                    if (leftType == rightType) {
                        left.special = groupNumber;
                        right.special = groupNumber;
                        // The labelled break stops at the first matching pair in shuffled order.
                        // If none matches, the number is not reassigned.
                        break loop;
                    }
                }
            }
        }
    }

    public final void setPaused(boolean paused) {
        // Only running (1) becomes paused (2), and only paused becomes running. Calls in any other
        // state do nothing.
        if (paused && playState == 1) {
            playState = 2;
            return;
        }
        if (!paused && playState == 2) {
            playState = 1;
        }
    }

    public final long timeLimitFor(int kind) {
        // Kind 3 allows 400 ms per second of the difficulty limit, and any other kind allows 200
        // ms. With 300 seconds that is 120000 or 60000. The long factor keeps the product in long
        // arithmetic.
        return difficulty.timeLimitSeconds * (kind == 3 ? 400L : 200L);
    }

    public final boolean isClassic() {
        // Every variant except 2 counts as classic, including variant 3 with its markers.
        return variant != 2;
    }
}
