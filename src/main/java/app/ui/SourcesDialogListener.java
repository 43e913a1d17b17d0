package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.callevex.jadetilegarden.MainActivity;

/** AppUpdater 다이얼로그의 버튼 리스너.
 *    0 → 출처 설정 열기
 *    그 밖 → 취소(세대 무효화 후 연결·다이얼로그 정리)
 */
public final class SourcesDialogListener implements DialogInterface.OnClickListener {
    static final int SETTINGS = 0;

    public final int mode;
    public final AppUpdater owner;

    public SourcesDialogListener(AppUpdater owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case SETTINGS:
            MainActivity activity = owner.activity;

            // 설치 대기 플래그를 저장한다.
            owner.prefs().edit().putBoolean("install_pending", true).commit();

            // 이 앱의 출처 허용 화면으로 바로 연다.
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                // Some devices have no handler for this settings action.
                Toast.makeText(activity, "설정 화면을 열 수 없습니다. Android 설정에서"
                        + " 직접 허용해 주세요.", Toast.LENGTH_LONG).show();
            }
            break;

        default:
            // Bumping requestCode makes callbacks tagged with the old generation stale before the
            // connection is closed.
            owner.requestCode++;   // 진행 중인 세대를 무효화
            owner.disconnect();
            owner.dismissDialog();
            break;
        }
    }
}
