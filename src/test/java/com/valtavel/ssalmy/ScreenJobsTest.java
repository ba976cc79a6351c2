/*
 * Drives the Audio169678 and Audio169679 screens end to end and checks playback, sharing, shuffle
 * and repeat, the track info dialog, and setting a ringtone. setUp makes AsyncTask work run
 * inline, names each asset data source by its offset, and registers a 3000 ms media entry for
 * every Audio169678 asset so the media player shadow can play them. open() builds and resumes a
 * screen and keeps its controller, activity and AndroidHost in fields. The helpers row, click,
 * text, chooseFromRowMenu and close act on those fields and call host.pump() before the checks. A
 * local HTTP server answers a live stream's status page, and its request counter and settable
 * status code let one test make the page fail on demand.
 */
package com.valtavel.ssalmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The screens' jobs, driven as the user drives them: taps, menus and dialogs on the real screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenJobsTest.ShadowManagedDialogs.class)
public class ScreenJobsTest {

    /**
     * Robolectric's ShadowActivity keeps the screens' managed dialogs aside: it prepares a dialog
     * only when it first creates it and saves none with the instance state. This hands them back
     * to Activity, which prepares a dialog each time it is shown and shows the open ones again
     * when the screen is recreated, as on a device.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Each override reaches Activity's own method through a @Direct reflector, skipping
            // the shadow, so the platform's managed-dialog bookkeeping runs as on a device.
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    /**
     * The duration given to every Audio169678 asset; 3000 ms shows as 0:03 in the total time
     * field.
     */
    private static final int TRACK_MS = 3000;
    /**
     * The dialogs join their lines with the platform line separator, so the expected texts are
     * built with the same one.
     */
    private static final String EOL = System.getProperty("line.separator");

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private HttpServer server;
    /**
     * Counts requests to the status page; the server's handler thread increments it, hence the
     * atomic type.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Volatile because the server thread reads the status code while the test thread changes it.
     */
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        // A task's background work runs at once; its result still goes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each openFd gives a new FileDescriptor, so an asset is known by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every file in the Audio169678 asset folder gets media info under its offset-named
        // source, so any of its rows can be played.
        for (String name : app.getAssets().list("Audio169678")) {
            ShadowMediaPlayer.addMediaInfo(assetSource("Audio169678/" + name), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        }
    }

    @After
    public void tearDown() {
        // Only the live-stream tests create a server, so it is null in the other tests.
        if (server != null) {
            server.stop(0);
        }
        // Undoes the DataSource setup from setUp so it does not carry into other tests.
        DataSource.reset();
    }

