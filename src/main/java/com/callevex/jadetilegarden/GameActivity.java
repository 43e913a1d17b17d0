/*
 * Runs one tile-matching round on screen. onCreate reads the launch extras and picks a difficulty
 * and a seed. startBoard then builds the board, applies bought upgrades and starts the tick task
 * on a main-thread handler. Each tap goes through onTileClicked, which applies the matching rules
 * to the shared game object, then plays sounds, effects and messages and refreshes the HUD through
 * updateHud. finishGame turns a finished game's counters into XP, coins, stars, titles, collection
 * entries, streaks, stage records and achievements, writes them with one preferences editor, and
 * reports them through showResult and showOverlay. Pause, quit and back handling reuse the same
 * overlay and stop the tick task while play is suspended.
 */
package com.callevex.jadetilegarden;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import util.IntSequence;
import util.SettingsStore;

import java.text.NumberFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import app.ui.Achievement;
import app.ui.ActivityRunnable;
import app.ui.BackAction;
import app.ui.BackCallback;
import app.ui.BackCompat;
import app.ui.BoardAnimationUpdater;
import app.ui.BoardGenerator;
import app.ui.BoardIndex;
import app.ui.TileDealer;
import app.ui.Constants;
import app.ui.Difficulty;
import app.ui.GameClickListener;
import app.ui.GameStats;
import core.GameTask;
import app.ui.GridDrawable;
import app.ui.Marker;
import app.ui.ProgressStore;
import app.ui.RankTable;
import core.ResultData;
import app.ui.Segment;
import app.ui.SoundPlayer;
import app.ui.Upgrade;
import app.ui.TileRemoveListener;
import app.ui.TileUtils;
import app.ui.UpdateAction;

import kr.mxs.jadetilegarden.R;

/**
 * Round state lives in public fields so that the listener and task objects built with this
 * activity can reach it. The handler below and the view callbacks run on the main thread.
 */
public final class GameActivity extends Activity implements Marker {

    /**
     * The resource is picked in updateHud through IntSequence.ordinal of the game's variant. It is
     * shown only when the variant is not 1, which is the value onCreate gives to NORMAL and to a
     * missing mode.
     */
    public static final int[] MODE_NAMES = {R.string.mode_normal, R.string.mode_zen, R.string.mode_special};

    /**
     * Preferences-backed progress. finishGame reads current totals from progress.prefs and stages
     * all new values in a single editor.
     */
    public ProgressStore progress;
    public SettingsStore settings;
    public SoundPlayer sounds;
    /**
     * Board and rules state for the current round. startBoard replaces it, and nearly every method
     * here reads it.
     */
    public BoardGenerator game;
    public BoardView boardView;
    public TimeBarView timeBar;
    public TextView hudDiff;
    public TextView hudScore;
    public TextView hudTiles;
    public TextView hudCombo;
    public TextView hudTime;
    public TextView messageView;
    public TextView btnHint;
    public TextView btnShuffle;
    public TextView btnZoom;
    public View overlay;
    /**
     * onCreate sets this before calling startBoard, which passes it to the board generator, and
     * updateHud reads its label and time limit.
     */
    public Difficulty difficulty;
    /**
     * Wherever the round kinds compete, they are checked in the order daily, weekly, stage. A
     * stageNumber of 0 means the round is not a stage.
     */
    public boolean isDaily;
    public boolean isWeekly;
    public int stageNumber;
    /**
     * Parsed in onCreate as 1 normal, 2 zen, 3 special. startBoard ignores it and uses variant 1
     * for daily, weekly and stage rounds.
     */
    public int mode;
    /**
     * Captured once in onCreate, so a round that runs past midnight is still scored against the
     * day it began on.
     */
    public LocalDate today;
    /**
     * Cleared every time the tick task is removed from the handler, and set again only by
     * startTicking.
     */
    public boolean ticking;
    /**
     * Uptime instant recorded by startTicking when ticking starts.
     */
    public long lastTickMillis;

    /**
     * Bound to the main looper, so everything posted here runs on the UI thread together with the
     * view updates.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final NumberFormat numberFormat = NumberFormat.getIntegerInstance();
    /**
     * These task objects are kept in fields so that removeCallbacks can cancel exactly the pending
     * post before a new one is queued.
     */
    public final GameTask tickTask = new GameTask(this, 0);
    public final GameTask updateTask = new GameTask(this, 1);

    /**
     * Cleared and re-posted by showMessage, so only the newest message's timer is ever pending.
     */
    public final ActivityRunnable clearMessageTask = new ActivityRunnable(1, this);

    /**
     * Builds a fresh board from the seed, then raises its limits by the upgrade levels stored in
     * the "upgrades" set. A fixed seed (stage, day or week) gives the same starting board on every
     * device. The order matters: boardView and updateHud both read the new game, and ticking
     * starts last, once the board is complete.
     */
    public final void startBoard(long seed) {
        // Daily, weekly and stage rounds always use variant 1, whatever mode the intent asked for.
        int variant = isDaily || isWeekly || stageNumber > 0 ? 1 : mode;
        game = new BoardGenerator(difficulty, seed, variant);
        // A missing set falls back to an empty one, so every upgrade level then counts as zero.
        Set<String> upgrades = progress.prefs.getStringSet("upgrades", new HashSet<>());
        int hintBonus = Upgrade.upgradeLevel(upgrades, Upgrade.HINT_1, Upgrade.HINT_MAX);
        int shuffleBonus = Upgrade.upgradeLevel(upgrades, Upgrade.SHUFFLE_1);
        // The level is turned into a percentage. For example, a 180 s limit with time level 2
        // gives timeBonus 20, so the limit is 180 × 10 × 120 = 216000 ms, which is 1.2 × 180000
        // ms.
        int timeBonus = Upgrade.upgradeLevel(upgrades, Upgrade.TIME_1, Upgrade.TIME_MAX) * 10;
        int comboBonus = Upgrade.upgradeLevel(upgrades, Upgrade.COMBO_1);
        game.hintLimit += hintBonus;
        game.shuffleLimit += shuffleBonus;
        // each time upgrade level adds ten percent to the limit
        game.initialTime = game.timeLimit = game.difficulty.timeLimitSeconds * 10L * (timeBonus + 100);
        // Each combo upgrade level adds 1000 to the window that onTileClicked compares
        // sinceLastMatch against.
        game.comboWindow = comboBonus * 1000L + game.comboWindow;
        boardView.setGame(game);
        // Hides any result or pause overlay left from an earlier round and clears the message
        // line.
        overlay.setVisibility(View.GONE);
        messageView.setText(null);
        updateHud();
        startTicking();
    }

