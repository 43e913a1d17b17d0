/*
 * The stats screen, rebuilt from stored progress on each resume, with three tabs drawn through
 * ShopActivity's tab and card helpers in mode 1. Tab 0 shows a line per difficulty and then the
 * running totals. Tab 1 shows each achievement with its reward and held state, and tab 2 shows the
 * collection count for each tile type.
 */
package com.callevex.jadetilegarden;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.Achievement;
import app.ui.Constants;
import app.ui.Difficulty;
import app.ui.FinishClickListener;
import app.ui.GridDrawable;
import app.ui.ProgressStore;
import app.ui.RankTable;
import app.ui.TileUtils;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import kr.mxs.jadetilegarden.R;

/** 기록실 — 난이도별 기록·누적, 업적, 도감. 저장된 값만 보여 준다. */
public final class StatsActivity extends Activity {

    public static final int[] TABS = {R.string.stats_tab_records, R.string.stats_tab_achievements, R.string.stats_tab_dex};

    /**
     * Starts at 0 and is never changed in this class; rebuildUi reads it each time.
     */
    public int selectedTab;
    public ProgressStore progress;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        progress = new ProgressStore(this);
        TileUtils.applyInsetsPadding(findViewById(R.id.root), 0);
        findViewById(R.id.back).setOnClickListener(new FinishClickListener(this, 2));
    }

    @Override public final void onResume() {
        super.onResume();
        TileUtils.hideSystemBars(this);
        rebuildUi();
    }

    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) TileUtils.hideSystemBars(this);
    }

    /**
     * Adds one totals row, with the label on the left and the value in gold in the card's state
     * slot.
     */
    public final void total(int labelRes, String value) { ShopActivity.card(this, null, getString(labelRes), null, value, R.color.gold); }

    public final void rebuildUi() {
        findViewById(R.id.root).setBackground(new GridDrawable(progress.getEquipped(1),
                getResources().getDisplayMetrics().density));
        ShopActivity.tabs(this, TABS, selectedTab, 1);
        LinearLayout list = findViewById(R.id.list); list.removeAllViews();
        SharedPreferences prefs = progress.prefs;
        if (selectedTab == 0) {
            for (Difficulty d : Difficulty.values()) {
                long t = progress.getBestTime(d);
                // Best time is in milliseconds and is shown as m:ss, so 125000 gives 2:05. A time
                // of 0 means no record and shows a dash.
                ShopActivity.card(this, null, getString(d.labelRes), getString(R.string.stats_diff_line,
                        prefs.getInt("plays_" + d.name(), 0), progress.getWins(d), progress.getBestScore(d),
                        t == 0 ? "-" : String.format("%d:%02d", t / 60000, t / 1000 % 60)), "", R.color.gold);
            }
            TextView head = ShopActivity.text(this, getString(R.string.stats_totals), 14f, R.color.gold_dim);
            head.setPadding(0, ShopActivity.dp(this, 12), 0, ShopActivity.dp(this, 4));
            list.addView(head);
            total(R.string.stats_max_combo, String.valueOf(prefs.getInt("max_combo", 0)));
            total(R.string.stats_matches, String.valueOf(prefs.getInt("matches", 0)));
            total(R.string.stats_gold, String.valueOf(prefs.getInt("gold", 0)));
            // The current streak is worked out against today's date; the best streak is read as
            // stored.
            total(R.string.stats_streak, getString(R.string.stats_streak_value,
                    progress.getStreak(LocalDate.now()), prefs.getInt("best_streak", 0)));
            total(R.string.stats_daily_wins, String.valueOf(prefs.getInt("daily_wins", 0)));
            int stars = progress.getStarsTotal(), title = 1;
            total(R.string.stats_stars, String.valueOf(stars));
            // The title is the highest rank whose threshold is met. 50 stars gives title 3, since
            // 45 ≤ 50 < 90, and title 1 applies from 0 stars.
            for (int t = 1; t <= 5; t++) if (stars >= RankTable.starsNeeded(t)) title = t;
            total(R.string.stats_rank, getString(RankTable.titleRes(title)));
        } else if (selectedTab == 1) {
            // If no "achievements" set is stored, every entry shows as not held.
            Set<String> held = prefs.getStringSet("achievements", new HashSet<>());
            for (Achievement a : Achievement.values()) {
                boolean on = held.contains(a.name());
                ShopActivity.card(this, null, getString(a.labelRes), getString(R.string.stats_reward, a.reward),
                        getString(on ? R.string.stats_held : R.string.stats_not_held), on ? R.color.gold : R.color.gold_line);
            }
        } else {
            for (int i = 0; i < Constants.tileTypeCount; i++) {
                // Counts are capped at 10, so a stored 14 shows as 10 and uses the done text in
                // gold.
                int n = Math.min(progress.getDexCount(i), 10);
                ShopActivity.card(this, null, TileUtils.tileLabel(this, i), null,
                        getString(n == 10 ? R.string.stats_dex_done : R.string.stats_dex_count, n),
                        n == 10 ? R.color.gold : R.color.ivory_dim);
            }
        }
    }
}
