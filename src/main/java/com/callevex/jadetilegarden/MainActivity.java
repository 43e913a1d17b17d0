/*
 * Builds the lobby screen. onCreate wires the menu rows to click listeners, and onResume re-reads
 * the progress store and rewrites every status field, so changes made on other screens show up on
 * return. From that store it derives the level bar, rank title, coins, pond contents, the daily,
 * weekly and journey summaries, the mode tabs, and one card per difficulty with its best score.
 * The update watcher is created in onCreate, resumed in onResume, flagged inactive in onPause and
 * torn down in onDestroy. Full screen is re-applied on resume and whenever the window regains
 * focus.
 */
package com.callevex.jadetilegarden;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.AppUpdater;
import app.ui.BoardGenerator;
import app.ui.Difficulty;
import app.ui.GridDrawable;
import app.ui.ItemClickListener;
import app.ui.MenuClickListener;
import app.ui.ModeClickListener;
import app.ui.ProgressStore;
import app.ui.RankTable;
import app.ui.TileUtils;

import util.IntSequence;

import java.text.NumberFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;

import kr.mxs.jadetilegarden.R;

/** 메인 로비. 포커스 진입 시 몰입(전체화면) 유지. */
public final class MainActivity extends Activity {

    // 모드 탭 라벨(0=일반,1=명상,2=특수).
    public static final int[] MODE_LABELS = {R.string.mode_normal, R.string.mode_zen, R.string.mode_special};

    /**
     * Created in onCreate and read on each onResume; every number the lobby displays comes from
     * it.
     */
    public ProgressStore progress;
    public AppUpdater updater; // 앱 업데이트 와처 — 생명주기에 맞춰 정리
    /**
     * buildModeTabs highlights the tab whose value equals this field; it starts at 1.
     */
    public int selectedMode = 1;

