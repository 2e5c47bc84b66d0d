/*
 * Shows the url_site page in a full-screen WebView with JavaScript, DOM storage and the
 * application cache enabled, then starts the ad service. Links load inside the same WebView and a
 * progress dialog covers page loads. The back key walks the WebView history before sending the
 * task to the background.
 */
package com.leo.widget.einsteinwidget;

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
		// Window features must be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// setup the WebView 
        webview = new WebView(this);
        webview.setWebViewClient(new ForumWebViewClient());
        configureAppCache();
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(getString(R.string.url_site));
        setContentView(webview);
        
        // Init the ad service
        ad = new AdService(this, getString(R.string.adid)).load();
	}
	
	private void configureAppCache() {
		webview.getSettings().setDomStorageEnabled(true);
        // LOAD_DEFAULT uses cached resources while they are still valid.
        webview.getSettings().setAppCachePath("/data/data/" + getPackageName() +"/cache");
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	}
	
	 @Override
	 public void onBackPressed() {
	        if (webview.canGoBack()) {
	            webview.goBack();
	        } else {
	            // With no history left, the task moves back and the activity stays alive instead
	            // of finishing.
	            moveTaskToBack(true);
	        }
	 }
	 
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	        if (webview.canGoBack())
	            webview.goBack();
	        else
	            moveTaskToBack(true);
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	    // Returning true consumes the back key, so the default handling does not finish the
	    // activity.
	    return true;
	 }
	 
	/**
	 * Remembers whether the last event was a page start or a redirect. The dialog is dismissed
	 * only when a page finishes right after starting, not at an intermediate redirect.
	 */
	class ForumWebViewClient extends WebViewClient {

		// The different states for the WebView
		private final int PAGE_STARTED = 1;
		private final int PAGE_REDIRECTED = 2;

		// The current state of the WebView
		private int webViewPreviousState;

		// The progress-dialog
		ProgressDialog dialog;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			webViewPreviousState = PAGE_REDIRECTED;
			webview.loadUrl(url);
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			webViewPreviousState = PAGE_STARTED;

			// Only one dialog is shown at a time, so a chain of page starts does not stack
			// dialogs.
			if (dialog == null || !dialog.isShowing()) {
				// The dialog is cancelable, and the empty listener means cancelling only closes it
				// while loading goes on.
				dialog = ProgressDialog.show(MainActivity.this, "",
						getString(R.string.loading), true, true,
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

							}
						});
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (dialog != null && webViewPreviousState == PAGE_STARTED) {
				dialog.dismiss();
				dialog = null;
			}
		}
	}

}
