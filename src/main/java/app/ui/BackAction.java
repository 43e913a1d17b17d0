/*
 * Handles the journey result button in one of two ways. It either rebuilds the current board from
 * the running game's seed, or it opens a new GameActivity at stageNumber + 1.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.callevex.jadetilegarden.GameActivity;

/** 여정 결과 버튼 - 다음 장이 있으면 다음 장을, 없으면 같은 장을 다시 시작한다. */
public final class BackAction implements View.OnClickListener {
    public final GameActivity activity;
    public final boolean hasNext;

    public BackAction(GameActivity activity, boolean hasNext) {
        this.activity = activity;
        this.hasNext = hasNext;
    }

    @Override
    public final void onClick(View v) {
        if (!hasNext) {
            activity.startBoard(activity.game.seed);
            return;
        }
        activity.startActivity(new Intent(activity, GameActivity.class).putExtra("stage", activity.stageNumber + 1));
        // Finishing the current screen keeps the previous stage off the back stack.
        activity.finish();
    }
}
