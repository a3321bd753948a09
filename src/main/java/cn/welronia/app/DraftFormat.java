/*
 * Converts rich-text drafts to and from a JSON array of span records, keeping only bold/italic
 * style, underline, strikethrough, bullet, quote and http/https/mailto link spans. encode runs
 * sanitize first, so only whitelisted copies are written. decode rebuilds spans from JSON and
 * throws IllegalArgumentException for any record with extra keys, wrong types, bad offsets or bad
 * values. fromSharedText chooses between shared plain text and its HTML form, and can move HTML
 * spans onto the plain text when the two differ only in whitespace. copyAllowed is the single
 * whitelist every path shares, and bullet and quote spans must always cover whole lines.
 */
package cn.welronia.app;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 草稿格式JSON编解码：严格校验和富文本清洗。 */
public final class DraftFormat {
    /**
     * Cap checked against both the span count read from a Spanned and the length of a JSON array,
     * so an oversized draft fails fast with IllegalArgumentException instead of building huge
     * output.
     */
    private static final int MAX_SPANS = 10_000;
    /**
     * Exact key set of every span record: encode writes all five and requireExactKeys demands
     * precisely these, so records produced by encode always pass decode's key check.
     */
    private static final String[] KEYS = {"type", "start", "end", "flags", "value"};

    private DraftFormat() {}

