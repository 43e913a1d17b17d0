/*
 * Finishes one of three screens when its view is clicked, with kind choosing which: 0 for
 * JourneyActivity, 1 for ShopActivity, any other value for StatsActivity. The stored activity must
 * be of the type its kind names, or the cast in onClick throws ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import com.callevex.jadetilegarden.JourneyActivity;
import com.callevex.jadetilegarden.ShopActivity;
import com.callevex.jadetilegarden.StatsActivity;

/** Closes the owning activity when clicked. */
public final class FinishClickListener implements View.OnClickListener {
    public final Activity activity;

    public final int kind;

    public FinishClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                {
                    JourneyActivity journeyActivity = (JourneyActivity) activity;
                    journeyActivity.finish();
                    return;
                }
            case 1:
                {
                    ShopActivity shopActivity = (ShopActivity) activity;
                    shopActivity.finish();
                    return;
                }
            default:
                {
                    StatsActivity statsActivity = (StatsActivity) activity;
                    statsActivity.finish();
                    return;
                }
        }
    }
}
