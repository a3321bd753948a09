/*
 * Drives the news screens end to end. NewsActivity fetches RSS from an HttpsStandIn server started
 * on a temporary folder, fills a ListView and a status line, caches the list, and refreshes on a
 * button tap or a pull. When the server is gone it falls back to the cache or an error text.
 * NewsReaderActivity shows a topic's text and opens its page in a WebView. item() and rss() build
 * the feeds, and NewsRulesTest reuses them. feed() rewrites latest.rss between steps, and rows()
 * forces a tall layout so every row can be read.
 */
package cn.welronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HttpsStandIn;

/** The news list from the navigation bar, its cache and errors, and the reader. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The link carries a slug and a trailing /2 after the topic number; the reader test expects
     * the opened page to drop both. The body sits in CDATA so its HTML stays unescaped.
     */
    static String item(int topic, String title, String author, String date, String body) {
        return "<item><title>" + title + "</title><link>https://linux.do/t/some-topic/" + topic + "/2</link>"
                + (date == null ? "" : "<pubDate>" + date + "</pubDate>")
                + "<dc:creator>" + author + "</dc:creator><description><![CDATA[" + body + "]]></description></item>";
    }

    /**
     * Declares the dc namespace that dc:creator needs; with no arguments it gives a channel with
     * no items.
     */
    static byte[] rss(String... items) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<channel><title>LINUX DO</title>" + String.join("", items) + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Overwrites latest.rss on every call, so a server already started on the folder returns the
     * new feed on its next fetch.
     */
    private Path feed(String... items) throws Exception {
        Files.write(tmp.getRoot().toPath().resolve("latest.rss"), rss(items));
        return tmp.getRoot().toPath();
    }

    private static final String OLD_DAY = "Mon, 02 Mar 2026 08:00:00 +0000", NEW_DAY = "Tue, 03 Mar 2026 09:30:00 +0000";
    private static final String OLD = item(101, "旧帖", "alice", OLD_DAY, "<p>旧的正文</p>");
    /**
     * The uppercase IMG tag with a newline inside its tag name spacing lets the reader test check
     * that images are dropped however the tag is written.
     */
    private static final String NEW = item(102, "新帖", "bob", NEW_DAY,
            "<p>新的正文</p><IMG\nsrc=\"https://linux.do/a.png\" alt=\"图\">");
    private static final String UNDATED = item(103, "无日期", "carol", null, "");

    /**
     * Converts the pubDate to the JVM default zone before formatting as M月d日 HH:mm, so the
     * expected row text matches in any zone.
     */
    private static String date(String rfc) {
        return ZonedDateTime.parse(rfc, DateTimeFormatter.RFC_1123_DATE_TIME).withZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("M月d日 HH:mm"));
    }

    private static String status(Activity activity) {
        return ((TextView) Screen.find(activity, "资讯状态")).getText().toString();
    }

    /**
     * Returns the first ListView in the window; the test fails if there is none.
     */
    private static ListView list(Activity activity) {
        for (View view : Screen.views(activity.getWindow().getDecorView())) if (view instanceof ListView) return (ListView) view;
        throw new AssertionError("no list");
    }

    /** The rows' texts, "title|meta" each, with the list laid out tall enough to show them all. */
    private static List<String> rows(Activity activity) {
        ListView list = list(activity);
        // A ListView creates children only for rows inside its bounds, so an exact 4000 px height
        // leaves room for the five-row feeds used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (View view : Screen.views(list.getChildAt(i)))
                if (view instanceof TextView) row.append(row.length() == 0 ? "" : "|").append(((TextView) view).getText());
            rows.add(row.toString());
        }
        return rows;
    }

    private static NewsActivity open() { return Robolectric.buildActivity(NewsActivity.class).setup().get(); }

    /**
     * Polls because the status line changes only after the background fetch ends.
     */
    private static void waitForStatus(Activity activity, String part) { Screen.waitFor(() -> status(activity).contains(part)); }

    private static void pull(ListView list) {
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN near the top and an ACTION_UP 300 ms later, Ui.dp(context, 120) lower,
        // with no move events in between; the test expects this gesture to refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, 10 + Ui.dp(list.getContext(), 120), 0));
        Screen.idle();
    }

    @Test public void listFetchesCachesRefreshesAndReportsFailures() throws Exception {
        app.getSharedPreferences("updates", 0).edit().putLong("last_check_at", System.currentTimeMillis()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(main, "资讯");
        // Tapping 资讯 only records the intent under Robolectric, so the test builds NewsActivity
        // from it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), next.getComponent().getClassName());
        try (HttpsStandIn server = HttpsStandIn.start(feed(OLD, UNDATED, NEW))) {
            NewsActivity news = Robolectric.buildActivity(NewsActivity.class, next).setup().get();
            waitForStatus(news, "更新于");
            // The count includes the undated item; rows list the two dated items newest first and
            // the undated one last, with no date in its meta.
            assertTrue(status(news).startsWith("LINUX DO · 3 条"));
            List<String> rows = rows(news);
            assertEquals(List.of("新帖|bob · " + date(NEW_DAY), "旧帖|alice · " + date(OLD_DAY)), rows.subList(0, 2));
            assertEquals("无日期|carol", rows.get(2));

            feed(OLD, UNDATED, NEW, item(104, "更新帖", "dave", "Wed, 04 Mar 2026 10:00:00 +0000", ""));
            // With a cache present, the new activity settles on the three cached items. The fourth
            // item on the server appears only after 刷新 is tapped.
            NewsActivity again = open();
            waitForStatus(again, "3 条 · 已缓存");
            assertEquals(3, rows(again).size());
            Screen.tap(again, "刷新");
            waitForStatus(again, "4 条 · 更新于");
            assertTrue(rows(again).get(0).startsWith("更新帖|dave"));

            feed(OLD, UNDATED, NEW, item(104, "更新帖", "dave", "Wed, 04 Mar 2026 10:00:00 +0000", ""),
                    item(105, "下拉帖", "erin", "Thu, 05 Mar 2026 10:00:00 +0000", ""));
            // The pull must refresh just as the button does, putting topic 105 at the top.
            pull(list(again));
            waitForStatus(again, "5 条 · 更新于");
            assertTrue(rows(again).get(0).startsWith("下拉帖|erin"));
        }
        // The stand-in is stopped.
        NewsActivity cached = open();
        waitForStatus(cached, "已缓存");
        Screen.tap(cached, "刷新");
        waitForStatus(cached, "更新失败，显示缓存");
        assertEquals(5, rows(cached).size());

        // With no cache and no server, the list is empty and both the status line and the
        // empty-list text report the failure.
        assertTrue(new File(app.getFilesDir(), "news-cache.json").delete());
        NewsActivity empty = open();
        waitForStatus(empty, "暂时无法连接来源");
        assertTrue(Screen.shows(empty, "来源网络暂不可用\n下拉或点击刷新重试"));
        assertTrue(rows(empty).isEmpty());
    }

    @Test public void readerShowsTextWithoutImagesAndOpensTheTopicPage() throws Exception {
        NewsActivity news;
        try (HttpsStandIn server = HttpsStandIn.start(feed(OLD, NEW))) {
            news = open();
            waitForStatus(news, "更新于");
        }
        // Called only for its layout, so that child 0 exists for the click.
        rows(news);
        ListView list = list(news);
        // Row 0 is the newest item, topic 102, whose body holds the image.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(news).getNextStartedActivity();
        NewsReaderActivity reader = Robolectric.buildActivity(NewsReaderActivity.class, next).setup().get();
        Screen.waitFor(() -> Screen.shows(reader, "新的正文"));
        assertNotNull(Screen.find(reader, "新帖"));
        // U+FFFC is the object replacement character that Android shows for an image span; its
        // absence means the image was dropped.
        assertFalse(Screen.shows(reader, "\uFFFC"));

        Screen.tap(reader, "原文");
        WebView web = null;
        // Keeps the last WebView found in the tree.
        for (View view : Screen.views(reader.getWindow().getDecorView())) if (view instanceof WebView) web = (WebView) view;
        // The page loaded is the canonical topic URL, not the feed link with its slug and /2.
        assertEquals("https://linux.do/t/topic/102", shadowOf(web).getLastLoadedUrl());
        assertFalse(Screen.shows(reader, "新的正文"));
        Screen.tap(reader, "返回");
        assertTrue(reader.isFinishing());
    }
}
