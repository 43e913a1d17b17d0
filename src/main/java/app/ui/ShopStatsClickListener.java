/*
 * Sets the host screen's selected tab to index and rebuilds its UI. The mode decides which host
 * type is expected: 0 means a ShopActivity and any other value a StatsActivity.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import com.callevex.jadetilegarden.ShopActivity;
import com.callevex.jadetilegarden.StatsActivity;

/**
 * Shop/Stats tab button listener that swaps the activity's selected tab and rebuilds its UI.
 */
public final class ShopStatsClickListener implements View.OnClickListener {
    public final int mode;
    public final Activity hostActivity;
    public final int index;

    public ShopStatsClickListener(Activity hostActivity, int index, int mode) {
        this.mode = mode;
        this.hostActivity = hostActivity;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        // The cast must agree with mode. For example, a nonzero mode paired with a ShopActivity
        // host throws ClassCastException on click.
        if (mode != 0) {
            StatsActivity sa = (StatsActivity) hostActivity;
            sa.selectedTab = index;
            sa.rebuildUi();
        } else {
            ShopActivity sa = (ShopActivity) hostActivity;
            sa.selectedTab = index;
            sa.rebuildUi();
        }
    }
}
