/*
 * Handles settings-screen buttons by kind: 0 closes SettingsActivity, and any other value asks for
 * confirmation before resetting progress.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import com.callevex.jadetilegarden.SettingsActivity;

import kr.mxs.jadetilegarden.R;

/**
 * 설정 화면 버튼 클릭 핸들러 - kind 값으로 뒤로 가기와 초기화 확인을 고른다.
 */
public final class SettingsClickListener implements View.OnClickListener {

    public final int kind;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:      // 뒤로
                activity.finish();
                break;
            default: // 초기화 확인 대화상자
                // Nothing is cleared here; only the positive button, through DialogActionListener
                // kind 1, reaches the branch that wipes jade_progress, and cancel simply
                // dismisses.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.reset_title)
                        .setMessage(R.string.reset_body)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.reset_confirm,
                                new DialogActionListener(activity, 1))
                        .show();
                break;
        }
    }
}
