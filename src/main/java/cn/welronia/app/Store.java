/*
 * Persists all reminders together with an opaque vault byte array in one JSON file in the app's
 * files directory, written through `AtomicFile`. Every method synchronizes on one static lock, so
 * separate `Store` instances in a process exclude each other. Each edit is a read-modify-write
 * under that lock. Reminders are validated both when written and when read back, and the record
 * count and file size are capped on both sides. `validateEntries` applies similar checks to a JSON
 * array of vault entries supplied by the caller.
 */
package cn.welronia.app;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Thread-safe atomic persistence for the reminders and the vault. */
public final class Store {
    public static final int MAX_RECORDS = 1000;
    /**
     * Static so that every `Store` instance shares one lock.
     */
    private static final Object LOCK = new Object();
    private final AtomicFile file;

    public static final class State {
        /**
         * The list is held by reference, so the edit methods change the list returned by `read`
         * directly.
         */
        public final List<Reminder> reminders; public final byte[] vault;
        public State(List<Reminder> reminders, byte[] vault) { this.reminders = reminders; this.vault = vault; }
    }

    public Store(Context context) { file = new AtomicFile(new File(context.getFilesDir(), "state.json")); }

    public State read() throws Exception {
        synchronized (LOCK) {
            // `AtomicFile.openRead` restores from the ".bak" backup, so a backup alone still
            // counts as existing data.
            if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists())
                return new State(new ArrayList<>(), null);
            try (InputStream raw = file.openRead()) {
                // At most 16 MiB is read, the same cap that `write` enforces.
                JSONObject json = new JSONObject(new String(readLimited(raw, 16 * 1024 * 1024), StandardCharsets.UTF_8));
                // Any schema number other than 1 is rejected instead of guessed at.
                if (json.getInt("schema") != 1) throw new IOException("不支持的数据版本");
                List<Reminder> reminders = parseReminders(json.getJSONArray("reminders"));
                byte[] vault = json.isNull("vault") ? null : Base64.decode(json.getString("vault"), Base64.NO_WRAP);
                // A vault length outside these bounds is treated as corrupt data.
                if (vault != null && (vault.length < 54 || vault.length > CryptoBox.MAX_ENVELOPE_BYTES))
                    throw new IOException("密码数据损坏");
                return new State(reminders, vault);
            }
        }
    }

    /** Adds or replaces one reminder by ID, re-reading the current state
     * under the lock so unrelated changes are not overwritten. */
    public void saveReminder(Reminder reminder) throws Exception {
        synchronized (LOCK) {
            // Validation runs before the file is read, so an invalid reminder never leads to a
            // write.
            ReminderLogic.validate(reminder);
            // Java monitors are reentrant, so `read` taking the lock again here does not deadlock.
            State current = read();
            List<Reminder> reminders = current.reminders;
            boolean replaced = false;
            for (int i = 0; i < reminders.size(); i++) {
                // A matching ID is replaced in place, keeping its position; a new ID is appended
                // at the end.
                if (reminders.get(i).id.equals(reminder.id)) { reminders.set(i, reminder); replaced = true; break; }
            }
            if (!replaced) reminders.add(reminder);
            write(new State(reminders, current.vault));
        }
    }

    /** Atomically removes the reminder with the given ID. */
    public void deleteReminder(String id) throws Exception {
        synchronized (LOCK) {
            State current = read();
            // An unknown ID removes nothing, and the unchanged state is written back.
            current.reminders.removeIf(r -> r.id.equals(id));
            write(current);
        }
    }

    /** Stores the vault bytes while holding the same lock used by
     * reminder edits, so neither side can reintroduce stale data. */
    public void setVault(byte[] vault) throws Exception {
        synchronized (LOCK) {
            State current = read();
            // The reminders come from the read just done under the lock, so edits made earlier are
            // kept.
            write(new State(current.reminders, vault));
        }
    }

    public void write(State state) throws Exception {
        synchronized (LOCK) {
            byte[] bytes = new JSONObject().put("schema", 1)
                    .put("reminders", remindersJson(state.reminders))
                    .put("vault", state.vault == null ? JSONObject.NULL : Base64.encodeToString(state.vault, Base64.NO_WRAP))
                    .toString().getBytes(StandardCharsets.UTF_8);
            // Oversized output is refused so that `read`, with its own 16 MiB cap, can always load
            // it back.
            if (bytes.length > 16 * 1024 * 1024) throw new IOException("数据过多，请减少记录");
            FileOutputStream out = null;
            // `finishWrite` syncs and replaces the old file; `failWrite` discards the partial
            // write, leaving the previous contents in place.
            try { out = file.startWrite(); out.write(bytes); file.finishWrite(out); }
            catch (Exception error) { if (out != null) file.failWrite(out); throw error; }
        }
    }

    public static JSONArray remindersJson(List<Reminder> reminders) throws Exception {
        if (reminders.size() > MAX_RECORDS) throw new IOException("日程最多1000条");
        JSONArray array = new JSONArray();
        for (Reminder item : reminders) {
            // Each reminder is validated again, so invalid data is never serialized.
            ReminderLogic.validate(item);
            array.put(new JSONObject().put("id", item.id).put("title", item.title).put("note", item.note)
                    .put("date", item.date).put("birthday", item.birthday).put("lunar", item.lunar)
                    .put("done", item.done).put("month", item.month).put("day", item.day).put("leadDays", item.leadDays));
        }
        return array;
    }

    public static List<Reminder> parseReminders(JSONArray array) throws Exception {
        if (array.length() > MAX_RECORDS) throw new IOException("日程最多1000条");
        List<Reminder> reminders = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i); Reminder item = new Reminder();
            // Round-tripping through `UUID` puts the ID in canonical lowercase form and rejects
            // anything that is not a UUID.
            item.id = UUID.fromString(object.getString("id")).toString();
            // Duplicates are checked after that normalization, so the same UUID in upper and lower
            // case counts as a repeat.
            if (!ids.add(item.id)) throw new IOException("重复记录编号");
            item.title = object.getString("title"); item.note = object.getString("note");
            item.date = object.getString("date"); item.birthday = object.getBoolean("birthday");
            item.lunar = object.getBoolean("lunar"); item.done = object.getBoolean("done");
            item.month = object.getInt("month"); item.day = object.getInt("day");
            item.leadDays = object.getInt("leadDays");
            // Validation runs on load too, so a hand-edited file with bad fields fails the whole
            // read.
            ReminderLogic.validate(item);
            reminders.add(item);
        }
        return reminders;
    }

    public static JSONArray validateEntries(JSONArray array) throws Exception {
        if (array.length() > MAX_RECORDS) throw new IOException("密码最多1000条");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // IDs go through the same UUID normalization and duplicate check as reminders.
            if (!ids.add(UUID.fromString(item.getString("id")).toString()))
                throw new IOException("重复密码编号");
            // Only field lengths are checked here; a missing field throws `JSONException` from
            // `getString`.
            if (item.getString("title").length() > 80 || item.getString("username").length() > 512
                    || item.getString("password").length() > 4_096 || item.getString("note").length() > 2_000)
                throw new IOException("密码条目格式不正确");
        }
        return array;
    }

    public static byte[] readLimited(InputStream raw, int maximumBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int count;
        // Fail before buffering more than the allowed number of bytes.
        while ((count = raw.read(buffer)) != -1) {
            // The check comes before the copy, so the buffer never grows past maximumBytes; with a
            // 16 MiB limit and 8 KiB reads, the chunk that would cross the limit throws.
            if (output.size() + count > maximumBytes) throw new IOException("文件过大");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
