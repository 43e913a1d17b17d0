/*
 * Saves a switch's new state the moment it changes, with kind selecting the key: 0 writes sound, 1
 * writes haptic and any other value writes keep_on, all in the settings store's prefs.
 */
package app.ui;

import android.view.HapticFeedbackConstants;
import android.widget.CompoundButton;

import com.callevex.jadetilegarden.SettingsActivity;

/**
 * 설정 토글 변경 핸들러 - 소리(sound), 진동(haptic), 화면 켜짐 유지(keep_on) 스위치의
 * 상태를 SharedPreferences에 바로 저장한다.
 */
public final class SettingToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final SettingsActivity activity;

    public SettingToggleListener(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton b, boolean checked) {
        switch (kind) {
            case 0:
                // apply updates the in-memory prefs at once and writes to disk in the background.
                activity.settingsStore.prefs.edit().putBoolean("sound", checked).apply();
                break;
            case 1:
                activity.settingsStore.prefs.edit().putBoolean("haptic", checked).apply();
                // Vibration fires only when haptics are being turned on, confirming the change;
                // turning them off stays silent.
                if (checked) {
                    b.performHapticFeedback(
                            HapticFeedbackConstants.VIRTUAL_KEY);
                }
                break;
            default:
                activity.settingsStore.prefs.edit().putBoolean("keep_on", checked).apply();
                break;
        }
    }
}
