/*
 * Starts the app's launcher activity in Robolectric over progress stored beforehand in the
 * jade_progress preferences, and checks the lobby's level, XP, coins, daily, weekly and journey
 * lines, the mode buttons and the difficulty cards. The expected daily and weekly lines are
 * computed from the run date, so the test holds on any day.
 */
package kr.mxs.jadetilegarden;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;

import static kr.mxs.jadetilegarden.GameJobsTest.text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public class LobbyTest {
    @Test
    public void theLauncherShowsTheLobbyFromStoredProgress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalDate today = LocalDate.now();
        // commit() writes synchronously, so the values are stored before the activity is built and
        // reads them; daily_last is today's epoch day, so the daily challenge counts as done today
        // with 2 stars.
        context.getSharedPreferences("jade_progress", 0).edit().putInt("xp", 280).putInt("stars_total", 50)
                .putInt("coins", 1234).putInt("best_MASTER", 5000).putLong("daily_last", today.toEpochDay())
                .putInt("daily_stars", 2).putInt("streak", 4).putInt("js_1", 3).putInt("js_2", 1).commit();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The launcher activity is found through the package manager from the manifest, not named
        // in code; get(0) takes the first match and throws if the manifest declares none.
        String name = context.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        // setup() drives the activity through create, start and resume, with the launcher intent
        // as its starting intent.
        Activity lobby = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();

        // 280 stored XP must read as level 3 with 30 of 200 XP into that level.
        assertEquals("Lv.3 연못 정원사", text(lobby, R.id.level));
        assertEquals("30 / 200", text(lobby, R.id.xpText));
        // 1234 coins must be shown with a thousands separator.
        assertEquals("1,234", text(lobby, R.id.coins));
        // ISO day numbers run from Monday 1 to Sunday 7, so 6 or more means a weekend, when a
        // harder daily difficulty is expected.
        String day = today.getDayOfWeek().getValue() >= 6 ? "고급" : "중급";
        assertEquals(today.getMonthValue() + "/" + today.getDayOfMonth() + " · " + day + " · 연속 4일", text(lobby, R.id.dailySub));
        assertEquals("완료 ★★☆", text(lobby, R.id.dailyStatus));
        // Steps back to this week's Monday: on a Thursday, day value 4, it subtracts 3 days.
        LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
        assertEquals(monday.getMonthValue() + "/" + monday.getDayOfMonth() + " 주간 · 달인", text(lobby, R.id.weeklySub));
        assertEquals(lobby.getString(R.string.weekly_go), text(lobby, R.id.weeklyStatus));
        assertEquals("연못가 · 3/60장 · ★4", text(lobby, R.id.journeySub));
        LinearLayout modes = lobby.findViewById(R.id.modes), cards = lobby.findViewById(R.id.diffList);
        assertEquals(3, modes.getChildCount());
        assertEquals("명상", ((TextView) modes.getChildAt(1)).getText().toString());
        // The fourth card, index 3, is the master difficulty, whose stored best of 5000 must show
        // as 5,000.
        assertEquals(4, cards.getChildCount());
        LinearLayout master = (LinearLayout) cards.getChildAt(3);
        assertEquals("달인", ((TextView) master.getChildAt(0)).getText().toString());
        assertEquals("최고 5,000", ((TextView) master.getChildAt(1)).getText().toString());
    }
}
