/*
 * Exercises Playlist and the per-screen playlist manager services under Robolectric. bells()
 * builds the three-track Audio169678 playlist from resource arrays and serves as the fixture.
 * broadcasts() filters the application's recorded broadcasts by action, which is how the tests
 * read the STATUS extra a manager sends. The first tests cover resource order, repeat and shuffle
 * navigation, and a save-load round trip through Playlist.Storage. The later ones drive the
 * Audio169678, Audio169679 and Audio170154 managers with LOAD, SAVE, EXPAND and CANCEL intents and
 * check the status each manager reports. Managers are primed through static setters such as
 * setCurrentPlaylist and setCachedPlaylist before they are started.
 */
package com.valtavel.ssalmy;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The name of the Audio169679 screen's saved playlist in the app's files directory; the
     * expandable-screen test checks that it exists and then rewrites it.
     */
    private static final String FILE = "Audio169679_playlist.json";

    private final Application app = AndroidHost.app();

    private Playlist bells() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.cacheKey = "Audio169678/playlist_642963_631726_169678";
        return builder.withResources(app, R.array.Audio169678_track_files, R.array.Audio169678_track_titles,
                R.array.Audio169678_track_descriptions, R.array.Audio169678_track_types).build();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // getBroadcastIntents returns every broadcast sent since the last clear, whatever its
        // action, so the list is filtered by an exact action match.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Calling equals on the action argument keeps an intent with a null action from
            // throwing.
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void plainScreenListsItsTracksInResourceOrder() {
        Playlist list = bells();
        String[] titles = app.getResources().getStringArray(R.array.Audio169678_track_titles);
        assertEquals(titles.length, list.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItem(i).title);
        }
        assertEquals("Audio169678", list.folder);
        // isExpandable is static and looks only at the type and file arrays: the Audio169678
        // arrays do not ask for expansion, while the Audio169679 arrays do.
        assertFalse(Playlist.isExpandable(app, R.array.Audio169678_track_types, R.array.Audio169678_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio169679_track_types, R.array.Audio169679_track_files));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist list = bells();
        // Starting at index 2, the last of three tracks, makes each step below cross an end of the
        // list.
        list.setCurrentIndex(2);
        assertFalse("repeat off stops after the last track", list.advance(Playlist.AdvanceReason.COMPLETED));
        // With ONE_TRACK, a COMPLETED advance still returns true but stays on index 2, so the
        // caller gets the same track again.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals("one track repeats at its end", 2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A MANUAL advance with ALL_TRACKS from index 2 wraps to 0, because the list has three
        // tracks.
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("all tracks wraps to the first", 0, list.getCurrentIndex());
        // previous from index 0 under ALL_TRACKS wraps to the last index, 2.
        assertTrue(list.previous());
        assertEquals("and back to the last", 2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        // With OFF, previous at index 0 returns false and leaves the index where it was.
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEachOnce() {
        Playlist list = bells();
        list.setCurrentIndex(1);
        // The shuffle mode is set before shuffle() is called; the reshuffle must leave the current
        // index at 1.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        assertEquals(1, list.getCurrentIndex());
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(list.getCurrentIndex());
        // The loop ends when advance returns false at the end of the shuffled order; a fresh
        // playlist starts with repeat OFF, as the previous test shows.
        while (list.advance(Playlist.AdvanceReason.MANUAL)) {
            // HashSet.add returns false for an index already seen, which fails the test on any
            // repeat.
            assertTrue("no track twice", seen.add(list.getCurrentIndex()));
        }
        // Equal sizes with no duplicates means every track, including the starting one, was
        // visited exactly once.
        assertEquals(list.size(), seen.size());
    }

    @Test
    public void storageRoundTripsAndMissingFileIsNotFound() throws Exception {
        Playlist list = bells();
        list.setCurrentIndex(1);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // One Storage writes the file and a separate, empty Storage reads it back, so the copy can
        // only come from what was written to disk.
        new Playlist.Storage(list).save(app, "copy.json");
        Playlist.Storage storage = new Playlist.Storage();
        storage.load(app, "copy.json");
        // The rebuilt playlist must match the original by isSameAs and hasSameTracks, and keep its
        // current index and repeat mode.
        Playlist copy = storage.createPlaylist(app);
        assertTrue(copy.isSameAs(list));
        assertTrue(copy.hasSameTracks(list));
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        try {
            // Loading a name that was never saved must throw FileNotFoundException; catching it is
            // the expected path and fail() is reached otherwise.
            new Playlist.Storage().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // LOAD reports NOT_FOUND for this
        }
    }

    /** An expandable screen: NOT_FOUND, then expand and save; FRESH within a day; STALE after. */
    @Test
    public void expandableScreenLoadsExpandsAndSaves() throws Exception {
        AndroidHost host = new AndroidHost();
        ActivityController<Audio169679> first = Robolectric.buildActivity(Audio169679.class).setup();
        host.pump();
        Audio169679 screen = first.get();
        // The first PLAYLIST_NOT_LOADED broadcast carries the status name as a string in the
        // STATUS extra.
        assertEquals("NOT_FOUND", broadcasts("com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                .get(0).getStringExtra("com.valtavel.ssalmy.PlaylistManager.extra.STATUS"));
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("01 first light", ((AudioItem) ((AudioListAdapter) screen.recyclerView.getAdapter()).getItem(2)).title);
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        // The status reads SAVED once the first launch has expanded the arrays, and the file is
        // then expected on disk under FILE.
        assertEquals(PlaylistStatus.SAVED, Audio169679_PlaylistManager.getStatus(screen));
        File saved = new File(app.getFilesDir(), FILE);
        assertTrue(saved.exists());

        // The first screen is torn down and the broadcasts are cleared, so the LOADED and EXPANDED
        // counts below come only from the second launch.
        first.pause().stop().destroy();
        host.pump();
        shadowOf(app).clearBroadcastIntents();
        ActivityController<Audio169679> second = Robolectric.buildActivity(Audio169679.class).setup();
        host.pump();
        assertEquals(1, broadcasts("com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.PLAYLIST_LOADED").size());
        // No EXPANDED broadcast shows that the fresh file was used as it was, without reading the
        // arrays again.
        assertTrue(broadcasts("com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.PLAYLIST_EXPANDED").isEmpty());

        second.pause().stop().destroy();
        host.pump();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // savedAt is moved back 25 hours (25 × 60 × 60 × 1000 = 90,000,000 ms), past the one-day
        // limit, while the rest of the saved JSON is kept.
        json.put("savedAt", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        FileOutputStream out = new FileOutputStream(saved);
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildActivity(Audio169679.class).setup();
        host.pump();
        // The stale file is reported as not loaded with STALE, and the manager then expands
        // exactly once, as the next assert checks.
        assertEquals("STALE", broadcasts("com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                .get(0).getStringExtra("com.valtavel.ssalmy.PlaylistManager.extra.STATUS"));
        assertEquals(1, broadcasts("com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.PLAYLIST_EXPANDED").size());
    }

    @Test
    public void saveWithoutPlaylistEndsInErrorSaving() {
        // Clearing the static current playlist leaves SAVE with nothing to write.
        Audio169678_PlaylistManager.setCurrentPlaylist(null);
        // Only create() is run, so onHandleIntent can be called directly on the test thread
        // instead of going through startService.
        Audio169678_PlaylistManager manager = Robolectric.buildService(Audio169678_PlaylistManager.class).create().get();
        Intent save = new Intent("com.valtavel.ssalmy.Audio169678.PlaylistManager.action.SAVE");
        save.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", "Audio169678_playlist.json");
        manager.onHandleIntent(save);
        // The failure appears both in the status that readStatus returns and as the string
        // ERROR_SAVING on the manager's ERROR broadcast.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio169678_PlaylistManager.readStatus(manager));
        assertEquals("ERROR_SAVING", broadcasts("com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.ERROR")
                .get(0).getStringExtra("com.valtavel.ssalmy.PlaylistManager.extra.STATUS"));
    }

    /** A saved file that reads but holds no playlist ends each manager's load in ERROR_LOADING. */
    @Test
    public void savedFileWithoutPlaylistIsErrorLoading() throws Exception {
        AndroidHost host = new AndroidHost();
        // The same check runs for each of the three managers, each with its own file named after
        // its screen.
        for (String screen : new String[] {"Audio169678", "Audio169679", "Audio170154"}) {
            FileOutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE);
            // The file is valid JSON holding only a savedAt of now, so it is neither missing nor
            // stale, yet it contains no playlist.
            out.write(("{\"savedAt\":" + System.currentTimeMillis() + "}").getBytes(StandardCharsets.UTF_8));
            out.close();
            // setClassName routes the intent to the matching manager service; the screen name also
            // appears in the action and file name.
            app.startService(new Intent("com.valtavel.ssalmy." + screen + ".PlaylistManager.action.LOAD")
                    .setClassName(app, "com.valtavel.ssalmy." + screen + "_PlaylistManager")
                    .putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", screen + "_playlist.json"));
            host.pump();
            assertEquals(screen, "ERROR_LOADING", broadcasts("com.valtavel.ssalmy." + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                    .get(0).getStringExtra("com.valtavel.ssalmy.PlaylistManager.extra.STATUS"));
        }
        // After the failed loads the Audio169679 manager reports neither loading nor expanding, so
        // an error does not leave it marked busy.
        assertFalse(Audio169679_PlaylistManager.isLoadingOrExpanding(app));
    }

    /** A CANCEL before the EXPAND, on a manager that never built a playlist, is reported once. */
    @Test
    public void cancelBeforeExpandIsReportedOnce() {
        // Each manager's static playlist is set to its own bells() instance before any intent is
        // sent.
        Audio169678_PlaylistManager.setCurrentPlaylist(bells());
        Audio169679_PlaylistManager.setCachedPlaylist(bells());
        Audio170154_PlaylistManager.setCachedPlaylist(bells());
        AndroidHost host = new AndroidHost();
        for (Class<? extends Service> type : Arrays.asList(Audio169678_PlaylistManager.class,
                Audio169679_PlaylistManager.class, Audio170154_PlaylistManager.class)) {
            // A simple name such as Audio169679_PlaylistManager becomes
            // com.valtavel.ssalmy.Audio169679.PlaylistManager, the prefix of that manager's
            // actions and broadcasts.
            String manager = "com.valtavel.ssalmy." + type.getSimpleName().replace('_', '.');
            // The CANCEL goes straight into onStartCommand with start id 1, before the EXPAND is
            // queued through startService.
            host.service(type).onStartCommand(new Intent(manager + ".action.CANCEL"), 0, 1);
            app.startService(new Intent(manager + ".action.EXPAND").setClass(app, type));
            host.pump();
            List<Intent> errors = broadcasts(manager + ".broadcast.ERROR");
            // Exactly one ERROR broadcast per manager is expected. Broadcasts are not cleared
            // between iterations, but every manager's action prefix differs, so the counts stay
            // separate.
            assertEquals(manager, 1, errors.size());
            assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra("com.valtavel.ssalmy.PlaylistManager.extra.STATUS"));
        }
    }

    /** A CANCEL that arrives while the manager reads the track arrays. */
    public static class CancelledWhileExpanding extends Audio170154_PlaylistManager {
        @Override
        public Resources getResources() {
            // The real resources supply the assets, metrics and configuration for the wrapper, and
            // the actual array contents.
            final Resources real = super.getResources();
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // A CANCEL is delivered through onStartCommand before each array is returned,
                    // so it arrives while EXPAND is still reading its track arrays.
                    onStartCommand(new Intent("com.valtavel.ssalmy.Audio170154.PlaylistManager.action.CANCEL"), 0, 2);
                    return real.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelDuringExpandReportsCancelledExpanding() {
        Playlist.Builder template = new Playlist.Builder(app);
        template.cacheKey = "Audio170154/playlist_642963_631726_170154";
        // The cached playlist is built from a builder that was given a cache key and no track
        // arrays, so EXPAND has to read the arrays named in the intent.
        Audio170154_PlaylistManager.setCachedPlaylist(template.build());
        CancelledWhileExpanding manager = Robolectric.buildService(CancelledWhileExpanding.class).create().get();
        Intent expand = new Intent("com.valtavel.ssalmy.Audio170154.PlaylistManager.action.EXPAND");
        expand.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio170154_track_files);
        expand.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio170154_track_titles);
        expand.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio170154_track_descriptions);
        expand.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio170154_track_types);
        // onHandleIntent is called directly, so the overridden getStringArray runs inside this
        // call and the cancel lands in the middle of the expand.
        manager.onHandleIntent(expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio170154_PlaylistManager.getStatus(manager));
        List<Intent> errors = broadcasts("com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.ERROR");
        // Even though a CANCEL came in while the work ran, only one ERROR broadcast is sent.
        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra("com.valtavel.ssalmy.PlaylistManager.extra.STATUS"));
    }
}
