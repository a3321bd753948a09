/*
 * Resolves this package's launcher activity the way a home screen would and starts it with
 * Robolectric on a 411 by 891 dp xxhdpi screen with native graphics. It checks that the activity
 * is MainActivity with the schedule tab selected and all five navigation items present. It then
 * draws the window into a bitmap and writes it to target/screenshots/start.png.
 */
package cn.welronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher activity named by the manifest opens on the schedule tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LaunchTest {
    @Test public void launcherOpensScheduleTabAndWritesScreenshot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Limiting the query to this package keeps launcher activities from other packages out of
        // the match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        assertNotNull("the manifest names no launcher", launcher);
        // The class name is read from the manifest at run time, so the cast is unchecked;
        // Class.forName fails the test if no such class exists.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        Screen.idle();

        assertEquals(MainActivity.class, activity.getClass());
        assertTrue(Screen.shows(activity, "最近日程"));
        for (String item : new String[] {"日程", "草稿", "密码", "资讯", "设置"}) assertNotNull(item, Screen.find(activity, item));
        assertTrue(Screen.find(activity, "日程").isSelected());

        View decor = activity.getWindow().getDecorView();
        // setup() has already laid out the window at the configured size, so the width and height
        // are non-zero, which createBitmap requires.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File shot = new File("target/screenshots/start.png");
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // A non-empty file shows that compress actually wrote PNG data.
        assertTrue(shot.length() > 0);
    }
}
