package util;

import android.content.Context;
import android.content.SharedPreferences;

/** 설정 저장소 - 소리(sound), 진동(haptic), 화면 켜짐 유지(keep_on), 볼륨(volume)을 "jade_settings"에 둔다. */
public final class SettingsStore {
    public final SharedPreferences prefs;

    public SettingsStore(Context context) {
        // The private file name must match wherever these settings are read.
        prefs = context.getSharedPreferences("jade_settings", Context.MODE_PRIVATE);
    }
}
