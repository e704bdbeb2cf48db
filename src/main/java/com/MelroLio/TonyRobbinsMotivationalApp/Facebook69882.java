package com.MelroLio.TonyRobbinsMotivationalApp;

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
import android.support.v7.app.AlertDialog;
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

/**
 * Website screen that shows web content in a WebView, with a refresh item, location permission
 * prompts, handling of special URL schemes and a retry dialog on load errors.
 */
public class Facebook69882 extends AndromoActivity {

    // Helper used to check whether the parent activity is reachable
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // Webkit WebView
    WebView webView;

    // Theme color
    int colorTheme = -1;

    // Refresh menu item
    MenuItem refreshItem;

    // Saved request code
    private int savedRequestCode = -1;

    // Whether unrecognized url schemes are opened as intents
    private boolean handleUnknownSchemes = false;

    // Last navigated url and whether the page is loading
    // Used to indicate whether retry is necessary on connection failure
    private String lastUrl;
    private boolean pageLoading = false;

    // Location permission for HTML access to geolocation requests
    private boolean geolocationEnabled = false;

    // Zoom support
    private boolean zoomEnabled = true;

    // Geolocation vars to handle location permission prompt
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private boolean isResumed;
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is passed unchanged to the navigation helper.
        return navigationHelper.isParentReachable(this, "material");
    }

    // Called when the activity is first created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set color theme and title when ready
        if (colorTheme == -1) {
            colorTheme = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Facebook69882_activity_title);

        // Manage the manual cookie sync
        CookieSyncManager.createInstance(this);

        // Set up Webkit WebView
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so each app gets its own directory.
        webView.getSettings().setDatabasePath("/data/data/"+getPackageName()+"/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is only set above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled controls pinch zoom, overview mode and the wide viewport together. The
        // on-screen zoom buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Handle downloads
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The MIME type is set together with the URL so apps can match the download by
                // type. If no app matches, the URL is opened as a link instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Note: MIME type should be included or else null will be used
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Cannot find a suitable app to handle this download
                    // Open it as a link instead
                    IntentFactory.openUrl(webView.getContext(), url);
                }
            }
        });

        // Get any parameters passed to this activity
        String navPage = "";
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            navPage = launchIntent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.NAVIGATION_PAGE");
        }
        if (navPage != null && !navPage.equals("")) {
            // Served from Asset folder
            String loadUrl = "file:///android_asset/Facebook69882" + navPage;
            webView.loadUrl(loadUrl);
        } else if (savedInstanceState != null) {
            // Saved state (e.g. previous request)
            webView.restoreState(savedInstanceState);
        } else {
            // Load default content
            webView.loadUrl(getString(R.string.Facebook69882_webview_content));
        }

        // Initialize ads
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdOptions.AdPosition.DEFAULT);        
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // The WebView history saved here is what onCreate restores when no navigation extra is
            // given.
            webView.saveState(outState);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook69882_activity_title);
    }
    
    @Override
    public void onBackPressed() {
                
        // Go to parent activity
        super.onBackPressed();
    }
    
    // Create other options menu (refresh)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // Instantiate the menu XML files into Menu objects
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        // Show refresh indicator if the page is loading
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after loading has started. refreshItem is null until this point,
        // so an earlier startRefreshing() call did nothing.
        if (pageLoading) {
            startRefreshing();
        }
        
        // Return parent result
        return super.onCreateOptionsMenu(menu);
    }
    
    // Starts refreshing of title bar
    protected final void startRefreshing() {
        // refreshItem stays null until the options menu exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load ad
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdOptions.AdPosition.DEFAULT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Handle the location permission prompt
        if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Did we get permission?
        boolean allow = false;
        // An empty result array, as given when the request is interrupted, counts as a denial.
        // Otherwise every permission in the request must be granted.
        if (grantResults.length > 0) {
            allow = true;
            for(int i: grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
            }
        }

        // Report result
        pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
        // Clearing these fields ensures the callback is answered once, and later results for code
        // 1 fall through to the superclass.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Go back if webview can do so
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Reload current URL
            if (webView != null) {
                // lastUrl is preferred over reload() because after an error the current page is
                // about:blank, and reload() would only reload that blank page.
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

    // Called when the activity is paused by the system
    @Override
    public void onPause() {
        super.onPause();

        // Call web view paused method
        callWebViewMethod("onPause");
        
        // Stop cookie sync
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }
    
    // Called when activity is destroyed
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Called when the activity is resumed by the system
    @Override
    public void onResume() {
        super.onResume();
        
        // Call web view resumed method
        callWebViewMethod("onResume");
        
        // Start cookie sync
        CookieSyncManager.getInstance().startSync();
        // isResumed stops the no-connection dialog from being shown while the activity is in the
        // background.
        isResumed = true;
    }

    // Called when the activity starts
    @Override
    public void onStart() {
        super.onStart();
    }
    
    // Called when the activity stops
    @Override
    public void onStop() {
        super.onStop();
    }    
    
    // Used to call native webview pause/resume methods by reflection
    private void callWebViewMethod(String methodName) {        
        if (webView != null) {
            try {
                // onPause and onResume are looked up by name at run time. A missing method or a
                // failing call is ignored, so pause and resume never throw from here.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException unused) {
                // No such method so ignore
            } catch (IllegalAccessException e) {
                // Illegal access so ignore exception
            } catch (InvocationTargetException e) {
                // Method failed so ignore exception
            } 
        }
    } 
    
    // Subclass of WebChromeClient. 
    final class ChromeWebClient extends WebChromeClient {

        // Double the quota when the database quota is exceeded
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated size. For example, an estimate of 5 MB grants
            // 10 MB.
            quotaUpdater.updateQuota(estimatedSize*2);
        }

        // Handle HTML geolocation requests
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // Deny the request if geolocation is disabled
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Check the permission
            if (ContextCompat.checkSelfPermission(Facebook69882.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Facebook69882.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Grant permission
                callback.invoke(origin, true, false);
                return;
            }

            // Request permission
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // Show pre-permission alert if necessary
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook69882.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook69882.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Ask for the location permission
                ActivityCompat.requestPermissions(Facebook69882.this, locationPermissions, 1);
            } else {
                // Show dialog and ask for permission
                final String msg = getString(R.string.location_permission_request);
                final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // Only the positive button leads to the system prompt. The answer then
                            // arrives in onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission
                                ActivityCompat.requestPermissions(Facebook69882.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel button pressed
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                // Treat cancelling the dialog as a denial
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back button pressed
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };

                // Build the dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(Facebook69882.this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, dialogListener)
                        .setNegativeButton(android.R.string.cancel, dialogListener)
                        .setOnCancelListener(cancelListener);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }
    
    
    // Subclass of WebViewClient
    final class PageWebViewClient extends WebViewClient {   

        String currentUrl = "";
        
        // Launch external intent to handle url
        private boolean launchExternalIntent(Uri url, String appName) {
            
            // The target URL is recorded so an about:blank redirect that follows can re-handle
            // this link.
            currentUrl = url.toString();            
            try {
                Intent intent = IntentFactory.createIntent(url, appName);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                // Error handling intent time so show toast
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        // Helper to launch intent with change in current url and display simple toast on fail
        private boolean launchIntentWithToast(String action, Uri data, int failToastResId) {
            
            // Prevent the current page from navigating
            currentUrl = data.toString();
          
            // Try to launch the new action
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                // Error handling intent time so show toast
                if (failToastResId != 0) {
                    Toast.makeText(getApplicationContext(), failToastResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            
            // Flag that page is no longer loading then stop spinner
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            
            // Sync cookie manager
            CookieSyncManager.getInstance().sync();
           
            // Clear history on blank pages
            if (url.equals("about:blank")) {                
                // Clearing history here means canGoBack() is false after an error page, so the
                // back key leaves the activity instead of returning to the blank page.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {            
            
            // Remember the last non-blank url (used to retry on connection failure)
            if (!url.equals("about:blank")) {
                // about:blank is skipped so lastUrl keeps the page that failed after the error
                // handler blanks the view. Refresh and Retry then reload that page, not the blank
                // one.
                lastUrl = url;
            }
        
            // Start refreshing menu option
            pageLoading = true;
            startRefreshing();
        }

        // Override callback that processes any error that occurred during a page load
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
        
            // Display an error dialog cautioning the user about network connectivity
            showNoConnectionDialog(view, url);
        }
        
        // Overrides callbacks that process any error that occurred during a page load
        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Provide backwards compatibility for old callback
            int errorCode = error.getErrorCode();
            // Both error callbacks end up here. The description is passed as null because the
            // dialog never uses it. Errors for any URL other than lastUrl, such as failed
            // subresources, are ignored.
            onReceivedError(view, errorCode, null, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Return parent result
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(26)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Release the WebView when its renderer has terminated
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private boolean handleUrl(WebView view, Uri uri) {
            // Get scheme and check if it's a special Andromo scheme
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App URLs are checked before any scheme test, so they take priority even over tel,
            // mailto and the others.
            if (UrlChecker.isAppUrl(uri)) {
                // Handle intent URL scheme by trying to launch the activity
                if (!IntentFactory.openUri(Facebook69882.this, uri)) {
                    // Something went wrong so show toast
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Dial phone number
                Uri data = UrlIntentBuilder.build(UrlChecker.getSchemeSpecificPart(uri), 5432);
                launchIntentWithToast(Intent.ACTION_DIAL, data, R.string.dialer_not_available);
                return true;
            } else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Send text to phone number
                Uri data = UrlIntentBuilder.build(uri, 5432);
                launchExternalIntent(data, scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                // Send mail
                Uri data = UrlIntentBuilder.build(uri, 5418);
                launchIntentWithToast(Intent.ACTION_VIEW, data, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Show location on map app (e.g. Maps)
                Uri data = UrlIntentBuilder.build(uri, 5418);
                launchIntentWithToast(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Show link in Google Play Store app
                Uri data = UrlIntentBuilder.build(uri, 5432);
                launchIntentWithToast(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Show YouTube video in YouTube app
                Uri data = UrlIntentBuilder.build(uri, 5383);
                launchIntentWithToast(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_url);
                return true;
            } else if (handleUnknownSchemes) {
                // Handle unknown schemes by trying to open them as intents then (if failed) warn the user the app isn't installed
                Uri intentUri = null;
                String intentUrl = null;
                // Blocked URLs return false, which leaves them to the WebView. currentUrl is still
                // updated so an about:blank redirect reloads them.
                try {
                    // Don't handle any blocked URLs
                    if (UrlChecker.isBlocked(uri)) {
                        currentUrl = url;
                        return false;
                    }
                    // Try to get the intent URI from the URL
                    intentUri = UrlIntentBuilder.buildUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        // Load the intent URL
                        IntentFactory.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e2) {
                        // Cannot find suitable app to handle the intent (failed to open URL)
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    // Even when no app is found, the link counts as handled, so the WebView does
                    // not try to load the intent URL.
                    currentUrl = intentUrl;
                    return true;
                } catch (Exception ex) {
                    // Failed to parse or open the URL so show a failure message below
                }
                // This is reached only when the try block threw. A non-null intentUri means the
                // URL was parsed and the failure came later, while opening it.
                if (UrlChecker.isBlocked(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatName(UrlChecker.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                } else if (intentUri != null) {
                    // The intent URL was parsed but could not be opened
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayName(intentUri)), Toast.LENGTH_SHORT).show();
                    currentUrl = intentUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = url;
                return true;
            } else {
                // Don't handle unknown schemes (leave it up to the webview)
                if ("file:///android_asset/webkit/".equals(url)) {
                    // Allow this redirect but don't change current URL
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // Handle about:blank redirect based on the previous URL
                    Uri previousUri = Uri.parse(currentUrl);
                    // The previous URL is what the last handled link stored in currentUrl. It
                    // starts as "", which has no scheme and takes the reload branch.
                    boolean shouldOpenPreviousUri = false;
                    if (previousUri != null) {
                        String previousScheme = previousUri.getScheme();
                        // This list must match the schemes handled by the branches above. It also
                        // includes "andromo", so a redirect to about:blank that follows one of
                        // those links re-runs the same handler.
                        if ("andromo".equals(previousScheme)
                                || "tel".equals(previousScheme)
                                || "mailto".equals(previousScheme)
                                || "geo".equals(previousScheme)
                                || "market".equals(previousScheme)
                                || "vnd.youtube".equals(previousScheme)
                                || "sms".equals(previousScheme)
                                || "smsto".equals(previousScheme)) {
                            shouldOpenPreviousUri = true;
                        }
                    }
                    // previousUri has one of the special schemes listed above, so this recursive
                    // call is handled by an earlier branch and never comes back to the about:blank
                    // branch.
                    if (shouldOpenPreviousUri) {
                        // Handle the previous URL again
                        handleUrl(view, previousUri);
                    } else {
                        // Reload the current URL as a regular page
                        view.loadUrl(currentUrl);
                    }
                    return true;
                }
                // Any URL the WebView loads itself becomes currentUrl, the page the about:blank
                // branch reloads.
                currentUrl = url;
                return false;
            }
        }

        // Loading a new URL
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Check if valid URL
            if (url == null || url.equals("")) {
                // Do nothing when a null or empty URL is passed into the webview
                currentUrl = url;
                return true;
            }

            // Call handler
            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Provide backwards compatibility for old callback
            return handleUrl(view, request.getUrl());
        }

        // Show dialog warning the user about no connection
        private void showNoConnectionDialog(final WebView view, String url) {
            
            // Only handle errors for the last URL loaded
            if (lastUrl != null && lastUrl.equals(url)) {

                // Display the blank page before showing the error
                view.loadUrl("about:blank");

                // Display an error dialog cautioning the user about network connectivity
                // Don't show if the activity isn't resumed
                if (!isResumed || Facebook69882.this.isFinishing()) {
                    // The blank page has already been loaded at this point, so a paused or
                    // finishing activity shows a blank view with no dialog. lastUrl is kept, so
                    // the refresh item can still retry.
                    return;
                }

                // Build the alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(Facebook69882.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // lastUrl is checked again because the dialog can outlive the page it was
                        // shown for.
                        if (lastUrl != null) {
                            view.loadUrl(lastUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismiss the dialog
                        dialog.dismiss();
                    }
                });

                // Display the AlertDialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };
    
}
