package cn.welronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The theme: each choice under 设置 › 主题 redraws the app in its palette. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {
    private static final int LIGHT_BG = 0xfffdfcf9, DARK_BG = 0xff141815;

    private MainActivity activity;

    private int background() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
    }

    private void choose(int item, String label) {
        Screen.tap(activity, "主题");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(item);
        Screen.idle();
        assertTrue(Screen.shows(activity, label + "  ›"));
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(activity, "设置");
    }

    @Test public void darkAndLightRedrawTheScreenAndBarsAndAutoFollowsADaySystem() {
        open();
        assertEquals(LIGHT_BG, background());
        choose(1, "深色");
        assertEquals(DARK_BG, background());
        assertEquals(DARK_BG, Ui.BG);
        assertEquals(DARK_BG, activity.getWindow().getStatusBarColor());
        choose(0, "浅色");
        assertEquals(LIGHT_BG, background());
        assertEquals(LIGHT_BG, activity.getWindow().getNavigationBarColor());
        // Light stays light, and the row still names the new choice.
        choose(2, "自动");
        assertEquals(LIGHT_BG, background());
    }

    @Test @Config(qualifiers = "night")
    public void autoFollowsANightSystem() {
        open();
        assertEquals(DARK_BG, background());
        choose(0, "浅色");
        assertEquals(LIGHT_BG, background());
        choose(2, "自动");
        assertEquals(DARK_BG, background());
    }
}
