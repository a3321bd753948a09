/*
 * Drives in-app updating end to end under Robolectric. offer writes update.json and an APK into a
 * temporary directory that HttpsStandIn serves. host primes the shadow package manager so the
 * downloaded file reads as the expected archive, and the tests then tap through the settings
 * screen and its dialogs. Broadcasts sent straight to UpdateInstallReceiver then play the
 * installer's later answers against the updates preferences. APK, sha, meta and host are shared
 * with UpdateRulesTest.
 */
package cn.welronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

import standin.HttpsStandIn;

/** 检查更新 in the settings, download, verify and install through the package installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 3 × 1024 = 3072 bytes, each of value 7. The offer dialog shows this as 3 KB, and any change
     * to it alters the hash that meta records.
     */
    static final byte[] APK = new byte[3 * 1024];
    static { Arrays.fill(APK, (byte) 7); }

    /**
     * Lower-case hex of the SHA-256 digest, the same form that metadata carries and that the cache
     * file name uses.
     */
    static String sha(byte[] data) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }

    /**
     * Builds valid schema-1 metadata: the apkUrl file name repeats versionName, it carries the
     * hash and length of APK, and minSdk is 29. Tests change one key at a time.
     */
    static JSONObject meta(int code, String name) throws Exception {
        return new JSONObject().put("schema", 1).put("applicationId", "cn.welronia.app").put("versionCode", code)
                .put("versionName", name).put("apkUrl", "https://updates.example/releases/welronia-" + name + ".apk")
                .put("sha256", sha(APK)).put("size", APK.length).put("minSdk", 29).put("notes", "修复了提醒时间");
    }

    /**
     * Each hex string becomes one Signature, so passing two strings gives an archive with two
     * signers.
     */
    static SigningInfo signers(String... hex) {
        SigningInfo info = new SigningInfo();
        Signature[] all = new Signature[hex.length];
        for (int i = 0; i < hex.length; i++) all[i] = new Signature(hex[i]);
        Shadow.<ShadowSigningInfo>extract(info).setSignatures(all);
        return info;
    }

    /** The package manager's answers: this app signed by "aa", the archive at {@code path} as described. */
    static void host(String path, String pkg, int code, String name, String... signer) {
        Application app = RuntimeEnvironment.getApplication();
        // Every call also sets the installed app's signing info to the single signer aa.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signers("aa");
        PackageInfo archive = new PackageInfo();
        archive.packageName = pkg;
        archive.setLongVersionCode(code);
        archive.versionName = name;
        archive.applicationInfo = new android.content.pm.ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 29;
        archive.signingInfo = signers(signer);
        // Answers are keyed by file path, so the given path must be the one the client reads.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, archive);
    }

    /**
     * The archive info is registered at cacheDir/updates/<sha>.apk, because the shadow package
     * manager answers only for that exact path.
     */
    private Path offer(int code, String name) throws Exception {
        Path dir = tmp.getRoot().toPath();
        Files.write(dir.resolve("update.json"), meta(code, name).toString().getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(dir.resolve("releases"));
        Files.write(dir.resolve("releases/welronia-" + name + ".apk"), APK);
        host(new File(app.getCacheDir(), "updates/" + sha(APK) + ".apk").getAbsolutePath(), app.getPackageName(), code, name, "aa");
        return dir;
    }

    private ActivityController<MainActivity> settings() {
        // Stores the current time as last_check_at before setup, so the activity starts with a
        // recent check on record.
        app.getSharedPreferences("updates", 0).edit().putLong("last_check_at", System.currentTimeMillis()).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.tap(controller.get(), "设置");
        return controller;
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    private static void toast(String text) { Screen.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    /**
     * Sends the explicit broadcast with a session id, a status code and an optional follow-up
     * intent, then idles so the receiver runs before any assertion.
     */
    private void status(int id, int status, Intent extra) {
        app.sendBroadcast(new Intent(app, UpdateInstallReceiver.class).setAction("cn.welronia.app.INSTALL_STATUS")
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, extra));
        Screen.idle();
    }

    @Test public void checkDownloadVerifyAndInstall() throws Exception {
        // Install permission is granted up front, so accepting the offer leads straight to the
        // ready dialog rather than the permission dialog.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        SharedPreferences prefs = app.getSharedPreferences("updates", 0);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        try (HttpsStandIn server = HttpsStandIn.start(offer(2, "1.1.0"))) {
            MainActivity main = settings().get();
            Screen.tap(main, "检查更新");
            AlertDialog offer = Screen.dialog("拾日 1.1.0 可更新");
            // The message is the notes, a blank line, then the 3072-byte size shown as 3 KB.
            assertEquals("修复了提醒时间\n\n安装包 3 KB。覆盖升级保留现有数据。", shadowOf(offer).getMessage().toString());
            press(offer);
            press(Screen.dialog("更新已准备好"));
            // Robolectric's installer answers the commit at once, through the app's PendingIntent
            // but with no status, which the receiver reads as a failure.
            toast("更新未完成，请重新检查更新后重试");
        }
        // The commit left exactly one session, and the broadcasts below use its id.
        assertEquals(1, installer.getAllSessions().size());
        int id = installer.getAllSessions().get(0).getSessionId();
        // A device's installer answers later, while the session is still kept.
        prefs.edit().putInt("installer_session", id).commit();
        // A status for another session id leaves the stored session untouched.
        status(id + 1, PackageInstaller.STATUS_FAILURE, null);
        assertEquals(id, prefs.getInt("installer_session", -1));
        // An aborted status for the stored id shows the cancel toast and resets installer_session
        // to the -1 default.
        status(id, PackageInstaller.STATUS_FAILURE_ABORTED, null);
        toast("已取消更新，原版本仍可使用");
        assertEquals(-1, prefs.getInt("installer_session", -1));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action starts the intent carried in EXTRA_INTENT, and ready_info is kept
        // until the success status removes it.
        status(id, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(prefs.contains("ready_info"));
        status(id, PackageInstaller.STATUS_SUCCESS, null);
        assertFalse(prefs.contains("ready_info"));
    }

    /**
     * With the server offering the installed version, the check reports up to date. Once the try
     * block closes the server, the same tap yields the connection-error toast.
     */
    @Test public void upToDateAndOffline() throws Exception {
        MainActivity main = settings().get();
        try (HttpsStandIn server = HttpsStandIn.start(offer(1, "1.0.0"))) {
            Screen.tap(main, "检查更新");
            toast("已是最新版本 1.0.0");
        }
        Screen.tap(main, "检查更新");
        toast("暂时无法连接更新服务，请检查网络后重试");
    }

    /**
     * Without install permission, accepting the offer opens a permission dialog, whose button
     * launches the system unknown-sources screen for this package. After the permission is granted
     * and the activity is restarted, the ready dialog must appear.
     */
    @Test public void missingInstallPermissionLeadsToSystemScreenThenOffersInstall() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        try (HttpsStandIn server = HttpsStandIn.start(offer(2, "1.1.0"))) {
            ActivityController<MainActivity> controller = settings();
            Screen.tap(controller.get(), "检查更新");
            press(Screen.dialog("拾日 1.1.0 可更新"));
            press(Screen.dialog("允许安装拾日更新"));
            Intent screen = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.getAction());
            assertEquals("package:cn.welronia.app", screen.getDataString());
            controller.pause().stop();
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            controller.restart().start().resume();
            Screen.dialog("更新已准备好");
        }
    }
}
