package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.Context;
import android.util.TypedValue;

/**
 * Looks up the theme colour and the titles of the top-level screens.
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    // The theme's primary colour, the toolbar's colour; -1 when the theme has none.
    public static int resolve(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            return value.data;
        }
        return -1;
    }

    // The title of the top-level screen at this index of activity_000_classes.
    public static String resolve(Context context, int index) {
        String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        return AndromoActivity.getActivityTitle(context, className);
    }
}
