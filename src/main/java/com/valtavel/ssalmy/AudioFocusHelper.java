/*
 * Wraps the system AudioManager together with the one listener given at construction, so request
 * and abandon always refer to the same focus owner.
 */
package com.valtavel.ssalmy;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the AudioManager for the audio focus before playback and gives it back when playback
 * stops. Focus changes are reported to the listener given by the service.
 */
final class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        // The AudioManager may be null, and each method checks for that before using it.
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /** Returns true when the focus was granted for the given stream type. */
    boolean request(int streamType) {
        // AUDIOFOCUS_GAIN asks for focus for an unknown length of time. Any answer other than
        // GRANTED, or having no AudioManager, gives false, and playback should not start.
        return audioManager != null && audioManager.requestAudioFocus(listener, streamType,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandon() {
        if (audioManager != null) {
            // The same listener as in request is passed, which is how the AudioManager matches the
            // focus to give back; without a manager this does nothing.
            audioManager.abandonAudioFocus(listener);
        }
    }
}
