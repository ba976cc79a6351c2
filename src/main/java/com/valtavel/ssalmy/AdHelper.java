/*
 * Holds the ad calls the screens make. initialize only sets a flag, setupContentAd empties the
 * container it is given, and refresh does nothing, so the calls can come in any order.
 */
package com.valtavel.ssalmy;

import android.app.Activity;
import android.widget.LinearLayout;

/*
    Stand-in for the ad service, which is not part of this project. It loads no ads and calls no
    server: the content ad container stays empty.
*/
public final class AdHelper {

    /**
     * Set to true by initialize; nothing in this class changes it back.
     */
    private static boolean initialized;

    private AdHelper() {
    }

    public static void initialize() {
        initialized = true;
    }

    /**
     * Sets up the content ad in the given container. No ad is loaded, so the container is left
     * empty.
     */
    public static void setupContentAd(Activity activity, LinearLayout container) {
        // A null container is skipped. Otherwise every child view is removed, so a reused
        // container ends up empty.
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Refreshes the content ads when a screen returns. With no ads loaded there is nothing to
     * refresh.
     */
    public static void refresh() {
    }
}
