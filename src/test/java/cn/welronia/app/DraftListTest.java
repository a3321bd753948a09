/*
 * Drives one flow through the draft list at a fixed screen size: a draft typed in the editor
 * appears after resume, then search, pin and unpin, moving to the bin, opening the bin and
 * restoring. list finds the screen's ListView, press climbs from a title to its row and clicks or
 * long-clicks it, and search types a query and lets the delayed filter run.
 */
package cn.welronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The draft list: ＋, search, pin and unpin, the bin and restoring from it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DraftListTest {
    private DraftActivity activity;

    /**
     * First ListView in the window's view tree.
     */
    private ListView list() { return (ListView) Screen.views(activity.getWindow().getDecorView()).stream().filter(v -> v instanceof ListView).findFirst().get(); }

    private void press(String title, boolean longPress) {
        View row = Screen.find(activity, title);
        while (row.getParent() != list()) row = (View) row.getParent();
        if (longPress) row.performLongClick(); else list().performItemClick(row, list().getPositionForView(row), 0);
        Screen.idle();
    }

    private void search(String query) {
        ((EditText) Screen.find(activity, "搜索草稿")).setText(query);
        // The search is applied after a delay; advancing 120 ms lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
    }

    @Test public void newDraftAppearsAndSearchPinBinRestoreWork() {
        Drafts.save(Drafts.draft("买菜清单", "鸡蛋 50%_off"));
        Drafts.save(Drafts.draft("周报", "本周进展"));
        ActivityController<DraftActivity> controller = Robolectric.buildActivity(DraftActivity.class).setup();
        activity = controller.get();
        Screen.waitFor(() -> Screen.shows(activity, "周报"));

        Screen.tap(activity, "新建草稿");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The list only requests the editor intent, so the test builds the editor itself from that
        // intent.
        DraftEditorActivity editor = Robolectric.buildActivity(DraftEditorActivity.class, started).setup().get();
        ((EditText) Screen.find(editor, "草稿正文")).append("新的灵感");
        Screen.tap(editor, "返回");
        assertTrue(editor.isFinishing());
        // The list reloads on resume, which is when the new draft becomes visible.
        controller.pause().resume();
        Screen.waitFor(() -> Screen.shows(activity, "新的灵感"));

        // "50%_" must match literally: only 买菜清单 contains it, so % and _ act as no wildcards.
        search("50%_");
        Screen.waitFor(() -> list().getCount() == 1 && Screen.shows(activity, "买菜清单"));
        search("");
        Screen.waitFor(() -> list().getCount() == 3);

        press("周报", true);
        Drafts.menu("置顶");
        // A pinned row shows the 置顶 prefix and sorts to position 0.
        Screen.waitFor(() -> Screen.shows(activity, "置顶 · "));
        assertEquals("周报", ((Draft) list().getItemAtPosition(0)).title);
        press("周报", true);
        Drafts.menu("取消置顶");
        Screen.waitFor(() -> !Screen.shows(activity, "置顶 · "));

        press("买菜清单", true);
        Drafts.menu("移入回收站");
        Screen.waitFor(() -> list().getCount() == 2);
        assertEquals("已移入回收站", ShadowToast.getTextOfLatestToast());
        assertTrue(!Screen.shows(activity, "买菜清单"));

        Screen.tap(activity, "更多");
        Drafts.menu("回收站");
        Screen.waitFor(() -> list().getCount() == 1 && Screen.shows(activity, "买菜清单"));
        assertTrue(Screen.shows(activity, "回收站"));
        press("买菜清单", false);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitFor(() -> list().getCount() == 0 && "已恢复".equals(ShadowToast.getTextOfLatestToast()));
        // Back leaves the bin and shows all three drafts again.
        activity.onBackPressed();
        Screen.waitFor(() -> list().getCount() == 3 && Screen.shows(activity, "买菜清单"));
    }
}
