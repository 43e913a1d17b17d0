/*
 * Runs one of three update steps, with kind choosing the branch and the meaning of the int field.
 * Kind 0, run on the UI thread, writes a progress percent into the updater's dialog. Kind 1
 * fetches release info capped at 65536 bytes, validates it and posts a DownloadTask of kind 1 to
 * show the result. Other kinds reload the stored release.json, verify candidate.apk again and post
 * an UpdateAction of kind 1 to open the installer; on failure they clear the updates and report
 * the error.
 */
package app.ui;

import android.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/** Shows download progress, fetches release info, or checks a downloaded APK before install. */
public final class UpdateCheckTask implements Runnable {
    public final AppUpdater updater;

    // Progress percent for kind 0; update generation otherwise.
    public final int generation;

    public final int kind;

    public UpdateCheckTask(AppUpdater updater, int generation, int kind) {
        this.kind = kind;
        this.updater = updater;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    AlertDialog dialog = updater.dialog;
                    // The dialog may already be gone, so a late progress post does nothing.
                    if (dialog != null) {
                        dialog.setMessage(generation + "% · 다운로드 중");
                    }
                    return;
                }
            case 1:
                {
                    try {
                        JSONObject release;
                        try (InputStream releaseInput =
                                        updater.openDownload(
                                                "https://updates.example/games/jadetilegarden/release.json",
                                                65536L)) {
                            ByteArrayOutputStream body = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            int read;
                            while ((read = releaseInput.read(buffer)) != -1) {
                                // The cap is tested before writing; 63,000 bytes held plus a
                                // 4,096-byte read makes 67,096, over 65,536, and aborts.
                                if (body.size() + read > 65536) {
                                    throw new Exception("업데이트 정보가 너무 큽니다.");
                                }
                                body.write(buffer, 0, read);
                            }
                            release =
                                    new JSONObject(
                                            new String(body.toByteArray(), StandardCharsets.UTF_8));
                        } finally {
                            // The connection is released whether reading and parsing succeed or
                            // fail.
                            updater.disconnect();
                        }
                        // Validation runs before versionCode is read, so an invalid release is
                        // reported instead of shown.
                        AppUpdater.validateRelease(release);
                        int version = release.getInt("versionCode");
                        // The (updater, int, release) overload makes a kind 1 DownloadTask, which
                        // compares the version and shows the toast or dialog.
                        updater.runOnUiThread(
                                generation, new DownloadTask(updater, version, release));
                    } catch (Exception e) {
                        updater.reportError(generation, e);
                    }
                    return;
                }
            default:
                {
                    File directory = updater.updatesDir;
                    try {
                        // Reads the release JSON saved by DownloadTask after staging, so
                        // verification uses the same release data the download was checked
                        // against.
                        JSONObject release =
                                new JSONObject(
                                        new String(
                                                Files.readAllBytes(
                                                        new File(directory, "release.json")
                                                                .toPath()),
                                                StandardCharsets.UTF_8));
                        File apk = new File(directory, "candidate.apk");
                        updater.verifyDownload(apk, release);
                        updater.runOnUiThread(
                                generation,
                                new UpdateAction(updater, apk, 1));
                    } catch (Exception e) {
                        // A missing or unreadable release.json, bad JSON and failed verification
                        // all land here, clearing the updates before the error is reported.
                        updater.clearUpdates();
                        updater.reportError(generation, e);
                    }
                    return;
                }
        }
    }
}
