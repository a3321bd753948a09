/*
 * Drives MainActivity's schedule tab as a user would. It opens the editor dialog, types into
 * fields found by hint, picks spinner entries and dates through DatePickerDialog, saves, then
 * reads the list, the summary card and the Store file. The helpers share the activity field set by
 * open(). Each dialog is taken as the latest one shown, so a helper must run right after the tap
 * that opens its dialog. The tests cover a dated item's whole life, solar leap-day and lunar
 * birthdays, the filter chips, and both paths of the calendar button.
 */
package cn.welronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.icu.util.ChineseCalendar;
import android.icu.util.TimeZone;
import android.view.View;
import android.widget.Spinner;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The schedule tab, driven through MainActivity's buttons, dialogs and spinners. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Read once per test; the expected dates assume the test does not cross midnight.
     */
    private final LocalDate today = LocalDate.now();
    private MainActivity activity;

    private void open() { activity = Robolectric.buildActivity(MainActivity.class).setup().get(); Screen.idle(); }

    private static View root(AlertDialog dialog) { return dialog.getWindow().getDecorView(); }

    /**
     * index is the spinner's place in the dialog's view tree. The idle call lets the posted
     * selection callbacks run before the test goes on.
     */
    private static void spin(AlertDialog dialog, int index, int position) {
        List<Spinner> spinners = new ArrayList<>();
        for (View view : Screen.views(root(dialog))) if (view instanceof Spinner) spinners.add((Spinner) view);
        spinners.get(index).setSelection(position);
        Screen.idle();
    }

    /**
     * shown is the date text on the control that opens the picker; updateDate takes 0-based
     * months, hence the -1.
     */
    private static void pick(AlertDialog dialog, String shown, LocalDate date) {
        Screen.tap(root(dialog), shown);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    private AlertDialog editor(String opener) {
        Screen.tap(activity, opener);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Taps the item's edit control and chooses entry item from the menu that opens: 0 edits and 1
     * deletes in the tests below. It returns the dialog that choice opens.
     */
    private AlertDialog menu(String title, int item) {
        Screen.tap(activity, "编辑" + title);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Screen.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void save(AlertDialog dialog, String shown) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitFor(() -> Screen.shows(activity, shown));
    }

    /**
     * Each listed item has a control labelled 编辑 plus its title, so a null means the item is not
     * in the current list.
     */
    private boolean listed(String title) { return Screen.find(activity, "编辑" + title) != null; }

    /**
     * Sets both the date and the month and day from one date, so the item is complete whether it
     * is dated or a birthday.
     */
    private static Reminder item(String title, LocalDate date, boolean birthday, boolean done) {
        Reminder item = new Reminder();
        item.title = title; item.date = date.toString(); item.birthday = birthday; item.done = done;
        item.month = date.getMonthValue(); item.day = date.getDayOfMonth();
        return item;
    }

    @Test public void datedItemIsAddedEditedMarkedDoneRestoredAndDeleted() throws Exception {
        open();
        AlertDialog add = editor("＋ 新建");
        Screen.field(add, "例如：妈妈的生日 / 驾照到期").setText("驾照到期");
        Screen.field(add, "可留空").setText("带上照片");
        pick(add, today.toString(), today.plusDays(10));
        // Third spinner, entry 3, sets the lead days; the stored item below must have 7.
        spin(add, 2, 3);
        save(add, "驾照到期");
        assertTrue(Screen.shows(activity, "10天后"));
        assertTrue(Screen.shows(activity, "带上照片"));
        Reminder saved = new Store(activity).read().reminders.get(0);
        assertEquals(7, saved.leadDays);
        assertEquals(today.plusDays(10).toString(), saved.date);

        AlertDialog edit = menu("驾照到期", 0);
        Screen.field(edit, "例如：妈妈的生日 / 驾照到期").setText("护照到期");
        // Moving the date two days back makes the item overdue, shown as 已逾期2天.
        pick(edit, today.plusDays(10).toString(), today.minusDays(2));
        save(edit, "已逾期2天");
        assertTrue(listed("护照到期"));
        assertFalse(listed("驾照到期"));

        // Done items leave the default list. The 已完成 chip shows them, 恢复提醒 moves one back, and the
        // 全部 chip lists it again.
        Screen.tap(activity, "标记完成");
        Screen.waitFor(() -> Screen.shows(activity, "暂无日程"));
        Screen.tap(activity, "已完成");
        assertTrue(listed("护照到期"));
        Screen.tap(activity, "恢复提醒");
        Screen.waitFor(() -> Screen.shows(activity, "暂无已完成事项"));
        Screen.tap(activity, "全部");
        assertTrue(listed("护照到期"));

        // Menu entry 1 asks for confirmation; confirming removes the item from both the screen and
        // the stored file.
        AlertDialog confirm = menu("护照到期", 1);
        assertEquals("删除这条日程？", shadowOf(confirm).getTitle());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitFor(() -> Screen.shows(activity, "暂无日程"));
        assertTrue(new Store(activity).read().reminders.isEmpty());
    }

    @Test public void solarLeapDayAndLunarBirthdaysShowNextDateAndDayCount() throws Exception {
        open();
        AlertDialog solar = editor("＋ 新建");
        // First spinner, entry 1, makes the item a birthday; only the month and day of 2000-02-29
        // matter.
        spin(solar, 0, 1);
        Screen.field(solar, "例如：妈妈的生日 / 驾照到期").setText("闰日生日");
        pick(solar, today.toString(), LocalDate.of(2000, 2, 29));
        save(solar, "闰日生日");
        // The expected next date is the last day of February this year, or next year if that has
        // passed, so it is February 28 in a common year.
        LocalDate leap = YearMonth.of(today.getYear(), 2).atEndOfMonth();
        if (leap.isBefore(today)) leap = YearMonth.of(today.getYear() + 1, 2).atEndOfMonth();
        assertTrue(Screen.shows(activity, ReminderLogic.relativeLabel(ChronoUnit.DAYS.between(today, leap))));
        assertTrue(Screen.shows(activity, "公历 2月29日 · 每年"));

        // Searches forward from today plus 11 days, at noon in Shanghai, for a date in no leap
        // lunar month with a lunar day of 28 or less. offset ends as that date's distance in days,
        // and the lunar birthday must show it.
        int offset = 10;
        ChineseCalendar lunar = new ChineseCalendar(TimeZone.getTimeZone("Asia/Shanghai"));
        do {
            lunar.setTimeInMillis(today.plusDays(++offset).atTime(12, 0).atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli());
        } while (lunar.get(ChineseCalendar.IS_LEAP_MONTH) != 0 || lunar.get(ChineseCalendar.DAY_OF_MONTH) > 28);
        int month = lunar.get(ChineseCalendar.MONTH) + 1;
        AlertDialog moon = editor("＋ 新建");
        spin(moon, 0, 1);
        // Second spinner, entry 1, selects the lunar calendar, after which the 月 and 日 fields are
        // filled in.
        spin(moon, 1, 1);
        Screen.field(moon, "例如：妈妈的生日 / 驾照到期").setText("奶奶生日");
        Screen.field(moon, "月").setText(String.valueOf(month));
        Screen.field(moon, "日").setText(String.valueOf(lunar.get(ChineseCalendar.DAY_OF_MONTH)));
        save(moon, "奶奶生日");
        assertTrue(Screen.shows(activity, offset + "天后"));
        assertTrue(Screen.shows(activity, month + "月·农历"));
    }

    @Test public void filterChipsAndSummaryCardCount() throws Exception {
        // Seeds the store before the activity opens: one item overdue by 2 days, items due in 3
        // and 8 days, a birthday in 5, and one done today.
        new Store(RuntimeEnvironment.getApplication()).write(new Store.State(new ArrayList<>(Arrays.asList(
                item("交电费", today.minusDays(2), false, false), item("体检", today.plusDays(3), false, false),
                item("阿明生日", today.plusDays(5), true, false), item("远足", today.plusDays(8), false, false),
                item("旧事", today, false, true))), null));
        open();
        // The summary counts only open items: the 3-day and 5-day ones fall within 7 days, the
        // 8-day one does not, and the done item counts nowhere; the overdue item is counted on its
        // own.
        assertTrue(Screen.shows(activity, "未来 7 天  2 件"));
        assertTrue(Screen.shows(activity, "逾期待办  1 件"));
        assertTrue(Screen.shows(activity, "天前已到期"));
        // Each row gives a chip and then the only titles it may list: 全部 leaves out the done item,
        // 生日 and 事项 split items by kind, and 已完成 shows only the done one.
        String[][] chips = {{"全部", "交电费", "体检", "阿明生日", "远足"}, {"生日", "阿明生日"},
                {"事项", "交电费", "体检", "远足"}, {"已完成", "旧事"}};
        for (String[] chip : chips) {
            Screen.tap(activity, chip[0]);
            assertTrue(Screen.find(activity, chip[0]).isSelected());
            List<String> shown = Arrays.asList(chip).subList(1, chip.length);
            for (String title : new String[] {"交电费", "体检", "阿明生日", "远足", "旧事"})
                assertEquals(chip[0] + " " + title, shown.contains(title), listed(title));
        }
    }

    @Test public void calendarButtonOpensTheCalendarAppElseTheInAppDialog() {
        open();
        // With activity checking on, no calendar app is registered yet, so the button must show
        // its own 日历 dialog and start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Screen.tap(activity, "打开日历");
        AlertDialog fallback = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("日历", shadowOf(fallback).getTitle());
        fallback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Screen.shows(root(fallback), "已选今天"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registers an activity for VIEW intents on content URIs with the com.android.calendar
        // authority, so the second tap resolves to it instead of the dialog.
        ComponentName calendar = new ComponentName("com.android.calendar", "com.android.calendar.AllInOneActivity");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(calendar);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataAuthority("com.android.calendar", null);
        packages.addIntentFilterForActivity(calendar, filter);
        fallback.dismiss();
        Screen.tap(activity, "打开日历");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The URI path must be time followed by epoch milliseconds that fall on today in the
        // default zone.
        List<String> path = started.getData().getPathSegments();
        assertEquals("time", path.get(0));
        assertEquals(today, java.time.Instant.ofEpochMilli(Long.parseLong(path.get(1))).atZone(ZoneId.systemDefault()).toLocalDate());
        // The latest dialog is not showing, so the second tap opened no dialog of its own.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
