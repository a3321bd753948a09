/*
 * Shows a list of news items from a LINUX DO RSS feed, first from a local cache and then from the
 * network. onCreate builds the views and reads the cached items and their save time on the single
 * io thread. Back on the main thread it fills rows, and it calls reload when the cache is empty or
 * at least five minutes old. reload fetches through NewsClient on io, writes the result to
 * NewsFeed while holding a lock on NewsFeed.class, and posts the new rows, status text and button
 * state back to the main thread, where rows, loading and the views are changed.
 */
package cn.welronia.app;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewsActivity extends ThemedActivity {
    /**
     * A single thread, so the cache read and each network fetch run one after another, never in
     * parallel.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<NewsItem> rows = new ArrayList<>();
    private final NewsClient client = new NewsClient();
    /**
     * Set in onDestroy and read on the io thread inside the NewsFeed lock, so a fetch that
     * finishes after destruction does not write the cache.
     */
    private volatile boolean closed;
    private ListView list;
    private TextView status;
    private TextView empty;
    private TextView refresh;
    /**
     * True from the start of reload until finishLoading runs, which stops a second fetch from
     * being queued while one is running.
     */
    private boolean loading;
    private float downY;
    /**
     * Epoch milliseconds of the rows currently shown; 0 means unknown, and showStatus then leaves
     * out the time.
     */
    private long fetchedAt;

    private final BaseAdapter adapter = new BaseAdapter() {
        public int getCount() { return rows.size(); }
        public NewsItem getItem(int position) { return rows.get(position); }
        public long getItemId(int position) { return position; }
        // Builds a fresh row on every call and ignores the recycled view, so nothing from an
        // earlier item can carry over into this one.
        public View getView(int position, View view, ViewGroup parent) {
            NewsItem item = getItem(position);
            LinearLayout row = column();
            row.setPadding(0, d(20), 0, d(20));
            TextView title = text(item.title, 19, Ui.INK);
            Ui.editorial(title);
            title.setMaxLines(3);
            row.addView(title);
            // The author, then the date when the feed gave one; the separator only stands
            // between the two.
            String byline = item.author;
            if (item.publishedAt != 0) byline += (byline.isEmpty() ? "" : " · ") + date(item.publishedAt);
            TextView meta = text(byline, 12, Ui.MUTED);
            meta.setPadding(0, d(12), 0, 0);
            row.addView(meta);
            return row;
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        build();
        io.execute(() -> {
            try {
                List<NewsItem> cached = NewsFeed.load(this);
                long cachedAt = NewsFeed.fetchedAt(this);
                main.post(() -> {
                    // The activity may have been destroyed while the cache was being read.
                    if (isDestroyed()) return;
                    rows.addAll(cached);
                    fetchedAt = cachedAt;
                    adapter.notifyDataSetChanged();
                    showStatus("已缓存");
                    // 5 * 60_000L is 300,000 ms: a cache saved 4 minutes ago is shown without
                    // fetching, while one saved 6 minutes ago also triggers reload.
                    if (cached.isEmpty() || System.currentTimeMillis() - cachedAt >= 5 * 60_000L) reload();
                });
            } catch (Exception ignored) {
                // A failed cache read falls through to a network load, as if the cache were empty.
                main.post(() -> {
                    if (!isDestroyed()) reload();
                });
            }
        });
    }

    /**
     * Rebuilds the whole view tree and reassigns list, status, empty and refresh;
     * onAppearanceChanged relies on this to redraw, so it has to restore any text it wants to
     * keep.
     */
    private void build() {
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        LinearLayout root = column();
        root.setBackgroundColor(Ui.BG);
        // Pads the root by the system bar insets so content sits clear of the status and
        // navigation bars, then consumes them so children do not apply them again.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        setContentView(root);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(d(28), d(12), d(20), d(8));
        TextView brand = text("拾日", 24, Ui.INK);
        Ui.editorial(brand);
        header.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        refresh = text("刷新", 14, Ui.INK);
        refresh.setGravity(Gravity.CENTER);
        refresh.setMinHeight(d(48));
        refresh.setPadding(d(16), 0, d(16), 0);
        Ui.feedback(refresh, Ui.BG, 6);
        refresh.setOnClickListener(view -> reload());
        header.addView(refresh);
        root.addView(header);

        TextView title = text("资讯", 32, Ui.INK);
        Ui.editorial(title);
        title.setPadding(d(28), d(12), d(28), d(8));
        root.addView(title);

        status = text("正在连接来源…", 12, Ui.MUTED);
        status.setPadding(d(28), d(8), d(28), d(12));
        status.setContentDescription("资讯状态");
        root.addView(status);

        FrameLayout content = new FrameLayout(this);
        // Height 0 with weight 1 gives the list area all the space left between the header and the
        // navigation bar.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        list = new ListView(this);
        list.setAdapter(adapter);
        list.setPadding(d(28), 0, d(28), d(16));
        list.setClipToPadding(false);
        list.setDivider(new ColorDrawable(Ui.LINE));
        list.setDividerHeight(d(1));
        content.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        empty = text("", 16, Ui.MUTED);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(d(28), d(20), d(28), d(20));
        content.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The empty view shows whenever rows is empty, which is where the loading and error
        // messages appear.
        list.setEmptyView(empty);
        // Opens the reader with the id of the tapped item; position indexes rows, the same list
        // the adapter reads.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, NewsReaderActivity.class)
                .putExtra("id", rows.get(position).id)));
        // Pulling down at the top of the list triggers a refresh.
        list.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) downY = event.getY();
            // Fires only when the list is already at its top and the finger lifts more than 80 dp
            // below where it went down; returning false leaves scrolling and item clicks to the
            // ListView.
            if (event.getAction() == MotionEvent.ACTION_UP && !list.canScrollVertically(-1)
                    && event.getY() - downY > d(80)) reload();
            return false;
        });

        // Tab 4 marks this screen; navigate ignores taps on it.
        root.addView(Ui.navigation(this, 4, this::navigate));
        root.requestApplyInsets();
    }

    @Override protected void onAppearanceChanged() {
        // The texts and the scroll position are read before build replaces the views, because the
        // new views start with default content.
        String oldStatus = status.getText().toString();
        String oldEmpty = empty.getText().toString();
        int top = list.getFirstVisiblePosition();
        build();
        status.setText(oldStatus);
        empty.setText(oldEmpty);
        // A reload that is still running keeps the new refresh button disabled.
        refresh.setEnabled(!loading);
        adapter.notifyDataSetChanged();
        list.setSelection(top);
    }

    private void reload() {
        // Returns early when a fetch is already in flight or the screen is gone, so repeated taps
        // and pulls start only one request.
        if (loading || isDestroyed()) return;
        loading = true;
        refresh.setEnabled(false);
        status.setText("正在更新…");
        if (rows.isEmpty()) empty.setText("正在加载资讯…");
        io.execute(() -> {
            try {
                NewsClient.Result result = client.fetch();
                List<NewsItem> items = result.items;
                long savedAt = result.fetchedAt;
                // Holding the NewsFeed.class lock orders this cache check and write against other
                // code that takes the same lock; closed is checked inside it so nothing is saved
                // after onDestroy.
                synchronized (NewsFeed.class) {
                    if (closed) return;
                    // A stale response older than the rows already shown is replaced by a cache
                    // reload: with fetchedAt 1,000 and savedAt 900, the cache is read and its time
                    // of 1,000 is kept. Otherwise the response is saved.
                    if (result.stale && fetchedAt > savedAt) {
                        items = NewsFeed.load(this);
                        savedAt = fetchedAt;
                    } else {
                        NewsFeed.save(this, items, savedAt);
                    }
                }
                // Effectively final copies for the lambda, since items and savedAt may be
                // reassigned above.
                List<NewsItem> visible = items;
                long visibleAt = savedAt;
                main.post(() -> {
                    if (isDestroyed()) return;
                    // Replaces rather than appends, so the list always matches the one feed just
                    // saved or loaded.
                    rows.clear();
                    rows.addAll(visible);
                    if (rows.isEmpty()) empty.setText("暂无资讯");
                    fetchedAt = visibleAt;
                    adapter.notifyDataSetChanged();
                    showStatus(result.stale ? "来源暂不可用，显示缓存" : "更新于");
                    finishLoading();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (isDestroyed()) return;
                    // With nothing to show, the error goes to the empty view; with cached rows the
                    // list stays and only the status line reports the failure.
                    if (rows.isEmpty()) {
                        status.setText("暂时无法连接来源");
                        empty.setText("来源网络暂不可用\n下拉或点击刷新重试");
                    } else {
                        showStatus("更新失败，显示缓存");
                    }
                    finishLoading();
                });
            }
        });
    }

    private void finishLoading() {
        loading = false;
        refresh.setEnabled(true);
    }

    /**
     * With 30 rows and fetchedAt set, the text reads "LINUX DO · 30 条 · " followed by the prefix
     * and the formatted time.
     */
    private void showStatus(String prefix) {
        status.setText("LINUX DO · " + rows.size() + " 条"
                + (fetchedAt > 0 ? " · " + prefix + " " + date(fetchedAt) : ""));
    }

    private void navigate(int tab) {
        if (tab == 4) return;
        // Tab 3 opens the draft screen; any other tab returns to MainActivity, reusing it through
        // CLEAR_TOP and SINGLE_TOP with the tab passed as an extra, and this activity then
        // finishes.
        Intent intent = tab == 3 ? new Intent(this, DraftActivity.class)
                : new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("tab", tab);
        startActivity(intent);
        finish();
    }

    private String date(long time) {
        // Formats in the device time zone as month, day and 24-hour time, such as 3月7日 09:05.
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA));
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private int d(int value) { return Ui.dp(this, value); }
    private TextView text(String value, int size, int color) { return Ui.text(this, value, size, color); }

    @Override protected void onStop() {
        // Disconnecting ends a fetch that is still running; the next reload opens a new request.
        client.cancel();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // The order matters: closed blocks cache writes, cancel aborts the request, pending
        // main-thread posts are removed, and shutdownNow drops queued io tasks.
        closed = true;
        client.cancel();
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }
}
