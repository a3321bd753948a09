/*
 * Derives a 256-bit AES key from a password with PBKDF2-HMAC-SHA256, then seals and opens AES-GCM
 * envelopes. Each envelope's fixed 38-byte header is also its authenticated data. create makes a
 * fresh random salt. unlock re-derives the key from an existing envelope's salt and proves it by
 * decrypting. restore rebuilds a session from a saved key and salt. All three return a Session,
 * which owns its key and salt arrays until close() zeroes them, and every envelope a session seals
 * carries that salt.
 */
package cn.welronia.app;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 密码派生密钥 + AES-GCM 信封加密。
 *
 * 信封格式：
 * MAGIC[4] | VERSION | ALGORITHM | ITERATIONS | SALT[16] | IV[12] | CIPHERTEXT
 * AAD 为结构头，覆盖版本、算法、迭代次数和盐值。一次解锁后的 Session 会缓存盐值和对称密钥。
 */
public final class CryptoBox {
    private static final byte[] MAGIC = {'C', 'B', 'X', '1'};
    private static final int VERSION = 1;
    private static final int ALGORITHM_AES_256_GCM = 1;
    /**
     * parse rejects any other count, so changing this value makes every existing envelope
     * unreadable.
     */
    private static final int ITERATIONS = 600_000;
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;
    private static final int TAG_BYTES = 16;
    private static final int KEY_BYTES = 32;
    /**
     * Upper bound on a whole envelope, checked when parsing and again after sealing.
     */
    public static final int MAX_ENVELOPE_BYTES = 8 * 1024 * 1024;
    /**
     * 4 + 1 + 1 + 4 + 16 + 12 = 38 bytes, so the smallest valid envelope is 38 + 16 = 54 bytes:
     * the header plus the tag of an empty plaintext.
     */
    private static final int HEADER_BYTES =
            MAGIC.length + 1 + 1 + Integer.BYTES + SALT_BYTES + IV_BYTES;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoBox() {
    }

    /** 创建新密码时生成盐值并派生密钥。 */
    public static Session create(char[] password)
            throws GeneralSecurityException {
        requirePassword(password);
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        byte[] key = derive(password, salt, ITERATIONS);
        // The new salt and key go to the session without copying, so the session owns them.
        return new Session(key, salt);
    }

    private static byte[] derive(char[] password, byte[] salt, int iterations)
            throws GeneralSecurityException {
        // 256 is the key length in bits, giving the 32 bytes that KEY_BYTES and restore expect.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
        try {
            return SecretKeyFactory
                    .getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .getEncoded();
        } finally {
            // Wipes the spec's own copy of the password; clearing the caller's array is left to
            // the caller.
            spec.clearPassword();
        }
    }

    /** 解析信封头部的 KDF 参数，完成 PBKDF2 和 GCM 校验，并缓存可复用的会话。 */
    public static Session unlock(char[] password, byte[] envelope)
            throws GeneralSecurityException {
        requirePassword(password);
        Parsed parsed = parse(envelope);
        // Uses the iteration count from the header, which parse has already pinned to ITERATIONS.
        byte[] key = derive(password, parsed.salt, parsed.iterations);
        byte[] verified = null;
        try {
            // A wrong password, or a changed header or body, makes doFinal throw, so the key never
            // reaches a session. The recovered plaintext only proves success and is wiped in
            // finally.
            verified = decrypt(key, parsed);
            Session session = new Session(key, parsed.salt);
            // Ownership of the key passes to the session, and clearing the local stops finally
            // from zeroing the array the session now uses.
            key = null;
            return session;
        } finally {
            if (verified != null) {
                Arrays.fill(verified, (byte) 0);
            }
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
        }
    }

    /** 从已派生的密钥和盐值恢复会话，不需要再次执行 PBKDF2。 */
    public static Session restore(byte[] key, byte[] salt) {
        if (key == null || key.length != KEY_BYTES) {
            throw new IllegalArgumentException("key must be 32 bytes");
        }
        if (salt == null || salt.length != SALT_BYTES) {
            throw new IllegalArgumentException("salt must be 16 bytes");
        }
        // Copies so that closing the session cannot wipe the caller's arrays, and later writes to
        // them cannot change the session.
        return new Session(key.clone(), salt.clone());
    }

