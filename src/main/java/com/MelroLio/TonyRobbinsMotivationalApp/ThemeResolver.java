package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.Context;
import android.util.TypedValue;

/**
 * Looks up the theme colour.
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
}
