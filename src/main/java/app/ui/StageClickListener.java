/*
 * Handles clicks on stage controls. Kind 0 stores the stage in the journey activity's selectedTab
 * and calls refreshViews to redraw; any other kind starts GameActivity with the stage passed as
 * the "stage" extra.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.callevex.jadetilegarden.GameActivity;
import com.callevex.jadetilegarden.JourneyActivity;

/** Selects a stage tab, or starts the game at the chosen stage. */
public final class StageClickListener implements View.OnClickListener {
    public final int stage;

    public final int kind;

    public final JourneyActivity activity;

    public StageClickListener(JourneyActivity activity, int stage, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.stage = stage;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // The tab must be set before refreshViews, which is expected to read it.
                activity.selectedTab = stage;
                activity.refreshViews();
                return;
            default:
                {
                    activity.startActivity(
                            new Intent(activity, GameActivity.class)
                                    .putExtra("stage", stage));
                    return;
                }
        }
    }
}
