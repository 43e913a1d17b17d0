/*
 * Settings screen: onCreate loads a settings store and paints the background from the equipped
 * item in the progress preferences. It then binds three switches, a volume seek bar and the back
 * and reset buttons to listeners. Each control shows its stored value before its listener is
 * attached. Full screen is re-applied on resume and when focus returns.
 */
package com.callevex.jadetilegarden;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.GridDrawable;
import app.ui.SettingToggleListener;
import app.ui.SettingsClickListener;
import app.ui.TileUtils;
import app.ui.VolumeSeekListener;

import util.SettingsStore;

import kr.mxs.jadetilegarden.R;

/** 설정 — 사운드/진동/화면유지 토글, 볼륨 시크바, 버전, 진행도 초기화. */
public final class SettingsActivity extends Activity {

    public SettingsStore settingsStore;

    // 창문 inset 설정 -> 적용.
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        settingsStore = new SettingsStore(this);
        float d = getResources().getDisplayMetrics().density;
        // 장착한 치장(eq_1)을 배경으로.
        SharedPreferences sp = getSharedPreferences("jade_progress", MODE_PRIVATE);
        findViewById(R.id.root).setBackground(new GridDrawable(TileUtils.findItem(
                sp.getString("eq_1", TileUtils.shopItems[1][0].id)), d));

        TileUtils.applyInsetsPadding(findViewById(R.id.root), 0);
        ((TextView) findViewById(R.id.version)).setText(getString(R.string.version_label, "1.5.0"));
        // Back and reset share one listener class and are told apart by codes 0 and 1.
        findViewById(R.id.back).setOnClickListener(new SettingsClickListener(this, 0));

        // 옵션: 사운드/진동/화면 유지 토글.
        bindSwitch(R.id.optSound, settingsStore.prefs.getBoolean("sound", true),
                new SettingToggleListener(this, 0));
        bindSwitch(R.id.optHaptic, settingsStore.prefs.getBoolean("haptic", true),
                new SettingToggleListener(this, 1));
        bindSwitch(R.id.optKeepOn, settingsStore.prefs.getBoolean("keep_on", true),
                new SettingToggleListener(this, 2));
        // 볼륨: 시크바.
        bindVolume();
        // 진행 초기화.
        findViewById(R.id.optReset).setOnClickListener(new SettingsClickListener(this, 1));
    }

    private void bindSwitch(int rowId, boolean value, SettingToggleListener listener) {
        CompoundButton sw = findViewById(rowId);
        sw.setChecked(value);
        // The listener is attached after setChecked, so loading the stored value does not fire it
        // and write the setting back.
        sw.setOnCheckedChangeListener(listener);
    }

    // 볼륨 시크바 — 저장 + 표기.

    private void bindVolume() {
        TextView valueLabel = findViewById(R.id.optVolumeValue);
        SeekBar bar = findViewById(R.id.optVolume);
        // Both reads fall back to 80, so the bar and the label agree when nothing is stored yet.
        bar.setProgress(settingsStore.prefs.getInt("volume", 80));
        valueLabel.setText(String.valueOf(settingsStore.prefs.getInt("volume", 80)));
        // The listener gets the label so it can update the number as the bar moves.
        bar.setOnSeekBarChangeListener(new VolumeSeekListener(this, valueLabel));
    }

    @Override public final void onResume() { super.onResume(); TileUtils.hideSystemBars(this); }

    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 포커스 들어올 때마다 게임 몰입(전체화면) 복귀 — 시스템 UI가 덮였던 경우.
        if (hasFocus) TileUtils.hideSystemBars(this);
    }
}
