package cn.welronia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.provider.Settings;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The daily reminder alarm and its broadcast, and the reminder rows of the settings. */
@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private MainActivity activity;

    private void openSettings() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(activity, "设置");
    }

    private long next() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        return alarm == null ? -1 : alarm.getTriggerAtMs();
    }

    private Intent started(String row) {
        Screen.tap(activity, row);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test public void timePickerRearmsAlarmWhoseBroadcastPostsDueItemsAndArmsTheNext() throws Exception {
        Reminder due = new Reminder();
        due.title = "还书";
        new Store(app).write(new Store.State(new ArrayList<>(Collections.singletonList(due)), null));
        openSettings();
        Screen.tap(activity, "每日提醒时间");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(0, 0);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZonedDateTime.now().getZone()).toInstant().toEpochMilli();
        Screen.waitFor(() -> next() == midnight);
        assertTrue(Screen.shows(activity, "00:00  ›"));
        assertEquals(1, alarms.getScheduledAlarms().size());

        PendingIntent operation = alarms.peekNextScheduledAlarm().operation;
        Intent fired = shadowOf(operation).getSavedIntent();
        assertEquals(Reminders.ACTION, fired.getAction());
        app.getSystemService(AlarmManager.class).cancel(operation);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.sendBroadcast(fired);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Screen.waitFor(() -> shadowOf(manager).getNotification(100) != null && next() != -1);
        Notification posted = shadowOf(manager).getNotification(100);
        assertEquals("还书", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(midnight, next());
    }

    @Test public void notificationExactAlarmAndBatteryRowsStartTheirSystemScreens() {
        openSettings();
        Screen.tap(activity, "通知权限");
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent notifications = started("通知权限");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(app.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        Intent exact = started("准时提醒");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        assertEquals("package:" + app.getPackageName(), exact.getDataString());
        Intent battery = started("后台与电池");
        assertNotNull(battery);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
    }
}
