/*
 * Robolectric tests that play the game as a user would: they start the lobby, click mode tabs,
 * cards and rows, send touch events and back keys to the activities, advance the main looper's
 * clock, and then check the game model, HUD texts, overlays and the values stored in the
 * jade_progress preferences. The helpers build on one another: play opens a game from the lobby,
 * tap turns a tile into a touch on the board view, match taps a pair, clear keeps matching
 * findBestPair until the game is won, and winBonus measures the coins a win pays beyond score
 * coins and new achievement rewards.
 */
package kr.mxs.jadetilegarden;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.Achievement;
import app.ui.BoardGenerator;
import app.ui.BoardLayout;
import app.ui.Constants;
import app.ui.Difficulty;
import app.ui.GameStats;
import app.ui.ProgressStore;
import app.ui.RankTable;
import app.ui.TileUtils;
import com.callevex.jadetilegarden.BoardView;
import com.callevex.jadetilegarden.GameActivity;
import com.callevex.jadetilegarden.JourneyActivity;
import com.callevex.jadetilegarden.MainActivity;

import java.text.NumberFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The game screen's jobs, each played from the lobby through the real views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public class GameJobsTest {
    /**
     * Star strings indexed by star count, so STAR[0] has no filled star and STAR[3] three; HUD and
     * overlay texts are compared against them.
     */
    static final String[] STAR = {"☆☆☆", "★☆☆", "★★☆", "★★★"};

    /**
     * The preferences the game writes its progress into; mode 0 is private.
     */
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("jade_progress", 0); }
    static String s(int res, Object... args) { return RuntimeEnvironment.getApplication().getString(res, args); }
    static String text(Activity a, int id) { return String.valueOf(((TextView) a.findViewById(id)).getText()); }
    static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }
    /**
     * idleFor moves the main looper's clock forward and runs every message due in that span, which
     * is how clock ticks and delayed overlays fire here.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    /** The clock ticks every 100 ms and frames move Robolectric's clock a little, so times are checked to 150 ms. */
    static void near(long expected, long actual) { assertEquals(expected, actual, 150.0); }
    /** The game clock runs (or, with running false, stands) over the next second. */
    static void clockRuns(GameActivity g, boolean running) {
        // With the clock running, one idle second takes about 1000 ms off; while it stands, the
        // limit must be exactly unchanged.
        long left = g.game.timeLimit;
        idle(1_000);
        if (running) near(left - 1_000, g.game.timeLimit); else assertEquals(left, g.game.timeLimit);
    }
    static String clock(GameActivity g, int stars) {
        // Seconds are rounded up, so 500 ms left shows as 0 minutes 1 second and 590,001 ms as
        // 9:51.
        long secs = (g.game.timeLimit + 999) / 1000;
        return s(R.string.hud_time, secs / 60, secs % 60, STAR[stars]);
    }
    static void click(Activity a, int id) { a.findViewById(id).performClick(); }
    static View child(Activity a, int id, int i) { return ((ViewGroup) a.findViewById(id)).getChildAt(i); }
    /**
     * Journey cards sit in rows of five, so card i is in row i / 5 at column i % 5; card 9 is row
     * 1, column 4.
     */
    static View card(JourneyActivity map, int i) { return ((ViewGroup) child(map, R.id.grid, i / 5)).getChildAt(i % 5); }
    static String label(View card, int i) { return String.valueOf(((TextView) ((ViewGroup) card).getChildAt(i)).getText()); }
    /**
     * The same grouping as the board tests: types 34 to 37 share group 34, and 38 up share 38.
     */
    static int group(GameStats t) { return t.type < 34 ? t.type : t.type < 38 ? 34 : 38; }
    /**
     * setup runs the activity through create, start and resume so its views exist.
     */
    static MainActivity lobby() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // The intent the source activity last started is taken and checked to name the expected
        // class before the activity is built from it; a game screen must already have a laid-out
        // board view, or taps could not be mapped.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, intent).setup().get();
        if (a instanceof GameActivity) assertTrue(((GameActivity) a).boardView.getWidth() > 0);
        return a;
    }

    /** Lobby: mode tab (1 normal, 2 zen, 3 special), then the difficulty card. */
    static GameActivity play(MainActivity lobby, int mode, Difficulty d) {
        // Tabs and cards are found by position, so the difficulty card index is the enum ordinal
        // and the list must stay in enum order.
        child(lobby, R.id.modes, mode - 1).performClick();
        child(lobby, R.id.diffList, d.ordinal()).performClick();
        return next(lobby, GameActivity.class);
    }

    static boolean free(GameActivity g, GameStats t) { return g.game.board.availableTiles().contains(t); }

    /** A tap (DOWN, UP) on the centre of the tile as drawn; the tile must be the one drawn there. */
    static void tap(GameActivity g, GameStats t) {
        BoardView v = g.boardView;
        BoardLayout l = v.currentLayout();
        float bx = l.tileToScreenX(t) + 84f * l.scale, by = l.tileToScreenY(t) + 112f * l.scale;
        // Hit-testing the point first proves no higher tile hides t, so the touch reaches the
        // intended tile.
        assertSame(t, l.findTileAt(v.sortedTiles(), bx, by));
        // Layout coordinates become view coordinates through the board view's own zoom and pan;
        // with panX 10, scale 2 and bx 50, x is 110.
        float x = v.panX + v.scale * bx, y = v.panY + v.scale * by;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events carry the same down and event times; the view must consume each, or the
            // tap never reaches the game.
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            assertTrue(v.dispatchTouchEvent(e));
            e.recycle();
        }
    }

    static void match(GameActivity g, GameStats[] pair) { tap(g, pair[0]); tap(g, pair[1]); }

    /** Clears the board pair by pair, then lets the delayed result appear. */
    static void clear(GameActivity g) {
        // A leftover selection is tapped again to drop it, so the first tile of the next pair is
        // not compared with it.
        if (g.game.selectedTile != null) tap(g, g.game.selectedTile);
        // Matching continues only while playState is 1; the 200 cap ends the loop if the board
        // stops clearing, and the state must then be 3.
        for (int k = 0; k < 200 && g.game.playState == 1; k++) match(g, g.game.board.findBestPair());
        assertEquals(3, g.game.playState);
        // The result overlay is posted after a delay, so 400 ms are idled before it is checked.
        idle(400);
        assertTrue(shown(g, R.id.overlay));
        assertEquals(s(R.string.won), text(g, R.id.overlayTitle));
    }

    /** Wins the board; gives the coins paid beyond the score coins and the rewards of achievements new to it. */
    static int winBonus(GameActivity g) {
        Set<String> before = held();
        int coins = coins();
        clear(g);
        Set<String> gained = held();
        gained.removeAll(before);
        // Coins gained, minus new achievement rewards, minus score / 200, minus the difficulty's
        // scoreFactor times 40 rounded; coins up 150, rewards 50, score 4000 and scoreFactor 1
        // leave 150 - 50 - 20 - 40 = 40.
        return coins() - coins - rewards(gained) - g.game.score / 200 - Math.round(g.game.difficulty.scoreFactor * 40f);
    }

    /** The overlay is up with this title and these buttons (b 0: hidden). */
    static void overlay(GameActivity g, int title, int a, int b) {
        assertTrue(shown(g, R.id.overlay));
        assertEquals(s(title), text(g, R.id.overlayTitle));
        assertEquals(s(a), text(g, R.id.overlayA));
        // A b of 0 means the second button must be hidden; otherwise it must show that text.
        assertEquals(b != 0, shown(g, R.id.overlayB));
        if (b != 0) assertEquals(s(b), text(g, R.id.overlayB));
    }

    static void back(Activity a) {
        // Down then up is sent, as a real key press is.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Copied into a new set, because the set returned by getStringSet must not be changed and
     * winBonus removes from its copy.
     */
    static Set<String> held() { return new HashSet<>(prefs().getStringSet("achievements", Set.of())); }
    /**
     * valueOf throws for a stored name that no Achievement constant has.
     */
    static int rewards(Set<String> names) { return names.stream().mapToInt(n -> Achievement.valueOf(n).reward).sum(); }
    static int coins() { return prefs().getInt("coins", 0); }

    /**
     * Each mode is opened with a different difficulty from one lobby, and the new board's model,
     * special tiles, HUD, tools and time bar are checked before any move.
     */
    @Test
    public void difficultyCardsOpenABoardOfThatDifficultyInTheChosenMode() {
        MainActivity lobby = lobby();
        Difficulty[] chosen = {Difficulty.INTERMEDIATE, Difficulty.BEGINNER, Difficulty.ADVANCED};
        for (int mode = 1; mode <= 3; mode++) {
            Difficulty d = chosen[mode - 1];
            GameActivity g = play(lobby, mode, d);
            BoardGenerator game = g.game;
            int n = game.board.tiles.size();
            assertEquals(d, game.difficulty);
            assertEquals(mode, game.variant);
            // Only mode 2 is untimed.
            assertEquals(mode != 2, game.isClassic());
            int[] marks = new int[4];
            for (GameStats t : game.board.tiles) marks[t.special]++;
            // Mode 3 marks exactly two tiles with each of specials 1, 2 and 3 and leaves the rest
            // plain; a 144-tile board counts {138, 2, 2, 2}.
            assertArrayEquals(mode == 3 ? new int[] {n - 6, 2, 2, 2} : new int[] {n, 0, 0, 0}, marks);
            for (int m = 1; mode == 3 && m <= 3; m++) {
                List<Integer> groups = new ArrayList<>();
                for (GameStats t : game.board.tiles) if (t.special == m) groups.add(group(t));
                // The two tiles sharing a special mark also share a match group.
                assertEquals(groups.get(0), groups.get(1));
            }
            String label = s(d.labelRes);
            // Modes 2 and 3 add the mode name to the difficulty label; mode 1 shows the difficulty
            // alone.
            if (mode != 1) label = s(R.string.hud_label_mode, label, s(GameActivity.MODE_NAMES[mode - 1]));
            assertEquals(s(R.string.hud_lv, label, 1), text(g, R.id.hudDiff));
            assertEquals(s(R.string.hud_score, "0"), text(g, R.id.hudScore));
            assertEquals(s(R.string.hud_tiles, n), text(g, R.id.hudTiles));
            assertEquals(s(R.string.hud_combo_none), text(g, R.id.hudCombo));
            // Zen shows no clock, only the three stars; timed modes show the full limit.
            assertEquals(mode == 2 ? s(R.string.hud_time_zen, STAR[3]) : clock(g, 3), text(g, R.id.hudTime));
            assertEquals(d.timeLimitSeconds * 1000L, game.timeLimit);
            assertEquals(s(R.string.tool_hint, d.hintCount), text(g, R.id.btnHint));
            assertEquals(s(R.string.tool_shuffle, d.shuffleCount), text(g, R.id.btnShuffle));
            // A fresh board starts with the time bar full.
            assertEquals(1f, g.timeBar.fraction, 0f);
            assertFalse(shown(g, R.id.overlay));
        }
    }

    /**
     * One long game covers a blocked tap, a match that forces a redeal, combo growth, a mismatch,
     * fever and the reset after the combo window, and ends with a cleared board.
     */
    @Test
    public void tapsSelectMatchChainCombosAndClearTheBoard() {
        MainActivity lobby = lobby();
        GameActivity g = null;
        GameStats blocked = null;
        GameStats[] first = null;
        List<GameStats> open = new ArrayList<>(), rest = new ArrayList<>();
        // Matching the first pair will leave a board whose free tiles are all of different groups; island layouts
        // can leave too many free tiles for that, so another board is taken then.
        for (int tries = 0; tries < 30 && (blocked == null || open.size() > Math.min(rest.size(), 34)); tries++) {
            // Boards are drawn afresh until one has a tappable blocked tile and would leave few
            // enough free tiles after the first pair, with 30 tries at most.
            g = play(lobby, 1, Difficulty.INTERMEDIATE);
            BoardLayout l = g.boardView.currentLayout();
            blocked = null;
            // blocked ends as the last tile that is not free yet lies on top at its own centre, so
            // a tap reaches it.
            for (GameStats t : g.game.board.tiles) {
                if (!free(g, t) && l.findTileAt(g.boardView.sortedTiles(), l.tileToScreenX(t) + 84f * l.scale,
                        l.tileToScreenY(t) + 112f * l.scale) == t) blocked = t;
            }
            first = g.game.board.findBestPair();
            open.clear();
            rest.clear();
            // The first pair is marked removed only while the other tiles are sorted into free and
            // blocked lists, then restored for play.
            first[0].removed = first[1].removed = true;
            for (GameStats t : g.game.board.tiles) if (!t.removed) (free(g, t) ? open : rest).add(t);
            first[0].removed = first[1].removed = false;
        }
        BoardGenerator game = g.game;
        ArrayList<GameStats> tiles = game.board.tiles;
        int n = tiles.size();
        tap(g, blocked);
        assertEquals(s(R.string.msg_blocked), text(g, R.id.message));
        assertNull(game.selectedTile);

        int pairs = (open.size() + rest.size()) / 2;
        assertTrue(open.size() <= Math.min(pairs, 34));
        // Free tiles get groups 0, 1, 2, ... and their partners are blocked.
        open.addAll(rest);
        // Tile k and tile k + pairs share a type; since free tiles come first and number at most
        // pairs and at most 34, they all differ, and each partner is blocked. With 60 pairs and 20
        // free tiles, free tiles take types 0 to 19 and tiles 60 to 79 match them. The first pair
        // is in neither list, so it keeps its matching types.
        for (int k = 0; k < open.size(); k++) open.get(k).type = k % pairs % 34;
        tap(g, first[0]);
        assertSame(first[0], game.selectedTile);
        tap(g, first[1]);
        assertTrue(first[0].removed && first[1].removed);
        // With no free pair left after the first match, the board is dealt again and a pair is
        // found once more.
        assertEquals(s(R.string.msg_redealt), text(g, R.id.message));
        assertNotNull(game.board.findBestPair());
        assertEquals(s(R.string.hud_tiles, n - 2), text(g, R.id.hudTiles));
        // A first match at combo 1 scores 160 on this board.
        assertEquals(s(R.string.hud_score, "160"), text(g, R.id.hudScore));

        // Within the combo window the next match raises the combo.
        idle(3000);
        // The 3 s idle keeps this second match within the combo window; 192 is 160 times 1.2.
        match(g, game.board.findBestPair());
        assertEquals(2, game.combo);
        assertEquals(160 + 192, game.score);
        assertEquals(s(R.string.hud_combo, 2), text(g, R.id.hudCombo));
        // (a board left without a pair is dealt again, and that message replaces the others)
        assertEquals(game.redealt ? s(R.string.msg_redealt) : "+192  " + s(R.string.hud_combo, 2), text(g, R.id.message));

        // A mismatch ends the combo and the second tile becomes the selection.
        GameStats a = null, b = null;
        // Picks the last pair of free tiles in different groups; the nested loop also tries each
        // tile against itself, which never differs in group.
        for (GameStats x : game.board.availableTiles()) for (GameStats y : game.board.availableTiles()) if (group(x) != group(y)) { a = x; b = y; }
        tap(g, a);
        tap(g, b);
        assertFalse(a.removed || b.removed);
        assertSame(b, game.selectedTile);
        assertEquals(0, game.combo);
        assertEquals(s(R.string.hud_combo_none), text(g, R.id.hudCombo));
        tap(g, b);
        // Tapping the selected tile a second time clears the selection.
        assertNull(game.selectedTile);

        // Five matches in a row: the fifth starts a fever, which doubles the points of the sixth.
        for (int k = 1; k <= 5; k++) match(g, game.board.findBestPair());
        assertEquals(5, game.combo);
        // The fifth match in a row starts an 8000 ms fever, and the HUD shows the fever in place
        // of the combo.
        assertEquals(8000L, game.feverTime);
        assertEquals(s(game.redealt ? R.string.msg_redealt : R.string.msg_fever), text(g, R.id.message));
        assertEquals(s(R.string.hud_fever, 5), text(g, R.id.hudCombo));
        assertNotNull(g.boardView.feverAnimator);
        int before = game.score;
        match(g, game.board.findBestPair());
        // The sixth match is worth round(2 × 160) = 320 at this combo, and the fever doubles it to
        // 640.
        assertEquals(2 * Math.round(2f * 160f), game.score - before);

        // After the window has passed the combo starts again at 1; the fever is over too.
        idle(8100);
        // 8.1 s of idle outlasts the 8000 ms fever, so its animator is gone.
        assertNull(g.boardView.feverAnimator);
        before = game.score;
        match(g, game.board.findBestPair());
        assertEquals(1, game.combo);
        assertEquals(160, game.score - before);
        // Nine matches so far: the first, the combo-2 match, five in a row, the fever match and
        // this one.
        assertEquals(9, game.matches);

        long left = game.timeLimit;
        clear(g);
        // The final score includes at least the remaining seconds times 16, taken before clearing;
        // 500,000 ms left gives 8000.
        assertTrue(game.score >= Math.round(left / 1000f * 16f));
        assertEquals(s(R.string.hud_tiles, 0), text(g, R.id.hudTiles));
    }

    /**
     * A timed BEGINNER board is run out to a loss and retried, and a zen board is left idle past
     * the full limit without ending.
     */
    @Test
    public void timedPlayCountsDownToALossWhileZenDoesNot() {
        MainActivity lobby = lobby();
        GameActivity g = play(lobby, 1, Difficulty.BEGINNER);
        long seed = g.game.seed;
        match(g, g.game.board.findBestPair());
        idle(10_000);
        // After one match and 10 s of idle, the 600,000 ms limit stands near 590,000.
        near(590_000L, g.game.timeLimit);
        assertEquals(clock(g, 3), text(g, R.id.hudTime));
        // The bar shows the remaining time over the full 600,000 ms.
        assertEquals(g.game.timeLimit / 600_000f, g.timeBar.fraction, 1e-6f);
        idle(g.game.timeLimit - 500);
        assertEquals(1, g.game.playState);
        // With 500 ms left the game still plays and shows 0:01 with one star.
        assertEquals(s(R.string.hud_time, 0, 1, STAR[1]), text(g, R.id.hudTime));
        idle(1_000);
        assertEquals(4, g.game.playState);
        overlay(g, R.string.lost, R.string.retry, R.string.next_board);
        assertFalse(shown(g, R.id.overlayStars));
        assertTrue(shown(g, R.id.overlayC));
        assertEquals(1, prefs().getInt("plays_BEGINNER", 0));
        assertEquals(0, prefs().getInt("wins_BEGINNER", 0));
        assertEquals(0, prefs().getInt("stars_total", 0));
        // A loss still records one play, no win and no stars, and 5 xp.
        assertEquals(100 / 20, prefs().getInt("xp", 0));
        idle(5_000);
        // Further idling leaves the limit at zero.
        assertEquals(0L, g.game.timeLimit);

        // Retry plays the same board again with a full clock.
        click(g, R.id.overlayA);
        // Retry keeps the seed, sets play back to 1 and the clock to the full limit, and the clock
        // runs again.
        assertEquals(seed, g.game.seed);
        assertEquals(1, g.game.playState);
        assertFalse(shown(g, R.id.overlay));
        assertEquals(600_000L, g.game.timeLimit);
        clockRuns(g, true);

        GameActivity zen = play(lobby, 2, Difficulty.BEGINNER);
        idle(601_000);
        assertEquals(1, zen.game.playState);
        assertEquals(600_000L, zen.game.timeLimit);
        // After 601 s zen is still playing with its limit untouched, while elapsedTime has counted
        // the whole span.
        near(601_000L, zen.game.elapsedTime);
        assertEquals(s(R.string.hud_time_zen, STAR[1]), text(zen, R.id.hudTime));
        assertFalse(shown(zen, R.id.overlay));
        assertEquals(4, g.game.playState); // the retried board has run out meanwhile
        click(g, R.id.overlayB); // next board: a new one
        // Next board draws a new seed and starts playing.
        assertNotEquals(seed, g.game.seed);
        assertEquals(1, g.game.playState);
    }

    /**
     * On an ADVANCED board, two hints and one shuffle are used up and then refused, and the zoom
     * button steps through its levels.
     */
    @Test
    public void hintShuffleAndZoomTools() {
        GameActivity g = play(lobby(), 1, Difficulty.ADVANCED);
        BoardGenerator game = g.game;
        for (int left = 1; left >= 0; left--) {
            click(g, R.id.btnHint);
            GameStats[] pair = g.boardView.hintPair;
            // A hint marks two distinct free tiles of one group and spends one hint.
            assertTrue(free(g, pair[0]) && free(g, pair[1]) && pair[0] != pair[1]);
            assertEquals(group(pair[0]), group(pair[1]));
            assertEquals(left, game.hintLimit);
            assertEquals(s(R.string.tool_hint, left), text(g, R.id.btnHint));
            click(g, R.id.btnHint);
            // Pressing hint while a hint is shown spends nothing; matching the pair removes the
            // mark.
            assertEquals(left, game.hintLimit);
            match(g, pair);
            assertTrue(pair[0].removed && pair[1].removed);
            assertNull(g.boardView.hintPair);
        }
        click(g, R.id.btnHint);
        assertNull(g.boardView.hintPair);
        assertEquals(s(R.string.msg_no_hint), text(g, R.id.message));
        // With none left the hint is refused with a message, and the used count stays at 2.
        assertEquals(2, game.hintsUsed);

        click(g, R.id.btnShuffle);
        assertEquals(0, game.shuffleLimit);
        assertEquals(1, game.shufflesUsed);
        assertEquals(s(R.string.msg_shuffled), text(g, R.id.message));
        assertEquals(s(R.string.tool_shuffle, 0), text(g, R.id.btnShuffle));
        int[] counts = new int[42];
        for (GameStats t : game.board.tiles) if (!t.removed) counts[group(t)]++;
        // After a shuffle every remaining group still has an even count, so the tiles can still
        // pair off; 42 slots cover groups up to 38.
        for (int c : counts) assertEquals(0, c % 2);
        click(g, R.id.btnShuffle);
        assertEquals(s(R.string.msg_no_shuffle), text(g, R.id.message));
        assertEquals(1, game.shufflesUsed);

        // Each press moves the zoom to the next level: 1.5, then 2, then back to 1.
        float[] levels = {1.5f, 2f, 1f};
        for (float level : levels) {
            click(g, R.id.btnZoom);
            assertEquals(level, g.boardView.scale, 0.001f);
            assertEquals(s(R.string.tool_zoom, level), text(g, R.id.btnZoom));
        }
        clear(g);
    }

    /**
     * Pause, the back key, the quit dialog, restart and exit are checked for play state, overlay
     * contents and whether the clock runs.
     */
    @Test
    public void pauseResumeQuitAndTheBackKey() {
        MainActivity lobby = lobby();
        GameActivity g = play(lobby, 1, Difficulty.BEGINNER);
        click(g, R.id.btnPause);
        assertEquals(2, g.game.playState);
        overlay(g, R.string.paused, R.string.resume, R.string.restart);
        clockRuns(g, false);
        tap(g, g.game.board.findBestPair()[0]);
        // Taps on a paused board select nothing.
        assertNull(g.game.selectedTile);

        back(g); // on the pause overlay: resume
        assertEquals(1, g.game.playState);
        assertFalse(shown(g, R.id.overlay));
        clockRuns(g, true);

        back(g); // while playing: the quit dialog, with the clock stopped
        assertEquals(2, g.game.playState);
        // The quit dialog's second button is labelled with the quit title, and the third button is
        // hidden.
        overlay(g, R.string.quit_title, R.string.resume, R.string.quit_title);
        assertEquals(s(R.string.quit_body), text(g, R.id.overlayBody));
        assertFalse(shown(g, R.id.overlayC));
        clockRuns(g, false);
        back(g); // on the quit dialog: resume
        assertEquals(1, g.game.playState);
        assertFalse(shown(g, R.id.overlay));
        clockRuns(g, true);

        click(g, R.id.btnQuit);
        // Choosing resume in the quit dialog goes back to play with the clock running.
        click(g, R.id.overlayA);
        assertEquals(1, g.game.playState);
        clockRuns(g, true);

        long seed = g.game.seed;
        BoardGenerator old = g.game;
        click(g, R.id.btnPause);
        click(g, R.id.overlayB); // restart: the same board, from the start
        // Restart builds a new BoardGenerator with the same seed and a full clock.
        assertNotSame(old, g.game);
        assertEquals(seed, g.game.seed);
        assertEquals(1, g.game.playState);
        assertFalse(shown(g, R.id.overlay));
        assertEquals(600_000L, g.game.timeLimit);
        clockRuns(g, true);

        click(g, R.id.btnQuit);
        assertFalse(g.isFinishing());
        click(g, R.id.overlayB);
        // Only the dialog's second button leaves the screen; opening the dialog alone does not.
        assertTrue(g.isFinishing());

        GameActivity won = play(lobby, 1, Difficulty.BEGINNER);
        clear(won);
        back(won); // on a finished game: leave
        // Back on a won game finishes the activity.
        assertTrue(won.isFinishing());
    }

    /**
     * Two BEGINNER wins on one seed are checked for stored stats, achievements, stars, xp, dex
     * counts, the result text, and the totals a new lobby shows.
     */
    @Test
    public void resultsAreShownStoredAndPaidOnceAndTheLobbyShowsTheTotals() {
        // Preset totals of 13 stars and 9 of each face show that the win adds to stored values
        // rather than replacing them.
        SharedPreferences.Editor e = prefs().edit().putInt("stars_total", 13);
        for (String face : Constants.TILE_FACES) e.putInt("fm_" + face, 9);
        e.commit();
        MainActivity lobby = lobby();
        GameActivity g = play(lobby, 1, Difficulty.BEGINNER);
        long seed = g.game.seed;
        idle(1_000);
        assertEquals(0, winBonus(g));
        int score = g.game.score;
        long time = g.game.elapsedTime;
        near(1_000L, time);
        String body = text(g, R.id.overlayBody);
        assertEquals(STAR[3], text(g, R.id.overlayStars));
        overlay(g, R.string.won, R.string.next_board, R.string.restart);
        assertTrue(shown(g, R.id.overlayC));
        // The achievement set this first win must earn, and no others.
        Set<String> first = Set.of("FIRST_WIN", "WIN_BEGINNER", "NO_HELP", "COMBO_5", "COMBO_10", "SWIFT");
        assertEquals(first, held());
        assertEquals(score / 10, prefs().getInt("xp", 0));
        // 13 preset stars plus 3 from this win.
        assertEquals(16, prefs().getInt("stars_total", 0));
        assertEquals(1, prefs().getInt("plays_BEGINNER", 0));
        assertEquals(1, prefs().getInt("wins_BEGINNER", 0));
        assertEquals(1, prefs().getInt("lotus_BEGINNER", 0));
        assertEquals(score, prefs().getInt("best_BEGINNER", 0));
        assertEquals(time, prefs().getLong("time_BEGINNER", 0));
        assertEquals(g.game.matches, prefs().getInt("matches", 0));
        int dex = 0;
        for (String face : Constants.TILE_FACES) dex += prefs().getInt("fm_" + face, 0) - 9;
        // The face counters rise by one per pair matched: their total rise is half the tile count.
        assertEquals(g.game.board.tiles.size() / 2, dex);
        String[] shapes = {"PYRAMID", "STAIRS", "WINGS", "ISLANDS", "ASYMMETRIC", "CENTRAL"};
        // Layout numbers 1 to 6 map by position to these stored shape names.
        assertEquals(Set.of(shapes[g.game.shape - 1]), prefs().getStringSet("shapes", null));
        int level = ProgressStore.levelFromXp(score / 10);
        assertTrue(level > 1);
        for (String part : new String[] {s(R.string.result_score, NumberFormat.getIntegerInstance().format(score), s(R.string.new_best)),
                s(R.string.result_reward, score / 10, coins()), s(R.string.result_lotus),
                s(R.string.result_title, s(R.string.title_2)), s(R.string.result_achievement, s(R.string.ach_first_win), 50),
                s(R.string.level_up, level), s(R.string.result_dex, "")}) {
            // Each expected line of the result text must appear somewhere in the overlay body.
            assertTrue(part + " in " + body, body.contains(part));
        }

        // Restart plays the same board; a second win pays no achievement again.
        click(g, R.id.overlayB);
        assertEquals(seed, g.game.seed);
        assertFalse(shown(g, R.id.overlay));
        idle(2_000);
        // The second win pays no extra coins and earns no achievement again.
        assertEquals(0, winBonus(g));
        assertEquals(first, held());
        assertEquals(2, prefs().getInt("wins_BEGINNER", 0));
        assertEquals(2, prefs().getInt("lotus_BEGINNER", 0));
        assertEquals(Math.max(score, g.game.score), prefs().getInt("best_BEGINNER", 0));
        // The second win, at least 2 s in, leaves the stored time at the first win's.
        assertEquals(time, prefs().getLong("time_BEGINNER", 0));
        // 16 plus 3 more stars.
        assertEquals(19, prefs().getInt("stars_total", 0));
        int xp = score / 10 + g.game.score / 10;
        // xp adds up over both wins, a tenth of each score.
        assertEquals(xp, prefs().getInt("xp", 0));

        click(g, R.id.overlayA); // next board: a new seed
        assertNotEquals(seed, g.game.seed);
        assertEquals(1, g.game.playState);
        click(g, R.id.btnPause);
        click(g, R.id.overlayC); // exit
        // The pause overlay's third button exits the screen.
        assertTrue(g.isFinishing());

        // A new lobby reads the stored coins, level, title, pond label and best score.
        MainActivity shown = lobby();
        assertEquals(NumberFormat.getIntegerInstance().format(coins()), text(shown, R.id.coins));
        assertEquals(s(R.string.level_title, ProgressStore.levelFromXp(xp), s(RankTable.titleRes(2))), text(shown, R.id.level));
        assertEquals(s(R.string.pond_label, 2), text(shown, R.id.pondLabel));
        assertEquals(s(R.string.best_score, NumberFormat.getIntegerInstance().format(prefs().getInt("best_BEGINNER", 0))),
                label(child(shown, R.id.diffList, 0), 1));
    }

    /**
     * The daily and weekly rows open seeded boards that are the same when opened twice, pay their
     * bonus once, and update streak, stars and the lobby status.
     */
    @Test
    public void dailyAndWeeklyBoardsFromTheLobby() {
        LocalDate today = LocalDate.now();
        // Yesterday's daily and a streak of 6 mean today's daily win must bring the streak to 7.
        prefs().edit().putLong("daily_last", today.minusDays(1).toEpochDay()).putInt("streak", 6).commit();
        DayOfWeek day = today.getDayOfWeek();
        // Weekend dailies are ADVANCED and weekday dailies INTERMEDIATE; the weekly is MASTER.
        Difficulty daily = day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY ? Difficulty.ADVANCED : Difficulty.INTERMEDIATE;
        MainActivity lobby = lobby();
        for (int row : new int[] {R.id.rowDaily, R.id.rowWeekly}) {
            boolean weekly = row == R.id.rowWeekly;
            Difficulty d = weekly ? Difficulty.MASTER : daily;
            click(lobby, row);
            GameActivity g = next(lobby, GameActivity.class);
            click(lobby, row);
            GameActivity again = next(lobby, GameActivity.class);
            assertEquals(d, g.game.difficulty);
            assertEquals(1, g.game.variant);
            // Two openings of the same row give the same seed and the same tile positions and
            // types.
            assertEquals(g.game.seed, again.game.seed);
            for (int i = 0; i < g.game.board.tiles.size(); i++) {
                GameStats x = g.game.board.tiles.get(i), y = again.game.board.tiles.get(i);
                assertArrayEquals(new int[] {x.x, x.y, x.layer, x.type}, new int[] {y.x, y.y, y.layer, y.type});
            }
            assertEquals(s(R.string.hud_lv, s(weekly ? R.string.hud_label_weekly : R.string.hud_label_daily, s(d.labelRes)),
                    ProgressStore.levelFromXp(prefs().getInt("xp", 0))), text(g, R.id.hudDiff));

            // Extra coins beyond score and achievements: 300 + 700 for the weekly, 100 + 300 for
            // the daily.
            assertEquals(weekly ? 300 + 700 : 100 + 300, winBonus(g));
            assertTrue(held().contains(weekly ? "WEEKLY_PERFECT" : "STREAK_7"));
            String body = text(g, R.id.overlayBody);
            // Daily and weekly results offer restart and no second button.
            overlay(g, R.string.won, R.string.restart, 0);
            if (weekly) {
                assertEquals(1, prefs().getInt("lotus_jade", 0));
                assertEquals(3, prefs().getInt("weekly_stars", 0));
                assertEquals(TileUtils.startOfWeek(today).toEpochDay(), prefs().getLong("weekly_week", 0));
                assertTrue(body.contains(s(R.string.result_weekly, 300)) && body.contains(s(R.string.result_weekly_perfect, 700)));
            } else {
                assertEquals(Set.of("FIRST_WIN", "WIN_" + d, "NO_HELP", "COMBO_5", "COMBO_10", "SWIFT", "DAILY_FIRST", "STREAK_7"), held());
                assertEquals(7, prefs().getInt("streak", 0));
                assertEquals(7, prefs().getInt("best_streak", 0));
                assertEquals(1, prefs().getInt("daily_wins", 0));
                assertEquals(today.toEpochDay(), prefs().getLong("daily_last", 0));
                assertEquals(3, prefs().getInt("daily_stars", 0));
                assertTrue(body.contains(s(R.string.result_daily, 7)));
            }

            // Played again: the same board, and no bonus a second time.
            click(g, R.id.overlayA);
            assertEquals(again.game.seed, g.game.seed);
            assertEquals(0, winBonus(g));
            assertEquals(1, prefs().getInt(weekly ? "lotus_jade" : "daily_wins", 0));
            // A replay neither adds a second win nor moves the streak past 7.
            assertEquals(7, prefs().getInt("streak", 0));
        }
        MainActivity shown = lobby();
        assertEquals(s(R.string.daily_done, STAR[3]), text(shown, R.id.dailyStatus));
        assertEquals(s(R.string.weekly_done, STAR[3]), text(shown, R.id.weeklyStatus));
        assertEquals(s(R.string.pond_label, 5), text(shown, R.id.pondLabel));
        // The daily subtitle shows month/day, the daily difficulty and the streak.
        assertEquals(s(R.string.daily_sub, today.getMonthValue() + "/" + today.getDayOfMonth(), s(daily.labelRes), 7), text(shown, R.id.dailySub));
    }

    /**
     * Journey stages 1 to 19 are stored with one star each, so stage 20 is the last open stage; it
     * is played, cleared, replayed and followed to stage 21.
     */
    @Test
    public void journeyMapStagesAndNextStage() {
        SharedPreferences.Editor e = prefs().edit();
        for (int stage = 1; stage <= 19; stage++) e.putInt("js_" + stage, 1);
        e.commit();
        MainActivity lobby = lobby();
        click(lobby, R.id.rowJourney);
        JourneyActivity map = next(lobby, JourneyActivity.class);
        // Here the map opens on the tab of stage 20, the lowest stage left without a star.
        assertEquals(1, map.selectedTab); // stages 11 to 20
        child(map, R.id.tabs, 2).performClick(); // 21 to 30: all locked while 20 has no star
        View stage21 = card(map, 0);
        assertEquals("21", label(stage21, 0));
        assertEquals(s(R.string.journey_locked), label(stage21, 2));
        // A locked card is disabled, and a click on it starts nothing.
        assertFalse(stage21.isEnabled() || stage21.performClick());
        assertNull(shadowOf(map).getNextStartedActivity());
        child(map, R.id.tabs, 1).performClick();
        // Card 9 of tab 1 is stage 20.
        View stage20 = card(map, 9);
        assertEquals("20", label(stage20, 0));
        assertTrue(stage20.performClick());
        GameActivity g = next(map, GameActivity.class);
        assertEquals(20, g.stageNumber);
        assertEquals(Difficulty.INTERMEDIATE, g.game.difficulty);
        assertEquals(1, g.game.variant);
        assertEquals(s(R.string.hud_lv, s(R.string.hud_label_stage, 20, s(R.string.diff_intermediate)), 1), text(g, R.id.hudDiff));
        // The first clear pays 80 coins beyond score coins and rewards, and the stage stores 3
        // stars.
        assertEquals(80, winBonus(g));
        assertEquals(3, prefs().getInt("js_20", 0));
        assertTrue(text(g, R.id.overlayBody).contains(s(R.string.result_first_clear)));
        overlay(g, R.string.won, R.string.next_stage, R.string.restart);

        click(g, R.id.overlayB); // a replay pays no first clear again
        assertEquals(0, winBonus(g));
        assertFalse(text(g, R.id.overlayBody).contains(s(R.string.result_first_clear)));

        click(g, R.id.overlayA);
        // Next stage closes this screen and starts a game for stage 21.
        assertTrue(g.isFinishing());
        GameActivity stage = next(g, GameActivity.class);
        assertEquals(21, stage.stageNumber);
        assertEquals(Difficulty.INTERMEDIATE, stage.game.difficulty);

        click(lobby, R.id.rowJourney);
        map = next(lobby, JourneyActivity.class);
        assertEquals(2, map.selectedTab);
        assertTrue(card(map, 0).isEnabled());
        // With stage 20 starred the map now opens on tab 2, where 21 is open and 22 still locked.
        assertFalse(card(map, 1).isEnabled());
    }
}
