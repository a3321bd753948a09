package cn.welronia.app;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.util.Locale;

/** 草稿裸链识别：只添加可销毁的自动span，保留用户手动设置的链接。 */
final class DraftLinks {
    private DraftLinks() {}

    static void refresh(Editable editable) {
        if (editable == null) return;
        for (URLSpan span : editable.getSpans(0, editable.length(), URLSpan.class)) {
            int start = editable.getSpanStart(span);
            int end = editable.getSpanEnd(span);
            if (start < 0 || end <= start || end > editable.length()) continue;
            String visible = editable.subSequence(start, end).toString();
            // After an encode/decode round trip auto links return as plain URLSpan, so they are
            // recognised by their URL matching the visible text.
            if (span instanceof AutoURLSpan || visible.equals(span.getURL())
                    || ("http://" + visible).equals(span.getURL())) {
                editable.removeSpan(span);
            }
        }
        if (editable.length() == 0) return;
        // Linkify works on a plain copy so it never touches the editable's existing spans.
        SpannableStringBuilder linked = new SpannableStringBuilder(editable.toString());
        if (!Linkify.addLinks(linked, Linkify.WEB_URLS)) return;
        for (URLSpan span : linked.getSpans(0, linked.length(), URLSpan.class)) {
            String url = span.getURL();
            if (!isHttpUrl(url)) continue;
            int start = linked.getSpanStart(span);
            int end = linked.getSpanEnd(span);
            if (start < 0 || end <= start || end > editable.length()) continue;
            // User-set links win over any overlapping auto match.
            if (overlapsExisting(editable, start, end)) continue;
            editable.setSpan(new AutoURLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static boolean overlapsExisting(Editable editable, int start, int end) {
        for (URLSpan span : editable.getSpans(start, end, URLSpan.class)) {
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            // Strict overlap: spans that only touch, such as one ending where the match starts, do
            // not count.
            if (spanStart < end && spanEnd > start) return true;
        }
        return false;
    }

    private static boolean isHttpUrl(String value) {
        if (value == null) return false;
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static final class AutoURLSpan extends URLSpan {
        AutoURLSpan(String url) { super(url); }
    }
}
