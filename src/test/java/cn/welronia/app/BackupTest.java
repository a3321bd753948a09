package cn.welronia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Settings › 日程与密码备份: encrypted export and merge import, pickers answered as Android would. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private static final String PASS = "备份口令-correct-horse";
    private static final String A = "00000000-0000-4000-8000-00000000000a", B = "00000000-0000-4000-8000-00000000000b";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Store store = new Store(RuntimeEnvironment.getApplication());
    private MainActivity activity;

    private static Reminder reminder(String id, String title) {
        Reminder item = new Reminder();
        item.id = id;
        item.title = title;
        return item;
    }

    private static JSONArray entries(String... idTitle) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = 0; i < idTitle.length; i += 2)
            array.put(new JSONObject().put("id", idTitle[i]).put("title", idTitle[i + 1])
                    .put("username", "u").put("password", "p").put("note", ""));
        return array;
    }

    private static String titles(List<Reminder> items) {
        StringBuilder text = new StringBuilder();
        for (Reminder item : items) text.append(item.id.charAt(35)).append(item.title).append(' ');
        return text.toString().trim();
    }

    private static String titles(JSONArray items) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length(); i++)
            text.append(items.getJSONObject(i).getString("id").charAt(35)).append(items.getJSONObject(i).getString("title")).append(' ');
        return text.toString().trim();
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(activity, "设置");
    }

    private void fill(String title, String... values) {
        AlertDialog dialog = Screen.dialog(title);
        int i = 0;
        for (View view : Screen.views(dialog.getWindow().getDecorView()))
            if (view instanceof EditText && i < values.length) ((EditText) view).setText(values[i++]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    private void waitToast(String text) {
        try {
            Screen.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError timedOut) {
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    private void pick(String action, File file) {
        ShadowActivity shadow = shadowOf(activity);
        Screen.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private File archive(List<Reminder> reminders, JSONArray entries, String pass) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), BackupCodec.pack(reminders, entries, pass.toCharArray()));
        return file;
    }

    private void importFile(File file, String pass) {
        ShadowToast.reset();
        Screen.tap(activity, "从备份合并导入");
        pick(Intent.ACTION_OPEN_DOCUMENT, file);
        if (pass != null) fill("恢复加密备份", pass);
    }

    @Test public void exportRefusesShortAndMismatchedPassphrasesThenWritesTheChosenFile() throws Exception {
        store.write(new Store.State(Arrays.asList(reminder(A, "交房租")), null));
        open();
        Screen.tap(activity, "导出加密备份");
        fill("导出加密备份", "12345678901", "12345678901");
        assertEquals("备份口令至少12位", ShadowToast.getTextOfLatestToast());
        fill("导出加密备份", PASS, PASS + "x");
        assertEquals("两次口令不一致", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        fill("导出加密备份", PASS, PASS);
        File file = tmp.newFile("拾日备份.welronia");
        pick(Intent.ACTION_CREATE_DOCUMENT, file);
        waitToast("加密备份已保存，请妥善保管口令");
        try (BackupCodec.Contents contents = BackupCodec.unpack(Files.readAllBytes(file.toPath()), PASS.toCharArray())) {
            assertEquals("a交房租", titles(contents.reminders));
            assertEquals(0, contents.entries.length());
        }
    }

    @Test public void importOnADeviceWithoutVaultMergesRemindersAndTakesTheBackupVault() throws Exception {
        store.write(new Store.State(Arrays.asList(reminder(A, "本机")), null));
        File file = archive(Arrays.asList(reminder(B, "备份")), entries(B, "邮箱"), PASS);
        open();
        importFile(file, PASS);
        assertTrue(Screen.shows(Screen.dialog("确认合并导入").getWindow().getDecorView(), "备份中有 1 条日程、1 条密码"));
        Screen.dialog("确认合并导入").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("合并导入完成。密码保险箱已重新锁定。");
        assertEquals("a本机 b备份", titles(store.read().reminders));
        Screen.tap(activity, "密码");
        Screen.tap(activity, "用主密码解锁");
        fill("解锁保险箱", PASS);
        Screen.waitFor(() -> Screen.shows(activity, "1 条密码 · 已解锁"));
        assertTrue(Screen.shows(activity, "邮箱"));
    }

    @Test public void importIntoAnOwnVaultAsksUnlockKeepsLocalRecordsAddsNewOnesAndLocks() throws Exception {
        try (CryptoBox.Session local = CryptoBox.create("本机主密码".toCharArray())) {
            byte[] vault = local.seal(entries(A, "本机条目").toString().getBytes(StandardCharsets.UTF_8));
            store.write(new Store.State(Arrays.asList(reminder(A, "本机")), vault));
            File file = archive(Arrays.asList(reminder(A, "旧版"), reminder(B, "新增")),
                    entries(A.toUpperCase(), "旧条目", B, "新条目"), PASS);
            open();
            importFile(file, PASS);
            Screen.dialog("确认合并导入").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            fill("解锁保险箱", "本机主密码");
            waitToast("合并导入完成。密码保险箱已重新锁定。");
            Store.State after = store.read();
            assertEquals("a本机 b新增", titles(after.reminders));
            assertEquals("a本机条目 b新条目", titles(new JSONArray(new String(local.open(after.vault), StandardCharsets.UTF_8))));
            Screen.tap(activity, "密码");
            assertTrue(Screen.shows(activity, "保险箱已锁定"));
        }
    }

    @Test public void wrongPassphraseDamagedOrOversizedFileLeaveDataUnchanged() throws Exception {
        store.write(new Store.State(Arrays.asList(reminder(A, "本机")), null));
        File state = new File(RuntimeEnvironment.getApplication().getFilesDir(), "state.json");
        byte[] before = Files.readAllBytes(state.toPath());
        File file = archive(Arrays.asList(reminder(B, "备份")), new JSONArray(), PASS);
        open();
        importFile(file, PASS + "?");
        waitToast("备份口令不正确，或文件损坏；本机数据未更改");
        byte[] damaged = Files.readAllBytes(file.toPath());
        damaged[damaged.length - 20] ^= 1;
        Files.write(file.toPath(), damaged);
        importFile(file, PASS);
        waitToast("备份口令不正确，或文件损坏；本机数据未更改");
        Files.write(file.toPath(), new byte[8 * 1024 * 1024 + 1]);
        importFile(file, null);
        waitToast("备份文件无法读取或文件过大");
        assertArrayEquals(before, Files.readAllBytes(state.toPath()));
    }
}
