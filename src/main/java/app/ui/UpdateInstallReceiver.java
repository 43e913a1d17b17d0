package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** AppUpdater.install이 커밋한 설치 세션의 상태(app.ui.UPDATE_INSTALLED) 수신기.
 *  사용자 확인이 필요하면 함께 온 Android 설치 화면을 연다. 다른 상태는 할 일이 없다.
 */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing status counts as failure. Only an explicit pending-user-action status goes on.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // A receiver has no task of its own to start the screen in.
        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
