package com.SoldeDex.andapps14;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme look-ups for tinting views to match the toolbar.
 */
public class ThemeUtils {

    /** The resource id a theme attribute points to, e.g. the toolbar theme's style; 0 if unset. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so an attribute that points at another attribute still yields
        // the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The primary text colour of a theme style (0xDFFFFFFF if it sets none). */
    public static int getThemeTextColor(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0xDFFFFFFF);
        // The colour is read out before the array is recycled.
        a.recycle();
        return color;
    }
}
