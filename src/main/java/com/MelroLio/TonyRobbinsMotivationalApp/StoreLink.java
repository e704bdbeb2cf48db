package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.Context;

/**
 * The address of this app's page in the store it is published in. The store is a setting in
 * resources (R.integer.app_store, an index into R.array.app_store_urls).
 */
public class StoreLink {

    public static int getStore(Context context) {
        return context.getResources().getInteger(R.integer.app_store);
    }

    /**
     * The store's address pattern with the package name filled in.
     */
    public static String getUrl(Context context, int store) {
        String[] urls = context.getResources().getStringArray(R.array.app_store_urls);
        return String.format(urls[store], context.getPackageName());
    }
}
