package com.callevex.jadetilegarden;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.BoardGenerator;
import app.ui.FinishClickListener;
import app.ui.GridDrawable;
import app.ui.ProgressStore;
import app.ui.StageClickListener;
import app.ui.TileUtils;

import kr.mxs.jadetilegarden.R;

/** 영지 진행 — 6개 권역 60장. 직전 장에서 별을 얻으면 다음 장 개방. */
public final class JourneyActivity extends Activity {

    public ProgressStore progress;
    public float density;
    public int selectedTab = -1;

    public final int dpToPx(float dp) { return Math.round(dp * density); }

    public final TextView createLabel(String text, float textSizeSp, int colorRes) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getColor(colorRes));
        return textView;
    }

    // 창문 inset 설정 -> 적용.
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey);
        progress = new ProgressStore(this);
        density = getResources().getDisplayMetrics().density;

        TileUtils.applyInsetsPadding(findViewById(R.id.root), 0);
        findViewById(R.id.back).setOnClickListener(new FinishClickListener(this, 0));
    }

    // 앱 복귀 -> 기본 권역 자동 선택 -> 갱신.
    @Override public final void onResume() {
        super.onResume();
        // 앱 복귀 시엔 게임 몰입(전체화면)으로.
        TileUtils.hideSystemBars(this);
        // A negative tab means no region has been chosen yet. A tab picked earlier is kept when
        // returning to this screen.
        if (selectedTab < 0) {
            // 별이 없는 첫 장의 권역(모두 클리어했으면 마지막 장).
            int firstOpen = 60;
            // This finds the first stage with zero stars. If every stage has stars, the loop ends
            // without a break and firstOpen stays at 60.
            for (int stage = 1; stage <= 60; stage++) {
                if (progress.getJourneyStars(stage) == 0) { firstOpen = stage; break; }
            }
            // Stages 1-10 map to tab 0 and stages 51-60 to tab 5. For example, stage 23 gives
            // (23-1)/10 = 2.
            selectedTab = (firstOpen - 1) / 10;
        }
        refreshViews();
    }

    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 포커스 들어올 때마다 게임 몰입(전체화면) 복귀 — 시스템 UI가 덮였던 경우.
        if (hasFocus) TileUtils.hideSystemBars(this);
    }

    public final void refreshViews() {
        // 영지 진행: 네이티브 그리드 + 권역 탭으로 구성.

        // 장착한 치장 배경.
        findViewById(R.id.root).setBackground(new GridDrawable(progress.getEquipped(1), density));

        // 누적 별 헤더(180 만점).
        ((TextView) findViewById(R.id.stars)).setText(getString(R.string.journey_title_stars,
                progress.getTotalJourneyStars(), 180));

        // 권역 탭 — 권역 이름 + 개방 여부(첫 권역 또는 직전 장 별 1개 이상) 색상.
        LinearLayout tabRow = findViewById(R.id.tabs); tabRow.removeAllViews();
        for (int ti = 0; ti < 6; ti++) {
            TextView tab = new TextView(this);
            // This is the first stage of the region. For example, tab 2 starts at stage 21, which
            // unlocks once stage 20 has at least one star.
            int firstStage = ti * 10 + 1;
            boolean unlocked = firstStage == 1 || progress.getJourneyStars(firstStage - 1) > 0;
            tab.setText(TileUtils.regionNames[ti]);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dpToPx(14f), 0, dpToPx(14f), 0);
            tab.setTextColor(getColor(ti == selectedTab ? R.color.gold : (unlocked ? R.color.ivory : R.color.gold_line)));
            if (ti == selectedTab) tab.setBackgroundResource(R.drawable.tab_selected);
            // The third argument 0 marks this as a region-tab click. The stage cards below pass 1.
            tab.setOnClickListener(new StageClickListener(this, ti, 0));
            tabRow.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // 선택된 권역 — 10장 = 5열 × 2행 그리드(스테이지 카드).
        LinearLayout grid = findViewById(R.id.grid); grid.removeAllViews();
        final int cols = 5;
        for (int row = 0; row < 2; row++) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < cols; c++) {
                // Stage numbers run from 1 to 60. For example, tab 1, row 1, column 2 gives 1 +
                // (10 + 5 + 2) = 18.
                final int level = 1 + (selectedTab * 10 + row * cols + c);
                LinearLayout card = new LinearLayout(this);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setGravity(Gravity.CENTER);
                card.setBackgroundResource(R.drawable.btn_tool);
                // 첫 장이거나 직전 장에 별이 있으면 개방.
                boolean on = level == 1 || progress.getJourneyStars(level - 1) > 0;
                card.addView(createLabel(String.valueOf(level), 22f,
                        on ? R.color.ivory : R.color.gold_line));
                card.addView(createLabel(getString(TileUtils.difficultyFor(level).labelRes), 12f,
                        on ? R.color.ivory_dim : R.color.gold_line));
                int st = progress.getJourneyStars(level);
                card.addView(createLabel(on ? BoardGenerator.starsFor(st) : getString(R.string.journey_locked), 16f,
                        on ? R.color.gold : R.color.gold_line));
                card.setEnabled(on);
                // Locked cards are disabled and get no listener, so tapping them does nothing.
                if (on) card.setOnClickListener(new StageClickListener(this, level, 1));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                lp.setMargins(dpToPx(6f), dpToPx(6f), dpToPx(6f), dpToPx(6f));
                rowLayout.addView(card, lp);
            }
            grid.addView(rowLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

}
