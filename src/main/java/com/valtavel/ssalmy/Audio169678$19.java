package com.valtavel.ssalmy;

import android.widget.Toast;

final class Audio169678$19 implements Runnable {

    final Audio169678 outer;

    Audio169678$19(Audio169678 audio169678) {

        outer = audio169678;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        // Removes dialog 3, then shows a toast with duration 1, which is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
