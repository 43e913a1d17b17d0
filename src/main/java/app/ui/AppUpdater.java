/*
 * Fetches, verifies and installs an app update kept in the app's private updates folder. Downloads
 * go through openDownload and are checked by verifyDownload against a release record. install
 * later rereads release.json and candidate.apk, checks them again and streams the APK into a
 * PackageInstaller session. A requestCode token ties each posted UI result to the request that
 * started it, and the install_pending preference carries a waiting install across resumes and
 * restarts.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.callevex.jadetilegarden.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdater {
	/**
	 * The single-thread executor runs install steps one at a time, off the UI thread.
	 */
	public final MainActivity activity; public final ExecutorService executor = Executors.newSingleThreadExecutor(); public final File updatesDir;
	/**
	 * busy blocks a new update while a dialog or install is running; requestCode is the token of
	 * the current request.
	 */
	public AlertDialog dialog; public boolean busy, resumed; public volatile int requestCode; public volatile HttpURLConnection connection;
	// Downloaded files are kept only while the pending release is newer than version 8.
	public AppUpdater(MainActivity activity){ this.activity = activity; updatesDir = new File(activity.getFilesDir(), "updates"); if(prefs().getBoolean("install_pending", false)){ int installed=-1; try{ installed=new JSONObject(new String(Files.readAllBytes(new File(updatesDir,"release.json").toPath()),StandardCharsets.UTF_8)).getInt("versionCode"); }catch(Exception ignored){} if(installed>8) return; } clearUpdates(); }
	/**
	 * The pending flag is cleared before the permission check, so a prompt closed with '나중에'
	 * does not reopen on the next resume. '설정 열기' sets the flag again, so returning from the
	 * settings installs once installs are allowed there, and asks again if they are not.
	 */
	public void resumeInstall(){ resumed = true; if(busy || !prefs().getBoolean("install_pending", false)) return; prefs().edit().remove("install_pending").apply(); if(!activity.getPackageManager().canRequestPackageInstalls()){ new AlertDialog.Builder(activity).setTitle("설치 허용이 필요합니다").setMessage("Android 설정에서 옥패연화의 \u2018이 출처 허용\u2019을 켜고 돌아오면 설치 화면이 열립니다.").setPositiveButton("설정 열기", new SourcesDialogListener(this, SourcesDialogListener.SETTINGS)).setNegativeButton("나중에", null).show(); return; } busy=true; int id=++requestCode; executor.execute(()->install(id)); }
	/**
	 * Rechecks the stored record and APK just before installing, so a file altered since download
	 * is refused. The APK is copied into a full-install session in 32 KiB chunks and synced before
	 * commit. install_pending is saved before commit, so a later resume or restart still sees the
	 * install. A failure clears busy and shows its message, but only if id is still current.
	 */
	private void install(int id){ try{ JSONObject release=new JSONObject(new String(Files.readAllBytes(new File(updatesDir,"release.json").toPath()),StandardCharsets.UTF_8)); validateRelease(release); File apk=new File(updatesDir,"candidate.apk"); if(!apk.isFile()) throw new Exception("저장된 업데이트 파일을 찾을 수 없습니다."); verifyDownload(apk,release); runOnUiThread(id,()->{ busy=false; }); PendingIntent done=PendingIntent.getBroadcast(activity,0,new Intent("app.ui.UPDATE_INSTALLED").setPackage(activity.getPackageName()),(Build.VERSION.SDK_INT>=31?PendingIntent.FLAG_MUTABLE:PendingIntent.FLAG_IMMUTABLE)|PendingIntent.FLAG_UPDATE_CURRENT); var installer=activity.getPackageManager().getPackageInstaller(); int session=installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)); try(var out=installer.openSession(session)){ try(var in=new FileInputStream(apk)){ var stream=out.openWrite("base.apk",0,apk.length()); byte[] buffer=new byte[32*1024]; for(int read; (read=in.read(buffer))!=-1; stream.write(buffer,0,read)); out.fsync(stream); stream.close(); } prefs().edit().putBoolean("install_pending",true).apply(); out.commit(done.getIntentSender()); } }catch(Exception error){ runOnUiThread(id,()->{ busy=false; new AlertDialog.Builder(activity).setTitle("업데이트 실패").setMessage(error.getMessage()).setPositiveButton("확인",null).show(); }); } }
	/**
	 * Only sources under the fixed update prefix are opened, and redirects are off so the request
	 * cannot leave that prefix. A non-200 reply or a declared length above maximumBytes fails; an
	 * unknown length, reported as -1, passes this check.
	 */
	public InputStream openDownload(String source, long maximumBytes) throws Exception { if(!source.startsWith("https://updates.example/games/jadetilegarden/")) throw new Exception("허용되지 않은 다운로드 주소입니다."); connection=(HttpURLConnection)new URL(source).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(20000); connection.setUseCaches(false); connection.setRequestProperty("Cache-Control","no-cache"); if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK || connection.getContentLengthLong()>maximumBytes) throw new Exception("업데이트 서버 응답을 확인할 수 없습니다."); return connection.getInputStream(); }
	/**
	 * Checks run cheapest first: the record, then the exact size, then SHA-256 as lowercase hex,
	 * the only form validateRelease accepts. The archive must have this package name, the record's
	 * versionCode, and a versionCode above the installed one. Signers come from signingInfo on API
	 * 28 and up, otherwise from signatures. They must be non-empty and equal to the installed
	 * app's signers, in the same order.
	 */
	public void verifyDownload(File apk, JSONObject release) throws Exception { validateRelease(release); if(apk.length()!=release.getLong("size")) throw new Exception("파일 크기 검증에 실패했습니다."); MessageDigest digest=MessageDigest.getInstance("SHA-256"); try(var in=new FileInputStream(apk)){ byte[] buffer=new byte[32*1024]; for(int read; (read=in.read(buffer))!=-1; digest.update(buffer,0,read)); } StringBuilder actual=new StringBuilder(); for(byte b:digest.digest()) actual.append(String.format(Locale.ROOT,"%02x",b&255)); if(!actual.toString().equals(release.getString("sha256"))) throw new Exception("다운로드 파일의 SHA-256이 다릅니다."); PackageManager packages=activity.getPackageManager(); int flags=PackageManager.GET_SIGNATURES | (Build.VERSION.SDK_INT>=28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0); PackageInfo archive=packages.getPackageArchiveInfo(apk.getAbsolutePath(),flags); PackageInfo installed=packages.getPackageInfo(activity.getPackageName(),flags); if(archive==null || !activity.getPackageName().equals(archive.packageName) || archive.versionCode!=release.getInt("versionCode") || archive.versionCode<=installed.versionCode) throw new Exception("앱 또는 버전 검증에 실패했습니다."); Signature[] archiveSigners = Build.VERSION.SDK_INT>=28 && archive.signingInfo!=null ? archive.signingInfo.getApkContentsSigners() : archive.signatures; Signature[] installedSigners = Build.VERSION.SDK_INT>=28 && installed.signingInfo!=null ? installed.signingInfo.getApkContentsSigners() : installed.signatures; if(archiveSigners==null || archiveSigners.length==0 || !Arrays.equals(archiveSigners, installedSigners)) throw new Exception("기존 앱과 서명이 다릅니다."); }
	/**
	 * Starts a new request and returns its id for reportError and runOnUiThread; results from
	 * older requests are then dropped. Only the cancel button closes this dialog.
	 */
	public int showDialog(String title, String message){ busy = true; int id=++requestCode; dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false).setNegativeButton("취소", new SourcesDialogListener(this, 1)).show(); return id; }
	/**
	 * Messages of plain Exception, the type the checks here throw, are shown as they are. A
	 * JSONException means a missing or bad release field, and any other error gets the generic
	 * connection and storage message.
	 */
	public void reportError(int id, Exception error){ disconnect(); String message = error.getClass()==Exception.class ? error.getMessage() : error instanceof JSONException ? "업데이트 정보를 읽을 수 없습니다. 잠시 뒤 다시 시도하세요." : "서버에 연결하지 못했습니다. 인터넷 연결과 저장 공간을 확인하세요."; runOnUiThread(id,()->{ busy = false; dismissDialog(); new AlertDialog.Builder(activity).setTitle("업데이트를 사용할 수 없습니다").setMessage(message).setPositiveButton("확인",null).show(); }); }
	/**
	 * A missing key throws JSONException. size must be 1 to 150,000,000 bytes and versionName at
	 * most 40 characters.
	 */
	public static void validateRelease(JSONObject release) throws Exception { if(release.getInt("versionCode")<1 || release.getString("versionName").length()>40 || !release.getString("file").matches("jadetilegarden-[0-9A-Za-z._-]+\\.apk") || !release.getString("sha256").matches("[0-9a-f]{64}") || release.getLong("size")<1 || release.getLong("size")>150_000_000) throw new Exception("올바르지 않은 업데이트 정보입니다."); }
	/**
	 * Mode 0 is the private mode.
	 */
	public SharedPreferences prefs(){ return activity.getSharedPreferences("updater",0); }
	/**
	 * Deletes only the files directly in updatesDir; a missing folder gives null and is skipped.
	 */
	public void clearUpdates(){ File[] files=updatesDir.listFiles(); if(files!=null) for(File file:files) file.delete(); prefs().edit().remove("install_pending").apply(); }
	/**
	 * The field is cleared before disconnecting, so a second caller finds null and does nothing.
	 */
	public void disconnect(){ HttpURLConnection active=connection; connection=null; if(active!=null) active.disconnect(); }
	/**
	 * The reference is dropped even when the activity is destroyed and dismiss is skipped.
	 */
	public void dismissDialog(){ busy=false; if(dialog!=null){ if(!activity.isDestroyed()) dialog.dismiss(); dialog=null; } }
	/**
	 * The id is compared with requestCode on the UI thread. If an install runs as id 3 and
	 * showDialog then makes id 4, the install's later results are skipped.
	 */
	public void runOnUiThread(int id, Runnable action){ activity.runOnUiThread(()->{ if(id==requestCode) action.run(); }); }
}
