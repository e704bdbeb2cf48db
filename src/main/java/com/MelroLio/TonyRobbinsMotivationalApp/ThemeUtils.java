package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme look-ups.
 */
public class ThemeUtils {

    /**
     * The resource id that the attribute holds in the context's theme, or 0 when it holds none.
     */
    public static int resolveAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary text colour of the theme with the given id (a toolbar theme, for example), as a
     * colour value. A colour state list gives its default colour.
     */
    public static TypedValue resolveTypedValue(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.textColorPrimary});
        TypedValue value = new TypedValue();
        value.type = TypedValue.TYPE_INT_COLOR_ARGB8;
        value.data = array.getColor(0, 0);
        array.recycle();
        return value;
    }

    /**
     * The colour of a colour value; 0 for any other value.
     */
    public static int toColor(TypedValue value) {
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0;
    }
}
