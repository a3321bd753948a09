/*
 * Tests DraftFormat: spans are stored as a JSON array of objects with type, start, end, flags and
 * value. decode rejects bad arrays with IllegalArgumentException, sanitize keeps only certain
 * spans, and fromSharedText lays shared HTML styling onto plain text. The helpers build one-span
 * arrays, list the span classes of a result, and return the text a span covers.
 */
package cn.welronia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DraftFormat: the span JSON, its rejections, the whitelist and shared HTML. */
@RunWith(RobolectricTestRunner.class)
public class DraftFormatTest {
    private static String span(String type, Object start, int end, Object value) {
        // Flags 33 is SPAN_EXCLUSIVE_EXCLUSIVE. start and value are spliced in raw, so callers can
        // pass quoted strings, floats, longs or even an extra field.
        return "[{\"type\":\"" + type + "\",\"start\":" + start + ",\"end\":" + end + ",\"flags\":33,\"value\":" + value + "}]";
    }

    private static Object[] classes(CharSequence text) {
        return Arrays.stream(((SpannableStringBuilder) text).getSpans(0, text.length(), Object.class)).map(Object::getClass).toArray();
    }

    private static String covered(SpannableStringBuilder text, Class<?> type) {
        Object span = text.getSpans(0, text.length(), type)[0];
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    @Test public void encodeDecodeRoundTripAndEveryRejection() {
        // Indices: 粗体 0..2, 链接 3..5, 列表 plus newline 6..9, 引用 9..11, total length 11.
        SpannableStringBuilder text = new SpannableStringBuilder("粗体 链接\n列表\n引用");
        text.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, 2, 33);
        text.setSpan(new UnderlineSpan(), 0, 1, 33);
        text.setSpan(new StrikethroughSpan(), 1, 2, 33);
        text.setSpan(new URLSpan("mailto:a@b.example"), 3, 5, 33);
        text.setSpan(new BulletSpan(8), 6, 9, 33);
        text.setSpan(new QuoteSpan(), 9, 11, 33);
        String json = DraftFormat.encode(text);
        SpannableStringBuilder back = DraftFormat.decode(text.toString(), json);
        // Re-encoding the decoded text yields the identical JSON, so nothing of these span types
        // is lost and encoding order is stable.
        assertEquals(json, DraftFormat.encode(back));
        assertArrayEquals(classes(text), classes(back));
        assertEquals(8, back.getSpans(0, 11, BulletSpan.class)[0].getGapWidth());
        assertEquals("链接", covered(back, URLSpan.class));
        // A null input encodes to an empty array rather than failing.
        assertEquals("[]", DraftFormat.encode(null));

        // Decoded against "ab\ncd" (length 5). The cases are non-array and non-object entries, a
        // missing or extra field, start given as a string, float or beyond int range, and a
        // negative start. They also include an empty range, an end past 5, negative flags, values
        // a type does not accept, a bullet gap of -1, URLs that are javascript, have no host or
        // start with a space, and the unknown type bold.
        String[] bad = {"{}", "[1]", "[{\"type\":\"style\",\"start\":0,\"end\":1,\"flags\":33}]",
            span("style", 0, 1, "1,\"extra\":1"), span("style", 0, 1, 0), span("style", "\"0\"", 1, 1), span("style", 1.0, 2, 1),
            span("style", 3000000000L, 1, 1), span("style", -1, 1, 1), span("style", 2, 2, 1), span("style", 0, 6, 1),
            span("style", 0, 1, 1).replace("33", "-1"), span("underline", 0, 1, 0.0), span("quote", 0, 3, "\"0\""),
            span("strikethrough", 0, 1, 1), span("bullet", 0, 1, 0), span("bullet", 0, 3, -1), span("url", 0, 1, "\"javascript:x\""),
            span("url", 0, 1, "\"https://\""), span("url", 0, 1, "\" https://a.example\""), span("bold", 0, 1, 1)};
        for (String json2 : bad) {
            try { DraftFormat.decode("ab\ncd", json2); fail(json2); } catch (IllegalArgumentException expected) { }
        }
    }

    /**
     * The input holds bold and normal style, a colour span, a javascript link, an upper-case HTTPS
     * link, an underline marked composing, a quote over 1..5, and a bullet with gap -4.
     */
    @Test public void sanitizeKeepsFreshCopiesOfTheWhitelistOnly() {
        SpannableStringBuilder in = new SpannableStringBuilder("ab\ncd");
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        in.setSpan(bold, 0, 1, 33);
        in.setSpan(new StyleSpan(Typeface.NORMAL), 0, 2, 33);
        in.setSpan(new ForegroundColorSpan(0xffff0000), 0, 2, 33);
        in.setSpan(new URLSpan("javascript:alert(1)"), 0, 2, 33);
        in.setSpan(new URLSpan("HTTPS://ok.example"), 3, 5, 33);
        in.setSpan(new UnderlineSpan(), 1, 2, 33 | SpannableString.SPAN_COMPOSING);
        in.setSpan(new QuoteSpan(), 1, 5, 33);
        in.setSpan(new BulletSpan(-4), 3, 5, 33);
        SpannableStringBuilder out = DraftFormat.sanitize(in);
        // Only bold, the HTTPS link and the bullet survive; the normal style, colour, javascript
        // link, composing underline and quote are dropped.
        assertArrayEquals(new Object[] {StyleSpan.class, URLSpan.class, BulletSpan.class}, classes(out));
        // Kept spans are new objects, not the input's instances.
        assertNotSame(bold, out.getSpans(0, 1, StyleSpan.class)[0]);
        // The negative gap -4 is clamped to 0.
        assertEquals(0, out.getSpans(3, 5, BulletSpan.class)[0].getGapWidth());
    }

    @Test public void sharedHtmlMapsOntoTextThatDiffersOnlyInWhitespace() {
        // The plain text has three spaces and a newline where the HTML renders single spaces, yet
        // the bold still lands on "big\nworld".
        SpannableStringBuilder mapped = DraftFormat.fromSharedText("Hello   big\nworld", "<p>Hello <b>big world</b></p>");
        assertEquals("Hello   big\nworld", mapped.toString());
        assertEquals("big\nworld", covered(mapped, StyleSpan.class));
        // When the texts differ in more than whitespace, no spans are applied.
        assertEquals(0, classes(DraftFormat.fromSharedText("Hello there", "Hello <b>world</b>")).length);
        SpannableString own = new SpannableString("mine");
        own.setSpan(new UnderlineSpan(), 0, 4, 33);
        // Text that already carries its own allowed spans keeps them, and the HTML is ignored.
        assertArrayEquals(new Object[] {UnderlineSpan.class}, classes(DraftFormat.fromSharedText(own, "<b>mine</b>")));
        // With null text, the HTML's own text and styling are used.
        assertEquals("x", covered(DraftFormat.fromSharedText(null, "<i>x</i>"), StyleSpan.class));
        SpannableString coloured = new SpannableString("Hello  world");
        coloured.setSpan(new ForegroundColorSpan(0xffff0000), 0, 5, 33);
        // A colour span alone does not count as own formatting: it is dropped and the HTML bold is
        // applied instead.
        assertArrayEquals(new Object[] {StyleSpan.class}, classes(DraftFormat.fromSharedText(coloured, "Hello <b>world</b>")));
    }
}
