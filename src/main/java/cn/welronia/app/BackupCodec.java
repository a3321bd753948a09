/*
 * Seals the reminders and the vault entries in one CryptoBox envelope under a session created from
 * the backup passphrase, and opens such an archive again. unpack also seals the entries under that
 * same session as restoredVault, so a device with no vault can take it as is and the backup
 * passphrase becomes its master password. The merges keep the local list and add only the backup's
 * records whose id it lacks.
 */
package cn.welronia.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackupCodec {
    private BackupCodec() {}

    /** A decoded backup; close zeroes the sealed vault it carries. */
    static final class Contents implements AutoCloseable {
        final List<Reminder> reminders;
        final JSONArray entries;
        final byte[] restoredVault;

        private Contents(List<Reminder> reminders, JSONArray entries, byte[] restoredVault) {
            this.reminders = reminders;
            this.entries = entries;
            this.restoredVault = restoredVault;
        }

        @Override public void close() { Arrays.fill(restoredVault, (byte) 0); }
    }

    static byte[] pack(List<Reminder> reminders, JSONArray entries, char[] passphrase) throws Exception {
        byte[] plain = new JSONObject().put("schema", 1).put("reminders", Store.remindersJson(reminders))
                .put("entries", Store.validateEntries(entries)).toString().getBytes(StandardCharsets.UTF_8);
        try (CryptoBox.Session session = CryptoBox.create(passphrase)) {
            return session.seal(plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    static Contents unpack(byte[] archive, char[] passphrase) throws Exception {
        try (CryptoBox.Session session = CryptoBox.unlock(passphrase, archive)) {
            byte[] plain = session.open(archive);
            byte[] entryBytes = null;
            try {
                JSONObject json = new JSONObject(new String(plain, StandardCharsets.UTF_8));
                if (json.getInt("schema") != 1) throw new IOException("不支持的备份版本");
                List<Reminder> reminders = Store.parseReminders(json.getJSONArray("reminders"));
                JSONArray entries = Store.validateEntries(json.getJSONArray("entries"));
                entryBytes = entries.toString().getBytes(StandardCharsets.UTF_8);
                return new Contents(reminders, entries, session.seal(entryBytes));
            } finally {
                Arrays.fill(plain, (byte) 0);
                if (entryBytes != null) Arrays.fill(entryBytes, (byte) 0);
            }
        }
    }

    static List<Reminder> mergeReminders(List<Reminder> local, List<Reminder> backup) {
        List<Reminder> merged = new ArrayList<>(local);
        Set<String> ids = new HashSet<>();
        for (Reminder item : local) ids.add(item.id);
        for (Reminder item : backup) if (ids.add(item.id)) merged.add(item);
        return merged;
    }

    static JSONArray mergeEntries(JSONArray local, JSONArray backup) throws Exception {
        JSONArray merged = new JSONArray();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < local.length(); i++) {
            ids.add(UUID.fromString(local.getJSONObject(i).getString("id")).toString());
            merged.put(local.get(i));
        }
        for (int i = 0; i < backup.length(); i++) {
            if (ids.add(UUID.fromString(backup.getJSONObject(i).getString("id")).toString())) merged.put(backup.get(i));
        }
        return merged;
    }
}
