/*
 * Runs a dialog's positive-button action chosen by kind: 0 casts the host to MainActivity and
 * starts an update check, and any other value casts it to SettingsActivity and wipes saved
 * progress.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.callevex.jadetilegarden.MainActivity;
import com.callevex.jadetilegarden.SettingsActivity;

import kr.mxs.jadetilegarden.R;

/**
 * 다이얼로그 버튼 클릭 핸들러 - kind 값으로 동작을 고른다.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Activity activity;

    public DialogActionListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0: {    // 메인 "정보" 대화상자 → 업데이트 확인
                AppUpdater updater = ((MainActivity) activity).updater;
                // While the updater is busy, nothing is shown or queued, so repeated taps start
                // only one check.
                if (updater.busy) return;
                int requestId = updater.showDialog(
                        "옥패연화 업데이트", "새 버전을 확인하고 있습니다…");
                // The task gets the id that showDialog returned.
                updater.executor.execute(new UpdateCheckTask(updater, requestId, 1));
                break;
            }
            default:     // 진행도 초기화
                SettingsActivity host = (SettingsActivity) activity;
                // Clears every key of jade_progress, the same file ProgressStore reads, so coins,
                // records and upgrades all reset together.
                SharedPreferences.Editor e = host.getSharedPreferences("jade_progress", Context.MODE_PRIVATE).edit();
                e.clear();
                e.apply();
                Toast.makeText(host, R.string.reset_done, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
