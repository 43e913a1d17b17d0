/*
 * Shop upgrades, each with a price and an optional prerequisite. ShopActivity shows an upgrade as
 * locked until the name of its prerequisite is in the owned "upgrades" set.
 */
package app.ui;

import java.util.Set;

import kr.mxs.jadetilegarden.R;

/** 상점 강화 - 보유 목록은 진행도의 "upgrades" 집합(이름)에 저장된다. */
public enum Upgrade {
    HINT_1(R.string.upg_hint_1, 600, null),
    /**
     * A prerequisite has to be declared above the upgrade that depends on it, because it is passed
     * as a constructor argument.
     */
    HINT_MAX(R.string.upg_hint_max, 1500, HINT_1),
    SHUFFLE_1(R.string.upg_shuffle_1, 800, null),
    TIME_1(R.string.upg_time_1, 1000, null),
    TIME_MAX(R.string.upg_time_max, 2200, TIME_1),
    COMBO_1(R.string.upg_combo_1, 1200, null);

    public final int labelRes;
    public final int cost;
    public final Upgrade prerequisite;

    Upgrade(int labelRes, int cost, Upgrade prerequisite) {
        this.labelRes = labelRes;
        this.cost = cost;
        this.prerequisite = prerequisite;
    }

    /** chain 가운데 보유한 강화의 수. */
    public static int upgradeLevel(Set<String> owned, Upgrade... chain) {
        int level = 0;
        // Only membership is counted, not order. With only HINT_MAX owned, upgradeLevel(owned,
        // HINT_1, HINT_MAX) is 1.
        for (Upgrade u : chain) if (owned.contains(u.name())) level++;
        return level;
    }
}
