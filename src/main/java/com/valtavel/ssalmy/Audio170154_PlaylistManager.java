/*
 * Runs playlist load, expand and save requests as intents queued to the IntentService worker
 * thread. Each result is reported through broadcasts and a status name kept in private
 * SharedPreferences. LOAD reads a stored playlist through Playlist.Storage and accepts it only
 * within a maximum age. EXPAND builds a fuller playlist from the cached one and four string-array
 * resources through Playlist.Builder, and can then save it; SAVE writes the cached playlist. The
 * static cachedPlaylist passes results between requests and to other components, while a CANCEL
 * intent is caught on the main thread in onStartCommand and stops work through the volatile
 * fields.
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

public class Audio170154_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and by callers through the static accessors. LOAD and a successful
     * EXPAND replace it, while EXPAND and SAVE read it. A null value makes EXPAND report
     * ERROR_EXPANDING and SAVE report ERROR_SAVING.
     */
    private static Playlist cachedPlaylist;

    /**
     * The Storage of the current load or save, replaced by each loadPlaylist or savePlaylist call.
     * It is volatile because onStartCommand and onDestroy set it to CANCELLED on the main thread
     * while the worker thread uses it.
     */
    private volatile Playlist.Storage storage;

    /**
     * Builder of the current expansion, held so the main thread can cancel it; nothing in this
     * class clears it afterwards.
     */
    private volatile Playlist.Builder expander;

    /**
     * In-memory copy of the last status given to setStatus. broadcastError reads it for the STATUS
     * extra, and onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and never reset in this class. From then on, LOAD requests with a
     * filename and EXPAND requests with a cached playlist handled by this instance report a
     * cancellation.
     */
    private volatile boolean cancelled;

    public Audio170154_PlaylistManager() {
        // The name labels the worker thread that IntentService creates for onHandleIntent.
        super("Audio170154_PlaylistManager");
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Reads the status last persisted by setStatus, so any component holding a ContextWrapper can
     * poll progress without a reference to the service. Returns UNKNOWN until a status is stored.
     * In this class values are written only through name(), so valueOf gets a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must match the preferences name used by setStatus, or reads and writes would use
        // different files.
        SharedPreferences prefs = context.getSharedPreferences("com.valtavel.ssalmy.Audio170154.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the preference once, so both comparisons test the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // On teardown a load that is running or pending is marked cancelled. While status is
        // SAVING, a save that has started is left to finish. A storage that has finished is
        // neither running nor pending and stays as it is.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.Storage.StorageState.CANCELLED;
        }
        // Stops an expansion that is still building when the service is destroyed.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel reaches work already
        // in progress on the worker thread. If it were handled in onHandleIntent, it would only
        // run after the current request ended.
        if ((intent != null) && ("com.valtavel.ssalmy.Audio170154.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.Storage.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent still goes to super below and is queued; onHandleIntent does
            // nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.valtavel.ssalmy.Audio170154.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 86,400,000 ms. Zero or a negative value turns off the age
                // check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra("com.valtavel.ssalmy.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading because the flag or the storage state can change on
                    // the main thread while loadPlaylist runs. A cancel takes priority over any
                    // playlist that was read.
                    if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Success keeps the FRESH status set by loadPlaylist. The cache is
                        // replaced before the broadcast, so receivers calling getCachedPlaylist
                        // see the new playlist.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                cachedPlaylist = playlist;
                                broadcast.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // No playlist and no cancel: the STATUS extra gives the reason, such
                            // as STALE for an old file, NOT_FOUND for a missing one or
                            // ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // Null or empty filename; broadcastError leaves out the FILENAME extra when it
                    // is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.valtavel.ssalmy.Audio170154.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean shouldSave = false;
                String broadcastPlaylistId = null;
                String filename = null;
                // Read once, so the whole request works on one playlist even if setCachedPlaylist
                // runs meanwhile.
                Playlist unexpanded = cachedPlaylist;
                Playlist expanded = null;
                if (unexpanded != null) {
                    broadcastPlaylistId = unexpanded.id;
                    // Resource ids of the four string arrays given to Builder.expand; a missing
                    // extra yields 0.
                    final int filesResId = intent.getIntExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.valtavel.ssalmy.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.valtavel.ssalmy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.valtavel.ssalmy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME");
                    // A save needs the SAVE_AFTER_EXPANDING flag. A null filename still passes the
                    // empty-string test; savePlaylist then rejects it with ERROR_SAVING.
                    shouldSave = (!"".equals(filename)) && intent.getBooleanExtra("com.valtavel.ssalmy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                    } else if (unexpanded != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a CANCEL arriving
                            // during the build can stop it.
                            expander = new Playlist.Builder(unexpanded.id, unexpanded.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.Builder builder = expander;
                                // Copies the metadata over because the Builder constructor takes
                                // only the id and title.
                                builder.description = unexpanded.description;
                                builder.author = unexpanded.author;
                                builder.artworkUrl = unexpanded.artworkUrl;
                                builder.options = unexpanded.options;
                                expanded = builder.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Picks one outcome to report: an early cancel, a cancel during the build,
                    // success, or failure.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel seen before expanding was already reported above.
                    } else if ((expander != null) && expander.isCancelled()) {
                        // The builder was cancelled from the main thread during expand, so its
                        // result is dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, broadcastPlaylistId);
                    } else {
                        // The cache is replaced and PLAYLIST_EXPANDED is sent before the optional
                        // save. Receivers therefore see the expansion before PLAYLIST_SAVED or the
                        // save error.
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                cachedPlaylist = expanded;
                                broadcast.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                sendBroadcast(broadcast);
                            }
                            if (shouldSave) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            // Reached when resources were null, leaving expanded null; the error
                            // carries the original playlist id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, broadcastPlaylistId);
                        }
                    }
                } else {
                    // No cached playlist, so broadcastPlaylistId is still null and the error
                    // carries only STATUS.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, broadcastPlaylistId);
                }
            } else if ("com.valtavel.ssalmy.Audio170154.PlaylistManager.action.SAVE".equals(action)) {
                // Writes cachedPlaylist. With valid input, savePlaylist sets SAVING again; with a
                // null playlist or filename, it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME");
                savePlaylist(cachedPlaylist, filename);
            } else if ("com.valtavel.ssalmy.Audio170154.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the storage finished without being cancelled or failing and the
     * saved time is within maxAgeMillisecs. Status becomes FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. After a cancel without failure it stays LOADING, and the caller then reports
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        storage = new Playlist.Storage();
        if (storage != null) {
            try {
                // Taken before load, so reading time does not count toward the file's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    // Nothing is read in this case.
                } else {
                    long age = now - storage.savedAtMillis;
                    // With the one-day default, a file saved 2 hours ago has age 7,200,000 ms and
                    // is FRESH. A file saved 25 hours ago has age 90,000,000 ms and is STALE. A
                    // saved time later than now gives a negative age, which is stale unless the
                    // check is off.
                    if ((maxAgeMillisecs <= 0L) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // A failure reported without an IOException, in load or createPlaylist.
                if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces storage so that a CANCEL can reach this save. Success sends PLAYLIST_SAVED and
     * returns early. A null playlist, a null or empty filename, or an IOException fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.Storage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the persisted copy. commit writes synchronously, so getStatus
     * elsewhere sees the new value once this returns. broadcastError reads the field, so this must
     * run first.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.valtavel.ssalmy.Audio170154.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status and only the non-null identifiers: LOAD and SAVE errors
     * pass a filename, EXPAND errors a playlist id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.STATUS", status.name());
        if ((filename != null)) {
            broadcast.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

}
