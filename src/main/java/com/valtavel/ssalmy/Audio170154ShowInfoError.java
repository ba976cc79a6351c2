/*
 * Runnable used on the Audio170154 screen when the track info fetch fails. It holds only the
 * screen to act on.
 */
package com.valtavel.ssalmy;

import android.widget.Toast;

final class Audio170154ShowInfoError implements Runnable {
    final Audio170154 outer;

    Audio170154ShowInfoError(Audio170154 audio) {
        outer = audio;
    }

    /**
     * Closes dialog 3 and reports the failure in a toast; no info dialog opens.
     */
    @Override
    public final void run() {
        // Removing dialog 3 first means the toast is the only feedback left.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
