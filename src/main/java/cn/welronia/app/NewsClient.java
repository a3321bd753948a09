/*
 * Downloads the RSS feed over HTTPS and turns it into a Result of parsed items, a fetch time and a
 * stale flag. request opens one connection and stores it in activeConnection so that cancel,
 * called from another thread, can disconnect it. It then checks the status code, reads the body up
 * to a 2 MiB cap and passes the bytes to NewsFeed.parse. A non-200 code, an empty item list or an
 * oversized body becomes an IOException, and the connection is disconnected however the method
 * exits.
 */
package cn.welronia.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

final class NewsClient {
    static final String DIRECT = "https://linux.do/latest.rss?order=created";
    /**
     * volatile because cancel reads it from the main thread while request runs on a worker thread.
     */
    private volatile HttpsURLConnection activeConnection;

    static final class Result {
        final List<NewsItem> items;
        final long fetchedAt;
        final boolean stale;
        Result(List<NewsItem> items, long fetchedAt, boolean stale) {
            this.items = items;
            this.fetchedAt = fetchedAt;
            this.stale = stale;
        }
    }

    Result fetch() throws IOException {
        return request(DIRECT);
    }

    private Result request(String source) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(source).openConnection();
        activeConnection = connection;
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(8_000);
        // Redirects are not followed, so a 3xx answer fails as a non-200 code.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");
        connection.setRequestProperty("User-Agent", "Welronia-Reader/0.3 public RSS");
        try {
            int code = connection.getResponseCode();
            if (code != 200) {
                // 403 gets its own message; every other code puts the number in the message.
                throw new IOException(code == 403 ? "来源需要网站验证" : "来源暂不可用（" + code + "）");
            }
            byte[] body;
            try (InputStream input = connection.getInputStream()) {
                body = read(input);
            }
            List<NewsItem> items = NewsFeed.parse(body);
            if (items.isEmpty()) throw new IOException("来源暂未返回文章");
            // Device time is the default, and the header replaces it only when positive and at
            // most 60 s ahead of the device clock: at device time 1,000,000, values up to
            // 1,060,000 are accepted.
            long fetchedAt = System.currentTimeMillis();
            try {
                String proxyTime = connection.getHeaderField("X-Feed-Fetched-At");
                if (proxyTime != null) {
                    long parsed = Long.parseLong(proxyTime);
                    if (parsed > 0 && parsed <= fetchedAt + 60_000L) fetchedAt = parsed;
                }
            } catch (NumberFormatException ignored) {
                // Fall back to the device clock instead of failing a valid RSS response.
            }
            // Stale only when the header is exactly "1"; an absent header or any other value means
            // fresh.
            return new Result(items, fetchedAt, "1".equals(connection.getHeaderField("X-Feed-Stale")));
        } finally {
            connection.disconnect();
            // Clears the field only if no newer request has replaced it.
            if (activeConnection == connection) activeConnection = null;
        }
    }

    void cancel() {
        HttpsURLConnection connection = activeConnection;
        if (connection != null) connection.disconnect();
    }

    static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // The cap is 2,097,152 bytes and is checked before each write: with 2,090,000 bytes
            // read and 8,192 more arriving, the total goes over and the read fails.
            if (output.size() + count > NewsFeed.MAX_BYTES) throw new IOException("来源内容过大");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
