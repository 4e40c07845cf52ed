package com.sap.smp.client.httpc.authflows.webstrategies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sap.smp.client.android.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library's login screens: a WebView on a start URL. Each navigation is shown to
 * {@link #onNavigation(String)}, which ends the screen with {@link #complete(Object)}; by default,
 * reaching the done URL is success. Back (or any other way of closing the screen) and load errors
 * end it without a result.
 * <p>
 * The result goes to the callback handed to {@link #open}, exactly once.
 */
public abstract class WebLoginActivity extends Activity {
    private static final String EXTRA_FLOW = "com.sap.smp.client.httpc.authflows.FLOW";
    private static final String EXTRA_START_URL = "com.sap.smp.client.httpc.authflows.START_URL";
    private static final String EXTRA_DONE_URL = "com.sap.smp.client.httpc.authflows.DONE_URL";

    /** The callbacks of the screens opened but not yet ended, by flow number. */
    private static final Map<Integer, Object> CALLBACKS = new ConcurrentHashMap<>();
    private static final AtomicInteger FLOWS = new AtomicInteger();

    private int flow;
    /** Set once the screen has its result (or is getting it), so later navigations are not loaded. */
    protected volatile boolean handled;

    /**
     * Opens the login screen the intent names (with the screen's own extras) on the start URL.
     *
     * @param doneUrl the URL whose navigation is success (<code>null</code>: the screen decides)
     */
    protected static void open(Context context, Intent intent, String startUrl, String doneUrl, Object callback) {
        int flow = FLOWS.incrementAndGet();
        CALLBACKS.put(flow, callback);
        intent.putExtra(EXTRA_FLOW, flow).putExtra(EXTRA_START_URL, startUrl).putExtra(EXTRA_DONE_URL, doneUrl).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flow = getIntent().getIntExtra(EXTRA_FLOW, 0);
        setContentView(R.layout.authflows_login);
        WebView webView = (WebView) findViewById(R.id.authflows_webview);
        // Identity providers post their forms by script.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return navigate(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return navigate(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Form posts reach no shouldOverrideUrlLoading, only this.
                if (navigate(url)) {
                    view.stopLoading();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!handled) {
                    complete(null);
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra(EXTRA_START_URL));
    }

    private boolean navigate(String url) {
        return handled || onNavigation(url);
    }

    /**
     * Looks at a URL the WebView is about to load.
     *
     * @return <code>true</code> if the screen has taken it (it is then not loaded)
     */
    protected boolean onNavigation(String url) {
        if (url.equals(getIntent().getStringExtra(EXTRA_DONE_URL))) {
            complete(Boolean.TRUE);
            return true;
        }
        return false;
    }

    /**
     * Hands the result to the callback.
     *
     * @param result the screen's result; <code>null</code> if it failed or was cancelled
     */
    protected abstract void deliver(Object callback, Object result);

    /**
     * Ends the screen with the result (<code>null</code>: failed); may be called from any thread.
     */
    protected final void complete(Object result) {
        handled = true;
        report(result);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private void report(Object result) {
        Object callback = CALLBACKS.remove(flow);
        if (callback != null) {
            deliver(callback, result);
        }
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            // Closed by the user (back) before a result: the flow failed.
            report(null);
        }
        super.onDestroy();
    }
}
