/*
 * A soundboard AudioService that turns start intents into playback calls by matching their action
 * strings. When the player is prepared, it sets the state to Playing, shows a playing notification
 * and starts the player. Replaying rewinds a sound that is already playing to zero when the player
 * can seek, then hands over to the base restart. Playback event hooks do nothing here. Audio focus
 * is requested only while not yet held, and is then marked Acquired.
 */
package com.valtavel.ssalmy;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 *
 * Audio service used by the soundboard.
 *
 */
public class SoundboardService extends AudioService {
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the notification and the player start, so both run with Playing
        // already recorded.
        setState(PlaybackState.Playing);

        // show a "playing" notification...
        String playing_text = String.format("%s (%s)", getCurrentTitle(), getString(R.string.audio_notification_playing));
        updateNotification(playing_text);
        startPlayer();
    }

    @Override
    final int getForegroundId() { return 1; }

    @Override
    final int getSourceType() {
        return 2;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action matching none of the branches, does nothing and falls
        // through to the return.
        if (intent != null) {
            // Detect what type of action to perform, if any...
            final String action = intent.getAction();
            if ("com.valtavel.ssalmy.soundboard.action.PLAY".equals(action)) {
                restartPlayback(intent);
            }
            else if ("com.valtavel.ssalmy.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }
            else if ("com.valtavel.ssalmy.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else if ("com.valtavel.ssalmy.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else if ("com.valtavel.ssalmy.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if ("com.valtavel.ssalmy.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            }
            else if ("com.valtavel.ssalmy.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.valtavel.ssalmy.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means that if the system kills the service, it is not recreated unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    final void restartPlayback(Intent intent) {
        // rewind the current sound before playing it again
        if (state == PlaybackState.Playing && player != null &&
                player.supports(PlaybackControl.PlayerCommand.SEEK_TO)) {
            player.seekTo(0);
        }

        super.restartPlayback(intent);
    }

    /**
     * These strings are the same ones onStartCommand matches, so intents built from them are
     * routed back to the matching branch.
     */
    @Override
    public final String getPlayAction() { return "com.valtavel.ssalmy.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction() { return "com.valtavel.ssalmy.soundboard.action.PAUSE"; }

    @Override
    public final String getStopAction() { return "com.valtavel.ssalmy.soundboard.action.STOP"; }

    @Override
    public final String getSkipAction() { return "com.valtavel.ssalmy.soundboard.action.SKIP"; }
    @Override
    public final String getRewindAction() { return "com.valtavel.ssalmy.soundboard.action.REWIND"; }
    /**
     * These playback event hooks are empty, so events cause no extra work in this service.
     */
    @Override
    protected final void onPlaybackStarted() {}
    @Override
    protected final void onPlaybackPaused() {}
    @Override
    protected final void onPlaybackStopped() {}
    @Override
    protected final void onPlaybackCompleted() { }
    @Override
    protected final void onPlaybackTick(String audio_source, long position) { }
    @Override
    protected final void onSourceChanged(String new_source) { }
    @Override
    final void requestAudioFocus() {
        // A request is only attempted while not Acquired. A false result leaves audioFocusState
        // unchanged, so the next call retries.
        if (audioFocusState != AudioFocusState.Acquired && audioHelper != null && audioHelper.request(AudioManager.STREAM_MUSIC)) {
            audioFocusState = AudioFocusState.Acquired;
        }
    }
}