    public final void startTicking() {
        ticking = true;
        lastTickMillis = SystemClock.uptimeMillis();
        // Any pending tick is removed first, so calling this twice never leaves two tick chains
        // running.
        handler.removeCallbacks(tickTask);
        handler.postDelayed(tickTask, 100L);
    }

    /**
     * Redraws every HUD element from the current game. It is called after each tap, at the start
     * of a round and after a result, so it must cope with any playState.
     */
    public final void updateHud() {
        String diffLabel = getString(difficulty.labelRes);
        // Only the first matching kind is labelled: daily, then weekly, then stage, then a
        // non-normal mode. Plain free play shows just the difficulty name.
        if (isDaily) {
            diffLabel = getString(R.string.hud_label_daily, diffLabel);
        } else if (isWeekly) {
            diffLabel = getString(R.string.hud_label_weekly, diffLabel);
        } else if (stageNumber > 0) {
            diffLabel = getString(R.string.hud_label_stage, stageNumber, diffLabel);
        } else if (game.variant != 1) {
            diffLabel = getString(R.string.hud_label_mode, diffLabel,
                    getString(MODE_NAMES[IntSequence.ordinal(game.variant)]));
        }
        hudDiff.setText(getString(R.string.hud_lv, diffLabel,
                ProgressStore.levelFromXp(progress.prefs.getInt("xp", 0))));
        hudScore.setText(getString(R.string.hud_score, numberFormat.format(game.score)));
        int tilesLeft = 0;
        // Counts tiles that are not yet removed. No count is stored anywhere, so it is worked out
        // again on each refresh.
        for (GameStats tile : game.board.tiles) {
            if (!tile.removed) {
                tilesLeft++;
            }
        }
        hudTiles.setText(getString(R.string.hud_tiles, tilesLeft));

        // Fever is shown only while the game is running (playState 1) and fever time is left.
        boolean fever = game.playState == 1 && game.feverTime > 0L;
        boardView.setFever(fever);
        hudCombo.setTextColor(getColor(fever ? R.color.gold : R.color.ivory));
        hudCombo.setText(fever
                ? getString(R.string.hud_fever, game.combo)
                : game.combo > 1 ? getString(R.string.hud_combo, game.combo) : getString(R.string.hud_combo_none));

        // Classic games count timeLimit down directly. Other variants take elapsed time from the
        // full limit, clamped at 0 so the bar never goes negative.
        long remaining = game.isClassic()
                ? game.timeLimit : Math.max(0L, game.difficulty.timeLimitSeconds * 1000L - game.elapsedTime);
        int stars = 1;
        // Stars come from the time remaining. Three stars at or above timeLimitFor(3), two at or
        // above timeLimitFor(2), otherwise one. finishGame uses the same thresholds.
        if (remaining >= game.timeLimitFor(3)) {
            stars = 3;
        } else if (remaining >= game.timeLimitFor(2)) {
            stars = 2;
        }
        // The bar fraction is measured against initialTime in classic games, which includes the
        // time upgrade, and against the plain difficulty limit in the other variants.
        float total = game.isClassic() ? game.initialTime : difficulty.timeLimitSeconds * 1000.0f;
        float fraction = remaining / total;
        float threeStarMark = game.timeLimitFor(3) / total;
        float twoStarMark = game.timeLimitFor(2) / total;
        // The bar is only changed and invalidated when one of its four values differs, which
        // avoids a redraw on every tick that changes nothing.
        if (timeBar.fraction != fraction || timeBar.threeStarMark != threeStarMark
                || timeBar.twoStarMark != twoStarMark || timeBar.stars != stars) {
            timeBar.fraction = fraction;
            timeBar.threeStarMark = threeStarMark;
            timeBar.twoStarMark = twoStarMark;
            timeBar.stars = stars;
            timeBar.invalidate();
        }
        if (game.isClassic()) {
            // Rounds up to whole seconds, so 61001 ms shows as 62 s (1:02) and any remainder under
            // a second still shows 0:01 until the time hits zero.
            long seconds = (game.timeLimit + 999L) / 1000L;
            hudTime.setText(getString(R.string.hud_time, seconds / 60L, seconds % 60L, BoardGenerator.starsFor(stars)));
        } else {
            hudTime.setText(getString(R.string.hud_time_zen, BoardGenerator.starsFor(stars)));
        }
        // The tool buttons show the remaining hint and shuffle counts and the board's current
        // zoom.
        btnHint.setText(getString(R.string.tool_hint, game.hintLimit));
        btnShuffle.setText(getString(R.string.tool_shuffle, game.shuffleLimit));
        btnZoom.setText(getString(R.string.tool_zoom, boardView.scale));
    }

