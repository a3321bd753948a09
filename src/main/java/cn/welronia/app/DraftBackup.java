/*
 * Moves drafts in and out of one UTF-8 JSON document, {"format":"welronia-drafts","version":1,
 * "drafts":[...]}, for DraftStore.exportJson and importJson. parse accepts only that document: ids
 * must be UUIDs and unique (they come back in canonical lower case), every draft must pass
 * DraftStore.validate, and at most 10000 drafts are read. Every rejection is an IOException.
 */
package cn.welronia.app;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class DraftBackup {
    private static final String FORMAT = "welronia-drafts";
    private static final int MAX_DRAFTS = 10000;

    private DraftBackup() {}

    static byte[] exportJson(List<Draft> drafts) throws IOException {
        if (drafts.size() > MAX_DRAFTS) throw new IOException("草稿最多10000条");
        try {
            JSONArray array = new JSONArray();
            for (Draft draft : drafts) {
                array.put(new JSONObject().put("id", draft.id).put("title", draft.title).put("body", draft.body)
                        .put("format", draft.format).put("kind", draft.kind).put("sourceUrl", draft.sourceUrl)
                        .put("createdAt", draft.createdAt).put("updatedAt", draft.updatedAt)
                        .put("pinned", draft.pinned).put("favorite", draft.favorite).put("deletedAt", draft.deletedAt));
            }
            return new JSONObject().put("format", FORMAT).put("version", 1).put("drafts", array)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) { throw new IOException("草稿备份生成失败", e); }
    }

    static List<Draft> parse(byte[] data) throws IOException {
        if (data == null) throw new IOException("草稿备份为空");
        try {
            // Bytes that are not UTF-8, text after the document and values of the wrong JSON type
            // (a null title, a quoted timestamp) are malformed, not coerced.
            JSONTokener tokener = new JSONTokener(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString());
            Object value = tokener.nextValue();
            if (!(value instanceof JSONObject) || tokener.nextClean() != 0) throw new IOException("不是草稿备份文件");
            JSONObject root = (JSONObject) value;
            if (!FORMAT.equals(root.opt("format")) || !Integer.valueOf(1).equals(root.opt("version")))
                throw new IOException("不是草稿备份文件");
            JSONArray array = root.getJSONArray("drafts");
            if (array.length() > MAX_DRAFTS) throw new IOException("草稿最多10000条");
            List<Draft> drafts = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Draft draft = new Draft();
                draft.id = UUID.fromString(text(item, "id")).toString();
                if (!ids.add(draft.id)) throw new IOException("重复草稿编号");
                draft.title = text(item, "title");
                draft.body = text(item, "body");
                draft.format = text(item, "format");
                draft.kind = text(item, "kind");
                draft.sourceUrl = text(item, "sourceUrl");
                draft.createdAt = number(item, "createdAt");
                draft.updatedAt = number(item, "updatedAt");
                draft.pinned = flag(item, "pinned");
                draft.favorite = flag(item, "favorite");
                draft.deletedAt = number(item, "deletedAt");
                DraftStore.validate(draft);
                drafts.add(draft);
            }
            return drafts;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("草稿备份格式不正确", e);
        }
    }

    private static String text(JSONObject item, String key) throws IOException {
        Object value = item.opt(key);
        if (!(value instanceof String)) throw new IOException("草稿备份格式不正确");
        return (String) value;
    }

    private static long number(JSONObject item, String key) throws IOException {
        Object value = item.opt(key);
        if (!(value instanceof Integer || value instanceof Long)) throw new IOException("草稿备份格式不正确");
        return ((Number) value).longValue();
    }

    private static boolean flag(JSONObject item, String key) throws IOException {
        Object value = item.opt(key);
        if (!(value instanceof Boolean)) throw new IOException("草稿备份格式不正确");
        return (Boolean) value;
    }
}
