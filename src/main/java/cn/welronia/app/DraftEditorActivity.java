/*
 * Edits one draft's title and body, which are loaded from DraftStore, started blank, or built from
 * shared text, and keeps them saved while the user types. Every edit goes through changed(), which
 * snapshots the views into a SaveJob held in the single-slot pending reference; after a 250 ms
 * pause drain() writes only the newest job on the one-thread io executor. flush() skips the delay
 * and waits up to two seconds for a direct write, and leaving, pausing, trashing, exporting and
 * saving state all rely on it. persist() carries writerId and writerVersion so each save records
 * the stored version it was based on. View and revision state stay on the main thread, and store
 * calls run only on io.
 */
package cn.welronia.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One editor is alive for one draft session. Typing is committed by a single serial writer that keeps only the
 * latest pending snapshot; lifecycle and navigation saves share that queue.
 */
public class DraftEditorActivity extends ThemedActivity {
  /**
   * Request code for the create-document export, checked again in onActivityResult.
   */
  private static final int EXPORT_TXT = 91;

  /**
   * Pairs a draft with the revision number it had when snapshotted, so a write result can be
   * checked against later edits on the main thread.
   */
  private static class SaveJob {
    final Draft note;
    final long revision;

    SaveJob(Draft note, long revision) {
      // Goes through Draft's copy constructor so the job holds its own Draft object rather than
      // the caller's reference.
      this.note = new Draft(note);
      this.revision = revision;
    }
  }

  private DraftStore store;
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Single-slot queue: a newer job replaces one not yet written, so a burst of typing becomes one
   * write.
   */
  private final AtomicReference<SaveJob> pending = new AtomicReference<>();
  /**
   * True while a drain loop owns the writer; a second drain() returns at once and the running loop
   * picks up the new job.
   */
  private final AtomicBoolean writing = new AtomicBoolean();
  private Draft note;
  private EditText title;
  DraftEditText editor;
  private TextView kindLabel;
  private TextView status;
  /**
   * loading starts true so the text watchers ignore setText before bind finishes; persisted means
   * a stored copy exists; deleting stops saves while a trash is in progress.
   */
  private boolean persisted, deleting, loading = true, foreground;
  /**
   * revision counts edits and flushed saves on the main thread; writerVersion is the updatedAt of
   * the last version this editor wrote, -1 until known, and becomes the base of the next save.
   */
  private long revision, writerVersion = -1;
  private String writerId;
  private byte[] pendingTxt;
  /**
   * Stays true for new and shared drafts and is cleared when an existing draft loads; leave() uses
   * it to discard a blank draft made here.
   */
  private boolean createdThisSession = true;

  @Override
  public void onCreate(Bundle s) {
    super.onCreate(s);
    store = new DraftStore(this);
    build();
    // After recreation the saved id wins over the intent extra, so a draft first saved in this
    // session reopens instead of a new blank one.
    String id = s == null ? getIntent().getStringExtra("note_id") : s.getString("note_id");
    if (sharedEntry() && s == null) {
      Intent i = getIntent();
      if (!Intent.ACTION_SEND.equals(i.getAction()) || i.getType() == null || !i.getType().startsWith("text/plain")) {
        toast("请选择分享文字内容");
        finish();
        return;
      }
      CharSequence t = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
      if (t == null) {
        toast("没有可导入的文字");
        finish();
        return;
      }
      // The limit is in UTF-8 bytes, not characters: 400,000 characters at three bytes each make
      // 1,200,000 bytes and are refused, although the character count is below 1048576.
      long bytes = t.toString().getBytes(StandardCharsets.UTF_8).length;
      if (bytes > 1048576) {
        toast("文字超过 1 MiB，请分段保存；本次未截断导入");
        finish();
        return;
      }
      note = new Draft();
      note.kind = "draft";
      DraftFormat.sanitize(t);
      SpannableStringBuilder content = DraftFormat.fromSharedText(t, i.getStringExtra(Intent.EXTRA_HTML_TEXT));
      note.body = content.toString();
      note.format = DraftFormat.encode(content);
      // The first http or https URL in the body becomes the source only if it parses with a host
      // and no user-info part; a parse failure leaves sourceUrl unchanged.
      Matcher m = Pattern.compile("https?://[^\\s<>]+", Pattern.CASE_INSENSITIVE).matcher(note.body);
      if (m.find()) {
        String candidate = m.group();
        try {
          java.net.URI u = new java.net.URI(candidate);
          if (u.getHost() != null && u.getUserInfo() == null) note.sourceUrl = candidate;
        } catch (Exception ignored) {
        }
      }
      // Calling changed() after bind queues the imported text as revision 1; a blank import meets
      // the first-edit blank rule and is not written.
      bind();
      changed();
      return;
    } else if (id != null) {
      // The load runs on io so it is ordered with writes; until the main post sets note,
      // changed(), flush() and menu() all return early.
      io.execute(
          () -> {
            try {
              Draft found = store.get(id);
              if (found != null) {
                writerVersion = found.updatedAt;
                writerId = found.id;
              }
              main.post(
                  () -> {
                    if (isDestroyed()) return;
                    // A draft with nonzero deletedAt counts as trashed and is not opened.
                    if (found == null || found.deletedAt != 0) {
                      toast("文稿不存在或已在回收站");
                      finish();
                      return;
                    }
                    note = found;
                    persisted = true;
                    createdThisSession = false;
                    bind();
                  });
            } catch (Exception e) {
              // On a read failure nothing is written; note stays null and the activity closes.
              main.post(
                  () -> {
                    toast("文稿无法读取，原数据已保留");
                    finish();
                  });
            }
          });
      return;
    } else {
      note = new Draft();
      note.kind = "draft";
    }
    bind();
  }

