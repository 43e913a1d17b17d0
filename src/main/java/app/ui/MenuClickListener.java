/*
 * Maps main-menu taps to actions by kind: 0 to 2 open the shop, stats and settings screens, 3
 * finishes MainActivity, 4 shows an info dialog, 5 and the default start GameActivity with a daily
 * or weekly extra, and 6 opens JourneyActivity.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.callevex.jadetilegarden.GameActivity;
import com.callevex.jadetilegarden.JourneyActivity;
import com.callevex.jadetilegarden.MainActivity;
import com.callevex.jadetilegarden.SettingsActivity;
import com.callevex.jadetilegarden.ShopActivity;
import com.callevex.jadetilegarden.StatsActivity;

import kr.mxs.jadetilegarden.R;

/**
 * 메인 메뉴 버튼 클릭 핸들러 - kind 값으로 화면 이동, 종료, 정보 대화상자를 고른다.
 */
public final class MenuClickListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    public MenuClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:      // 상점
                activity.startActivity(new Intent(activity, ShopActivity.class));
                break;
            case 1:      // 통계
                activity.startActivity(new Intent(activity, StatsActivity.class));
                break;
            case 2:      // 설정
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;
            case 3:      // 종료
                // Choosing this entry closes MainActivity itself instead of launching another
                // screen.
                activity.finish();
                break;
            case 4:      // 정보 대화상자(업데이트 확인 버튼 포함)
                // The positive button hands off to DialogActionListener kind 0, which runs the
                // update check; the null negative listener just closes the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setMessage(activity.getString(R.string.info_body, "1.5.0"))
                        .setNegativeButton(R.string.close, null)
                        .setPositiveButton(R.string.update_check,
                                new DialogActionListener(activity, 0))
                        .show();
                break;
            case 5:      // 오늘의 도전
                // The daily and weekly branches both open GameActivity and differ only in which
                // boolean extra is set to true.
                activity.startActivity(new Intent(activity, GameActivity.class).putExtra("daily", true));
                break;
            case 6:      // 여정
                activity.startActivity(new Intent(activity, JourneyActivity.class));
                break;
            // Any kind not matched above lands here and starts the weekly game.
            default:     // 주간 도전
                activity.startActivity(new Intent(activity, GameActivity.class).putExtra("weekly", true));
                break;
        }
    }
}
