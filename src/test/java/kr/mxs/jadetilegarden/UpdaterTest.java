/*
 * Tests the lobby's AppUpdater against a local HTTPS server on port 443 that serves a release.json
 * and a release file from a temporary folder. Each test starts the lobby, sets the package answers
 * for the installed app and the downloaded candidate, publishes a release, taps the update check
 * and waits, polling the main looper, for the dialog title or toast it expects. Together they
 * cover version comparison, a missing server and invalid release data, hash checking of the
 * downloaded bytes, the install-permission round trip through system settings, committing the
 * install session only once the lobby is resumed, and cancelling a check in flight.
 */
package kr.mxs.jadetilegarden;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import app.ui.AppUpdater;
import com.callevex.jadetilegarden.MainActivity;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

/** The updater run from the lobby's info dialog against the stand-in update server (stubs/UpdateServer). */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Expected title or toast whenever a check or download fails.
     */
    static final String UNAVAILABLE = "업데이트를 사용할 수 없습니다";
    @Rule public TemporaryFolder served = new TemporaryFolder();
    /**
     * 5000 bytes filled from a fixed seed, so the release file is the same on every run.
     */
    final byte[] apk = new byte[5000];
    /**
     * Started by the first publish and stopped after each test.
     */
    HttpsServer server;
    ActivityController<MainActivity> lobby;
    ShadowPackageManager packages;

    /** Starts the lobby; the installed app and the downloaded archive get the answers a device's package parser would give. */
    @Before public void start() {
        new Random(8).nextBytes(apk);
        lobby = Robolectric.buildActivity(MainActivity.class).setup();
        packages = shadowOf(lobby.get().getPackageManager());
        // The installed app and the archive report the same signer, so only the version and bytes
        // differ between them.
        Signature[] signers = {new Signature(new byte[] {1, 5, 0})};
        packages.getInternalMutablePackageInfo("kr.mxs.jadetilegarden").signatures = signers;
        PackageInfo archive = new PackageInfo();
        archive.packageName = "kr.mxs.jadetilegarden";
        archive.versionCode = 9;
        archive.signatures = signers;
        // Both the partial and the finished download path parse as the same package, at version 9,
        // signed by the installed app's signer.
        for (String name : new String[] {"candidate.part", "candidate.apk"}) packages.setPackageArchiveInfo(new File(updater().updatesDir, name).getAbsolutePath(), archive);
    }

    @After public void stop() { if (server != null) server.stop(0); }

    AppUpdater updater() { return lobby.get().updater; }

    /** Puts the release file (bytes served) and a release.json giving the size and SHA-256 of described in the served folder. */
    void publish(int versionCode, byte[] bytes, byte[] described) throws Exception {
        Path folder = served.getRoot().toPath();
        // The served file and the announced size and hash are built separately, so a test can
        // serve bytes that differ from the ones described.
        Files.write(folder.resolve("jadetilegarden-1.6.0.apk"), bytes);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(described));
        Files.writeString(folder.resolve("release.json"), new JSONObject().put("versionCode", versionCode).put("versionName", "1.6.0").put("file", "jadetilegarden-1.6.0.apk").put("size", described.length).put("sha256", sha256).put("notes", "새 정원 두 곳").toString());
        // Later calls only rewrite the files, and the running server serves the new content.
        if (server == null) server = UpdateServer.start(folder, Path.of("target/updates/server.p12"), "changeit", 443);
    }

    /** Taps the lobby's info button, then the dialog's update check. */
    void check() {
        lobby.get().findViewById(R.id.info).performClick();
        confirm();
    }

    /** Taps the positive button of the dialog on screen; the dialog runs its listener later, from the UI thread's queue. */
    static void confirm() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }

    /** The title of the dialog on screen, else the latest toast. */
    static String seen() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : ShadowToast.getTextOfLatestToast();
    }

    /** Runs the UI thread until done holds, for at most 20 seconds of the executor's work. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms, draining the main looper each time, until the condition holds or 20
        // seconds of wall time pass; it never fails by itself.
        for (long end = System.nanoTime() + 20_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; Thread.sleep(10)) shadowOf(Looper.getMainLooper()).idle();
    }

    static void expect(String shown) throws InterruptedException {
        await(() -> shown.equals(seen()));
        // Repeated after waiting, so a timeout fails here with the title or toast actually seen.
        assertEquals(shown, seen());
    }

    @Test public void checkReportsTheAnnouncedVersion() throws Exception {
        // With version 8 announced the app counts as current, at 7 the installed one is newer, and
        // only 9 is offered as an update.
        publish(8, apk, apk);
        check();
        expect("최신 버전입니다 · v1.5.0");
        publish(7, apk, apk);
        check();
        expect("설치된 버전이 배포 버전보다 높습니다.");
        publish(9, apk, apk);
        check();
        expect("새 버전 · 1.6.0");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("새 정원 두 곳\n"));
    }

    @Test public void checkFailsWithoutServerOrValidRelease() throws Exception {
        // No server has been started yet, so the first check fails to connect.
        check();
        expect(UNAVAILABLE);
        // versionCode 0 is rejected as invalid release data, so the failure dialog explains that
        // rather than a connection error.
        publish(0, apk, apk);
        check();
        expect(UNAVAILABLE);
        assertEquals("올바르지 않은 업데이트 정보입니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void downloadKeepsVerifiedFileAndInstallsOnceAllowedInSettings() throws Exception {
        packages.setCanRequestPackageInstalls(false);
        publish(9, apk, apk);
        check();
        expect("새 버전 · 1.6.0");
        // Accepts the offered update, which starts the download.
        confirm();
        expect("설치 허용이 필요합니다");
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> "업데이트 다운로드".equals(String.valueOf(shadowOf(shown).getTitle()))));
        // The verified download is kept as candidate.apk together with its release.json, so it can
        // be installed after permission is granted.
        assertArrayEquals(apk, Files.readAllBytes(new File(updater().updatesDir, "candidate.apk").toPath()));
        assertTrue(new File(updater().updatesDir, "release.json").isFile());
        confirm(); // '설정 열기'
        shadowOf(Looper.getMainLooper()).idle();
        // Opening settings must lead to the screen where the user allows installs from this app.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(lobby.get()).getNextStartedActivity().getAction());
        packages.setCanRequestPackageInstalls(true);
        // Returning to the lobby with installs now allowed must start the install from the kept
        // file and send one status broadcast.
        lobby.pause().resume();
        var sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        await(() -> !sent.isEmpty());
        assertEquals(1, lobby.get().getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test public void downloadRefusesBytesOtherThanAnnounced() throws Exception {
        byte[] other = apk.clone();
        // Changing one byte makes the served file differ from the announced hash while keeping the
        // announced size.
        other[100]++;
        publish(9, other, apk);
        check();
        expect("새 버전 · 1.6.0");
        confirm();
        expect(UNAVAILABLE);
        // The rejected download must leave no file behind in the updates folder.
        assertEquals(0, updater().updatesDir.list().length);
    }

    @Test public void returningToLobbyCommitsInstallSession() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        publish(9, apk, apk);
        check();
        expect("새 버전 · 1.6.0");
        confirm();
        lobby.pause(); // the lobby is left before the download's result reaches the UI thread
        // Waits until the download has finished in the background while the lobby is paused.
        await(() -> !updater().busy);
        var installer = lobby.get().getPackageManager().getPackageInstaller();
        // No install session may exist while the lobby is paused.
        assertEquals(0, installer.getAllSessions().size());
        lobby.resume();
        var sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        await(() -> !sent.isEmpty());
        assertEquals("app.ui.UPDATE_INSTALLED", sent.get(0).getAction());
        assertEquals(1, installer.getAllSessions().size());
    }

    @Test public void cancelDuringCheckLeavesNoErrorDialog() throws Exception {
        // Listens on the loopback port 443 with a backlog of 1, accepting the connection but never
        // answering, so the check stays in flight; accept gives up after 20 seconds.
        try (ServerSocket silent = new ServerSocket(443, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(20000);
            check();
            shadowOf(Looper.getMainLooper()).idle();
            try (Socket ignored = silent.accept()) {
                // Tapping the negative button of the check's dialog cancels the check while it
                // waits for an answer.
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // get throws a timeout if the executor does not reach this empty task within 20
                // seconds.
                updater().executor.submit(() -> { }).get(20, TimeUnit.SECONDS); // the check has ended
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled check must not report itself as a failure.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(shown -> UNAVAILABLE.equals(String.valueOf(shadowOf(shown).getTitle()))));
        assertFalse(updater().busy);
    }

    /**
     * A broadcast with the pending-user-action status and a confirmation intent must make the
     * lobby start that intent.
     */
    @Test public void installStatusAskingTheUserOpensTheInstallScreen() {
        Intent screen = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        lobby.get().sendBroadcast(new Intent("app.ui.UPDATE_INSTALLED").setPackage("kr.mxs.jadetilegarden")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, screen));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test public void leavingLobbyCancelsCheckInFlight() throws Exception {
        // A host that takes the connection and never answers keeps the check in flight until the lobby is left.
        AppUpdater updater = updater();
        try (ServerSocket silent = new ServerSocket(443, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(20000);
            check();
            shadowOf(Looper.getMainLooper()).idle();
            // Destroying the lobby while the server holds the connection open must end the check.
            try (Socket ignored = silent.accept()) { lobby.pause().stop().destroy(); }
        }
        // The executor must shut down within 20 seconds of the lobby being destroyed.
        assertTrue(updater.executor.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the updater's own, and no failure toast was shown.
        assertEquals("옥패연화 업데이트", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