    /**
     * Ends the round, win or loss. It stops ticking and pending updates, computes rewards into a
     * ResultData, and queues every preference change in one editor. Titles, achievements and
     * levels are all judged on the totals this round will produce, because the editor's values are
     * computed by hand before apply.
     */
    public final void finishGame() {
        ticking = false;
        handler.removeCallbacks(tickTask);
        boardView.clearHint();
        // Removed together with the tick task, so no pending update runs against a finished game.
        handler.removeCallbacks(updateTask);

        SharedPreferences prefs = progress.prefs;
        ResultData result = new ResultData();
        Difficulty diff = game.difficulty;
        // playState 3 marks a cleared board. Every other state is treated as a loss.
        boolean won = game.playState == 3;
        result.levelBefore = ProgressStore.levelFromXp(prefs.getInt("xp", 0));
        // A win gives a tenth of the score as XP and a loss a twentieth. For example, a score of
        // 4500 gives 450 XP on a win and 225 on a loss.
        result.xpGained = won ? game.score / 10 : game.score / 20;
        int coins;
        if (won) {
            // For example, a win with score 4500 and scoreFactor 1.5 gives 4500 / 200 = 22 plus
            // round(60) = 60, so 82 coins. A loss with the same score gives 11.
            int difficultyBonus = Math.round(diff.scoreFactor * 40.0f);
            coins = game.score / 200 + difficultyBonus;
        } else {
            coins = game.score / 400;
        }
        // Non-classic variants get half the score coins. bonusCoins from gold specials are added
        // in full afterwards.
        result.coinsGained = (!game.isClassic() ? coins / 2 : coins) + game.bonusCoins;
        if (won) {
            long remaining = game.isClassic()
                    ? game.timeLimit : Math.max(0L, diff.timeLimitSeconds * 1000L - game.elapsedTime);
            // Same star thresholds as updateHud, applied to the time left at the end. A loss
            // always scores 0 stars.
            result.stars = remaining >= game.timeLimitFor(3) ? 3 : remaining >= game.timeLimitFor(2) ? 2 : 1;
        } else {
            result.stars = 0;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // Per-difficulty play count, raised on every finish, won or lost.
        editor.putInt("plays_" + diff.name(), prefs.getInt("plays_" + diff.name(), 0) + 1);
        editor.putInt("max_combo", Math.max(prefs.getInt("max_combo", 0), game.maxCombo));
        editor.putInt("matches", prefs.getInt("matches", 0) + game.matches);
        editor.putInt("gold", prefs.getInt("gold", 0) + game.gold);
        int completedTypes = 0;
        // typeCounts holds the pairs of each tile type matched this round. The stored count is
        // written only if it changed.
        for (int type = 0; type < Constants.tileTypeCount; type++) {
            int before = progress.getDexCount(type);
            int after = game.typeCounts[type] + before;
            if (after != before) {
                editor.putInt("fm_" + Constants.TILE_FACES[type], after);
            }
            // A type is newly collected only when this round carries it from below 10 to 10 or
            // more. Types already at 10 still add to completedTypes.
            if (before < 10 && after >= 10) {
                result.newDex.add(type);
            }
            if (after >= 10) {
                completedTypes++;
            }
        }

        int starsBefore = progress.getStarsTotal();
        int oldTitle = 1;
        // Keeps the last title whose star threshold is met, starting from 1. The same loop runs on
        // the totals before and after, so showResult can detect a rank change.
        for (int title : IntSequence.values(5)) {
            if (starsBefore >= RankTable.starsNeeded(title)) {
                oldTitle = title;
            }
        }
        result.oldTitle = oldTitle;
        // The new star total is computed by hand, because stars_total is only written below, when
        // this round earned stars.
        int starsAfter = progress.getStarsTotal() + result.stars;
        int newTitle = 1;
        for (int title : IntSequence.values(5)) {
            if (starsAfter >= RankTable.starsNeeded(title)) {
                newTitle = title;
            }
        }
        result.newTitle = newTitle;
        if (result.stars > 0) {
            editor.putInt("stars_total", progress.getStarsTotal() + result.stars);
        }

        // Copied, because the set returned by getStringSet must not be modified in place.
        HashSet<String> shapes = new HashSet<>(prefs.getStringSet("shapes", new HashSet<>()));
        if (won) {
            editor.putInt("wins_" + diff.name(), progress.getWins(diff) + 1);
            // A stored best time of 0 means none is recorded yet, so the first win always sets it.
            if (progress.getBestTime(diff) == 0L || game.elapsedTime < progress.getBestTime(diff)) {
                editor.putLong("time_" + diff.name(), game.elapsedTime);
            }
            editor.putInt("lotus_" + diff.name(), progress.getLotusCount(diff) + 1);
            result.lotus = true;
            String shapeName;
            // The board shape numbers 1 to 6 are mapped to the names kept in the "shapes" set. Any
            // other value throws a NullPointerException through throw null on a win.
            switch (game.shape) {
                case 1:
                    shapeName = "PYRAMID";
                    break;
                case 2:
                    shapeName = "STAIRS";
                    break;
                case 3:
                    shapeName = "WINGS";
                    break;
                case 4:
                    shapeName = "ISLANDS";
                    break;
                case 5:
                    shapeName = "ASYMMETRIC";
                    break;
                case 6:
                    shapeName = "CENTRAL";
                    break;
                default:
                    throw null;
            }
            shapes.add(shapeName);
            editor.putStringSet("shapes", shapes);
        }
        // The best score is compared on wins and losses alike, so a high-scoring loss can still
        // set a new best.
        if (game.score > progress.getBestScore(diff)) {
            editor.putInt("best_" + diff.name(), game.score);
            result.newBest = true;
        }

        int streak = prefs.getInt("streak", 0);
        int bestStreak = prefs.getInt("best_streak", 0);
        int dailyWins = prefs.getInt("daily_wins", 0);
        // The streak only advances on the first daily win of the day. A repeat win the same day
        // takes the branch below and can only raise daily_stars.
        if (isDaily && won && !today.equals(progress.getDailyDate())) {
            LocalDate lastDaily = progress.getDailyDate();
            if (!today.equals(lastDaily)) {
                // A win the day after the last daily continues the streak. Any gap restarts it at
                // 1.
                if (today.minusDays(1L).equals(lastDaily)) {
                    streak++;
                } else {
                    streak = 1;
                }
            }
            bestStreak = Math.max(bestStreak, streak);
            dailyWins++;
            result.daily = true;
            // every seventh day in a row pays an extra bonus
            int dailyBonus = (streak % 7 == 0 ? 300 : 0) + 100;
            // For example, a streak of 7 or 14 pays 400 coins, while a streak of 8 pays 100.
            result.coinsGained += dailyBonus;
            editor.putInt("streak", streak).putInt("best_streak", bestStreak).putInt("daily_wins", dailyWins)
                    .putLong("daily_last", today.toEpochDay()).putInt("daily_stars", result.stars);
        } else if (isDaily && won) {
            editor.putInt("daily_stars", Math.max(prefs.getInt("daily_stars", 0), result.stars));
        }
        // Daily rounds report the streak just computed. Other rounds ask progress for the current
        // streak on today's date.
        result.dailyStreak = !isDaily ? progress.getStreak(today) : streak;

        // Read before the weekly branch so the WEEKLY_PERFECT check below sees this round's
        // increment without waiting for apply.
        int weeklyPerfects = prefs.getInt("lotus_jade", 0);
        if (isWeekly && won) {
            int weeklyStars = progress.getWeeklyStars(today);
            // The first win of the week (no stars yet) pays 300. The first three-star result pays
            // 700 more, so a first win with three stars earns 1000.
            if (weeklyStars == 0) {
                result.weeklyDone = true;
                result.coinsGained += 300;
            }
            if (result.stars == 3 && weeklyStars < 3) {
                result.weeklyPerfect = true;
                result.coinsGained += 700;
                weeklyPerfects++;
                editor.putInt("lotus_jade", weeklyPerfects);
            }
            // The week is stored as the epoch day of its first day, and its stars are kept only if
            // they beat the stored value.
            editor.putLong("weekly_week", TileUtils.startOfWeek(today).toEpochDay())
                    .putInt("weekly_stars", Math.max(weeklyStars, result.stars));
        }

        int stagesCleared = 0;
        // Stage numbers run from 1 to 60. A stage counts as cleared once it has any stars.
        for (int stage = 1; stage <= 60; stage++) {
            if (progress.getJourneyStars(stage) > 0) {
                stagesCleared++;
            }
        }
        int stageStarTotal = progress.getTotalJourneyStars();
        if (stageNumber > 0 && won) {
            int oldStars = progress.getJourneyStars(stageNumber);
            if (oldStars == 0) {
                result.firstClear = true;
                stagesCleared++;
                // The first-clear reward grows by 40 for each block of ten stages. Stages 1 to 10
                // pay 40, stage 25 pays (24 / 10 + 1) × 40 = 120, and stage 60 pays 240.
                result.coinsGained += ((stageNumber - 1) / 10 + 1) * 40;
            }
            // Only an improvement is stored, and the running star total grows by the difference.
            // For example, going from 1 star to 3 adds 2.
            if (result.stars > oldStars) {
                editor.putInt("js_" + stageNumber, result.stars);
                stageStarTotal += result.stars - oldStars;
            }
        }

        // Wins are rebuilt per difficulty with this round's win added, because the editor has not
        // been applied yet.
        int difficultyCount = Difficulty.values().length;
        int[] winsByDifficulty = new int[difficultyCount];
        for (Difficulty d : Difficulty.values()) {
            winsByDifficulty[d.ordinal()] = progress.getWins(d) + (won && d == diff ? 1 : 0);
        }
        int shapeCount = shapes.size();
        // These totals repeat the sums already queued in the editor, so the achievement checks
        // judge the values that will be saved.
        int goldTotal = prefs.getInt("gold", 0) + game.gold;
        int matchTotal = prefs.getInt("matches", 0) + game.matches;
        int lotusTotal = progress.getTotalLotus() + (won ? 1 : 0);
        boolean classic = game.isClassic();
        boolean noHelp = game.hintsUsed == 0 && game.shufflesUsed == 0;
        int maxCombo = game.maxCombo;
        long timeLeft = game.timeLimit;
        long limitSeconds = diff.timeLimitSeconds;
        HashSet<String> achievements = new HashSet<>(prefs.getStringSet("achievements", new HashSet<>()));
        ArrayList<Achievement> unlocked = new ArrayList<>();
        int totalWins = 0;
        for (int k = 0; k < difficultyCount; k++) {
            totalWins += winsByDifficulty[k];
        }
        // unlockIf adds an achievement to the list when its condition holds. The loop below keeps
        // only names not already stored.
        TileUtils.unlockIf(unlocked, Achievement.FIRST_WIN, totalWins > 0);
        // Difficulty ordinals 0 to 3 are read here, so Difficulty needs at least four constants.
        TileUtils.unlockIf(unlocked, Achievement.WIN_BEGINNER, winsByDifficulty[0] > 0);
        TileUtils.unlockIf(unlocked, Achievement.WIN_INTERMEDIATE, winsByDifficulty[1] > 0);
        TileUtils.unlockIf(unlocked, Achievement.WIN_ADVANCED, winsByDifficulty[2] > 0);
        TileUtils.unlockIf(unlocked, Achievement.WIN_MASTER, winsByDifficulty[3] > 0);
        TileUtils.unlockIf(unlocked, Achievement.NO_HELP, won && noHelp);
        TileUtils.unlockIf(unlocked, Achievement.COMBO_5, maxCombo >= 5);
        TileUtils.unlockIf(unlocked, Achievement.COMBO_10, maxCombo >= 10);
        // Requires at least 70% of the limit left, in milliseconds. For example, a 300 s limit
        // needs 7000 × 300 / 10 = 210000 ms remaining.
        TileUtils.unlockIf(unlocked, Achievement.SWIFT, won && classic && timeLeft >= 7000L * limitSeconds / 10L);
        // Ten seconds or less left on a classic win.
        TileUtils.unlockIf(unlocked, Achievement.CLUTCH, won && classic && timeLeft <= 10000L);
        TileUtils.unlockIf(unlocked, Achievement.ALL_SHAPES, shapeCount >= IntSequence.values(6).length);
        TileUtils.unlockIf(unlocked, Achievement.DAILY_FIRST, dailyWins > 0);
        TileUtils.unlockIf(unlocked, Achievement.STREAK_7, bestStreak >= 7);
        TileUtils.unlockIf(unlocked, Achievement.JOURNEY_10, stagesCleared >= 10);
        TileUtils.unlockIf(unlocked, Achievement.JOURNEY_30, stagesCleared >= 30);
        TileUtils.unlockIf(unlocked, Achievement.JOURNEY_60, stagesCleared >= 60);
        TileUtils.unlockIf(unlocked, Achievement.STARS_30, stageStarTotal >= 30);
        TileUtils.unlockIf(unlocked, Achievement.GOLD_10, goldTotal >= 10);
        TileUtils.unlockIf(unlocked, Achievement.MATCH_1000, matchTotal >= 1000);
        TileUtils.unlockIf(unlocked, Achievement.LOTUS_10, lotusTotal >= 10);
        TileUtils.unlockIf(unlocked, Achievement.LOTUS_50, lotusTotal >= 50);
        TileUtils.unlockIf(unlocked, Achievement.WEEKLY_PERFECT, weeklyPerfects > 0);
        TileUtils.unlockIf(unlocked, Achievement.DEX_ALL, completedTypes >= Constants.tileTypeCount);
        for (Achievement achievement : unlocked) {
            // add returns false for an achievement that is already stored, so each reward is paid
            // only once.
            if (achievements.add(achievement.name())) {
                result.newAchievements.add(achievement);
                result.coinsGained += achievement.reward;
            }
        }
        editor.putStringSet("achievements", achievements);
        // Coins are written last, so they include the daily, weekly, stage and achievement bonuses
        // added above.
        editor.putInt("xp", prefs.getInt("xp", 0) + result.xpGained)
                .putInt("coins", progress.getCoins() + result.coinsGained);
        // apply changes the values in memory at once, so levelAfter is worked out from the old xp
        // plus the gain before it.
        result.levelAfter = ProgressStore.levelFromXp(prefs.getInt("xp", 0) + result.xpGained);
        editor.apply();

        if (game.playState == 3) {
            // A win hands the result to an UpdateAction posted 380 ms later, while a loss shows it
            // at once.
            handler.postDelayed(new UpdateAction(this, result, 2), 380L);
            return;
        }
        showResult(result);
    }

    /**
     * Turns the ResultData into overlay text, plays the win or loss sound and chooses the overlay
     * buttons to suit the round kind. The weekly amounts shown here (300 and 700) match the values
     * paid in finishGame.
     */
    public final void showResult(ResultData r) {
        boolean won = game.playState == 3;
        StringBuilder body = new StringBuilder();
        body.append(getString(R.string.result_score, numberFormat.format(game.score),
                r.newBest ? getString(R.string.new_best) : "")).append('\n');
        body.append(getString(R.string.result_combo, game.maxCombo)).append('\n');
        body.append(getString(R.string.result_reward, r.xpGained, r.coinsGained));
        if (r.lotus) {
            body.append('\n').append(getString(R.string.result_lotus));
        }
        if (r.daily) {
            body.append('\n').append(getString(R.string.result_daily, r.dailyStreak));
        }
        if (r.firstClear) {
            body.append('\n').append(getString(R.string.result_first_clear));
        }
        if (r.weeklyDone) {
            body.append('\n').append(getString(R.string.result_weekly, 300));
        }
        if (r.weeklyPerfect) {
            body.append('\n').append(getString(R.string.result_weekly_perfect, 700));
        }
        if (!r.newDex.isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (Integer dexId : r.newDex) {
                // Names are joined with ", " and the separator is skipped before the first name.
                names.append(names.length() > 0 ? ", " : "").append(TileUtils.tileLabel(this, dexId));
            }
            body.append('\n').append(getString(R.string.result_dex, names));
        }
        // A new title is only mentioned when the star total crossed into a different rank.
        if (r.newTitle != r.oldTitle) {
            body.append('\n').append(getString(R.string.result_title, getString(RankTable.titleRes(r.newTitle))));
        }
        for (Achievement a : r.newAchievements) {
            body.append('\n').append(getString(R.string.result_achievement, getString(a.labelRes), a.reward));
        }
        if (r.levelAfter > r.levelBefore) {
            body.append(getString(R.string.level_up, r.levelAfter));
        }
        // Sound 7 plays on a win and sound 8 on a loss.
        sounds.play(won ? 7 : 8);
        if (r.levelAfter > r.levelBefore) {
            // When the level went up, an extra task is posted to run 1100 ms after the result
            // appears.
            handler.postDelayed(new ActivityRunnable(0, this), 1100L);
        }
        String stars = won ? BoardGenerator.starsFor(r.stars) : null;
        // After a loss, Next Board is offered only in free play. Daily, weekly and stage rounds
        // pass a null label, which hides the second button.
        if (!won) {
            showOverlay(getString(R.string.lost), null, body.toString(),
                    getString(R.string.retry), new GameClickListener(this, 4),
                    isDaily || isWeekly || stageNumber > 0 ? null : getString(R.string.next_board),
                    new GameClickListener(this, 5));
        } else if (stageNumber > 0) {
            // Stage 60 is the last, so it offers only Restart. Earlier stages offer the next stage
            // first.
            boolean hasNext = stageNumber < 60;
            showOverlay(getString(R.string.won), stars, body.toString(),
                    hasNext ? getString(R.string.next_stage) : getString(R.string.restart),
                    new BackAction(this, hasNext),
                    hasNext ? getString(R.string.restart) : null,
                    new GameClickListener(this, 6));
        } else if (isDaily || isWeekly) {
            // Daily and weekly rounds have a fixed board, so Restart is the only action offered.
            showOverlay(getString(R.string.won), stars, body.toString(),
                    getString(R.string.restart), new GameClickListener(this, 7), null, null);
        } else {
            showOverlay(getString(R.string.won), stars, body.toString(),
                    getString(R.string.next_board), new GameClickListener(this, 8),
                    getString(R.string.restart), new GameClickListener(this, 9));
        }
        // Refreshes the HUD so the stars and time shown match the ended round.
        updateHud();
    }

    /**
     * Fills the shared overlay and makes it visible. A null subtitle, body or secondary label
     * hides the matching view, while the primary button is always shown. Button C is reset to
     * visible on every call, so callers that need it hidden must hide it afterwards.
     */
    public final void showOverlay(String title, String subtitle, String body,
                             String primary, View.OnClickListener onPrimary,
                             String secondary, View.OnClickListener onSecondary) {
        ((TextView) findViewById(R.id.overlayTitle)).setText(title);
        TextView subtitleView = findViewById(R.id.overlayStars);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
        TextView bodyView = findViewById(R.id.overlayBody);
        bodyView.setText(body);
        bodyView.setVisibility(body == null ? View.GONE : View.VISIBLE);
        TextView buttonA = findViewById(R.id.overlayA);
        TextView buttonB = findViewById(R.id.overlayB);
        buttonA.setText(primary);
        buttonA.setOnClickListener(onPrimary);
        buttonB.setText(secondary);
        buttonB.setOnClickListener(onSecondary);
        buttonB.setVisibility(secondary == null ? View.GONE : View.VISIBLE);
        View buttonC = findViewById(R.id.overlayC);
        // Button C is given the same listener on every overlay.
        buttonC.setOnClickListener(new GameClickListener(this, 3));
        buttonC.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Freezes the running game and stops ticks before showing the pause overlay with Resume and
     * Restart.
     */
    public final void pause() {
        // Pausing applies only to a running game (playState 1). An overlay that is already showing
        // or a finished game is left as it is.
        if (game.playState != 1) {
            return;
        }
        game.setPaused(true);
        ticking = false;
        handler.removeCallbacks(tickTask);
        showOverlay(getString(R.string.paused), null, null,
                getString(R.string.resume), new GameClickListener(this, 1),
                getString(R.string.restart), new GameClickListener(this, 2));
    }

    /**
     * Also works when play has already ended. Only a running game is paused, and the quit overlay
     * is shown either way.
     */
    public final void quit() {
        if (game.playState == 1) {
            game.setPaused(true);
            ticking = false;
            handler.removeCallbacks(tickTask);
        }
        showOverlay(getString(R.string.quit_title), null, getString(R.string.quit_body),
                getString(R.string.resume), new GameClickListener(this, 10),
                getString(R.string.quit_title), new GameClickListener(this, 11));
        // Must follow showOverlay, which always makes button C visible.
        findViewById(R.id.overlayC).setVisibility(View.GONE);
    }

    /**
     * Each call restarts the 2600 ms clear timer. Several calls in a row leave only the last text,
     * so later messages in onTileClicked replace earlier ones.
     */
    public final void showMessage(String text) {
        messageView.setText(text);
        handler.removeCallbacks(clearMessageTask);
        handler.postDelayed(clearMessageTask, 2600L);
    }

    /**
     * With no overlay, back opens the quit dialog. On an overlay for a state 3 or state 4 game it
     * closes the activity. On any other overlay it acts like the primary button.
     */
    public final void handleBack() {
        if (overlay.getVisibility() != View.VISIBLE) {
            quit();
        } else if (game.playState == 3 || game.playState == 4) {
            finish();
        } else {
            findViewById(R.id.overlayA).performClick();
        }
    }

    /**
     * Haptics are on unless the "haptic" setting is false.
     */
    public final void haptic(int effect) {
        if (settings.prefs.getBoolean("haptic", true)) {
            boardView.performHapticFeedback(effect);
        }
    }

    /**
     * Loads the stores and the shared sound player, reads the launch extras, finds every view and
     * wires its listeners, then starts the first board. The views must be found before startBoard,
     * because startBoard and updateHud use them straight away.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        progress = new ProgressStore(this);
        settings = new SettingsStore(this);
        SoundPlayer player;
        // The player is created lazily under the class lock with the application context, so one
        // instance is shared and does not hold this activity.
        synchronized (SoundPlayer.class) {
            if (SoundPlayer.instance == null) {
                SoundPlayer.instance = new SoundPlayer(getApplicationContext());
            }
            player = SoundPlayer.instance;
        }
        sounds = player;
        // Keep-screen-on is enabled by default.
        if (settings.prefs.getBoolean("keep_on", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        isDaily = getIntent().getBooleanExtra("daily", false);
        isWeekly = getIntent().getBooleanExtra("weekly", false);
        stageNumber = getIntent().getIntExtra("stage", 0);
        String modeName = getIntent().getStringExtra("mode");
        int parsedMode;
        // A missing mode counts as NORMAL. An unknown name throws an IllegalArgumentException.
        if (modeName == null) {
            parsedMode = 1;
        } else if (modeName.equals("NORMAL")) {
            parsedMode = 1;
        } else if (modeName.equals("ZEN")) {
            parsedMode = 2;
        } else if (modeName.equals("SPECIAL")) {
            parsedMode = 3;
        } else {
            throw new IllegalArgumentException("No enum constant com.callevex.jadetilegarden.Game.Mode."
                    .concat(modeName));
        }
        mode = parsedMode;

        View root = findViewById(R.id.root);
        float density = getResources().getDisplayMetrics().density;
        // The background grid and the avatar and effect below come from the items equipped in
        // progress, at slots 1, 0 and 2.
        root.setBackground(new GridDrawable(progress.getEquipped(1), density));
        TileUtils.applyInsetsPadding(root, Math.round(density * 4.0f));

        boardView = findViewById(R.id.board);
        timeBar = findViewById(R.id.timeBar);
        hudDiff = findViewById(R.id.hudDiff);
        hudScore = findViewById(R.id.hudScore);
        hudTiles = findViewById(R.id.hudTiles);
        hudCombo = findViewById(R.id.hudCombo);
        hudTime = findViewById(R.id.hudTime);
        messageView = findViewById(R.id.message);
        btnHint = findViewById(R.id.btnHint);
        btnShuffle = findViewById(R.id.btnShuffle);
        btnZoom = findViewById(R.id.btnZoom);
        overlay = findViewById(R.id.overlay);

        ((ImageView) findViewById(R.id.hudAvatar)).setImageResource(progress.getEquipped(0).imageRes);
        boardView.setListener(this);
        boardView.setEffect(progress.getEquipped(2).id);
        findViewById(R.id.btnHint).setOnClickListener(new GameClickListener(this, 12));
        findViewById(R.id.btnShuffle).setOnClickListener(new GameClickListener(this, 13));
        findViewById(R.id.btnPause).setOnClickListener(new GameClickListener(this, 14));
        findViewById(R.id.btnQuit).setOnClickListener(new GameClickListener(this, 15));
        // On API 33 and later, back goes through the registered callback. Older versions reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            final BackCallback backCallback = new BackCallback(this);
            BackCompat.registerBackCallback(getOnBackInvokedDispatcher(), backCallback);
        }
        btnZoom.setOnClickListener(new GameClickListener(this, 0));

        today = LocalDate.now();
        if (stageNumber > 0) {
            difficulty = TileUtils.difficultyFor(stageNumber);
            // Stage seeds are fixed, so stage 3 always uses seed 5000 + 3 × 131 = 5393.
            startBoard(5000 + stageNumber * 131L);
        } else if (isDaily) {
            DayOfWeek day = today.getDayOfWeek();
            // Weekend dailies are Advanced and weekday dailies are Intermediate.
            difficulty = day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY
                    ? Difficulty.ADVANCED : Difficulty.INTERMEDIATE;
            // The seed comes from the epoch day, so every player gets the same daily board on the
            // same date.
            startBoard(77 + today.toEpochDay() * 1000003L);
        } else if (isWeekly) {
            difficulty = Difficulty.MASTER;
            // Seeded from the first day of the week, so the board stays the same all week.
            startBoard(131 + TileUtils.startOfWeek(today).toEpochDay() * 7000003L);
        } else {
            // Free play needs a "difficulty" extra naming a Difficulty constant. valueOf throws if
            // the extra is missing or unknown.
            difficulty = Difficulty.valueOf(getIntent().getStringExtra("difficulty"));
            startBoard(new Random().nextLong());
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // System bars are hidden again on each resume and whenever focus returns, since they can
        // reappear while the activity is in the background.
        TileUtils.hideSystemBars(this);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            TileUtils.hideSystemBars(this);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Leaving the screen pauses a running game, so the time limit does not run out while the
        // activity is away.
        if (game.playState == 1) {
            pause();
        }
    }

    @Override
    public final void onDestroy() {
        ticking = false;
        handler.removeCallbacks(tickTask);
        // Removes every pending post, including the message timer and any delayed result, so
        // nothing runs after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onBackPressed() {
        handleBack();
    }

    /**
     * Handles one tap. The first part applies the rules and records an outcome code, and the
     * switch below turns that code into sound, haptics, effects and messages. The per-click flags
     * are reset at the start, so the switch only reacts to what this tap caused.
     */
    public final void onTileClicked(GameStats tile) {
        GameStats previous = game.selectedTile;
        TileDealer board = game.board;
        game.redealt = false;
        game.relaidOut = false;
        game.feverStarted = false;
        game.specialEffect = 0;
        // 1 selected, 2 deselected, 3 matched, 4 blocked, 5 mismatched, 6 ignored
        int outcome;
        // Taps are ignored unless the game is running and the tile is still on the board.
        if (game.playState == 1 && !tile.removed) {
            // Tapping the selected tile again deselects it.
            if (tile == previous) {
                game.selectedTile = null;
                outcome = 2;
            } else {
                BoardIndex index = board.index;
                ArrayList<GameStats> tiles = board.tiles;
                int position = tiles.indexOf(tile);
                int size = tiles.size();
                // The presence mask is rebuilt from the removed flags on every tap, so the free
                // check always sees the current board.
                boolean[] present = new boolean[size];
                for (int k = 0; k < size; k++) {
                    present[k] = !tiles.get(k).removed;
                }
                // A tile that is not free is rejected before it is compared with any selection.
                if (!index.isFree(position, present)) {
                    outcome = 4;
                } else {
                    GameStats selected = game.selectedTile;
                    if (selected == null) {
                        game.selectedTile = tile;
                        outcome = 1;
                    } else {
                        int firstType = selected.type;
                        int secondType = tile.type;
                        // types from 34 up match any tile of their own group
                        int firstGroup = firstType < 34 ? firstType : firstType < 38 ? 34 : 38;
                        // Types below 34 must match exactly, types 34 to 37 form one group, and 38
                        // and above form another. For example, 35 matches 37, but 33 does not
                        // match 34.
                        int secondGroup = secondType < 34 ? secondType : secondType < 38 ? 34 : 38;
                        if (firstGroup == secondGroup) {
                            Difficulty diff = game.difficulty;
                            selected.removed = true;
                            tile.removed = true;
                            game.selectedTile = null;
                            game.matches++;
                            int[] counts = game.typeCounts;
                            // A pair of the same type adds one to that type's count, while a mixed
                            // group pair adds one to each.
                            counts[firstType]++;
                            if (secondType != firstType) {
                                counts[secondType]++;
                            }
                            int combo;
                            // Matches within the combo window extend the combo. A slower match
                            // starts again at 1.
                            if (game.sinceLastMatch <= game.comboWindow) {
                                combo = game.combo + 1;
                            } else {
                                combo = 1;
                            }
                            game.combo = combo;
                            game.maxCombo = Math.max(game.maxCombo, combo);
                            game.sinceLastMatch = 0L;
                            float base = diff.scoreFactor * 100.0f;
                            // The multiplier grows 0.2 per combo step, up to 3.0 from combo 11.
                            // For example, with scoreFactor 1.0 and combo 4 the reward is 1.6 ×
                            // 100 = 160, doubled to 320 during fever.
                            int reward = game.lastReward = Math.round(
                                    (Math.min(game.combo - 1, 10) * 0.2f + 1.0f) * base);
                            long feverTime = game.feverTime;
                            // The check uses feverTime from before this match, so the match that
                            // starts fever is not doubled.
                            if (feverTime > 0L) {
                                game.lastReward = reward * 2;
                            }
                            game.score += game.lastReward;
                            // Fever starts on every fifth combo step if it is not already running.
                            if (game.combo % 5 == 0 && feverTime <= 0L) {
                                game.feverTime = 8000L;
                                game.feverStarted = true;
                            }
                            // The first tile's special wins, and the second tile's special is used
                            // only when the first has none.
                            int special = selected.special;
                            if (special == 0) {
                                special = tile.special;
                            }
                            if (special != 0) {
                                game.specialEffect = special;
                                // Clears this special code from every tile, so that bonus is used
                                // up along with any other tile carrying it.
                                for (GameStats other : tiles) {
                                    if (other.special == special) {
                                        other.special = 0;
                                    }
                                }
                                if (special == 1) {
                                    game.bonusCoins += 30;
                                    game.gold++;
                                } else if (special == 2) {
                                    // Adds 10000 ms to the time limit but never above initialTime.
                                    game.timeLimit = Math.min(game.initialTime, game.timeLimit + 10000L);
                                } else {
                                    game.hintLimit++;
                                }
                            }
                            int left = 0;
                            for (GameStats other : tiles) {
                                if (!other.removed) {
                                    left++;
                                }
                            }
                            if (left == 0) {
                                game.playState = 3;
                                if (game.isClassic()) {
                                    int score = game.score;
                                    // Classic games add a time bonus to the score. For example,
                                    // 45000 ms left with scoreFactor 1.5 gives 45 × 10 × 1.5 = 675
                                    // extra points.
                                    game.score = Math.round(game.timeLimit / 1000.0f * 10.0f * diff.scoreFactor) + score;
                                }
                            } else if (board.findBestPair() == null) {
                                game.relaidOut = board.redeal(game.random);
                                game.redealt = true;
                                game.assignMatchGroups();
                            }
                            outcome = 3;
                        } else {
                            // A mismatch resets the combo and makes the new tile the selection.
                            game.combo = 0;
                            game.selectedTile = tile;
                            outcome = 5;
                        }
                    }
                }
            }
        } else {
            outcome = 6;
        }

        // Branches on IntSequence.ordinal of the outcome code. The case 2 branch handles a match
        // and reads the reward, fever, special and redeal flags set above.
        switch (IntSequence.ordinal(outcome)) {
            case 0:
                sounds.play(1);
                haptic(HapticFeedbackConstants.KEYBOARD_TAP);
                break;
            case 1:
                sounds.play(2);
                break;
            case 2: {
                // The pitch rises 0.06 per combo step and is capped at 1.5. For example, combo 9
                // gives 1.48.
                sounds.play(4, Math.min(1.5f, (game.combo - 1) * 0.06f + 1.0f));
                haptic(Build.VERSION.SDK_INT >= 30
                        ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY);
                GameStats[] hint = boardView.hintPair;
                // A shown hint is cleared only if one of the matched tiles was part of it.
                if (hint != null) {
                    if (previous == hint[0] || previous == hint[1] || tile == hint[0] || tile == hint[1]) {
                        boardView.clearHint();
                    }
                }
                Segment effect = new Segment(previous, tile);
                boardView.effects.add(effect);
                ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                // The removal animation lasts 320 ms scaled by the board's animation factor, and
                // its listener removes the effect when it ends.
                animator.setDuration((long) (boardView.animScale * 320.0f));
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new BoardAnimationUpdater(boardView, effect, 0));
                animator.addListener(new TileRemoveListener(boardView, effect));
                animator.start();
                String message = getString(R.string.msg_points, game.lastReward)
                        + (game.combo > 1
                        ? "  " + getString(R.string.hud_combo, game.combo) : "");
                showMessage(message);
                // Each later message replaces the points message, because showMessage keeps only
                // the last text.
                if (game.feverStarted) {
                    sounds.play(9);
                    showMessage(getString(R.string.msg_fever));
                }
                if (game.specialEffect != 0) {
                    sounds.play(5);
                    int special = game.specialEffect;
                    showMessage(special == 1 ? getString(R.string.msg_sp_gold, 30)
                            : special == 2 ? getString(R.string.msg_sp_time, 10) : getString(R.string.msg_sp_hint));
                }
                // After a redeal the hint is cleared. Cells are refreshed only if the redeal also
                // changed the layout.
                if (game.redealt) {
                    sounds.play(6);
                    boardView.clearHint();
                    if (game.relaidOut) {
                        boardView.refreshCells();
                    }
                    showMessage(getString(R.string.msg_redealt));
                }
                // finishGame runs after the effects are started, so the last pair's animation
                // plays under the result.
                if (game.playState == 3) {
                    finishGame();
                }
                break;
            }
            case 3:
                sounds.play(3);
                // The reject haptic needs API 30, so older devices get only the sound and message
                // when a tile is blocked.
                if (Build.VERSION.SDK_INT >= 30) {
                    haptic(HapticFeedbackConstants.REJECT);
                }
                showMessage(getString(R.string.msg_blocked));
                break;
            case 4:
                sounds.play(3);
                haptic(HapticFeedbackConstants.KEYBOARD_TAP);
                break;
        }
        // Every tap ends by redrawing the board and HUD, including taps that were ignored.
        boardView.invalidate();
        updateHud();
    }

}
