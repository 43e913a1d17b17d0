/*
 * Drives the shop, the records screen, settings and the lobby's info and exit buttons the way a
 * player would, by clicking views from a real lobby activity. Each test seeds the jade_progress or
 * jade_settings preferences, builds the lobby, opens a screen by clicking and catching the intent
 * the lobby started, and checks both what the screen shows and what it wrote back to preferences.
 * Leaving a screen taps its back button and then pauses and resumes the lobby, so later checks see
 * the lobby after a return. Games are started from the first difficulty card and played through
 * GameJobsTest's match helper.
 */
package kr.mxs.jadetilegarden;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.*;
import com.callevex.jadetilegarden.*;

import java.time.Duration;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
/** The shop, records and settings jobs, each run from the lobby by clicking its views. */
public class ShopStatsSettingsTest {
    ActivityController<MainActivity> ctl;
    MainActivity main;
    /**
     * Both preference handles come from the application Robolectric sets up for the test, so they
     * read and write the same files the activities use.
     */
    final SharedPreferences prog = prefs("jade_progress"), set = prefs("jade_settings");

    static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0); }
    /**
     * Runs every task queued on the main looper, such as posted UI updates and dialog listeners.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Clears the shared sound player so each test's game creates its own, whose sound pool then
     * records only that test's playbacks.
     */
    @Before public void reset() { SoundPlayer.instance = null; }

    void lobby() { ctl = Robolectric.buildActivity(MainActivity.class).setup(); main = ctl.get(); }
    /**
     * Pauses and resumes the lobby, as happens on return from another screen, then drains the main
     * thread's queue.
     */
    void resume() { ctl.pause().resume(); idle(); }

    @SuppressWarnings("unchecked")
    <T extends Activity> T open(View v) throws Exception {
        v.performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        return (T) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }
    <T extends Activity> T open(int id) throws Exception { return open(main.findViewById(id)); }
    /**
     * The first difficulty card starts a game at the easiest level.
     */
    GameActivity game() throws Exception { return open(kid(main, R.id.diffList, 0)); }

    /**
     * Asserts the back button finished the screen before resuming the lobby beneath it.
     */
    void leave(Activity a) { a.findViewById(R.id.back).performClick(); assertTrue(a.isFinishing()); resume(); }
    static View kid(Activity a, int id, int i) { return ((ViewGroup) a.findViewById(id)).getChildAt(i); }
    static void click(Activity a, int id, int i) { kid(a, id, i).performClick(); }
    /**
     * Flattens a view tree depth first: a text view gives its text, a group joins its children's
     * results with "|", and any other view gives an empty string. A card holding the texts 달인 and
     * 최고 5,000 yields "달인|최고 5,000".
     */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringJoiner s = new StringJoiner("|");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.add(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }
    static String text(Activity a, int id) { return text(a.findViewById(id)); }
    /**
     * The screen's background must be a GridDrawable, else the cast throws; its start color
     * identifies the equipped background.
     */
    static int bg(Activity a) { return ((GridDrawable) a.findViewById(R.id.root).getBackground()).startColor; }
    /**
     * The resource id the image view's drawable was created from, which identifies the avatar
     * picture.
     */
    static int res(Activity a, int id) { return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId(); }

    /**
     * Matches the board's best pair through the game screen and returns its two tiles, so callers
     * can count their types.
     */
    static GameStats[] pair(GameActivity g) { GameStats[] p = g.game.board.findBestPair(); GameJobsTest.match(g, p); return p; }

    @Test public void buyingAndEquippingCosmeticsShowsThemEverywhere() throws Exception {
        prog.edit().putInt("coins", 10000).commit();
        lobby();
        LotusPondView pond = main.findViewById(R.id.pond);
        assertNull(pond.koiBitmap);
        ShopActivity shop = open(R.id.shop);
        // For each of the four cosmetic tabs, the first click on item 1 buys it and the second
        // equips it.
        for (int c = 0; c < 4; c++) {
            click(shop, R.id.tabs, c);
            click(shop, R.id.list, 1);
            click(shop, R.id.list, 1);
            assertTrue(text(shop, R.id.list).contains(shop.getString(R.string.shop_equipped)));
            ShopCatalogItem it = TileUtils.shopItems[c][1];
            assertTrue(prog.getStringSet("owned", null).contains(it.id));
            assertEquals(it.id, prog.getString("eq_" + c, null));
        }
        // The four purchases cost 800, 1000, 1500 and 2500, leaving 10000 − 5800 = 4200 coins.
        assertEquals(10000 - 800 - 1000 - 1500 - 2500, prog.getInt("coins", 0));
        assertEquals(shop.getString(R.string.shop_coins, 4200), text(shop, R.id.coins));
        int ebony = TileUtils.findItem("tb_ebony").gradientStart;
        assertEquals(ebony, bg(shop));
        leave(shop);
        assertEquals(R.drawable.avatar_plum, res(main, R.id.avatar));
        assertEquals(ebony, bg(main));
        assertNotNull(pond.koiBitmap);
        assertNull(pond.lanternBitmap);
        // The records, settings and journey screens each use the equipped background too.
        for (int id : new int[] {R.id.records, R.id.settings, R.id.rowJourney}) assertEquals(ebony, bg(open(id)));
        GameActivity g = game();
        assertEquals(ebony, bg(g));
        assertEquals(R.drawable.avatar_plum, res(g, R.id.hudAvatar));
        assertEquals("fx_ripple", g.boardView.effectId);
    }

    /**
     * With 700 coins, item 1 of the first tab (800) and item 2 of the upgrades tab (800, as the
     * next test's costs show) are both refused, so exactly two toasts appear.
     */
    @Test public void tooFewCoinsRefusesAPurchaseAndChangesNothing() throws Exception {
        prog.edit().putInt("coins", 700).commit();
        Map<String, ?> before = new HashMap<>(prog.getAll());
        lobby();
        ShopActivity shop = open(R.id.shop);
        click(shop, R.id.list, 1);
        click(shop, R.id.tabs, 4);
        click(shop, R.id.list, 2);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(shop.getString(R.string.not_enough), ShadowToast.getTextOfLatestToast());
        // Compares every stored preference with the snapshot, so a refused purchase may write
        // nothing, not even a partial change.
        assertEquals(before, prog.getAll());
        assertEquals(shop.getString(R.string.shop_coins, 700), text(shop, R.id.coins));
        leave(shop);
        assertEquals(R.drawable.avatar_lotus, res(main, R.id.avatar));
    }

    @Test public void upgradesNeedTheirPrerequisiteAndStrengthenTheNextGame() throws Exception {
        prog.edit().putInt("coins", 8000).commit();
        lobby();
        // The game started before any upgrade gives the base limits later games are compared with.
        BoardGenerator base = game().game;
        resume();
        ShopActivity shop = open(R.id.shop);
        click(shop, R.id.tabs, 4);
        // Upgrade 1 needs the first hint upgrade, so it is refused with the not-enough toast even
        // with 8000 coins, and its row names the missing prerequisite.
        click(shop, R.id.list, 1);
        assertEquals(shop.getString(R.string.not_enough), ShadowToast.getTextOfLatestToast());
        assertNull(prog.getStringSet("upgrades", null));
        assertEquals(8000, prog.getInt("coins", 0));
        assertTrue(text(kid(shop, R.id.list, 1)).contains(shop.getString(R.string.shop_needs, shop.getString(R.string.upg_hint_1))));
        for (int i : new int[] {0, 2, 3, 5}) click(shop, R.id.list, i);
        // Items 0, 2, 3 and 5 cost 600, 800, 1000 and 1200, leaving 8000 − 3600 = 4400 coins.
        assertEquals(8000 - 600 - 800 - 1000 - 1200, prog.getInt("coins", 0));
        assertTrue(text(kid(shop, R.id.list, 0)).endsWith(shop.getString(R.string.shop_owned)));
        leave(shop);
        BoardGenerator one = game().game;
        assertEquals(base.hintLimit + 1, one.hintLimit);
        assertEquals(base.shuffleLimit + 1, one.shuffleLimit);
        // Integer arithmetic: a base time of 300 becomes 300 × 11 / 10 = 330, and the time limit
        // starts at the same raised value.
        assertEquals(base.initialTime * 11 / 10, one.initialTime);
        assertEquals(base.initialTime * 11 / 10, one.timeLimit);
        assertEquals(base.comboWindow + 1000, one.comboWindow);
        resume();
        shop = open(R.id.shop);
        click(shop, R.id.tabs, 4);
        click(shop, R.id.list, 1);
        // With the first hint upgrade now owned, item 1 can be bought; items 1 and 4 together cost
        // 4400 − 700 = 3700.
        click(shop, R.id.list, 4);
        assertEquals(new HashSet<>(Arrays.asList("HINT_1", "HINT_MAX", "SHUFFLE_1", "TIME_1", "TIME_MAX", "COMBO_1")), prog.getStringSet("upgrades", null));
        assertEquals(700, prog.getInt("coins", 0));
        leave(shop);
        BoardGenerator two = game().game;
        // Second-tier hint and time upgrades add one more hint and raise time to 12/10 of base,
        // while shuffle and combo gains stay at their first tier.
        assertEquals(base.hintLimit + 2, two.hintLimit);
        assertEquals(base.shuffleLimit + 1, two.shuffleLimit);
        assertEquals(base.initialTime * 12 / 10, two.initialTime);
        assertEquals(base.comboWindow + 1000, two.comboWindow);
    }

    @Test public void theStatsScreenShowsAWonGame() throws Exception {
        lobby();
        GameActivity g = game();
        int[] dex = new int[Constants.tileTypeCount];
        int pairs = 0;
        // Plays the best pair while the game is running (state 1); the cap of 100 pairs stops the
        // loop if the board never finishes.
        while (g.game.playState == 1 && pairs < 100) {
            GameStats[] p = pair(g);
            pairs++;
            // A pair counts once for its type, or once for each of its two types when they differ.
            dex[p[0].type]++;
            if (p[1].type != p[0].type) dex[p[1].type]++;
            // longer than the beginner's 8 s combo window: the combo restarts and the clock reads 0:09
            if (pairs == 1) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        }
        // State 3 is the won state the stats below depend on.
        assertEquals(3, g.game.playState);
        // Two more seconds let the result overlay appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, g.overlay.getVisibility());
        int score = g.game.score;
        resume();
        StatsActivity st = open(R.id.records);
        String list = text(st, R.id.list);
        // The first row must show 1 game, 1 win, the final score and the 0:09 clock; the assertion
        // messages print the whole list on failure.
        assertTrue(list, text(kid(st, R.id.list, 0)).contains(st.getString(R.string.stats_diff_line, 1, 1, score, "0:09")));
        assertTrue(list, list.contains(st.getString(R.string.stats_matches) + "|" + pairs));
        // The pause after the first pair breaks the combo, so the longest combo covers the
        // remaining pairs: with 30 pairs it is 29.
        assertTrue(list, list.contains(st.getString(R.string.stats_max_combo) + "|" + (pairs - 1)));
        click(st, R.id.tabs, 1);
        List<Achievement> held = new ArrayList<>();
        // Each achievement's row sits at its ordinal and counts as held when its text ends with
        // the held label.
        for (Achievement a : Achievement.values())
            if (text(kid(st, R.id.list, a.ordinal())).endsWith("|" + st.getString(R.string.stats_held))) held.add(a);
        assertEquals(text(st, R.id.list), Arrays.asList(Achievement.FIRST_WIN, Achievement.WIN_BEGINNER, Achievement.NO_HELP,
                Achievement.COMBO_5, Achievement.COMBO_10, Achievement.SWIFT), held);
        click(st, R.id.tabs, 2);
        // The third tab lists one row per tile type, each of which must show the count gathered
        // while playing.
        for (int i = 0; i < dex.length; i++)
            assertTrue(text(kid(st, R.id.list, i)).endsWith("|" + st.getString(R.string.stats_dex_count, dex[i])));
    }

    /**
     * Joins the stored sound, haptic and keep-on flags and the volume into one string, with
     * defaults true, true, true and 80 for unset keys.
     */
    static String stored(SharedPreferences p) { return p.getBoolean("sound", true) + " " + p.getBoolean("haptic", true) + " " + p.getBoolean("keep_on", true) + " " + p.getInt("volume", 80); }
    /**
     * Tests the keep-screen-on bit of the window's flags.
     */
    static boolean keepsOn(Activity a) { return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0; }

    @Test public void settingsShowStoreAndTakeEffectInTheGame() throws Exception {
        set.edit().putBoolean("sound", false).putInt("volume", 30).commit();
        lobby();
        SettingsActivity s = open(R.id.settings);
        int[] ids = {R.id.optSound, R.id.optHaptic, R.id.optKeepOn};
        String shown = "";
        for (int id : ids) shown += ((CompoundButton) s.findViewById(id)).isChecked() + " ";
        SeekBar bar = s.findViewById(R.id.optVolume);
        // Only sound and volume were stored, so the other two switches show their default of on.
        assertEquals("false true true 30", shown + bar.getProgress());
        assertEquals("30", text(s, R.id.optVolumeValue));
        assertEquals("버전 1.5.0", text(s, R.id.version));
        leave(s);
        GameActivity g = game();
        pair(g);
        assertEquals(1, g.game.matches);
        ShadowSoundPool pool = shadowOf(SoundPlayer.instance.pool);
        // Sound is off, so the match must play none of the player's sounds even though the pool
        // exists.
        for (int r : SoundPlayer.SOUNDS) assertFalse(pool.wasResourcePlayed(r));
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(g.boardView).lastHapticFeedbackPerformed());
        assertTrue(keepsOn(g));
        resume();
        s = open(R.id.settings);
        // Clicking each switch flips it: sound turns on, haptics and keep-on turn off.
        for (int id : ids) s.findViewById(id).performClick();
        bar = s.findViewById(R.id.optVolume);
        // a tap at 40 % of the slider's track
        float x = bar.getPaddingLeft() + 0.4f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A down then an up event at the same point sets the slider as a tap does; obtain takes
        // down time, event time, action, x, y and meta state.
        for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, bar.getHeight() / 2f, 0));
        assertEquals("true false false 40", stored(set));
        assertEquals("40", text(s, R.id.optVolumeValue));
        leave(s);
        g = game();
        pair(g);
        for (int r : new int[] {R.raw.sfx_1, R.raw.sfx_4}) {
            ShadowSoundPool.Playback p = pool.getResourcePlaybacks(r).get(0);
            // The stored volume of 40 is applied as 40 / 100 = 0.4 on both channels of each sound
            // played.
            assertEquals(0.4f, p.leftVolume, 1e-6);
            assertEquals(0.4f, p.rightVolume, 1e-6);
        }
        // -1 is the shadow's value when no haptic feedback was performed.
        assertEquals(-1, shadowOf(g.boardView).lastHapticFeedbackPerformed());
        assertFalse(keepsOn(g));
    }

    @Test public void resetAsksFirstThenClearsAllProgress() throws Exception {
        prog.edit().putInt("coins", 5000).putInt("xp", 900).putInt("best_BEGINNER", 777).putInt("lotus_BEGINNER", 3)
                .putStringSet("owned", Set.of("av_plum")).putString("eq_0", "av_plum").commit();
        Map<String, ?> before = new HashMap<>(prog.getAll());
        lobby();
        assertEquals("5,000", text(main, R.id.coins));
        SettingsActivity s = open(R.id.settings);
        // The negative button is tapped first, and the next round checks that nothing changed;
        // only the positive button then clears the progress.
        for (int b : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            assertEquals(before, prog.getAll());
            assertEquals(0, ShadowToast.shownToastCount());
            s.findViewById(R.id.optReset).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(s.getString(R.string.reset_body), shadowOf(d).getMessage().toString());
            d.getButton(b).performClick();
            idle();
            assertFalse(d.isShowing());
        }
        // Reset empties the progress file completely, including purchases, equipment, bests and
        // XP.
        assertTrue(prog.getAll().isEmpty());
        assertEquals(s.getString(R.string.reset_done), ShadowToast.getTextOfLatestToast());
        leave(s);
        assertEquals("0", text(main, R.id.coins));
        assertEquals(main.getString(R.string.pond_empty), text(main, R.id.pondLabel));
        assertEquals(R.drawable.avatar_lotus, res(main, R.id.avatar));
        assertTrue(text(main, R.id.level).startsWith("Lv.1 "));
        // The first difficulty card must read 초급 with no best score, as for a new player.
        assertTrue(text(main, R.id.diffList).startsWith("초급|" + main.getString(R.string.best_none)));
    }

    @Test public void lobbyInfoShowsTheVersionAndExitCloses() throws Exception {
        lobby();
        main.findViewById(R.id.info).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(main.getString(R.string.app_name), shadowOf(d).getTitle().toString());
        // The message opens with the app's name and version on its first line.
        assertTrue(shadowOf(d).getMessage().toString().startsWith("옥패연화 1.5.0\n"));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Closing the dialog with its negative button must neither leave it shown nor finish the
        // lobby.
        assertFalse(d.isShowing() || main.isFinishing());
        main.findViewById(R.id.exit).performClick();
        assertTrue(main.isFinishing());
    }
}
