/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
