/*
 * Wraps a MediaPlayer so that commands sent before it is ready, or after release, are ignored
 * instead of reaching the player. The constructor fixes the allowed commands and installs the
 * listeners. prepare hands over a source and returns at once. The prepared flag, set when
 * preparation finishes, gates start, pause, seeking and the position and duration queries.
 */
package com.valtavel.ssalmy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.EnumSet;

/**
 * One MediaPlayer for one source. Its commands say what the source allows: a live stream can be
 * played, paused and stopped, but not sought. Position and duration are -1 until it is prepared.
 */
final class PlaybackControl {
    enum PlayerCommand { PLAY, PAUSE, STOP, SEEK_TO }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final EnumSet<PlayerCommand> commands;
    private boolean prepared;

    PlaybackControl(boolean liveStream, final MediaPlayer.OnPreparedListener preparedListener,
                    MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
        commands = liveStream ? EnumSet.of(PlayerCommand.PLAY, PlayerCommand.PAUSE, PlayerCommand.STOP)
                : EnumSet.allOf(PlayerCommand.class);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before forwarding, so the caller's listener can call start() and have it
                // take effect.
                prepared = true;
                preparedListener.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    boolean supports(PlayerCommand command) {
        return commands.contains(command);
    }

    /** Opens an asset (a part of the APK file) and starts preparing it. */
    void prepare(AssetFileDescriptor afd) throws IOException {
        // The offset and length limit playback to this asset's bytes inside the APK's file
        // descriptor.
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        mediaPlayer.prepareAsync();
    }

    /** Opens a URL and starts preparing it. */
    void prepare(String url) throws IOException {
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepareAsync();
    }

    void start() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    void seekTo(int ms) {
        if (prepared && supports(PlayerCommand.SEEK_TO)) {
            mediaPlayer.seekTo(ms);
        }
    }

    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        // A live stream reports -1 even once prepared, since it has no seekable length.
        return prepared && supports(PlayerCommand.SEEK_TO) ? mediaPlayer.getDuration() : -1;
    }

    void release() {
        // Cleared first so that later calls become no-ops instead of touching the released player.
        prepared = false;
        mediaPlayer.release();
    }
}
