/*
 * Works out when a reminder next falls due and whether it should be notified on a given day.
 * `occurrence` does the core work: one-off reminders return their stored ISO date, solar birthdays
 * roll forward to this year or next, and lunar birthdays are found by scanning forward day by day
 * through a resolver the caller supplies. `daysUntil` and `shouldNotify` both build on
 * `occurrence`. Each entry point runs `validate` first, so a malformed reminder fails with
 * `IllegalArgumentException` and never yields a strange date.
 */
package cn.welronia.app;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Year;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

/** Date and recurrence rules for reminders. */
public final class ReminderLogic {
    private ReminderLogic() {}

    /**
     * The resolver only answers yes or no for one solar day, so an implementation never has to
     * convert from lunar dates back to solar ones.
     */
    public interface LunarResolver {
        /**
         * Returns true when {@code solar} falls on the given lunar month and day.
         */
        boolean matches(LocalDate solar, int lunarMonth, int lunarDay);
    }

    /** The next date a birthday falls on, or the fixed date of a one-off reminder. */
    public static LocalDate occurrence(Reminder item, LocalDate today, LunarResolver lunar) {
        requireNonNull(item, "提醒不能为空");
        requireNonNull(today, "今天不能为空");
        validate(item);
        // One-off reminders ignore month, day and today, so the returned date may be in the past
        // and give negative day counts further on.
        if (!item.birthday) return parseDate(item.date);
        if (!item.lunar) {
            // Example: with today 2024-05-10, a 5/9 birthday gives 2024-05-09, which is before
            // today, so 2025-05-09 is returned; a 5/10 birthday returns today itself.
            LocalDate candidate = safeBirthday(today.getYear(), item.month, item.day);
            return candidate.isBefore(today) ? safeBirthday(today.getYear() + 1, item.month, item.day) : candidate;
        }
        // The resolver is required only on this path, so solar and one-off reminders may pass
        // null.
        if (lunar == null) throw new IllegalArgumentException("农历提醒必须提供农历解析器");
        // Search day by day for the next matching lunar date.
        for (int i = 0; i < 400; i++) {
            LocalDate date = today.plusDays(i);
            boolean matched;
            // Resolver failures are rewrapped so callers only ever see `IllegalArgumentException`.
            try {
                matched = lunar.matches(date, item.month, item.day);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("农历日期解析失败", e);
            }
            if (matched) return date;
        }
        throw new IllegalArgumentException("未来400天内找不到农历日期");
    }

    /** Lunar occurrences are searched rather than approximated. */
    public static long daysUntil(Reminder item, LocalDate today, LunarResolver lunar) {
        // The result is negative for an overdue one-off reminder, and zero when the date is today.
        return ChronoUnit.DAYS.between(today, occurrence(item, today, lunar));
    }

    /**
     * Non-recurring events keep notifying once overdue, while birthdays are
     * notified only within their selected lead time.
     */
    public static boolean shouldNotify(Reminder item, LocalDate today, LunarResolver lunar) {
        requireNonNull(item, "提醒不能为空");
        validate(item);
        if (item.done) return false;
        long days = daysUntil(item, today, lunar);
        // Example with leadDays 3: a birthday 3 days away gives true and one 4 days away gives
        // false; a one-off reminder 5 days overdue (-5) gives true, because only the upper bound
        // applies to it.
        return item.birthday ? days >= 0 && days <= item.leadDays : days <= item.leadDays;
    }

    /**
     * Negative counts become an overdue label, so -3 shows three days overdue.
     */
    public static String relativeLabel(long days) {
        if (days == 0) return "今天";
        if (days == 1) return "明天";
        if (days > 1) return days + "天后";
        return "已逾期" + (-days) + "天";
    }

    public static void validate(Reminder item) {
        requireNonNull(item, "提醒不能为空");
        if (item.title == null || item.title.trim().isEmpty()) throw new IllegalArgumentException("标题不能为空");
        if (item.title.trim().length() > 80) throw new IllegalArgumentException("标题不能超过80个字符");
        if (item.note == null) throw new IllegalArgumentException("备注不能为空");
        if (item.note.length() > 2_000) throw new IllegalArgumentException("备注不能超过2000个字符");
        if (item.leadDays < 0 || item.leadDays > 30) throw new IllegalArgumentException("提前天数必须在0到30之间");
        // The date is parsed and its year is range-checked for birthdays as well, so every
        // reminder needs a valid date field.
        LocalDate date = parseDate(item.date);
        if (date.getYear() < 1900 || date.getYear() > 2200) throw new IllegalArgumentException("日期年份必须在1900到2200之间");
        if (item.birthday) {
            if (!item.lunar) {
                // 2000 is a leap year, so 2/29 passes while 2/30, 4/31 or month 13 throw.
                try { LocalDate.of(2_000, item.month, item.day); }
                catch (DateTimeException e) { throw new IllegalArgumentException("生日月份或日期无效", e); }
            } else if (item.month < 1 || item.month > 12 || item.day < 1 || item.day > 30) {
                throw new IllegalArgumentException("农历月份必须为1到12，日期必须为1到30");
            }
        }
    }

    private static LocalDate safeBirthday(int year, int month, int day) {
        // Feb 29 birthdays fall on Feb 28 in common years, so year 2023 gives 2023-02-28.
        if (month == 2 && day == 29 && !Year.isLeap(year)) return LocalDate.of(year, 2, 28);
        return LocalDate.of(year, month, day);
    }

    private static LocalDate parseDate(String value) {
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException("日期不能为空");
        // `LocalDate.parse` accepts only the ISO yyyy-MM-dd form.
        try { return LocalDate.parse(value); }
        catch (DateTimeParseException e) { throw new IllegalArgumentException("日期必须是有效的ISO日期", e); }
    }

    /**
     * Throws `IllegalArgumentException` rather than `NullPointerException`, so every validation
     * failure shares one exception type.
     */
    private static void requireNonNull(Object value, String message) {
        if (value == null) throw new IllegalArgumentException(message);
    }
}
