/*
 * Downloads and stages an update package, or reports the result of an update check, with the
 * constructor overload choosing the kind. Kind 0 runs off the UI thread: it streams the release
 * file into candidate.part under the updater's updates directory, checks size and generation as it
 * goes, verifies it, renames it to candidate.apk, stores release.json beside it and sets the
 * install_pending preference. Progress reaches the screen as UpdateCheckTask kind 0 posts. Kind 1
 * is posted by UpdateCheckTask after release info is fetched; it compares the release's version
 * code with this build's and shows a toast or an install dialog. Comparing generation with
 * updater.requestCode lets a newer request abandon a running download.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.widget.Toast;

import com.callevex.jadetilegarden.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/** Downloads an update APK, or shows the result of an update check. */
public final class DownloadTask implements Runnable {
    /**
     * Shared updater that supplies the updates directory, the current request code, the network
     * connection, preferences and posting to the UI thread.
     */
    public final AppUpdater updater;

    public final JSONObject release;

    // Update generation for kind 0; the release's version code for kind 1.
    public final int generation;

    /**
     * 0 for a download, any other value for showing a check result; set only by the constructor
     * overloads.
     */
    public final int kind;

    /**
     * Download overload; it differs from the other only in argument order, (updater, release, int)
     * versus (updater, int, release).
     */
    public DownloadTask(AppUpdater updater, JSONObject release, int generation) {
        kind = 0;
        this.updater = updater;
        this.release = release;
        this.generation = generation;
    }

    public DownloadTask(AppUpdater updater, int versionCode, JSONObject release) {
        kind = 1;
        this.updater = updater;
        this.generation = versionCode;
        this.release = release;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    // Bytes go to a separate partial file, so candidate.apk is only replaced after
                    // size and verification checks pass.
                    File partial = new File(updater.updatesDir, "candidate.part");
                    File apk = new File(updater.updatesDir, "candidate.apk");
                    try {
                        // An existing directory passes the first test; mkdirs is only tried when
                        // it is missing, and its failure aborts the download.
                        if (!updater.updatesDir.isDirectory() && !updater.updatesDir.mkdirs()) {
                            throw new Exception("저장 공간을 만들 수 없습니다.");
                        }
                        // The "size" field caps the stream, is checked against the final byte
                        // count and is the denominator for progress.
                        long expectedSize = release.getLong("size");
                        long total = 0;
                        try (InputStream input =
                                        updater.openDownload(
                                                "https://updates.example/games/jadetilegarden/"
                                                        + release.getString("file"),
                                                expectedSize);
                                FileOutputStream output = new FileOutputStream(partial)) {
                            byte[] buffer = new byte[32768];
                            long lastProgress = 0;
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                // A newer request changes updater.requestCode; this download then
                                // throws, the catch below deletes the partial file and the error
                                // goes to reportError with this generation.
                                if (generation != updater.requestCode) {
                                    throw new InterruptedException();
                                }
                                total = total + read;
                                // Rejects an oversized stream before the extra bytes are written;
                                // because any positive read exceeds a size of 0, the percent
                                // division below never sees a zero size.
                                if (total > expectedSize) {
                                    throw new Exception(
                                            "파일 크기가 배포 정보와 다릅니다.");
                                }
                                output.write(buffer, 0, read);
                                long now = SystemClock.uptimeMillis();
                                // Posts progress at most about every 200 ms; for example 1,500,000
                                // of 3,000,000 bytes gives 50, computed in long so total * 100
                                // cannot overflow int.
                                if (now - lastProgress > 200L) {
                                    int progress = (int) (total * 100 / expectedSize);
                                    updater.runOnUiThread(
                                            generation, new UpdateCheckTask(updater, progress, 0));
                                    lastProgress = now;
                                }
                            }
                            // Flushes to disk before the stream closes, so verification and the
                            // rename see the full file.
                            output.getFD().sync();
                        } finally {
                            // The connection is released in finally, on success, cancellation and
                            // errors alike.
                            updater.disconnect();
                        }
                        // Catches a stream that ended early, which the per-read check cannot
                        // detect.
                        if (total != expectedSize) {
                            throw new Exception("다운로드가 완성되지 않았습니다. 다시 시도하세요.");
                        }
                        // Any exception from verification reaches the catch below, which removes
                        // the partial file.
                        updater.verifyDownload(partial, release);
                        // Checks cancellation again, because verification happens after the last
                        // in-loop check.
                        if (generation != updater.requestCode) {
                            throw new InterruptedException();
                        }
                        // REPLACE_EXISTING overwrites a candidate.apk left from an earlier
                        // download.
                        Files.move(
                                partial.toPath(),
                                apk.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                        // The release JSON is saved beside the package so UpdateCheckTask's final
                        // branch can verify candidate.apk again before installing.
                        try (FileOutputStream releaseOutput =
                                new FileOutputStream(new File(updater.updatesDir, "release.json"))
                            ) {
                            releaseOutput.write(
                                    release.toString().getBytes(StandardCharsets.UTF_8));
                            releaseOutput.getFD().sync();
                        }
                        // commit writes synchronously, so the flag is stored before the next step
                        // is posted.
                        updater
                                .prefs()
                                .edit()
                                .putBoolean("install_pending", true)
                                .commit();
                        updater.runOnUiThread(generation, new ActivityRunnable(2, updater));
                    } catch (Exception e) {
                        // After the rename the partial file no longer exists and this delete finds
                        // nothing; candidate.apk is left as it is.
                        partial.delete();
                        updater.reportError(generation, e);
                    }
                    return;
                }
            default:
                {
                    int versionCode = this.generation;
                    updater.dismissDialog();
                    MainActivity activity = updater.activity;
                    // 8 is the version code of this build.
                    if (versionCode <= 8) {
                        String message =
                                versionCode == 8
                                        ? "최신 버전입니다 · v1.5.0"
                                        : "설치된 버전이 배포 버전보다 높습니다.";
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    } else {
                        // optString yields empty text for missing fields; the positive button
                        // hands the release to DownloadClickListener, and the negative button only
                        // closes the dialog.
                        new AlertDialog.Builder(activity)
                                .setTitle("새 버전 · " + release.optString("versionName"))
                                .setMessage(
                                        release.optString("notes")
                                                + "\n\n"
                                                + "앱에서 직접 다운로드한 뒤 Android 설치 화면을 엽니다. 설치 후 ‘열기’로 계속하세요.")
                                .setPositiveButton(
                                        "다운로드 및 설치", new DownloadClickListener(updater, release))
                                .setNegativeButton("나중에", null)
                                .show();
                    }
                    return;
                }
        }
    }
}
