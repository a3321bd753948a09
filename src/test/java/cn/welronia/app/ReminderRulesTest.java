/*
 * Tests the rules under the schedule without screens. These cover ReminderLogic's validation
 * messages, next-occurrence and day-count arithmetic for solar and lunar birthdays, and which
 * reminders should notify. They also cover Store's file format and size limits, and
 * Reminders.notifyDue's set hour and alert-once behaviour. Reminders are built by birthday() and
 * dated() against the fixed day 2024-05-10, and fails() checks each failure by its exact message.
 * Lunar cases use LunarDates or lambdas with its (date, month, day) shape.
 */
package cn.welronia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the schedule: ReminderLogic, Store, and Reminders.notifyDue. */
@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {
    private static final LocalDate DAY = LocalDate.of(2024, 5, 10);
    private static final LunarDates LUNAR = new LunarDates();
    private final Application app = RuntimeEnvironment.getApplication();

    private static Reminder birthday(int month, int day, boolean lunar) {
        Reminder item = new Reminder();
        item.title = "生日"; item.birthday = true; item.lunar = lunar; item.month = month; item.day = day;
        return item;
    }

    private static Reminder dated(LocalDate date) {
        Reminder item = new Reminder();
        item.title = "事项"; item.date = date.toString();
        return item;
    }

    /**
     * Passes only when the action throws with exactly this message. The AssertionError from fail
     * is an Error, not an Exception, so this catch does not swallow it.
     */
    private static void fails(String message, Callable<?> action) {
        try { action.call(); fail(message); }
        catch (Exception e) { assertEquals(message, e.getMessage()); }
    }

    /**
     * Starts from a valid item dated DAY and changes one field, so any failure can come only from
     * that field.
     */
    private static void invalid(String message, Consumer<Reminder> change) {
        Reminder item = dated(DAY);
        change.accept(item);
        fails(message, () -> { ReminderLogic.validate(item); return null; });
    }

    @Test public void validationNamesTheBadField() {
        // A title of one space counts as empty.
        invalid("标题不能为空", r -> r.title = " ");
        invalid("标题不能超过80个字符", r -> r.title = "x".repeat(81));
        invalid("备注不能为空", r -> r.note = null);
        invalid("备注不能超过2000个字符", r -> r.note = "x".repeat(2001));
        invalid("提前天数必须在0到30之间", r -> r.leadDays = 31);
        invalid("日期必须是有效的ISO日期", r -> r.date = "2024/05/10");
        invalid("日期年份必须在1900到2200之间", r -> r.date = "2201-01-01");
        // February 30 fails as a solar birthday. A solar 2-29 passes, and lunar 12-30 passes
        // because lunar days run from 1 to 30.
        invalid("生日月份或日期无效", r -> { r.birthday = true; r.month = 2; r.day = 30; });
        invalid("农历月份必须为1到12，日期必须为1到30", r -> { r.birthday = r.lunar = true; r.month = 13; r.day = 1; });
        ReminderLogic.validate(birthday(2, 29, false));
        ReminderLogic.validate(birthday(12, 30, true));
    }

    @Test public void solarBirthdaysRollOverAndLeapDayFallsOnFebruary28() {
        // From 2024-05-10, a 5-9 birthday has already passed this year, so the next one is
        // 2025-05-09; a 5-10 birthday is today, giving 0 days.
        assertEquals(LocalDate.of(2025, 5, 9), ReminderLogic.occurrence(birthday(5, 9, false), DAY, null));
        assertEquals(0, ReminderLogic.daysUntil(birthday(5, 10, false), DAY, null));
        // A 2-29 birthday falls on February 28 in the common years 2023 and 2025, and on February
        // 29 in the leap year 2024.
        assertEquals(LocalDate.of(2023, 2, 28), ReminderLogic.occurrence(birthday(2, 29, false), LocalDate.of(2023, 1, 10), null));
        assertEquals(LocalDate.of(2024, 2, 29), ReminderLogic.occurrence(birthday(2, 29, false), LocalDate.of(2023, 3, 1), null));
        assertEquals(LocalDate.of(2025, 2, 28), ReminderLogic.occurrence(birthday(2, 29, false), LocalDate.of(2024, 3, 1), null));
        // Dated items are not rolled forward, so a date five days past gives -5.
        assertEquals(-5, ReminderLogic.daysUntil(dated(DAY.minusDays(5)), DAY, null));
    }

    @Test public void lunarSearchFindsTheNextMatchAndReportsFailures() {
        LocalDate newYear = LocalDate.of(2025, 1, 1);
        // From 2025-01-01, lunar 1-1 is January 29, lunar 12-30 is the day before it, and lunar
        // 8-15 is October 6.
        assertEquals(LocalDate.of(2025, 1, 29), ReminderLogic.occurrence(birthday(1, 1, true), newYear, LUNAR));
        assertEquals(LocalDate.of(2025, 1, 28), ReminderLogic.occurrence(birthday(12, 30, true), newYear, LUNAR));
        assertEquals(LocalDate.of(2025, 10, 6), ReminderLogic.occurrence(birthday(8, 15, true), newYear, LUNAR));
        // 2025-07-04 matches lunar 6-10 but is before the start day 2025-07-05, and 2025-08-03
        // does not match, so the next match must fall in another year.
        assertTrue(LUNAR.matches(LocalDate.of(2025, 7, 4), 6, 10));
        assertFalse(LUNAR.matches(LocalDate.of(2025, 8, 3), 6, 10));
        assertNotEquals(2025, ReminderLogic.occurrence(birthday(6, 10, true), LocalDate.of(2025, 7, 5), LUNAR).getYear());
        Reminder lunar = birthday(3, 3, true);
        // Three failure cases have their own messages: no resolver, a resolver that never matches
        // within the 400-day search, and a resolver that throws.
        fails("农历提醒必须提供农历解析器", () -> ReminderLogic.occurrence(lunar, DAY, null));
        fails("未来400天内找不到农历日期", () -> ReminderLogic.occurrence(lunar, DAY, (d, m, n) -> false));
        fails("农历日期解析失败", () -> ReminderLogic.occurrence(lunar, DAY, (d, m, n) -> { throw new IllegalStateException(); }));
    }

    @Test public void birthdaysNotifyWithinLeadDaysAndOverdueItemsUntilDone() {
        Reminder soon = birthday(5, 13, false), later = birthday(5, 14, false), today = birthday(5, 10, false);
        // With leadDays left unset, a birthday 3 days away notifies and one 4 days away does not;
        // today's birthday notifies too.
        assertTrue(ReminderLogic.shouldNotify(soon, DAY, null));
        assertFalse(ReminderLogic.shouldNotify(later, DAY, null));
        assertTrue(ReminderLogic.shouldNotify(today, DAY, null));
        // A dated item notifies once its date is reached and keeps notifying while overdue, but
        // not 4 days ahead; done silences both kinds.
        Reminder overdue = dated(DAY.minusDays(5)), ahead = dated(DAY.plusDays(4));
        assertTrue(ReminderLogic.shouldNotify(overdue, DAY, null));
        assertFalse(ReminderLogic.shouldNotify(ahead, DAY, null));
        overdue.done = soon.done = true;
        assertFalse(ReminderLogic.shouldNotify(overdue, DAY, null));
        assertFalse(ReminderLogic.shouldNotify(soon, DAY, null));
    }

    @Test public void storeRoundTripsAndRejectsBadFiles() throws Exception {
        Store store = new Store(app);
        Reminder lunar = birthday(8, 15, true);
        lunar.note = "中秋"; lunar.leadDays = 7;
        Reminder done = dated(DAY);
        done.done = true;
        // A 60-byte vault filled with 7s must come back byte for byte.
        byte[] vault = new byte[60];
        Arrays.fill(vault, (byte) 7);
        store.write(new Store.State(new ArrayList<>(Arrays.asList(lunar, done)), vault));
        Store.State read = store.read();
        assertEquals(Store.remindersJson(Arrays.asList(lunar, done)).toString(), Store.remindersJson(read.reminders).toString());
        assertArrayEquals(vault, read.vault);

        File file = new File(app.getFilesDir(), "state.json");
        // Rewriting the saved file with schema 2 must be refused as an unsupported version.
        Files.writeString(file.toPath(), new JSONObject(Files.readString(file.toPath())).put("schema", 2).toString());
        fails("不支持的数据版本", store::read);
        // Schema 1 is restored but the vault is replaced by a short string, which read must report
        // as damaged vault data.
        Files.writeString(file.toPath(), new JSONObject(Files.readString(file.toPath())).put("schema", 1).put("vault", "AAAA").toString());
        fails("密码数据损坏", store::read);

        String id = UUID.randomUUID().toString();
        // The two ids differ only in letter case and still count as duplicates.
        JSONArray twice = Store.remindersJson(Arrays.asList(lunar, lunar));
        twice.getJSONObject(0).put("id", id);
        twice.getJSONObject(1).put("id", id.toUpperCase());
        fails("重复记录编号", () -> Store.parseReminders(twice));
        // 1001 reminders are refused both when encoding and when parsing. Even empty objects give
        // the count message, so the count is checked before any item is read.
        List<Reminder> many = new ArrayList<>(Collections.nCopies(1001, done));
        fails("日程最多1000条", () -> Store.remindersJson(many));
        JSONArray big = new JSONArray();
        for (int i = 0; i < 1001; i++) big.put(new JSONObject());
        fails("日程最多1000条", () -> Store.parseReminders(big));
        // readLimited accepts exactly the limit of 8192 bytes and refuses 9000.
        fails("文件过大", () -> Store.readLimited(new ByteArrayInputStream(new byte[9000]), 8192));
        assertEquals(8192, Store.readLimited(new ByteArrayInputStream(new byte[8192]), 8192).length);
    }

    @Test public void notifyDueWaitsForTheSetTimeAndAlertsOnceADay() throws Exception {
        // Saved so the finally block can restore the JVM default zone for the tests that follow.
        TimeZone zone = TimeZone.getDefault();
        int utc = LocalTime.now(ZoneOffset.UTC).toSecondOfDay();
        // Picks an offset that puts local time near 12:00: 12 h minus the current UTC seconds, cut
        // to 15-minute steps. At 03:20 UTC (12000 s), (43200 - 12000) / 900 * 900 = 30600 s, or
        // +08:30, so it is 11:50 local. Either way local time ends up between hours 11 and 13.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((12 * 3600 - utc) / 900 * 900)));
        try {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            Store.State state = new Store.State(new ArrayList<>(Collections.singletonList(dated(LocalDate.now()))), null);
            // With the hour setting at 13, nothing is posted yet.
            app.getSharedPreferences("settings", 0).edit().putInt("hour", 13).apply();
            Reminders.notifyDue(app, state);
            assertNull(shadowOf(manager).getNotification(100));

            app.getSharedPreferences("settings", 0).edit().putInt("hour", 11).apply();
            Reminders.notifyDue(app, state);
            Notification first = shadowOf(manager).getNotification(100);
            assertEquals("事项", first.extras.getString(Notification.EXTRA_TITLE));
            // The day's first posting alerts. The repeat call re-posts with FLAG_ONLY_ALERT_ONCE,
            // so it stays silent.
            assertEquals(0, first.flags & Notification.FLAG_ONLY_ALERT_ONCE);
            Reminders.notifyDue(app, state);
            assertTrue((shadowOf(manager).getNotification(100).flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
            // Once notification 100 is cancelled, the same content is not posted again that day.
            manager.cancel(100);
            Reminders.notifyDue(app, state);
            assertNull(shadowOf(manager).getNotification(100));

            // Adding yesterday's overdue item changes the content, so a new alerting notification
            // with a two-item title is posted under id 100.
            state.reminders.add(dated(LocalDate.now().minusDays(1)));
            Reminders.notifyDue(app, state);
            Notification second = shadowOf(manager).getNotification(100);
            assertEquals("今天有 2 件值得记住的事", second.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(0, second.flags & Notification.FLAG_ONLY_ALERT_ONCE);
            // With every item done, nothing is due and notification 100 is removed.
            for (Reminder item : state.reminders) item.done = true;
            Reminders.notifyDue(app, state);
            assertNull(shadowOf(manager).getNotification(100));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
