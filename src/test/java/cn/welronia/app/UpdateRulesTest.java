/*
 * Checks the two gates an in-app update must pass. UpdateInfo.parse takes metadata JSON as UTF-8
 * bytes and must throw IllegalArgumentException for any field outside its rules.
 * UpdateClient.verify takes a downloaded file and must throw IOException when its bytes differ
 * from the offer, and SecurityException when the package manager's archive info disagrees with the
 * offer or with the app's signer. Metadata comes from UpdateTest.meta and package answers from
 * UpdateTest.host, so each case changes one field of an otherwise valid setup.
 */
package cn.welronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under in-app updates: what UpdateInfo.parse and UpdateClient.verify refuse. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Equals the apkUrl that UpdateTest.meta builds for name 1.1.0, so each replace call below
     * alters exactly one part of a valid URL.
     */
    private static final String URL = "https://updates.example/releases/welronia-1.1.0.apk";

    private static UpdateInfo parse(JSONObject meta) throws Exception { return UpdateInfo.parse(meta.toString().getBytes(StandardCharsets.UTF_8)); }

    @Test public void parseRefusesMetadataOutsideItsRules() throws Exception {
        String sha = UpdateTest.sha(UpdateTest.APK);
        // Upper-case hex is accepted and read back in the lower-case form that sha produces, and
        // an explicit :443 port on the https URL is accepted.
        assertEquals(sha, parse(UpdateTest.meta(2, "1.1.0").put("sha256", sha.toUpperCase()).put("apkUrl", URL.replace("example/", "example:443/"))).sha256);
        // Each row sets one key on valid metadata. The rows include a string schema, a fractional
        // versionCode, user info, a query, a fragment, another port, and a URL naming 1.2.0 while
        // versionName stays 1.1.0.
        Object[][] changes = {{"schema", 2}, {"schema", "1"}, {"applicationId", "cn.other.app"}, {"versionCode", 1.5},
                {"apkUrl", URL.replace("https", "http")}, {"apkUrl", URL.replace("updates", "downloads")},
                {"apkUrl", URL.replace("example/", "example:8443/")}, {"apkUrl", URL.replace("//", "//u@")}, {"apkUrl", URL + "?x=1"},
                {"apkUrl", URL + "#x"}, {"apkUrl", URL.replace("1.1.0", "1.2.0")}, {"sha256", sha.substring(1)}, {"sha256", "g" + sha.substring(1)},
                {"size", 0}, {"size", UpdateInfo.MAX_APK_BYTES + 1}, {"minSdk", 28}, {"minSdk", 101}};
        for (Object[] change : changes)
            assertThrows(change[0] + "=" + change[1], IllegalArgumentException.class, () -> parse(UpdateTest.meta(2, "1.1.0").put((String) change[0], change[1])));
        // Names with one part or five parts are refused, as are a leading letter and a suffix,
        // while the three-part 1.1.0 above passes.
        for (String name : new String[] {"1", "1.2.3.4.5", "v1.1", "1.1.0-beta"})
            assertThrows(name, IllegalArgumentException.class, () -> parse(UpdateTest.meta(2, name)));
    }

    @Test public void verifyRefusesAWrongFileOrPackage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File apk = tmp.newFile();
        Files.write(apk.toPath(), UpdateTest.APK);
        String path = apk.getAbsolutePath(), pkg = app.getPackageName();
        UpdateInfo update = parse(UpdateTest.meta(2, "1.1.0"));
        UpdateTest.host(path, pkg, 2, "1.1.0", "aa");
        // Baseline: matching bytes, package, version and the single signer aa all pass.
        UpdateClient.verify(app, apk, update);

        byte[] altered = UpdateTest.APK.clone();
        altered[0]++;
        File other = tmp.newFile();
        Files.write(other.toPath(), altered);
        assertThrows(IOException.class, () -> UpdateClient.verify(app, other, update));
        assertThrows(IOException.class, () -> UpdateClient.verify(app, apk, parse(UpdateTest.meta(2, "1.1.0").put("size", UpdateTest.APK.length + 1))));

        Object[][] archives = {{"cn.other.app", 2, "1.1.0", "aa"}, {pkg, 3, "1.1.0", "aa"}, {pkg, 2, "1.1.1", "aa"}, {pkg, 2, "1.1.0", "bb"}};
        for (Object[] archive : archives) {
            UpdateTest.host(path, (String) archive[0], (int) archive[1], (String) archive[2], (String) archive[3]);
            assertThrows(SecurityException.class, () -> UpdateClient.verify(app, apk, update));
        }
        UpdateTest.host(path, pkg, 2, "1.1.0", "aa", "bb");
        assertThrows(SecurityException.class, () -> UpdateClient.verify(app, apk, update));
        UpdateTest.host(path, pkg, 1, "1.0.0", "aa");
        // Offer and archive agree with each other at version code 1, yet verify still refuses
        // them.
        assertThrows(SecurityException.class, () -> UpdateClient.verify(app, apk, parse(UpdateTest.meta(1, "1.0.0"))));
    }
}
