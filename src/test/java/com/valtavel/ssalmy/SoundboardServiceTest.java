/*
 * Drives SoundboardService through its start-command actions under Robolectric. Each action name
 * is appended to a shared prefix and delivered through startCommand. setUp creates the service and
 * gives it the playlist from AudioServiceTest.bells, so TRACK_INDEX picks a track from that list.
 * tearDown resets DataSource, so media info registered by one test, as the URL test does, does not
 * reach later tests. The tests check the state flags, position, now-playing text and foreground
 * notification.
 */
package com.valtavel.ssalmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        playlist = AudioServiceTest.bells(app);
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private void send(String action, Intent intent) {
        // Every action goes through the same controller and service instance, so state carries
        // over from one send to the next; idle(0) follows each command, so an assertion sees its
        // effect with no playback time added.
        controller.withIntent(intent.setAction("com.valtavel.ssalmy.soundboard.action." + action)).startCommand(0, 1);
        AudioServiceTest.idle(0);
    }

    private Intent sound(int index) {
        return new Intent(app, SoundboardService.class).putExtra("com.valtavel.ssalmy.extra.TRACK_INDEX", index);
    }

    @Test
    public void playPlaysTheSoundAndASecondPlayStartsItAgain() {
        send("PLAY", sound(1));
        assertTrue(service.isPlaying());
        assertEquals("Noon Chime", service.getNowPlayingText());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The service runs in the foreground under notification id 1 while it plays.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Noon Chime (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The test relies on idle(n) moving playback n milliseconds forward, as the 500 ms
        // position check in the next test shows.
        AudioServiceTest.idle(1200);
        // A second PLAY of the track that is already playing restarts it at 0 instead of toggling
        // or resuming it.
        send("PLAY", sound(1));
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void pauseIfPlayingAndPlayIfPausedOnlyActInThatState() {
        // While stopped, PLAY_IF_PAUSED does nothing.
        send("PLAY_IF_PAUSED", sound(0));
        assertTrue(service.isStopped());
        send("PLAY", sound(0));
        AudioServiceTest.idle(500);
        send("PAUSE_IF_PLAYING", new Intent());
        assertTrue(service.isPaused());
        // Unlike PLAY, resuming from pause keeps the 500 ms position reached before the pause.
        send("PLAY_IF_PAUSED", sound(0));
        assertTrue(service.isPlaying());
        assertEquals(500, service.getPosition());
    }

    @Test
    public void pauseRewindSkipAndStop() {
        send("PLAY", sound(0));
        AudioServiceTest.idle(800);
        send("PAUSE", new Intent());
        assertTrue(service.isPaused());
        // REWIND returns the paused track to 0 without starting it.
        send("REWIND", new Intent());
        assertEquals(0, service.getPosition());
        // SKIP moves from index 0 to the next track, "Noon Chime" at index 1, and starts it even
        // though playback was paused.
        send("SKIP", new Intent());
        assertEquals("Noon Chime", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send("STOP", new Intent());
        assertTrue(service.isStopped());
        // STOP also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void urlPlaysTheDataUri() {
        // Nothing listens on port 9; the shadow player serves the media info registered for this
        // address, which gives 2000 ms duration and no preparation delay.
        String url = "http://127.0.0.1:9/sound.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The URL action takes its address from the intent data, not from an extra.
        send("URL", new Intent().setData(Uri.parse(url)));
        assertTrue(service.isStreaming());
        assertEquals(url, service.getNowPlayingText());
        assertEquals(2000, service.getDuration());
    }
}