    private static byte[] decrypt(byte[] key, Parsed parsed)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BYTES * Byte.SIZE, parsed.iv));
        // The whole header, IV included, is authenticated, so altering any header byte fails the
        // tag check.
        cipher.updateAAD(parsed.header);
        // The ciphertext ends with the 16-byte tag, which doFinal checks before returning
        // plaintext.
        return cipher.doFinal(parsed.ciphertext);
    }

    private static Parsed parse(byte[] envelope) {
        // Length is checked first so the fixed-size header reads below cannot run past the array.
        if (envelope == null
                || envelope.length < HEADER_BYTES + TAG_BYTES
                || envelope.length > MAX_ENVELOPE_BYTES) {
            throw new IllegalArgumentException("invalid envelope length");
        }
        // Copies only the header, so the exact bytes read here can be passed unchanged as AAD.
        byte[] header = Arrays.copyOf(envelope, HEADER_BYTES);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
        byte[] magic = new byte[MAGIC.length];
        buffer.get(magic);
        int version = Byte.toUnsignedInt(buffer.get());
        int algorithm = Byte.toUnsignedInt(buffer.get());
        int iterations = buffer.getInt();
        byte[] salt = new byte[SALT_BYTES];
        byte[] iv = new byte[IV_BYTES];
        buffer.get(salt);
        buffer.get(iv);
        // Header mismatches raise IllegalArgumentException, distinct from the
        // GeneralSecurityException of a failed tag check.
        if (!Arrays.equals(magic, MAGIC)
                || version != VERSION
                || algorithm != ALGORITHM_AES_256_GCM
                || iterations != ITERATIONS) {
            throw new IllegalArgumentException("unsupported envelope");
        }
        return new Parsed(
                header,
                salt,
                iv,
                Arrays.copyOfRange(envelope, HEADER_BYTES, envelope.length),
                iterations);
    }

    private static void requirePassword(char[] password) {
        if (password == null) {
            throw new IllegalArgumentException("password is null");
        }
    }

    private static void requireEnvelopeSize(int size) {
        if (size < HEADER_BYTES + TAG_BYTES || size > MAX_ENVELOPE_BYTES) {
            throw new IllegalArgumentException("envelope size exceeded");
        }
    }

    /**
     * Pieces of one envelope; header still holds the salt and IV because it must be the exact AAD.
     */
    private static final class Parsed {
        final byte[] header;
        final byte[] salt;
        final byte[] iv;
        final byte[] ciphertext;
        final int iterations;

        Parsed(byte[] header, byte[] salt, byte[] iv, byte[] ciphertext, int iterations) {
            this.header = header;
            this.salt = salt;
            this.iv = iv;
            this.ciphertext = ciphertext;
            this.iterations = iterations;
        }
    }

    /** 持有密钥和盐值的会话；调用方用完后可 close() 清零。 */
    public static final class Session implements AutoCloseable {
        /**
         * Null after close(), which ensureOpen treats as closed.
         */
        private byte[] key;
        private byte[] salt;

        private Session(byte[] key, byte[] salt) {
            this.key = key;
            this.salt = salt;
        }

        /**
         * Each call draws a fresh random 12-byte IV, so sealing the same plaintext twice gives
         * different envelopes under the same key and salt.
         */
        public synchronized byte[] seal(byte[] plaintext)
                throws GeneralSecurityException {
            ensureOpen();
            if (plaintext == null) {
                throw new IllegalArgumentException("plaintext is null");
            }
            // Keeps the envelope within MAX_ENVELOPE_BYTES, since GCM output is plaintext plus 16
            // tag bytes: the largest accepted plaintext is 8,388,608 - 38 - 16 = 8,388,554 bytes.
            if (plaintext.length > MAX_ENVELOPE_BYTES - HEADER_BYTES - TAG_BYTES) {
                throw new IllegalArgumentException("plaintext too large");
            }
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            byte[] header = makeHeader(salt, iv);
            byte[] ciphertext = null;
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(
                        Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(key, "AES"),
                        new GCMParameterSpec(TAG_BYTES * Byte.SIZE, iv));
                cipher.updateAAD(header);
                ciphertext = cipher.doFinal(plaintext);
                byte[] envelope = new byte[header.length + ciphertext.length];
                System.arraycopy(header, 0, envelope, 0, header.length);
                System.arraycopy(ciphertext, 0, envelope, header.length, ciphertext.length);
                // Re-checks the assembled size; given the check above, an accepted plaintext
                // already yields between 54 and MAX_ENVELOPE_BYTES.
                requireEnvelopeSize(envelope.length);
                return envelope;
            } finally {
                // These temporary arrays are zeroed only after their bytes are copied into the
                // returned envelope.
                Arrays.fill(header, (byte) 0);
                if (ciphertext != null) {
                    Arrays.fill(ciphertext, (byte) 0);
                }
                Arrays.fill(iv, (byte) 0);
            }
        }

        public synchronized byte[] open(byte[] envelope)
                throws GeneralSecurityException {
            ensureOpen();
            Parsed parsed = parse(envelope);
            // An envelope sealed under another salt needs a different key, so it is rejected here
            // as a mismatch rather than as a tag failure.
            if (!Arrays.equals(salt, parsed.salt)) {
                throw new GeneralSecurityException("envelope salt mismatch");
            }
            return decrypt(key, parsed);
        }

        /**
         * A copy, so the caller can keep it for restore without close() wiping it.
         */
        public synchronized byte[] keyCopy() {
            ensureOpen();
            return key.clone();
        }

        public synchronized byte[] saltCopy() {
            ensureOpen();
            return salt.clone();
        }

        @Override
        public synchronized void close() {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
            if (salt != null) {
                Arrays.fill(salt, (byte) 0);
            }
            key = null;
            salt = null;
        }

        private void ensureOpen() {
            if (key == null || salt == null) {
                throw new IllegalStateException("session is closed");
            }
        }

        /**
         * Field order and the big-endian int must match parse exactly, since this header is both
         * read back and authenticated.
         */
        private static byte[] makeHeader(byte[] salt, byte[] iv) {
            ByteBuffer buffer = ByteBuffer
                    .allocate(HEADER_BYTES)
                    .order(ByteOrder.BIG_ENDIAN);
            return buffer
                    .put(MAGIC)
                    .put((byte) VERSION)
                    .put((byte) ALGORITHM_AES_256_GCM)
                    .putInt(ITERATIONS)
                    .put(salt)
                    .put(iv)
                    .array();
        }
    }
}
