/*
 * Runs one step of the game loop on the activity's handler: kind 0 advances the clock by the real
 * time since the last tick and reposts itself every 100 ms, while any other kind only refreshes
 * the HUD once.
 */
package core;

import android.os.SystemClock;

import app.ui.BoardGenerator;
import com.callevex.jadetilegarden.GameActivity;

/** kind 0 is the game clock, posted every 100 ms while ticking; kind 1 refreshes the HUD. */
public final class GameTask implements Runnable {
    public final GameActivity activity;
    public final int kind;

    public GameTask(GameActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        GameActivity a = activity;
        if (kind != 0) {
            a.updateHud();
            return;
        }
        // Returning without reposting ends the tick chain while ticking is off.
        if (!a.ticking) return;
        long now = SystemClock.uptimeMillis();
        // The measured delta keeps late posts from drifting; lastTickMillis must be current when
        // ticking starts, or the whole gap is charged at once.
        long delta = now - a.lastTickMillis;
        a.lastTickMillis = now;
        BoardGenerator game = a.game;
        game.elapsedTime += delta;
        game.sinceLastMatch += delta;
        game.feverTime = Math.max(0L, game.feverTime - delta);
        if (game.isClassic()) {
            game.timeLimit = Math.max(0L, game.timeLimit - delta);
            if (game.timeLimit == 0L) {
                // Time is up: the game ends as lost.
                game.playState = 4;
                a.finishGame();
                return;
            }
        }
        a.updateHud();
        a.handler.postDelayed(this, 100L);
    }
}
