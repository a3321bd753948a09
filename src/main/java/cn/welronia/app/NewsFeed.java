/*
 * Turns a raw RSS 2.0 byte array into at most 50 NewsItem objects, and persists such a list as a
 * small JSON file that can be read back later. parse checks size, strict UTF-8 and the absence of
 * DOCTYPE/ENTITY text, then walks channel and item elements with a pull parser. It derives each
 * item's id from its link through topicId and rebuilds the link from that id. save, load and
 * fetchedAt share one file in the app's files directory and synchronize on the class, so a write
 * and a read never interleave. save and readCache apply matching count, uniqueness and id/link
 * checks, and every failure surfaces as IOException.
 */
package cn.welronia.app;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Bounded RSS parser and last-read cache for the Linux.do news view. */
public final class NewsFeed {
    /**
     * Upper bound on the items parse returns and on the items save and readCache accept.
     */
    private static final int MAX_ITEMS = 50;
    /**
     * 2 MiB (2,097,152 bytes): the largest RSS input parse accepts, and the largest cache file
     * save writes or readAll reads back.
     */
    static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * File name inside Context.getFilesDir(); AtomicFile keeps its backup beside it with a .bak
     * suffix, which readCache also checks for.
     */
    private static final String CACHE_NAME = "news-cache.json";

    private NewsFeed() {
    }

