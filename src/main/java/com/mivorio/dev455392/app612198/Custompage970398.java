/*
 * Hosts a WebView-based page inside the app's toolbar activity, loading a bundled asset page named
 * by an intent extra, a saved WebView state, or a start URL from a string resource, and showing a
 * content ad under it. CustomWebViewClient records the last started URL in lastUrl, drives the
 * refresh item's loading indicator through isLoading, sends non-web links to other apps through
 * handleUrlOverride, and on load errors blanks the page and offers a retry dialog.
 * CustomWebChromeClient grows database quotas and answers geolocation prompts. When location
 * permission is missing, it parks the callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it for request code 1. The lifecycle methods pause and resume
 * the WebView by reflection and start or stop cookie syncing.
 */
package com.mivorio.dev455392.app612198;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage970398 extends MivorioActivity {
    WebView webView;
    /**
     * Last URL whose load started, other than about:blank. Refresh reloads it, and
     * showNoConnectionDialog reacts only to errors for this exact URL.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause; while it is false the error dialog is not built, so no
     * dialog is shown over a paused activity.
     */
    private boolean isResumed;
    /**
     * -1 marks the id as not yet fetched; onCreate fills it from AdIdProvider.
     */
    int adId = -1;
    private int lastRequestCode = -1;
    /**
     * When true, sms and smsto links skip openExternalApp, and every URI that reaches the
     * useInternalHandler branch returns there.
     */
    private boolean useInternalHandler = true;
    MenuItem refreshItem;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created after a load began can
     * still show the indicator.
     */
    private boolean isLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false
     * every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for the zoom, overview and wide-viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Requested together, always with request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Hold a geolocation prompt while a permission request or rationale dialog is open;
     * onRequestPermissionsResult answers the callback and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView; a missing
     * method or a failing call is swallowed, and nothing happens once webView is null, as it is
     * after a renderer crash.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage970398_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return reachabilityChecker.isCompatible(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetch the ad id only once per instance, while it still holds the -1 marker.
        if (adId == -1) {
            adId = AdIdProvider.getId(this);
        }
        setToolbarTitle(R.string.Custompage970398_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new CustomWebChromeClient());
        // Geolocation is only switched on in WebSettings when the flag allows it; the chrome
        // client checks the same flag again.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On Lollipop and later, mixed HTTP/HTTPS content is loaded in compatibility mode and
        // third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden
        // either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that views the URL's MIME type; if none exists, the URL
        // goes to ActivityLauncher.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ActivityLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev455392.app612198.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            webView.loadUrl("file:///android_asset/Custompage970398" + navigationPage);
        } else {
            if (savedInstanceState != null) {
                // Restores the back/forward list that onSaveInstanceState stored with saveState.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage970398_webview_content));
            }
        }
        // onDelayedAdLoad makes the same call into the same layout.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the loading indicator can be shown and hidden later; if a page load is already
        // running, it is expanded right away.
        refreshItem = menu.findItem(R.id.refresh);
        if (isLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reloads lastUrl rather than calling reload(). After an error has replaced the page
            // with about:blank, this retries the failed page; reload() is used only if no load has
            // started yet.
            case R.id.refresh:
                if (webView != null) {
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh item's action view as the loading sign; onPageFinished collapses it. It
     * does nothing before the menu exists.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through WebView history while there is any, and only then goes
        // to the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and marks the activity as not resumed, which
        // suppresses the error dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Consumed only for request code 1 while a prompt is pending. The grant is true only if
        // every entry is GRANTED, so [GRANTED, DENIED] gives false, and an empty array, as from a
        // cancelled request, also gives false.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean result = false;
            if (grantResults.length > 0) {
                result = true;
                for (int r: grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        break;
                    }
                }
            }
            // The third argument, false, asks WebView not to remember the decision. Clearing the
            // fields afterwards sends later code-1 results to super.
            pendingGeoCallback.invoke(pendingGeoOrigin, result, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirror of onPause: resumes the WebView, restarts cookie sync and re-enables the error
        // dialog.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView history for restoreState in onCreate; skipped once a renderer
            // crash has nulled webView.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A single static checker shared by every instance of this activity.
     */
    private static MivorioActivity.ThemeCompatChecker reachabilityChecker = new MivorioActivity.ThemeCompatChecker();

    final class CustomWebViewClient extends WebViewClient {
        /**
         * URL most recently routed by handleUrlOverride or its helpers; the about:blank branch
         * re-dispatches it.
         */
        String lastLoadedUrl = "";

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Destroys and drops the crashed WebView; returning true reports the crash as handled, so
         * the app process is not killed. Later code checks webView for null.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are swallowed by returning true, so the WebView does not load
            // them.
            if (url == null || url.equals("")) {
                lastLoadedUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks pass the failing URL on, and the dialog logic filters by
            // lastUrl.
            showNoConnectionDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError error) {
            error.getErrorCode();
            showNoConnectionDialog(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // about:blank is left out because the error path loads it; keeping the failed URL lets
            // Retry and refresh go back to it.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            isLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            isLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // After the error page is blanked, the history is cleared so that back navigation does
            // not return into the blank page.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        /**
         * Returns true when the app has dealt with the URI itself and the WebView must not load
         * it, and false to let the WebView load it. Mivorio URIs and the tel, mailto, geo, market
         * and vnd.youtube schemes are checked before useInternalHandler, so they always go to
         * other apps. The branches after the useInternalHandler branch run only when it is false.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Check for Mivorio specific url's
            if (UrlUtils.isMivorioUri(uri)) {
                if (!ActivityLauncher.openUri(Custompage970398.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI and sent with ACTION_DIAL, which opens the
                // dialer without placing the call.
                Uri dialUri = IntentFactory.prepareUri(UrlUtils.toDialUri(uri), 5432);
                startIntentWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!useInternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                openExternalApp(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri emailUri = IntentFactory.prepareUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri ytUri = IntentFactory.prepareUri(uri, 5383);
                startIntentWithFallback(Intent.ACTION_VIEW, ytUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (useInternalHandler) {
                Uri launchUri = null;
                String finalUrl = null;
                try {
                    if (UrlUtils.isWebUri(uri)) {
                        lastLoadedUrl = url;
                        return false;
                    }
                    launchUri = IntentFactory.resolveUri(uri);
                    finalUrl = launchUri.toString();
                    try {
                        ActivityLauncher.openUrl(view.getContext(), finalUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = finalUrl;
                    return true;
                } catch (Exception e) {
                    // Fall-through
                }
                if (UrlUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.shortenDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else {
                    if (launchUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(launchUri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = finalUrl;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastLoadedUrl);
                boolean handledByMivorio = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        handledByMivorio = true;
                    }
                }
                if (handledByMivorio) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            } else {
                // Any other URI is recorded and loaded by the WebView.
                lastLoadedUrl = url;
                return false;
            }
        }

        /**
         * Records the URI, then builds the launch intent through ActivityLauncher.createIntent.
         * Any exception, not only a missing app, ends in the generic toast and a false result.
         */
        private boolean openExternalApp(Uri uri, String scheme) {
            boolean handled = false;
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = ActivityLauncher.createIntent(uri, scheme);
                startActivity(intent);
                handled = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return handled;
        }

        /**
         * Records the URI and starts a plain intent; on any exception it shows failToastRes, and 0
         * means no toast. It returns whether the start succeeded.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int failToastRes) {
            boolean handled = false;
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                handled = true;
            } catch (Exception ex) {
                if (failToastRes != 0) {
                    Toast.makeText(getApplicationContext(), failToastRes, Toast.LENGTH_SHORT).show();
                }
            }
            return handled;
        }

        private void showNoConnectionDialog(final WebView view, String url) {
            // Only errors for the page whose load started count, which filters out failing
            // sub-resources. The page is blanked even while paused, but the dialog is built only
            // when the activity is resumed and not finishing.
            if (lastUrl != null && lastUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (!isResumed || isFinishing()) {
                    return;
                }

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage970398.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (lastUrl != null) {
                            // Retry reloads lastUrl, which still names the failed page because
                            // onPageStarted does not record about:blank.
                            view.loadUrl(lastUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }

    final class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, java.lang.String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size; an estimate of 5,000,000 bytes gives a quota of
            // 10,000,000.
            long newSize = 2 * estimatedSize;
            quotaUpdater.updateQuota(newSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions must be granted to allow at once. Otherwise the prompt is
                // saved, and permission is requested directly unless a rationale should be shown
                // for either one, in which case a dialog is shown first.
                int fineLocationPermissionState = ContextCompat.checkSelfPermission(Custompage970398.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationPermissionState = ContextCompat.checkSelfPermission(Custompage970398.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (fineLocationPermissionState == PackageManager.PERMISSION_GRANTED && coarseLocationPermissionState == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage970398.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage970398.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Custompage970398.this, LOCATION_PERMISSIONS, 1);
                    } else {
                        String question = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener responseListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int response) {
                                switch (response) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK on the rationale dialog starts the same code-1
                                        // request that onRequestPermissionsResult answers.
                                        ActivityCompat.requestPermissions(Custompage970398.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel on the dialog, or dismissing it, denies location
                                        // for the saved origin without asking the system.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage970398.this)
                                .setMessage(question)
                                .setPositiveButton(android.R.string.ok, responseListener)
                                .setNegativeButton(android.R.string.cancel, responseListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                // With geolocation disabled, every origin is denied and the decision is not
                // retained.
                callback.invoke(origin, false, false);
            }

        }
    }
}
