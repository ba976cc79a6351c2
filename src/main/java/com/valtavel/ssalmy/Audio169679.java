/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * steers a bound AudioService by sending it start intents whose actions come from the service
 * (start, pause, stop, previous, next). Information comes back by two routes: the
 * ServiceConnection hands over the service object, while broadcast receivers registered in onStart
 * and unregistered in onStop deliver playback state, seek position, now-playing text and
 * playlist-manager results. Shuffle and repeat modes are stored in shared preferences and copied
 * onto both the local playlist and the service's playlist. Context-menu actions run a permission
 * chain (write-settings, then storage, then SetRingtoneService) to set sounds, fetch track info
 * through async tasks shown in dialogs 3 (progress) and 2 (details), and manage cached downloads.
 */
package com.valtavel.ssalmy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu callback, so list taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio169679 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Static, so the value is shared by every instance of this activity in the process rather than
     * reset per instance.
     */
    private static boolean firstLaunch = true;

    /** Detects if parent exists and was recently seen. */
    private static ParentChecker parentChecker = new ParentChecker();

    /** Background color of the music controls. */
    private int toolbarColor;

    /** Requested permission type. */
    private int pendingRingtoneType = -1;

    /** List position of the item the pending request is for. */
    private int pendingPermissionPosition = -1;

    /** Current playlist. */
    private Playlist playlist;

    /** Status text. */
    private String statusText;

    /**
     * View references are looked up lazily with findViewById when null; onStop and playTrack set
     * some of them back to null so the next access finds the view in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** Colors of the music controls. */
    private int normalColor = -536870913;
    /**
     * Starts with the same value as normalColor; applyThemeColors derives it from the toolbar
     * theme's secondary colour, and the shuffle and repeat indicators use it for their off states.
     */
    private int accentColor = -536870913;

    /** True if activity will not be destroyed. */
    private boolean retainingInstance;

    /** Player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** List layout manager. */
    protected LinearLayoutManager layoutManager;

    /** True if service is bound. */
    private boolean serviceBound = false;

    /** True if binding to the service has been requested. */
    private boolean serviceBindRequested = false;

    /** Cache service. */
    private AudioCacheService cacheService;
    /**
     * Set true on connect and false on disconnect by cacheConnection.
     */
    private boolean cacheServiceBound;

    /** Cleared when the cache service disconnects. */
    private CacheHandle trackLoader;

    /** Updates the cached state of the playlist's files. */
    private CacheStateUpdateTask cacheUpdateTask;

    /** Audio service. */
    private AudioService audioService;

    /** If true start the refresh animation once the refresh action is available. */
    private boolean startProgressWhenReady;

    /** If true show a refresh action. */
    private boolean needRefreshAction;

    /** True if the playlist can be expanded. */
    private boolean playlistExpandable;

    /**
     * Each menu switch is checked twice: when onCreateItemContextMenu adds the item and again when
     * onContextItemSelected handles it. shareActionEnabled instead controls the share action in
     * the toolbar menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /** Current visibility step of the blinking time text. */
    private boolean blinkVisible = false;

    /** Handler for posting to the UI thread. */
    private final Handler handler = new Handler();

    /** App accent colour. */
    int appAccentColor = -1;

    /** Saved display rotation. */
    private int displayRotation = -1;

    /** Seek bar. */
    private SeekBar seekBar;

    /** Refresh menu item. */
    private MenuItem refreshMenuItem;

    /** Settings. */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Preference keys in the shared "com.valtavel.ssalmy.AudioActivity" file; values are enum
     * names written with name() and read back with valueOf by getShuffleMode and getRepeatMode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /** Toast. */
    private Toast toast = null;

    /** Analytics event name. */
    private static String getAnalyticsEventName() {
        // Lower-cases the literal and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Service connection. */
    private android.content.ServiceConnection serviceConnection = new android.content.ServiceConnection() {
        // Runs on the main thread once bindService has connected. The binder is cast to
        // ServiceBinder, so a binder of any other type would throw ClassCastException here.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binderService) {
            // The service object is taken from the binder's serviceReference, so the service must
            // run in this process for the cast to succeed.
            audioService = (AudioService) ((ServiceBinder) binderService).serviceReference.get();
            serviceBound = true;

            /* Resume progress updating. */
            updateSeekBar();
            // The receiver only starts the blinker on a Paused broadcast, so a service that was
            // already paused when this screen connected needs the blinker started here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            /* Hand the current playlist to the service or take over the service's one. */
            if (playlist != null && audioService != null) {
                // Two cases. If the service holds a non-empty playlist, the local one is replaced
                // by the service's instance only when isSameAs matches, so the list follows the
                // service's current index; a different non-empty playlist in the service is left
                // alone. If the service holds none or an empty one, the local playlist is pushed
                // to it.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The pair of startIndex = 0 and setAutoPlay(false) follows each handover
                        // of a playlist in this class; keep them together when adding another
                        // handover.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's instance so the rows draw the
                        // same object the service updates.
                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // The service had nothing to play, so it adopts this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                /* Play from the first track if a reset is pending. */
                if (Audio169679.this.resetProgressPending) {
                    // When a reset is pending, playback restarts from the first track once the
                    // service is reachable.
                    Audio169679.this.playTrack(0);
                    // Cleared immediately so a later reconnect does not restart from the top a
                    // second time.
                    Audio169679.this.resetProgressPending = false;
                }
            }
            // Indicators are refreshed even without a playlist, because the getters read
            // preferences first.
            updateShuffleIndicator(Audio169679.this.getShuffleMode());
            updateRepeatIndicator(Audio169679.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null, so checks on audioService != null still pass after a disconnect.
            serviceBound = false;
        }
    };

    /** Cache service connection. */
    private android.content.ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // Same unwrapping as for the audio service: the binder must be a ServiceBinder whose
            // serviceReference points at an AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Directs the cache service to this screen's own cache index file before anything else
            // asks it about cached uris.
            cacheService.selectFile("Audio169679_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            // trackLoader is tied to the cache connection, so it is dropped when that connection
            // goes away.
            trackLoader = null;
        }
    };

    /** Blink controller. */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
       public final void run() {
            // Each run sets visibility from the current flag and then flips it. blinkVisible
            // starts false, so consecutive runs give INVISIBLE, VISIBLE, INVISIBLE, and so on.
            // Callers that stop the blinker set the view VISIBLE themselves so it never stays
            // hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped only when the view exists, so the phase does not advance while the view
                // is missing.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Runnable to update progress bar. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every second only while the service reports playing, so the loop
            // ends by itself after a pause or stop and must be restarted by updateSeekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means unknown; the bar gets -1, which ProgressBar clamps to
                    // its minimum of 0, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repost goes through the seek bar's handler, so the callback runs on the
                    // UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns description of now playing resource.
     *
     * @param item audio resource
     * @return description of now playing resource, empty when there is nothing to describe
     */
    private String describeNowPlaying(AudioItem item) {
        // Builds "title (artist, album, year)" with only the non-empty parts, then appends the uri
        // for remote items, and wraps the result in the listening_to string. Example: title
        // "Song", artist "A", no album, year "1999", local item gives "Song (A, 1999)"; as a
        // remote item it becomes "Song (A, 1999) " followed by the uri.
        String details = "";
        if (item != null) {
            details = item.title;
            // Without a title the uri is used on its own; the artist, album and year part and the
            // remote uri suffix are both skipped because they sit in the else branch.
            if (details == null || details.length() <= 0) {
                details = (item.uri != null && item.uri.length() > 0) ? item.uri : "";
            } else {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one part is present, so a title with no
                // metadata stays bare, e.g. "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    details += " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            details += album;
                            if (hasYear) {
                                details += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                details += year;
                            }
                        }
                    }
                    details += ")";
                }
                // isRemote decides whether the uri is worth showing; local asset paths are left
                // out of the text.
                if (item.isRemote()) {
                    if (details.length() > 0) details += " ";
                    details += item.uri;
                }
            }
        }
        // An empty result means nothing to describe; the share paths then fall back to the app
        // title.
        return details.length() > 0 ? getString(R.string.listening_to, details) : "";
    }

    /**
     * Requests storage permission or sets ringtone from audio item.
     *
     * @param type permission request type
     * @param position position in list
     */
    private void requestStoragePermissionAndSet(int type, int position) {
        // Both pending fields are stored before branching because the dialog, the system prompt
        // and onRequestPermissionsResult run later and need them to find the item; the branches
        // below reset them to -1 once they finish.
        pendingRingtoneType = type;
        pendingPermissionPosition = position;

        // Only the storage permission is checked here; callers have already confirmed
        // write-settings permission through canWriteSettings before calling.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            /* Request external storage permission. */
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio169679.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                /* Explain why permission is needed. */
                final String request = getString(R.string.file_save_permission_request);
                // One listener serves both dialog buttons; which tells them apart. The positive
                // button reuses pendingRingtoneType (1, 2 or 3) as the request code so
                // onRequestPermissionsResult can tell which sound type was asked for.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // No reset here: the pending fields must survive until
                                // onRequestPermissionsResult, which clears them.
                                ActivityCompat.requestPermissions(Audio169679.this,
                                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the request so a later result or settings
                                // return does not act on an old position.
                                pendingRingtoneType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };

                // Dismissing with back or an outside tap fires neither button, so the cancel
                // listener clears the request the same way declining does.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingPermissionPosition = -1;
                    }
                };

                // The rationale dialog comes first only when the system says one should be shown,
                // typically after an earlier refusal.
                showPermissionDialog(request, onClickListener, onCancelListener);
            } else {
                /* Request permission. */
                ActivityCompat.requestPermissions(Audio169679.this,
                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        } else {
            /* Write permission is granted. */
            switch (type) {
                // Permission is already held, so the menu group is mapped straight to the
                // RingtoneManager type; pendingPermissionPosition was set from position at the
                // top, so both name the same row.
                case 1:
                    setAudioAs(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAs(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                // Group 3 is passed to setAudioAs as TYPE_ALARM. getTypeLabel accepts only the
                // three ringtone types and throws for 3.
                case 3:
                    setAudioAs(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The synchronous path ends here, so the request is cleared at once.
            pendingRingtoneType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Loads specified playlist file.
     *
     * @param maxAge maximum age of the file in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // Starts Audio169679_PlaylistManager as a service (not bound) to load the saved JSON
        // playlist; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
        // PlaylistManagerReceiver, and the latter triggers expandPlaylist.
        Intent intent = new Intent("com.valtavel.ssalmy.Audio169679.PlaylistManager.action.LOAD", null, Audio169679.this, Audio169679_PlaylistManager.class);
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", "Audio169679_playlist.json");
        // maxAge is passed through unchanged: onCreate passes 0 after restoring track-info state
        // and one day otherwise, and onRestart passes one day.
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** State of the track info request. */
    boolean showingTrackInfo;
    /**
     * Written from task listener callbacks and read when the next live-stream info request is
     * prepared; volatile makes each write visible to other threads. It is saved and restored under
     * the "LastBad7Html" key.
     */
    volatile String lastBadUri;
    /**
     * Non-null while an info request is pending or running; onPrepareDialog for dialog 3 reads it
     * to start the fetch, and it survives recreation as a Parcelable.
     */
    AudioItem trackInfoItem;
    /**
     * Held so the progress dialog's cancel listener, clearTrackInfo and onDestroy can cancel the
     * fetch.
     */
    TrackInfoTask trackInfoTask;

    /** State for track info dialog. */
    private View trackInfoView;
    /**
     * Texts shown by the info dialog (id 2); they are kept in fields and in the saved state so the
     * dialog can be filled again after recreation without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Restored after the dialog lays out by a runnable posted in onPrepareDialog, and captured
     * from the live scroll view in onSaveInstanceState.
     */
    int trackInfoScrollY;

    /** True if url differs from the last bad one. */
    private boolean isDifferentFromLastBad(String url) {
        // A null url counts as not different, so a live stream with no uri skips the metadata
        // fetch and shows empty info.
        return url != null && !url.equals(lastBadUri);
    }

    /** True if the cached copy of the given file exists on disk. */
    private boolean isCacheFileOnDisk(String path) {
        // Maps the uri to a file path through the cache service and checks the disk; false when
        // the service is not connected or the path is null or empty.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }
    /**
     * Stops a track info fetch that is still running.
     */
    void clearTrackInfo() {
        // Cancels with interruption allowed and drops the request so a late result has no item to
        // attach to.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
    }

    /**
     * Drops the info dialog, so the next showDialog(2) builds it anew with the current theme.
     */
    void checkGlassTheme() {
        // removeDialog discards the managed dialog, so the next showDialog(2) goes through
        // onCreateDialog and inflates a fresh trackInfoView.
        removeDialog(2);
    }

    /**
     * The info dialog opens at its top.
     */
    void switchToInfoTab() {
        trackInfoScrollY = 0;
    }


    /**
     * Shows audio info dialog.
     *
     * @param item audio item
     * @param info shoutcast info
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The task and item are cleared before the post, so code reading them in the meantime sees
        // no fetch running; the UI work is posted because this is called from task callbacks.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // handler was created on the main thread when the activity was constructed, so the
            // posted work runs there.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog (3) before opening the details dialog (2).
                    removeDialog(3);
                    final String NEWLINE = System.getProperty("line.separator");
                    // The comparison against TrackInfo.empty() is by identity, so it only
                    // recognises the empty case when empty() returns the same instance each call.
                    if (info != null && info != TrackInfo.empty()) {
                        // With a stream name the title becomes two lines apart from it, e.g.
                        // "Radio X", a blank line, then "Live".
                        if (info.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + NEWLINE + NEWLINE + info.getStreamName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status (online when the count is
                        // non-zero), current and unique listeners, peak, maximum and bitrate, each
                        // from a format string.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online)
                                                                   : getString(R.string.metadata_status_offline)) + NEWLINE +
                                             getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEWLINE +
                                             getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE +
                                             getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE +
                                             getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so those sections are blanked;
                    // onPrepareDialog hides any empty section.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // Setting the flag before showDialog makes onPrepareDialog fill the view and
                    // onSaveInstanceState keep the dialog across recreation.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Updates shuffle mode indicator.
     *
     * @param shuffleMode shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any other value get the shuffle icon tinted with accentColor; SHUFFLE
        // only changes the tint to normalColor and keeps the current drawable.
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default :
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets shuffle mode.
     *
     * @param shuffleMode shuffle mode
     * @param toastMessage toast message or null
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local playlist is reshuffled whenever SHUFFLE is chosen, even if it was already
        // shuffling.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist gets the same mode, but is reshuffled only when there is no local
        // playlist or hasSameTracks says the two differ; otherwise it is just flagged.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.valtavel.ssalmy.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode, which reads preferences first,
                // returns the new mode immediately afterwards.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Updates repeat mode indicator.
     *
     * @param repeatMode repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF gets the plain repeat icon with accentColor; ONE_TRACK swaps to the repeat-one
            // icon; ALL_TRACKS uses the plain icon; both active modes use normalColor.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The colorPrimary filter is replaced by the next call, so normalColor is what
                    // shows for ALL_TRACKS.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default :
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets repeat mode.
     *
     * @param repeatMode repeat mode
     * @param toastMessage toast message or null
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Unlike setShuffleMode, the service gets the repeat mode through its own setter rather
        // than on its playlist object; the local playlist and preferences are then updated in the
        // same order.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.valtavel.ssalmy.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Shows permission dialog.
     *
     * @param request request for user
     * @param listener on click listener
     * @param cancelListener on cancel listener
     */
    private void showPermissionDialog(String request, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener is used for OK and Cancel; the cancel listener covers dismissal by
        // back or an outside tap, which fires neither button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(request).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Updates play and pause button display.
     *
     * @param isPlaying true if playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this screen's playlist; when it
        // plays another playlist this screen offers play.
        boolean playPauseVisible = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(playPauseVisible ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(playPauseVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens dialog to request setting permission.
     *
     * @param type permission request type
     * @param position position in list
     */
    private void requestWriteSettingsPermission(int type, int position) {
        // WRITE_SETTINGS cannot be asked for with a runtime prompt, so the dialog explains and
        // sends the user to the system settings page instead; the pending fields carry the request
        // across that round trip.
        pendingRingtoneType = type;
        pendingPermissionPosition = position;

        /* Explain why permission is needed. */
        final String request = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        /* Open settings and wait for permission to be granted. */
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri opens the settings entry of this package only.
                        intent.setData(Uri.parse("package:com.valtavel.ssalmy"));
                        // Request code 50 is matched in onActivityResult, which re-checks
                        // canWriteSettings and continues into requestStoragePermissionAndSet.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingPermissionPosition = -1;
            }
        };

        showPermissionDialog(request, onClickListener, onCancelListener);
    }

    /**
     * Shows toast.
     *
     * @param message text to show
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is created lazily and reused, so a new message replaces the text of
            // the one already shown.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Sets up colors for theme. */
    private void applyThemeColors(int color) {
        // -1 asks for the toolbar theme's text colour; if that theme attribute does not resolve
        // (0), normalColor keeps its previous value.
        if (color == -1) {
            int defaultTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, defaultTheme));
            }
        } else {
            normalColor = color;
        }

        // accentColor falls back to normalColor and is replaced by the theme's secondary colour
        // derived from it when the theme resolves.
        accentColor = normalColor;
        int defaultTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (defaultTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, defaultTheme), normalColor);
        }

        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        final TextView nowPlayingText = (TextView)findViewById(R.id.track_title);
        if (nowPlayingText != null) nowPlayingText.setTextColor(normalColor);

        final TextView currentPositionText = (TextView)findViewById(R.id.time_current);
        if (currentPositionText != null) currentPositionText.setTextColor(normalColor);

        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        // Both indicators get accentColor here regardless of mode; the mode-specific tint is
        // applied again by updateShuffleIndicator and updateRepeatIndicator when the service
        // connects or a mode changes.
        final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setTextColor(normalColor);
    }

    /**
     * Set audio as phone ringtone, notification sound or alarm sound.
     *
     * @param position position in list
     * @param ringtoneType ringtone type
     */
    private void setAudioAs(int position, int ringtoneType) {
        // Three refusals come first, each showing a toast and returning without starting a
        // service: no mounted external storage, a live-stream item, and a ringtone request on a
        // device without telephony. getTypeLabel throws for any type other than the three ringtone
        // types, so ringtoneType must be one of them.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range position, including -1 from a cleared request, yields a null item
            // and the could-not-get-item toast.
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are still allowed without telephony; only the
                // phone ringtone is refused.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist's folder and the type go to SetRingtoneService, which
                // resolves the file; its result comes back as a broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets total time text.
     *
     * @param text total time text
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Plays track.
     *
     * @param position position of track in list
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is moved on the local playlist before the handover, so the service
            // receives the playlist already pointing at position; the TRACK_INDEX extra carries
            // the same index.
            playlist.setCurrentIndex(position);
        }
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The item is read from the adapter, not the playlist; with no adapter or no connected
        // service nothing is started, although the playlist index has already moved.
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // The handover repeats the startIndex and auto-play reset used at every other handover.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getStartAction(), null, Audio169679.this, audioService.getClass());
            intent.putExtra("com.valtavel.ssalmy.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the view reference makes updateSeekBar, which reloads the title only when
            // trackTitleView is null, show the new now-playing text.
            trackTitleView = null;
            // Without a bound service the same intent is used to bind; onServiceConnected then
            // calls updateSeekBar, otherwise it is called now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Sets current time text.
     *
     * @param text current time text
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Returns type label.
     *
     * @param type ringtone type
     * @return type label
     */
    private String getTypeLabel(int type) {
        final String label;
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException, so callers of setAudioAs must pass one of them.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM :
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Sets track title.
     *
     * @param text track title
     */
    private void setTrackTitle(String text) {
        // statusText is saved in onSaveInstanceState and compared against the no_track string by
        // the receiver, so it must be updated together with the view.
        statusText = text;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Expands playlist.
     */
    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays: an empty Playlist carrying the cache
        // key, current modes and owner class is placed in the manager's static cache, and the
        // manager fills it from the four array ids. The result arrives as PLAYLIST_EXPANDED, or as
        // ERROR with ERROR_EXPANDING; both stop the refresh animation.
        Intent intent = new Intent("com.valtavel.ssalmy.Audio169679.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio169679_PlaylistManager.class);

        /* Create playlist container and place it in the manager's cache. */
        Playlist.Builder builder = new Playlist.Builder(this);
        // The same cache key is used by the resource-built playlist in onCreate, so both paths
        // describe the same playlist.
        builder.cacheKey = "Audio169679/playlist_642963_631726_169679";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = Audio169679.this.getClass().getName();
        
        // The builder's result must be in the manager's cache before startService, because the
        // manager takes the playlist from there rather than from the intent.
        Audio169679_PlaylistManager.setCachedPlaylist(builder.build());

        /*
         * Initialize playlist manager with resource arrays.
         */
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio169679_track_files);
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio169679_track_titles);
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio169679_track_descriptions);
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio169679_track_types);
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", "Audio169679_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, which loadPlaylist reads
        // on later launches.
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation runs until PlaylistManagerReceiver handles the expanded or error
        // broadcast.
        startRefreshAnimation();
    }

    /** Refreshes playlist adapter. */
    private void refreshList() {
        // The adapter is created once with this activity as click and context-menu callback; later
        // calls only swap the playlist in.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                /* Create adapter if it doesn't exist. */
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio169679));
            } else {
                /* Change content. */
                final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            /* Scroll to last remembered position. */
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // getPreferences is private to this activity, separate from the shared AudioActivity
            // file; listIndex is written by savePlaybackState, and 0 is used on first run.
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }

            /* Play from the first track if a reset is pending. */
            if (resetProgressPending && playlist != null && audioService != null) {
                // isSameAs with the service's playlist decides whether a paused service is on this
                // list.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending reset restarts from track 0 only when the service is stopped, or
                // paused on another playlist; a paused service on the same playlist keeps its
                // place.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                // The flag is cleared even when no restart happened, so the reset applies at most
                // once.
                resetProgressPending = false;
            }
        }
    }

    /** True if playback should restart from the first track. */
    private boolean resetProgressPending;

    /** List view. */
    protected RecyclerView recyclerView;

    /**
     * Returns repeat mode.
     *
     * @return repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        /* Get from preferences. */
        SharedPreferences prefs = getSharedPreferences("com.valtavel.ssalmy.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Preferences win: getString falls back to OFF's name and valueOf never returns null,
            // so the playlist and service fallbacks below run only when getSharedPreferences
            // returns null. valueOf throws IllegalArgumentException for a stored name that is not
            // in the enum.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order is local playlist, then service, then OFF.
        if (mode == null) {
            /* Get from playlist. */
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                /* Get from audioService. */
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Returns shuffle mode.
     *
     * @return shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        /* Get from preferences. */
        SharedPreferences prefs = getSharedPreferences("com.valtavel.ssalmy.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Same scheme as getRepeatMode: the stored name or SEQUENTIAL, with the playlist, the
            // service and then SEQUENTIAL only as fallbacks.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            /* Get from playlist. */
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                /* Get from audioService. */
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /** Saves playback state. */
    private void savePlaybackState() {
        /* Get list view's currently visible position. */
        if (layoutManager != null) {
            // Only a completely visible row counts; NO_POSITION, for example with an empty list or
            // a row only partly shown, is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Nothing at all is saved when the layout manager is missing, because all writes sit
            // inside this block.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;

            /* Save current playlist index and position. */
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    // playerState and currentTrack are written only when a playlist exists;
                    // listIndex is written regardless.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Whether the service is controlling the current playlist.
     *
     * @return true if the service's playlist is the current one
     */
    private boolean isPlayingCurrentPlaylist() {
        // Sameness is decided by Playlist.isSameAs, not by object identity; false while no service
        // or no playlist is known.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** True if write permission is granted. */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 there is no runtime write-settings check, so true; from 23 on
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            canWrite = false;
        }
        return canWrite;
    }

    /** True if the device has a phone radio or its type cannot be found. */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, so the ringtone option stays
        // offered when the phone type cannot be read.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Starts refresh animation and disables refresh action. */
    private void startRefreshAnimation() {
        // Before the options menu exists there is no item to expand, so only
        // startProgressWhenReady is set; onCreateOptionsMenu calls this again once refreshMenuItem
        // is found.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            /* Will start progress when action is available. */
            startProgressWhenReady = true;
        }
    }

    /** Stops animation and enables refresh action. */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears the deferred request, so a menu created afterwards does not start the
        // animation.
        startProgressWhenReady = false;
    }

    /**
     * Updates seek bar and time.
     *
     */
    private void updateSeekBar() {

        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this screen's playlist; otherwise it
            // is disabled and the listener and buttons are left as they were.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // With a current track, max is set to the service's duration; progress and the
                // time labels use the same units through TimeFormatter.
                if (audioService.hasCurrentTrack()) {
                    /* Set max, progress and total time. */
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when the view reference was cleared, by playTrack
                    // or onStop.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    
                    int position = audioService.getPosition();
                    // -1 marks an unknown position and is shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 marks an unknown duration and is shown as "0:00".
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progressUpdater loop, which keeps reposting only while
                    // the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                /* Handle updates from user. */
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // fromUser filters out the setProgress calls made by this class, so only a
                        // drag seeks.
                        if (fromUser) {
                            if (audioService != null) {
                                // When the service plays another playlist the label follows the
                                // drag but no seek is sent.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                        /* No action. */
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                        /* No action. */
                    }
                });

                // Buttons are updated only in the enabled branch, since updatePlayPauseButtons
                // depends on the same current-playlist test.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A service on another playlist, or none, leaves the bar disabled so it cannot be
                // dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves playlist.
     */
    private void savePlaylist() {
        // Sends SAVE to the manager for the same JSON file loadPlaylist reads.
        Intent intent = new Intent("com.valtavel.ssalmy.Audio169679.PlaylistManager.action.SAVE", null, Audio169679.this, Audio169679_PlaylistManager.class);
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", "Audio169679_playlist.json");

        // The playlist goes to the manager through its static cache, set before startService, not
        // through the intent.
        Audio169679_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Passes a newly loaded playlist to the audio service, carrying over the
     * current track and playback state from the service's playlist.
     *
     * @param newPlaylist new playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called right after playlist has been set to newPlaylist, so the isEqualTo check below
        // compares the service's playlist with the new one. When the service already plays a list
        // the new one replaces, the current index and playback state are carried over; when it
        // plays an unrelated list, nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.init is called before the comparisons below.
                Playlist.init();
                // If isEqualTo already holds, no index carry-over is needed and only the playback
                // state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is on a different playlist: it is left untouched and
                        // setPlaylist is skipped.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only if its item there is the
                    // service's current item; otherwise the current item is searched for in the
                    // new list.
                    if (currentIndex == -1 ||
                        !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem playingFrom = audioService.getCurrentItem();
                        if (playingFrom != null) {
                            // Lookup by item first, then by uri. Example: index 2 in the service's
                            // list no longer holds the playing item, which is found at index 5 of
                            // the new list, so the new list is set to 5; if neither lookup finds
                            // it, the index stays -1 and is not applied.
                            currentIndex = newPlaylist.indexOf(playingFrom);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(playingFrom.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid index, including -1, leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including when
                // the isEqualTo branch was skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, so the new list is installed there.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Audio service receiver. */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so playback
     * of another playlist does not update these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The test is made once per broadcast, against the playlist and service held at that
            // moment.
            if (isPlayingCurrentPlaylist()) {
                if ("com.valtavel.ssalmy.broadcast.STATE_CHANGED".equals(action)) {
                    // STATE carries an enum name; valueOf below throws for a null or unknown name.
                    final String playbackState = intent.getStringExtra("com.valtavel.ssalmy.extra.STATE");
                    intent.getIntExtra("com.valtavel.ssalmy.extra.PLAYER_TYPE", 0);

                    // Preparing and Playing show the pause button, Stopped and Paused show play;
                    // every state except Paused stops the blinker and forces the time visible, and
                    // only Paused starts blinking.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        case Preparing :
                            /* Clear seek position. */
                            if (audioService != null) {
                                // During preparation the title comes from the service and the
                                // position is reset to 0 until playback starts.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            // The time view is set visible after stopping the blinker because the
                            // blinker may have left it hidden.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped :
                            // The seek bar is looked up again if needed because onStop clears the
                            // field.
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            /* Only clear title if still assigned. */
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Cleared only when the title does not already show the no_track
                                // text.
                                setTrackTitle("");
                            }
                            break;

                        case Playing :
                            /* Update track/seek position/total time. */
                            updateSeekBar();

                            // updateSeekBar just above restarts the progress loop for the new
                            // track.
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused :
                            updatePlayPauseButtons(false);
                            // Blinking the elapsed time marks the paused state.
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default :
                            break;
                    }

                    /* Update play indicator. */
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the whole list so the row indicator follows the
                    // current track.
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.valtavel.ssalmy.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while the seek bar is not looked up yet.
                    if (seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.valtavel.ssalmy.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.valtavel.ssalmy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.valtavel.ssalmy.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string; a non-empty text is
                    // blanked instead when the service is stopped and the title is not already the
                    // no_track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Example: service stopped, title "Song", new text "Song" gives an empty
                        // title; with title already the no_track text, the new text is shown.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            /* Only replace non-empty text. */
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.valtavel.ssalmy.broadcast.TRACK_CHANGED".equals(action) &&
                           "com.valtavel.ssalmy.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is excluded and gets no handling; ERROR shows its message in
                    // the title when one is present.
                    String errorText = intent.getStringExtra("com.valtavel.ssalmy.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /** Ringtone receiver. */
    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.valtavel.ssalmy.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valtavel.ssalmy.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Playlist receiver. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * LOADED and EXPANDED both replace the playlist, reapply the current modes, resync the service
     * and redraw; LOADED also saves and may restart blinking. NOT_LOADED falls back to
     * expandPlaylist, and ERROR stops the refresh animation for an ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Loaded from the JSON file.
            if ("com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                /* Hand the new playlist to the service if it controls the current one. */
                boolean syncService = audioService != null &&
                                      (audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().isSameAs(playlist));
 
                /* Save repeat/shuffle mode so they can be copied to new playlist. */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The service comparison and both mode reads happen before playlist is replaced;
                // afterwards isSameAs would compare against the new list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio169679_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null) {
                    // The cached playlist object becomes the screen's playlist, with the repeat
                    // and shuffle modes read above applied to it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service may receive the new list here already, when it was playing the
                    // old one.
                    syncServicePlaylist(playlist);

                    // Redraws the list and, if a reset is pending, restarts from the first track.
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back, so the saved file carries the reapplied
                    // modes.
                    savePlaylist();

                    // A service that held no playlist, or held the old one, is pointed at the new
                    // list again after the sync.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    /* Update track/seek position/total time. */
                    updateSeekBar();

                    // Restores the blinking time when the service is paused on this list, since no
                    // state broadcast accompanies a reload.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }

            } else if ("com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                /* Hand the new playlist to the service if it controls the current one. */
                boolean syncService = audioService != null &&
                                      (audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().isSameAs(playlist));
 
                /* Save repeat/shuffle mode so they can be copied to new playlist. */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same replacement as for LOADED, without the save or the blinker restart.
                Playlist newPlaylist = Audio169679_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The same second handover as after a load.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager's cache held no playlist, so the animation always
                // ends with this broadcast.
                stopRefreshAnimation();

            } else if (!"com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                       "com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name; valueOf throws for an unknown name.
                final String statusName = intent.getStringExtra("com.valtavel.ssalmy.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING has a reaction; other error statuses are ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING :
                            stopRefreshAnimation();
                            break;

                        default :
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The list position becomes each item's id and the action its group (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share); onContextItemSelected decodes both. An invalid position
        // leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; the header falls back to a
                // generic title otherwise.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item needs telephony as well as its switch, matching the refusal in
            // setAudioAs.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio169679_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from a resource array for the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int themeColor) {
        // -1 leaves the music controls' background as it is; any other value paints them.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        // themeColor is passed on as is; applyThemeColors treats -1 as the theme's default text
        // colour.
        applyThemeColors(themeColor);
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker is asked with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
        /* No action. */
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Code 50 is the write-settings round trip started by requestWriteSettingsPermission;
            // the result code is ignored and canWriteSettings is checked instead.
            case 50:
                if (canWriteSettings()) {
                    // Continues the chain only while both pending fields are still set;
                    // requestStoragePermissionAndSet stores them again.
                    if (pendingRingtoneType != -1 && pendingPermissionPosition != -1) {
                        requestStoragePermissionAndSet(pendingRingtoneType, pendingPermissionPosition);
                    }
                } else {
                    // The settings page was left without granting, so the request is dropped.
                    pendingRingtoneType = -1;
                    pendingPermissionPosition = -1;
                }
                break;
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the pendingRingtoneType values used in requestPermissions; a
        // denied or empty result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* Permission granted. */
                    setAudioAs(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* Permission granted. */
                    setAudioAs(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

             case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* Permission granted. */
                    setAudioAs(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Codes not raised by this activity go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including ones passed to super.
        pendingRingtoneType = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the current playlist to the service and starts it at the playlist's
            // current index, or 0 without a playlist; with no connected service the tap does
            // nothing.
            if (id == R.id.play) {
                // Unlike playTrack, this path neither binds nor refreshes the seek bar; the
                // STATE_CHANGED broadcast brings the update.
                if (audioService != null) {
                    /* Start service with the current track. */
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getStartAction(), null, Audio169679.this, audioService.getClass());
                    // PLAYER_TYPE is always sent as 0 from this screen, as in onStart.
                    intent.putExtra("com.valtavel.ssalmy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valtavel.ssalmy.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Audio169679.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio169679.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this list; otherwise just
                // the local index moves and the list redraws, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, Audio169679.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // previous and advance(MANUAL) apply the playlist's own rules for the
                        // shuffle order and wrap-around.
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, Audio169679.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Tapping the indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Tapping the repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
                // OFF again.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default :
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio169679_activity_title);

        /* Inflate view stub. */
        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub may be absent from the layout; every use after this null-checks what it finds.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the stub does not rename the inflated root, which keeps the id from its
            // own layout.
            viewStub.setInflatedId(View.NO_ID);
            // Hides the stub if inflation produced no view.
            if (viewStub.inflate() == null) {
            	viewStub.setVisibility(View.GONE);
            }
        }

        /* Set listeners. */
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        /* Initialize recycler view. */
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        /* Use a linear layout manager. */
        layoutManager = new LinearLayoutManager(this);
        // The same layout manager is used by refreshList to scroll and by savePlaybackState to
        // read the first visible row.
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; -1 marks it as not yet resolved.
        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        /* Init activity status. */
        boolean restoredFromPreviousInstance = false;
        // All track-info and refresh fields come back from the saved bundle; a missing key gives
        // false, null or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was pending or the details dialog was showing, which later makes
            // loadPlaylist accept a file of any age.
            restoredFromPreviousInstance = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh animation that was pending before recreation is started again when the
            // menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // No reset is requested at creation.
        resetProgressPending = false;
        
        // When the manager is idle, an expandable playlist is loaded from its JSON file and the
        // refresh action is shown, while a fixed one is built from the resource arrays right here.
        // When the manager is busy, its broadcast will deliver the playlist.
        if (!Audio169679_PlaylistManager.isLoadingOrExpanding(this)) {
            /* Check if file resources could be expanded. */
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio169679_track_types,
                                                       R.array.Audio169679_track_files);
            // Expandability is decided from the track types and files arrays by
            // Playlist.isExpandable.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start allows a saved file up to one day old (86,400,000 ms); after
                // restoring track-info state 0 is passed.
                loadPlaylist(!showingTrackInfo && !restoredFromPreviousInstance ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Fixed playlists skip the manager entirely and are built synchronously from the
                // four arrays.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.cacheKey = "Audio169679/playlist_642963_631726_169679";
                // withResources returns the builder used from here on, so the modes and owner are
                // set on its result.
                Playlist.Builder resourceBuilder = builder.withResources(this,
                                                                         R.array.Audio169679_track_files,
                                                                         R.array.Audio169679_track_titles,
                                                                         R.array.Audio169679_track_descriptions,
                                                                         R.array.Audio169679_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                // The playlist is ready at once, so the list is filled without waiting for a
                // broadcast.
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the saved flags are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio169679_track_types,
                                                           R.array.Audio169679_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its animation now; the expanded broadcast stops it.
            if (Audio169679_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        /* Control media volume buttons when audio activity is active. */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.setupContentAd(this, layout);

        /* Save rotation mode. */
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is kept in displayRotation.
            displayRotation = display.getRotation();
        }
        // -1 selects the theme's default text colour until the toolbar swatch supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        // Each start binds the audio service and registers three receivers; onStop undoes all of
        // it, so the two calls must stay paired.
        super.onStart();

        /* Get configured player type. */
        playerType = PodcastPreferences.getPlayerType(this);

        /* Bind the audio service unless already bound or requested. */
        if (!serviceBound && !serviceBindRequested) {
            // The requested flag blocks a second bind while the first has not yet called
            // onServiceConnected; onStop clears both flags.
            serviceBindRequested = true;
            // The intent only identifies AudioService for binding; playback starts through
            // startService elsewhere.
            final Intent intent = new Intent("com.valtavel.ssalmy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valtavel.ssalmy.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop sets the fields back
        // to null after unregistering, so a start never registers one twice.
        if (audioServiceReceiver == null) {
            /* Register for receiving audio service events. */
            final IntentFilter externalFilter = new IntentFilter();
            externalFilter.addAction("com.valtavel.ssalmy.broadcast.STATE_CHANGED");
            externalFilter.addAction("com.valtavel.ssalmy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            externalFilter.addAction("com.valtavel.ssalmy.broadcast.POSITION_CHANGED");
            externalFilter.addAction("com.valtavel.ssalmy.broadcast.TRACK_CHANGED");
            externalFilter.addAction("com.valtavel.ssalmy.broadcast.ERROR");
            externalFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Handles only the five actions added to the filter above.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, externalFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            /* Register for receiving ringtone events. */
            final IntentFilter ringtoneFilter = new IntentFilter();
            ringtoneFilter.addAction("com.valtavel.ssalmy.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.valtavel.ssalmy.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            /* Register for receiving playlist control events. */
            IntentFilter managerFilter = new IntentFilter();
            managerFilter.addAction("com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.valtavel.ssalmy.Audio169679.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // audioService is not cleared in onStop, so on a restart this can refresh from the earlier
        // connection before onServiceConnected runs again.
        updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /* Save track metadata request. */
        if (trackInfoItem != null) {
            // Written only while a request is pending; otherwise getParcelable returns null on
            // restore.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);

        /* Track info dialog state. */
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the details dialog is
        // showing; otherwise the saved value is left out and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The field is updated too, so a later onPrepareDialog in this instance scrolls to
                // the same place.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        /* Activity state. */
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        /* Status text. */
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        // Saving list position and playback index here covers leaving the screen as well as
        // recreation.
        super.onPause();

        /* Remember state. */
        savePlaybackState();
        // onRetainCustomNonConfigurationInstance sets it again when the activity is being
        // recreated for a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        /* Save playlist. */
        if (playlistExpandable && !Audio169679_PlaylistManager.isSavingOrExpanding(this)) {
            // The manager is asked to save only when it is not already saving or expanding.
            savePlaylist();
        }

        // The cache update task is cancelled with interruption allowed; its onPostExecute redraws
        // nothing once cancelled.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding covers a bind still in progress too, since the requested flag is part of the
        // test.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            // The bind-requested flag is reset only here, after unbinding.
            serviceBindRequested = false;
        }
        // Each receiver is unregistered and its field nulled so onStart can register a new one.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        /* Clear refs to movable views. */
        trackTitleView = null;
        // The seek bar reference is dropped, which is why updateSeekBar and the Stopped handler
        // look it up again.
        seekBar = null;

        // Also clears the deferred start, so a restarted activity does not resume an old
        // animation.
        stopRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its own icon; when disabled it is
        // removed from the menu.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a start that was deferred because the
        // menu did not exist yet is acted on now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshAnimation now finds refreshMenuItem set and expands it.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without the refresh action the field is nulled, so later animation calls fall back
            // to the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's own overload receives the inflater and false as extra arguments.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL counts as shuffle on.
                boolean isShuffle = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem mode = shuffleSubMenu.findItem(isShuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                int resId;
                // The checked radio item follows getRepeatMode; an unknown value checks "off".
                switch (getRepeatMode()) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem mode = repeatSubMenu.findItem(resId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemHandled = true;
        switch (item.getItemId()) {
            // The shared text prefers the service's now-playing text, ignoring the no_track
            // string, with the uri appended for a remote item; without a current service track it
            // describes the playlist's current item; with neither it names the app. Example:
            // remote item playing gives the listening_to text for the title, a space and the uri.
            case R.id.share : {
                String nowPlaying = "";
                // hasCurrentTrack is not tied to this screen's playlist, so the service's track is
                // shared even when it belongs to another list.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
                        !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The uri is appended even when the title was missing, giving just the uri.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    /* Use paused track. */
                    AudioItem audioItem = playlist.getCurrentItem();
                    // describeNowPlaying returns "" for a null item, which leads to the app-title
                    // fallback below.
                    nowPlaying = describeNowPlaying(audioItem);
                }
                // The app-title fallback covers every path that produced no text.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppTitle(this, appAccentColor));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            }
            case R.id.refresh :
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio169679.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on :
                // The shuffle items report unhandled after changing the mode, so the base class
                // also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Toast messages are null here because the checked submenu item already shows the
                // new state.
                menuItemHandled = false;
                break;
            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                menuItemHandled = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat items act only when a playlist exists; otherwise the base class receives
                // them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    menuItemHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    menuItemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    menuItemHandled = false;
                }
                break;
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                menuItemHandled = false;
                break;
        }
        // Any item left unhandled here goes on to the base class.
        return menuItemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position, as set in onCreateItemContextMenu; the group id selects the
        // action. Positions of -1 go to super.
        final int position = item.getItemId();

        boolean menuItemHandled = true;

        // A position of -1 is never handled here; the base class receives the item.
        if (position != -1) {

            // Groups 1 to 3 set sounds, 4 shares and 6 shows info; groups 11 to 19 act on
            // downloads, the cache and playback for the row.
            switch (item.getGroupId()) {
                case 1:
                    /* Ringtone. */
                    if (ringtoneMenuEnabled) {
                        // When write-settings is already granted, the storage step runs directly;
                        // otherwise the settings round trip comes first and rejoins through
                        // onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    /* Notification sound. */
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    /* Alarm sound. */
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    /* Share. */
                    if (shareMenuEnabled) {
                        // sendIntent stays null when the playlist or the item is missing, and the
                        // error toast is shown instead.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text;
                                text = describeNowPlaying(audioItem);
                                // describeNowPlaying gives "" only for a missing item or one with
                                // neither title nor uri; the app title fills in then.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppTitle(this, appAccentColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    /* Track info. */
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // The item is stored before showDialog so onPrepareDialog for dialog 3
                            // finds it and starts the fetch.
                            trackInfoItem = audioItem;
                            // Dialog 3 is the progress dialog; its onPrepareDialog starts the
                            // matching fetch task.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    /* Download and play. */
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        // Downloads are started only for cacheable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument is true here and false for group 12, matching
                                // the AUTOPLAY extra of the fallback intent.
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                // Without a connected cache service the request goes as a start
                                // intent with the application context, so it does not depend on
                                // this activity.
                                Intent intent = new Intent("com.valtavel.ssalmy.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.valtavel.ssalmy.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valtavel.ssalmy.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    /* Download. */
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.valtavel.ssalmy.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.valtavel.ssalmy.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valtavel.ssalmy.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    /* Cancel download. */
                    if (playlist != null && cacheService != null) {
                        // Cancel needs the connected cache service; there is no intent fallback
                        // for it.
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both start playback from the row's position.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    /* Pause. */
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(position)) {
                        // Pause and stop apply only when the service is on this playlist and the
                        // row is selectable.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, Audio169679.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    /* Stop. */
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, Audio169679.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    /* Replay from start. */
                    if (audioService != null && playlist != null) {
                        // restart records whether anything changed, so the list redraws only then.
                        boolean restart = false;
                        // On the service's own playlist the track seeks to 0 and the cache
                        // priority is reset; on another list only the priority is reset, and only
                        // when the cache service is connected.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Seeking to 0 restarts the current track in the service, not
                            // necessarily the track at position.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(position), 0);
                            }
                            restart = true;
                        } else {
                            // Without a cache service there is nothing to change for another
                            // playlist, so no redraw.
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(position), 0);
                                restart = true;
                            }
                        }

                        if (restart) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    /* Delete cached file. */
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes directly through the cache service when connected,
                            // otherwise as a DELETE start intent with the uri.
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.valtavel.ssalmy.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.valtavel.ssalmy.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default :
                    menuItemHandled = false;
                    break;
            }
        } else {
            menuItemHandled = false;
        }

        // Unhandled groups and position -1 go on to the base class.
        return menuItemHandled || super.onContextItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only expandable playlists are refreshed on restart: an EXPANDED manager status triggers
        // a new expansion, SAVED reloads the saved file, and any other status leaves the list as
        // it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio169679_PlaylistManager.getStatus(this);
            // PlaylistStatus is read from the manager, which keeps it between starts.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                /* Reload the saved playlist, allowing a copy up to one day old. */
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change, after onPause has cleared the flag, so it is true
        // through the following onDestroy only in that case.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Activity is destroyed. */
    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callbacks do not reach a destroyed activity.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The service reference survives onStop and is dropped only here.
        audioService = null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 3 starts the fetch and dialog 2 fills the details view; both are managed dialogs,
        // so this runs before every show.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                /* Start fetching info for the requested track. */
                final AudioItem item = trackInfoItem;
                // Three fetch routes: live streams use MetadataFetchTask unless the uri is the
                // last bad one, assets use AssetInfoTask on an asset file descriptor, and other
                // items use StreamInfoTask on the uri.
                if (item != null) {
                    // Live streams are checked against lastBadUri so a stream that failed before
                    // shows empty info at once instead of fetching again.
                    if (item.source.isLiveStream()) {
                        // The result of this check decides between a new fetch and an immediate
                        // empty result.
                        if (isDifferentFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTaskFinished(Object result) {
                                    // Any result type other than TrackInfo is treated as null.
                                    TrackInfo info = result instanceof TrackInfo ? (TrackInfo) result : null;
                                    // A null or empty result marks the uri bad, so the next
                                    // request for it skips the fetch.
                                    if (info == null || info == TrackInfo.empty()) {
                                        lastBadUri = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onTaskFailed(Exception error) {
                                    // A failure marks the uri bad as well and still opens the
                                    // details dialog with empty stream info.
                                    lastBadUri = item.uri;
                                    showTrackInfo(item, TrackInfo.empty());
                                }
                            });
                            // Kept so cancelling the progress dialog can cancel this task.
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        // Non-stream items share one listener that fills title, artist, album and
                        // year from the AudioInfo result.
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTaskFinished(Object result) {
                                // A result of another type gives empty fields, so only the item's
                                // own title and description show.
                                AudioInfo info = result instanceof AudioInfo ? (AudioInfo) result : null;
                                String title = info != null ? info.getTitle() : "";
                                String artist = info != null ? info.getArtist() : "";
                                String album = info != null ? info.getAlbum() : "";
                                String year = info != null ? info.getYear() : "";
                                // Clearing before removeDialog marks the fetch as finished before
                                // the progress dialog goes away.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The progress dialog is removed before the details dialog is
                                // shown.
                                removeDialog(3);
                                // An empty or missing tag title falls back to the item's title.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }

                            @Override
                            public void onTaskFailed(Exception error) {
                                // A failed lookup still shows the item's own title and description.
                                showTrackInfo(item, TrackInfo.empty());
                            }
                        };
                        // Assets are read through a file descriptor opened here on the calling
                        // thread; other items are fetched by uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                // Example: folder "audio" and uri "track1.mp3" give
                                // "audio/track1.mp3"; a null or empty folder uses the uri as is.
                                // playlist must be non-null here because its folder is read.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                                // openFd throws FileNotFoundException, an IOException, for an
                                // asset that cannot be opened as a descriptor, such as one stored
                                // compressed.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The cleanup is posted, so removeDialog runs after the current
                                // onPrepareDialog returns, and then empty info is shown.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Kept in trackInfoTask so cancelling the progress dialog stops it.
                            StreamInfoTask urlTask = new StreamInfoTask(listener);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, the progress dialog is removed again from a posted
                    // runnable.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }

            case 2:
                // Each section (artist, album, year, stream info, description) has a heading, a
                // rule and a text view, shown only when its text is non-empty; the title falls
                // back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // The title view is always shown.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The same show-or-hide pattern repeats for every section below.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is restored only when a description is
                            // present.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, when the content
                                // height is known.
                                scrollView.post(new Runnable() {   
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);  
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        // Dialog 3 is an indeterminate progress dialog and dialog 2 is the details view; other ids
        // go to the base class.
        switch (id) {
            case 3:
                /*
                 * Show progress indicator. If it is cancelled then cancel the
                 * pending info request.
                 */
                final ProgressDialog progressDialog = new ProgressDialog(this);
                // Cancelling the progress dialog stops the running fetch.
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Without a running task the cancel listener does nothing more than the dismissal
                // itself.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling clears both fields and removes the dialog, so the next
                        // request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                /* Show track info dialog. */
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel only clear showingTrackInfo; the dialog itself is kept and
                // refilled by onPrepareDialog the next time it is shown.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from restoring the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /** Updates cache states of the playlist's tracks in the background. */
    final class CacheStateUpdateTask extends AsyncTask<Void, AudioItem, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist, services and
         * helpers through it on a background thread.
         */
        Audio169679 activity;

        /**
         * Walks the playlist and adjusts each cached item's finished flag and status so they match
         * the disk and the service; returns whether anything changed so onPostExecute can redraw
         * the list.
         */
        @Override
        protected final Boolean doInBackground(Void... v) {
            boolean playlistDirty = false;

            // With no playlist or no cache service there is nothing to check and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both preference flags are read once per run.
                boolean deleteUnusedFiles = CachePreferences.isAutoDeleteEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only the service's own playlist can have a current item.
                    boolean isServiceTrackList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, serviceCurrent is AudioItem.empty();
                    // isServiceCurrent is always combined with isServiceTrackList below.
                    AudioItem serviceCurrent = isServiceTrackList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked once per track, so onStop's cancel ends the walk
                        // at the next item.
                        if (this.isCancelled()) break;

                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioPath = audioItem.uri;
                            // isSameTrack matches each row against the service's current item.
                            boolean isServiceCurrent = audioItem.isSameTrack(serviceCurrent);
                            if (activity.cacheService.isCached(audioPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioPath);
                                // A finished flag is reset unless auto-delete is on and the file
                                // exists. Example: finished, auto-delete off: reset and marked
                                // dirty; finished, auto-delete on, file on disk: kept.
                                if (cacheItem.finished && !(deleteUnusedFiles && activity.isCacheFileOnDisk(audioPath))) {
                                    activity.cacheService.setFinished(audioPath, false);
                                    playlistDirty = true;
                                }
                                CacheItem.Status internalState = cacheItem.status;
                                // With auto-download on, queued items that are cacheable and not
                                // live are started without autoplay.
                                if (autoDownload && internalState == CacheItem.Status.QUEUED) {
                                    boolean cacheAudioLink = audioItem.isCacheable() && !audioItem.source.isLiveStream();
                                    if (cacheAudioLink) {
                                        activity.cacheService.startDownload(audioItem.uri, false, false);
                                    }
                                } else if (internalState == CacheItem.Status.PLAYING ||
                                           internalState == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING status on any row other than the
                                    // service's current track is set to STOPPED.
                                    if (!isServiceTrackList || !isServiceCurrent) {
                                        activity.cacheService.setStatus(audioPath, CacheItem.Status.STOPPED);
                                        playlistDirty = true;
                                    }
                                }
                            }

                            // The service's current row is then set to STREAMING, PLAYING or
                            // PAUSED from the service's live state.
                            if (isServiceTrackList && isServiceCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioPath, CacheItem.Status.STREAMING);
                                        playlistDirty = true;
                                    } else {
                                        activity.cacheService.setStatus(audioPath, CacheItem.Status.PLAYING);
                                        playlistDirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioPath, CacheItem.Status.PAUSED);
                                    playlistDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the finished flags are checked.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (this.isCancelled()) break;
                        
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String audioPath = audioItem.uri;
                            // The same finished-flag rule as above, combined into one condition.
                            if (activity.cacheService.isCached(audioPath) &&
                                activity.cacheService.getItem(audioPath).finished &&
                                !(deleteUnusedFiles && activity.isCacheFileOnDisk(audioPath))) {
                                activity.cacheService.setFinished(audioPath, false);
                                playlistDirty = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCache = activity.cacheService;
                }
            }

            // The flag goes back to the main thread in onPostExecute.
            return new Boolean(playlistDirty);
        }
        
        @Override
        protected final void onCancelled() { 
        }  

        @Override
        protected final void onPostExecute(Boolean playlistDirty) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && playlistDirty) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
