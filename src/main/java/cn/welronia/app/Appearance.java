/*
 * Reads the theme choice that MainActivity.chooseAppearance writes under "appearance" in the
 * "settings" preferences: "light", "dark" or "auto" (the default), where "auto" follows the
 * system's night mode. apply sets both the Ui palette and the activity's window theme.
 */
package cn.welronia.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

/** The light, dark or system-following appearance shared by every screen. */
final class Appearance {
    private Appearance() {}

    static String mode(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("appearance", "auto");
    }

    static String label(Context context) {
        switch (mode(context)) {
            case "light": return "浅色";
            case "dark": return "深色";
            default: return "自动";
        }
    }

    static boolean dark(Context context) {
        switch (mode(context)) {
            case "light": return false;
            case "dark": return true;
            default:
                return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    static void apply(Activity activity) {
        boolean dark = dark(activity);
        Ui.palette(dark);
        activity.setTheme(dark ? R.style.AppThemeDark : R.style.AppTheme);
    }
}
