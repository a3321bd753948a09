/*
 * Turns the stored reminders into a single daily alarm and one grouped notification. `schedule`
 * cancels and re-arms one broadcast alarm for the next configured hour and minute, which are read
 * from the "settings" preferences. `notifyDue` checks each reminder with `ReminderLogic` and a
 * `LunarDates` resolver, then posts or refreshes notification ID 100. It records in the "delivery"
 * preferences which reminder IDs were already alerted today. Both methods accept either state
 * passed in or a fresh `Store` read, and the lock screen only ever gets a generic public version.
 */
package cn.welronia.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Schedules and posts privacy-safe local reminders. */
public final class Reminders {
    public static final String ACTION = "cn.welronia.app.REMIND";
    private static final String CHANNEL = "daily_reminders";

    private Reminders() {}

    /**
     * True only when notifications are enabled for the app, the channel is not muted (a channel
     * that does not exist yet counts as allowed), and, on API 33 and later, the POST_NOTIFICATIONS
     * runtime permission is granted.
     */
    public static boolean notificationsAllowed(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return manager.areNotificationsEnabled() &&
                (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean exactAllowed(Context context) {
        // Below API 31, exact alarms need no special access.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    /**
     * Falls back to 09:00 when nothing has been saved.
     */
    public static int hour(Context context) { return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("hour", 9); }
    public static int minute(Context context) { return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("minute", 0); }
    /**
     * `Locale.ROOT` keeps the digits ASCII; hour 9 and minute 5 give "09:05".
     */
    public static String time(Context context) { return String.format(Locale.ROOT, "%02d:%02d", hour(context), minute(context)); }

    /**
     * Creating a channel whose ID already exists updates it in place, so this can run before every
     * post.
     */
    public static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "生日与到期提醒", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("按设定时间提醒；逾期事项每天提醒直到完成");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public static void schedule(Context context) throws Exception { schedule(context, new Store(context).read()); }

    static void schedule(Context context, Store.State state) throws Exception {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // The same request code, component and action are used every time, so this PendingIntent
        // matches any earlier one and the cancel below removes the pending alarm.
        PendingIntent intent = PendingIntent.getBroadcast(context, 1,
                new Intent(context, ReminderReceiver.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarms.cancel(intent);
        // When every reminder is done, no alarm is left armed.
        if (state.reminders.stream().noneMatch(r -> !r.done)) return;
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime next = now.toLocalDate().atTime(hour(context), minute(context)).atZone(now.getZone());
        // Example: at exactly 09:00:00 with 09:00 configured, next is not after now, so tomorrow
        // at 09:00 is used.
        if (!next.isAfter(now)) next = next.toLocalDate().plusDays(1).atTime(hour(context), minute(context)).atZone(now.getZone());
        long at = next.toInstant().toEpochMilli();
        try {
            // If exact-alarm access is revoked between the check and the call, the
            // `SecurityException` falls back to an inexact alarm at the same time.
            if (exactAllowed(context)) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
            else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
        } catch (SecurityException ignored) { alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent); }
    }

    public static void notifyDue(Context context) throws Exception { notifyDue(context, new Store(context).read()); }

    static void notifyDue(Context context, Store.State state) throws Exception {
        channel(context);
        // The channel is created first so that `notificationsAllowed` sees its current importance.
        if (!notificationsAllowed(context)) return;
        LocalDate today = LocalDate.now();
        List<Reminder> due = new ArrayList<>();
        LunarDates lunar = new LunarDates();
        for (Reminder item : state.reminders) if (ReminderLogic.shouldNotify(item, today, lunar)) due.add(item);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // When nothing is due, any leftover notification is cleared.
        if (due.isEmpty()) { manager.cancel(100); return; }
        // Due items are never posted before the configured time of day, even if this runs earlier.
        if (LocalTime.now().isBefore(LocalTime.of(hour(context), minute(context)))) return;
        // Delivery is tracked per day and reminder ID, so each reminder
        // alerts at most once a day.
        SharedPreferences seen = context.getSharedPreferences("delivery", Context.MODE_PRIVATE);
        String day = today.toString();
        // Fresh means at least one due reminder has no stamp for today's date.
        boolean fresh = due.stream().anyMatch(r -> !day.equals(seen.getString(r.id, "")));
        boolean alreadyVisible = Arrays.stream(manager.getActiveNotifications())
                .anyMatch(active -> active.getId() == 100);
        // With nothing new and the earlier notification already dismissed, nothing is reposted for
        // the rest of the day.
        if (!fresh && !alreadyVisible) return;
        // The title counts every due item, while the inbox lines below list at most the first six.
        String title = due.size() == 1 ? due.get(0).title : "今天有 " + due.size() + " 件值得记住的事";
        Notification.InboxStyle style = new Notification.InboxStyle();
        for (int i = 0; i < Math.min(6, due.size()); i++) {
            Reminder item = due.get(i);
            style.addLine(item.title + " · " + ReminderLogic.relativeLabel(ReminderLogic.daysUntil(item, today, lunar)));
        }
        manager.notify(100, builder(context).setContentTitle(title)
                .setContentText("生日与到期提醒，轻点查看").setStyle(style)
                .setOnlyAlertOnce(!fresh).build());
        // Stamps are written only after `notify` succeeds, so an exception leaves the reminders
        // unstamped.
        if (fresh) {
            SharedPreferences.Editor edit = seen.edit();
            for (Reminder item : due) edit.putString(item.id, day);
            edit.apply();
        }
    }

    private static Notification.Builder builder(Context context) {
        // `CLEAR_TOP` with `SINGLE_TOP` brings back an existing `MainActivity` instead of stacking
        // a new one.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        // This stripped version is shown on a secure lock screen in place of the private content.
        Notification publicVersion = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("拾日").setContentText("你有一条日程提醒").build();
        return new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF245B4D).setContentIntent(open).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(publicVersion);
    }
}
