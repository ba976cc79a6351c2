/*
 * Logs each analytics session start that the analytics library reports through this listener, at
 * info level under the tag Analytics.
 */
package com.valtavel.ssalmy;

import android.util.Log;

import com.flurry.android.FlurryAgentListener;

/**
 * The app's analytics listener, handed to the analytics library at startup. It logs the start of
 * the analytics session.
 */
public class AnalyticsListener implements FlurryAgentListener {

    @Override
    public void onSessionStarted() {
        Log.i("Analytics", "Analytics session started");
    }
}
