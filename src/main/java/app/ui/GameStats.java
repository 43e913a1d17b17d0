package app.ui;

/**
 * Holds a player's saved totals and progress.
 */
public final class GameStats {
    public int bestScore;

    public int coins;

    public int lastStage;

    public int stars;

    public boolean hasSave;

    public int stageCount;
}
