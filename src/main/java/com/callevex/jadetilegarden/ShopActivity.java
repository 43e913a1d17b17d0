/*
 * The shop screen. It rebuilds its whole list from stored progress on every resume and after every
 * tap. Tabs 0 to 3 list the catalogue items of that category with their buy or equip state, and
 * tab 4 lists upgrades as owned, locked or buyable. The static helpers build into R.id.tabs and
 * R.id.list of whichever activity is passed in, which is how StatsActivity reuses them.
 */
package com.callevex.jadetilegarden;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.FinishClickListener;
import app.ui.GridDrawable;
import app.ui.ItemClickListener;
import app.ui.ProgressStore;
import app.ui.ShopCatalogItem;
import app.ui.ShopPreviewView;
import app.ui.ShopStatsClickListener;
import app.ui.TileUtils;
import app.ui.Upgrade;

import java.util.HashSet;
import java.util.Set;

import kr.mxs.jadetilegarden.R;

/** 상점 — 치장 4분류(구매·장착) + 강화. */
public final class ShopActivity extends Activity {

    /**
     * Index 4 is the upgrade tab. Indices 0 to 3 also serve as catalogue categories and as indices
     * into TileUtils.shopItems.
     */
    public static final int[] TABS = {R.string.shop_tab_avatar, R.string.shop_tab_theme, R.string.shop_tab_effect,
            R.string.shop_tab_decor, R.string.shop_tab_upgrade};

    public ProgressStore progress;
    /**
     * Starts at 0 and is never changed in this class; rebuildUi reads it each time.
     */
    public int selectedTab;

    /**
     * Converts dp to whole pixels, so dp(a, 12) on a screen with density 3.0 is 36.
     */
    public static int dp(Activity a, float v) { return Math.round(v * a.getResources().getDisplayMetrics().density); }

