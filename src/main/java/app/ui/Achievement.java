/*
 * Lists every achievement with its label string resource and its coin reward. Held achievements
 * are stored by constant name in the progress "achievements" set, which StatsActivity reads to
 * mark each entry as held or not held.
 */
package app.ui;

import kr.mxs.jadetilegarden.R;

/** 업적 - 처음 달성할 때 reward 코인을 준다. 보유 목록은 진행도의 "achievements" 집합(이름). */
public enum Achievement {
    FIRST_WIN(R.string.ach_first_win, 50),
    WIN_BEGINNER(R.string.ach_win_beginner, 50),
    WIN_INTERMEDIATE(R.string.ach_win_intermediate, 100),
    WIN_ADVANCED(R.string.ach_win_advanced, 150),
    WIN_MASTER(R.string.ach_win_master, 200),
    NO_HELP(R.string.ach_no_help, 150),
    COMBO_5(R.string.ach_combo_5, 100),
    COMBO_10(R.string.ach_combo_10, 200),
    SWIFT(R.string.ach_swift, 150),
    CLUTCH(R.string.ach_clutch, 150),
    ALL_SHAPES(R.string.ach_all_shapes, 200),
    DAILY_FIRST(R.string.ach_daily_first, 100),
    STREAK_7(R.string.ach_streak_7, 300),
    JOURNEY_10(R.string.ach_journey_10, 150),
    JOURNEY_30(R.string.ach_journey_30, 300),
    JOURNEY_60(R.string.ach_journey_60, 500),
    STARS_30(R.string.ach_stars_30, 300),
    GOLD_10(R.string.ach_gold_10, 200),
    MATCH_1000(R.string.ach_match_1000, 300),
    LOTUS_10(R.string.ach_lotus_10, 200),
    LOTUS_50(R.string.ach_lotus_50, 400),
    WEEKLY_PERFECT(R.string.ach_weekly_perfect, 400),
    /**
     * Constant names are the saved keys, so renaming or removing a constant makes an achievement
     * that was already earned read as not held.
     */
    DEX_ALL(R.string.ach_dex_all, 500);

    public final int labelRes;
    /**
     * The coin amount, shown in the stats list through the stats_reward string.
     */
    public final int reward;

    Achievement(int labelRes, int reward) {
        this.labelRes = labelRes;
        this.reward = reward;
    }
}
