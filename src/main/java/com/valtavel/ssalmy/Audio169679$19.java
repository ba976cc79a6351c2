package com.valtavel.ssalmy;

import android.widget.Toast;

final class Audio169679$19 implements Runnable {

    final Audio169679 outer;

    Audio169679$19(Audio169679 audio169679) {

        outer = audio169679;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        // Removes dialog 3, then shows a toast with duration 1, which is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
