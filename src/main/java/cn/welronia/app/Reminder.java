/*
 * Mutable reminder record: each instance gets a random UUID id, today's ISO date string and three
 * lead days.
 */
package cn.welronia.app;

import java.time.LocalDate;
import java.util.UUID;

public class Reminder {
    public String id = UUID.randomUUID().toString();
    public String title = "";
    public String note = "";
    public String date = LocalDate.now().toString();
    public boolean birthday;
    public boolean lunar;
    public int month, day, leadDays = 3;
    public boolean done;
}
