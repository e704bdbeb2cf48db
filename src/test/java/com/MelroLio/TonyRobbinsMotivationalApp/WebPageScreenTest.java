/*
 * Drives Facebook69882's WebView under Robolectric by calling its WebViewClient directly instead
 * of loading real pages. The tests check the URL loaded at start, that tel: links start a dial
 * screen while web links stay in the view, that a failed load shows a blank page and a retry
 * dialog that reloads the address, and that the back key still works after the renderer is gone.
 * openScreen builds a fresh activity for each test and keeps the WebView and the client the screen
 * installed on it.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebPageScreenTest {

    private Facebook69882 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(Facebook69882.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        // This is the client the activity set on the view. If none were set, every test would fail
        // on a null client.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void loadsItsPageAndDialsTelLinks() {
        // The first page comes from a string resource, not from a fixed URL.
        assertEquals(activity.getString(R.string.Facebook69882_webview_content), shadowOf(webView).getLastLoadedUrl());

        // true means the screen handles the link itself, here by starting a dial screen instead of
        // loading it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550123"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5550123"), dial.getData());
    }

    @Test
    public void webLinksStayInTheWebView() {
        // false leaves the link to the WebView, so no screen is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedLoadOfLastAddressOffersRetry() {
        String url = "http://127.0.0.1:1/missing";
        // The start call comes first because it records the address that the retry later reloads.
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", url);
        ShadowLooper.idleMainLooper();
        // After the error, about:blank replaces the browser's error page.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button is the retry, which must reload the failed address.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backAfterThePageRendererIsGoneGoesToTheScreen() {
        // Returning true tells the WebView the screen dealt with the lost renderer. The test then
        // passes as long as the back key that follows throws nothing.
        assertTrue(client.onRenderProcessGone(webView, null));
        // With no page to go back in, the key is the screen's own.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
