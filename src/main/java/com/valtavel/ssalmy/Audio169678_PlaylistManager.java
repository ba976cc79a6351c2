/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by broadcast. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can check progress through readStatus and the is...
 * helpers without binding to the service. The playlist lives in a static field shared by the three
 * actions: LOAD fills it from storage, EXPAND builds a new playlist from it plus string-array
 * resources, and SAVE writes it out, so EXPAND and SAVE need a playlist set first. CANCEL is seen
 * in onStartCommand on the main thread, so it can flag work already running.
 */
package com.valtavel.ssalmy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio169678_PlaylistManager extends IntentService {

    private static final String PREFERENCES = "com.valtavel.ssalmy.Audio169678.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the storage in use so CANCEL and onDestroy, on the main thread, can mark it cancelled.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.Builder expander;
    /**
     * Set by CANCEL on the main thread and checked by the worker before and after its steps.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each service instance and can be read by other components
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static final String ACTION_CANCEL = "com.valtavel.ssalmy.Audio169678.PlaylistManager.action.CANCEL";
    static final String ACTION_LOAD = "com.valtavel.ssalmy.Audio169678.PlaylistManager.action.LOAD";
    /**
     * Defaults to one day when absent; a value of 0 or less turns off the age check.
     */
    static final String EXTRA_MAX_AGE = "com.valtavel.ssalmy.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String ACTION_EXPAND = "com.valtavel.ssalmy.Audio169678.PlaylistManager.action.EXPAND";
    static final String EXTRA_FILES_RES_ID = "com.valtavel.ssalmy.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.valtavel.ssalmy.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valtavel.ssalmy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.valtavel.ssalmy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.valtavel.ssalmy.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valtavel.ssalmy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_SAVE = "com.valtavel.ssalmy.Audio169678.PlaylistManager.action.SAVE";

    static final String BROADCAST_PLAYLIST_LOADED = "com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_STATUS = "com.valtavel.ssalmy.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.valtavel.ssalmy.PlaylistManager.extra.PLAYLIST_ID";

    public Audio169678_PlaylistManager() {
        super("Audio169678_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the stored copy is stale, missing or unreadable, and setStatus records
     * which case applied. If the loader reports cancelled, the status is left unchanged; a failure
     * it reports without an IOException, in load or createPlaylist, is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new Storage for each load, so cancel paths act on the load in progress.
        loader = new Playlist.Storage();
        if (loader != null) {
            try {
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default one-day max age, a copy saved 25 hours ago is
                    // STALE and null is returned; a save time in the future gives a negative age
                    // and is also STALE.
                    long lastSavedMillis = nowMillis - loader.savedAtMillis;
                    if (maxAgeMillis > 0 && (lastSavedMillis < 0 || lastSavedMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                // Runs after the branch above, so a reported failure replaces FRESH.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a stored
     * name that is not a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with an
     * error broadcast; success returns early, so the tail runs only on bad input or an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Save the playlist.
            loader = new Playlist.Storage(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify receivers that saving has finished.
                Intent doneIntent = new Intent();
                doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                doneIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(doneIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Notify receivers of the error.
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in any component sees the new status once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; the filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errorIntent);
    }

    /**
     * These read the persisted status, not the field, so activities can call them whether or not a
     * service instance exists.
     */
    static boolean isExpanding(ContextWrapper activity) {
        return readStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load and a running or pending
        // expansion are cancelled.
        if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.Storage.StorageState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can flag work the worker
            // is doing now; the intent still reaches onHandleIntent, where it is ignored.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Storage.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even with intents still queued, and
                // onDestroy then cancels the loader and expander too.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                // An empty or missing filename fails at once with ERROR_LOADING, and nothing is
                // read.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back, and the current playlist is
                    // left as it was.
                    if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Notify activities.
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers calling getCurrentPlaylist
                                // see the new playlist; the broadcast itself carries only the
                                // filename.
                                setCurrentPlaylist(newPlaylist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The STATUS extra carries what loadPlaylist recorded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(errorIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist; without one it ends in
                // ERROR_EXPANDING with neither a filename nor an id.
                Playlist template = getCurrentPlaylist();
                if (template != null) {
                    final String templatePlaylistId = template.id;
                    // Each id defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a filename other than ""; a null filename passes
                    // this check, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                    } else if (template == null) {
                        newPlaylist = null;
                    } else {
                        // expand the playlist
                        Resources res = getResources();
                        if (res == null) {
                            newPlaylist = null;
                        } else {
                            // Kept in expander so CANCEL and onDestroy can stop it; the template's
                            // metadata is copied onto it before expanding.
                            expander = new Playlist.Builder(template.id, template.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.Builder builder = expander;
                                builder.description = template.description;
                                builder.author = template.author;
                                builder.artworkUrl = template.artworkUrl;
                                builder.options = template.options;
                                newPlaylist = builder.expand(files, titles, descriptions, trackTypes)
                                              .build();
                            }
                        }
                    }
                    // The outcomes are tested in order: a cancel already reported, a cancel during
                    // expansion, success, then failure.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel seen before expanding was already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, and the broadcast carries only the id, so
                            // receivers fetch the playlist through getCurrentPlaylist.
                            setCurrentPlaylist(newPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Saving starts after the EXPANDED broadcast, so the status then moves
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if none has been loaded or expanded,
                // savePlaylist gets null and reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
}
