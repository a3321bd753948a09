/*
 * Tests sharing text into a new draft. share marks the intent as ACTION_SEND, checks the manifest
 * routes it to DraftShareActivity, starts that activity and lets the delayed save run. shared
 * waits for a draft whose search matches a body fragment. Shares with EXTRA_TEXT, with and without
 * EXTRA_HTML_TEXT, become drafts, while shares lacking text or of other types are refused with a
 * toast.
 */
package cn.welronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sharing text from another app into a new draft. */
@RunWith(RobolectricTestRunner.class)
public class DraftShareTest {
    private static DraftEditorActivity share(Intent intent) {
        intent.setAction(Intent.ACTION_SEND);
        Drafts.list(null, null); // creates the table first: two helpers opening a new file at once both run onCreate
        assertEquals(DraftShareActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(new Intent(intent).setType("text/plain").setPackage("cn.welronia.app"), 0).activityInfo.name);
        // The result is kept as DraftEditorActivity, which the share activity is assignable to.
        DraftEditorActivity activity = Robolectric.buildActivity(DraftShareActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return activity;
    }

    private static Draft shared(String body) {
        Screen.waitFor(() -> !Drafts.list(null, body).isEmpty());
        return Drafts.list(null, body).get(0);
    }

    @Test public void sharedTextWithAndWithoutHtmlBecomesADraft() {
        String text = "读到 好文 https://example.com/post?id=1 和 http://b.example";
        share(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_HTML_TEXT, "<p>读到 <b>好文</b> https://example.com/post?id=1 和 http://b.example</p>"));
        Draft draft = shared("好文");
        assertEquals(text, draft.body);
        // With two URLs in the text, the first one becomes the source.
        assertEquals("https://example.com/post?id=1", draft.sourceUrl);
        SpannableStringBuilder content = DraftFormat.decode(draft.body, draft.format);
        // The bold from the HTML lands on 好文 in the plain body.
        StyleSpan bold = content.getSpans(0, content.length(), StyleSpan.class)[0];
        assertEquals("好文", content.subSequence(content.getSpanStart(bold), content.getSpanEnd(bold)).toString());

        share(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "随手记 http://a.example/x"));
        draft = shared("随手记");
        assertEquals("随手记 http://a.example/x", draft.body);
        assertEquals("http://a.example/x", draft.sourceUrl);
    }

    @Test public void emptyOrNonTextSharesAreRefused() {
        // No EXTRA_TEXT: a toast appears and the activity finishes; an image type is refused the
        // same way and nothing is stored.
        DraftEditorActivity activity = share(new Intent().setType("text/plain"));
        assertEquals("没有可导入的文字", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        activity = Robolectric.buildActivity(DraftShareActivity.class, new Intent(Intent.ACTION_SEND).setType("image/png")).setup().get();
        assertEquals("请选择分享文字内容", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(0, Drafts.list(null, null).size());
    }
}
