/*
 * Drives the whole single-activity interface: a schedule of dated reminders and birthdays, a
 * password vault that is sealed at rest and opened only for a timed session, settings, encrypted
 * backup export and merge-import, and an in-app update flow. Every screen is rebuilt from scratch
 * by render(), which re-reads the store and then draws one of three tabs into a fresh view tree.
 * Slow work goes through work(), which runs one task at a time on the io executor and posts the
 * result back to the main thread. Results are dropped if the activity stopped or the epoch counter
 * moved in the meantime. Vault secrets live only in the session, entries and short-lived char or
 * byte arrays, and those arrays are zeroed as soon as each step finishes.
 */
package cn.welronia.app;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three private request codes are matched in onRequestPermissionsResult and onActivityResult.
 * The static visible flag is true only between onStart and onStop, and other code can read it
 * through isVisible().
 */
public class MainActivity extends ThemedActivity {
  private static final int NOTIFICATIONS = 43;
  private static final int EXPORT = 41;
  private static final int IMPORT = 42;
  private static volatile boolean visible;

  public static boolean isVisible() {
    return visible;
  }

  private Store store;
  /**
   * Two separate single-thread executors are used. io serialises every store and vault mutation
   * queued by work() and refreshAlarms(). updateIo runs only the network update check, so a slow
   * check never holds up a save and never sets busy.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final ExecutorService updateIo = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * This lock is held by onStop while it flips foreground and bumps epoch. It is also held by the
   * master-password commit while it re-checks those two values before writing. Because both sides
   * use it, a new vault is either fully stored before the activity stops or the commit is
   * abandoned.
   */
  private final Object vaultCommitLock = new Object();
  private Store.State state;
  private JSONArray entries;
  private CryptoBox.Session session;
  private final LunarDates lunar = new LunarDates();
  /**
   * epoch counts onStop calls. Each work() task and download captures it at launch and discards
   * its result if it has changed. privateDialogs counts open secret-bearing dialogs. editingForms
   * counts only the entry and master-password edit dialogs, which suspend the idle lock while they
   * are open.
   */
  private int tab = 0, filter = 0, epoch = 0, privateDialogs = 0, editingForms = 0;
  private String query = "";
  private LinearLayout root, content, list;
  /**
   * busy means one work() task is in flight, and while it is set both button() and work() refuse
   * new actions. vaultReloadNeeded marks that the in-memory entries may be stale against the
   * store, because a save was queued but its result may never be applied.
   */
  private boolean busy, foreground, awaitingInstallPermission, firstResume = true, vaultReloadNeeded;
  /**
   * sessionExpiresAt is an elapsedRealtime deadline in milliseconds for the open vault session. A
   * value of 0 means no deadline is set, either because the vault is locked or because an edit
   * form is open.
   */
  private long sessionExpiresAt;
  private AlertDialog progress, updateDialog;
  /**
   * sensitiveDialogs holds every dialog opened through privateDialog, so that lockVault can
   * dismiss them all. entryDialogs is the subset opened with editingEntry, which onStop leaves
   * open so an edit in progress survives backgrounding.
   */
  private final List<AlertDialog> sensitiveDialogs = new ArrayList<>();
  private final Set<AlertDialog> entryDialogs = new HashSet<>();
  private BiometricGate biometrics;
  private UpdateInfo availableUpdate, readyUpdate;
  private File readyApk;
  private byte[] pendingExport;
  private boolean checkingUpdate, updatePrompted;
  /**
   * This is a decoded backup waiting for the user to confirm the merge. applyImport only proceeds
   * while this field still refers to the same object. Replacing it or clearing it always closes
   * the previous contents first.
   */
  private BackupCodec.Contents pendingImportContents;
  /**
   * Posted by touchSession for the remaining idle time. Even when it fires it will not lock while
   * an edit form is counted. It only redraws when the activity is in the foreground, since render
   * would otherwise rebuild a hidden window.
   */
  private final Runnable idleLock =
      () -> {
        if (session != null && editingForms == 0) {
          lockVault();
          if (foreground) {
            render();
          }
        }
      };

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    store = new Store(this);
    biometrics = new BiometricGate(this);
    getWindow().setStatusBarColor(Ui.BG);
    getWindow().setNavigationBarColor(Ui.BG);
    if (state != null) {
      tab = state.getInt("tab", 0);
      filter = state.getInt("filter", 0);
    }
    getSystemService(NotificationManager.class).cancel(101);
    restoreReadyUpdate();
    render();
    refreshAlarms();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (editingForms > 0) return;
    int requestedTab = intent.getIntExtra("tab", 0);
    if (requestedTab >= 0 && requestedTab <= 2) {
      tab = requestedTab;
      render();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    foreground = true;
    visible = true;
    if (session != null && sessionExpiresAt > 0 && SystemClock.elapsedRealtime() >= sessionExpiresAt) {
      lockVault();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (editingForms > 0) {
      secure();
      return;
    }
    if (!busy && !firstResume) {
      resumeContent();
    }
    firstResume = false;
    showMasterChangeResult();
    // Exactly one update step runs per resume. Returning from the install-permission screen offers
    // the install or explains that permission is still missing. A pending flag carried in
    // preferences re-verifies the already downloaded file before offering it. Otherwise an
    // automatic update check runs, which itself is limited to once a day.
    if (awaitingInstallPermission) {
      awaitingInstallPermission = false;
      if (getPackageManager().canRequestPackageInstalls()) offerInstall();
      else toast("尚未允许安装更新，可在设置中再次点击更新");
    } else if (readyApk != null
        && getSharedPreferences("updates", MODE_PRIVATE)
            .getBoolean("resume_pending", false)) {
      getSharedPreferences("updates", MODE_PRIVATE)
          .edit()
          .putBoolean("resume_pending", false)
          .apply();
      // The fields are copied into locals so the background verify step works on the file and
      // metadata captured now, even if readyApk or readyUpdate change before it runs.
      File apk = readyApk;
      UpdateInfo update = readyUpdate;
      work(
          () -> {
            UpdateClient.verify(this, apk, update);
            return apk;
          },
          verified -> offerInstall(),
          "已下载的更新需要重新校验，请再次检查更新");
    } else checkForUpdates(false);
  }

  private void resumeContent() {
    // The open session is captured up front. The success handler only installs the reloaded
    // entries if the same session is still current, so a lock or unlock in between drops the stale
    // list instead of attaching it to another session. The plaintext bytes are zeroed in finally
    // whether parsing succeeds or not.
    CryptoBox.Session open = session;
    if (open != null && vaultReloadNeeded) {
      work(
          () -> {
            byte[] plain = null;
            try {
              plain = open.open(store.read().vault);
              return Store.validateEntries(new JSONArray(new String(plain, StandardCharsets.UTF_8)));
            } finally {
              if (plain != null) Arrays.fill(plain, (byte) 0);
            }
          },
          loaded -> {
            if (session == open) {
              entries = loaded;
              vaultReloadNeeded = false;
              render();
            }
          },
          "保险箱暂时无法读取，请手动锁定后重试");
    } else render();
  }

  @Override
  protected void onStop() {
    synchronized (vaultCommitLock) {
      foreground = false;
      visible = false;
      epoch++;
    }
    biometrics.cancel();
    if (updateDialog != null) {
      updateDialog.dismiss();
      updateDialog = null;
    }
    // The loop runs over a copy because each dismiss triggers privateDialog's dismiss listener,
    // which removes the dialog from sensitiveDialogs while the loop is still going. Entry-edit
    // dialogs stay open, so their typed text is kept.
    for (AlertDialog dialog : new ArrayList<>(sensitiveDialogs))
      if (!entryDialogs.contains(dialog)) dialog.dismiss();
    // foreground is already false here, so touchSession keeps any existing deadline instead of
    // extending it. It reposts the idle callback for the time left. For example, with 40 seconds
    // remaining it reschedules the lock 40 seconds from now.
    touchSession();
    clearPendingImport();
    if (progress != null) progress.dismiss();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // The vault is locked and the session closed before the executors stop. io.shutdown lets a
    // queued save finish writing, while updateIo.shutdownNow interrupts a network check whose
    // result no longer matters. Any export bytes still waiting for a save location are zeroed.
    lockVault();
    io.shutdown();
    updateIo.shutdownNow();
    handler.removeCallbacks(idleLock);
    if (pendingExport != null) Arrays.fill(pendingExport, (byte) 0);
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putInt("tab", tab);
    state.putInt("filter", filter);
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    touchSession();
  }

  /**
   * The stored setting is clamped to between 1 and 1440 minutes, with a default of 1. A stored 0
   * becomes 1 minute and a stored 5000 becomes 1440 minutes, so the idle deadline is never zero
   * and never more than a day.
   */
  private int idleMinutes() {
    return Math.max(
        1,
        Math.min(1440, getSharedPreferences("settings", MODE_PRIVATE).getInt("vault_idle_minutes", 1)));
  }

  /**
   * Every call first cancels the pending idle lock, so at most one callback is ever queued. With
   * no session there is nothing to time. An open edit form clears the deadline entirely. In the
   * foreground, or when no deadline exists yet, the deadline restarts, so a 5-minute setting gives
   * now + 300000 ms. In the background the existing deadline is only re-armed.
   */
  private void touchSession() {
    handler.removeCallbacks(idleLock);
    if (session == null) return;
    if (editingForms > 0) {
      sessionExpiresAt = 0;
      return;
    }
    long now = SystemClock.elapsedRealtime();
    if (foreground || sessionExpiresAt == 0) {
      sessionExpiresAt = now + idleMinutes() * 60_000L;
    }
    handler.postDelayed(idleLock, Math.max(0, sessionExpiresAt - now));
  }

  @Override
  public void onBackPressed() {
    moveTaskToBack(true);
  }

  /**
   * Dialogs are dismissed first, over a copy of the list, because their dismiss listeners clear
   * fields and decrement privateDialogs before secure() is re-evaluated below. The search query is
   * reset with the entries. On the vault tab the content is emptied at once, so no entry list
   * remains on screen until the next render.
   */
  private void lockVault() {
    for (AlertDialog dialog : new ArrayList<>(sensitiveDialogs)) dialog.dismiss();
    if (session != null) session.close();
    session = null;
    sessionExpiresAt = 0;
    vaultReloadNeeded = false;
    entries = null;
    query = "";
    handler.removeCallbacks(idleLock);
    secure();
    if (tab == 1 && content != null) content.removeAllViews();
  }

  /**
   * The window is marked secure while the vault tab is showing, while a session is open on any
   * tab, or while any private dialog is counted. Only when all three are false is the flag cleared
   * again.
   */
  private void secure() {
    if (tab == 1 || session != null || privateDialogs > 0)
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
  }

  private int dp(float value) {
    return Ui.dp(this, value);
  }

  private LinearLayout col() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  private LinearLayout row() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  private void gap(LinearLayout parent, int h) {
    parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(h)));
  }

  private TextView txt(String text, int sp, int color) {
    return Ui.text(this, text, sp, color);
  }

  private void toast(String s) {
    Toast.makeText(this, s, Toast.LENGTH_LONG).show();
  }

  /**
   * Every button counts as user activity for the idle timer. Clicks are dropped while a work()
   * task runs, so a second save cannot start before the first has posted its result.
   */
  private TextView button(String label, boolean fg, Runnable action) {
    TextView view = txt(label, 15, fg ? Ui.ON_ACCENT : Ui.INK);
    Ui.bold(view);
    view.setGravity(Gravity.CENTER);
    view.setMinHeight(dp(48));
    view.setPadding(dp(18), dp(12), dp(18), dp(12));
    Ui.feedback(view, fg ? Ui.TEAL : Ui.PALE, 8);
    view.setContentDescription(label);
    view.setOnClickListener(
        ignored -> {
          touchSession();
          if (!busy) action.run();
        });
    return view;
  }

  private LinearLayout card() {
    LinearLayout layout = col();
    layout.setPadding(dp(4), dp(22), dp(4), dp(22));
    return layout;
  }

  private void addCard(LinearLayout parent, View view) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(12);
    parent.addView(view, params);
  }

  private TextView eyebrow(String label) {
    TextView view = txt(label, 11, Ui.MUTED);
    view.setLetterSpacing(.1f);
    return view;
  }

  private void section(String eyebrow, String title) {
    if (!eyebrow.isEmpty()) {
      content.addView(eyebrow(eyebrow));
      gap(content, 16);
    }
    TextView heading = txt(title, 32, Ui.INK);
    Ui.editorial(heading);
    content.addView(heading);
    gap(content, 28);
  }

  private void rule(LinearLayout parent) {
    View line = new View(this);
    line.setBackgroundColor(Ui.LINE);
    parent.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
  }

  /**
   * Tabs 3 and 4 open separate activities and leave tab unchanged, so returning lands on the same
   * screen. Tabs 0 to 2 redraw this activity, and the fade and slide run only when the system
   * animator setting is on.
   */
  private void switchTab(int next) {
    if (busy || next == tab) return;
    if (next == 3 || next == 4) {
      startActivity(
          new Intent(this, next == 3 ? DraftActivity.class : NewsActivity.class));
      return;
    }
    tab = next;
    render();
    if (ValueAnimator.areAnimatorsEnabled()) {
      content.setAlpha(0f);
      content.setTranslationY(dp(5));
      content.animate().alpha(1f).translationY(0f).setDuration(160).start();
    }
  }

  /**
   * Each call throws away the previous view tree and builds a new root. Any view reference held
   * from before, such as list, is replaced here. The state is re-read from the store every time,
   * and if reading throws the whole window becomes the storage error page instead.
   */
  private void render() {
    if (isFinishing() || isDestroyed()) return;
    try {
      state = store.read();
    } catch (Exception error) {
      showStorageError();
      return;
    }
    root = col();
    root.setBackgroundColor(Ui.BG);
    // The root applies the system window insets as its own padding and then consumes them, so the
    // header and navigation bar sit clear of the status and navigation bars.
    root.setOnApplyWindowInsetsListener(
        (view, insets) -> {
          view.setPadding(
              insets.getSystemWindowInsetLeft(),
              insets.getSystemWindowInsetTop(),
              insets.getSystemWindowInsetRight(),
              insets.getSystemWindowInsetBottom());
          return insets.consumeSystemWindowInsets();
        });
    LinearLayout header = row();
    header.setPadding(dp(28), dp(12), dp(28), dp(16));
    TextView brand = txt("拾日", 24, Ui.INK);
    Ui.editorial(brand);
    brand.setLetterSpacing(.16f);
    header.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(header);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    scroll.setVerticalScrollBarEnabled(false);
    content = col();
    content.setPadding(dp(28), dp(12), dp(28), dp(28));
    scroll.addView(content);
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    rule(root);
    root.addView(Ui.navigation(this, tab, this::switchTab));
    setContentView(root);
    root.requestApplyInsets();
    secure();
    if (tab == 0) renderSchedule();
    else if (tab == 1) renderVault();
    else renderSettings();
  }

  private void showStorageError() {
    LinearLayout layout = col();
    layout.setPadding(dp(24), dp(64), dp(24), dp(24));
    layout.setBackgroundColor(Ui.BG);
    layout.addView(txt("本地数据暂时无法读取", 24, Ui.INK));
    gap(layout, 16);
    layout.addView(
        txt(
            "现有文件已保留。请勿卸载或清除数据，可先重启应用；仍有问题时请保留现场用于恢复。",
            16,
            Ui.MUTED));
    gap(layout, 24);
    // The retry button calls render() again, which re-reads the store. The error page stays on
    // screen until a read succeeds.
    layout.addView(button("重新读取", true, this::render));
    setContentView(layout);
  }

  private void renderSchedule() {
    LocalDate today = LocalDate.now();
    section(today.format(DateTimeFormatter.ofPattern("M月d日 · EEEE", Locale.SIMPLIFIED_CHINESE)), "日程");
    List<Reminder> active = new ArrayList<>();
    long upcoming = 0;
    long overdue = 0;
    boolean dataError = false;
    try {
      // Only unfinished reminders count here. A days value below 0 counts as overdue, and 0 to 7
      // inclusive counts as upcoming. For example, -2 adds one overdue, 7 adds one upcoming and 8
      // adds neither. Sorting ascending puts the most overdue item first, followed by today's.
      for (Reminder reminder : state.reminders) {
        if (reminder.done) continue;
        active.add(reminder);
        long days = days(reminder);
        if (days < 0) overdue++;
        if (days >= 0 && days <= 7) upcoming++;
      }
    } catch (Exception error) {
      dataError = true;
      // The headline card shows only reminders whose days can be computed.
      active.removeIf(reminder -> daysOrNull(reminder) == null);
    }
    active.sort(Comparator.comparingLong(this::days));
    if (dataError) {
      content.addView(
          txt("有一条日期无法计算，请编辑后重试。", 14, Ui.CORAL));
    }
    rule(content);
    LinearLayout next = card();
    LinearLayout header = row();
    header.addView(eyebrow("最近日程"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    FrameLayout calendarButton = new FrameLayout(this);
    calendarButton.setContentDescription("打开日历");
    calendarButton.setClickable(true);
    calendarButton.setFocusable(true);
    calendarButton.setOnClickListener(
        ignored -> CalendarLauncher.open(this, this::showCalendarFallback));
    calendarButton.addView(
        new Ui.Icon(this, "calendar", Ui.TEAL),
        new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
    header.addView(calendarButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
    next.addView(header);
    gap(next, 22);
    if (active.isEmpty()) {
      TextView empty = txt("暂无待办", 24, Ui.INK);
      Ui.editorial(empty);
      next.addView(empty);
    } else {
      // The headline card shows the absolute day count, or a single character for today. An item 3
      // days overdue shows 3 in the coral colour with the overdue caption, and tapping anywhere on
      // the card opens its editor.
      Reminder reminder = active.get(0);
      long days = days(reminder);
      LinearLayout row = row();
      TextView number =
          txt(days == 0 ? "今" : String.valueOf(Math.abs(days)), 52, days < 0 ? Ui.CORAL : Ui.INK);
      Ui.editorial(number);
      row.addView(number);
      LinearLayout label = col();
      label.setPadding(dp(18), 0, 0, 0);
      label.addView(
          txt(days < 0 ? "天前已到期" : days == 0 ? "天，就是这个日子" : "天后 · "
              + (reminder.birthday ? "生日" : "到期"), 12, days < 0 ? Ui.CORAL : Ui.MUTED));
      gap(label, 8);
      TextView title = txt(reminder.title, 20, Ui.INK);
      title.setMaxLines(2);
      Ui.bold(title);
      label.addView(title);
      row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      next.addView(row);
      gap(next, 14);
      next.addView(txt(dateLabel(reminder), 12, Ui.MUTED));
      Ui.feedback(next, Ui.BG, 0);
      next.setOnClickListener(ignored -> editReminder(reminder));
    }
    gap(next, 24);
    LinearLayout stats = row();
    stats.addView(txt("未来 7 天  " + upcoming + " 件", 12, Ui.MUTED), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    stats.addView(txt("逾期待办  " + overdue + " 件", 12, overdue > 0 ? Ui.CORAL : Ui.MUTED));
    next.addView(stats);
    content.addView(next);
    rule(content);
    // The warning names the missing notification permission first. It only names exact alarms when
    // notifications are already allowed, and tapping it jumps to the settings tab.
    if (!Reminders.notificationsAllowed(this) || !Reminders.exactAllowed(this)) {
      TextView warning =
          txt((!Reminders.notificationsAllowed(this)
                  ? "提醒尚未开启  ·  前往设置 ›"
                  : "准时提醒尚未开启  ·  前往设置 ›"),
              12,
              Ui.CORAL);
      warning.setMinHeight(dp(48));
      warning.setGravity(Gravity.CENTER_VERTICAL);
      Ui.feedback(warning, Ui.BG, 0);
      warning.setOnClickListener(ignored -> switchTab(2));
      content.addView(warning);
    }
    gap(content, 22);
    LinearLayout title = row();
    TextView heading = txt("我的日程", 21, Ui.INK);
    Ui.editorial(heading);
    title.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    title.addView(button("＋ 新建", false, () -> editReminder(null)));
    content.addView(title);
    gap(content, 12);
    HorizontalScrollView scroll = new HorizontalScrollView(this);
    scroll.setHorizontalScrollBarEnabled(false);
    LinearLayout filters = row();
    String[] names = {"全部", "生日", "事项", "已完成"};
    for (int i = 0; i < 4; i++) {
      LinearLayout chip = col();
      chip.setGravity(Gravity.CENTER);
      chip.setMinimumHeight(dp(48));
      Ui.feedback(chip, Ui.BG, 0);
      TextView chipText = txt(names[i], 13, filter == i ? Ui.INK : Ui.MUTED);
      chipText.setPadding(dp(12), dp(10), dp(12), dp(10));
      if (filter == i) Ui.bold(chipText);
      chip.addView(chipText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      View indicator = new View(this);
      indicator.setBackgroundColor(filter == i ? Ui.TEAL : Ui.BG);
      chip.addView(indicator, new LinearLayout.LayoutParams(dp(18), dp(2)));
      chip.setContentDescription(names[i]);
      chip.setSelected(filter == i);
      int id = i;
      chip.setOnClickListener(
          ignored -> {
            filter = id;
            render();
          });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.rightMargin = dp(8);
      filters.addView(chip, params);
    }
    scroll.addView(filters);
    content.addView(scroll);
    gap(content, 10);
    // Filter 3 shows only finished reminders of both kinds. Filters 0, 1 and 2 show unfinished
    // reminders: all of them, birthdays only, or non-birthday items only. The result is sorted by
    // days until due, in the same order as the summary card; one whose days cannot be computed
    // goes last.
    List<Reminder> visible = new ArrayList<>();
    for (Reminder reminder : state.reminders)
      if ((filter == 3 ? reminder.done : !reminder.done)
          && (filter == 0
              || (filter == 1 && reminder.birthday)
              || (filter == 2 && !reminder.birthday)
              || filter == 3))
        visible.add(reminder);
    visible.sort(Comparator.comparing(this::daysOrNull, Comparator.nullsLast(Comparator.naturalOrder())));
    if (visible.isEmpty()) {
      LinearLayout empty = card();
      TextView message = txt(filter == 3 ? "暂无已完成事项" : "暂无日程", 20, Ui.INK);
      Ui.editorial(message);
      empty.addView(message);
      gap(empty, 18);
      if (filter != 3) empty.addView(button("添加日程", true, () -> editReminder(null)));
      content.addView(empty);
    } else for (Reminder reminder : visible) addReminderCard(reminder);
  }

  /**
   * The positive button gets its click listener after show(). That replaces the default handler,
   * so tapping it jumps the calendar to today without closing the dialog. The month from
   * CalendarView is zero-based, hence the +1 in the status text.
   */
  AlertDialog showCalendarFallback() {
    CalendarView picker = new CalendarView(this);
    TextView status = txt("请选择日期", 14, Ui.MUTED);
    status.setPadding(dp(4), dp(10), dp(4), dp(4));
    LinearLayout box = col();
    box.setPadding(dp(18), 0, dp(18), 0);
    box.addView(picker);
    box.addView(status);
    AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setTitle("日历")
            .setView(box)
            .setNegativeButton("关闭", null)
            .setPositiveButton("今天", null)
            .create();
    picker.setOnDateChangeListener(
        (ignored, year, month, dayOfMonth) ->
            status.setText(
                String.format(
                    Locale.ROOT, "已选 %d年%d月%d日", year, month + 1, dayOfMonth)));
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    ignored2 -> {
                      picker.setDate(System.currentTimeMillis(), true, true);
                      status.setText("已选今天");
                    }));
    dialog.show();
    return dialog;
  }

  /**
   * Day counts are always measured from the current local date through ReminderLogic, using the
   * shared lunar converter. A value computed before midnight can therefore differ from one
   * computed after.
   */
  private long days(Reminder reminder) {
    return ReminderLogic.daysUntil(reminder, LocalDate.now(), lunar);
  }

  private Long daysOrNull(Reminder reminder) {
    try {
      return days(reminder);
    } catch (RuntimeException error) {
      return null;
    }
  }

  /**
   * Non-birthday items show their stored date with dots in place of dashes. Birthdays show which
   * calendar they use plus month and day, marked as yearly, since they have no single fixed date.
   */
  private String dateLabel(Reminder reminder) {
    if (!reminder.birthday) return reminder.date.replace('-', '.');
    return (reminder.lunar ? "农历 " : "公历 ") + reminder.month + "月" + reminder.day + "日 · 每年";
  }

  private void addReminderCard(Reminder reminder) {
    LinearLayout item = card();
    LinearLayout main = row();
    item.setPadding(0, dp(20), 0, dp(12));
    Ui.feedback(item, Ui.BG, 0);
    LinearLayout date = col();
    date.setGravity(Gravity.CENTER_HORIZONTAL);
    // For dated items the day is cut from the stored yyyy-MM-dd text: characters 8 onward give the
    // day, and characters 5 to 6 give the month. For example, a stored month "03" parses to 3.
    // Birthdays format their day as two digits instead.
    TextView day =
        txt(reminder.birthday ? String.format(Locale.ROOT, "%02d", reminder.day) : reminder.date.substring(8), 29, Ui.INK);
    Ui.editorial(day);
    date.addView(day);
    gap(date, 5);
    date.addView(
        txt(
            (reminder.birthday ? reminder.month : Integer.parseInt(reminder.date.substring(5, 7)))
                + "月"
                + (reminder.lunar ? "·农历" : ""),
            10,
            Ui.MUTED));
    main.addView(date, new LinearLayout.LayoutParams(dp(58), ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout text = col();
    text.setPadding(dp(14), 0, dp(4), 0);
    TextView name = txt(reminder.title, 17, Ui.INK);
    Ui.bold(name);
    text.addView(name);
    gap(text, 8);
    Long days = daysOrNull(reminder);
    // Finished items always show the done label. Otherwise the label comes from the day count, and
    // it turns coral only when the item is unfinished and overdue or its count cannot be computed.
    text.addView(
        txt(
            reminder.done ? "已完成" : days == null ? "日期无法计算" : ReminderLogic.relativeLabel(days),
            12,
            (days == null || days < 0) && !reminder.done ? Ui.CORAL : Ui.TEAL));
    if (!reminder.note.isEmpty()) {
      gap(text, 6);
      TextView note = txt(reminder.note, 12, Ui.MUTED);
      note.setMaxLines(2);
      note.setEllipsize(TextUtils.TruncateAt.END);
      text.addView(note);
    }
    main.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView moreButton = txt("⋮", 25, Ui.MUTED);
    moreButton.setGravity(Gravity.CENTER);
    moreButton.setContentDescription("编辑" + reminder.title);
    Ui.feedback(moreButton, Ui.BG, 0);
    main.addView(moreButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
    moreButton.setOnClickListener(ignored -> reminderMenu(reminder));
    item.addView(main);
    LinearLayout footer = row();
    footer.setPadding(dp(72), dp(4), 0, 0);
    footer.addView(
        txt(
            reminder.birthday
                ? (reminder.leadDays == 0
                    ? "生日当天提醒"
                    : "提前" + reminder.leadDays + "天起提醒")
                : reminder.date.replace('-', '.'),
            11,
            Ui.MUTED),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    if (!reminder.birthday) {
      TextView done = txt(reminder.done ? "恢复提醒" : "标记完成", 12, Ui.TEAL);
      done.setGravity(Gravity.CENTER);
      done.setPadding(dp(10), dp(12), dp(8), dp(12));
      done.setMinHeight(dp(48));
      Ui.feedback(done, Ui.BG, 0);
      // The reminder object from the loaded state is flipped in place before saving. If the save
      // fails, render() re-reads the store, which discards the in-memory change.
      done.setOnClickListener(
          ignored -> {
            reminder.done = !reminder.done;
            saveReminder(reminder);
          });
      footer.addView(done);
    } else footer.setMinimumHeight(dp(38));
    item.addView(footer);
    item.setOnClickListener(ignored -> editReminder(reminder));
    content.addView(item);
    rule(content);
  }

  private void reminderMenu(Reminder reminder) {
    new AlertDialog.Builder(this)
        .setTitle(reminder.title)
        .setItems(
            new String[] {"编辑", "删除"},
            (ignored, which) -> {
              // Choosing the first item opens the editor. The second asks for confirmation, then
              // deletes by id in the background and reschedules alarms from the updated store
              // before the list is redrawn.
              if (which == 0) {
                editReminder(reminder);
                return;
              }
              new AlertDialog.Builder(this)
                  .setTitle("删除这条日程？")
                  .setMessage(reminder.title)
                  .setNegativeButton("保留", null)
                  .setPositiveButton(
                      "删除",
                      (dialog, id) ->
                          work(
                              () -> {
                                store.deleteReminder(reminder.id);
                                syncReminders();
                                return null;
                              },
                              ignored1 -> render(),
                              "删除失败，原数据已保留"))
                  .show();
            })
        .show();
  }

  /**
   * Secret fields get a password input type and masking. They are also excluded from autofill, ask
   * the keyboard not to learn their text, and opt out of saved view state, so their text is not
   * restored after recreation. A maxLength of 0 or below means no length filter.
   */
  private EditText input(String hint, String value, boolean secret, int maxLength) {
    EditText field = new EditText(this);
    field.setTextSize(15);
    field.setTextColor(Ui.INK);
    field.setHintTextColor(Ui.MUTED);
    field.setHint(hint);
    field.setSingleLine(true);
    field.setPadding(dp(12), dp(9), dp(12), dp(9));
    field.setMinHeight(dp(48));
    Ui.feedback(field, Ui.PALE, 6);
    if (maxLength > 0) field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    field.setText(value);
    if (secret) {
      field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      field.setTransformationMethod(PasswordTransformationMethod.getInstance());
      field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
      field.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE);
      field.setSaveEnabled(false);
    }
    return field;
  }

  private void label(LinearLayout parent, String hint) {
    gap(parent, 14);
    parent.addView(txt(hint, 12, Ui.MUTED));
    gap(parent, 7);
  }

  private LinearLayout form() {
    LinearLayout form = col();
    form.setPadding(dp(24), dp(4), dp(24), dp(12));
    return form;
  }

  private ScrollView scroller(LinearLayout form) {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.addView(form);
    return scroll;
  }

  private Spinner spinner(String[] items, int selected) {
    Spinner spinner = new Spinner(this);
    spinner.setAdapter(
        new ArrayAdapter<>(
            this, android.R.layout.simple_spinner_dropdown_item, items));
    spinner.setSelection(selected);
    spinner.setMinimumHeight(dp(48));
    return spinner;
  }

  /**
   * The form is built once. The type and calendar spinners then only toggle which rows are visible
   * through sync, so switching back and forth keeps typed values. For a new reminder, draft.date
   * must already parse, since the date picker starts from it.
   */
  private void editReminder(Reminder source) {
    if (busy) return;
    Reminder draft = source == null ? new Reminder() : source;
    LinearLayout form = form();
    Spinner kind = spinner(new String[] {"到期事项", "生日"}, draft.birthday ? 1 : 0);
    label(form, "类型");
    form.addView(kind);
    EditText title = input("例如：妈妈的生日 / 驾照到期", draft.title, false, 80);
    label(form, "名称");
    form.addView(title);
    Spinner calendarType = spinner(new String[] {"公历", "农历"}, draft.lunar ? 1 : 0);
    LinearLayout calendarRow = col();
    label(calendarRow, "生日历法");
    calendarRow.addView(calendarType);
    form.addView(calendarRow);
    // A one-element array lets the picker callback replace the chosen date from inside a lambda.
    // The save handler reads the final value from the same array.
    LocalDate[] picked = new LocalDate[] {LocalDate.parse(draft.date)};
    TextView dateButton = button(picked[0].toString(), false, () -> {});
    label(form, "日期");
    form.addView(dateButton);
    dateButton.setOnClickListener(
        ignored -> {
          LocalDate current = picked[0];
          DatePickerDialog picker =
              new DatePickerDialog(
                  this,
                  (dialog, year, month, day) -> {
                    picked[0] = LocalDate.of(year, month + 1, day);
                    dateButton.setText(picked[0].toString());
                  },
                  current.getYear(),
                  current.getMonthValue() - 1,
                  current.getDayOfMonth());
          picker
              .getDatePicker()
              .setMinDate(
                  LocalDate.of(1900, 1, 1)
                      .atStartOfDay(ZoneId.systemDefault())
                      .toInstant()
                      .toEpochMilli());
          picker
              .getDatePicker()
              .setMaxDate(
                  LocalDate.of(2200, 12, 31)
                      .atStartOfDay(ZoneId.systemDefault())
                      .toInstant()
                      .toEpochMilli());
          picker.show();
        });
    LinearLayout lunarRow = row();
    EditText month = input("月", draft.month == 0 ? "1" : String.valueOf(draft.month), false, 2);
    EditText day = input("日", draft.day == 0 ? "1" : String.valueOf(draft.day), false, 2);
    month.setInputType(InputType.TYPE_CLASS_NUMBER);
    day.setInputType(InputType.TYPE_CLASS_NUMBER);
    lunarRow.addView(month, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    lunarRow.addView(txt(" 月    ", 14, Ui.MUTED));
    lunarRow.addView(day, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    lunarRow.addView(txt(" 日", 14, Ui.MUTED));
    form.addView(lunarRow);
    TextView hint =
        txt(
            "农历按普通月提醒；三十遇小月按月末。\n公历2月29日遇平年按2月28日。",
            11,
            Ui.MUTED);
    gap(form, 6);
    form.addView(hint);
    // A solar birthday is shown using year 2000, which is a leap year, so a 2-29 birthday still
    // builds a valid date. In a common year LocalDate.of would throw for that day.
    if (draft.birthday && !draft.lunar) dateButton.setText((picked[0] = LocalDate.of(2000, draft.month, draft.day)).toString());
    Runnable sync =
        () -> {
          boolean isBirthday = kind.getSelectedItemPosition() == 1;
          boolean isLunar = isBirthday && calendarType.getSelectedItemPosition() == 1;
          calendarRow.setVisibility(isBirthday ? View.VISIBLE : View.GONE);
          dateButton.setVisibility(isLunar ? View.GONE : View.VISIBLE);
          lunarRow.setVisibility(isLunar ? View.VISIBLE : View.GONE);
          hint.setVisibility(isBirthday ? View.VISIBLE : View.GONE);
        };
    AdapterView.OnItemSelectedListener refresh =
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> p, View v, int position, long id) {
            sync.run();
          }

          @Override
          public void onNothingSelected(AdapterView<?> p) {}
        };
    kind.setOnItemSelectedListener(refresh);
    calendarType.setOnItemSelectedListener(refresh);
    sync.run();
    int[] leadOptions = {0, 1, 3, 7, 14, 30};
    // Index 2 is the fallback when the draft's lead days match none of the options. For example, a
    // stored 5 opens the spinner on the 3-day choice, and saving then stores 3.
    int selectedLead = 2;
    for (int i = 0; i < leadOptions.length; i++)
      if (draft.leadDays == leadOptions[i]) selectedLead = i;
    Spinner lead =
        spinner(
            new String[] {
              "当天开始", "提前1天开始", "提前3天开始", "提前7天开始", "提前14天开始", "提前30天开始"
            },
            selectedLead);
    label(form, "每天提醒，从哪天开始");
    form.addView(lead);
    gap(form, 4);
    form.addView(txt("每天 "+Reminders.time(this)+" 提醒；事项逾期后持续到标记完成。", 11, Ui.MUTED));
    EditText note = input("可留空", draft.note, false, 2000);
    note.setSingleLine(false);
    note.setMinLines(2);
    label(form, "备注");
    form.addView(note);
    AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setTitle(source == null ? "记下一件事" : "编辑日程")
            .setView(scroller(form))
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", null)
            .create();
    Reminder original = draft;
    // The save listener is attached after show() so that validation errors keep the dialog open. A
    // fresh Reminder is built carrying over the original id and done state. Lunar birthdays take
    // month and day from the text fields, and other kinds take them from the picked date.
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    ignored2 -> {
                      try {
                        Reminder item = new Reminder();
                        item.id = original.id;
                        item.title = title.getText().toString().trim();
                        item.note = note.getText().toString().trim();
                        item.birthday = kind.getSelectedItemPosition() == 1;
                        item.lunar = item.birthday && calendarType.getSelectedItemPosition() == 1;
                        item.date = picked[0].toString();
                        item.done = original.done;
                        item.leadDays = leadOptions[lead.getSelectedItemPosition()];
                        item.month = item.lunar ? Integer.parseInt(month.getText().toString()) : picked[0].getMonthValue();
                        item.day = item.lunar ? Integer.parseInt(day.getText().toString()) : picked[0].getDayOfMonth();
                        ReminderLogic.validate(item);
                        dialog.dismiss();
                        saveReminder(item);
                      } catch (Exception error) {
                        // Non-numeric lunar month or day text gives a dedicated message. Any other
                        // failure, including ReminderLogic's validation, shows the exception's own
                        // message and leaves the dialog open for correction.
                        toast(error instanceof NumberFormatException ? "请填写有效的农历月、日" : error.getMessage());
                      }
                    }));
    dialog.show();
  }

  private void saveReminder(Reminder reminder) {
    // The store write and the alarm resync run together in one background task, so alarms are
    // rebuilt from what was just written. A failed write leaves the stored data as it was and
    // shows the warning instead.
    work(
        () -> {
          store.saveReminder(reminder);
          syncReminders();
          return null;
        },
        ignored -> {
          render();
          if (!Reminders.notificationsAllowed(this)) toast("日程已保存，请在设置里开启通知");
        },
        "保存失败，原数据已保留");
  }

  private void renderVault() {
    section("", "密码");
    // Without a session only the locked card is drawn, and its text and action depend on whether a
    // vault exists yet. The fingerprint shortcut appears only for an existing vault with
    // biometrics both enabled and available.
    if (session == null) {
      LinearLayout locked = card();
      locked.setPadding(dp(22), dp(30), dp(22), dp(28));
      locked.setBackground(Ui.shape(Ui.PALE, dp(4)));
      Ui.Icon icon = new Ui.Icon(this, "vault", Ui.TEAL);
      locked.addView(icon, new LinearLayout.LayoutParams(dp(38), dp(38)));
      gap(locked, 28);
      TextView title = txt(state.vault == null ? "你的本地密码保险箱" : "保险箱已锁定", 23, Ui.INK);
      Ui.editorial(title);
      locked.addView(title);
      gap(locked, 12);
      gap(locked, 12);
      locked.addView(
          button(
              state.vault == null ? "设置主密码" : "用主密码解锁",
              true,
              () -> unlockDialog(this::render)));
      if (state.vault != null && biometrics.enabled() && biometrics.available()) {
        gap(locked, 10);
        locked.addView(button("指纹解锁", false, this::biometricUnlock));
      }
      addCard(content, locked);
      return;
    }
    LinearLayout top = row();
    top.addView(
        txt(entries.length() + " 条密码 · 已解锁", 12, Ui.MUTED),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    top.addView(
        button(
            "立即锁定",
            false,
            () -> {
              lockVault();
              render();
            }));
    content.addView(top);
    gap(content, 16);
    EditText search = input("搜索名称或账号", query, false, 100);
    content.addView(search);
    gap(content, 14);
    content.addView(button("＋ 添加密码", true, () -> editEntry(null)));
    gap(content, 18);
    list = col();
    content.addView(list);
    // Typing refreshes only the entry list, not the whole screen. The search field therefore stays
    // in the same view tree and keeps its focus and cursor.
    search.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

          public void onTextChanged(CharSequence s, int a, int b, int c) {
            query = s.toString();
            renderEntryList();
          }

          public void afterTextChanged(Editable s) {}
        });
    renderEntryList();
    gap(content, 8);
    if (biometrics.available()) {
      // Enabling or rebinding hands the current open session to the biometric gate and redraws on
      // success. Errors are reported through toast.
      content.addView(
          button(
              biometrics.enabled() ? "重新绑定指纹解锁" : "启用指纹解锁",
              false,
              () ->
                  biometrics.enable(
                      session,
                      () -> {
                        toast("指纹解锁已启用，主密码仍可使用");
                        render();
                      },
                      this::toast)));
    }
  }

  /**
   * Matching is a case-insensitive substring test on the title and username joined by a space, so
   * an empty query shows every entry. An entry that fails to parse shows a toast and is skipped,
   * and the loop carries on with the rest.
   */
  private void renderEntryList() {
    if (entries == null || list == null) return;
    list.removeAllViews();
    int visible = 0;
    for (int i = 0; i < entries.length(); i++) {
      try {
        JSONObject item = entries.getJSONObject(i);
        String title =
            item.getString("title").trim().isEmpty() ? "未命名" : item.getString("title");
        String user = item.getString("username");
        String searchable = (title + " " + user).toLowerCase(Locale.ROOT);
        if (!searchable.contains(query.toLowerCase(Locale.ROOT))) continue;
        visible++;
        LinearLayout row = card();
        Ui.feedback(row, Ui.BG, 0);
        LinearLayout top = row();
        TextView name = txt(title, 19, Ui.INK);
        Ui.bold(name);
        top.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(txt("›", 22, Ui.MUTED));
        row.addView(top);
        if (!user.isEmpty()) {
          gap(row, 10);
          row.addView(txt(user, 13, Ui.MUTED));
        }
        if (!item.optString("password").isEmpty()) {
          gap(row, 12);
          row.addView(txt("••••••••", 14, Ui.MUTED));
        }
        row.setOnClickListener(ignored -> entryDetails(item));
        list.addView(row);
        rule(list);
      } catch (JSONException ignored) {
        toast("密码条目无法读取");
      }
    }
    if (visible == 0) {
      LinearLayout empty = card();
      empty.addView(txt(query.isEmpty() ? "暂无密码" : "没有找到匹配的密码", 18, Ui.INK));
      addCard(list, empty);
    }
  }

  /**
   * The field's characters are copied straight into a new char array without creating a String.
   * Callers zero the array once they are done with it.
   */
  private char[] chars(EditText field) {
    char[] value = new char[field.length()];
    field.getText().getChars(0, field.length(), value, 0);
    return value;
  }

  private AlertDialog privateDialog(AlertDialog dialog, EditText... fields) {
    return privateDialog(dialog, false, fields);
  }

  /**
   * Each call raises privateDialogs and registers the dialog, so the window and the dialog both
   * stay secure. Editing dialogs also raise editingForms and clear the idle deadline. Key presses
   * and text changes count as activity. On dismiss the fields are cleared and every counter is
   * decremented, clamped at zero. A theme change refused while dialogs were open is then retried.
   */
  private AlertDialog privateDialog(
      AlertDialog dialog, boolean editingEntry, EditText... fields) {
    if (editingEntry) {
      editingForms++;
      entryDialogs.add(dialog);
      sessionExpiresAt = 0;
      handler.removeCallbacks(idleLock);
    }
    privateDialogs++;
    sensitiveDialogs.add(dialog);
    secure();
    if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    dialog.setOnKeyListener(
        (ignored, code, event) -> {
          touchSession();
          return false;
        });
    for (EditText field : fields)
      field.addTextChangedListener(
          new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

            public void onTextChanged(CharSequence s, int a, int b, int c) {
              touchSession();
            }

            public void afterTextChanged(Editable s) {}
          });
    dialog.setOnDismissListener(
        ignored -> {
          for (EditText field : fields) field.getText().clear();
          sensitiveDialogs.remove(dialog);
          entryDialogs.remove(dialog);
          privateDialogs = Math.max(0, privateDialogs - 1);
          if (editingEntry) editingForms = Math.max(0, editingForms - 1);
          touchSession();
          secure();
          applyAppearanceIfNeeded();
        });
    return dialog;
  }

  private void unlockDialog(Runnable after) {
    if (session != null) {
      after.run();
      return;
    }
    // A vault is created only when none is stored. In that case the confirmation field is shown
    // and must match. The unused confirmation field is still passed to privateDialog, so it is
    // cleared on dismiss either way.
    boolean create = state.vault == null;
    LinearLayout form = form();
    EditText first = input("主密码", "", true, -1);
    EditText again = input("再次输入主密码", "", true, -1);
    label(form, "主密码");
    form.addView(first);
    if (create) {
      label(form, "再次确认");
      form.addView(again);
    }
    AlertDialog dialog =
        privateDialog(
            new AlertDialog.Builder(this)
                .setTitle(create ? "设置主密码" : "解锁保险箱")
                .setView(scroller(form))
                .setNegativeButton("取消", null)
                .setPositiveButton(create ? "创建保险箱" : "解锁", null)
                .create(),
            first,
            again);
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    ignored2 -> {
                      // Both arrays are zeroed on every exit path. The confirmation array is
                      // cleared right away once it matches, and the password array is cleared in
                      // the background task's finally block.
                      char[] password = chars(first);
                      char[] confirm = chars(again);
                      if (create && (password.length == 0 || !Arrays.equals(password, confirm))) {
                        toast(password.length == 0 ? "请输入主密码" : "两次输入不一致");
                        Arrays.fill(password, '\0');
                        Arrays.fill(confirm, '\0');
                        return;
                      }
                      Arrays.fill(confirm, '\0');
                      byte[] existing = state.vault;
                      dialog.dismiss();
                      work(
                          () -> {
                            // The background step either creates a vault sealed over an empty
                            // array or opens the stored one and validates its entries. Setting
                            // opened to null just before returning hands the session to the
                            // OpenVault result, so the finally block closes it only when something
                            // threw.
                            CryptoBox.Session opened = null;
                            byte[] plain = null;
                            try {
                              opened =
                                  create
                                      ? CryptoBox.create(password)
                                      : CryptoBox.unlock(password, existing);
                              JSONArray loaded;
                              if (create) {
                                loaded = new JSONArray();
                                plain = loaded.toString().getBytes(StandardCharsets.UTF_8);
                                store.setVault(opened.seal(plain));
                              } else {
                                plain = opened.open(existing);
                                loaded =
                                    Store.validateEntries(
                                        new JSONArray(new String(plain, StandardCharsets.UTF_8)));
                              }
                              OpenVault result = new OpenVault(opened, loaded);
                              opened = null;
                              return result;
                            } finally {
                              Arrays.fill(password, '\0');
                              if (plain != null) Arrays.fill(plain, (byte) 0);
                              if (opened != null) opened.close();
                            }
                          },
                          ready -> {
                            // The state is re-read after unlocking because creating a vault has
                            // just written to the store. The callback then runs even if that
                            // re-read fails.
                            session = ready.session;
                            entries = ready.entries;
                            touchSession();
                            secure();
                            try {
                              state = store.read();
                            } catch (Exception error) {
                              toast("数据读取失败");
                            }
                            after.run();
                          },
                          create ? "无法创建保险箱，请稍后重试" : "主密码不正确，或密码数据已损坏");
                    }));
    dialog.show();
  }

  private void biometricUnlock() {
    // The gate supplies an already opened session. It is closed here if reading or validating the
    // vault throws. On success it becomes the activity's session, and if the result arrives after
    // the activity stopped, work() closes it through OpenVault.
    biometrics.unlock(
        opened -> {
          byte[] existing = state.vault;
          work(
              () -> {
                byte[] plain = null;
                try {
                  plain = opened.open(existing);
                  return new OpenVault(
                      opened,
                      Store.validateEntries(new JSONArray(new String(plain, StandardCharsets.UTF_8))));
                } catch (Exception error) {
                  opened.close();
                  throw error;
                } finally {
                  if (plain != null) Arrays.fill(plain, (byte) 0);
                }
              },
              ready -> {
                session = ready.session;
                entries = ready.entries;
                touchSession();
                render();
              },
              "指纹解锁失效，请改用主密码");
        },
        this::toast);
  }

  /**
   * Builds an independent session from copies of the current key and salt, and zeroes the copies
   * afterwards. A background task can then seal with it and close it without affecting the session
   * the UI may lock in the meantime.
   */
  private CryptoBox.Session copySession() {
    byte[] key = session.keyCopy();
    byte[] salt = session.saltCopy();
    try {
      return CryptoBox.restore(key, salt);
    } finally {
      Arrays.fill(key, (byte) 0);
      Arrays.fill(salt, (byte) 0);
    }
  }

  /**
   * Toggling masking changes the displayed text, so the selection is saved first and restored
   * afterwards, clamped to the field length. A negative selection, meaning none, becomes 0.
   */
  private TextView revealButton(EditText field) {
    TextView toggle = button("显示密码", false, () -> {});
    toggle.setOnClickListener(
        ignored -> {
          touchSession();
          boolean hidden = field.getTransformationMethod() != null;
          int start = Math.max(0, field.getSelectionStart());
          int end = Math.max(0, field.getSelectionEnd());
          field.setTransformationMethod(
              hidden ? null : PasswordTransformationMethod.getInstance());
          String text = hidden ? "隐藏密码" : "显示密码";
          toggle.setText(text);
          toggle.setContentDescription(text);
          field.setSelection(Math.min(start, field.length()), Math.min(end, field.length()));
        });
    return toggle;
  }

  private void changeMasterPassword() {
    if (session == null || busy) return;
    LinearLayout form = form();
    EditText first = input("新主密码", "", true, -1);
    EditText again = input("再次输入新主密码", "", true, -1);
    label(form, "新主密码");
    form.addView(first);
    label(form, "再次确认");
    form.addView(again);
    AlertDialog dialog =
        privateDialog(
            new AlertDialog.Builder(this)
                .setTitle("修改主密码")
                .setView(scroller(form))
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create(),
            true,
            first,
            again);
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    ignored2 -> {
                      char[] password = chars(first);
                      char[] confirm = chars(again);
                      // An empty password or a mismatch is rejected before any work starts. The
                      // session is checked again because the vault may have locked while this
                      // dialog was open.
                      if (password.length == 0 || !Arrays.equals(password, confirm)) {
                        toast(password.length == 0 ? "请输入主密码" : "两次输入不一致");
                        Arrays.fill(password, '\0');
                        Arrays.fill(confirm, '\0');
                        return;
                      }
                      Arrays.fill(confirm, '\0');
                      if (session == null) {
                        Arrays.fill(password, '\0');
                        dialog.dismiss();
                        toast("请重新解锁");
                        return;
                      }
                      // The entries and the epoch are captured before dismissing. The background
                      // task re-seals exactly this list under a newly created session, and it
                      // abandons the commit if the activity stopped after this point.
                      JSONArray current = entries;
                      int changeEpoch = epoch;
                      dialog.dismiss();
                      work(
                          () -> {
                            CryptoBox.Session replacement = null;
                            byte[] plain = null;
                            try {
                              replacement = CryptoBox.create(password);
                              plain = current.toString().getBytes(StandardCharsets.UTF_8);
                              byte[] sealed = replacement.seal(plain);
                              // The foreground and epoch check, the vault write, the biometric
                              // reset and the result note all happen under the same lock that
                              // onStop takes. If the activity stopped since changeEpoch was
                              // captured, the task throws CancellationException and nothing is
                              // written.
                              synchronized (vaultCommitLock) {
                                if (!foreground || epoch != changeEpoch) {
                                  throw new CancellationException();
                                }
                                store.setVault(sealed);
                                try {
                                  // The biometric binding is dropped once the new vault is
                                  // written. If disabling throws, the biometric preferences file
                                  // is cleared directly instead.
                                  if (biometrics.enabled()) biometrics.disable();
                                } catch (Exception disableError) {
                                  try {
                                    getSharedPreferences("biometric", MODE_PRIVATE)
                                        .edit()
                                        .clear()
                                        .commit();
                                  } catch (Exception clearError) {
                                    // Best effort.
                                  }
                                }
                                try {
                                  getSharedPreferences("settings", MODE_PRIVATE)
                                      .edit()
                                      .putString("master_change_result", "changed")
                                      .commit();
                                } catch (Exception noticeError) {
                                  // Best effort; the new vault is already stored.
                                }
                              }
                              OpenVault result = new OpenVault(replacement, current);
                              replacement = null;
                              return result;
                            } catch (Exception failure) {
                              if (replacement != null) replacement.close();
                              getSharedPreferences("settings", MODE_PRIVATE)
                                  .edit()
                                  .putString("master_change_result", "unchanged")
                                  .apply();
                              throw failure;
                            } finally {
                              Arrays.fill(password, '\0');
                              if (plain != null) Arrays.fill(plain, (byte) 0);
                            }
                          },
                          ready -> {
                            // lockVault closes the old session and dismisses dialogs before the
                            // replacement session and the same entries are installed. The user
                            // stays unlocked under the new password.
                            lockVault();
                            session = ready.session;
                            entries = ready.entries;
                            touchSession();
                            render();
                            showMasterChangeResult();
                          },
                          "修改失败，原主密码仍可使用");
                    }));
    dialog.show();
  }

  /**
   * The change outcome is kept in preferences rather than in a field, so it can be reported after
   * a stop or a restart. It is shown once, only while in the foreground, and removed as it is
   * shown.
   */
  private void showMasterChangeResult() {
    if (!foreground) return;
    String result =
        getSharedPreferences("settings", MODE_PRIVATE).getString("master_change_result", "");
    if (result.isEmpty()) return;
    getSharedPreferences("settings", MODE_PRIVATE).edit().remove("master_change_result").apply();
    toast(result.equals("changed") ? "主密码已更新" : "修改未完成，原主密码仍可使用");
  }

  private void editEntry(JSONObject source) {
    if (session == null) return;
    LinearLayout form = form();
    EditText title =
        input("例如：邮箱", source == null ? "" : source.optString("title"), false, 80);
    EditText username =
        input("邮箱 / 手机号 / 用户名", source == null ? "" : source.optString("username"), false, 512);
    EditText password =
        input("密码", source == null ? "" : source.optString("password"), true, 4096);
    EditText note =
        input("可留空", source == null ? "" : source.optString("note"), false, 2000);
    label(form, "名称");
    form.addView(title);
    label(form, "账号");
    form.addView(username);
    label(form, "密码");
    form.addView(password);
    gap(form, 8);
    form.addView(revealButton(password));
    gap(form, 8);
    form.addView(
        button(
            "生成随机密码",
            false,
            () -> {
              // Builds 20 characters from a 64-symbol alphabet that leaves out I, O, l, 0 and 1.
              // At 6 bits per character that gives 120 bits of randomness.
              SecureRandom random = new SecureRandom();
              String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#$%&*";
              StringBuilder value = new StringBuilder();
              for (int i = 0; i < 20; i++)
                value.append(alphabet.charAt(random.nextInt(alphabet.length())));
              password.setText(value.toString());
              password.setSelection(password.length());
            }));
    label(form, "备注");
    note.setSingleLine(false);
    note.setMinLines(2);
    form.addView(note);
    AlertDialog dialog =
        privateDialog(
            new AlertDialog.Builder(this)
                .setTitle(source == null ? "添加密码" : "编辑密码")
                .setView(scroller(form))
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create(),
            true,
            title,
            username,
            password,
            note);
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    ignored2 -> {
                      try {
                        if (session == null) {
                          dialog.dismiss();
                          toast("保险箱已锁定，请重新解锁");
                          return;
                        }
                        // The saved entry replaces any entry with the same id, or gets a fresh
                        // UUID when new, and is appended at the end of the list. A blank title is
                        // stored as the placeholder name. The username is trimmed, but the
                        // password and note are kept exactly as typed.
                        String itemTitle = title.getText().toString().trim();
                        JSONObject item =
                            new JSONObject()
                                .put("id", source == null ? UUID.randomUUID().toString() : source.getString("id"))
                                .put("title", itemTitle.isEmpty() ? "未命名" : itemTitle)
                                .put("username", username.getText().toString().trim())
                                .put("password", password.getText().toString())
                                .put("note", note.getText().toString());
                        JSONArray next = new JSONArray();
                        for (int i = 0; i < entries.length(); i++)
                          if (!entries.getJSONObject(i).getString("id").equals(item.getString("id")))
                            next.put(entries.getJSONObject(i));
                        next.put(item);
                        Store.validateEntries(next);
                        dialog.dismiss();
                        persistEntries(next);
                      } catch (Exception error) {
                        toast("暂时无法保存，请重试");
                      }
                    }));
    dialog.show();
  }

  private void persistEntries(JSONArray next) {
    // The reload flag is set before the write is queued. If this result is later discarded because
    // the activity stopped, resumeContent re-reads the store instead of showing the old list. The
    // background step seals with its own copied session, closes it, and zeroes the plaintext
    // bytes.
    vaultReloadNeeded = true;
    CryptoBox.Session writer = copySession();
    byte[] plain = next.toString().getBytes(StandardCharsets.UTF_8);
    work(
        () -> {
          try (CryptoBox.Session sealing = writer) {
            store.setVault(sealing.seal(plain));
          } finally {
            Arrays.fill(plain, (byte) 0);
          }
          return null;
        },
        ignored -> {
          entries = next;
          vaultReloadNeeded = false;
          touchSession();
          render();
        },
        "保存失败，原密码数据已保留");
  }

  private void entryDetails(JSONObject entry) {
    if (session == null) return;
    LinearLayout form = form();
    if (!entry.optString("username").isEmpty()) {
      form.addView(txt(entry.optString("username"), 15, Ui.MUTED));
      gap(form, 18);
    }
    EditText password = input("密码", entry.optString("password"), true, 4096);
    // The password field cannot take focus, so it only serves as a maskable display that the
    // reveal button toggles.
    password.setFocusable(false);
    if (!entry.optString("password").isEmpty()) {
      form.addView(password);
      gap(form, 8);
      form.addView(revealButton(password));
      gap(form, 10);
      form.addView(button("复制密码", true, () -> copyPassword(entry.optString("password"))));
    } else form.addView(txt("未填写密码", 14, Ui.MUTED));
    if (!entry.optString("note").isEmpty()) {
      gap(form, 18);
      form.addView(txt(entry.optString("note"), 14, Ui.MUTED));
    }
    AlertDialog dialog =
        privateDialog(
            new AlertDialog.Builder(this)
                .setTitle(entry.optString("title"))
                .setView(scroller(form))
                .setNegativeButton("关闭", null)
                .setNeutralButton("删除", null)
                .setPositiveButton("编辑", null)
                .create(),
            password);
    dialog.setOnShowListener(
        ignored -> {
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored2 -> {
            dialog.dismiss();
            editEntry(entry);
          });
          // The delete button gets its listener after show(), and it asks for confirmation in a
          // second dialog. The detail dialog stays open until the deletion is confirmed, and
          // nothing happens if the vault locked meanwhile.
          dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(ignored2 -> new AlertDialog.Builder(this)
              .setTitle("删除这条密码？")
              .setMessage("删除后仅能从先前的备份恢复。")
              .setNegativeButton("保留", null)
              .setPositiveButton(
                  "删除",
                  (confirm, which) -> {
                    try {
                      if (session == null) return;
                      JSONArray next = new JSONArray();
                      for (int i = 0; i < entries.length(); i++)
                        if (!entries.getJSONObject(i).getString("id").equals(entry.getString("id")))
                          next.put(entries.getJSONObject(i));
                      dialog.dismiss();
                      persistEntries(next);
                    } catch (Exception error) {
                      toast("删除失败");
                    }
                  })
              .show());
        });
    dialog.show();
  }

  /**
   * The clip gets a random label, and the platform's sensitive-content extra is set in its
   * description. After 30 seconds the clipboard is cleared only if the current clip still carries
   * that label, so something the user copied later is left alone.
   */
  private void copyPassword(String password) {
    ClipboardManager clipboard = getSystemService(ClipboardManager.class);
    String label = "welronia-" + UUID.randomUUID();
    ClipData data = ClipData.newPlainText(label, password);
    PersistableBundle extras = new PersistableBundle();
    extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
    data.getDescription().setExtras(extras);
    clipboard.setPrimaryClip(data);
    toast("已复制，30秒后清除本次复制");
    handler.postDelayed(
        () -> {
          if (clipboard.hasPrimaryClip()
              && clipboard.getPrimaryClipDescription() != null
              && label.contentEquals(clipboard.getPrimaryClipDescription().getLabel()))
            clipboard.clearPrimaryClip();
        },
        30_000L);
  }

  @Override
  protected boolean canApplyAppearance() {
    return privateDialogs == 0;
  }

  @Override
  protected void onAppearanceChanged() {
    getWindow().setStatusBarColor(Ui.BG);
    getWindow().setNavigationBarColor(Ui.BG);
    if (store != null) render();
  }

  private void chooseAppearance() {
    String[] modes = {"light", "dark", "auto"};
    String[] names = {"浅色", "深色", "自动"};
    int selected = Arrays.asList(modes).indexOf(Appearance.mode(this));
    new AlertDialog.Builder(this)
        .setTitle("主题")
        .setSingleChoiceItems(
            names,
            selected,
            (dialog, which) -> {
              getSharedPreferences("settings", MODE_PRIVATE)
                  .edit()
                  .putString("appearance", modes[which])
                  .apply();
              dialog.dismiss();
              applyAppearanceIfNeeded();
              render();
            })
        .setNegativeButton("取消", null)
        .show();
  }

  private void renderSettings() {
    section("", "设置");
    LinearLayout display = card();
    addSetting(display, "主题", Appearance.label(this), this::chooseAppearance);
    addCard(content, display);
    LinearLayout reminders = card();
    reminders.addView(txt("提醒", 18, Ui.INK));
    gap(reminders, 16);
    addSetting(
        reminders,
        "每日提醒时间",
        Reminders.time(this),
        () ->
            new TimePickerDialog(
                    this,
                    (ignored, hour, minute) -> {
                      getSharedPreferences("settings", MODE_PRIVATE)
                          .edit()
                          .putInt("hour", hour)
                          .putInt("minute", minute)
                          .apply();
                      render();
                      refreshAlarms();
                    },
                    Reminders.hour(this),
                    Reminders.minute(this),
                    true)
                .show());
    addSetting(
        reminders,
        "通知权限",
        Reminders.notificationsAllowed(this) ? "已开启" : "未开启",
        this::notificationSettings);
    addSetting(
        reminders,
        "准时提醒",
        Reminders.exactAllowed(this) ? "已允许" : "未允许",
        () -> {
          // The exact-alarm request screen exists only from API 31. On older releases this row
          // does nothing when tapped.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            launchSettings(
                new Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getPackageName())));
        });
    boolean unrestricted =
        getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName());
    addSetting(
        reminders,
        "后台与电池",
        unrestricted ? "无限制" : "系统设置",
        () ->
            launchSettings(
                new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()))));
    addCard(content, reminders);
    LinearLayout backup = card();
    backup.addView(txt("日程与密码备份", 18, Ui.INK));
    gap(backup, 18);
    backup.addView(button("导出加密备份", true, this::startExport));
    gap(backup, 10);
    // The import picker accepts any file type. The selected stream is read back in
    // onActivityResult under the IMPORT request code.
    backup.addView(
        button(
            "从备份合并导入",
            false,
            () -> {
              Intent open =
                  new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
              startActivityForResult(open, IMPORT);
            }));
    addCard(content, backup);
    LinearLayout password = card();
    password.addView(txt("密码", 18, Ui.INK));
    gap(password, 10);
    addSetting(password, "自动锁定时间", idleMinutes() + " 分钟", this::editIdleMinutes);
    if (state.vault != null) {
      gap(password, 12);
      password.addView(
          button(
              "修改主密码",
              false,
              () -> {
                // An existing vault must be unlocked before its password can change, so the unlock
                // dialog runs first and then chains into the change form.
                if (session == null) unlockDialog(this::changeMasterPassword);
                else changeMasterPassword();
              }));
    }
    addCard(content, password);
    if (biometrics.enabled()) {
      LinearLayout fingerprint = card();
      fingerprint.addView(
          button(
              "关闭指纹快捷解锁",
              false,
              () -> {
                try {
                  biometrics.disable();
                  toast("已关闭");
                  render();
                } catch (Exception error) {
                  toast("关闭失败，请重试");
                }
              }));
      addCard(content, fingerprint);
    }
    LinearLayout update = card();
    update.addView(txt("版本更新", 18, Ui.INK));
    gap(update, 10);
    update.addView(txt("当前版本 " + UpdateClient.currentName(this), 13, Ui.MUTED));
    gap(update, 16);
    update.addView(
        button(
            checkingUpdate
                ? "正在检查更新…"
                : availableUpdate != null ? "更新到 " + availableUpdate.versionName : "检查更新",
            false,
            () -> {
              if (availableUpdate != null) showUpdate(availableUpdate);
              else checkForUpdates(true);
            }));
    addCard(content, update);
    // This flag is written by syncReminders each time it runs, so the warning reflects the last
    // scheduling attempt.
    if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("reminder_error", false)) {
      gap(content, 12);
      content.addView(txt("提醒暂时无法运行，请检查系统权限。", 12, Ui.CORAL));
    }
  }

  private void editIdleMinutes() {
    LinearLayout form = form();
    EditText minutes = input("分钟", String.valueOf(idleMinutes()), false, 4);
    minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
    label(form, "闲置分钟数");
    form.addView(minutes);
    AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setTitle("自动锁定时间")
            .setView(form)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", null)
            .create();
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    ignored2 -> {
                      // Values outside 1 to 1440, and text that is not a number, set an inline
                      // error and keep the dialog open. A valid value re-arms the idle timer at
                      // once, so an open session gets the new length from now.
                      try {
                        int value = Integer.parseInt(minutes.getText().toString());
                        if (value < 1 || value > 1440) {
                          minutes.setError("请输入 1–1440 分钟");
                          return;
                        }
                        getSharedPreferences("settings", MODE_PRIVATE)
                            .edit()
                            .putInt("vault_idle_minutes", value)
                            .apply();
                        touchSession();
                        dialog.dismiss();
                        render();
                      } catch (NumberFormatException error) {
                        minutes.setError("请输入有效的分钟数");
                      }
                    }));
    dialog.show();
  }

  private void addSetting(LinearLayout parent, String name, String value, Runnable action) {
    LinearLayout row = row();
    row.setPadding(0, dp(14), 0, dp(14));
    row.addView(txt(name, 14, Ui.INK), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    row.addView(txt(value + "  ›", 12, Ui.MUTED));
    row.setMinimumHeight(dp(56));
    Ui.feedback(row, Ui.BG, 0);
    row.setOnClickListener(ignored -> action.run());
    parent.addView(row);
    View line = new View(this);
    line.setBackgroundColor(Ui.LINE);
    parent.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
  }

  /**
   * From API 33, an ungranted notification permission is requested at runtime, with the answer
   * arriving in onRequestPermissionsResult. Otherwise, or once it is granted, the system
   * notification settings page for this app opens.
   */
  private void notificationSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(
          new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS);
    } else
      launchSettings(
          new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
  }

  private void launchSettings(Intent intent) {
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException error) {
      toast("请到系统设置中打开拾日的应用详情");
    }
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    // Whatever the answer, the screen and the alarms are refreshed. An empty result array, which a
    // cancelled request delivers, is treated as a refusal.
    if (code == NOTIFICATIONS) {
      render();
      refreshAlarms();
      if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED)
        toast("通知尚未允许，可在系统应用设置中开启");
    }
  }

  private void startExport() {
    // If a vault exists but is locked, it must be unlocked first so its entries can go into the
    // backup. Without any vault, the export carries reminders and an empty entry list.
    if (state.vault != null && session == null) unlockDialog(this::exportDialog);
    else exportDialog();
  }

  private void exportDialog() {
    LinearLayout form = form();
    form.addView(
        txt(
            "备份包含全部日程和密码。设置至少12位备份口令；恢复时需要它。备份口令与保险箱主密码可以不同。",
            14,
            Ui.MUTED));
    EditText first = input("备份口令", "", true, 256);
    EditText again = input("再次输入口令", "", true, 256);
    label(form, "备份口令");
    form.addView(first);
    label(form, "再次确认");
    form.addView(again);
    AlertDialog dialog =
        privateDialog(
            new AlertDialog.Builder(this)
                .setTitle("导出加密备份")
                .setView(scroller(form))
                .setNegativeButton("取消", null)
                .setPositiveButton("选择保存位置", null)
                .create(),
            first,
            again);
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    ignored2 -> {
                      char[] password = chars(first);
                      char[] confirm = chars(again);
                      // The backup passphrase needs at least 12 characters, and both copies must
                      // match. For example, an 11-character passphrase is rejected before anything
                      // is packed.
                      if (password.length < 12 || !Arrays.equals(password, confirm)) {
                        toast(password.length < 12 ? "备份口令至少12位" : "两次口令不一致");
                        Arrays.fill(password, '\0');
                        Arrays.fill(confirm, '\0');
                        return;
                      }
                      Arrays.fill(confirm, '\0');
                      if (state.vault != null && session == null) {
                        Arrays.fill(password, '\0');
                        dialog.dismiss();
                        toast("保险箱已锁定，请重新解锁后导出");
                        return;
                      }
                      // Reminders and entries are snapshotted on the main thread before the dialog
                      // closes, so the background pack works on a fixed copy. The packed bytes
                      // wait in pendingExport until the user picks a location.
                      List<Reminder> reminders = new ArrayList<>(state.reminders);
                      JSONArray currentEntries = entries == null ? new JSONArray() : entries;
                      dialog.dismiss();
                      work(
                          () -> {
                            try {
                              return BackupCodec.pack(reminders, currentEntries, password);
                            } finally {
                              Arrays.fill(password, '\0');
                            }
                          },
                          bytes -> {
                            pendingExport = bytes;
                            Intent create =
                                new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .setType("application/octet-stream")
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .putExtra(Intent.EXTRA_TITLE, "拾日备份-" + LocalDate.now() + ".welronia");
                            startActivityForResult(create, EXPORT);
                          },
                          "备份生成失败，请重试");
                    }));
    dialog.show();
  }

  @Override
  protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code == EXPORT) {
      // The pending bytes are taken and the field cleared straight away, so a second result cannot
      // reuse them. On cancel or a missing target the bytes are zeroed and nothing is written.
      // Mode "wt" truncates an existing file before writing, and the bytes are zeroed once the
      // write ends.
      byte[] bytes = pendingExport;
      pendingExport = null;
      if (result != RESULT_OK || data == null || bytes == null) {
        if (bytes != null) {
          Arrays.fill(bytes, (byte) 0);
        }
        return;
      }
        Uri uri = data.getData();
        work(
            () -> {
              try (OutputStream output =
                  getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) throw new IOException();
                output.write(bytes);
                output.flush();
              } finally {
                Arrays.fill(bytes, (byte) 0);
              }
              return null;
            },
            ignored -> {
              toast("加密备份已保存，请妥善保管口令");
              render();
            },
            "备份写入失败，请检查所选位置，勿使用未完成的文件");
    } else if (code == IMPORT && result == RESULT_OK && data != null) {
      Uri uri = data.getData();
        work(
            () -> {
              try (InputStream input = getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException();
                // The read is capped at 8 × 1024 × 1024 = 8,388,608 bytes, and the failure message
                // covers both unreadable and oversized files.
                return Store.readLimited(input, 8 * 1024 * 1024);
              }
            },
            this::importPassword,
            "备份文件无法读取或文件过大");
    }
  }

  /**
   * The raw archive is zeroed on cancel, on the negative button, and in the finally block after
   * unpacking, so it never outlives this dialog. A successful unpack becomes the pending import
   * shown in a confirmation dialog.
   */
  private void importPassword(byte[] archive) {
    LinearLayout form = form();
    form.addView(
        txt(
            "输入备份口令。导入会与本机数据合并，同编号记录保留本机版本。首次恢复密码时，备份口令会成为新保险箱的主密码。",
            14,
            Ui.MUTED));
    EditText first = input("备份口令", "", true, 256);
    label(form, "备份口令");
    form.addView(first);
    AlertDialog dialog =
        privateDialog(
            new AlertDialog.Builder(this)
                .setTitle("恢复加密备份")
                .setView(scroller(form))
                .setNegativeButton(
                    "取消",
                    (ignored, which) -> Arrays.fill(archive, (byte) 0))
                .setPositiveButton("读取备份", null)
                .create(),
            first);
    dialog.setOnCancelListener(
        ignored -> Arrays.fill(archive, (byte) 0));
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    ignored2 -> {
                      char[] password = chars(first);
                      dialog.dismiss();
                      work(
                          () -> {
                            try {
                              return BackupCodec.unpack(archive, password);
                            } finally {
                              Arrays.fill(password, '\0');
                              Arrays.fill(archive, (byte) 0);
                            }
                          },
                          contents -> {
                            clearPendingImport();
                            pendingImportContents = contents;
                            AlertDialog confirm =
                                privateDialog(
                                    new AlertDialog.Builder(this)
                                        .setTitle("确认合并导入")
                                        .setMessage(
                                            "备份中有 "
                                                + contents.reminders.size()
                                                + " 条日程、"
                                                + contents.entries.length()
                                                + " 条密码。\n\n同编号记录保留本机版本，其他记录新增。")
                                        .setNegativeButton(
                                            "取消", (ignored3, which) -> clearPendingImport())
                                        .setOnCancelListener(
                                            ignored3 -> clearPendingImport())
                                        .setPositiveButton(
                                            "合并导入",
                                            (ignored3, which) -> {
                                              // Merging entries into an existing locked vault
                                              // needs its session, so the user unlocks first. A
                                              // vault-less device or a backup without entries
                                              // applies straight away.
                                              Runnable apply = () -> applyImport(contents);
                                              if (state.vault != null
                                                  && contents.entries.length() > 0
                                                  && session == null) {
                                                unlockDialog(apply);
                                              } else apply.run();
                                            })
                                        .create());
                            confirm.show();
                          },
                          "备份口令不正确，或文件损坏；本机数据未更改");
                    }));
    dialog.show();
  }

  private void applyImport(BackupCodec.Contents contents) {
    // The contents apply only if they are still the pending import. Anything that cleared or
    // replaced the pending import, such as onStop, turns a late confirmation into a no-op.
    if (pendingImportContents != contents) return;
    pendingImportContents = null;
    // The copied session is taken up front, and its own close in finally is independent of the UI
    // session. Merging entries under an open session sets the reload flag in case this result is
    // discarded.
    CryptoBox.Session importSession = session == null ? null : copySession();
    if (session != null && contents.entries.length() > 0) vaultReloadNeeded = true;
    work(
        () -> {
          try {
            // The store is re-read on the worker thread, so the merge uses current data. Entries
            // are merged only when the backup has some. With no local vault, the backup's restored
            // vault is taken as is. Otherwise the local entries are opened, merged and re-sealed
            // with the copied session, and a locked vault makes the task throw.
            Store.State current = store.read();
            List<Reminder> mergedReminders =
                BackupCodec.mergeReminders(current.reminders, contents.reminders);
            byte[] vault = current.vault;
            if (contents.entries.length() > 0) {
              JSONArray currentEntries = new JSONArray();
              if (vault != null) {
                if (importSession == null) throw new IllegalStateException();
                byte[] plain = importSession.open(vault);
                try {
                  currentEntries =
                      Store.validateEntries(
                          new JSONArray(new String(plain, StandardCharsets.UTF_8)));
                } finally {
                  Arrays.fill(plain, (byte) 0);
                }
              }
              if (vault == null) {
                vault = contents.restoredVault;
              } else {
                byte[] merged =
                    BackupCodec.mergeEntries(currentEntries, contents.entries)
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);
                try {
                  vault = importSession.seal(merged);
                } finally {
                  Arrays.fill(merged, (byte) 0);
                }
              }
            }
            // Reminders and vault are written together in one store write, then alarms are rebuilt
            // from the new state. The decoded contents and the copied session are closed whether
            // or not the write succeeded.
            store.write(new Store.State(mergedReminders, vault));
            syncReminders();
          } finally {
            contents.close();
            if (importSession != null) importSession.close();
          }
          return null;
        },
        ignored -> {
          // The vault is always locked after a successful merge, even if it was open before, so
          // the next unlock reads the merged data.
          lockVault();
          toast("合并导入完成。密码保险箱已重新锁定。");
          render();
        },
        "合并失败，本机数据未更改");
  }

  private void clearPendingImport() {
    if (pendingImportContents != null) pendingImportContents.close();
    pendingImportContents = null;
  }

  private void checkForUpdates(boolean manual) {
    if (checkingUpdate || busy) return;
    // Automatic checks run at most once per 24 hours, which is 86,400,000 ms. The now >= last test
    // lets a check run when the clock has moved back past the stored time. The timestamp is saved
    // before the request, so a failed check also waits a day.
    long now = System.currentTimeMillis();
    long last = getSharedPreferences("updates", MODE_PRIVATE).getLong("last_check_at", 0);
    if (!manual && now >= last && now - last < 24 * 60 * 60 * 1000L) return;
    checkingUpdate = true;
    getSharedPreferences("updates", MODE_PRIVATE).edit().putLong("last_check_at", now).apply();
    if (manual) toast("正在检查更新…");
    updateIo.execute(
        () -> {
          UpdateInfo latest = null;
          Exception failure = null;
          try {
            latest = UpdateClient.check();
          } catch (Exception error) {
            failure = error;
          }
          Exception finalFailure = failure;
          UpdateInfo finalLatest = latest;
          handler.post(
              () -> {
                // A failed check keeps any previously found update, while a successful one
                // replaces or clears it. Prompts only appear in the foreground. An automatic
                // prompt appears once per run and only on the schedule tab, with no task running
                // and no private dialog open.
                checkingUpdate = false;
                if (isDestroyed()) return;
                if (finalFailure == null
                    && finalLatest != null
                    && finalLatest.versionCode > UpdateClient.currentCode(this))
                  availableUpdate = finalLatest;
                else if (finalFailure == null) availableUpdate = null;
                if (!foreground) return;
                if (manual) {
                  if (finalFailure != null) toast("暂时无法连接更新服务，请检查网络后重试");
                  else if (availableUpdate == null) toast("已是最新版本 " + UpdateClient.currentName(this));
                  else showUpdate(availableUpdate);
                } else if (availableUpdate != null
                    && tab == 0
                    && !busy
                    && !updatePrompted
                    && privateDialogs == 0) showUpdate(availableUpdate);
              });
        });
  }

  private void showUpdate(UpdateInfo update) {
    // Updates that need a newer SDK are refused with a toast. The size is shown in KB below 1 MiB
    // and in MB otherwise. For example, 524288 bytes shows as 512 KB, and 5242880 bytes shows as
    // 5.0 MB.
    if (!foreground || busy) return;
    if (update.minSdk > Build.VERSION.SDK_INT) {
      toast("新版需要更高版本的 Android，当前版本仍可正常使用");
      return;
    }
    updatePrompted = true;
    String size =
        update.size < 1024 * 1024
            ? String.format(Locale.ROOT, "%.0f KB", update.size / 1024.0)
            : String.format(Locale.ROOT, "%.1f MB", update.size / 1_048_576.0);
    updateDialog =
        new AlertDialog.Builder(this)
            .setTitle("拾日 " + update.versionName + " 可更新")
            .setMessage(update.notes + "\n\n安装包 " + size + "。覆盖升级保留现有数据。")
            .setNegativeButton("稍后", null)
            .setPositiveButton("下载更新", (ignored, which) -> downloadUpdate(update))
            .create();
    updateDialog.setOnDismissListener(ignored -> updateDialog = null);
    updateDialog.show();
  }

  private void downloadUpdate(UpdateInfo update) {
    // Progress updates are posted to the main thread and applied only while the same foreground
    // session's progress dialog exists. The finished file and its metadata are recorded in
    // preferences so restoreReadyUpdate can find them after a restart.
    int downloadEpoch = epoch;
    work(
        () ->
            UpdateClient.download(
                this,
                update,
                (done, total) ->
                    handler.post(
                        () -> {
                          if (foreground && downloadEpoch == epoch && progress != null)
                            progress.setMessage(
                                "正在下载更新… " + done * 100L / total + "%");
                        })),
        apk -> {
          readyApk = apk;
          readyUpdate = update;
          try {
            getSharedPreferences("updates", MODE_PRIVATE)
                .edit()
                .putString("ready_info", update.toJson())
                .apply();
          } catch (Exception error) {
            toast("更新信息未能保存，请重试");
            return;
          }
          offerInstall();
        },
        "下载或校验失败，原版本未受影响，请稍后重试");
  }

  /**
   * Keeps the recorded download only if it is still newer than the installed build, the cached
   * file named after its hash exists, and its length matches the recorded size. Any failed check
   * or parse error removes both update keys, so a bad record is dropped once rather than retried.
   */
  private void restoreReadyUpdate() {
    try {
      String payload =
          getSharedPreferences("updates", MODE_PRIVATE).getString("ready_info", "");
      if (payload.isEmpty()) return;
      UpdateInfo update = UpdateInfo.parse(payload.getBytes(StandardCharsets.UTF_8));
      File directory = new File(getCacheDir(), "updates");
      File apk = new File(directory, update.sha256 + ".apk");
      if (update.versionCode <= UpdateClient.currentCode(this)
          || !apk.isFile()
          || apk.length() != update.size) throw new IllegalStateException();
      readyUpdate = update;
      readyApk = apk;
      availableUpdate = update;
    } catch (Exception error) {
      getSharedPreferences("updates", MODE_PRIVATE)
          .edit()
          .remove("ready_info")
          .remove("resume_pending")
          .apply();
    }
  }

  /**
   * Without install permission the user is sent to the system screen. Both an in-memory flag and a
   * preference are set, so onResume can continue whether or not the process survived. With
   * permission granted, the install is handed to UpdateInstaller in the background.
   */
  private void offerInstall() {
    if (!foreground || readyApk == null || readyUpdate == null || !readyApk.isFile()) return;
    getSharedPreferences("updates", MODE_PRIVATE).edit().remove("resume_pending").apply();
    if (!getPackageManager().canRequestPackageInstalls()) {
      updateDialog =
          new AlertDialog.Builder(this)
              .setTitle("允许安装拾日更新")
              .setMessage("安装包已校验。请在下一页允许拾日安装应用，返回后继续确认安装。")
              .setNegativeButton("稍后", null)
              .setPositiveButton(
                  "前往设置",
                  (ignored, which) -> {
                    awaitingInstallPermission = true;
                    getSharedPreferences("updates", MODE_PRIVATE)
                        .edit()
                        .putBoolean("resume_pending", true)
                        .apply();
                    launchSettings(
                        new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())));
                  })
              .create();
      updateDialog.setOnDismissListener(ignored -> updateDialog = null);
      updateDialog.show();
      return;
    }
    updateDialog =
        new AlertDialog.Builder(this)
            .setTitle("更新已准备好")
            .setMessage(
                "拾日 " + readyUpdate.versionName + " 已通过完整性和签名校验。接下来由系统确认覆盖安装。")
            .setNegativeButton("稍后", null)
            .setPositiveButton(
                "安装更新",
                (ignored, which) -> {
                  File apk = readyApk;
                  UpdateInfo update = readyUpdate;
                  work(
                      () -> {
                        UpdateInstaller.install(this, apk, update);
                        return null;
                      },
                      ignored2 -> {},
                      "安装未能开始，请重新检查更新后重试");
                })
            .create();
    updateDialog.setOnDismissListener(ignored -> updateDialog = null);
    updateDialog.show();
  }

  /**
   * Only one task runs at a time, and a call made while busy is silently dropped. The result is
   * discarded if the activity was destroyed, stopped, or stopped and restarted since launch.
   * Discarded AutoCloseable results are closed and byte arrays zeroed. A failure shows the
   * caller's warning unless a master-password outcome is pending, in which case that outcome is
   * shown instead.
   */
  private <T> void work(Callable<T> task, Consumer<T> success, String warning) {
    if (busy) return;
    busy = true;
    int current = epoch;
    if (foreground) {
      progress = new AlertDialog.Builder(this).setMessage("正在处理，请稍候…").setCancelable(false).create();
      progress.show();
    }
    io.execute(
        () -> {
          T value = null;
          Exception failure = null;
          try {
            value = task.call();
          } catch (Exception error) {
            failure = error;
          }
          T result = value;
          Exception error = failure;
          handler.post(
              () -> {
                busy = false;
                if (progress != null) {
                  progress.dismiss();
                  progress = null;
                }
                if (isDestroyed() || current != epoch || !foreground) {
                  if (result instanceof AutoCloseable) {
                    try {
                      ((AutoCloseable) result).close();
                    } catch (Exception ignored) {
                    }
                  }
                  if (result instanceof byte[]) Arrays.fill((byte[]) result, (byte) 0);
                  // When the result was discarded only because the epoch changed while the
                  // activity is again in the foreground, the screen is refreshed. Any stored
                  // master-password outcome is reported at the same time.
                  if (foreground) {
                    resumeContent();
                    showMasterChangeResult();
                  }
                  return;
                }
                if (error != null) {
                  String master =
                      getSharedPreferences("settings", MODE_PRIVATE)
                          .getString("master_change_result", "");
                  if (master.isEmpty()) toast(warning);
                  else showMasterChangeResult();
                  render();
                } else success.accept(result);
              });
        });
  }

  /**
   * Queued on io, so scheduling runs after any store write already queued there and sees its data.
   */
  private void refreshAlarms() {
    io.execute(this::syncReminders);
  }

  /**
   * Reads the current store, reschedules alarms, and posts any notifications that are already due.
   * It records success or failure in a preference that the settings tab shows. Calls made from
   * inside work() tasks run on the io thread as well.
   */
  private void syncReminders() {
    try {
      Store.State current = store.read();
      Reminders.schedule(this, current);
      Reminders.notifyDue(this, current);
      getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("reminder_error", false).apply();
    } catch (Exception error) {
      getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("reminder_error", true).apply();
    }
  }

  /**
   * Carries an opened session and its entries from a background task to the main thread. It
   * implements AutoCloseable so work() can close the session if the result arrives after the
   * activity has stopped.
   */
  private static final class OpenVault implements AutoCloseable {
    final CryptoBox.Session session;
    final JSONArray entries;

    OpenVault(CryptoBox.Session session, JSONArray entries) {
      this.session = session;
      this.entries = entries;
    }

    @Override
    public void close() {
      session.close();
    }
  }
}
