/*
 * Plays audio from start intents and binder calls: onStartCommand maps each action to play, pause,
 * stop, skip, previous or rewind, and open builds a fresh PlaybackControl for every source. Items
 * flagged as assets are read from the app's assets, and everything else is played as a stream. The
 * state runs from Stopped through Preparing to Playing or Paused and back to Stopped; setState
 * mirrors it into the held playlist and broadcasts it, and a main-thread ticker broadcasts the
 * position every second while playing. Completion advances the playlist, errors broadcast a
 * message and stop the service, and audio focus is asked for before each start and given back on
 * stop.
 */
package com.valtavel.ssalmy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist handed to it by a screen, one MediaPlayer per source, and
 * tells the screens what it does through broadcasts. While it plays it runs in the foreground
 * with a notification showing the now-playing text.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** Whether the audio focus is held. */
    enum AudioFocusState { Released, Acquired }

    private static final String EXTRA_TRACK_INDEX = "com.valtavel.ssalmy.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.valtavel.ssalmy.extra.PLAYER_TYPE";
    private static final String CHANNEL_ID = "com.valtavel.ssalmy.audio";

    /**
     * Mirrored into the playlist by setState; most methods test it before acting, for example
     * pause acts only in Playing.
     */
    PlaybackState state = PlaybackState.Stopped;
    AudioFocusState audioFocusState = AudioFocusState.Released;
    /**
     * Null when stopped or failed; open replaces it for every new source, releasing the old one
     * first.
     */
    PlaybackControl player;
    AudioFocusHelper audioHelper;
    /** The index played when a play request names none and the playlist has no current index. */
    int startIndex;

    /**
     * When set, a START intent without a TRACK_INDEX begins playback.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** The playlist item being played; null for a URL played through playUrl. */
    private AudioItem currentItem;
    /**
     * The path or URL last opened; getCurrentTitle falls back to it when there is no item.
     */
    private String source;
    /**
     * True for every source not read from the assets, including each URL from playUrl; it chooses
     * the prepare path and the error text.
     */
    private boolean streaming;
    /**
     * Bound to the main looper, so the ticker always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Sends the position once a second while playing. */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // The chain ends by itself once the state leaves Playing; pause and stop also remove
            // the pending run.
            if (state == PlaybackState.Playing && player != null) {
                int position = player.getPosition();
                sendBroadcast(newBroadcast("com.valtavel.ssalmy.broadcast.POSITION_CHANGED")
                        .putExtra("com.valtavel.ssalmy.extra.SEEK_POSITION", position));
                onPlaybackTick(source, position);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioHelper = new AudioFocusHelper(this, new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Only full and transient losses pause playback; every other focus change,
                // including regaining focus, is ignored, so playback does not resume by itself.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // Marked Released before pausing so the next start asks for focus again.
                    audioFocusState = AudioFocusState.Released;
                    pauseIfPlaying();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing changes.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            restartPlayback(intent);
        } else if (getStartAction().equals(action)) {
            // START only keeps the service alive, unless it names a track or autoplay is set.
            if (intent.hasExtra(EXTRA_TRACK_INDEX) || autoPlay) {
                restartPlayback(intent);
            }
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
            skip();
        } else if (getPrevAction().equals(action)) {
            // A track is played only when the playlist reports that it moved back.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // If the system kills the service it is not recreated until a new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The ticker is removed before the release so no pending run reads a released player.
        handler.removeCallbacks(ticker);
        releasePlayer();
        audioHelper.abandon();
        super.onDestroy();
    }

    /**
     * Plays the TRACK_INDEX of the intent, or else the playlist's current index (startIndex when
     * it has none). A request for the track already loaded resumes it when paused and otherwise
     * lets it go on.
     */
    void restartPlayback(Intent intent) {
        int current = playlist != null ? playlist.getCurrentIndex() : -1;
        // Without the extra, the default is the playlist's current index when that index is valid,
        // else startIndex; for example, current -1 with startIndex 0 plays track 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null && playlist.isValidIndex(current) ? current : startIndex);
        // The request counts as the loaded track only when the service is not stopped, a playlist
        // item rather than a URL is loaded, the index is the current one, and isSameItem matches
        // the loaded item with the one now at that index. A different item at that index restarts
        // playback.
        if (state != PlaybackState.Stopped && currentItem != null && playlist != null && index == current
                && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                resume();
            }
        } else {
            play(index);
        }
    }

    /** Plays the item at index of the held playlist. */
    void play(int index) {
        // An invalid index or a missing playlist leaves the current playback untouched.
        if (playlist != null && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            AudioItem item = playlist.getItem(index);
            String folder = playlist.folder;
            // Asset URIs are relative to the playlist's folder: folder "audio" and uri "a.mp3"
            // open "audio/a.mp3". With no folder, or for an item that is not an asset, the uri is
            // used as it stands.
            open(item, item.isAsset() && folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
    }

    /** Plays the intent's data URI as a remote source. */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            open(null, uri.toString());
        }
    }

    private void open(AudioItem item, String path) {
        // The old player is released before any field changes, so at most one player exists.
        releasePlayer();
        currentItem = item;
        source = path;
        streaming = item == null || !item.isAsset();
        // The service is passed three times, matching the three MediaPlayer listener interfaces it
        // implements; the first argument is true only for a playlist item whose source reports a
        // live stream.
        player = new PlaybackControl(item != null && item.source.isLiveStream(), this, this, this);
        // Preparing is broadcast before the track and text broadcasts, and getNowPlayingText
        // already counts Preparing as having a track, so the text sent here is the new title.
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("com.valtavel.ssalmy.broadcast.TRACK_CHANGED"));
        sendBroadcast(newBroadcast("com.valtavel.ssalmy.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.valtavel.ssalmy.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        onSourceChanged(path);
        try {
            if (streaming) {
                player.prepare(path);
            } else {
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.prepare(afd);
                } finally {
                    afd.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any failure to open or prepare broadcasts ERROR and stops the whole service;
            // String.valueOf turns a null message into "null".
            fail(String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is set before the notification is built, so its text and the STATE_CHANGED
        // broadcast agree; updateNotification also moves the service into the foreground.
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayer();
    }

    /** Starts (or resumes) the prepared player, with the audio focus asked for first. */
    void startPlayer() {
        if (player != null) {
            // The player is started whether or not the focus request is granted.
            requestAudioFocus();
            player.start();
            // Removing the ticker before posting keeps a single chain when start runs while a tick
            // is still pending.
            handler.removeCallbacks(ticker);
            handler.post(ticker);
            onPlaybackStarted();
        }
    }

    /**
     * Takes the same steps as onPrepared, for a player that is already prepared and paused.
     */
    private void resume() {
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayer();
    }

    /** Asks for the audio focus unless it is held. */
    void requestAudioFocus() {
        // The helper is asked only when focus is not held; a refused request leaves the state
        // Released, so the next start asks again.
        if (audioFocusState != AudioFocusState.Acquired && audioHelper.request(AudioManager.STREAM_MUSIC)) {
            audioFocusState = AudioFocusState.Acquired;
        }
    }

    /** Pauses playback; with leaveForeground the service leaves the foreground, keeping its notification. */
    void pause(boolean leaveForeground) {
        // Does nothing unless playing, so a pause while preparing or already paused is ignored.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            handler.removeCallbacks(ticker);
            setState(PlaybackState.Paused);
            if (leaveForeground) {
                stopForeground(false);
            }
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            restartPlayback(intent);
        }
    }

    /** Goes to the next track of the playlist and plays it. */
    void skip() {
        // Plays only when the playlist reports that it moved to another track.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        // Goes through seekTo, so nothing happens without a player or without SEEK_TO support.
        seekTo(0);
    }

    void stop() {
        // The steps run in this order: stop the ticker, release the player, broadcast Stopped and
        // an empty now-playing text, remove the notification, give back focus, then ask the
        // service to stop itself.
        handler.removeCallbacks(ticker);
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendBroadcast(newBroadcast("com.valtavel.ssalmy.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.valtavel.ssalmy.extra.NOW_PLAYING_TEXT", ""));
        stopForeground(true);
        audioHelper.abandon();
        audioFocusState = AudioFocusState.Released;
        onPlaybackStopped();
        stopSelf();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // A URL from playUrl has no item and stops at its end; an item moves on only when the
        // playlist's advance for a COMPLETED reason reports a next track.
        if (playlist != null && currentItem != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Streams get the localized not-available text; other sources get the two codes, for
        // example what 1 and extra 2 give "MediaPlayer error 1/2". Returning true marks the error
        // as handled.
        fail(streaming ? getString(R.string.stream_not_available) : "MediaPlayer error " + what + "/" + extra);
        return true;
    }

    private void fail(String message) {
        // ERROR is broadcast before stop, so receivers see it before the Stopped state.
        sendBroadcast(newBroadcast("com.valtavel.ssalmy.broadcast.ERROR")
                .putExtra("com.valtavel.ssalmy.extra.ERROR_MESSAGE", message));
        stop();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Sets the state, keeps the playlist's state in step and broadcasts STATE_CHANGED. */
    void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so code holding only the playlist can read the state.
            playlist.playbackState = newState;
        }
        sendBroadcast(newBroadcast("com.valtavel.ssalmy.broadcast.STATE_CHANGED")
                .putExtra("com.valtavel.ssalmy.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, getSourceType()));
    }

    private Intent newBroadcast(String action) {
        // Limited to this app's package and tagged DEFAULT, so only the app's receivers that
        // filter on that category get it.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }

    /** Shows the text in the foreground notification. */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Runs on every call; creating a channel that already exists does not add a second
            // one, and low importance keeps the notification silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        // Reusing the same id replaces the shown notification instead of adding another.
        startForeground(getForegroundId(), notification);
    }

    /**
     * Notification id used for startForeground.
     */
    int getForegroundId() { return 2; }

    /** Identifies this player in the PLAYER_TYPE extra of its broadcasts. */
    int getSourceType() { return 1; }

    String getCurrentTitle() {
        if (currentItem != null) {
            // An item without a title shows as empty text; a URL from playUrl shows its source
            // string.
            return currentItem.title != null ? currentItem.title : "";
        }
        return source != null ? source : "";
    }

    /**
     * Empty hooks for subclasses: started, paused, stopped and completed follow those transitions,
     * onPlaybackTick gets each ticker position, and onSourceChanged gets the path open is about to
     * prepare.
     */
    protected void onPlaybackStarted() {}
    protected void onPlaybackPaused() {}
    protected void onPlaybackStopped() {}
    protected void onPlaybackCompleted() {}
    protected void onPlaybackTick(String audioSource, long position) {}
    protected void onSourceChanged(String newSource) {}

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) {
        // The service's current state is copied into the new playlist at once, so the two agree
        // before the next setState.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public String getNowPlayingText() { return hasCurrentTrack() ? getCurrentTitle() : ""; }

    /**
     * Preparing counts as having a track, so the now-playing text shows while a source loads.
     */
    public boolean hasCurrentTrack() { return state != PlaybackState.Stopped && player != null; }

    /**
     * Returns -1 when no player exists.
     */
    public int getPosition() { return player != null ? player.getPosition() : -1; }

    public int getDuration() { return player != null ? player.getDuration() : -1; }

    public AudioItem getCurrentItem() { return currentItem; }

    public PlaybackState getPlaybackState() { return state; }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    /**
     * True only while actually playing, so a paused stream reports false.
     */
    public boolean isStreaming() { return isPlaying() && streaming; }

    public void seekTo(int ms) {
        if (player != null && player.supports(PlaybackControl.PlayerCommand.SEEK_TO)) {
            player.seekTo(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept in the service as well, so getRepeatMode still answers without a playlist.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() { return repeatMode; }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * onStartCommand compares incoming actions through these getters, so the action strings exist
     * only here.
     */
    public String getPlayAction() { return "com.valtavel.ssalmy.audio.action.PLAY"; }

    public String getPauseAction() { return "com.valtavel.ssalmy.audio.action.PAUSE"; }

    public String getStopAction() { return "com.valtavel.ssalmy.audio.action.STOP"; }

    public String getNextAction() { return "com.valtavel.ssalmy.audio.action.NEXT"; }

    public String getPrevAction() { return "com.valtavel.ssalmy.audio.action.PREV"; }

    public String getStartAction() { return "com.valtavel.ssalmy.audio.action.START"; }

    public String getSkipAction() { return "com.valtavel.ssalmy.audio.action.SKIP"; }

    public String getRewindAction() { return "com.valtavel.ssalmy.audio.action.REWIND"; }
}
