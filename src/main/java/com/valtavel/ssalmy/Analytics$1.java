package com.valtavel.ssalmy;

import android.util.Log;

/**
 * The app's analytics listener, handed to the analytics library at startup. It logs the start of
 * the analytics session.
 */
public class Analytics$1 implements com.flurry.android.a.SessionListener {

    @Override
    public void onSessionStarted() {
        Log.i("Analytics", "Analytics session started");
    }
}
