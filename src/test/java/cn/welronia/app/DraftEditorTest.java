/*
 * Tests the draft editor screen. open builds the activity from an intent, either null for a new
 * draft or carrying note_id for an existing one, and looks up the body field. pause advances the
 * main looper past the typing delay and waits for the saved indicator. The tests cover delayed and
 * on-leave saving, dropping blank drafts, reopening with spans, the overflow menu, undo/redo,
 * plain paste and links detected while typing.
 */
package cn.welronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The draft editor: saving while typing and on leaving, its menu, undo, redo, plain paste, links. */
@RunWith(RobolectricTestRunner.class)
public class DraftEditorTest {
    /**
     * Replaced by every call to open; tests reopen the editor several times in sequence.
     */
    private DraftEditorActivity activity;
    private EditText body;

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(DraftEditorActivity.class, intent).setup().get();
        body = (EditText) Screen.find(activity, "草稿正文");
    }

    private void pause() {
        // Advances the fake clock by 250 ms so the save scheduled by typing runs; the save delay
        // must not exceed this or the wait below fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Screen.waitFor(() -> Screen.shows(activity, "已保存"));
    }

    @Test public void typingIsSavedAfterThePauseAndOnLeavingAndBlankDraftsAreNotKept() {
        open(null);
        body.append("晨间笔记");
        pause();
        assertEquals("晨间笔记", Drafts.list(null, null).get(0).body);
        body.append("，补充");
        // The text appended after the last save reaches the store only through the back button.
        Screen.tap(activity, "返回");
        assertTrue(activity.isFinishing());
        assertEquals("晨间笔记，补充", Drafts.list(null, null).get(0).body);

        // Opening and leaving without typing stores nothing, so the count below still counts only
        // the first draft.
        open(null);
        Screen.tap(activity, "返回");
        open(null);
        body.append("x");
        pause();
        // The draft was saved with "x" and then emptied; leaving must remove it from the default
        // list, not keep a blank draft.
        body.setText("");
        Screen.tap(activity, "返回");
        assertTrue(activity.isFinishing());
        assertEquals(1, Drafts.list(null, null).size());
    }

    @Test public void existingDraftReopensFormattedAndItsMenuWorks() throws Exception {
        SpannableString text = new SpannableString("要点\n粗体正文");
        // Bold covers indices 3..5, the characters 粗体 after "要点\n".
        text.setSpan(new StyleSpan(Typeface.BOLD), 3, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Draft stored = Drafts.draft("周记", text.toString());
        stored.format = DraftFormat.encode(text);
        stored.sourceUrl = "https://example.com/src";
        Drafts.save(stored);
        open(new Intent().putExtra("note_id", stored.id));
        // The body is filled in after setup returns, so the test waits for content before reading
        // spans.
        Screen.waitFor(() -> body.length() > 0);
        assertEquals("要点\n粗体正文", body.getText().toString());
        StyleSpan bold = body.getText().getSpans(0, body.length(), StyleSpan.class)[0];
        assertEquals(3, body.getText().getSpanStart(bold));
        assertEquals(5, body.getText().getSpanEnd(bold));
        assertTrue(Screen.shows(activity, "周记"));

        Screen.tap(activity, "更多");
        Drafts.menu("置顶");
        // Pinning is written through the same delayed save, hence pause before reading the store.
        pause();
        assertTrue(Drafts.list(null, null).get(0).pinned);

        Screen.tap(activity, "更多");
        Drafts.menu("复制全文");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("要点\n粗体正文", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Screen.tap(activity, "更多");
        Drafts.menu("查看来源");
        assertTrue(Screen.shows(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), "https://example.com/src"));

        Screen.tap(activity, "更多");
        Drafts.menu("导出 TXT");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        ByteArrayOutputStream txt = Drafts.pickOutput(activity);
        Screen.waitFor(() -> "TXT 已导出".equals(ShadowToast.getTextOfLatestToast()));
        // The TXT file is the title, a blank line, then the body.
        assertEquals("周记\n\n要点\n粗体正文", txt.toString("UTF-8"));

        Screen.tap(activity, "更多");
        Drafts.menu("移入回收站");
        Screen.waitFor(activity::isFinishing);
        assertEquals(stored.id, Drafts.list("trash", null).get(0).id);
    }

    @Test public void undoRedoPlainPasteAndTypedLinks() {
        open(null);
        body.append("abc");
        body.append(" def");
        // Each append is its own undo step: "abc def" goes back to "abc" and redo restores it.
        Screen.tap(activity, "撤销");
        assertEquals("abc", body.getText().toString());
        Screen.tap(activity, "重做");
        assertEquals("abc def", body.getText().toString());

        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        SpannableString styled = new SpannableString("粗");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        clipboard.setPrimaryClip(ClipData.newPlainText("x", styled));
        // Selection 4..7 covers "def"; plain paste replaces it with the clip text, giving "abc 粗".
        body.setSelection(4, 7);
        Screen.tap(activity, "纯文本粘贴");
        assertEquals("abc 粗", body.getText().toString());
        // The bold span carried by the clipboard text is dropped.
        assertEquals(0, body.getText().getSpans(0, body.length(), StyleSpan.class).length);
        clipboard.clearPrimaryClip();
        Screen.tap(activity, "纯文本粘贴");
        // With an empty clipboard a toast is shown and the body is left unchanged.
        assertEquals("剪贴板中没有文字", ShadowToast.getTextOfLatestToast());
        assertEquals("abc 粗", body.getText().toString());

        body.append(" https://example.com/a");
        URLSpan[] links = body.getText().getSpans(0, body.length(), URLSpan.class);
        assertEquals("https://example.com/a", links[0].getURL());
        // The link starts at 6, the length of "abc 粗 ".
        assertEquals(6, body.getText().getSpanStart(links[0]));
        pause();
        // The detected link is persisted in the span JSON as a url entry.
        assertTrue(Drafts.list(null, null).get(0).format.contains("\"url\""));
    }
}
