/*
 * Shows the site from R.string.url_site in a full-screen WebView with JavaScript, DOM storage and
 * the app cache enabled, and loads an ad through AdService. The back key walks back through web
 * history and, when none is left, sends the task to the background. ForumWebViewClient keeps every
 * link inside this WebView. It shows a progress dialog while a page loads and tracks the last page
 * event to decide when to dismiss it.
 */
package com.leo.widget.environment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    private WebView webview;
    private AdService ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webview = new WebView(this);
        webview.setWebViewClient(new ForumWebViewClient());

        // Settings are applied before the first loadUrl so that the first page already uses them.
        configureAppCache();

        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(getString(R.string.url_site));
        setContentView(webview);

        ad = new AdService(this,getString(R.string.adid)).load();
    }

    private void configureAppCache() {
        webview.getSettings().setDomStorageEnabled(true);

        // Set cache directory
        webview.getSettings().setAppCachePath("/data/data/" + getPackageName() + "/cache");

        // Enable Cache
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAppCacheEnabled(true);
        // LOAD_DEFAULT uses cached resources when they are still valid and goes to the network
        // otherwise.
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            // moveTaskToBack keeps the activity and its WebView state instead of finishing it.
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key: go back in the web history, or move the task to the background
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webview.canGoBack()) {
                webview.goBack();
            } else {
                moveTaskToBack(true);
            }

            // Returning true consumes the back key, so this handler decides what back does.
            return true;
        }
        // Any other key goes to the default system behavior
        return super.onKeyDown(keyCode, event);
    }

    class ForumWebViewClient extends WebViewClient {
        private final int PAGE_STARTED = 1;
        private final int PAGE_REDIRECTED = 2;
        /**
         * Holds the most recent page event, either PAGE_STARTED or PAGE_REDIRECTED, and is read by
         * onPageFinished.
         */
        private int webViewPreviousState;

        ProgressDialog dialog;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A finish event that arrives after a redirect, before the new page starts, then
            // leaves the dialog showing.
            webViewPreviousState = PAGE_REDIRECTED;
            webview.loadUrl(url);
            view.loadUrl(url);

            // Returning true tells the WebView the URL was handled here, so links never open in
            // another app.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webViewPreviousState = PAGE_STARTED;
            // Only one dialog is shown at a time. It can be cancelled, and the empty listener
            // means cancelling only hides it while the page keeps loading.
            if (dialog == null || !dialog.isShowing()) {
                dialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.loading), true, true,
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                            }
                        });
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // For example, start then finish dismisses the dialog, while start, redirect, finish
            // keeps it for the next page's start.
            if (dialog != null && webViewPreviousState == PAGE_STARTED) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

}
