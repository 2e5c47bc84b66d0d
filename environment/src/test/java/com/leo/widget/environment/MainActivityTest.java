/*
 * Checks MainActivity under Robolectric. It loads url_site in a full-screen WebView with scripts,
 * DOM storage and app cache enabled. Its WebViewClient shows a loading dialog until the requested
 * page finishes and keeps links inside the WebView. The back key either walks the history or sends
 * the task to the background. setUp builds a fresh activity per test and takes the WebView as the
 * first child of the content frame.
 */
package com.leo.widget.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowDialog;

// The app as the launcher opens it.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webview;
    private String site;

    @Before
    public void setUp() {
        // No intent is given, so the activity runs with a default one; setup carries it to resume,
        // by which time the site has been requested.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        webview = (WebView) content.getChildAt(0);
        site = activity.getString(R.string.url_site);
    }

    @Test
    public void showsTheSiteFullScreenWithScriptsStorageAndCache() {
        // getLastLoadedUrl holds the latest loadUrl call, so this passes only if nothing else was
        // loaded after the site during setup.
        assertEquals(site, shadowOf(webview).getLastLoadedUrl());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        RoboWebSettings settings = (RoboWebSettings) webview.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // These read back only what the activity set on Robolectric's settings object; no real
        // script, storage or cache is exercised.
        assertTrue(settings.getAppCacheEnabled());
    }

    @Test
    public void linksOpenInsideWhileTheLoadingDialogShows() {
        // The shadow WebView loads nothing by itself, so the test calls the client's callbacks
        // directly, in the order a real load would.
        WebViewClient client = shadowOf(webview).getWebViewClient();
        client.onPageStarted(webview, site, null);
        // getLatestDialog returns the most recently shown dialog, here the one onPageStarted
        // opened.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.loading), shadowOf(dialog).getMessage());

        // a link: the page it leaves does not close the dialog, the new one does
        String link = site + "page";
        // true means the client handles the link itself, and the next assertion shows it loads the
        // link in this same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webview, link));
        assertEquals(link, shadowOf(webview).getLastLoadedUrl());
        // The page being left finishes first with a different address; the dialog must stay up
        // until the requested page itself finishes.
        client.onPageFinished(webview, site);
        assertTrue(dialog.isShowing());
        client.onPageStarted(webview, link, null);
        // assertSame shows the second page start opened no further dialog and kept the one already
        // showing.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        client.onPageFinished(webview, link);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backGoesBackInTheHistoryElseToTheBackground() {
        // With no history, back moves the whole task to the background and never calls goBack.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(0, shadowOf(webview).getGoBackInvocations());

        // Two history entries give the WebView a page to return to, so the next back key goes back
        // one page.
        shadowOf(webview).pushEntryToHistory(site);
        shadowOf(webview).pushEntryToHistory(site + "page");
        // onKeyDown returns true when the activity consumed the back key itself.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webview).getGoBackInvocations());

        // A key other than back is not consumed, and onKeyDown returns false for it.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }
}
