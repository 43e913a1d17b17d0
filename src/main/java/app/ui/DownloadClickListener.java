/*
 * Handles the positive button of an update dialog. A click while owner.busy is set does nothing;
 * otherwise it opens a progress dialog and runs a DownloadTask on the owner's executor.
 */
package app.ui;

import android.content.DialogInterface;

import org.json.JSONObject;

/** OK → 다운로드 작업 시작. */
public final class DownloadClickListener implements DialogInterface.OnClickListener {
    public final AppUpdater owner;
    public final JSONObject release;

    public DownloadClickListener(AppUpdater owner, JSONObject release) {
        this.owner = owner;
        this.release = release;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (owner.busy) return;
        // The number returned by showDialog goes into the task together with the release JSON, and
        // the download runs on the executor rather than in this click callback.
        int generation = owner.showDialog("업데이트 다운로드", "0% · 다운로드 준비 중");
        owner.executor.execute(new DownloadTask(owner, release, generation));
    }
}
