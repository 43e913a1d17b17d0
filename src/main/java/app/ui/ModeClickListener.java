/*
 * Writes the tapped mode into the lobby's selectedMode and then rebuilds the mode tabs, so the row
 * reflects the new choice. The density is kept only to pass back to buildModeTabs.
 */
package app.ui;

import android.view.View;

import com.callevex.jadetilegarden.MainActivity;

/** 로비 모드 탭 - 고른 모드를 저장하고 탭을 다시 그린다. */
public final class ModeClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;
    public final float density;

    public ModeClickListener(MainActivity activity, int mode, float density) {
        this.activity = activity;
        this.mode = mode;
        this.density = density;
    }

    @Override
    public final void onClick(View v) {
        activity.selectedMode = mode;
        activity.buildModeTabs(density);
    }
}
