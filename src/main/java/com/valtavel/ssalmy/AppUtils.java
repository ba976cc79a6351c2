/*
 * Static helpers with no state: one resolves the theme's accent colour, the other reads the app
 * label.
 */
package com.valtavel.ssalmy;

import android.content.Context;

/**
 * App-wide values the screens read.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The theme's colorAccent.
     */
    public static int getAccentColor(Context context) {
        // The colour is resolved from the context's current theme, so a screen's theme affects the
        // result.
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label. The accent colour the screens pass along does not change it.
     */
    public static String getAppTitle(Context context, int accentColor) {
        // The label comes from the ApplicationInfo through the PackageManager and is turned into a
        // plain String.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
