/*
 * Opens the system calendar app on today's date for the schedule tab's calendar button. When no
 * app takes the intent, the caller's fallback (the in-app calendar dialog) runs instead.
 */
package cn.welronia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.CalendarContract;

final class CalendarLauncher {
    private CalendarLauncher() {}

    static void open(Activity activity, Runnable fallback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.appendId(
                CalendarContract.CONTENT_URI.buildUpon().appendPath("time"), System.currentTimeMillis()).build());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            fallback.run();
        }
    }
}