    /**
     * Returns items newest first, with duplicate ids removed and the list capped at MAX_ITEMS, or
     * an empty list when the channel has no item elements. Any size, encoding, structure, date or
     * link problem rejects the whole feed with an IOException instead of skipping the bad item.
     */
    public static List<NewsItem> parse(byte[] xml) throws IOException {
        if (xml == null || xml.length == 0 || xml.length > MAX_BYTES) {
            throw new IOException("RSS大小非法");
        }
        // Strict decoding fails on malformed UTF-8 before any parsing, and upper-casing the whole
        // text lets the check below match declarations in any letter case.
        String upperText = utf8(xml).toUpperCase(Locale.ROOT);
        // The match runs over the entire text, so DOCTYPE or ENTITY appearing anywhere, even
        // inside CDATA or an item body, rejects the feed.
        if (upperText.contains("<!DOCTYPE") || upperText.contains("<!ENTITY")) {
            throw new IOException("RSS包含禁止的XML声明");
        }
        XmlPullParser parser = Xml.newPullParser();
        try {
            // Namespace processing makes getName return local names and getNamespace return URIs,
            // which the creator check in parseItem relies on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new java.io.ByteArrayInputStream(xml), StandardCharsets.UTF_8.name());
            // nextTag skips leading whitespace and throws, wrapped below, if anything else comes
            // before the first element.
            if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
                throw new IOException("不是RSS2文档");
            }
            // A missing version attribute is accepted; any value other than 2.0 is not.
            if (parser.getAttributeValue(null, "version") != null && !"2.0".equals(parser.getAttributeValue(null, "version"))) {
                throw new IOException("RSS版本不支持");
            }
            List<NewsItem> items = new ArrayList<>();
            boolean channel = false;
            // Every channel start tag seen is parsed into the same list; once parseChannel returns
            // on that channel's end tag, scanning resumes from there.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "channel".equals(parser.getName())) {
                    parseChannel(parser, items);
                    channel = true;
                }
            }
            if (!channel) {
                throw new IOException("RSS缺少channel");
            }
            if (items.isEmpty()) {
                return items;
            }
            // Stable sort by publishedAt, descending: items without a pubDate (0) go last, and
            // items with equal times keep their document order.
            items.sort(Comparator.comparingLong((NewsItem item) -> item.publishedAt).reversed());
            // seen.add returns false for a repeated id, so only the newest copy of each topic
            // survives; e.g. two items for one topic at times 200 and 100 leave only the one at
            // 200.
            Set<String> seen = new HashSet<>();
            List<NewsItem> limited = new ArrayList<>();
            for (NewsItem item : items) {
                if (seen.add(item.id)) {
                    limited.add(item);
                    if (limited.size() == MAX_ITEMS) {
                        break;
                    }
                }
            }
            return limited;
        } catch (XmlPullParserException | RuntimeException exception) {
            throw new IOException("RSS XML损坏", exception);
        }
    }

    /**
     * Consumes events up to this channel's own end tag and turns only item elements that are
     * direct children into NewsItem objects. Items nested deeper are ignored, and reaching
     * END_DOCUMENT first means the channel never closed.
     */
    private static void parseChannel(XmlPullParser parser, List<NewsItem> items) throws IOException, XmlPullParserException {
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return;
            }
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == depth + 1 && "item".equals(parser.getName())) {
                items.add(parseItem(parser));
            }
        }
        throw new IOException("RSS缺少channel结束标签");
    }

    /**
     * Reads the direct children of one item. nextText leaves the parser on each child's end tag,
     * so the depth comparison keeps working. Children other than the five known ones are read and
     * discarded.
     */
    private static NewsItem parseItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        NewsItem item = new NewsItem();
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                String name = parser.getName();
                String value = readText(parser);
                if ("link".equals(name)) {
                    item.url = value.trim();
                } else if ("title".equals(name)) {
                    item.title = value;
                } else if ("description".equals(name)) {
                    item.html = value;
                } else if ("pubDate".equals(name)) {
                    item.publishedAt = parseDate(value.trim());
                } else if ("creator".equals(name) && "http://purl.org/dc/elements/1.1/".equals(parser.getNamespace())) {
                    item.author = value;
                }
            }
        }
        // The link is required: with no link the URL stays empty, topicId throws, and the whole
        // feed fails. The stored URL is rebuilt from the numeric id alone, which drops the feed's
        // slug, query and fragment.
        item.id = topicId(item.url);
        item.url = "https://linux.do/t/topic/" + item.id;
        return item;
    }

    /**
     * nextText accepts only text content, so a child containing nested elements fails here and
     * rejects the feed.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        try {
            return parser.nextText();
        } catch (XmlPullParserException exception) {
            throw new IOException("RSS字段格式错误", exception);
        }
    }

    /**
     * An empty pubDate yields 0, NewsItem's marker for no time. Any other value must be RFC 1123
     * with a zone offset, parsed with English names, and is returned as epoch milliseconds.
     */
    private static long parseDate(String value) throws IOException {
        if (value.isEmpty()) {
            return 0;
        }
        try {
            return Instant.from(DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.US).parse(value)).toEpochMilli();
        } catch (DateTimeParseException exception) {
            throw new IOException("pubDate格式错误", exception);
        }
    }

    /**
     * Requires https, host linux.do in any letter case, no user info, no explicit port, and a path
     * starting with /t/. Syntax errors, rule failures and number errors all become the same
     * IOException.
     */
    private static String topicId(String rawUrl) throws IOException {
        try {
            URI uri = new URI(rawUrl);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !"linux.do".equalsIgnoreCase(uri.getHost()) || uri.getUserInfo() != null || uri.getPort() != -1) {
                throw new Exception();
            }
            String path = uri.getPath();
            if (path == null || !path.startsWith("/t/")) {
                throw new Exception();
            }
            // Walks back from the last path segment over the trailing run of all-digit segments
            // and keeps the run's first segment. For example, /t/some-topic/123/4 gives numbers
            // [4, 123] and id 123, and /t/123 gives 123. split drops trailing empty strings, so a
            // trailing slash changes nothing.
            String[] parts = path.substring(3).split("/");
            List<String> numbers = new ArrayList<>();
            for (int i = parts.length - 1; i >= 0 && !parts[i].isEmpty() && parts[i].matches("[0-9]+"); i--) {
                numbers.add(parts[i]);
            }
            if (numbers.isEmpty()) {
                throw new Exception();
            }
            String candidate = numbers.get(numbers.size() - 1);
            // More than 19 digits cannot fit in a long; a 19-digit value above Long.MAX_VALUE
            // still fails in parseLong.
            if (candidate.length() > 19) {
                throw new Exception();
            }
            // The round trip through long strips leading zeros, so 00123 and 123 give the same id.
            return Long.toString(Long.parseLong(candidate));
        } catch (Exception exception) {
            throw new IOException("RSS包含非法主题链接", exception);
        }
    }

    /**
     * Validates every entry before writing, so one invalid item leaves the existing file
     * untouched. Each item needs non-null strings, an id unique in the list, and a url whose
     * topicId equals that id.
     */
    public static synchronized void save(Context context, List<NewsItem> items, long fetchedAt) throws IOException {
        if (context == null || items == null || fetchedAt < 0 || items.size() > MAX_ITEMS) {
            throw new IOException("缓存参数非法");
        }
        JSONArray array = new JSONArray();
        Set<String> ids = new HashSet<>();
        try {
            for (NewsItem item : items) {
                if (item == null || item.id == null || item.title == null || item.url == null || item.author == null || item.html == null || !ids.add(item.id) || !item.id.equals(topicId(item.url))) {
                    throw new IOException("缓存条目非法");
                }
                array.put(itemJson(item));
            }
            byte[] data;
            try {
                // Exactly the three keys readCache demands: schema (1), fetchedAt and items.
                data = new JSONObject().put("schema", 1).put("fetchedAt", fetchedAt).put("items", array).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception exception) {
                throw new IOException("缓存JSON生成失败", exception);
            }
            // Keeps the file within the size that readAll will accept.
            if (data.length > MAX_BYTES) {
                throw new IOException("缓存过大");
            }
            AtomicFile file = new AtomicFile(new File(context.getFilesDir(), CACHE_NAME));
            FileOutputStream stream = null;
            try {
                // sync flushes the bytes to storage before finishWrite commits them; on a write
                // error, failWrite abandons the partial write so the previous contents stay
                // readable.
                stream = file.startWrite();
                stream.write(data);
                stream.getFD().sync();
                file.finishWrite(stream);
            } catch (IOException exception) {
                if (stream != null) {
                    file.failWrite(stream);
                }
                throw exception;
            }
        } catch (RuntimeException exception) {
            throw new IOException("缓存条目非法", exception);
        }
    }

    /**
     * Each call rereads and revalidates the file. load and fetchedAt read it separately, so a save
     * between the two calls can mix results from two writes.
     */
    public static synchronized List<NewsItem> load(Context context) throws IOException {
        return readCache(context).items;
    }

    public static synchronized long fetchedAt(Context context) throws IOException {
        return readCache(context).fetchedAt;
    }

    /**
     * Exactly the six keys readCache requires, since it rejects any other key count.
     */
    private static JSONObject itemJson(NewsItem item) throws IOException {
        try {
            return new JSONObject()
                    .put("id", item.id)
                    .put("title", item.title)
                    .put("url", item.url)
                    .put("author", item.author)
                    .put("html", item.html)
                    .put("publishedAt", item.publishedAt);
        } catch (Exception exception) {
            throw new IOException("缓存条目JSON生成失败", exception);
        }
    }

    /**
     * With neither the file nor its backup present, returns an empty list with fetchedAt 0.
     * Otherwise AtomicFile.openRead, which recovers from the backup when one exists, supplies the
     * bytes.
     */
    private static Cache readCache(Context context) throws IOException {
        if (context == null) {
            throw new IOException("Context为空");
        }
        File file = new File(context.getFilesDir(), CACHE_NAME);
        if (!file.exists() && !new File(file.getPath() + ".bak").exists()) {
            return new Cache(0, new ArrayList<>());
        }
        byte[] data;
        try (java.io.FileInputStream stream = new AtomicFile(file).openRead()) {
            data = readAll(stream);
        }
        String text = utf8(data);
        try {
            JSONObject object = new JSONObject(text);
            // Numbers must already be Integer or Long from the JSON parser, so a fractional or
            // string value is rejected instead of being coerced by getInt or getLong.
            if (object.length() != 3 || !object.has("schema") || !(object.opt("schema") instanceof Integer) || object.getInt("schema") != 1) {
                throw new Exception("schema");
            }
            if (!(object.opt("fetchedAt") instanceof Long) && !(object.opt("fetchedAt") instanceof Integer)) {
                throw new Exception("fetchedAt");
            }
            long fetchedAt = object.getLong("fetchedAt");
            if (fetchedAt < 0) {
                throw new Exception("fetchedAt");
            }
            if (!(object.opt("items") instanceof JSONArray)) {
                throw new Exception("items");
            }
            JSONArray array = object.getJSONArray("items");
            // Item checks mirror save: at most MAX_ITEMS, six string or integral fields each,
            // non-negative publishedAt, unique ids, and ids matching topicId(url). One bad entry
            // discards the whole cache.
            if (array.length() > MAX_ITEMS) {
                throw new Exception("items");
            }
            List<NewsItem> items = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws for a non-object element, which the catch below reports as
                // corruption.
                JSONObject value = array.getJSONObject(i);
                if (value.length() != 6) {
                    throw new Exception("fields");
                }
                if (!(value.opt("id") instanceof String)
                        || !(value.opt("title") instanceof String)
                        || !(value.opt("url") instanceof String)
                        || !(value.opt("author") instanceof String)
                        || !(value.opt("html") instanceof String)
                        || (!(value.opt("publishedAt") instanceof Long) && !(value.opt("publishedAt") instanceof Integer))) {
                    throw new Exception("types");
                }
                NewsItem item = new NewsItem();
                item.id = value.getString("id");
                item.title = value.getString("title");
                item.url = value.getString("url");
                item.author = value.getString("author");
                item.html = value.getString("html");
                item.publishedAt = value.getLong("publishedAt");
                if (item.publishedAt < 0 || !ids.add(item.id) || !item.id.equals(topicId(item.url))) {
                    throw new Exception("item");
                }
                items.add(item);
            }
            return new Cache(fetchedAt, items);
        } catch (Exception exception) {
            throw new IOException("新闻缓存损坏", exception);
        }
    }

    /**
     * Reads at most MAX_BYTES + 1 bytes, and filling that extra byte proves the file is too large:
     * 2,097,152 bytes pass, 2,097,153 fail. The result is trimmed to the bytes actually read.
     */
    private static byte[] readAll(java.io.FileInputStream stream) throws IOException {
        byte[] output = new byte[MAX_BYTES + 1];
        int total = 0;
        while (total < output.length) {
            int read = stream.read(output, total, output.length - total);
            if (read <= 0) {
                break;
            }
            total += read;
        }
        if (total > MAX_BYTES) {
            throw new IOException("缓存过大");
        }
        byte[] copy = new byte[total];
        System.arraycopy(output, 0, copy, 0, total);
        return copy;
    }

    /**
     * REPORT makes invalid byte sequences throw instead of being replaced, so corrupt input is
     * rejected rather than altered.
     */
    private static String utf8(byte[] data) throws IOException {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                    .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                    .decode(java.nio.ByteBuffer.wrap(data))
                    .toString();
        } catch (java.nio.charset.CharacterCodingException exception) {
            throw new IOException("UTF8非法", exception);
        }
    }

    /**
     * Pair returned by readCache, so load and fetchedAt share one reading and validation path.
     */
    private static final class Cache {
        final long fetchedAt;
        final List<NewsItem> items;

        Cache(long fetchedAt, List<NewsItem> items) {
            this.fetchedAt = fetchedAt;
            this.items = items;
        }
    }
}
