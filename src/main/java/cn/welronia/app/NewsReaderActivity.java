/*
 * Shows one cached news item as native styled text and, on request, opens its page in an embedded
 * WebView. onCreate looks up the item whose id came in the launching Intent via NewsFeed.load on a
 * background thread, then posts the views back to the main thread. The item's url is kept in
 * source, and the original button does nothing until it is set. The first press replaces
 * everything below the top bar with a WebView that only follows https navigations; back steps
 * through that WebView's history first.
 */
package cn.welronia.app;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Inline reading first; an explicit "原文" button loads only a strict
 *  HTTPS URL built by this app, never a URL supplied by RSS. */
public class NewsReaderActivity extends ThemedActivity {

    /**
     * One worker thread for the cache read, kept off the main thread; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout root;
    private TextView location;
    private WebView web;
    /**
     * Stays null until an item is found, which makes original() a no-op before then or when lookup
     * fails.
     */
    private String source;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG);
        // Pads the root by the system bar insets so content is not drawn under the status or
        // navigation bar.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        setContentView(root);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(d(16), d(6), d(16), d(6));
        bar.addView(button("返回", this::onBackPressed));
        location = text("LINUX DO", 12, Ui.MUTED);
        bar.addView(location, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(button("原文", this::original));
        root.addView(bar);
        TextView loading = text("正在读取…", 16, Ui.MUTED);
        root.addView(loading);
        // A missing extra gives null, which matches no candidate and leads to the not-found
        // message.
        String id = getIntent().getStringExtra("id");
        io.execute(() -> {
            NewsItem found = null;
            try {
                for (NewsItem candidate : NewsFeed.load(this)) {
                    if (candidate.id.equals(id)) {
                        found = candidate;
                        break;
                    }
                }
                final NewsItem item = found;
                main.post(() -> {
                    // The activity may have been destroyed while the read ran, so its views must
                    // not be touched then.
                    if (isDestroyed()) {
                        return;
                    }
                    root.removeView(loading);
                    if (item == null) {
                        root.addView(text("本地内容已更新，请返回列表重试", 16, Ui.MUTED));
                        return;
                    }
                    source = item.url;
                    ScrollView scroll = new ScrollView(this);
                    LinearLayout article = new LinearLayout(this);
                    article.setOrientation(LinearLayout.VERTICAL);
                    article.setPadding(d(28), d(20), d(28), d(32));
                    TextView title = text(item.title, 27, Ui.INK);
                    Ui.editorial(title);
                    article.addView(title);
                    TextView body = text("", 17, Ui.INK);
                    body.setPadding(0, d(24), 0, 0);
                    body.setLineSpacing(d(7), 1.10f);
                    // Removes every img tag, in any letter case and even across line breaks,
                    // before Html.fromHtml renders the rest as styled text.
                    String cleaned = item.html.replaceAll("(?is)<img\\b[^>]*>", "");
                    body.setText(Html.fromHtml(cleaned, Html.FROM_HTML_MODE_LEGACY));
                    body.setTextIsSelectable(true);
                    article.addView(body);
                    scroll.addView(article);
                    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                });
            } catch (Exception exception) {
                main.post(() -> {
                    if (!isDestroyed()) {
                        loading.setText("本地内容暂时无法读取，请返回列表重试");
                    }
                });
            }
        });
    }

    /**
     * The first call builds the WebView; later calls only reload source in the existing one.
     */
    private void original() {
        if (source == null) {
            return;
        }
        if (web != null) {
            web.loadUrl(source);
            return;
        }
        // Child 0 is the top bar; the loading text or article below it is removed to make room for
        // the page.
        while (root.getChildCount() > 1) {
            root.removeViewAt(1);
        }
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(Appearance.dark(this));
        }
        // Turns off third-party cookies for this WebView, so only first-party cookies are kept.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String loaded, android.graphics.Bitmap icon) {
                try {
                    // The label follows the host of each page being loaded; a URL that fails to
                    // parse shows the fallback text.
                    location.setText(new URI(loaded).getHost());
                } catch (Exception ignored) {
                    location.setText("原文");
                }
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
                Toast.makeText(NewsReaderActivity.this, "连接证书无效，已停止加载", Toast.LENGTH_LONG).show();
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true blocks a navigation the page starts, so only URLs passing safe
                // load here; others are dropped, not opened elsewhere.
                return !safe(request.getUrl().toString());
            }
        });
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        web.loadUrl(source);
    }

    /**
     * True only for an https URI with a host and no user info; any host and port pass, and syntax
     * errors give false.
     */
    static boolean safe(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    private TextView button(String value, Runnable action) {
        TextView view = text(value, 14, Ui.INK);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(d(48));
        view.setPadding(d(12), d(8), d(12), d(8));
        Ui.feedback(view, Ui.BG, 6);
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    private int d(int value) {
        return Ui.dp(this, value);
    }

    private TextView text(String value, int sp, int color) {
        return Ui.text(this, value, sp, color);
    }

    /**
     * Steps back through WebView history before leaving the activity.
     */
    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Drops pending main-thread posts, interrupts the worker, and frees the WebView before the
     * activity goes away.
     */
    @Override protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        if (web != null) {
            web.stopLoading();
            web.destroy();
        }
        super.onDestroy();
    }
}
