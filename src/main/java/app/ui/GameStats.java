package app.ui;

/**
 * One tile of the board: its place in half-tile units, its layer, its type, whether it has been
 * removed, and its special mark (0 for none).
 */
public final class GameStats {
    public int y;

    public int layer;

    public int special;

    public int type;

    public boolean removed;

    public int x;
}
