/*
 * Shows a volume seek bar's value in a label and stores changes the user makes as an int under
 * "volume" in the settings store's preferences.
 */
package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import com.callevex.jadetilegarden.SettingsActivity;

/**
 * Volume slider that persists the setting and updates the number label.
 */
public final class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final SettingsActivity settingsActivity;
    public final TextView volumeLabel;

    public VolumeSeekListener(SettingsActivity settingsActivity, TextView volumeLabel) {
        this.settingsActivity = settingsActivity;
        this.volumeLabel = volumeLabel;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
        volumeLabel.setText(String.valueOf(value));
        // Programmatic progress changes still refresh the label but are not saved. apply() commits
        // asynchronously, so the callback does not wait on the write.
        if (fromUser)
            settingsActivity.settingsStore.prefs.edit()
                    .putInt("volume", value).apply();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {}
}
