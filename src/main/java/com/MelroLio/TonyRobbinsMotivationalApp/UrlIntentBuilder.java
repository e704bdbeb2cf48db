package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds the data Uri of the intent that opens a link in another app. The code numbers that the
 * callers pass are taken as they stand.
 */
public final class UrlIntentBuilder {

    private UrlIntentBuilder() {
    }

    // A phone number becomes a tel: Uri.
    public static Uri build(String number, int code) {
        return Uri.fromParts("tel", number, null);
    }

    // The link already is the Uri the intent needs.
    public static Uri build(Uri uri, int code) {
        return uri;
    }

    // An intent: link is parsed into its intent and that intent's data is returned; other links
    // stand for themselves.
    public static Uri buildUri(Uri uri) throws URISyntaxException {
        Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        return data != null ? data : uri;
    }
}