    private DataSource assetSource(String path) throws Exception {
        // The descriptor is closed when the block ends; with the transform from setUp, the
        // returned source is known by its offset alone.
        try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private Activity open(Class<? extends Activity> type) {
        // A new AndroidHost is made on every open, so player() after a second open reads through
        // the host of the new screen.
        host = new AndroidHost();
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        host.pump();
        return screen;
    }

    /**
     * Advances the main looper clock by ms and runs everything due in that span; used to sample
     * the blinking time field.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private View row(int position) {
        // Child index matches row position only while the list has not scrolled.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry of the group. */
    private void chooseFromRowMenu(int position, int group) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by group id rather than by their place in the menu, so the order
            // of menu entries does not matter; a row lacking the group fails with its position and
            // group.
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                host.pump();
                return;
            }
        }
        fail("row " + position + " offers no entry of group " + group);
    }

    /** Presses the positive button of one of the screen's dialogs. */
    private void close(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    /** The system's "modify system settings" switch for this app. */
    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this uid and package: MODE_ALLOWED turns the switch
        // on, and MODE_ERRORED turns it off.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** How many times SetRingtoneService reported back. */
    private int soundsSet() {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Any broadcast whose action starts with the SetRingtoneService prefix counts, whether
            // it reports success or failure.
            count += sent.getAction().startsWith("com.valtavel.ssalmy.SetRingtoneService.") ? 1 : 0;
        }
        return count;
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null when the field is not VISIBLE, so a null assertion means the dialog hides
        // that line.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static int drawableOf(View view) {
        // Reads the resource id the shadow recorded when the drawable was created, so icons are
        // compared by resource.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static PorterDuffColorFilter tint(int color) {
        // The expected icon tint: a SRC_IN filter with the given color, compared with the view's
        // filter by equals.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** A Shoutcast server on this machine; Audio169679's saved playlist holds its live stream. */
    private void saveSongsWithLiveStream() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the stream
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request is counted, failing ones included, and each gets the current status code
        // with the same body.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            // As the live-stream test's asserts show, 5 becomes the current listeners, 4 the
            // unique ones, 10 the peak, 100 the maximum, 128 the bitrate in kbps, and the last
            // field the song title.
            byte[] body = "<html><body>5,1,10,100,4,128,Song Title</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.cacheKey = "Audio169679/playlist_642963_631726_169679";
        // expand builds two tracks straight from arrays: row 0 is the live stream at the local
        // server and row 1 is the opening_song.wav asset.
        Playlist songs = builder.expand(new String[]{url, "opening_song.wav"}, new String[]{"Night Radio", "Opening Song"},
                new String[]{"Songs all night.", "A song to open the gathering."}, new String[]{"live", "asset"}).build();
        // Saved under the file name the Audio169679 screen loads, so the screen opens with these
        // two tracks.
        new Playlist.Storage(songs).save(app, "Audio169679_playlist.json");
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheControlsFollow() {
        open(Audio169678.class);

        row(2).performClick();
        host.pump();

        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        assertEquals("Evening Bell", player().getNowPlayingText());
        assertEquals("Evening Bell", text(R.id.track_title));
        // The 3000 ms set in setUp shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareSendsTheListeningToTextOfTheCurrentTrack() {
        open(Audio169678.class);
        row(1).performClick();
        host.pump();

        // The options menu share item starts a send intent, which is the next started activity;
        // row 1 is Noon Chime.
        shadowOf(screen).clickMenuItem(R.id.share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Noon Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatChangeShowTheirIconAndAreKeptForTheNextScreen() {
        open(Audio169678.class);
        // Icons are tinted with toolbar_text when on and with toolbar_text_secondary when off, and
        // shuffle starts off.
        int on = screen.getResources().getColor(R.color.toolbar_text);
        int off = screen.getResources().getColor(R.color.toolbar_text_secondary);
        assertEquals(tint(off), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

        click(R.id.indicator_shuffle);
        // One press of repeat gives ONE_TRACK; the press after the screen is reopened moves on to
        // ALL_TRACKS.
        click(R.id.indicator_repeat);

        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(on), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(screen.findViewById(R.id.indicator_repeat)));
        // The modes are stored by enum name in the AudioActivity preferences, which a new screen
        // reads back.
        SharedPreferences prefs = app.getSharedPreferences("com.valtavel.ssalmy.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        // The screen is destroyed and reopened, and both the player and the icons must still show
        // the stored modes.
        controller.pause().stop().destroy();
        open(Audio169678.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(tint(on), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(screen.findViewById(R.id.indicator_repeat)));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(screen.findViewById(R.id.indicator_repeat)));
    }

    @Test
    public void pauseShowsPlayAndBlinksNextMovesOnStopStops() {
        open(Audio169678.class);
        row(0).performClick();
        host.pump();
        View time = screen.findViewById(R.id.time_current);
        // Four 250 ms steps cover a full second of playback, and the time field must stay visible
        // throughout.
        for (int i = 0; i < 4; i++) {
            idle(250);
            assertEquals("the time stays put while playing", View.VISIBLE, time.getVisibility());
        }

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        boolean hidden = false;
        boolean shownAgain = false;
        // Six 250 ms samples cover 1.5 s; the field must hide at some point and later show again,
        // so a single hide followed by a show passes.
        for (int i = 0; i < 6; i++) {
            idle(250);
            hidden |= time.getVisibility() != View.VISIBLE;
            shownAgain |= hidden && time.getVisibility() == View.VISIBLE;
        }
        assertTrue("the time blinks while paused", hidden && shownAgain);

        // Play resumes track 0 and next moves on to track 1, Noon Chime.
        click(R.id.play);
        click(R.id.next);
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        assertEquals("Noon Chime", text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping resets the current time field to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndSurvivesRecreation() throws Exception {
        DataSource bell = assetSource("Audio169678/morning_bell.wav");
        // The tags are attached to the offset-named source of morning_bell.wav, so the retriever
        // returns them when the info job reads that asset.
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
        open(Audio169678.class);

        // Group 6 is the row menu entry that opens the track info dialog.
        chooseFromRowMenu(0, 6);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The dialog shown just before the info dialog must be a ProgressDialog that is already
        // closed when the info appears.
        Dialog progress = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        assertEquals("Morning Bell", dialogText(info, R.id.title_text));
        assertEquals("Choir", dialogText(info, R.id.artist_text));
        assertEquals("Morning", dialogText(info, R.id.album_text));
        assertEquals("1998", dialogText(info, R.id.year_text));
        assertEquals("A bright bell to start the day.", dialogText(info, R.id.description_text));
        // This asset row has no status page, so the stream status line is hidden.
        assertNull(dialogText(info, R.id.shoutcast_text));

        // recreate() goes through ShadowManagedDialogs, so Activity shows its open managed dialog
        // again as a new Dialog on the new screen.
        controller.recreate();
        host.pump();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != info && again.isShowing());
        assertEquals("Morning Bell", dialogText(again, R.id.title_text));
        assertEquals("Choir", dialogText(again, R.id.artist_text));
        assertEquals("1998", dialogText(again, R.id.year_text));
    }

    @Test
    public void trackInfoOnSongsShowsTheFileTitleTag() throws Exception {
        DataSource song = assetSource("Audio169679/opening_song.wav");
        // A title tag is set on the song, and the dialog must show it as the title.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Gathering Hymn");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        open(Audio169679.class);

        chooseFromRowMenu(0, 6);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Gathering Hymn", dialogText(info, R.id.title_text));
        assertEquals("Choir", dialogText(info, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndAFailedPageIsNotAskedAgain() throws Exception {
        saveSongsWithLiveStream();
        open(Audio169679.class);
        // Row 0 comes from the file that saveSongsWithLiveStream wrote, so it is the live stream.
        assertEquals("Night Radio", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());

        chooseFromRowMenu(0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        // The stream name is followed by a blank line and then the song title from the status
        // page.
        assertEquals("Night Radio" + EOL + EOL + "Song Title", dialogText(info, R.id.title_text));
        assertEquals("Stream is online" + EOL + "Current listeners: 5 (4 unique)" + EOL + "Peak listeners: 10" + EOL
                + "Maximum listeners: 100" + EOL + "Bitrate: 128 kbps", dialogText(info, R.id.shoutcast_text));
        close(info);

        // From here on the handler answers 404, which the second opening receives.
        status = 404;
        chooseFromRowMenu(0, 6);
        // Two requests so far, one for each time the dialog was opened.
        assertEquals(2, statusRequests.get());
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Night Radio", dialogText(info, R.id.title_text));
        // With the page failed, the status line is hidden and the track description is shown.
        assertNull(dialogText(info, R.id.shoutcast_text));
        assertEquals("Songs all night.", dialogText(info, R.id.description_text));
        close(info);

        // The third opening does not ask the failed page again, so the dialog shows only the
        // stream name.
        chooseFromRowMenu(0, 6);
        assertEquals("the failed page is not asked again", 2, statusRequests.get());
        assertEquals("Night Radio", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void ringtoneOnAnAssetRowCopiesItAndMakesItTheDefault() throws Exception {
        // External storage is mounted, write settings are allowed and the storage permission is
        // granted before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(Audio169678.class);

        // Group 1 on row 1 asks for noon_chime.wav to become the ringtone.
        chooseFromRowMenu(1, 1);

        // The last broadcast must be the service's RINGTONE_SET report.
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.valtavel.ssalmy.SetRingtoneService.RINGTONE_SET", last.getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        byte[] audio;
        try (InputStream in = app.getAssets().open("Audio169678/noon_chime.wav")) {
            audio = in.readAllBytes();
        }
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            // The stored copy must match the asset byte for byte.
            assertArrayEquals(audio, copy.readAllBytes());
        }
        // On this Android version the media store keeps the copy in the shared Ringtones folder.
        ContentValues added = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(Environment.DIRECTORY_RINGTONES + "/", added.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("noon_chime.wav", added.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The media store entry is flagged as a ringtone and keeps the asset's file name.
        assertTrue(added.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void ringtoneIsRefusedForALiveStreamAndWithoutWriteSettings() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveSongsWithLiveStream();
        open(Audio169679.class);

        allowWriteSettings(true);
        chooseFromRowMenu(0, 1);
        // Row 0 is the live stream; it is refused with a toast, and no report comes from the
        // ringtone service.
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, soundsSet());

        allowWriteSettings(false);
        // Row 1 is the asset song. With the switch off a dialog appears, and its positive button
        // starts the system settings screen for a result.
        chooseFromRowMenu(1, 1);
        close(ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(50, request.requestCode);
        // A cancelled result from the settings screen sets nothing.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        host.pump();
        assertEquals(0, soundsSet());
        // The refused request is dropped: a later answer from the settings screen sets nothing.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.pump();
        assertEquals(0, soundsSet());
        // No default ringtone and no media store insert show that nothing was copied.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
