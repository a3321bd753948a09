/*
 * Mutable record of one draft with all fields public; one constructor fills defaults for a new
 * draft and the other copies an existing one.
 */
package cn.welronia.app;

import java.util.UUID;

public class Draft {
    public String id;
    public String title;
    public String body;
    public String format;
    public String kind;
    public String sourceUrl;
    public long createdAt;
    public long updatedAt;
    public boolean pinned;
    public boolean favorite;
    public long deletedAt;
    /**
     * Starts at -1, while deletedAt starts at 0.
     */
    public long baseUpdatedAt = -1;

    public Draft() {
        id = UUID.randomUUID().toString();
        title = "";
        body = "";
        format = "[]";
        kind = "draft";
        sourceUrl = "";
        // Both timestamps take one clock reading, so a new draft has updatedAt equal to createdAt.
        createdAt = System.currentTimeMillis();
        updatedAt = createdAt;
    }

    /**
     * Field-by-field copy; the strings are shared with the source, which is enough because strings
     * are immutable.
     */
    public Draft(Draft source) {
        if (source == null) {
            throw new IllegalArgumentException("draft不能为空");
        }
        id = source.id;
        title = source.title;
        body = source.body;
        format = source.format;
        kind = source.kind;
        sourceUrl = source.sourceUrl;
        createdAt = source.createdAt;
        updatedAt = source.updatedAt;
        pinned = source.pinned;
        favorite = source.favorite;
        deletedAt = source.deletedAt;
        baseUpdatedAt = source.baseUpdatedAt;
    }
}
