package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

import com.callevex.jadetilegarden.BoardView;
import com.callevex.jadetilegarden.GameActivity;

import java.util.Random;

import kr.mxs.jadetilegarden.R;

/**
 * Click handler for the game screen's buttons. The action id selects
 * what a click does.
 */
public final class GameClickListener implements View.OnClickListener {
    public final int actionId;
    public final GameActivity activity;

    public GameClickListener(GameActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        GameActivity a = activity;
        switch (actionId) {
            case 0: {
                // Zoom: step to the next zoom level above the current,
                // wrapping back to the smallest.
                BoardView bv = a.boardView;
                float current = bv.scale;
                float[] zs = BoardView.zoomLevels;
                float next = zs[0];
                // Only the first three zoom levels are scanned; if none exceeds the current scale
                // by more than 0.01, the first level is used, so the largest wraps to the
                // smallest.
                for (int i = 0; i < 3; i++) {
                    // The 0.01 margin keeps float rounding from re-selecting the level already in
                    // use.
                    if (zs[i] > current + 0.01f) { next = zs[i]; break; }
                }
                // Zooming about the view's centre keeps the middle of the board in place.
                bv.zoomAt(next, bv.getWidth() / 2f,
                        bv.getHeight() / 2f);
                a.updateHud();
                break;
            }
            case 1:
                a.game.setPaused(false);
                a.overlay.setVisibility(View.GONE);
                a.startTicking();
                break;
            case 2:
                // Restart with the same seed.
                a.startBoard(a.game.seed);
                break;
            case 3:
                a.finish();
                break;
            case 4:
                // Restart with the same seed.
                a.startBoard(a.game.seed);
                break;
            case 5:
                // New game with a fresh random seed.
                a.startBoard(new Random().nextLong());
                break;
            case 6:
                a.startBoard(a.game.seed);
                break;
            case 7:
                // Restart with the same seed.
                a.startBoard(a.game.seed);
                break;
            case 8:
                // New game with a fresh random seed.
                a.startBoard(new Random().nextLong());
                break;
            case 9:
                // Restart with the same seed.
                a.startBoard(a.game.seed);
                break;
            case 10: {
                // Hide the overlay; continue only when the state is 2.
                a.overlay.setVisibility(View.GONE);
                BoardGenerator gen = a.game;
                // With the overlay hidden, play resumes only in state 2; otherwise the player
                // stays on the board.
                if (gen.playState == 2) {
                    gen.setPaused(false);
                    a.startTicking();
                }
                break;
            }
            case 11:
                a.finish();
                break;
            case 12: {
                // ── HINT button ──
                BoardGenerator gen = a.game;
                // Hints are only offered while the play state is 1; in any other state the click
                // does nothing.
                if (gen.playState != 1)
                    break;
                // A second press while a pair is already highlighted costs no hint.
                if (a.boardView.hintPair != null)
                    break;  // already glowing
                GameStats[] pair;
                // A hint limit of zero means none are left, and the no-hint message is shown
                // without searching the board.
                if (gen.playState == 1
                        && gen.hintLimit != 0) {
                    pair = gen.board
                            .findBestPair();
                    // The limit is spent only when a pair is found, so a board without a match
                    // costs nothing.
                    if (pair != null) {
                        gen.hintLimit--;
                        gen.hintsUsed++;
                    }
                } else {
                    pair = null;
                }
                if (pair == null) {
                    a.sounds.play(3);
                    a.showMessage(a.getString(
                            R.string.msg_no_hint));
                } else {
                    a.sounds.play(5);
                    BoardView bv = a.boardView;
                    // Fresh hint replaces any existing one.
                    bv.clearHint();
                    bv.hintPair = pair;
                    bv.hintAnimator = ValueAnimator
                            .ofFloat(0f, 1f);
                    // The pulse length follows the view's animation scale, e.g. a scale of 2 gives
                    // 900 ms per half-cycle.
                    bv.hintAnimator.setDuration(
                            (long) (bv.animScale * 450f));
                    // The pulse repeats forward and back until clearHint stops it.
                    bv.hintAnimator.setRepeatCount(
                            ValueAnimator.INFINITE);
                    bv.hintAnimator.setRepeatMode(
                            ValueAnimator.REVERSE);
                    bv.hintAnimator.addUpdateListener(
                            new ViewAnimationUpdater(bv, 1));
                    bv.hintAnimator.start();
                }
                a.updateHud();  // refresh button state / labels
                break;
            }
            case 13: {
                // ── SHUFFLE button ──
                BoardGenerator gen = a.game;
                // Shuffling is also limited to play state 1.
                if (gen.playState != 1)
                    break;
                if (gen.shuffleLimit == 0) {
                    a.sounds.play(3);
                    a.showMessage(a.getString(
                            R.string.msg_no_shuffle));
                    break;
                }
                a.sounds.play(6);
                // The old hint is cleared first because its tiles may move in the shuffle.
                a.boardView.clearHint();
                gen.shuffleLimit--;
                gen.shufflesUsed++;
                // The cursor is dropped because it may point at a tile that is about to move.
                gen.selectedTile = null;
                boolean reshuffled = gen.board
                        .redeal(gen.random);
                // Match groups are rebuilt after every shuffle, even when the shuffle reports no
                // change.
                gen.assignMatchGroups();
                // Cells are refreshed only when the shuffle says the board changed.
                if (reshuffled)
                    a.boardView.refreshCells();
                a.showMessage(a.getString(
                        R.string.msg_shuffled));
                a.boardView.invalidate();
                a.updateHud();  // refresh counters etc
                break;
            }
            case 14:
                a.pause();
                break;
            // Every action id not listed above asks to quit: a running game pauses and the quit
            // confirmation shows.
            default:
                a.quit();
                break;
        }
    }
}
