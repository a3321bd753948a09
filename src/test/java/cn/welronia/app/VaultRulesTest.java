/*
 * Plain JVM checks of the vault's building blocks. A CryptoBox session seals and opens envelopes,
 * and must reject a wrong password, flipped bytes, another salt, out-of-range sizes and use after
 * close. Store.validateEntries must bound entry ids, field lengths and the entry count.
 */
package cn.welronia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the vault rests on: CryptoBox envelopes and sessions, and Store.validateEntries. */
public class VaultRulesTest {
    /**
     * Returns a copy with the lowest bit of one byte toggled, leaving the original envelope intact
     * for later cases.
     */
    private static byte[] flip(byte[] envelope, int index) {
        byte[] copy = envelope.clone();
        copy[index] ^= 1;
        return copy;
    }

    @Test public void cryptoBoxRefusesWrongKeysTamperingClosedSessionsAndBadSizes() throws Exception {
        char[] password = "secret-1".toCharArray();
        CryptoBox.Session session = CryptoBox.create(password);
        byte[] envelope = session.seal("[1]".getBytes());
        // An envelope is 38 header bytes, then the plaintext, then 16 more bytes: 38 + 3 + 16 = 57
        // here.
        assertEquals(38 + 3 + 16, envelope.length);
        assertArrayEquals("[1]".getBytes(), session.open(envelope));

        assertThrows(GeneralSecurityException.class, () -> CryptoBox.unlock("secret-2".toCharArray(), envelope));
        // Flipping byte 10 makes unlock fail in the crypto layer even with the right password.
        assertThrows(GeneralSecurityException.class, () -> CryptoBox.unlock(password, flip(envelope, 10)));
        // Flips at offsets 0, 4, 5 and 9 are caught by header checks as IllegalArgumentException
        // before any decryption.
        for (int header : new int[] {0, 4, 5, 9}) assertThrows(IllegalArgumentException.class, () -> session.open(flip(envelope, header)));
        // Flips at 26, 37, 38 and the last byte fail authentication instead.
        for (int ivOrBody : new int[] {26, 37, 38, envelope.length - 1})
            assertThrows(GeneralSecurityException.class, () -> session.open(flip(envelope, ivOrBody)));

        byte[] otherSalt = new byte[16];
        // Same key copy with another 16-byte salt: envelopes do not cross between the two sessions
        // in either direction.
        CryptoBox.Session other = CryptoBox.restore(session.keyCopy(), otherSalt);
        assertThrows(GeneralSecurityException.class, () -> other.open(envelope));
        assertThrows(GeneralSecurityException.class, () -> session.open(other.seal(new byte[1])));

        byte[] empty = session.seal(new byte[0]);
        // An empty plaintext gives the 54-byte minimum (38 + 16), so 53 bytes are refused as too
        // short.
        assertEquals(54, empty.length);
        assertEquals(0, session.open(empty).length);
        assertThrows(IllegalArgumentException.class, () -> session.open(new byte[53]));
        assertThrows(IllegalArgumentException.class, () -> session.open(new byte[CryptoBox.MAX_ENVELOPE_BYTES + 1]));
        // Sealing MAX_ENVELOPE_BYTES - 54 bytes lands exactly on the ceiling, and one byte more is
        // refused.
        int largest = CryptoBox.MAX_ENVELOPE_BYTES - 54;
        assertEquals(CryptoBox.MAX_ENVELOPE_BYTES, session.seal(new byte[largest]).length);
        assertThrows(IllegalArgumentException.class, () -> session.seal(new byte[largest + 1]));
        // restore requires a 32-byte key and a 16-byte salt.
        assertThrows(IllegalArgumentException.class, () -> CryptoBox.restore(new byte[31], otherSalt));
        assertThrows(IllegalArgumentException.class, () -> CryptoBox.restore(new byte[32], new byte[15]));

        byte[] key = session.keyCopy();
        // After close, every operation throws IllegalStateException, but the key copied beforehand
        // stays usable. Unlocking the same envelope with the password derives that same key again.
        session.close();
        assertEquals(32, key.length);
        assertThrows(IllegalStateException.class, () -> session.open(envelope));
        assertThrows(IllegalStateException.class, () -> session.seal(new byte[1]));
        assertThrows(IllegalStateException.class, session::keyCopy);
        try (CryptoBox.Session reopened = CryptoBox.unlock(password, envelope)) {
            assertArrayEquals(key, reopened.keyCopy());
        }
    }

    private static JSONObject entry(String id) throws Exception {
        return new JSONObject().put("id", id).put("title", "t").put("username", "u").put("password", "p").put("note", "n");
    }

    private static JSONArray with(String field, int length) throws Exception {
        return new JSONArray().put(entry(UUID.randomUUID().toString()).put(field, "x".repeat(length)));
    }

    @Test public void validateEntriesBoundsIdsFieldsAndCount() throws Exception {
        String id = UUID.randomUUID().toString();
        JSONArray valid = new JSONArray().put(entry(id)).put(entry(UUID.randomUUID().toString()));
        assertEquals(valid, Store.validateEntries(valid));
        // A valid array comes back equal to its input. Ids compare without regard to case, so an
        // id and its upper-case form count as duplicates (IOException). A non-UUID id throws
        // IllegalArgumentException, and a missing field throws JSONException.
        assertThrows(IOException.class, () -> Store.validateEntries(new JSONArray().put(entry(id)).put(entry(id.toUpperCase()))));
        assertThrows(IllegalArgumentException.class, () -> Store.validateEntries(new JSONArray().put(entry("not-a-uuid"))));
        JSONObject missing = entry(id);
        missing.remove("note");
        assertThrows(JSONException.class, () -> Store.validateEntries(new JSONArray().put(missing)));
        String[] fields = {"title", "username", "password", "note"};
        int[] limits = {80, 512, 4096, 2000};
        // Each text field accepts exactly its limit and refuses one character more: title 80,
        // username 512, password 4096, note 2000.
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            int over = limits[i] + 1;
            Store.validateEntries(with(field, limits[i]));
            assertThrows(field, IOException.class, () -> Store.validateEntries(with(field, over)));
        }
        JSONArray full = new JSONArray();
        // 1000 entries pass, and adding a 1001st is refused.
        for (int i = 0; i < 1000; i++) full.put(entry(UUID.randomUUID().toString()));
        Store.validateEntries(full);
        full.put(entry(UUID.randomUUID().toString()));
        assertThrows(IOException.class, () -> Store.validateEntries(full));
    }
}
