package com.MelroLio.TonyRobbinsMotivationalApp;

import android.net.Uri;

/**
 * Tests and names for the links a web page screen is asked to open.
 */
public final class UrlChecker {

    private UrlChecker() {
    }

    // Links of the app's own "andromo" scheme name one of its screens.
    public static boolean isAppUrl(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    // Links the WebView loads itself (web pages, files, about:blank) are never handed to another
    // app.
    public static boolean isBlocked(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme)
                || "file".equals(scheme) || "about".equals(scheme);
    }

    public static String getDisplayName(Uri uri) {
        return uri.toString();
    }

    // Percent-escapes are decoded so the name reads as typed.
    public static String formatName(String name) {
        return Uri.decode(name);
    }

    public static String getSchemeSpecificPart(Uri uri) {
        return uri.getSchemeSpecificPart();
    }
}
