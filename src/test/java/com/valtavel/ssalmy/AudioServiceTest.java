/*
 * Each test drives a real AudioService built by Robolectric over a playlist whose asset tracks
 * ShadowMediaPlayer knows as media of TRACK_MS. Intents go through the service controller's start
 * command. The shadow main looper is then advanced, at once or by a set number of milliseconds, so
 * preparation, completion and the position timer fire in simulated time. Results are read from the
 * service, the playlist and the broadcasts the shadow application recorded. bells and idle are
 * static and package-visible.
 */
package com.valtavel.ssalmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every registered track lasts this long, so idling by this amount reaches a track's end.
     */
    static final int TRACK_MS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    /** The screens' playlist, with a MediaInfo registered for each of its asset tracks. */
    static Playlist bells(Context context) throws IOException {
        // Each openFd gives a new FileDescriptor, so a data source is named by its offset alone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.cacheKey = "Audio169678/playlist_642963_631726_169678";
        builder = builder.withResources(context, R.array.Audio169678_track_files, R.array.Audio169678_track_titles,
                R.array.Audio169678_track_descriptions, R.array.Audio169678_track_types);
        Playlist playlist = builder.build();
        // ShadowMediaPlayer only prepares sources it has a MediaInfo for; each one gets TRACK_MS
        // of duration and no preparation delay.
        for (int i = 0; i < playlist.size(); i++) {
            try (AssetFileDescriptor afd = context.getAssets().openFd("Audio169678/" + playlist.getItem(i).uri)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength()), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
            }
        }
        return playlist;
    }

    static void idle(long ms) {
        // Advances simulated time and runs every task due within it; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() throws IOException {
        // The registrations made in bells must exist before the service opens any track.
        playlist = bells(app);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Undoes the descriptor transform that bells installed.
        DataSource.reset();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves out the TRACK_INDEX extra entirely.
        if (trackIndex >= 0) {
            intent.putExtra("com.valtavel.ssalmy.extra.TRACK_INDEX", trackIndex);
        }
        // Every intent gets start id 1; idle(0) then runs what the service posted in response.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private List<String> broadcasts(String action, String extra) {
        List<String> values = new ArrayList<>();
        // Every broadcast of the action must carry CATEGORY_DEFAULT; String.valueOf turns enum and
        // number extras into text, so states compare as "[Preparing, Playing]".
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    @Test
    public void playPreparesAndPlaysTheRequestedTrack() {
        send(service.getPlayAction(), 2);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Evening Bell", service.getNowPlayingText());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(TRACK_MS, service.getDuration());
        assertEquals("[Preparing, Playing]", broadcasts("com.valtavel.ssalmy.broadcast.STATE_CHANGED",
                "com.valtavel.ssalmy.extra.STATE").toString());
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().streamType);
        // The screen's START with a track index plays too; without one it only keeps the service alive.
        send(service.getStartAction(), 0);
        assertEquals("Morning Bell", service.getNowPlayingText());
        send(service.getStartAction(), -1);
        assertEquals("Morning Bell", service.getNowPlayingText());
    }

    @Test
    public void pauseHoldsThePositionAndPlayResumesIt() {
        send(service.getPlayAction(), 1);
        // One simulated second of playback, so the paused position is not zero.
        idle(1000);
        send(service.getPauseAction(), -1);
        int position = service.getPosition();
        idle(1000);

        assertTrue(service.isPaused());
        assertEquals(position, service.getPosition());
        // Play on the same index resumes rather than restarts, so half a second later the position
        // is exactly 500 more.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        idle(500);
        assertEquals(position + 500, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowTheList() {
        send(service.getPlayAction(), 0);
        // From track 0, next goes to 1 and then 2; previous from 2 returns to 1.
        send(service.getNextAction(), -1);
        assertEquals("Noon Chime", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send(service.getNextAction(), -1);
        send(service.getPrevAction(), -1);
        assertEquals("Noon Chime", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheShuffledOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // order[0] stays unused; order[1] and order[2] hold the tracks that follow index 0.
        int[] order = new int[3];
        do {
            playlist.setCurrentIndex(0);
            playlist.shuffle();
            for (int i = 1; i < 3; i++) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                order[i] = playlist.getCurrentIndex();
            }
        } while (order[1] == 1);

        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(playlist.getItem(order[1]), service.getCurrentItem());
        send(service.getNextAction(), -1);
        assertEquals(playlist.getItem(order[2]), service.getCurrentItem());
        send(service.getPrevAction(), -1);
        assertEquals(playlist.getItem(order[1]), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfTheLastTrackStopsOrWrapsByTheRepeatMode() {
        send(service.getPlayAction(), 2);
        // Idling a full track length on the last track reaches its end; with the playlist's
        // starting repeat mode, playback stops.
        idle(TRACK_MS);
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());

        // ALL_TRACKS makes the end of the last track wrap to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        idle(TRACK_MS);
        assertTrue(service.isPlaying());
        assertEquals("Morning Bell", service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void seekToMovesThePositionThatIsBroadcastEverySecond() {
        send(service.getPlayAction(), 0);
        service.seekTo(1000);
        // Runs whatever the seek posted before the position is read.
        idle(0);
        assertEquals(1000, service.getPosition());
        idle(1000);
        List<String> positions = broadcasts("com.valtavel.ssalmy.broadcast.POSITION_CHANGED",
                "com.valtavel.ssalmy.extra.SEEK_POSITION");
        // The first position broadcast comes at play start; after the seek to 1000 and one more
        // second, the last one reads 2000.
        assertEquals("0", positions.get(0));
        assertEquals("2000", positions.get(positions.size() - 1));
    }

    @Test
    public void stopReleasesThePlayerTheFocusAndTheForeground() {
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // -1 is the position reported after stop.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        assertNotNull(audio.getLastAbandonedAudioFocusListener());
        List<String> texts = broadcasts("com.valtavel.ssalmy.broadcast.NOW_PLAYING_TEXT_CHANGED",
                "com.valtavel.ssalmy.extra.NOW_PLAYING_TEXT");
        // Stopping broadcasts an empty now-playing text after the track's title.
        assertEquals("[Morning Bell, ]", texts.toString());
    }

    @Test
    public void theNotificationShowsTheNowPlayingText() {
        send(service.getPlayAction(), 1);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // 2 is the id the service gives its foreground notification.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Noon Chime", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aLiveStreamCannotSeekAndAFailingSourceReportsAnError() {
        String url = "http://127.0.0.1:9/live";
        // Registered so the shadow player can prepare the stream URL the same way as an asset.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        playlist.getItem(0).source = AudioItem.Source.LIVE_STREAM;
        playlist.getItem(0).uri = url;

        send(service.getPlayAction(), 0);
        assertTrue(service.isStreaming());
        // A live stream reports -1 for duration even though its shadow media has one.
        assertEquals(-1, service.getDuration());
        idle(1000);
        // Seeking is ignored on a live stream, so the position stays at one second.
        service.seekTo(0);
        idle(0);
        assertEquals(1000, service.getPosition());

        // addException makes setting this source throw; the exception's message becomes the ERROR
        // broadcast's text.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/gone"), new IOException("gone"));
        playlist.getItem(1).source = AudioItem.Source.REMOTE;
        playlist.getItem(1).uri = "http://127.0.0.1:9/gone";
        send(service.getPlayAction(), 1);
        // The failed source leaves the service stopped with exactly one error reported.
        assertTrue(service.isStopped());
        assertEquals("[gone]", broadcasts("com.valtavel.ssalmy.broadcast.ERROR",
                "com.valtavel.ssalmy.extra.ERROR_MESSAGE").toString());
    }
}
