/*
 * Mutable feed entry; string fields start empty until parse or readCache fills them.
 */
package cn.welronia.app;

/** One parsed Linux.do RSS item. */
public final class NewsItem {
    public String id = "";
    public String title = "";
    public String url = "";
    public String author = "";
    public String html = "";
    /** 0 means the feed supplied no publication time. */
    public long publishedAt;
}
