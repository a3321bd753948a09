/*
 * Decides whether a Gregorian date falls on a given Chinese lunar month and day, read at noon in
 * Asia/Shanghai, for ReminderLogic.
 */
package cn.welronia.app;

import android.icu.util.ChineseCalendar;
import android.icu.util.TimeZone;

import java.time.LocalDate;
import java.time.ZoneId;

public final class LunarDates implements ReminderLogic.LunarResolver {
  @Override public boolean matches(LocalDate date, int month, int day) {
    ChineseCalendar calendar = calendar(date);
    // Leap months never match. MONTH is zero-based, so 1 is added before comparing.
    if (calendar.get(ChineseCalendar.IS_LEAP_MONTH) != 0
        || calendar.get(ChineseCalendar.MONTH) + 1 != month) return false;
    int monthDay = calendar.get(ChineseCalendar.DAY_OF_MONTH);
    if (monthDay == day) return true;
    // Day 30 falls on the last day of a 29-day month.
    if (day != 30 || monthDay != 29) return false;
    calendar.add(ChineseCalendar.DAY_OF_MONTH, 1);
    return calendar.get(ChineseCalendar.DAY_OF_MONTH) == 1;
  }

  private ChineseCalendar calendar(LocalDate date) {
    ChineseCalendar calendar = new ChineseCalendar(TimeZone.getTimeZone("Asia/Shanghai")); //$NON-NLS-1$
    // Noon keeps the instant well inside the same calendar day after the zone conversion.
    calendar.setTimeInMillis(date.atTime(12, 0).atZone(ZoneId.of("Asia/Shanghai")) //$NON-NLS-1$
        .toInstant().toEpochMilli());
    return calendar;
  }
}
