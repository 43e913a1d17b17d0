package app.ui;

import kr.mxs.jadetilegarden.R;

/** 칭호 1~5 - 누적 별 수 기준. */
public final class RankTable {
    public static final int[] STARS = {0, 15, 45, 90, 150};
    public static final int[] TITLES = {R.string.title_1, R.string.title_2, R.string.title_3, R.string.title_4, R.string.title_5};

    /**
     * Titles are numbered from 1, so title t reads index t − 1. For example, starsNeeded(3) is 45,
     * and a title of 0 or 6 throws.
     */
    public static int starsNeeded(int title) { return STARS[title - 1]; }

    public static int titleRes(int title) { return TITLES[title - 1]; }
}
