/*
 * Reads three on/off cache settings from the default shared preferences; each getter names its key
 * and default and passes them to getBoolean.
 */
package com.valtavel.ssalmy;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The download cache settings, read from the app's default shared preferences. Without an
 * application context each setting has its default.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    /** @return whether files are downloaded into the cache; on unless turned off. */
    public static boolean isEnabled() {
        return getBoolean("audio_cache_enabled", true);
    }

    /** @return whether cached files are deleted automatically; off by default. */
    public static boolean isAutoDeleteEnabled() {
        return getBoolean("audio_cache_auto_delete", false);
    }

    /** @return whether queued files start downloading automatically; off by default. */
    public static boolean isAutoDownloadEnabled() {
        return getBoolean("audio_cache_auto_download", false);
    }

    private static boolean getBoolean(final String key, final boolean defaultValue) {
        // The app context is fetched on every call, so before it is set the defaults apply; for
        // example, isEnabled then reports true.
        final Context context = AndromoApplication.getAppContext();
        if(context == null)
            return defaultValue;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
