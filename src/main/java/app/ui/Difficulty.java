/*
 * Defines four fixed difficulty presets, each holding board size, layout ranges, timers, assist
 * counts and scoring values as final fields set once by the constructor.
 */
package app.ui;

import kr.mxs.jadetilegarden.R;

/**
 * 난이도별 설정값.
 */
public enum Difficulty {
    /**
     * Argument order follows the constructor: label, boardCells, tileLimit, layers, rows, fewest
     * and most columns, time limit in seconds, combo window in seconds, hints, shuffles, hardMode,
     * score multiplier, decay rate.
     */
    BEGINNER(R.string.diff_beginner, 36, 52, 2, 4, 8, 11, 600, 8, 5, 4, false, 1, 0.07f),
    /**
     * Moving down the list, hints drop 5, 3, 2, 1, shuffles drop 4, 2, 1, 0 and the score factor
     * rises from 1 to 3.5, while hardMode is set only from ADVANCED on.
     */
    INTERMEDIATE(R.string.diff_intermediate, 72, 100, 3, 5, 10, 13, 540, 6, 3, 2, false, 1.6f, 0.03f),
    ADVANCED(R.string.diff_advanced, 120, 144, 5, 6, 11, 14, 600, 5, 2, 1, true, 2.5f, 0.012f),
    MASTER(R.string.diff_master, 144, 160, 6, 6, 11, 14, 540, 4, 1, 0, true, 3.5f, 0.01f);

    public final int labelRes;           // 라벨 string 리소스 id
    public final int boardCells;
    public final int tileLimit;
    public final int layerCount;
    public final int rowCount;
    /**
     * minColumns and maxColumns bound a range, and every preset keeps the first below the second,
     * e.g. 8 to 11 for BEGINNER.
     */
    public final int minColumns;
    public final int maxColumns;
    public final int timeLimitSeconds;
    public final int comboSeconds;
    public final int hintCount;
    public final int shuffleCount;
    public final boolean hardMode;
    public final float scoreFactor;
    /**
     * decayRate shrinks as difficulty grows, from 0.07 down to 0.01.
     */
    public final float decayRate;

    Difficulty(int labelRes, int boardCells, int tileLimit, int layerCount, int rowCount,
            int minColumns, int maxColumns, int timeLimitSeconds, int comboSeconds,
            int hintCount, int shuffleCount, boolean hardMode, float scoreFactor,
            float decayRate) {
        this.labelRes = labelRes;
        this.boardCells = boardCells;
        this.tileLimit = tileLimit;
        this.layerCount = layerCount;
        this.rowCount = rowCount;
        this.minColumns = minColumns;
        this.maxColumns = maxColumns;
        this.timeLimitSeconds = timeLimitSeconds;
        this.comboSeconds = comboSeconds;
        this.hintCount = hintCount;
        this.shuffleCount = shuffleCount;
        this.hardMode = hardMode;
        this.scoreFactor = scoreFactor;
        this.decayRate = decayRate;
    }
}
