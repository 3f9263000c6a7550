/*
 * Robolectric tests of the Custompage970398 activity, driven through the WebViewClient it attaches
 * to its WebView: the tests call that client's callbacks directly instead of loading real pages.
 * The first test reads the asset page the activity loads and follows every href in it. It checks
 * which links stay in the WebView, which start other apps, which open another page of this app,
 * and where a download goes. The second test covers the refresh indicator, reload, retry after a
 * load error and back navigation through history. openPage runs before each test, so each test
 * starts from a freshly set-up activity.
 */
package com.mivorio.dev455392.app612198;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Custompage970398Test {
    private Custompage970398 page;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openPage() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page = Robolectric.buildActivity(Custompage970398.class).setup().get();
        webView = page.findViewById(R.id.webView1);
        // This is the client the activity itself set on the view, so calling it exercises the
        // page's own link and error handling.
        client = shadowOf(webView).getWebViewClient();
    }

    /** An app of another package that takes the action on links of the scheme (and type). */
    private static void installApp(String name, String action, String scheme, String type) throws Exception {
        // The component is added to the shadow package manager only so that the filter below has
        // an activity to attach to; the class never runs.
        ComponentName app = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity intents carry CATEGORY_DEFAULT, and a filter without it would never
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // Without a type, the filter matches only data that has no MIME type. So the pdf viewer's
        // https filter does not take plain https links, only the typed download intent.
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Returns the activity the link started, or null if none. It also asserts that links beginning
     * with "http" (both http and https) are left to the WebView and every other scheme is taken
     * over by the page; the url serves as the failure message.
     */
    private Intent follow(String url) {
        // true: the page handled the link itself; false: the WebView loads it
        assertEquals(url, !url.startsWith("http"), client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void showsItsPageWhoseLinksOpenInThePageInOtherAppsOrInThisApp() throws Exception {
        String start = page.getString(R.string.Custompage970398_webview_content);
        assertEquals(start, shadowOf(webView).getLastLoadedUrl());
        String html;
        try (InputStream in = page.getAssets().open(start.substring("file:///android_asset/".length()))) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        List<String> links = new ArrayList<>();
        // Only double-quoted href values are collected, in page order. The last one is reused
        // below as the download URL.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (href.find()) {
            links.add(href.group(1));
        }
        installApp("dialer", Intent.ACTION_DIAL, "tel", null);
        installApp("mail", Intent.ACTION_VIEW, "mailto", null);
        installApp("maps", Intent.ACTION_VIEW, "geo", null);
        installApp("store", Intent.ACTION_VIEW, "market", null);
        installApp("pdfviewer", Intent.ACTION_VIEW, "https", "application/pdf");

        List<String> kinds = new ArrayList<>();
        for (String link : links) {
            // The scheme is the text before the first colon, e.g. "tel:123" gives "tel". A link
            // with no colon would make substring throw.
            String scheme = link.substring(0, link.indexOf(':'));
            kinds.add(scheme);
            Intent started = follow(link);
            if (scheme.startsWith("http")) {
                assertNull(link, started);
            } else if (scheme.equals("tel")) {
                assertEquals(Intent.ACTION_DIAL, started.getAction());
                // For "tel:123", substring(4) is "123", which must match the scheme-specific part
                // of the dial intent.
                assertEquals(link.substring(4), started.getData().getSchemeSpecificPart());
            } else if (scheme.equals("mivorio")) {
                assertEquals(page.getPackageName() + "." + link.split("[:/]+")[1],
                        started.getComponent().getClassName());
            } else if (scheme.equals("vnd.youtube")) {
                assertNull(started); // no app plays it here: the page says so
                assertEquals(page.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
                // Once an app takes vnd.youtube, following the same link again must start a view
                // intent carrying that exact URL.
                installApp("videos", Intent.ACTION_VIEW, "vnd.youtube", null);
                assertEquals(link, follow(link).getDataString());
            } else {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals(link, started.getDataString());
            }
        }
        // Requires at least one link of each kind on the page; links with other schemes fall
        // through to the final else branch above.
        assertTrue(kinds.containsAll(List.of("https", "http", "tel", "mailto", "geo", "market", "vnd.youtube", "mivorio")));

        // the page that a mivorio: link names opens with the asset page of its path
        Intent opened = follow("mivorio://Custompage970398/index.html");
        // The intent is replayed into a new instance; its WebView must load the same start URL, so
        // the index.html path maps to the start asset.
        Custompage970398 second = Robolectric.buildActivity(Custompage970398.class, opened).setup().get();
        assertEquals(start, shadowOf((WebView) second.findViewById(R.id.webView1)).getLastLoadedUrl());
        // A page name with no matching activity starts nothing and shows failed_to_open_url
        // formatted with the link.
        assertNull(follow("mivorio://NoSuchPage"));
        assertEquals(page.getString(R.string.failed_to_open_url, "mivorio://NoSuchPage"), ShadowToast.getTextOfLatestToast());

        // a download goes to the viewer of its type
        String download = links.get(links.size() - 1);
        // The arguments are url, user agent, content disposition, MIME type and content length.
        // Only the pdf viewer registered above can take the resulting typed intent.
        shadowOf(webView).getDownloadListener().onDownloadStart(download, "", "attachment", "application/pdf", 1000);
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        assertEquals(download, viewer.getDataString());
    }

    @Test
    public void refreshReloadsTheLastPageBackWalksHistoryAndRetryReloadsAFailedPage() {
        String second = "https://www.example.com/second.html";
        // Returning false means the WebView loads the URL itself, so the test then plays the
        // load's callbacks by hand.
        assertFalse(client.shouldOverrideUrlLoading(webView, second));
        client.onPageStarted(webView, second, null); // as the WebView starts loading it
        MenuItem refresh = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded from onPageStarted until onPageFinished.
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, second);
        assertFalse(refresh.isActionViewExpanded());

        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // Refresh reloads the URL that the last page callbacks reported.
        assertEquals(second, shadowOf(webView).getLastLoadedUrl());


        // A load error replaces the page with about:blank and shows a dialog whose positive button
        // retries the failed URL.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", second);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The retry runs through the main looper, so it has to be idled before the reload is
        // visible.
        ShadowLooper.idleMainLooper();
        assertEquals(second, shadowOf(webView).getLastLoadedUrl());

        ShadowWebView history = shadowOf(webView);
        history.pushEntryToHistory(page.getString(R.string.Custompage970398_webview_content));
        history.pushEntryToHistory(second);
        // With two history entries the first back goes back in the WebView and the activity stays
        // open. Once no earlier entry is left, back finishes the activity.
        pressBack();
        assertEquals(1, history.getGoBackInvocations());
        assertFalse(page.isFinishing());
        pressBack();
        assertTrue(page.isFinishing());
    }

    private void pressBack() {
        // Both the down and up events are sent, as a real key press would deliver them.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
