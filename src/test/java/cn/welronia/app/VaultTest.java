/*
 * Drives the password vault through MainActivity's UI under Robolectric. open builds the activity
 * into the static controller and switches to the 密码 tab. submit fills dialog fields by hint,
 * presses the positive button and waits out any dialog that replaces it. Tests lock and resume
 * through controller lifecycle calls, and advance the main looper clock to reach idle lock and
 * clipboard clearing. Fingerprint cases use ShadowBiometricPrompt to succeed or cancel, and
 * withEntry prepares an unlocked vault holding one entry.
 */
package cn.welronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.security.KeyStore;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The vault as a user drives it: create, lock, unlock, idle lock, entries, fingerprint,
 *  master-password change and the auto-lock minutes. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /**
     * Replaced by every open call; tests use it to stop and restart the activity that open last
     * returned.
     */
    static ActivityController<MainActivity> controller;

    static MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Screen.tap(activity, "密码");
        return activity;
    }

    /**
     * The newest dialog of any kind, cast to AlertDialog, so callers rely on the last shown dialog
     * being an alert.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /** Fills the dialog's fields by hint, then presses its positive button and waits for the work. */
    static void submit(MainActivity activity, String... hintsAndValues) {
        AlertDialog dialog = dialog();
        // Arguments come in hint, value pairs.
        for (int i = 0; i < hintsAndValues.length; i += 2) Screen.field(dialog, hintsAndValues[i]).setText(hintsAndValues[i + 1]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        // If pressing replaced the newest dialog, the new one is awaited until hidden. If the same
        // dialog is still newest, as after a validation toast, nothing is awaited.
        AlertDialog progress = dialog();
        if (progress != dialog) Screen.waitFor(() -> !progress.isShowing());
    }

    static void create(MainActivity activity, String password) {
        Screen.tap(activity, "设置主密码");
        submit(activity, "主密码", password, "再次输入主密码", password);
        // Finding the lock button confirms the vault ended unlocked.
        assertNotNull(Screen.find(activity, "立即锁定"));
    }

    static void unlock(MainActivity activity, String password) {
        Screen.tap(activity, "用主密码解锁");
        submit(activity, "主密码", password);
    }

    @Test public void createLockUnlockAndIdleLock() {
        MainActivity activity = open();
        // Sets the idle limit to 3 minutes directly in the settings preferences, without the
        // dialog.
        activity.getSharedPreferences("settings", 0).edit().putInt("vault_idle_minutes", 3).commit();
        Screen.tap(activity, "设置主密码");
        // An empty password and then a mismatch each keep the same dialog up with a toast. It is
        // dismissed so that create starts from a fresh one.
        submit(activity, "主密码", "", "再次输入主密码", "");
        assertEquals("请输入主密码", ShadowToast.getTextOfLatestToast());
        submit(activity, "主密码", "secret-1", "再次输入主密码", "secret-2");
        assertEquals("两次输入不一致", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        dialog().dismiss();
        create(activity, "secret-1");
        assertTrue(Screen.shows(activity, "0 条密码 · 已解锁"));

        Screen.tap(activity, "立即锁定");
        assertTrue(Screen.shows(activity, "保险箱已锁定"));
        // A wrong password leaves the vault locked and shows the same message used for damaged
        // data.
        unlock(activity, "wrong");
        assertEquals("主密码不正确，或密码数据已损坏", ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.shows(activity, "保险箱已锁定"));
        unlock(activity, "secret-1");
        assertNotNull(Screen.find(activity, "立即锁定"));

        // Three idle minutes are 180 s. After 179 s the vault is still open; 2 more seconds while
        // stopped pass the limit, so resuming shows it locked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertNotNull(Screen.find(activity, "立即锁定"));
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.start().resume();
        assertTrue(Screen.shows(activity, "保险箱已锁定"));
    }

    static View dialogView() { return dialog().getWindow().getDecorView(); }

    @Test public void addEditDeleteGenerateRevealCopyAndSearchEntries() {
        MainActivity activity = open();
        create(activity, "secret-1");
        Screen.tap(activity, "＋ 添加密码");
        // Tapping inside the add dialog fills its 密码 field with a generated password.
        Screen.tap(dialogView(), "生成随机密码");
        String generated = Screen.field(dialog(), "密码").getText().toString();
        // 20 characters drawn from letters without I, O and l, the digits 2 to 9, and seven
        // symbols.
        assertTrue(generated.matches("[A-HJ-NP-Za-km-z2-9!@#$%&*]{20}"));
        // The 密码 field is left out here, so the generated value is the one saved.
        submit(activity, "例如：邮箱", "Mail", "邮箱 / 手机号 / 用户名", "me@mail.cn");
        Screen.tap(activity, "＋ 添加密码");
        submit(activity, "例如：邮箱", "Bank", "邮箱 / 手机号 / 用户名", "acct", "密码", "p@ss");
        assertTrue(Screen.shows(activity, "2 条密码"));

        EditText search = (EditText) Screen.views(activity.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof EditText).findFirst().get();
        // Search ignores case: MAIL keeps the Mail row, showing its username, and hides Bank's
        // row.
        search.setText("MAIL");
        assertTrue(Screen.shows(activity, "me@mail.cn"));
        assertFalse(Screen.shows(activity, "acct"));
        search.setText("zzz");
        assertTrue(Screen.shows(activity, "没有找到匹配的密码"));
        // Clearing the search restores both rows for the taps below.
        search.setText("");

        Screen.tap(activity, "Bank");
        EditText shown = Screen.field(dialog(), "密码");
        // The password starts masked by a transformation method, and 显示密码 removes it to reveal the
        // plain text.
        assertNotNull(shown.getTransformationMethod());
        Screen.tap(dialogView(), "显示密码");
        assertNull(shown.getTransformationMethod());
        assertEquals("p@ss", shown.getText().toString());
        Screen.tap(dialogView(), "复制密码");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("p@ss", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // 31 s of looper time is enough for the copied password to be cleared from the clipboard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(clipboard.hasPrimaryClip());

        // The detail dialog's positive button leads to an edit form. Only the title changes, so
        // the count stays 2 while Bank becomes Bank2.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        submit(activity, "例如：邮箱", "Bank2");
        assertTrue(Screen.shows(activity, "2 条密码"));
        assertNotNull(Screen.find(activity, "Bank2"));
        assertNull(Screen.find(activity, "Bank"));

        Screen.tap(activity, "Mail");
        // Neutral asks for deletion, and submit with no fields presses the confirmation's positive
        // button.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.idle();
        submit(activity);
        assertTrue(Screen.shows(activity, "1 条密码"));
        assertNull(Screen.find(activity, "Mail"));

        // Lock and unlock again: the remaining entry and its password survive.
        Screen.tap(activity, "立即锁定");
        unlock(activity, "secret-1");
        assertTrue(Screen.shows(activity, "1 条密码"));
        Screen.tap(activity, "Bank2");
        assertEquals("p@ss", Screen.field(dialog(), "密码").getText().toString());
    }

    /**
     * Taps the button, lets the current biometric prompt succeed and waits until the lock button
     * shows. When enabling from an unlocked screen, the wait ends at once.
     */
    static void fingerprint(MainActivity activity, String button) {
        Screen.tap(activity, button);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Screen.waitFor(() -> Screen.find(activity, "立即锁定") != null);
    }

    static MainActivity withEntry() {
        // The sensor reports it can authenticate before the activity is built.
        ShadowBiometricManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        MainActivity activity = open();
        create(activity, "secret-1");
        Screen.tap(activity, "＋ 添加密码");
        submit(activity, "例如：邮箱", "Mail");
        return activity;
    }

    @Test public void fingerprintEnableUnlockAndDisable() throws Exception {
        MainActivity activity = withEntry();
        Screen.tap(activity, "启用指纹解锁");
        // Cancelling the first prompt leaves fingerprint unlock off, so the enable button stays.
        ShadowBiometricPrompt.cancelCurrentSession();
        Screen.idle();
        assertEquals("Authentication canceled", ShadowToast.getTextOfLatestToast());
        assertNotNull(Screen.find(activity, "启用指纹解锁"));
        fingerprint(activity, "启用指纹解锁");
        assertEquals("指纹解锁已启用，主密码仍可使用", ShadowToast.getTextOfLatestToast());
        // Once enabled, the button reads 重新绑定指纹解锁 instead.
        assertNotNull(Screen.find(activity, "重新绑定指纹解锁"));

        Screen.tap(activity, "立即锁定");
        Screen.tap(activity, "指纹解锁");
        // Stopping the activity while a prompt is open dismisses that prompt.
        controller.pause().stop();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        controller.start().resume();
        Screen.tap(activity, "指纹解锁");
        // The negative button's listener is reached through private prompt fields and called
        // directly, which yields the 已取消指纹验证 toast.
        Object negative = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        ((DialogInterface.OnClickListener) ReflectionHelpers.getField(negative, "listener")).onClick(null, 0);
        Screen.idle();
        assertEquals("已取消指纹验证", ShadowToast.getTextOfLatestToast());
        fingerprint(activity, "指纹解锁");
        assertTrue(Screen.shows(activity, "1 条密码"));
        assertNotNull(Screen.find(activity, "Mail"));

        Screen.tap(activity, "设置");
        // Turning fingerprint off from settings empties the AndroidKeyStore and removes the
        // fingerprint button from the locked screen.
        Screen.tap(activity, "关闭指纹快捷解锁");
        assertEquals("已关闭", ShadowToast.getTextOfLatestToast());
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        assertEquals(0, keys.size());
        Screen.tap(activity, "密码");
        Screen.tap(activity, "立即锁定");
        assertNull(Screen.find(activity, "指纹解锁"));
    }

    @Test public void changeMasterPasswordKeepsEntriesAndDropsFingerprint() {
        MainActivity activity = withEntry();
        fingerprint(activity, "启用指纹解锁");
        Screen.tap(activity, "设置");
        Screen.tap(activity, "修改主密码");
        // A new master password keeps the Mail entry but turns fingerprint off. Neither the
        // settings switch nor the locked-screen button remains, and only secret-2 unlocks.
        submit(activity, "新主密码", "secret-2", "再次输入新主密码", "secret-2");
        assertEquals("主密码已更新", ShadowToast.getTextOfLatestToast());
        assertNull(Screen.find(activity, "关闭指纹快捷解锁"));
        Screen.tap(activity, "密码");
        Screen.tap(activity, "立即锁定");
        assertNull(Screen.find(activity, "指纹解锁"));
        unlock(activity, "secret-1");
        assertEquals("主密码不正确，或密码数据已损坏", ShadowToast.getTextOfLatestToast());
        unlock(activity, "secret-2");
        assertNotNull(Screen.find(activity, "Mail"));
    }

    @Test public void autoLockMinutesRefuseBadValuesAndKeepAValidOne() {
        MainActivity activity = open();
        Screen.tap(activity, "设置");
        Screen.tap(activity, "自动锁定时间");
        EditText minutes = Screen.field(dialog(), "分钟");
        // 0 and 1441 fall outside the accepted minutes, and empty input or a bare minus is not a
        // number. Each keeps the dialog open with a field error, which is then cleared so the next
        // value is checked fresh.
        for (String bad : new String[] {"0", "1441", "", "-"}) {
            minutes.setText(bad);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(dialog().isShowing());
            assertNotNull(bad, minutes.getError());
            minutes.setError(null);
        }
        // 1440 is accepted, and a newly built activity still shows it, so the value is stored.
        submit(activity, "分钟", "1440");
        assertFalse(dialog().isShowing());
        assertTrue(Screen.shows(activity, "1440 分钟"));
        activity = open();
        Screen.tap(activity, "设置");
        assertTrue(Screen.shows(activity, "1440 分钟"));
    }
}
