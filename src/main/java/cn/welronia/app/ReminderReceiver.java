/*
 * Receives the daily alarm that Reminders.schedule arms with Reminders.ACTION. It posts what is due
 * and arms the next day's alarm. Both steps read the store file, so they run off the main thread
 * while goAsync keeps the broadcast alive.
 */
package cn.welronia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Reminders.ACTION.equals(intent.getAction())) return;
        Context app = context.getApplicationContext();
        PendingResult result = goAsync();
        new Thread(() -> {
            // Each step is tried on its own, so a failed post still re-arms tomorrow's alarm.
            try { Reminders.notifyDue(app); } catch (Exception ignored) { }
            try { Reminders.schedule(app); } catch (Exception ignored) { }
            finally { result.finish(); }
        }, "reminders").start();
    }
}
