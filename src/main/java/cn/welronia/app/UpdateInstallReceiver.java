/*
 * Handles the PackageInstaller status broadcast for the self-update session and keeps the shared
 * "updates" preferences in step with it. A pending-user-action status carries the system
 * confirmation intent. That intent is started directly when MainActivity is visible; otherwise it
 * is posted as a notification, and failing that it is remembered through resume_pending. Success
 * clears all stored update state. A failure clears session state only when it belongs to the
 * stored session, and then shows a toast.
 */
package cn.welronia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

/** Receives local PackageInstaller status. */
public class UpdateInstallReceiver extends BroadcastReceiver {
    /**
     * Shared with UpdateInstaller, which cancels this id before staging a new session.
     */
    static final int NOTIFICATION_ID = 201;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"cn.welronia.app.INSTALL_STATUS".equals(intent.getAction())) {
            return;
        }
        // A missing status extra is read as STATUS_FAILURE and goes down the failure path.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The typed getter is used from API 33; older releases take the untyped form.
            Intent prompt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (prompt != null) {
                prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (MainActivity.isVisible()) {
                    // If starting the activity throws, control falls through to the notification
                    // route instead of dropping the prompt.
                    try {
                        context.startActivity(prompt);
                        return;
                    } catch (RuntimeException ignored) {
                    }
                }
                // resume_pending is written only when neither the activity nor a notification
                // could reach the user.
                if (!showNotification(context, prompt)) {
                    context.getSharedPreferences("updates", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("resume_pending", true)
                            .apply();
                }
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
                    .remove("ready_info")
                    .remove("resume_pending")
                    .remove("installer_session")
                    .apply();
            context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
            return;
        }
        // Failure: only reset state when it belongs to the stored session.
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        int storedSessionId = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
                .getInt("installer_session", -1);
        // A negative id on either side means unknown, and state is reset anyway. With a stored 7
        // and a reported 5, the report comes from an older session and is ignored, so it cannot
        // wipe the current session's state.
        if (sessionId < 0 || storedSessionId < 0 || sessionId == storedSessionId) {
            context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
                    .remove("installer_session")
                    .remove("resume_pending")
                    .apply();
            // STATUS_FAILURE_ABORTED gets a cancellation message; every other failure asks the
            // user to check for updates again and retry.
            String message = status == PackageInstaller.STATUS_FAILURE_ABORTED
                    ? "已取消更新，原版本仍可使用"
                    : "更新未完成，请重新检查更新后重试";
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /** Reports whether the user was actually notified, not merely whether a notification was sent. */
    private boolean showNotification(Context context, Intent prompt) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Returns false when notifications are off for the app, or when POST_NOTIFICATIONS is not
        // granted on API 33 and above.
        if (!manager.areNotificationsEnabled()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        String channel = "app_updates";
        // Creating an existing channel again does not reset the importance the user chose, so the
        // check below sees the user's own setting and returns false for IMPORTANCE_NONE.
        manager.createNotificationChannel(
                new NotificationChannel(channel, "应用更新", NotificationManager.IMPORTANCE_DEFAULT));
        if (manager.getNotificationChannel(channel).getImportance()
                == NotificationManager.IMPORTANCE_NONE) {
            return false;
        }
        // Request code NOTIFICATION_ID with FLAG_UPDATE_CURRENT makes a newer prompt replace the
        // extras of an earlier PendingIntent rather than create a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, prompt,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("拾日更新已准备好")
                .setContentText("轻点确认安装，现有数据将保留")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
        return true;
    }
}
