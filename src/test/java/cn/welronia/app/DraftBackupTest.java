/*
 * Tests draft backup files end to end. The first test drives the list screen's menu to export the
 * stored drafts to a picked document, deletes the database, and imports the bytes into a fresh
 * activity. It then checks that ids, titles, sources and timestamps come back, and that importing
 * the same file again skips the unchanged draft but adds a second copy of the one edited locally.
 * The second test calls exportJson and parse directly: every field must survive a round trip, and
 * each malformed or out-of-range backup in a list must make parse throw IOException.
 */
package cn.welronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Draft backup: export to a document, import it on a device without the drafts, merge again. */
@RunWith(RobolectricTestRunner.class)
public class DraftBackupTest {
    /**
     * Polls until the most recent alert dialog is showing and its window contains the given text,
     * then returns it, so callers never press a button on an older dialog or one not yet built.
     */
    private static AlertDialog dialog(String text) {
        Screen.waitFor(() -> { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d != null && d.isShowing() && Screen.shows(d.getWindow().getDecorView(), text); });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Overflow menu, restore item, picker answered with the backup bytes, then confirmation. The
     * prompt names the draft count, so count must equal the number of drafts in the file or
     * dialog() waits for text that never appears.
     */
    private static void importFrom(DraftActivity activity, byte[] backup, int count) {
        Screen.tap(activity, "更多");
        Drafts.menu("从备份恢复");
        Drafts.pickInput(activity, backup);
        dialog("恢复 " + count + " 条草稿？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test public void exportedBackupImportsElsewhereSkippingIdenticalAndKeepingConflicts() throws Exception {
        Draft first = Drafts.draft("甲", "第一篇");
        // Pinned and sourceUrl are set so that the round trip also covers fields other than title
        // and body.
        first.pinned = true;
        first.sourceUrl = "https://example.com/a";
        Drafts.save(first);
        Drafts.save(Drafts.draft("乙", "第二篇"));
        ActivityController<DraftActivity> controller = Robolectric.buildActivity(DraftActivity.class).setup();
        Screen.tap(controller.get(), "更多");
        Drafts.menu("导出草稿备份");
        // Export first asks for a location; confirming starts the document picker that pickOutput
        // answers.
        dialog("选择位置").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        ByteArrayOutputStream file = Drafts.pickOutput(controller.get());
        Screen.waitFor(() -> "草稿备份已导出".equals(ShadowToast.getTextOfLatestToast()));
        controller.pause().stop().destroy();
        Context app = RuntimeEnvironment.getApplication();
        // The write-ahead log disappears once the closed activity's database is shut. Waiting for
        // that means deleteDatabase removes the whole store, and the next activity starts with no
        // drafts, like another device.
        Screen.waitFor(() -> !app.getDatabasePath("drafts.db-wal").exists());
        assertTrue(app.deleteDatabase("drafts.db"));

        DraftActivity activity = Robolectric.buildActivity(DraftActivity.class).setup().get();
        // Two, because the file holds both saved drafts.
        importFrom(activity, file.toByteArray(), 2);
        Screen.waitFor(() -> Screen.shows(activity, "第二篇") && Screen.shows(activity, "第一篇"));
        Draft back = Drafts.list(null, "第一篇").get(0);
        // Import keeps the stored id and both timestamps rather than assigning new ones.
        assertEquals(Arrays.asList(first.id, first.title, first.sourceUrl, true, first.createdAt, first.updatedAt),
                Arrays.asList(back.id, back.title, back.sourceUrl, back.pinned, back.createdAt, back.updatedAt));

        Draft second = Drafts.list(null, "第二篇").get(0);
        second.body = "第二篇改";
        Drafts.save(second);
        // Same file again: draft one is identical and is skipped, while draft two now differs
        // locally and is kept as a second copy. That gives 3 drafts, and the search for 第二篇 also
        // matches the edited body 第二篇改.
        importFrom(activity, file.toByteArray(), 2);
        Screen.waitFor(() -> Drafts.list(null, null).size() == 3);
        assertEquals(1, Drafts.list(null, "第一篇").size());
        assertEquals(2, Drafts.list(null, "第二篇").size());
    }

    @Test public void parseReadsWhatExportWritesAndRejectsEverythingElse() throws Exception {
        Draft draft = Drafts.draft("题", "正文");
        draft.kind = "idea";
        draft.favorite = true;
        draft.deletedAt = 7;
        // One style span over 0..2, the two characters of the body 正文.
        draft.format = "[{\"type\":\"style\",\"start\":0,\"end\":2,\"flags\":33,\"value\":1}]";
        Draft twin = new Draft(draft);
        // Twin differs only in the letter case of its id. Parsing JSON that carries the
        // upper-cased id still yields draft.id, which shows parse does not treat id case as
        // significant.
        twin.id = draft.id.toUpperCase();
        String json = new String(DraftBackup.exportJson(List.of(draft)), StandardCharsets.UTF_8);
        Draft back = DraftBackup.parse(json.replace(draft.id, twin.id).getBytes(StandardCharsets.UTF_8)).get(0);
        assertEquals(Arrays.asList(draft.id, draft.title, draft.body, draft.format, draft.kind, draft.sourceUrl, draft.createdAt, draft.updatedAt, draft.pinned, draft.favorite, draft.deletedAt),
                Arrays.asList(back.id, back.title, back.body, back.format, back.kind, back.sourceUrl, back.createdAt, back.updatedAt, back.pinned, back.favorite, back.deletedAt));

        // One empty object plus 10000 more makes 10001 drafts, one over the 10000 limit the store
        // test also checks.
        StringBuilder tooMany = new StringBuilder("{\"format\":\"welronia-drafts\",\"version\":1,\"drafts\":[{}");
        for (int i = 0; i < 10000; i++) tooMany.append(",{}");
        // The cases are empty input, the wrong top-level shape, trailing data, truncation, a wrong
        // format name, version 2, an id of the wrong shape, an unknown kind and a null title. They
        // also include deletedAt as a string or negative, a span end moved past the body (quotes
        // escaped because format is a JSON string), two ids equal apart from case, and too many
        // drafts.
        String[] bad = {"", "[]", "{}", json + "{}", json.substring(0, json.length() - 1), json.replace("welronia-drafts", "other"),
            json.replace("\"version\":1", "\"version\":2"), json.replace(draft.id, "draft-1"), json.replace("\"idea\"", "\"note\""),
            json.replace("\"题\"", "null"), json.replace(":7", ":\"7\""), json.replace(":7", ":-7"), json.replace("end\\\":2", "end\\\":9"),
            new String(DraftBackup.exportJson(List.of(draft, twin)), StandardCharsets.UTF_8), tooMany + "]}"};
        for (String text : bad) {
            // The 10001-draft text is too long for a readable failure message, so a short label
            // replaces it.
            try { DraftBackup.parse(text.getBytes(StandardCharsets.UTF_8)); fail(text.length() > 9999 ? "10001 drafts" : text); }
            catch (IOException expected) { }
        }
        // Byte 0xff never occurs in valid UTF-8, so parse must decode strictly instead of
        // substituting characters.
        try { DraftBackup.parse(new byte[] {'{', (byte) 0xff, '}'}); fail("not UTF-8"); } catch (IOException expected) { }
    }
}
