/*
 * Closes dialog 3 on the Audio169678 screen and reports, in a long toast, that the track info
 * could not be fetched.
 */
package com.valtavel.ssalmy;

import android.widget.Toast;

final class Audio169678ShowInfoError implements Runnable {

    final Audio169678 outer;

    Audio169678ShowInfoError(Audio169678 audio) {

        outer = audio;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