    /**
     * Null text behaves like empty and yields "[]". Each object holds type, start, end, flags and
     * a type-specific value: the style constant, the bullet gap width, the URL string, or 0 for
     * underline, strikethrough and quote.
     */
    public static String encode(CharSequence text) {
        // After sanitize every remaining span is a whitelisted type, so typeOf below never reaches
        // its throw.
        SpannableStringBuilder safe = sanitize(text == null ? "" : text);
        JSONArray spans = new JSONArray();
        if (safe.length() == 0) return spans.toString();
        Object[] objects = safe.getSpans(0, safe.length(), Object.class);
        if (objects.length > MAX_SPANS) throw new IllegalArgumentException("草稿格式span过多");
        for (Object span : objects) {
            int start = safe.getSpanStart(span), end = safe.getSpanEnd(span);
            if (start < 0 || end <= start || end > safe.length()) continue;
            JSONObject object = new JSONObject();
            try {
                object.put("type", typeOf(span));
                object.put("start", start);
                object.put("end", end);
                object.put("flags", safe.getSpanFlags(span));
                if (span instanceof StyleSpan) object.put("value", ((StyleSpan) span).getStyle());
                else if (span instanceof BulletSpan) object.put("value", ((BulletSpan) span).getGapWidth());
                else if (span instanceof URLSpan) object.put("value", ((URLSpan) span).getURL());
                else object.put("value", 0);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
            spans.put(object);
            if (spans.length() > MAX_SPANS) throw new IllegalArgumentException("草稿格式span过多");
        }
        return spans.toString();
    }

    /**
     * Null text becomes empty, and null or blank JSON returns the text with no spans. Any bad
     * record aborts the whole decode with IllegalArgumentException, so callers get either every
     * span or an exception, never a partial result.
     */
    public static SpannableStringBuilder decode(String text, String spanJson) {
        String source = text == null ? "" : text;
        SpannableStringBuilder result = new SpannableStringBuilder(source);
        if (spanJson == null || spanJson.trim().isEmpty()) return result;
        JSONArray array;
        try {
            array = new JSONArray(spanJson);
        } catch (JSONException error) {
            throw new IllegalArgumentException("草稿格式不是JSON数组", error);
        }
        if (array.length() > MAX_SPANS) throw new IllegalArgumentException("草稿格式span过多");
        for (int i = 0; i < array.length(); i++) {
            Object candidate = array.opt(i);
            if (!(candidate instanceof JSONObject)) throw new IllegalArgumentException("span必须是对象");
            JSONObject object = (JSONObject) candidate;
            requireExactKeys(object);
            // Type names match case-insensitively, so "URL" is read as "url".
            String type = requireString(object, "type").toLowerCase(Locale.ROOT);
            int start = requireInt(object, "start"), end = requireInt(object, "end");
            int flags = requireInt(object, "flags");
            // Offsets are checked against the UTF-16 length of the text: for "abc", 0..3 passes,
            // while 0..4 or 2..2 throws. Negative flags are rejected too.
            if (start < 0 || end <= start || end > source.length() || flags < 0)
                throw new IllegalArgumentException("span范围无效");
            // For "a\nb" a bullet over 0..2 passes, but 0..1 throws because it neither ends on
            // '\n' nor at the end of the text.
            if (isParagraph(type) && !paragraphBoundary(source, start, end))
                throw new IllegalArgumentException("段落span边界无效");
            Object value = object.opt("value");
            Object span;
            if ("style".equals(type)) {
                int style = integerValue(value);
                // NORMAL style (0) is rejected, matching copyAllowed, so decode accepts no style
                // that sanitize would drop.
                if (style != Typeface.BOLD && style != Typeface.ITALIC && style != Typeface.BOLD_ITALIC)
                    throw new IllegalArgumentException("StyleSpan样式不支持");
                span = new StyleSpan(style);
            } else if ("underline".equals(type)) {
                // Parameterless spans must store exactly integer 0, which is what encode writes;
                // 0.0 or "0" throws.
                requireZeroValue(value);
                span = new UnderlineSpan();
            } else if ("strikethrough".equals(type)) {
                requireZeroValue(value);
                span = new StrikethroughSpan();
            } else if ("bullet".equals(type)) {
                int gap = integerValue(value);
                if (gap < 0) throw new IllegalArgumentException("BulletSpan间距无效");
                span = new BulletSpan(gap);
            } else if ("quote".equals(type)) {
                requireZeroValue(value);
                span = new QuoteSpan();
            } else if ("url".equals(type)) {
                String url = stringValue(value);
                // Uses the same URL rule as sanitize, so a stored draft cannot bring in a link
                // that sanitize would have removed.
                if (!safeUrl(url)) throw new IllegalArgumentException("URL协议不支持");
                span = new URLSpan(url);
            } else throw new IllegalArgumentException("未知span类型: " + type);
            result.setSpan(span, start, end, flags);
        }
        return result;
    }

    /**
     * Returns a new builder with the same characters and fresh whitelisted copies of the input's
     * spans; the input's own span objects are never attached. Non-Spanned or empty input gives
     * plain text.
     */
    public static SpannableStringBuilder sanitize(CharSequence text) {
        String raw = text == null ? "" : text.toString();
        SpannableStringBuilder result = new SpannableStringBuilder(raw);
        if (!(text instanceof Spanned) || raw.length() == 0) return result;
        Spanned spanned = (Spanned) text;
        Object[] spans = spanned.getSpans(0, raw.length(), Object.class);
        if (spans.length > MAX_SPANS) throw new IllegalArgumentException("草稿格式span过多");
        for (Object span : spans) {
            Object copy = copyAllowed(span);
            if (copy == null) continue;
            int start = spanned.getSpanStart(span), end = spanned.getSpanEnd(span);
            int flags = spanned.getSpanFlags(span);
            // Drops spans still flagged as IME composition, along with empty or out-of-range ones.
            if (start < 0 || end <= start || end > raw.length() || (flags & Spanned.SPAN_COMPOSING) != 0) continue;
            // A paragraph span off line boundaries is silently dropped here, whereas decode throws
            // for the same case.
            if (isParagraphSpan(copy) && !paragraphBoundary(raw, start, end)) continue;
            result.setSpan(copy, start, end, flags);
        }
        return result;
    }

    /**
     * Builds draft content from shared text and optional HTML. Text that already carries a
     * supported span wins outright. Otherwise HTML spans are used only when the HTML's plain text
     * equals the text or differs from it only by whitespace.
     */
    public static SpannableStringBuilder fromSharedText(CharSequence text, String html) {
        if (text == null) {
            // The limit counts UTF-8 bytes, not characters: 1024 * 1024 = 1,048,576, so 400,000
            // three-byte CJK characters (1.2 MB) skip HTML parsing.
            if (html != null && utf8Length(html) <= 1024 * 1024) {
                try {
                    return sanitize(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
                } catch (RuntimeException error) {
                    return new SpannableStringBuilder();
                }
            }
            return new SpannableStringBuilder();
        }
        if (hasSupportedSpan(text)) return sanitize(text);
        if (html == null || utf8Length(html) > 1024 * 1024) return sanitize(text);
        Spanned htmlSpanned;
        try {
            htmlSpanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } catch (RuntimeException error) {
            return sanitize(text);
        }
        // Identical text means HTML offsets already fit, so the parsed HTML is used directly.
        if (htmlSpanned.toString().equals(text.toString())) return sanitize(htmlSpanned);
        // 仅当HTML文本与纯文本只有空白差异时，才把HTML的span映射到纯文本上。
        int[] offsets = whitespaceMapping(htmlSpanned.toString(), text.toString());
        // Any non-whitespace difference makes offsets unreliable, so the shared plain text is kept
        // without formatting.
        if (offsets == null) return sanitize(text);
        SpannableStringBuilder aligned = sanitize(htmlSpanned);
        SpannableStringBuilder result = new SpannableStringBuilder(text.toString());
        for (Object span : aligned.getSpans(0, aligned.length(), Object.class)) {
            int start = aligned.getSpanStart(span);
            int end = aligned.getSpanEnd(span);
            // offsets.length - 1 equals the HTML text length, so offsets[end] is always a valid
            // index here.
            if (start < 0 || end <= start || end > offsets.length - 1) continue;
            int mappedStart = offsets[start];
            int mappedEnd = offsets[end];
            if (mappedEnd <= mappedStart || mappedEnd > result.length()) continue;
            // Whitespace shifts can move a paragraph span off a newline, so bounds are rechecked
            // against the plain text.
            if (isParagraphSpan(span)
                    && !paragraphBoundary(text.toString(), mappedStart, mappedEnd)) continue;
            // The span came from a sanitized builder, so copyAllowed returns a fresh copy, not
            // null.
            result.setSpan(copyAllowed(span), mappedStart, mappedEnd, aligned.getSpanFlags(span));
        }
        return result;
    }

    /**
     * A text carrying only a NORMAL StyleSpan returns false, which lets fromSharedText try the
     * HTML.
     */
    private static boolean hasSupportedSpan(CharSequence text) {
        if (!(text instanceof Spanned)) return false;
        for (Object span : ((Spanned) text).getSpans(0, text.length(), Object.class)) {
            if (copyAllowed(span) != null) return true;
        }
        return false;
    }

    private static int utf8Length(String text) {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Walks both strings by code point, letting either side skip whitespace the other lacks;
     * map[i] is the text offset for HTML offset i, and null means a non-whitespace mismatch. For
     * html "a b" and text "a  b" the result is [0,1,3,4], so a span over "b" (2..3) maps to 3..4.
     */
    private static int[] whitespaceMapping(String html, String text) {
        int[] map = new int[html.length() + 1];
        int h = 0, t = 0;
        while (h < html.length()) {
            map[h] = t;
            int hc = html.codePointAt(h);
            int tc = t < text.length() ? text.codePointAt(t) : -1;
            int hs = Character.charCount(hc), ts = tc < 0 ? 0 : Character.charCount(tc);
            if (tc == hc) {
                h += hs; t += ts; map[h] = t; continue;
            }
            // Skipped HTML whitespace keeps the current text offset in its map entry.
            if (Character.isWhitespace(hc)) { h += hs; continue; }
            if (tc >= 0 && Character.isWhitespace(tc)) { t += ts; continue; }
            return null;
        }
        // Trailing text beyond the HTML may only be whitespace.
        while (t < text.length()) {
            int tc = text.codePointAt(t);
            if (!Character.isWhitespace(tc)) return null;
            t += Character.charCount(tc);
        }
        // The last entry is forced to the text length, so a span ending at the HTML end also
        // covers trailing whitespace in the text.
        map[html.length()] = text.length();
        return map;
    }

    /**
     * Returns a new span of an allowed kind or null; a negative bullet gap is clamped to 0 and
     * URLs must pass safeUrl.
     */
    private static Object copyAllowed(Object span) {
        if (span instanceof StyleSpan) {
            int style = ((StyleSpan) span).getStyle();
            return style == Typeface.BOLD || style == Typeface.ITALIC || style == Typeface.BOLD_ITALIC
                    ? new StyleSpan(style) : null;
        }
        if (span instanceof UnderlineSpan) return new UnderlineSpan();
        if (span instanceof StrikethroughSpan) return new StrikethroughSpan();
        if (span instanceof BulletSpan) return new BulletSpan(Math.max(0, ((BulletSpan) span).getGapWidth()));
        if (span instanceof QuoteSpan) return new QuoteSpan();
        if (span instanceof URLSpan) {
            String url = ((URLSpan) span).getURL();
            return safeUrl(url) ? new URLSpan(url) : null;
        }
        return null;
    }

    private static String typeOf(Object span) {
        if (span instanceof StyleSpan) return "style";
        if (span instanceof UnderlineSpan) return "underline";
        if (span instanceof StrikethroughSpan) return "strikethrough";
        if (span instanceof BulletSpan) return "bullet";
        if (span instanceof QuoteSpan) return "quote";
        if (span instanceof URLSpan) return "url";
        throw new IllegalArgumentException("未知span类型");
    }

    private static boolean isParagraphSpan(Object span) {
        return span instanceof BulletSpan || span instanceof QuoteSpan;
    }

    private static boolean isParagraph(String type) {
        return "bullet".equals(type) || "quote".equals(type);
    }

    /**
     * For "ab\ncd", 3..5 passes (starts after '\n', ends at text end); 1..3 fails because the
     * character before 1 is 'b'.
     */
    private static boolean paragraphBoundary(String text, int start, int end) {
        return (start == 0 || text.charAt(start - 1) == '\n')
                && (end == text.length() || text.charAt(end - 1) == '\n');
    }

    /**
     * Accepts only http or https with a non-empty host, or mailto with a non-empty scheme-specific
     * part; schemes compare case-insensitively. Any whitespace or control character, leading,
     * trailing or inside, rejects the URL, and "https:" with no host fails.
     */
    private static boolean safeUrl(String value) {
        if (value == null || !value.equals(value.trim())) return false;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i)) || Character.isWhitespace(value.charAt(i))) return false;
        }
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return uri.getHost() != null && !uri.getHost().isEmpty();
        }
        return "mailto".equals(scheme) && uri.getSchemeSpecificPart() != null
                && !uri.getSchemeSpecificPart().isEmpty();
    }

    private static void requireExactKeys(JSONObject object) {
        // JSON object keys are unique, so a count of five plus every key being known means exactly
        // the five required keys.
        if (object.length() != KEYS.length) throw new IllegalArgumentException("span字段不完整或包含未知字段");
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            boolean known = false;
            for (String allowed : KEYS) if (allowed.equals(key)) known = true;
            if (!known) throw new IllegalArgumentException("未知span字段: " + key);
        }
    }

    private static String requireString(JSONObject object, String key) {
        Object value = object.opt(key);
        if (!(value instanceof String)) throw new IllegalArgumentException(key + "必须是字符串");
        return (String) value;
    }

    private static int requireInt(JSONObject object, String key) {
        return integerValue(object.opt(key));
    }

    private static int integerValue(Object value) {
        // Only Integer or Long pass, so 1.0 or "1" throws; a Long such as 3000000000 then fails
        // the int range check.
        if (!(value instanceof Integer || value instanceof Long)) throw new IllegalArgumentException("字段必须是整数");
        long number = ((Number) value).longValue();
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) throw new IllegalArgumentException("整数越界");
        return (int) number;
    }

    private static String stringValue(Object value) {
        if (!(value instanceof String)) throw new IllegalArgumentException("URL必须是字符串");
        return (String) value;
    }

    private static void requireZeroValue(Object value) {
        // The type check comes first, so integerValue here can only return a value, never throw.
        if (!((value instanceof Integer || value instanceof Long) && integerValue(value) == 0))
            throw new IllegalArgumentException("span value无效");
    }
}
