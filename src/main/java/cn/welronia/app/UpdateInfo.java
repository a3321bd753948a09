/*
 * Turns an untrusted update metadata byte array into an immutable descriptor, or rejects it with
 * one uniform IllegalArgumentException. parse bounds the size, decodes strict UTF-8, then checks
 * each field in turn through requireString, requireLong and validateUrl. The first failing check
 * aborts, so any returned instance has passed every check. The APK link is tied to the version
 * name and a fixed host. toJson writes the same fields back with the schema and application id the
 * parser demands, so its output parses again.
 */
package cn.welronia.app;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Verified app-specific update descriptor for the fixed release host. */
public final class UpdateInfo {
    /**
     * Bound on the raw metadata bytes, checked before decoding so an oversized body is never
     * turned into a string.
     */
    public static final int MAX_JSON_BYTES = 64 * 1024;
    /**
     * 25 MiB, that is 26,214,400 bytes, the upper limit parse allows for the size field.
     */
    public static final long MAX_APK_BYTES = 25L * 1024 * 1024;
    public final long versionCode;
    public final String versionName;
    public final String apkUrl;
    public final String sha256;
    public final long size;
    public final int minSdk;
    public final String notes;

    /** Emits a canonical metadata document using the same strict schema accepted by the client. */
    public String toJson() throws Exception {
        // sha256 is already lowercase here because the constructor folds it, so a digest parsed in
        // upper case comes back in lower case.
        return new JSONObject()
                .put("schema", 1)
                .put("applicationId", "cn.welronia.app")
                .put("versionCode", versionCode)
                .put("versionName", versionName)
                .put("apkUrl", apkUrl)
                .put("sha256", sha256)
                .put("size", size)
                .put("minSdk", minSdk)
                .put("notes", notes)
                .toString();
    }

    private static final Pattern VERSION = Pattern.compile("[0-9]+(?:\\.[0-9]+){1,3}");
    /**
     * Exactly 64 hex digits in either case; the constructor lowercases the accepted value.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-fA-F]{64}");

    private UpdateInfo(long versionCode, String versionName, String apkUrl, String sha256, long size, int minSdk, String notes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        // Locale.ROOT keeps the case fold independent of the device locale.
        this.sha256 = sha256.toLowerCase(Locale.ROOT);
        this.size = size;
        this.minSdk = minSdk;
        this.notes = notes;
    }

    public static UpdateInfo parse(byte[] data) throws Exception {
        // Null, empty and over-64 KiB input are rejected before any decoding work.
        if (data == null || data.length == 0 || data.length > MAX_JSON_BYTES) {
            throw new IllegalArgumentException("invalid update metadata");
        }
        // REPORT makes malformed byte sequences throw instead of being replaced with U+FFFD, so
        // damaged metadata fails rather than parsing as altered text.
        CharsetDecoder strict = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        final String json;
        try {
            json = strict.decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException error) {
            throw new IllegalArgumentException("invalid update metadata", error);
        }
        final JSONObject object = new JSONObject(json);
        // Both the schema number and the application id must match exactly, so schema 2 or
        // metadata naming another package fails here.
        requireInt(object, "schema", 1, 1);
        requireString(object, "applicationId", "cn.welronia.app");
        long versionCode = requireLong(object, "versionCode", 1, 1_000_000);
        String versionName = requireString(object, "versionName", null);
        if (versionName.length() > 32 || !VERSION.matcher(versionName).matches()) {
            throw new IllegalArgumentException("invalid update metadata");
        }
        String apkUrl = requireString(object, "apkUrl", null);
        // Needs versionName already validated, since the expected path is built from it.
        validateUrl(apkUrl, versionName);
        String sha256 = requireString(object, "sha256", null);
        if (!SHA256.matcher(sha256).matches()) {
            throw new IllegalArgumentException("invalid update metadata");
        }
        long size = requireLong(object, "size", 1, MAX_APK_BYTES);
        // Read as a long and range-checked to 29..100, so the cast to int in the constructor call
        // keeps the value.
        long minSdk = requireLong(object, "minSdk", 29, 100);
        String notes = requireString(object, "notes", null);
        if (notes.length() > 2000) {
            throw new IllegalArgumentException("invalid update metadata");
        }
        return new UpdateInfo(versionCode, versionName, apkUrl, sha256, size, (int) minSdk, notes);
    }

    /**
     * Accepts only https on the fixed host, with no port or port 443, and no user info, query or
     * fragment. The path must name this exact version: for versionName 1.4.0 the only accepted
     * path is /releases/welronia-1.4.0.apk.
     */
    private static void validateUrl(String rawUrl, String versionName) throws Exception {
        URI url;
        try {
            url = URI.create(rawUrl);
        } catch (IllegalArgumentException error) {
            // URI syntax errors are rewrapped so callers see the same message as for every other
            // rejection.
            throw new IllegalArgumentException("invalid update metadata", error);
        }
        if (!"https".equals(url.getScheme())
                || !"updates.example".equals(url.getHost())
                || (url.getPort() != -1 && url.getPort() != 443)
                || url.getUserInfo() != null
                || url.getQuery() != null
                || url.getFragment() != null
                || !("/releases/welronia-" + versionName + ".apk").equals(url.getPath())) {
            throw new IllegalArgumentException("invalid update metadata");
        }
    }

    /**
     * A missing key or JSON null yields no String from opt and is rejected. When expected is null
     * any string is accepted; otherwise the value must match it exactly.
     */
    private static String requireString(JSONObject object, String name, String expected) {
        Object value = object.opt(name);
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("invalid update metadata");
        }
        String result = (String) value;
        if (expected != null && !expected.equals(result)) {
            throw new IllegalArgumentException("invalid update metadata");
        }
        return result;
    }

    private static int requireInt(JSONObject object, String name, int minimum, int maximum) {
        // The cast keeps the value only because callers pass bounds inside the int range.
        return (int) requireLong(object, name, minimum, maximum);
    }

    private static long requireLong(JSONObject object, String name, long minimum, long maximum) {
        Object value = object.opt(name);
        // Only integral boxed types pass, so 1.5, a quoted "1" or a number held as a Double is
        // rejected rather than truncated.
        if (!(value instanceof Integer) && !(value instanceof Long)
                && !(value instanceof Short) && !(value instanceof Byte)) {
            throw new IllegalArgumentException("invalid update metadata");
        }
        long result = ((Number) value).longValue();
        if (result < minimum || result > maximum) {
            throw new IllegalArgumentException("invalid update metadata");
        }
        return result;
    }
}
