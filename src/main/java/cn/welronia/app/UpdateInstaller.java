/*
 * Stages and commits a verified APK as an update of this same package. install checks the file,
 * requires install permission and abandons any session stored from an earlier attempt. It then
 * creates a session, records its id under installer_session, streams the APK in and commits with a
 * broadcast to UpdateInstallReceiver. The stored id is what lets the receiver tell this session's
 * failures from stale ones.
 */
package cn.welronia.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/** Verifies downloaded APKs for this application and submits them through PackageInstaller. */
public final class UpdateInstaller {
    private UpdateInstaller() {
    }

    public static void install(Context context, File apk, UpdateInfo expected) throws Exception {
        // Runs first, so a file that fails verification throws before any session or stored state
        // changes.
        UpdateClient.verify(context, apk, expected);

        if (!context.getPackageManager().canRequestPackageInstalls()) {
            throw new SecurityException("请先允许拾日安装应用更新");
        }

        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        android.content.SharedPreferences storage =
                context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        int previousSession = storage.getInt("installer_session", -1);
        if (previousSession >= 0) {
            try {
                // Errors are ignored because the earlier session may already be finished or gone.
                installer.abandonSession(previousSession);
            } catch (RuntimeException ignored) {
            }
        }
        // Same id as the receiver's notification, so an old confirmation prompt is cleared before
        // a new session starts.
        context.getSystemService(NotificationManager.class).cancel(UpdateInstallReceiver.NOTIFICATION_ID);
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Limits the session to this app's own package name.
        params.setAppPackageName(context.getPackageName());
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        // Stored before writing so that a failure broadcast can be matched to this session.
        storage.edit().putInt("installer_session", sessionId).apply();

        boolean committed = false;
        try (PackageInstaller.Session session = installer.openSession(sessionId);
                FileInputStream in = new FileInputStream(apk)) {
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                session.fsync(out);
            }
            Intent status = new Intent(context, UpdateInstallReceiver.class)
                    .setAction("cn.welronia.app.INSTALL_STATUS");
            // The installer's status for this session is delivered to our receiver.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 mutability must be stated; FLAG_MUTABLE lets the installer fill in
                // the status extras the receiver reads.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // Using sessionId as the request code gives each session its own PendingIntent.
            PendingIntent result = PendingIntent.getBroadcast(context, sessionId, status, flags);
            session.commit(result.getIntentSender());
            committed = true;
        } finally {
            // Any exception before commit abandons the session and drops its stored id.
            if (!committed) {
                // Abandon the staging session if it was not committed.
                installer.abandonSession(sessionId);
                storage.edit().remove("installer_session").apply();
            }
        }
    }
}
