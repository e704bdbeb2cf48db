package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that open a link outside the web page screen.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    // Throws ActivityNotFoundException when no app can view the address.
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // An intent that views the link in the app for its scheme, which appName names (e.g. "sms").
    public static Intent createIntent(Uri uri, String appName) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    // An app link names one of the app's screens by its class name in the package, as the
    // activity_000_classes entries do (e.g. andromo://Facebook69882). Returns false when no such
    // screen can be started.
    public static boolean openUri(Context context, Uri uri) {
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + "." + uri.getHost());
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
