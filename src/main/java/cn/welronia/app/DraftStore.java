/*
 * Stores writing drafts in one SQLite table and guards every change with an optimistic version
 * check on updatedAt. Drafts read through get or list carry baseUpdatedAt equal to the stored
 * updatedAt. Callers pass that value back to save, trash or restore, and a mismatch raises
 * IllegalStateException because another writer changed the row. Each write runs in a transaction,
 * so the version read, the 10000-row cap and the insert or update happen together. exportJson and
 * importJson move the whole table through DraftBackup, and save runs validate before writing.
 */
package cn.welronia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class DraftStore implements AutoCloseable {
  private static final String DB_NAME = "drafts.db";
  private static final int DB_VERSION = 1;
  private final Helper helper;

  public DraftStore(Context context) { this(context, DB_NAME); }

  /**
   * Package-private so another database file name can be used. The helper keeps the application
   * context rather than the caller's context.
   */
  DraftStore(Context context, String name) {
    if (context == null || name == null || name.isEmpty())
      throw new IllegalArgumentException("参数不能为空"); //$NON-NLS-1$
    helper = new Helper(context.getApplicationContext(), name);
    // Write-ahead logging lets reads go on while a write transaction is open.
    helper.setWriteAheadLoggingEnabled(true);
  }

  @Override public void close() { helper.close(); }

  /**
   * Returns null when no row matches. The id is first normalised by UUID parsing, so an upper-case
   * id still matches the lower-case form that is stored.
   */
  public Draft get(String id) {
    String draftId = validId(id);
    try (Cursor cursor = largeCursor(helper.getReadableDatabase().query("drafts",
        null, "id=?", new String[] { draftId }, null, null, null))) { //$NON-NLS-1$
      return cursor.moveToFirst() ? fromCursor(cursor) : null;
    }
  }

  public void save(Draft draft) {
    if (draft == null) throw new IllegalArgumentException("draft不能为空"); //$NON-NLS-1$
    // Validation and the write work on a copy. The caller's draft changes only after the commit,
    // when id and both timestamps are copied back.
    Draft value = new Draft(draft);
    value.id = validId(value.id);
    validate(value);
    SQLiteDatabase db = helper.getWritableDatabase();
    db.beginTransaction();
    try {
      Long current;
      try (Cursor cursor = db.query("drafts", new String[] { "updatedAt" },
          "id=?", new String[] { value.id }, null, null, null)) { //$NON-NLS-1$
        current = cursor.moveToFirst() ? cursor.getLong(0) : null;
      }
      // With no stored row, the caller's draft must have a negative baseUpdatedAt. The cap counts
      // every row, trashed ones included, so the 10000th existing row blocks any new insert.
      if (current == null) {
        // A negative base version marks a draft that was never stored.
        if (draft.baseUpdatedAt >= 0)
          throw new IllegalStateException("文稿已在别处修改"); //$NON-NLS-1$
        try (Cursor cursor = db.rawQuery(
            "SELECT COUNT(*) FROM drafts", null)) {
          cursor.moveToFirst();
          if (cursor.getLong(0) >= 10000L)
            throw new IllegalArgumentException("草稿总数超过10000条"); //$NON-NLS-1$
        }
      } else {
        // The new version is always above the stored one. For example, stored 500 with a caller
        // updatedAt of 300 gives 501, and a caller value of 900 stays 900. The MAX_VALUE check
        // stops current + 1 from overflowing.
        if (draft.baseUpdatedAt != current)
          throw new IllegalStateException("文稿已在别处修改"); //$NON-NLS-1$
        if (current == Long.MAX_VALUE)
          throw new IllegalArgumentException("时间戳溢出"); //$NON-NLS-1$
        value.updatedAt = Math.max(value.updatedAt, current + 1);
      }
      // REPLACE overwrites the row with the same id. A negative row id means the insert failed,
      // and leaving the transaction unmarked rolls it back.
      if (db.insertWithOnConflict("drafts", null, values(value),
          SQLiteDatabase.CONFLICT_REPLACE) < 0)
        throw new SQLiteException("草稿保存失败"); //$NON-NLS-1$
      db.setTransactionSuccessful();
      // After this write-back the same object can be saved again without reloading.
      draft.id = value.id;
      draft.updatedAt = value.updatedAt;
      draft.baseUpdatedAt = value.updatedAt;
    } finally { db.endTransaction(); }
  }

  /**
   * A null filter means all. Every filter except trash hides rows whose deletedAt is not 0, and
   * idea or draft also restricts kind. A non-empty query is a substring match on title or body.
   */
  public List<Draft> list(String filter, String query) {
    String value = filter != null ? filter : "all";
    if (!value.equals("all")
        && !value.equals("idea")
        && !value.equals("draft")
        && !value.equals("favorite")
        && !value.equals("trash"))
      throw new IllegalArgumentException("filter非法");
    StringBuilder filtered = new StringBuilder();
    ArrayList<String> arguments = new ArrayList<>();
    if (value.equals("trash"))
      filtered.append("deletedAt>0"); //$NON-NLS-1$
    else {
      filtered.append("deletedAt=0"); //$NON-NLS-1$
      if (value.equals("idea")
          || value.equals("draft")) {
        filtered.append(" AND kind=?");
        arguments.add(value);
      } else if (value.equals("favorite"))
        filtered.append(" AND favorite=1");
    }
    if (query != null && !query.isEmpty()) {
      filtered.append(filtered.length() == 0 ? "" : " AND ")
          .append("(title LIKE ? ESCAPE '\\' OR body LIKE ? ESCAPE '\\')");
      // likeLiteral escapes the LIKE wildcards so they match literally. For example, 50%_off
      // becomes the pattern %50\%\_off%, with backslash as the ESCAPE character.
      String pattern = "%" + likeLiteral(query) + "%";
      arguments.add(pattern);
      arguments.add(pattern);
    }
    List<Draft> drafts = new ArrayList<>();
    // Pinned drafts come first, each group newest first.
    try (Cursor cursor = largeCursor(helper.getReadableDatabase().query("drafts",
        null, filtered.length() == 0 ? null : filtered.toString(),
        arguments.toArray(new String[0]), null, null,
        "pinned DESC, updatedAt DESC"))) {
      while (cursor.moveToNext()) drafts.add(fromCursor(cursor));
    }
    return drafts;
  }

  /**
   * Trashing stamps deletedAt with the current time. The caller must pass the updatedAt it last
   * read.
   */
  public void trash(String id, long updatedAt) {
    markDeleted(id, updatedAt, System.currentTimeMillis());
  }

  /**
   * deletedAt 0 makes the draft visible again to every filter except trash.
   */
  public void restore(String id, long updatedAt) {
    markDeleted(id, updatedAt, 0);
  }

  /**
   * Counts only drafts that are not trashed, unlike the 10000 cap in save and importJson, which
   * counts all rows.
   */
  public long count() {
    try (Cursor cursor = helper.getReadableDatabase().rawQuery(
        "SELECT COUNT(*) FROM drafts WHERE deletedAt=0", null)) {
      cursor.moveToFirst();
      return cursor.getLong(0);
    }
  }

  public byte[] exportJson() {
    try {
      List<Draft> drafts = new ArrayList<>();
      // Exports every row, trashed ones included, newest first. IOException is rethrown as
      // IllegalArgumentException.
      try (Cursor cursor = largeCursor(helper.getReadableDatabase().query("drafts",
          null, null, null, null, null, "updatedAt DESC"))) { //$NON-NLS-1$
        while (cursor.moveToNext()) drafts.add(fromCursor(cursor));
      }
      return DraftBackup.exportJson(drafts);
    } catch (IOException e) { throw new IllegalArgumentException(e.getMessage(), e); }
  }

  public int importJson(byte[] data) {
    List<Draft> drafts;
    // The whole input is parsed before the transaction opens, so malformed data changes nothing.
    try { drafts = DraftBackup.parse(data); }
    catch (IOException e) { throw new IllegalArgumentException(e.getMessage(), e); }
    SQLiteDatabase db = helper.getWritableDatabase();
    db.beginTransaction();
    int imported = 0;
    try {
      long count;
      try (Cursor cursor = db.rawQuery(
          "SELECT COUNT(*) FROM drafts", null)) {
        cursor.moveToFirst();
        count = cursor.getLong(0);
      }
      for (Draft draft : drafts) {
        Draft copy = new Draft(draft);
        Draft current = get(copy.id);
        // Only text fields are compared, so a draft that differs only in flags or timestamps
        // counts as identical and is skipped.
        if (current != null) {
          // Identical drafts are skipped; conflicting ones are kept under a new id.
          if (sameContent(current, copy)) continue;
          copy.id = UUID.randomUUID().toString();
        }
        // count is read once, and imported adds the rows inserted since then. With 9998 rows, two
        // drafts go in and the third throws, which rolls back the whole import.
        if (imported + count >= 10000L)
          throw new IllegalArgumentException("草稿总数超过10000条"); //$NON-NLS-1$
        db.insertOrThrow("drafts", null, values(copy));
        imported++;
      }
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
    // Returns only the rows actually inserted. Skipped identical drafts are not counted.
    return imported;
  }

  /**
   * Rejects null fields, a kind other than idea or draft, negative timestamps, oversized text, and
   * a body that DraftFormat cannot decode with the given format.
   */
  static void validate(Draft draft) {
    if (draft == null || draft.id == null)
      throw new IllegalArgumentException("draft不能为空"); //$NON-NLS-1$
    validId(draft.id);
    if (draft.title == null || draft.body == null || draft.format == null
        || draft.kind == null || draft.sourceUrl == null)
      throw new IllegalArgumentException("草稿字段不能为空"); //$NON-NLS-1$
    if (!draft.kind.equals("idea")
        && !draft.kind.equals("draft"))
      throw new IllegalArgumentException("kind非法"); //$NON-NLS-1$
    // An empty sourceUrl is allowed. Otherwise it must use http or https, have a host and carry no
    // user info. Both the parse error and the rejection inside the try are rewrapped by the catch.
    if (!draft.sourceUrl.isEmpty()) {
      try {
        URI uri = new URI(draft.sourceUrl);
        String scheme = uri.getScheme();
        if (!("http".equalsIgnoreCase(scheme)
            || "https".equalsIgnoreCase(scheme))
            || uri.getHost() == null || uri.getUserInfo() != null)
          throw new IllegalArgumentException("sourceUrl非法"); //$NON-NLS-1$
      } catch (Exception e) {
        throw new IllegalArgumentException("sourceUrl非法", e); //$NON-NLS-1$
      }
    }
    if (draft.createdAt < 0 || draft.updatedAt < 0 || draft.deletedAt < 0)
      throw new IllegalArgumentException("时间戳不能为负数"); //$NON-NLS-1$
    textLimit(draft.title);
    textLimit(draft.body);
    textLimit(draft.format);
    textLimit(draft.sourceUrl);
    validateFormat(draft.body, draft.format);
  }

  private static void validateFormat(String body, String format) {
    // An IllegalArgumentException from DraftFormat passes through with its own message. Any other
    // exception becomes a format error.
    try { DraftFormat.decode(body, format); }
    catch (IllegalArgumentException e) { throw e; }
    catch (Exception e) { throw new IllegalArgumentException("format格式错误", e); } //$NON-NLS-1$
  }

  /**
   * The limit counts UTF-8 bytes, not characters. For example, 400000 CJK characters at three
   * bytes each are 1200000 bytes, which exceeds 1048576 and is rejected.
   */
  private static void textLimit(String value) {
    if (value.getBytes(StandardCharsets.UTF_8).length > 1048576)
      throw new IllegalArgumentException("文本超过1MiB"); //$NON-NLS-1$
  }

  /**
   * A null or malformed id throws IllegalArgumentException. The return value is the canonical
   * lower-case form, which is used as the key everywhere.
   */
  private static String validId(String id) {
    try { return UUID.fromString(id).toString(); }
    catch (Exception e) { throw new IllegalArgumentException("id非法", e); } //$NON-NLS-1$
  }

  private static boolean sameContent(Draft left, Draft right) {
    return left.title.equals(right.title) && left.body.equals(right.body)
        && left.format.equals(right.format)
        && left.kind.equals(right.kind)
        && left.sourceUrl.equals(right.sourceUrl);
  }

  /**
   * The version is checked twice: once on the loaded draft, and again in the UPDATE's WHERE
   * clause, where any count other than 1 means the row changed in between. The new updatedAt is
   * max(now, expected + 1), so it rises even if the clock went back.
   */
  private void markDeleted(String id, long expected, long deletedAt) {
    String draftId = validId(id);
    SQLiteDatabase db = helper.getWritableDatabase();
    db.beginTransaction();
    try {
      Draft current = get(draftId);
      if (current == null || current.updatedAt != expected)
        throw new IllegalStateException("文稿已在别处修改"); //$NON-NLS-1$
      if (expected == Long.MAX_VALUE)
        throw new IllegalStateException("文稿版本超出限制"); //$NON-NLS-1$
      ContentValues values = new ContentValues();
      values.put("deletedAt", deletedAt);
      values.put("updatedAt",
          Math.max(System.currentTimeMillis(), expected + 1));
      if (db.update("drafts", values, "id=? AND updatedAt=?",
           new String[] { draftId, Long.toString(expected) }) != 1)
        throw new IllegalStateException("文稿已在别处修改"); //$NON-NLS-1$
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
  }

  /**
   * An 8 MiB window lets a single row fit even when its four text fields each near the 1 MiB
   * limit. The window is replaced only for SQLiteCursor instances.
   */
  private static Cursor largeCursor(Cursor cursor) {
    if (cursor instanceof SQLiteCursor)
      ((SQLiteCursor) cursor).setWindow(new CursorWindow("drafts", 8L * 1024 * 1024)); //$NON-NLS-1$
    return cursor;
  }

  private static String likeLiteral(String query) {
    return query.replace("\\", "\\\\").replace("%", "\\%")
        .replace("_", "\\_");
  }

  private static ContentValues values(Draft draft) {
    ContentValues values = new ContentValues();
    values.put("id", draft.id);
    values.put("title", draft.title);
    values.put("body", draft.body);
    values.put("format", draft.format);
    values.put("kind", draft.kind);
    values.put("sourceUrl", draft.sourceUrl);
    values.put("createdAt", draft.createdAt);
    values.put("updatedAt", draft.updatedAt);
    values.put("pinned", draft.pinned ? 1 : 0);
    values.put("favorite", draft.favorite ? 1 : 0);
    values.put("deletedAt", draft.deletedAt);
    return values;
  }

  private static Draft fromCursor(Cursor cursor) {
    Draft draft = new Draft();
    draft.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
    draft.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
    draft.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
    draft.format = cursor.getString(cursor.getColumnIndexOrThrow("format"));
    draft.kind = cursor.getString(cursor.getColumnIndexOrThrow("kind"));
    draft.sourceUrl = cursor.getString(cursor.getColumnIndexOrThrow("sourceUrl"));
    draft.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("createdAt"));
    draft.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updatedAt"));
    // A freshly read draft is already based on its stored version, so it can be passed to save
    // unchanged.
    draft.baseUpdatedAt = draft.updatedAt;
    draft.pinned = cursor.getInt(cursor.getColumnIndexOrThrow("pinned")) != 0;
    draft.favorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) != 0;
    draft.deletedAt = cursor.getLong(cursor.getColumnIndexOrThrow("deletedAt"));
    return draft;
  }

  private static final class Helper extends SQLiteOpenHelper {
    Helper(Context context, String name) { super(context, name, null, DB_VERSION); }

    @Override public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE drafts (id TEXT PRIMARY KEY NOT NULL,title TEXT NOT NULL,body TEXT NOT NULL,format TEXT NOT NULL,kind TEXT NOT NULL,sourceUrl TEXT NOT NULL,createdAt INTEGER NOT NULL,updatedAt INTEGER NOT NULL,pinned INTEGER NOT NULL,favorite INTEGER NOT NULL,deletedAt INTEGER NOT NULL)");
      // The index covers the deletedAt filter together with the pinned and updatedAt ordering that
      // list uses.
      db.execSQL("CREATE INDEX drafts_sort ON drafts(deletedAt,pinned,updatedAt)");
    }

    /**
     * There are no migrations, so opening a file with any other schema version throws.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {
      if (from != to)
        throw new IllegalStateException("不支持的草稿数据库版本");
    }
  }

}