    public static TextView text(Activity a, String s, float sp, int colorRes) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextColor(a.getColor(colorRes));
        return t;
    }

    // Shared with StatsActivity: the tab row of R.id.tabs, mode as in ShopStatsClickListener.
    public static void tabs(Activity a, int[] names, int sel, int mode) {
        // Clears the row first, so repeated calls replace the tabs instead of appending to them.
        LinearLayout row = a.findViewById(R.id.tabs); row.removeAllViews();
        for (int i = 0; i < names.length; i++) {
            TextView tab = text(a, a.getString(names[i]), 15f, i == sel ? R.color.gold : R.color.ivory_dim);
            tab.setPadding(dp(a, 14), 0, dp(a, 14), 0);
            if (i == sel) tab.setBackgroundResource(R.drawable.tab_selected);
            // Each tab listener receives its own index and the mode, which is 0 from this screen
            // and 1 from StatsActivity.
            tab.setOnClickListener(new ShopStatsClickListener(a, i, mode));
            row.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    // A card in R.id.list: optional icon, name over an optional sub line, state on the right.
    public static LinearLayout card(Activity a, View icon, String name, String sub, String state, int stateColor) {
        LinearLayout card = new LinearLayout(a);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.btn_tool);
        int p = dp(a, 12);
        card.setPadding(p, p / 2, p, p / 2);
        if (icon != null) card.addView(icon);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        // Without an icon, the text column drops its left padding so the name starts at the card's
        // edge.
        col.setPadding(icon != null ? p : 0, 0, p, 0);
        col.addView(text(a, name, 16f, R.color.ivory));
        if (sub != null) col.addView(text(a, sub, 12f, R.color.ivory_dim));
        // Zero width with weight 1 lets the text column take all the space left by the icon and
        // the state text.
        card.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(text(a, state, 14f, stateColor));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, p / 3, 0, p / 3);
        ((LinearLayout) a.findViewById(R.id.list)).addView(card, lp);
        // The card is added to R.id.list and also returned, so callers can attach a click handler
        // or restyle its last child.
        return card;
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        progress = new ProgressStore(this);
        TileUtils.applyInsetsPadding(findViewById(R.id.root), 0);
        findViewById(R.id.back).setOnClickListener(new FinishClickListener(this, 1));
    }

    @Override public final void onResume() {
        super.onResume();
        TileUtils.hideSystemBars(this);
        // Rebuilding on resume picks up coins, ownership or equipment changed on other screens.
        rebuildUi();
    }

    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) TileUtils.hideSystemBars(this);
    }

    public final void rebuildUi() {
        // The background follows the equipped item of category 1, the theme.
        findViewById(R.id.root).setBackground(new GridDrawable(progress.getEquipped(1),
                getResources().getDisplayMetrics().density));
        int coins = progress.getCoins();
        ((TextView) findViewById(R.id.coins)).setText(getString(R.string.shop_coins, coins));
        tabs(this, TABS, selectedTab, 0);
        ((LinearLayout) findViewById(R.id.list)).removeAllViews();
        if (selectedTab == 4) {
            // If no "upgrades" set is stored, nothing counts as owned.
            Set<String> have = progress.prefs.getStringSet("upgrades", new HashSet<>());
            for (Upgrade u : Upgrade.values()) {
                boolean owned = have.contains(u.name());
                // An upgrade is locked when it is not owned and its prerequisite is not owned. For
                // example, with only HINT_1 owned, HINT_MAX shows buy while TIME_MAX shows that it
                // needs TIME_1.
                boolean locked = !owned && u.prerequisite != null && !have.contains(u.prerequisite.name());
                // The state is coloured gold when owned, gold_line when locked or unaffordable,
                // and ivory otherwise.
                card(this, null, getString(u.labelRes), getString(R.string.shop_price, u.cost),
                        owned ? getString(R.string.shop_owned)
                                : locked ? getString(R.string.shop_needs, getString(u.prerequisite.labelRes))
                                : getString(R.string.shop_buy),
                        owned ? R.color.gold : locked || coins < u.cost ? R.color.gold_line : R.color.ivory)
                        .setOnClickListener(new ItemClickListener(this, u, 1));
            }
            // The upgrade tab ends here; the catalogue code below only handles tabs 0 to 3.
            return;
        }
        String equipped = progress.getEquipped(selectedTab).id;
        for (ShopCatalogItem item : TileUtils.shopItems[selectedTab]) {
            View icon;
            int w = 48, h = 48;
            // Effects get a larger 120 by 72 dp live preview, themes get a flat swatch of their
            // start colour, and every other category gets its image.
            if (item.category == 2) { icon = new ShopPreviewView(this, item.id); w = 120; h = 72; }
            else if (item.category == 1) { icon = new View(this); icon.setBackgroundColor(item.gradientStart); }
            else { ImageView iv = new ImageView(this); iv.setImageResource(item.imageRes); icon = iv; }
            icon.setLayoutParams(new LinearLayout.LayoutParams(dp(this, w), dp(this, h)));
            boolean owned = progress.isOwned(item), on = item.id.equals(equipped);
            // The price is shown in gold_dim when the coins cover it and in gold_line when they do
            // not.
            LinearLayout c = card(this, icon, getString(item.labelRes), null,
                    on ? getString(R.string.shop_equipped) : owned ? getString(R.string.shop_equip)
                            : getString(R.string.shop_price, item.price),
                    on ? R.color.gold : owned ? R.color.ivory : coins >= item.price ? R.color.gold_dim : R.color.gold_line);
            c.setOnClickListener(v -> tap(item));
            // The state text is the card's last child because card adds it last, so restyling that
            // child makes the label look like a button.
            if (owned && !on) { // "장착" 버튼 모양
                View b = c.getChildAt(c.getChildCount() - 1);
                b.setBackgroundResource(R.drawable.btn_tool);
                b.setPadding(dp(this, 14), dp(this, 6), dp(this, 14), dp(this, 6));
            }
        }
    }

    // 미보유 → 구매(코인 부족 시 안내), 보유 → 장착.
    public final void tap(ShopCatalogItem item) {
        // Tapping an owned item equips it, and this includes the item that is already equipped.
        if (progress.isOwned(item)) progress.saveEquipped(item);
        else if (progress.getCoins() >= item.price) {
            // The stored set is copied before adding, because the set returned by
            // SharedPreferences.getStringSet must not be changed in place.
            Set<String> owned = new HashSet<>(progress.prefs.getStringSet("owned", new HashSet<>()));
            owned.add(item.id);
            // Coins and ownership go in one edit, so they are applied together. Buying an item
            // does not equip it.
            progress.prefs.edit().putInt("coins", progress.getCoins() - item.price).putStringSet("owned", owned).apply();
        } else Toast.makeText(this, R.string.not_enough, Toast.LENGTH_SHORT).show();
        // Rebuilds after every outcome so the coin count and the card states are refreshed.
        rebuildUi();
    }
}
