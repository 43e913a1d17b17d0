/*
 * Handles taps on cards that carry an enum item, split by kind: kind 0 treats the item as a
 * Difficulty and launches GameActivity from MainActivity, and any other kind treats it as an
 * Upgrade and tries to buy it in ShopActivity. Both paths cast activity and item, so these must
 * match the kind.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.callevex.jadetilegarden.GameActivity;
import com.callevex.jadetilegarden.MainActivity;
import com.callevex.jadetilegarden.ShopActivity;

import java.util.HashSet;
import java.util.Set;

import kr.mxs.jadetilegarden.R;

/**
 * 아이템 선택 핸들러 - 난이도 카드(MainActivity)와 상점 업그레이드 카드(ShopActivity)의
 * 클릭을 kind 값으로 나눠 처리한다.
 */
public final class ItemClickListener implements View.OnClickListener {

    public final int kind;
    public final Activity activity;
    public final Enum item;

    public ItemClickListener(Activity activity, Enum item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {  // MainActivity - 난이도 카드 시작
                MainActivity host = (MainActivity) activity;
                Difficulty d = (Difficulty) item;
                Intent intent = new Intent(host, GameActivity.class).putExtra("difficulty", d.name());
                // selectedMode values 1, 2 and 3 map to NORMAL, ZEN and SPECIAL; any other value
                // throws before the activity starts.
                int m = host.selectedMode;
                String modeName;
                if (m == 1) modeName = "NORMAL";
                else if (m == 2) modeName = "ZEN";
                else if (m == 3) modeName = "SPECIAL";
                else throw new NullPointerException();
                host.startActivity(intent.putExtra("mode", modeName));
                break;
            }
            default: { // ShopActivity - 업그레이드 구매
                ShopActivity sa = (ShopActivity) activity;
                Upgrade si = (Upgrade) item;
                // The set is copied because the set that getStringSet returns must not be
                // modified.
                Set<String> owned = new HashSet<>(sa.progress.prefs.getStringSet("upgrades", new HashSet<>()));
                // An upgrade can be bought only if it is not yet owned and either has no
                // prerequisite or has its prerequisite owned.
                boolean ok = !owned.contains(si.name())
                        && (si.prerequisite == null || owned.contains(si.prerequisite.name()));
                // With 120 coins and a cost of 100, 20 coins are saved alongside the enlarged set
                // in a single apply.
                if (ok && sa.progress.getCoins() >= si.cost) {
                    int c = sa.progress.getCoins() - si.cost;
                    owned.add(si.name());
                    SharedPreferences.Editor e = sa.progress.prefs.edit();
                    e.putInt("coins", c);
                    e.putStringSet("upgrades", owned);
                    e.apply();
                } else {
                    // This toast also covers owned or locked upgrades, not just too few coins.
                    Toast.makeText(sa, R.string.not_enough, Toast.LENGTH_SHORT).show();
                }
                sa.rebuildUi();
                break;
            }
        }
    }
}
