/*
 * Lists, searches and manages stored drafts, with a recycle-bin view and JSON backup export and
 * import. Every DraftStore call runs on one background thread, and results come back to the main
 * thread through the handler. Each reload takes a new generation number, so an older load that
 * finishes late is discarded. The filter and search text survive recreation through saved state.
 * build() must run before refresh(), because refresh() reads the list and the search field that
 * build() creates.
 */
package cn.welronia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DraftActivity extends ThemedActivity {
    /**
     * Request codes that tell onActivityResult which document picker returned.
     */
    private static final int EXPORT = 81, IMPORT = 82;
    private DraftStore store;
    /**
     * A single thread runs every store operation in submission order, so a save, a trash and a
     * reload never overlap, and store.close() queued in onDestroy runs after earlier jobs.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ListView list;
    private EditText search;
    private TextView heading, empty;
    private LinearLayout filters;
    // Incremented on every reload so that stale results are dropped
    private int generation;
    /**
     * Holds the validated backup bytes between parsing and the user's confirmation; it is cleared
     * on cancel, on confirm and in onDestroy.
     */
    private byte[] pendingImport;
    /**
     * Either "all" or "trash"; refresh() passes it to store.list as the scope.
     */
    private String filter = "all";
    /**
     * Kept as one instance so the search watcher can remove it and post it again, which debounces
     * reloads.
     */
    private final Runnable searchLater = this::refresh;
    private final List<Draft> rows = new ArrayList<>();
    /**
     * Reads rows directly; rows is only changed on the main thread inside refresh's posted
     * callback, before notifyDataSetChanged.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return rows.size(); }
        @Override public Draft getItem(int position) { return rows.get(position); }
        // The id is the list position, not the draft id; the click handlers look the draft up with
        // rows.get(index).
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not used, so each call builds a fresh row view.
            Draft item = getItem(position); LinearLayout row = column(); row.setPadding(d(2), d(20), d(2), d(18));
            TextView title = text(displayTitle(item), 19, Ui.INK); Ui.editorial(title); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); row.addView(title);
            // Line breaks become spaces so the two-line preview shows running text; a body that is
            // blank after trim gets no preview view.
            String body = item.body.replace('\n', ' ').replace('\r', ' ').trim();
            if (!body.isEmpty()) { TextView preview = text(body, 14, Ui.MUTED); preview.setMaxLines(2); preview.setEllipsize(TextUtils.TruncateAt.END); preview.setPadding(0, d(10), 0, 0); row.addView(preview); }
            // A pinned draft shows the "置顶 · " prefix before its formatted update time.
            TextView meta = text((item.pinned ? "置顶 · " : "") + date(item.updatedAt), 11, Ui.MUTED); meta.setPadding(0, d(12), 0, 0); row.addView(meta); return row;
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); store = new DraftStore(this);
        // After recreation the filter comes from saved state; the intent extra is read only on
        // first creation, so a user who left the bin is not sent back into it.
        if ((state != null && "trash".equals(state.getString("filter"))) || (state == null && "trash".equals(getIntent().getStringExtra("draft_action"))))
            filter = "trash";
        build();
        // Export and import start only on first creation, so rotation does not reopen the dialogs;
        // post defers them until the view is attached.
        if (state == null) {
            String action = getIntent().getStringExtra("draft_action");
            if ("export".equals(action)) search.post(this::confirmExport);
            else if ("import".equals(action)) search.post(this::chooseImport);
        }
        // Restoring the query fires the text watcher, which schedules a debounced reload.
        if (state != null) search.setText(state.getString("query", ""));
    }
    /**
     * Rebuilds the whole view tree for the new appearance, carrying over the query and the first
     * visible row.
     */
    @Override protected void onAppearanceChanged() { String query = search.getText().toString(); int top = list.getFirstVisiblePosition(); build(); search.setText(query); refresh(); list.setSelection(top); }
    @Override protected void onResume() { super.onResume(); refresh(); }

    private void build() {
        // Each build replaces the content view and re-points list, search, heading and empty at
        // the new widgets.
        getWindow().setStatusBarColor(Ui.BG); getWindow().setNavigationBarColor(Ui.BG);
        LinearLayout page = column(); page.setBackgroundColor(Ui.BG); insets(page); setContentView(page);
        LinearLayout top = row(); top.setPadding(d(28), d(12), d(20), d(8));
        TextView title = text("拾日", 24, Ui.INK); Ui.editorial(title); top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The anchor top.getChildAt(1) is this same button, because child 0 is the title.
        top.addView(button("更多", () -> { PopupMenu menu = new PopupMenu(this, top.getChildAt(1)); menu.getMenu().add("回收站"); menu.getMenu().add("导出草稿备份"); menu.getMenu().add("从备份恢复");
            // Items are matched by title text; any item other than the first two falls through to
            // import.
            menu.setOnMenuItemClickListener(item -> { String label = item.getTitle().toString(); if (label.equals("回收站")) { filter = "trash"; refreshFilters(); refresh(); } else if (label.equals("导出草稿备份")) confirmExport(); else chooseImport(); return true; }); menu.show(); }));
        page.addView(top); page.setFocusableInTouchMode(true);
        LinearLayout content = column(); content.setPadding(d(28), d(12), d(28), 0);
        Ui.editorial(heading = text("草稿", 32, Ui.INK)); content.addView(heading);
        search = new EditText(this); search.setSingleLine(true); search.setTextSize(15f); search.setTextColor(Ui.INK); search.setHintTextColor(Ui.MUTED);
        search.setHint("搜索标题或正文"); search.setContentDescription("搜索草稿"); search.setMinHeight(d(48)); search.setPadding(d(12), d(8), d(12), d(8)); Ui.feedback(search, Ui.PALE, 6);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); searchParams.topMargin = d(20); content.addView(search, searchParams);
        page.addView(content); refreshFilters();
        // Each edit cancels the pending reload and schedules a new one 120 ms later, so three
        // quick keystrokes 50 ms apart start only one load.
        search.addTextChangedListener(new SimpleWatcher() { @Override public void afterTextChanged(Editable s) { handler.removeCallbacks(searchLater); handler.postDelayed(searchLater, 120); } });
        FrameLayout body = new FrameLayout(this); page.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        list = new ListView(this); list.setAdapter(adapter); list.setDivider(new ColorDrawable(Ui.LINE)); list.setDividerHeight(d(1)); list.setPadding(d(28), 0, d(28), d(92)); list.setClipToPadding(false); list.setVerticalScrollBarEnabled(false); body.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The ListView shows this view whenever the adapter count is 0.
        empty = text("还没有草稿", 20, Ui.MUTED); Ui.editorial(empty); empty.setGravity(Gravity.CENTER); body.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); list.setEmptyView(empty);
        // In the bin a tap opens the read-only dialog; otherwise it opens the editor with the
        // draft id as note_id.
        list.setOnItemClickListener((parent, view, index, id) -> { Draft draft = rows.get(index); if (filter.equals("trash")) showTrash(draft); else startActivity(new Intent(this, DraftEditorActivity.class).putExtra("note_id", draft.id)); });
        list.setOnItemLongClickListener((parent, view, index, id) -> { if (filter.equals("trash")) showTrash(rows.get(index)); else noteMenu(view, rows.get(index)); return true; });
        TextView add = button("＋", () -> startActivity(new Intent(this, DraftEditorActivity.class))); add.setTextSize(30); add.setTextColor(Ui.ON_ACCENT); add.setContentDescription("新建草稿"); Ui.feedback(add, Ui.TEAL, 28);
        FrameLayout.LayoutParams addParams = new FrameLayout.LayoutParams(d(56), d(56), Gravity.END | Gravity.BOTTOM); addParams.setMargins(d(24), d(16), d(24), d(20)); body.addView(add, addParams);
        page.addView(navigation()); page.requestApplyInsets(); page.requestFocus();
    }
    /**
     * Only the heading depends on the filter; the hint is the same in both scopes.
     */
    private void refreshFilters() { heading.setText(filter.equals("trash") ? "回收站" : "草稿"); search.setHint("搜索标题或正文"); }

    private void refresh() {
        // Scope and query are read here on the main thread so the worker never touches views; the
        // new generation is captured in a local for the later comparison.
        if (isDestroyed() || list == null) return; int generation = ++this.generation; String scope = filter, query = search.getText().toString();
        // A result is applied only if no newer refresh began: if loads 3 and 4 are queued, load
        // 3's result is dropped once generation is 4. With no query outside the bin the empty text
        // is the no-drafts notice. A failure keeps the current rows and only shows a toast.
        io.execute(() -> { try { List<Draft> loaded = store.list(scope, query); handler.post(() -> { if (isDestroyed() || generation != this.generation) return; rows.clear(); rows.addAll(loaded); adapter.notifyDataSetChanged(); empty.setText(query.isEmpty() ? (scope.equals("trash") ? "回收站是空的" : "还没有草稿") : "没有找到相关内容"); }); } catch (Exception e) { handler.post(() -> { if (!isDestroyed()) toast("草稿暂时无法读取，请重新打开；原数据已保留"); }); } });
    }

    private void noteMenu(View anchor, Draft draft) {
        // The first item's label follows the current pin state.
        PopupMenu menu = new PopupMenu(this, anchor); for (String item : new String[]{draft.pinned ? "取消置顶" : "置顶", "移入回收站"}) menu.getMenu().add(item);
        menu.setOnMenuItemClickListener(item -> {
            // The edit works on a copy, so the row on screen is unchanged until the reload.
            String label = item.getTitle().toString(); Draft snapshot = new Draft(draft); Runnable operation; String successMessage = null;
            // The id is passed together with the snapshot's baseUpdatedAt to store.trash.
            if (label.equals("移入回收站")) { operation = () -> store.trash(snapshot.id, snapshot.baseUpdatedAt); successMessage = "已移入回收站"; }
            else { snapshot.pinned = !snapshot.pinned; snapshot.updatedAt = System.currentTimeMillis(); operation = () -> store.save(snapshot); }
            run(operation, successMessage); return true; });
        menu.show();
    }

    /**
     * Shows the full body as selectable text; restore goes through run() with the draft's
     * baseUpdatedAt.
     */
    private void showTrash(Draft draft) {
        TextView content = text(draft.body, 16, Ui.INK); content.setTextIsSelectable(true); content.setPadding(d(24), d(12), d(24), d(12));
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        new AlertDialog.Builder(this).setTitle(displayTitle(draft)).setView(scroll).setNegativeButton("关闭", null).setPositiveButton("恢复", (dialog, which) -> run(() -> store.restore(draft.id, draft.baseUpdatedAt), "已恢复")).show();
    }
    /**
     * Runs the operation on the io thread. On success it shows the message if there is one and
     * reloads. On any exception it shows a generic toast and does not reload.
     */
    private void run(Runnable operation, String successMessage) {
        io.execute(() -> { try { operation.run(); handler.post(() -> { if (isDestroyed()) return; if (successMessage != null) toast(successMessage); refresh(); }); } catch (Exception e) { handler.post(() -> { if (!isDestroyed()) toast("操作未完成，原数据已保留"); }); } });
    }

    private void confirmExport() {
        new AlertDialog.Builder(this).setTitle("导出草稿备份").setMessage("JSON 文件包含草稿正文与格式，未加密。请选择自己的存储位置。").setNegativeButton("取消", null).setPositiveButton("选择位置", (dialog, which) -> chooseExport()).show();
    }
    /**
     * The suggested file name ends with LocalDate.now() in ISO year-month-day form.
     */
    private void chooseExport() { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "拾日草稿-" + LocalDate.now() + ".json"), EXPORT); }
    private void chooseImport() { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "text/plain"}).addCategory(Intent.CATEGORY_OPENABLE), IMPORT); }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled picker or a result without a URI does nothing.
        super.onActivityResult(request, result, data); if (result != RESULT_OK || data == null || data.getData() == null) return; Uri uri = data.getData();
        // Mode "wt" truncates an existing file, so a shorter backup leaves no old bytes at the
        // end. A null stream is treated as a failure.
        if (request == EXPORT) io.execute(() -> { try { byte[] payload = store.exportJson(); try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) { if (out == null) throw new IOException(); out.write(payload); } handler.post(() -> toast("草稿备份已导出")); } catch (Exception e) { handler.post(() -> toast("导出未完成，请重新选择位置")); } });
        else if (request == IMPORT) io.execute(() -> { try { byte[] payload; try (InputStream in = getContentResolver().openInputStream(uri)) { payload = readBounded(in); } int count = DraftBackup.parse(payload).size(); handler.post(() -> { if (isDestroyed()) return; pendingImport = payload; new AlertDialog.Builder(this).setTitle("恢复 " + count + " 条草稿？").setMessage("合并到本机；冲突内容另存为新文稿，不覆盖现有内容。").setNegativeButton("取消", (dialog, which) -> pendingImport = null).setOnCancelListener(dialog -> pendingImport = null).setPositiveButton("合并恢复", (dialog, which) -> { byte[] confirmed = pendingImport; pendingImport = null; run(() -> store.importJson(confirmed), "草稿已合并恢复"); }).show(); }); }
                catch (Exception e) { handler.post(() -> toast("备份无效、过大或不兼容，原草稿未改变")); } });
    }
    // Reads the whole stream, refusing backups larger than 32 MiB
    static byte[] readBounded(InputStream in) throws IOException {
        // A null stream is reported as an IOException, so the caller's catch shows the
        // invalid-backup toast.
        if (in == null) throw new IOException(); java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int length;
        // The size is checked before each write: with 33554000 bytes buffered, a further 8192-byte
        // read exceeds 33554432 and throws. A stream of exactly 32 MiB is accepted.
        while ((length = in.read(buffer)) != -1) { if (out.size() + length > 33554432) throw new IOException("backup too large"); out.write(buffer, 0, length); }
        return out.toByteArray();
    }
    /**
     * Tab 3 is this screen and does nothing. Tab 4 opens NewsActivity. Other tabs return to
     * MainActivity with the tab extra, and this activity finishes.
     */
    private View navigation() { return Ui.navigation(this, 3, tab -> { Intent next = tab == 4 ? new Intent(this, NewsActivity.class) : tab == 3 ? null : new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("tab", tab); if (next != null) { startActivity(next); finish(); } }); }

    static String displayTitle(Draft draft) {
        // A non-blank title is returned trimmed. Otherwise the first line of the trimmed body is
        // used: "  \nHello\nworld" gives "Hello". \R matches any line break, and a blank result
        // gives "未命名".
        if (!draft.title.trim().isEmpty()) return draft.title.trim(); String first = draft.body.trim().split("\\R", 2)[0]; return first.trim().isEmpty() ? "未命名" : first;
    }
    private String date(long time) {
        // Formats in the device time zone as month, day and 24-hour time.
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA));
    }
    /**
     * Back from the bin returns to the full list instead of closing the screen.
     */
    @Override public void onBackPressed() { if (filter.equals("trash")) { filter = "all"; refreshFilters(); refresh(); } else super.onBackPressed(); }
    /**
     * onCreate reads both values back.
     */
    @Override public void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("filter", filter); state.putString("query", search.getText().toString()); }

    private LinearLayout column() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.VERTICAL); return value; }
    private int d(int value) { return Ui.dp(this, value); }
    private LinearLayout row() { LinearLayout value = new LinearLayout(this); value.setGravity(Gravity.CENTER_VERTICAL); return value; }
    private TextView text(String content, int size, int color) { return Ui.text(this, content, size, color); }
    private TextView button(String label, Runnable action) { TextView value = text(label, 14, Ui.INK); value.setGravity(Gravity.CENTER); value.setMinHeight(d(48)); value.setPadding(d(12), d(8), d(12), d(8)); Ui.feedback(value, Ui.BG, 6); value.setOnClickListener(view -> action.run()); return value; }
    /**
     * Pads the root by the system window insets and consumes them so children are not padded
     * again.
     */
    private void insets(View view) { view.setOnApplyWindowInsetsListener((value, insets) -> { value.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets.consumeSystemWindowInsets(); }); }
    private void toast(String message) { if (!isDestroyed()) Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    /**
     * Incrementing generation voids in-flight loads, and removing callbacks drops queued UI posts.
     * close is queued behind any pending store jobs; shutdown lets them finish but refuses new
     * ones.
     */
    @Override protected void onDestroy() { generation++; handler.removeCallbacksAndMessages(null); pendingImport = null; io.execute(store::close); io.shutdown(); super.onDestroy(); }

    /**
     * No-op TextWatcher, so the search listener overrides only afterTextChanged.
     */
    static class SimpleWatcher implements TextWatcher { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override public void onTextChanged(CharSequence s, int start, int before, int count) {} @Override public void afterTextChanged(Editable s) {} }
}
