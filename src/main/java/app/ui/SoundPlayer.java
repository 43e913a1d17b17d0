/*
 * Loads the nine effect clips into one SoundPool when the player is built, then plays them by
 * number starting from 1. The sound switch and the volume are read from settings on every call, so
 * changes take effect without building a new player.
 */
package app.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import kr.mxs.jadetilegarden.R;
import util.SettingsStore;

/**
 * 효과음 - 1 선택, 2 선택 해제, 3 막힘·거절, 4 짝 맞춤, 5 특수·힌트, 6 섞기·재배치, 7 승리, 8 패배,
 * 9 피버·레벨 업. 소리 설정이 꺼져 있으면 아무것도 내지 않고, 저장된 볼륨으로 낸다.
 */
public final class SoundPlayer {
    public static SoundPlayer instance;
    public static final int[] SOUNDS = {R.raw.sfx_1, R.raw.sfx_2, R.raw.sfx_3, R.raw.sfx_4, R.raw.sfx_5,
            R.raw.sfx_6, R.raw.sfx_7, R.raw.sfx_8, R.raw.sfx_9};

    public final SettingsStore settings;
    public final SoundPool pool;
    public final int[] soundIds = new int[SOUNDS.length];

    public SoundPlayer(Context context) {
        settings = new SettingsStore(context);
        // Limits playback to four simultaneous streams, all tagged as game sonification audio.
        pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        for (int i = 0; i < SOUNDS.length; i++) soundIds[i] = pool.load(context, SOUNDS[i], 1);
    }

    public void play(int id) { play(id, 1f); }

    public void play(int id, float rate) {
        if (!settings.prefs.getBoolean("sound", true)) return;
        // Volume is stored as a percentage from 0 to 100, so the default of 80 becomes 0.8 on both
        // channels.
        float volume = settings.prefs.getInt("volume", 80) / 100f;
        // Numbers start at 1, so play(4) uses soundIds[3] and 0 or 10 throws. The clip plays at
        // priority 1, with no loop, at the given rate, where 1f is normal speed.
        pool.play(soundIds[id - 1], volume, volume, 1, 0, rate);
    }
}
