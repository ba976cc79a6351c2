/*
 * Static helpers that read values from Android themes: resolveResourceId and the colour getters
 * read the context's theme or a given one, and obtainTheme builds a separate theme to pass to
 * them. All colour reads share getColor, which returns the caller's fallback when the attribute is
 * missing.
 */
package com.valtavel.ssalmy;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads resource ids and colours from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the context theme's attribute points at, such as a style, or 0 when the
     * attribute is unset.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the id is that of the final resource rather than of
        // an intermediate attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given theme, such as a theme overlay, applied on top.
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first leaves the context's own theme untouched when the overlay is applied.
        theme.setTo(context.getTheme());
        // Passing true as force lets the overlay's values replace ones already set.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's android:textColorPrimary, black when unset.
     */
    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's android:textColorSecondary, or fallback when unset.
     */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour of the context theme's attribute, 0 when unset.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        // The colour is read before recycle, because the array must not be used after it.
        a.recycle();
        return color;
    }
}
