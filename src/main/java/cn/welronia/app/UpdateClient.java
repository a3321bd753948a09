/*
 * Fetches update metadata from one fixed HTTPS endpoint, downloads the announced APK into the app
 * cache and checks it before returning it. check reads size-capped metadata and parses it;
 * download reuses a cached file named by its hash if it still passes verify, otherwise streams
 * into a part file while counting and hashing, renames it and calls verify. verify rechecks size
 * and SHA-256, then compares the archive's package name, version, minSdk and signer set with the
 * metadata and the installed package. Every connection comes from open, which restricts scheme and
 * host and turns off redirects.
 */
package cn.welronia.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class UpdateClient {
    /**
     * Called on the downloading thread after each chunk, with bytes copied so far and the expected
     * size from the metadata.
     */
    public interface Progress { void onProgress(long done, long total); }

    private static final String UPDATE_URL = "https://updates.example/update.json";
    private static final int TIMEOUT_MS = 8_000;
    private static final int BUFFER_SIZE = 8 * 1024;

    private UpdateClient() {}

    /**
     * verify compares the offered versionCode with this value, so only a strictly higher code
     * passes.
     */
    public static long currentCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            // This is the running package; absence indicates a broken installation.
            throw new IllegalStateException("installed package unavailable", e);
        }
    }

    public static String currentName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("installed package unavailable", e);
        }
    }

    /**
     * Blocking network call; a non-200 status, including a redirect, fails, and the body is capped
     * at 64 KiB before parsing.
     */
    public static UpdateInfo check() throws Exception {
        HttpURLConnection connection = open(UPDATE_URL);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("update check failed (HTTP " + status + ")");
            return UpdateInfo.parse(readBounded(connection.getInputStream(), UpdateInfo.MAX_JSON_BYTES));
        } finally {
            connection.disconnect();
        }
    }

    public static File download(Context context, UpdateInfo update, Progress progress) throws Exception {
        if (update == null) throw new IllegalArgumentException("missing update metadata");
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cannot prepare update cache");
        // Lowercasing the hash means the same digest in either case maps to one cache file.
        File target = new File(directory, update.sha256.toLowerCase(Locale.ROOT) + ".apk");
        // An existing file goes through the full verify again; any failure is swallowed and the
        // code falls through to a fresh download that replaces it.
        if (target.isFile()) {
            // An old or interrupted attempt is cache data, not trusted executable storage.
            try {
                verify(context, target, update);
                return target;
            } catch (Exception ignored) { /* Replace the invalid cache entry below. */ }
        }
        File partial = new File(directory, target.getName() + ".part");
        if (partial.exists() && !partial.delete()) throw new IOException("cannot reset update download");
        HttpURLConnection connection = open(update.apkUrl);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("update download failed (HTTP " + status + ")");
            // A length of -1 (unknown) passes this check; the running count in the loop still
            // enforces the limit.
            if (connection.getContentLengthLong() > update.size) throw new IOException("update download exceeds expected size");
            MessageDigest digest = sha256();
            long copied = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    copied += read;
                    // The count is checked before writing, so at most size bytes ever reach the
                    // part file.
                    if (copied > update.size) throw new IOException("update download exceeds expected size");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    if (progress != null) progress.onProgress(copied, update.size);
                }
            }
            // Both the exact length and every digest byte must match; isEqual compares the whole
            // arrays.
            if (copied != update.size || !MessageDigest.isEqual(digest.digest(), hex(update.sha256))) {
                throw new IOException("update download hash mismatch");
            }
            // The target can still exist when the cached copy failed verification above.
            if (target.exists() && !target.delete()) throw new IOException("cannot replace update cache");
            if (!partial.renameTo(target)) throw new IOException("cannot finalize update download");
            // All signature, origin and monotonic-version checks must pass before installation.
            verify(context, target, update);
            return target;
        } finally {
            connection.disconnect();
            // Any incomplete download is untrusted and must not become authoritative next time.
            if (partial.exists()) partial.delete();
        }
    }

    /**
     * The cheap file size and hash check runs first, before the archive is parsed by the package
     * manager.
     */
    public static void verify(Context context, File apk, UpdateInfo update) throws Exception {
        if (update == null || apk == null) throw new IllegalArgumentException("missing update");
        verifyHashAndSize(apk, update);
        PackageManager pm = context.getPackageManager();
        // GET_SIGNING_CERTIFICATES fills signingInfo, which sameSigners needs; without it the
        // comparison returns false.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        var application = archive == null ? null : archive.applicationInfo;
        // Rejects the package unless it parses, has this app's package name, matches the
        // metadata's version code, name and exact minSdk, suits the running SDK, and has a signer
        // set equal to the installed one. The version must be strictly newer, e.g. installed 41
        // with offered 41 fails while 42 passes.
        if (archive == null || application == null
                || !context.getPackageName().equals(archive.packageName)
                || archive.getLongVersionCode() != update.versionCode
                || !update.versionName.equals(archive.versionName)
                || Build.VERSION.SDK_INT < update.minSdk
                || application.minSdkVersion != update.minSdk
                || update.versionCode <= currentCode(context)
                || !sameSigners(installed.signingInfo, archive.signingInfo)) {
            throw new SecurityException("invalid update package");
        }
    }

    /**
     * Only https on the exact updates.example host is allowed. With redirects off, a 3xx comes
     * back as its own status, which callers reject as non-200.
     */
    private static HttpURLConnection open(String value) throws IOException {
        URL url = new URL(value);
        if (!"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost())) {
            throw new IOException("invalid update endpoint");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive");
        return connection;
    }

    /**
     * The total is updated before each write, so with a 65536 limit the read that carries the
     * total past 65536 throws; try-with-resources closes the input stream in every case.
     */
    private static byte[] readBounded(InputStream input, int limit) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            int total = 0;
            while ((count = source.read(buffer)) != -1) {
                total += count;
                if (total > limit) throw new IOException("update metadata too large");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private static void verifyHashAndSize(File apk, UpdateInfo update) throws IOException {
        // The length check comes first, so a file of the wrong size is never hashed.
        if (!apk.isFile() || apk.length() != update.size) throw new IOException("cached update invalid");
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!MessageDigest.isEqual(digest.digest(), hex(update.sha256))) throw new IOException("cached update hash mismatch");
    }

    /**
     * Wraps a missing algorithm in IOException so callers deal with one exception type.
     */
    private static MessageDigest sha256() throws IOException {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (Exception exception) { throw new IOException(exception); }
    }

    /**
     * Turns the first 64 hex characters into 32 bytes, two per byte, e.g. index 3 reads characters
     * 6–7; a short or non-hex string raises IOException.
     */
    private static byte[] hex(String value) throws IOException {
        byte[] result = new byte[32];
        try {
            for (int index = 0; index < result.length; index++) {
                result[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
            }
        } catch (Exception exception) {
            throw new IOException(exception);
        }
        return result;
    }

    /**
     * Compares signers as sets, so order and duplicates do not matter; both sides must be
     * non-empty and any extra or missing signer fails.
     */
    private static boolean sameSigners(SigningInfo installed, SigningInfo candidate) {
        if (installed == null || candidate == null) return false;
        Signature[] a = installed.getApkContentsSigners();
        Signature[] b = candidate.getApkContentsSigners();
        if (a == null || b == null || a.length == 0 || b.length == 0) return false;
        Set<ByteArray> first = new HashSet<>();
        for (Signature signature : a) first.add(new ByteArray(signature.toByteArray()));
        Set<ByteArray> second = new HashSet<>();
        for (Signature signature : b) second.add(new ByteArray(signature.toByteArray()));
        return first.equals(second);
    }

    /**
     * Gives byte arrays content-based equals and hashCode so they can be compared inside a
     * HashSet.
     */
    private static final class ByteArray {
        final byte[] value;
        ByteArray(byte[] value) { this.value = value; }
        @Override public boolean equals(Object other) {
            return other instanceof ByteArray && Arrays.equals(value, ((ByteArray) other).value);
        }
        @Override public int hashCode() { return Arrays.hashCode(value); }
    }
}
