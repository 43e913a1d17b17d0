package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.HashSet;

/**
 * 진행도 저장소 - 기록, 코인, 장착 아이템 등을 SharedPreferences("jade_progress")에 저장한다.
 */
public final class ProgressStore {
    public final SharedPreferences prefs;
    public ProgressStore(Activity activity) {
        prefs = activity.getSharedPreferences("jade_progress", Activity.MODE_PRIVATE);
    }

    /** 누적 점수로 레벨을 구한다 - 레벨마다 pointsForLevel만큼을 넘겨야 다음 레벨이 된다. */
    public static int levelFromXp(int points) {
        int level = 1;
        // Subtracts each level's cost in turn; for example 100 points gives level 2, and 250
        // points (100+150) gives level 3.
        while (points >= xpForLevel(level)) {
            points -= xpForLevel(level);
            level++;
        }
        return level;
    }

    /** 해당 레벨을 넘기는 데 필요한 점수. */
    public static int xpForLevel(int level) {
        // Level 1 needs 100, and each later level needs 50 more.
        return (level - 1) * 50 + 100;
    }

    /** 오늘까지의 연속 출석 일수 - 마지막 기록이 어제보다 이전이면 0. */
    public int getStreak(LocalDate today) {
        int s = prefs.getInt("streak", 0);
        LocalDate last = getDailyDate();
        // A streak still counts when the last record is yesterday, so it is not lost before
        // today's play.
        if (last == null || last.isBefore(today.minusDays(1))) return 0;
        return s;
    }

    /** 해당 난이도의 최고 점수. */
    public int getBestScore(Difficulty d) { return prefs.getInt("best_" + d.name(), 0); }
    /** 해당 난이도의 시간 기록. */
    public long getBestTime(Difficulty d) { return prefs.getLong("time_" + d.name(), 0); }
    /** 해당 난이도의 승리 횟수. */
    public int getWins(Difficulty d) { return prefs.getInt("wins_" + d.name(), 0); }
    /** 해당 타일 종류의 도감 기록 - 맞춘 횟수. */
    public int getDexCount(int type) { return prefs.getInt("fm_" + Constants.TILE_FACES[type], 0); }
    /** 누적 별 수. */
    public int getStarsTotal() { return prefs.getInt("stars_total", 0); }
    /** 보유 코인. */
    public int getCoins() { return prefs.getInt("coins", 0); }
    /** 주간 별 수 - 저장된 주가 이번 주가 아니면 0. */
    public int getWeeklyStars(LocalDate today) {
        // Long.MIN_VALUE as the default never matches a real epoch day, so a missing week reads as
        // 0 stars.
        return prefs.getLong("weekly_week", Long.MIN_VALUE)
                == TileUtils.startOfWeek(today).toEpochDay() ? prefs.getInt("weekly_stars", 0) : 0;
    }
    /** 여정 - 해당 스테이지의 별 수. */
    public int getJourneyStars(int stage) { return prefs.getInt("js_" + stage, 0); }
    /** 여정 - 1~60 스테이지 별 수의 합. */
    public int getTotalJourneyStars() {
        int sum = 0;
        for (int s = 1; s <= 60; s++) sum += getJourneyStars(s);
        return sum;
    }
    /** 해당 난이도의 연꽃 수. */
    public int getLotusCount(Difficulty d) { return prefs.getInt("lotus_" + d.name(), 0); }
    /** 모든 난이도의 연꽃 수 합계. */
    public int getTotalLotus() { int sum = 0; for (Difficulty d : Difficulty.values()) sum += getLotusCount(d); return sum; }

    /** 분류별 장착 아이템 - 저장된 것이 없으면 그 분류의 첫 아이템. */
    public ShopCatalogItem getEquipped(int category) { return TileUtils.findItem(prefs.getString("eq_" + category, TileUtils.shopItems[category][0].id)); }
    /** 보유한 아이템이면 그 분류의 장착 아이템으로 저장한다. */
    public void saveEquipped(ShopCatalogItem item) {
        // Quietly ignores unowned items instead of equipping them.
        if (isOwned(item)) prefs.edit().putString("eq_" + item.category, item.id).apply();
    }
    /** 무료 아이템이거나 이미 구매한 아이템인지. */
    public boolean isOwned(ShopCatalogItem item) { return item.price == 0 || prefs.getStringSet("owned", new HashSet<>()).contains(item.id); }
    /** 마지막 일일 도전 날짜, 기록이 없으면 null. */
    public LocalDate getDailyDate() {
        // Long.MIN_VALUE marks "never played"; any other value is an epoch day.
        long d = prefs.getLong("daily_last", Long.MIN_VALUE);
        return d == Long.MIN_VALUE ? null : LocalDate.ofEpochDay(d);
    }
}