  /**
   * Builds a new view tree on each call and replaces the title, editor, kindLabel and status
   * fields; onAppearanceChanged calls it again.
   */
  private void build() {
    getWindow().setStatusBarColor(Ui.BG);
    getWindow().setNavigationBarColor(Ui.BG);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    LinearLayout root = column();
    root.setBackgroundColor(Ui.BG);
    // Pads by the system insets; with adjust-resize the keyboard shrinks the editor instead of
    // covering it.
    root.setOnApplyWindowInsetsListener(
        (v, i) -> {
          v.setPadding(
              i.getSystemWindowInsetLeft(),
              i.getSystemWindowInsetTop(),
              i.getSystemWindowInsetRight(),
              i.getSystemWindowInsetBottom());
          return i.consumeSystemWindowInsets();
        });
    setContentView(root);
    LinearLayout top = row();
    top.setPadding(dp(16), dp(6), dp(16), dp(6));
    top.addView(button("返回", this::leave));
    kindLabel = text("草稿", 14, Ui.MUTED);
    top.addView(kindLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    status = text("", 12, Ui.MUTED);
    status.setContentDescription("保存状态");
    top.addView(status);
    // At click time the last child of top is this button itself, since it is added last, so the
    // popup anchors to it.
    top.addView(button("更多", () -> menu(top.getChildAt(top.getChildCount() - 1))));
    root.addView(top);
    title = new EditText(this);
    title.setTextSize(27);
    Ui.editorial(title);
    title.setTextColor(Ui.INK);
    title.setHintTextColor(Ui.MUTED);
    title.setHint("标题（可选）");
    title.setContentDescription("草稿标题");
    title.setSingleLine(true);
    title.setBackgroundColor(Ui.BG);
    title.setPadding(dp(28), dp(12), dp(28), dp(16));
    // Turned off so the platform's view-state restore cannot overwrite text that bind loads from
    // the store.
    title.setSaveEnabled(false);
    root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    editor = new DraftEditText(this);
    editor.setId(View.generateViewId());
    editor.setContentDescription("草稿正文");
    editor.setHint("写下此刻的想法…");
    editor.setHintTextColor(Ui.MUTED);
    editor.setTextColor(Ui.INK);
    editor.setTextSize(18);
    editor.setGravity(Gravity.TOP | Gravity.START);
    editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    editor.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    editor.setHorizontallyScrolling(false);
    editor.setLineSpacing(dp(6), 1.1f);
    editor.setBackgroundColor(Ui.BG);
    editor.setPadding(dp(28), dp(4), dp(28), dp(28));
    editor.setSaveEnabled(false);
    root.addView(editor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    LinearLayout undo = row();
    undo.setPadding(dp(16), 0, dp(16), 0);
    undo.addView(button("撤销", () -> editor.onTextContextMenuItem(android.R.id.undo)));
    undo.addView(button("重做", () -> editor.onTextContextMenuItem(android.R.id.redo)));
    undo.addView(button("纯文本粘贴", () -> {
      if (!editor.pastePlainText()) toast("剪贴板中没有文字");
    }));
    root.addView(undo);
    // One watcher serves both fields, so any change to title or body ends in changed().
    DraftActivity.SimpleWatcher w = new DraftActivity.SimpleWatcher() {
      public void afterTextChanged(Editable e) { changed(); }
    };
    title.addTextChangedListener(w);
    editor.addTextChangedListener(w);
    root.requestApplyInsets();
  }

  /**
   * loading brackets the setText calls so the watcher's changed() returns early and binding is not
   * counted as an edit.
   */
  private void bind() {
    loading = true;
    title.setText(note.title);
    editor.setText(DraftFormat.decode(note.body, note.format));
    editor.refreshLinksNow();
    kindLabel.setText("草稿");
    status.setText(persisted ? "已保存" : "");
    loading = false;
    editor.requestFocus();
    editor.setSelection(editor.length());
    // The keyboard is shown only for unsaved drafts, after 150 ms, and only if the activity is
    // still in the foreground.
    if (!persisted)
      editor.postDelayed(
          () -> {
            if (!isDestroyed() && foreground) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
          },
          150);
  }

  /**
   * Starts from a copy of note so fields not shown in the views carry over, refreshes link spans
   * before encoding, and stamps updatedAt with the current time.
   */
  private Draft snapshot() {
    editor.refreshLinksNow();
    Draft d = new Draft(note);
    d.title = title.getText().toString();
    d.body = editor.getText().toString();
    d.format = DraftFormat.encode(editor.getText());
    d.updatedAt = System.currentTimeMillis();
    return d;
  }

  private boolean blank(Draft d) {
    return d.title.trim().isEmpty() && d.body.trim().isEmpty();
  }

  private void changed() {
    if (loading || note == null || deleting) return;
    // revision rises even when the edit is not queued, so it always numbers the latest edit.
    long current = ++revision;
    try {
      Draft d = snapshot();
      DraftStore.validate(d);
      // Only the first change of an unsaved draft is skipped when blank. Typing "a" queues it as
      // revision 1; deleting it gives revision 2, blank but not 1, so the empty text is still
      // saved over "a".
      if (!persisted && blank(d) && current == 1 && !writing.get() && pending.get() == null) {
        status.setText("");
        return;
      }
      // note takes the snapshot before the write so menu actions and flush see the latest text.
      note = d;
      status.setText("保存中…");
      pending.set(new SaveJob(d, current));
      main.removeCallbacks(saveAfterTyping);
      // Restarting the 250 ms timer on every edit delays drain until typing pauses.
      main.postDelayed(saveAfterTyping, 250);
    } catch (Exception e) {
      // Dropping the queued job keeps an older snapshot from being written after a rejected edit.
      main.removeCallbacks(saveAfterTyping);
      pending.set(null);
      status.setText("未保存");
      toast("内容或格式超出限制，本次修改尚未保存；可复制内容后重试");
    }
  }

  private final Runnable saveAfterTyping = this::drain;

  private void drain() {
    if (!writing.compareAndSet(false, true)) return;
    io.execute(
        () -> {
          try {
            while (true) {
              // getAndSet takes and clears in one step, so a job set during a write is found on
              // the next pass.
              SaveJob job = pending.getAndSet(null);
              if (job == null) break;
              try {
                persist(job.note);
                main.post(
                    () -> {
                      if (isDestroyed()) return;
                      persisted = true;
                      // A save result is stale if the user continued typing while the write
                      // was running; that newer revision has already scheduled its own persistence.
                      if (job.revision == revision) status.setText("已保存");
                    });
              } catch (Exception e) {
                main.post(
                    () -> {
                      if (isDestroyed()) return;
                      if (job.revision != revision) return; // Never hide an already newer dirty edit.
                      status.setText("未保存 · 重试");
                      // Tapping the status runs changed() again, which takes a fresh snapshot and
                      // queues it.
                      status.setOnClickListener(x -> changed());
                    });
              }
            }
          } finally {
            // Checking pending after the flag clears catches a job set after the loop saw null but
            // before writing was reset.
            writing.set(false);
            if (pending.get() != null) drain();
          }
        });
  }

  /**
   * Returns true when nothing needed saving or the write finished within two seconds; false leaves
   * the retry status shown.
   */
  private boolean flush() {
    if (loading || note == null || deleting) return true;
    main.removeCallbacks(saveAfterTyping);
    try {
      Draft d = snapshot();
      DraftStore.validate(d);
      // Same blank rule as changed(), but a stored copy or a queued or running write forces the
      // save so blank text replaces earlier text.
      if (persisted || !blank(d) || writing.get() || pending.get() != null) {
        pending.set(null); // The snapshot taken here supersedes any queued save.
        // The write queues behind any running drain task on io, so it lands last; the main thread
        // waits at most two seconds, and a timeout or store error returns false.
        io.submit(() -> persist(d)).get(2, TimeUnit.SECONDS);
        note = d;
        persisted = true;
        // A newer revision makes results still queued from drain, failures included, stale.
        revision++;
        status.setText("已保存");
      }
      return true;
    } catch (Exception e) {
      status.setText("未保存 · 重试");
      status.setOnClickListener(x -> changed());
      return false;
    }
  }

  /**
   * Runs only on the io thread, which is the only writer of writerId and writerVersion after
   * loading.
   */
  private void persist(Draft d) {
    if (!d.id.equals(writerId)) {
      // A save-as copy is a new draft session: its first persisted version starts a fresh history.
      writerId = d.id;
      writerVersion = d.baseUpdatedAt;
    }
    d.baseUpdatedAt = writerVersion;
    store.save(d);
    // The next save's base is the updatedAt just written.
    writerVersion = d.updatedAt;
  }

  private void leave() {
    if (flush()) {
      // A draft created in this editor session that remains entirely blank is discarded:
      // trash it on the serial writer before returning to the list.
      if (createdThisSession && persisted && blank(note)) {
        try {
          deleting = true;
          io.submit(
                  () -> store.trash(note.id, writerVersion))
              .get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
          // Clearing deleting lets edits save again after a failed trash.
          deleting = false;
          toast("未能整理空白草稿，请稍后重试");
          return;
        }
      }
      finish();
      return;
    }
    new AlertDialog.Builder(this)
        .setTitle("还有内容未保存")
        .setMessage("请留在编辑页重试，或先复制全文保存到别处。")
        .setNegativeButton("继续编辑", null)
        .setNeutralButton("复制全文", (d, w) -> copyAll())
        .setPositiveButton(
            "另存副本",
            (d, w) -> {
              try {
                // The copy gets a new id and base -1, so persist() starts fresh writer state for
                // it; persisted false makes changed() and flush() treat it as new.
                Draft copy = snapshot();
                copy.id = UUID.randomUUID().toString();
                copy.baseUpdatedAt = -1;
                copy.createdAt = System.currentTimeMillis();
                note = copy;
                persisted = false;
                createdThisSession = true;
                changed();
                // The activity closes only if the copy was written within the timeout.
                if (flush()) finish();
              } catch (Exception e) {
                toast("副本尚未保存，请继续编辑或复制全文");
              }
            })
        .show();
  }

  private void menu(View anchor) {
    if (note == null || loading) return;
    PopupMenu p = new PopupMenu(this, anchor);
    // Items are matched by title text below, so these labels and the case strings must match
    // exactly.
    for (String s : new String[] {note.pinned ? "取消置顶" : "置顶", "复制全文", "导出 TXT", "移入回收站"}) p.getMenu().add(s);
    if (!note.sourceUrl.isEmpty()) p.getMenu().add("查看来源");
    p.setOnMenuItemClickListener(
        i -> {
          switch (i.getTitle().toString()) {
            case "置顶":
            case "取消置顶":
              // The toggle is made on note, and changed() snapshots from note, so the new pinned
              // value is saved.
              note.pinned = !note.pinned;
              changed();
              break;
            case "复制全文":
              copyAll();
              break;
            case "导出 TXT":
              exportTxt();
              break;
            case "查看来源":
              {
                TextView v = text(note.sourceUrl, 15, Ui.INK);
                v.setTextIsSelectable(true);
                v.setPadding(dp(24), dp(12), dp(24), dp(12));
                new AlertDialog.Builder(this).setTitle("来源").setView(v).setPositiveButton("关闭", null).show();
                break;
              }
            case "移入回收站":
              // Flushing first makes the trash call use the writerVersion of the latest text;
              // deleting then blocks further saves.
              if (!flush()) break;
              deleting = true;
              io.execute(
                  () -> {
                    try {
                      store.trash(note.id, writerVersion);
                      main.post(this::finish);
                    } catch (Exception e) {
                      main.post(
                          () -> {
                            deleting = false;
                            toast("未能移入回收站，原文稿已保留");
                          });
                    }
                  });
              break;
          }
          return true;
        });
    p.show();
  }

  private void copyAll() {
    try {
      // The sanitized text serves as both the plain-text and the HTML form of the clip.
      SpannableStringBuilder content = DraftFormat.sanitize(editor.getText());
      String html = Html.toHtml(content, Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
      ClipData data =
          new ClipData(
              new ClipDescription("草稿", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN, ClipDescription.MIMETYPE_TEXT_HTML}),
              new ClipData.Item(content, html));
      getSystemService(ClipboardManager.class).setPrimaryClip(data);
      toast("已复制全文");
    } catch (RuntimeException e) {
      toast("复制未完成，长文可通过 TXT 导出");
    }
  }

  private void exportTxt() {
    if (!flush()) {
      toast("请先完成保存");
      return;
    }
    // Built after flush so the file matches the saved text; a non-empty title is followed by a
    // blank line.
    pendingTxt =
        ((note.title.isEmpty() ? "" : note.title + "\n\n") + note.body)
            .getBytes(StandardCharsets.UTF_8);
    startActivityForResult(
        new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType("text/plain")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_TITLE, "拾日草稿.txt"),
        EXPORT_TXT);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    byte[] bytes = pendingTxt;
    pendingTxt = null; // The export buffer is dropped whether or not the export goes ahead.
    // data is null when the picker is cancelled, and the buffer must still be present.
    if (requestCode != EXPORT_TXT || resultCode != RESULT_OK || data == null || data.getData() == null || bytes == null) return;
    io.execute(
        () -> {
          // Mode "wt" truncates, so exporting over a longer file leaves no old bytes behind.
          try (OutputStream o = getContentResolver().openOutputStream(data.getData(), "wt")) {
            // openOutputStream may return null; that case is turned into the failure toast.
            if (o == null) throw new java.io.IOException();
            o.write(bytes);
            main.post(() -> toast("TXT 已导出"));
          } catch (Exception e) {
            main.post(() -> toast("导出未完成，请重新选择位置"));
          }
        });
  }

  @Override
  protected void onAppearanceChanged() {
    // The snapshot is taken before build() replaces the views, so unsaved text survives the
    // rebuild.
    if (note == null || loading) return;
    boolean focusTitle = title.hasFocus();
    int selectionStart = editor.getSelectionStart(), selectionEnd = editor.getSelectionEnd();
    String oldStatus = status.getText().toString();
    note = snapshot();
    build();
    bind();
    // bind sets the status from persisted alone; restoring the old text keeps a shown saving or
    // retry state.
    status.setText(oldStatus);
    // The selection is clamped to the new text length before being restored.
    if (focusTitle) title.requestFocus();
    else if (selectionStart >= 0 && selectionEnd >= 0) editor.setSelection(Math.min(selectionStart, editor.length()), Math.min(selectionEnd, editor.length()));
  }

  @Override
  public void onBackPressed() {
    leave();
  }

  @Override
  protected void onResume() {
    super.onResume();
    foreground = true;
  }

  @Override
  protected void onPause() {
    foreground = false;
    // Pausing waits for a direct write so a process kill after this point does not lose the last
    // edits.
    if (!flush()) toast("最近修改尚未保存，请返回编辑页重试");
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle s) {
    flush();
    super.onSaveInstanceState(s);
    // The id is stored only when a copy exists or is being written, so recreation reloads it
    // instead of making a duplicate.
    if (note != null && (persisted || writing.get())) s.putString("note_id", note.id);
  }

  @Override
  protected void onDestroy() {
    // Drops posted callbacks, including the pending saveAfterTyping timer.
    main.removeCallbacksAndMessages(null);
    // Close the store on the serial writer after any queued saves, then reject further submissions.
    io.execute(store::close);
    // shutdown lets queued tasks finish, so close runs after any writes already submitted.
    io.shutdown();
    pendingTxt = null;
    super.onDestroy();
  }

  private LinearLayout column() {
    LinearLayout v = new LinearLayout(this);
    v.setOrientation(LinearLayout.VERTICAL);
    return v;
  }

  private int dp(int v) {
    return Ui.dp(this, v);
  }

  private LinearLayout row() {
    LinearLayout v = new LinearLayout(this);
    v.setGravity(Gravity.CENTER_VERTICAL);
    return v;
  }

  private TextView text(String s, int size, int color) {
    return Ui.text(this, s, size, color);
  }

  private TextView button(String s, Runnable a) {
    TextView v = text(s, 14, Ui.INK);
    v.setMinHeight(dp(48));
    v.setGravity(Gravity.CENTER);
    v.setPadding(dp(12), dp(10), dp(12), dp(10));
    Ui.feedback(v, Ui.BG, 6);
    v.setOnClickListener(x -> a.run());
    return v;
  }

  /**
   * Returning true sends onCreate down the shared-text import path.
   */
  protected boolean sharedEntry() {
    return false;
  }

  private void toast(String s) {
    // Checked because io callbacks can post a toast after the activity is destroyed.
    if (!isDestroyed()) Toast.makeText(this, s, Toast.LENGTH_LONG).show();
  }
}
