/*
 * Runs one of three deferred UI steps, with kind choosing both the branch and how owner and
 * payload are cast. Kind 0 replaces the updater's dialog with a failure message. Kind 1 turns the
 * staged package file into a content URI under the updates provider and asks the system to install
 * it. Other kinds pass a ResultData to GameActivity.showResult.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.callevex.jadetilegarden.GameActivity;
import com.callevex.jadetilegarden.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import provider.ProviderRoots;
import core.ResultData;

/** Runs deferred UI actions: update failure dialogs, APK install prompts and game board updates. */
public final class UpdateAction implements Runnable {
    public final Object owner;

    public final Object payload;

    public final int kind;

    /**
     * kind selects the branch in run(): 0 shows a failure dialog (owner AppUpdater, payload
     * String), 1 opens the installer (owner AppUpdater, payload File), any other value applies a
     * board update (owner GameActivity, payload ResultData).
     */
    public UpdateAction(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    AppUpdater updater = (AppUpdater) owner;
                    String message = (String) payload;
                    // The progress dialog is closed before the failure dialog opens, so only one
                    // shows.
                    updater.dismissDialog();
                    new AlertDialog.Builder(updater.activity)
                            .setTitle("업데이트를 완료하지 못했습니다")
                            .setMessage(message)
                            .setPositiveButton("확인", null)
                            .show();
                    return;
                }
            case 1:
                {
                    AppUpdater updater = (AppUpdater) owner;
                    File apk = (File) payload;
                    updater.dismissDialog();
                    MainActivity activity = updater.activity;
                    // The provider authority is the package name plus ".updates"; its roots map
                    // names to directories.
                    ProviderRoots apkProvider =
                            ProviderRoots.get(activity, activity.getPackageName() + ".updates");
                    String path;
                    try {
                        // The canonical path resolves links and relative parts, so the prefix
                        // tests against root paths compare real locations.
                        path = apk.getCanonicalPath();
                    } catch (IOException e) {
                        throw new IllegalArgumentException(
                                "Failed to resolve canonical path for " + apk);
                    }
                    // Pick the most specific configured root that contains the file.
                    Map.Entry<String, File> mostSpecific = null;
                    // The longest matching root wins; with roots /a and /a/updates,
                    // /a/updates/candidate.apk matches both and gets /a/updates.
                    for (Map.Entry<String, File> root : apkProvider.roots.entrySet()) {
                        String rootPath = root.getValue().getPath();
                        if (ProviderRoots.isWithinRoot(path, rootPath)
                                && (mostSpecific == null
                                        || rootPath.length()
                                                > mostSpecific.getValue().getPath().length())) {
                            mostSpecific = root;
                        }
                    }
                    // A file outside every root cannot be given a content URI, so this throws
                    // instead of installing.
                    if (mostSpecific == null) {
                        throw new IllegalArgumentException(
                                "Failed to find configured root that contains " + path);
                    }
                    String rootPath = mostSpecific.getValue().getPath();
                    // Strips the root and its separator; root /a/updates and path
                    // /a/updates/candidate.apk give candidate.apk, and a root ending in "/" needs
                    // no extra character removed.
                    String relativePath =
                            rootPath.endsWith("/")
                                    ? path.substring(rootPath.length())
                                    : path.substring(rootPath.length() + 1);
                    // The root name is fully encoded while the relative path keeps its slashes as
                    // segment separators.
                    String encodedName =
                            Uri.encode(mostSpecific.getKey()) + "/" + Uri.encode(relativePath, "/");
                    Uri packageUri =
                            new Uri.Builder()
                                    .scheme("content")
                                    .authority(apkProvider.authority)
                                    .encodedPath(encodedName)
                                    .build();
                    // The read-grant flag lets the installer open the content URI; NEW_TASK starts
                    // it in its own task.
                    Intent install =
                            new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(packageUri, "application/vnd.android.package-archive")
                                    .addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        activity.startActivity(install);
                    } catch (ActivityNotFoundException unavailable) {
                        Toast.makeText(
                                        activity,
                                        "이 기기에서 Android 설치 화면을 찾을 수 없습니다.",
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                    return;
                }
            default:
                {
                    GameActivity gameActivity = (GameActivity) owner;
                    ResultData boardState = (ResultData) payload;
                    // The board state is handed to showResult unchanged.
                    gameActivity.showResult(boardState);
                    return;
                }
        }
    }
}
