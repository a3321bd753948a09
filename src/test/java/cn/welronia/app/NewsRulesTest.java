package cn.welronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HttpsStandIn;

/** The rules under the news screens: what NewsFeed.parse refuses and keeps, the cache's checks, NewsClient's messages. */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A fixed RFC 1123 pubDate, used wherever the date itself does not matter.
     */
    private static final String DAY = "Mon, 02 Mar 2026 08:00:00 +0000";

    /**
     * A null date leaves out the pubDate element, so undated items can be built.
     */
    private static String it(String link, String date) {
        return "<item><link>" + link + "</link>" + (date == null ? "" : "<pubDate>" + date + "</pubDate>") + "</item>";
    }

    /**
     * Formats a point that many hours after the epoch in RFC 1123 form, the pubDate format, so a
     * larger argument always means a newer item.
     */
    private static String hour(int hour) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(hour * 3600L), ZoneOffset.UTC));
    }

    @Test public void parseRefusesForbiddenOversizedOrMalformedFeeds() throws Exception {
        byte[] full = NewsTest.rss(it("https://linux.do/t/a/1", DAY));
        // Pads the same feed with ASCII spaces to exactly 2 * 1024 * 1024 bytes, which parse must
        // still accept; the second bad feed below adds one more byte.
        byte[] padded = NewsTest.rss(it("https://linux.do/t/a/1", DAY) + " ".repeat(2 * 1024 * 1024 - full.length));
        assertEquals(1, NewsFeed.parse(padded).size());
        // Each of these must throw IOException: empty input, one byte over 2 MiB, a DOCTYPE,
        // entity-declaration text inside CDATA, an rss with no channel, an item with no link, and
        // a pubDate not in RFC 1123 form.
        List<byte[]> bad = new ArrayList<>(List.of(new byte[0], NewsTest.rss(it("https://linux.do/t/a/1", DAY) + " ".repeat(2 * 1024 * 1024 - full.length + 1)),
                new String(full, StandardCharsets.UTF_8).replace("<rss", "<!DOCTYPE rss><rss").getBytes(StandardCharsets.UTF_8),
                NewsTest.rss("<![CDATA[<!Entity x \"y\">]]>"),
                "<rss version=\"2.0\"><item><link>https://linux.do/t/a/1</link></item></rss>".getBytes(StandardCharsets.UTF_8),
                NewsTest.rss("<item><title>无链接</title></item>"),
                NewsTest.rss(it("https://linux.do/t/a/1", "2026-03-02 08:00"))));
        // Each link breaks one rule: plain http, another host, an explicit port, user info, a path
        // outside /t/, no numeric id, and a 20-digit id larger than Long.MAX_VALUE.
        for (String link : new String[] {"http://linux.do/t/a/1", "https://linux.do.example/t/a/1", "https://linux.do:8443/t/a/1",
                "https://u@linux.do/t/a/1", "https://linux.do/u/a/1", "https://linux.do/t/a", "https://linux.do/t/a/99999999999999999999"})
            bad.add(NewsTest.rss(it(link, DAY)));
        for (byte[] feed : bad) assertThrows(IOException.class, () -> NewsFeed.parse(feed));
    }

    @Test public void parseKeepsTheNewestCopyOfEachTopicNewestFirstAndAtMost50() throws Exception {
        // The undated item comes first in the feed, yet the expected 50 ids leave it out, because
        // all 61 dated items are newer.
        StringBuilder items = new StringBuilder(it("https://linux.do/t/undated/99", null));
        for (int i = 1; i <= 60; i++) items.append(it("https://linux.do/t/x/" + i, hour(i)));
        items.append(it("https://linux.do/t/renamed/030/7?page=2#end", hour(100)));
        List<NewsItem> parsed = NewsFeed.parse(NewsTest.rss(items.toString()));
        List<String> ids = new ArrayList<>();
        for (NewsItem item : parsed) ids.add(item.id);
        assertEquals(50, ids.size());
        // Expected order is topic 30 (hour 100), then 60 down to 31, then 29 down to 11: 1 + 30 +
        // 19 = 50 ids, so topics 1 to 10 are cut.
        assertEquals(List.of("30", "60", "59"), ids.subList(0, 3));
        assertEquals("11", ids.get(49));
        assertEquals(1, Collections.frequency(ids, "30"));
        assertEquals("https://linux.do/t/topic/30", parsed.get(0).url);
        // publishedAt is in epoch milliseconds: hour 100 is 100 * 3,600,000 ms.
        assertEquals(100 * 3600_000L, parsed.get(0).publishedAt);
    }

    /**
     * fetchedAt is inserted as raw JSON text, so a test can pass a quoted string or a negative
     * number.
     */
    private static String cached(String fetchedAt, String... items) {
        return "{\"schema\":1,\"fetchedAt\":" + fetchedAt + ",\"items\":[" + String.join(",", items) + "]}";
    }

    /**
     * The url is built from topic, independently of id, so the two can be made to disagree.
     */
    private static String entry(String id, int topic) {
        return "{\"id\":\"" + id + "\",\"title\":\"t\",\"url\":\"https://linux.do/t/topic/" + topic + "\",\"author\":\"\",\"html\":\"\",\"publishedAt\":0}";
    }

    @Test public void cacheSavesOnlyValidListsAndLoadsOnlyIntactFiles() throws Exception {
        // Before anything is saved, load returns an empty list and fetchedAt returns 0.
        assertTrue(NewsFeed.load(app).isEmpty());
        assertEquals(0, NewsFeed.fetchedAt(app));
        List<NewsItem> items = NewsFeed.parse(NewsTest.rss(it("https://linux.do/t/a/7", DAY), it("https://linux.do/t/b/8", null)));
        NewsFeed.save(app, items, 1234);
        // stranger keeps the url of topic 9 but gets id 10, so its id and url disagree.
        NewsItem stranger = NewsFeed.parse(NewsTest.rss(it("https://linux.do/t/c/9", DAY))).get(0);
        stranger.id = "10";
        // save must refuse a repeated item, a mismatched id and url, and 51 items, one more than
        // the 50 that parse keeps; a negative fetchedAt is refused as well.
        List<List<NewsItem>> badLists = List.of(List.of(items.get(0), items.get(0)), List.of(stranger), Collections.nCopies(51, items.get(0)));
        for (List<NewsItem> bad : badLists) assertThrows(IOException.class, () -> NewsFeed.save(app, bad, 1));
        assertThrows(IOException.class, () -> NewsFeed.save(app, items, -1));
        // The failed saves must leave the earlier file untouched: fetchedAt is still 1234, and the
        // ids keep the saved order 7, then 8.
        assertEquals(1234, NewsFeed.fetchedAt(app));
        assertEquals("7", NewsFeed.load(app).get(0).id);
        assertEquals("8", NewsFeed.load(app).get(1).id);

        Path file = app.getFilesDir().toPath().resolve("news-cache.json");
        // Each text must make load fail: an unknown schema, an extra key, fetchedAt as a string, a
        // negative fetchedAt, id 8 with a topic-7 url, a repeated entry, a missing html field, and
        // trailing spaces past 2 MiB.
        String[] corrupt = {cached("1").replace("\"schema\":1", "\"schema\":2"), cached("1").replace("{", "{\"x\":1,"), cached("\"1\""),
                cached("-1"), cached("1", entry("8", 7)), cached("1", entry("7", 7), entry("7", 7)),
                cached("1", entry("7", 7).replace(",\"html\":\"\"", "")), cached("1", entry("7", 7) + " ".repeat(2 * 1024 * 1024))};
        for (String text : corrupt) {
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
            assertThrows(IOException.class, () -> NewsFeed.load(app));
        }
        // 0xff can never occur in UTF-8, so undecoded bytes must also surface as IOException.
        Files.write(file, new byte[] {'{', (byte) 0xff, '}'});
        assertThrows(IOException.class, () -> NewsFeed.load(app));
    }

    /**
     * Runs one fetch that must fail and returns its message.
     */
    private static String fetchError() {
        return assertThrows(IOException.class, () -> new NewsClient().fetch()).getMessage();
    }

    @Test public void clientNamesStatusCodesEmptyAndOversizedFeeds() throws Exception {
        Path dir = tmp.getRoot().toPath();
        try (HttpsStandIn server = HttpsStandIn.start(dir)) {
            // No latest.rss has been written yet, so the fetch is expected to report a 404 status.
            assertEquals("来源暂不可用（404）", fetchError());
            Files.write(dir.resolve("latest.rss"), NewsTest.rss());
            assertEquals("来源暂未返回文章", fetchError());
            // One byte over 2 MiB must give the size message, not a parse error.
            Files.write(dir.resolve("latest.rss"), new byte[2 * 1024 * 1024 + 1]);
            assertEquals("来源内容过大", fetchError());
        }
        // A length of -1 in sendResponseHeaders sends a 403 with no body, and the client must map
        // it to the site-verification message.
        try (HttpsStandIn server = HttpsStandIn.start(exchange -> { exchange.sendResponseHeaders(403, -1); exchange.close(); })) {
            assertEquals("来源需要网站验证", fetchError());
        }
    }
}