    // 상단 모드 탭(셋 중 하나 선택, 선택된 탭 하이라이트).
    public final void buildModeTabs(float d) {
        // Cleared first because this runs on every onResume; without the clear, tabs would pile
        // up.
        LinearLayout modeRow = findViewById(R.id.modes); modeRow.removeAllViews();
        for (int mode : IntSequence.values(3)) {
            TextView tab = new TextView(this);
            // The label is picked through IntSequence.ordinal, while the highlight compares the
            // raw mode value with selectedMode.
            tab.setText(MODE_LABELS[IntSequence.ordinal(mode)]);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            tab.setGravity(Gravity.CENTER);
            float pad = 10f * d;
            tab.setPadding(Math.round(pad), 0, Math.round(pad), 0);
            tab.setTextColor(getColor(mode == selectedMode ? R.color.gold : R.color.ivory_dim));
            if (mode == selectedMode) tab.setBackgroundResource(R.drawable.tab_selected);
            tab.setOnClickListener(new ModeClickListener(this, mode, d));
            modeRow.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    // 창문 inset 설정 -> 적용, 메뉴 버튼 연결.
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progress = new ProgressStore(this);
        updater = new AppUpdater(this);
        TileUtils.applyInsetsPadding(findViewById(R.id.root), 0);
        // Each menu row gets the same listener class with its own action code, 0 to 7 across this
        // method; the code decides what the tap opens.
        findViewById(R.id.shop).setOnClickListener(new MenuClickListener(this, 0));
        findViewById(R.id.records).setOnClickListener(new MenuClickListener(this, 1));
        findViewById(R.id.settings).setOnClickListener(new MenuClickListener(this, 2));
        findViewById(R.id.exit).setOnClickListener(new MenuClickListener(this, 3));
        // 정보 ⓘ.
        findViewById(R.id.info).setOnClickListener(new MenuClickListener(this, 4));

        findViewById(R.id.rowDaily).setOnClickListener(new MenuClickListener(this, 5));   // 매일의 정원
        findViewById(R.id.rowJourney).setOnClickListener(new MenuClickListener(this, 6)); // 영지 진행
        findViewById(R.id.rowWeekly).setOnClickListener(new MenuClickListener(this, 7)); // 주간 정원
    }

    // 종료 -> 업데이트 와처 정리 후 executor 종료.
    @Override public final void onDestroy() {
        // Increasing requestCode lets work still pending from the update watcher detect that it is
        // out of date.
        updater.requestCode++;
        // Teardown order: the counter is bumped first, then the watcher is disconnected and its
        // dialog dismissed. shutdownNow comes last; it interrupts running executor tasks and drops
        // queued ones.
        updater.disconnect();
        updater.dismissDialog();
        updater.executor.shutdownNow();
        super.onDestroy();
    }

    // 중단 -> 업데이트 UI 갱신 중지.
    @Override public final void onPause() { super.onPause(); updater.resumed = false; }

    // 화면 복귀 — 최신 레벨/경험치/코인/연꽃/일일·주간·영지 현황을 UI에 반영.
    @Override public final void onResume() {
        super.onResume();
        TileUtils.hideSystemBars(this);
        updater.resumeInstall();
        float d = getResources().getDisplayMetrics().density;

        // 장착한 치장을 배경으로.
        findViewById(R.id.root).setBackground(new GridDrawable(progress.getEquipped(1), d));

        ((ImageView) findViewById(R.id.avatar)).setImageResource(progress.getEquipped(0).imageRes);

        // 레벨 띠 — 명칭(Lv + 칭호) + 경험치 칸 + 수치.
        int xp = progress.prefs.getInt("xp", 0);
        // The level comes from the store, and the loop below works out separately how far into
        // that level the XP reaches.
        int level = ProgressStore.levelFromXp(xp);
        // 현재 레벨 구간 안의 XP로 환산.
        int into = xp;
        // Subtracts each full level's cost until the remainder no longer covers the next one. If
        // level 1 cost 100 and level 2 cost 200, xp = 250 leaves into = 150, shown against a bar
        // of 200.
        for (int l = 1; into >= ProgressStore.xpForLevel(l); l++) into -= ProgressStore.xpForLevel(l);
        // 누적 별 수가 도달한 가장 높은 칭호.
        int starsTotal = progress.getStarsTotal();
        // Rank starts at 1 and takes the last value, in iteration order, whose star threshold is
        // met; a total below every threshold keeps rank 1.
        int rank = 1;
        for (int r : IntSequence.values(5)) {
            if (starsTotal >= RankTable.starsNeeded(r)) rank = r;
        }
        ((TextView) findViewById(R.id.level)).setText(getString(R.string.level_title, level, getString(RankTable.titleRes(rank))));
        ProgressBar xpBar = findViewById(R.id.xpBar);
        xpBar.setMax(ProgressStore.xpForLevel(level));
        xpBar.setProgress(into);
        ((TextView) findViewById(R.id.xpText)).setText(getString(R.string.xp_progress, into, ProgressStore.xpForLevel(level)));

        // 코인.
        ((TextView) findViewById(R.id.coins)).setText(NumberFormat.getIntegerInstance().format(progress.getCoins()));

        // 하단 연못 — 수집된 연꽃들.
        int diffCount = Difficulty.values().length;
        // One slot per difficulty plus a final one for jade lotuses. setCounts fills the pond from
        // the last slot back, so jade flowers are placed first.
        int[] counts = new int[diffCount + 1];
        for (Difficulty diff : Difficulty.values()) counts[diff.ordinal()] = progress.getLotusCount(diff);
        // 마지막 슬롯은 옥 연꽃.
        counts[diffCount] = progress.prefs.getInt("lotus_jade", 0);
        LotusPondView pond = findViewById(R.id.pond);
        pond.setCounts(counts);
        // Decorations are reloaded on every resume, so items bought in the shop appear on return.
        pond.setDecor(progress);
        // 연못 라벨 — 연꽃이 있으면 수집 현황, 없으면 안내 문구.
        int lotusTotal = progress.getTotalLotus() + progress.prefs.getInt("lotus_jade", 0);
        ((TextView) findViewById(R.id.pondLabel)).setText(lotusTotal > 0
                ? getString(R.string.pond_label, lotusTotal) : getString(R.string.pond_empty));

        // 데일리 — 요일이 난이도를 정한다(주말 ADVANCED, 평일 INTERMEDIATE).
        LocalDate today = LocalDate.now();
        DayOfWeek dow = today.getDayOfWeek();
        // Saturday and Sunday map to ADVANCED and every other day to INTERMEDIATE; here this only
        // changes the label shown.
        Difficulty todayDiff = (dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY) ? Difficulty.ADVANCED : Difficulty.INTERMEDIATE;
        // "7/4" 식 짧은 날짜.
        ((TextView) findViewById(R.id.dailySub)).setText(getString(R.string.daily_sub,
                today.getMonthValue() + "/" + today.getDayOfMonth(),
                getString(todayDiff.labelRes), progress.getStreak(today)));
        ((TextView) findViewById(R.id.dailyStatus)).setText(today.equals(progress.getDailyDate())
                ? getString(R.string.daily_done, BoardGenerator.starsFor(today.equals(progress.getDailyDate())
                        ? progress.prefs.getInt("daily_stars", 0) : 0))
                : getString(R.string.daily_go));

        // 주간 정원 — 이번 주 시작일 기준.
        LocalDate weekStart = TileUtils.startOfWeek(today);
        ((TextView) findViewById(R.id.weeklySub)).setText(getString(R.string.weekly_sub,
                weekStart.getMonthValue() + "/" + weekStart.getDayOfMonth(), getString(R.string.diff_master)));
        // Any star this week switches the row to its done text with the star string; zero stars
        // show the prompt.
        int weeklyStars = progress.getWeeklyStars(today);
        ((TextView) findViewById(R.id.weeklyStatus)).setText(weeklyStars > 0
                ? getString(R.string.weekly_done, BoardGenerator.starsFor(weeklyStars)) : getString(R.string.weekly_go));

        // 영지 진행 — 첫 미클리어 장과 권역 진행도를 한눈에.
        int frontier = 60;
        // Finds the first stage with no stars, or keeps 60 when every stage has stars. The region
        // index is (frontier − 1) / 10, so stage 23 falls in region 2 and stage 60 in region 5.
        for (int l = 1; l <= 60; l++)
            if (progress.getJourneyStars(l) == 0) { frontier = l; break; }
        ((TextView) findViewById(R.id.journeySub)).setText(getString(R.string.journey_sub,
                getString(TileUtils.regionNames[(frontier - 1) / 10]),
                frontier, 60,
                progress.getTotalJourneyStars()));

        // Tabs are rebuilt with the current density each time the screen returns.
        buildModeTabs(d);

        // 난이도 카드 — 이름 + 최고 점수.
        LinearLayout diffRow = findViewById(R.id.diffList); diffRow.removeAllViews();
        // Created once outside the loop and reused for every card's best score.
        NumberFormat nf = NumberFormat.getIntegerInstance();
        for (Difficulty diff : Difficulty.values()) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setBackgroundResource(R.drawable.btn_tool);
            // Tapping a card passes its difficulty to the item listener with code 0.
            card.setOnClickListener(new ItemClickListener(this, diff, 0));
            int best = progress.getBestScore(diff);
            // 이름 ㅣ 최고 점수(금색) 한 줄씩 작게.
            String diffName = getString(diff.labelRes);
            int diffColor = getColor(R.color.ivory);
            TextView diffLabel = new TextView(this);
            diffLabel.setText(diffName);
            diffLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            diffLabel.setGravity(Gravity.CENTER);
            diffLabel.setTextColor(diffColor);
            diffLabel.setTypeface(Typeface.SERIF, Typeface.BOLD);
            card.addView(diffLabel);
            // A best score of zero or less counts as none and shows the placeholder text.
            String tail = (best > 0)
                    ? getString(R.string.best_score, nf.format(best)) : getString(R.string.best_none);
            int tailColor = getColor(R.color.gold_dim);
            TextView tailLabel = new TextView(this);
            tailLabel.setText(tail);
            tailLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            tailLabel.setGravity(Gravity.CENTER);
            tailLabel.setTextColor(tailColor);
            card.addView(tailLabel);
            // Zero width with weight 1 splits the row evenly among the difficulty cards.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            lp.setMargins(Math.round(3f * d), 0,
                          Math.round(3f * d), 0);
            diffRow.addView(card, lp);
        }
    }

    /**
     * Focus comes back after dialogs or system overlays, which can bring the system bars back.
     */
    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 포커스 들어올 때마다 게임 몰입(전체화면) 복귀 — 시스템 UI가 덮였던 경우.
        if (hasFocus) TileUtils.hideSystemBars(this);
    }
}
