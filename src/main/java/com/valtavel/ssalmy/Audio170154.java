/*
 * Shows a track list with a playback bar and drives playback through AudioService, which it binds
 * to and sends action intents to; a second binding reaches AudioCacheService for download and
 * cache work. The playlist is either built directly from four resource arrays or, when it is
 * expandable, loaded or expanded by the Audio170154_PlaylistManager service, which hands it back
 * through a static cache and a broadcast. Broadcast receivers registered in onStart and released
 * in onStop carry playback state, playlist results and ringtone results back into the views.
 * Context menu entries set system sounds after settings and storage permissions are granted, share
 * the track, or fetch track info shown through dialogs 3 (progress) and 2 (details). The local
 * playlist and the service's playlist are kept in step by isSameAs checks before any command or
 * broadcast touches them.
 */
package com.valtavel.ssalmy;

import android.Manifest;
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
 * Displays a track list with playback controls bound to {@link AudioService}.
 */
public class Audio170154 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.OnItemClickListener, AudioListAdapter.ContextMenuCreator {
  private static boolean logEnabled = true;

  /**
   * Static, so one checker serves every instance; isParentReachable asks it whether the parent
   * screen can be reached.
   */
  private static ParentChecker parentChecker = new ParentChecker();
  /**
   * -1 means not resolved yet; onCreate fills it from AppUtils, and it is later passed to
   * AppUtils.getAppTitle when share text falls back to the app title.
   */
  int accentColor = -1;

  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle; it is saved as "StatusText" so a recreated activity shows
   * the same title, and broadcast handling compares it with the no_track string before blanking
   * the title.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheStateTask cacheStateTask;
  private View trackInfoView;
  /**
   * Request code of a sound-setting action waiting on a permission: 1 ringtone, 2 notification, 3
   * alarm, -1 none. Every permission outcome path resets it to -1.
   */
  private int pendingPermissionRequest = -1;
  /**
   * List position of the track that the pending request applies to, or -1; read back by
   * onActivityResult and onRequestPermissionsResult once the permission step ends.
   */
  private int pendingPermissionPosition = -1;
  /**
   * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState and reapplied
   * in onPrepareDialog after the description is laid out.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by dialog 2; showTrackInfo fills them, onPrepareDialog copies them into the views,
   * and onSaveInstanceState/onCreate carry them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; onPrepareDialog for dialog 3 reads it to start the fetch,
   * and a non-null value restored in onCreate marks a fetch that was in progress.
   */
  AudioItem gettingTrackInfo;
  /**
   * The running info fetch, kept so cancelling the progress dialog, clearTrackInfo or onDestroy
   * can stop it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last live stream whose metadata fetch failed; dialog 3 skips a new fetch for that
   * same URI and shows empty info instead.
   */
  volatile String lastBadUri;
  /**
   * True when the resource arrays describe a playlist that the manager service must expand; it
   * selects the loading path in onCreate and enables saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshList starts track 0 and clears the flag.
   */
  private boolean needsRefresh;
  /**
   * Set true while the activity hands over a non-configuration instance and cleared again in
   * onPause.
   */
  private boolean retainingInstance;

  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single toast is reused, so each new message replaces the text of the one already showing
   * instead of queuing another.
   */
  private Toast toast = null;
  /**
   * Tint for the play, pause, prev and next controls and the time and title texts, and for the
   * shuffle and repeat indicators when they are active; applyThemeColors replaces the initial
   * value.
   */
  private int defaultTint = -536870913;
  /**
   * Tint for the shuffle and repeat indicators when their mode is off; derived from the toolbar
   * theme's secondary color, falling back to defaultTint.
   */
  private int accentTint = -536870913;

  /**
   * True from onServiceConnected until disconnect or onStop; together with serviceStarting it
   * stops onStart and playTrack from binding a second time.
   */
  private boolean serviceBound = false;
  /**
   * Set when a bind is requested and not yet connected; onStop unbinds if either this or
   * serviceBound is set.
   */
  private boolean serviceStarting = false;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean showShareAction = true;

  /**
   * The toolbar refresh item whose action view is expanded as a progress indicator; null when the
   * menu has not been built or the item was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show refresh progress made before the menu existed; onCreateOptionsMenu
   * replays it, and it is saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; true only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Current phase of the blinking time text, flipped on each blinker tick.
   */
  private boolean blinkState = false;

  boolean showingTrackInfo;
  /**
   * Bound to the looper of the thread that constructs the activity; showTrackInfo and the dialog 3
   * error paths post their dialog work through it.
   */
  private final Handler handler = new Handler();
  private Playlist playlist;
  private CacheHandle playlistTask;
  /**
   * Screen rotation read in onCreate; -1 until then or when no display is returned.
   */
  private int displayRotation = -1;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Connection to AudioService; on connect it records the service, refreshes the controls and
   * reconciles the service's playlist with the one this screen holds.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      // Must follow the assignment above, because updateSeekBar reads audioService to decide
      // whether the bar is enabled.
      updateSeekBar();

      // A paused service resumes blinking of the current time so the paused state stays visible
      // after the screen is rebuilt.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          // When the service already plays this same playlist, its instance is adopted so both
          // sides share the current index and state, and the list adapter is pointed at it.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            // startIndex 0 with autoplay off hands the playlist over without starting or
            // resuming playback.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // Only when the service holds no playlist or an empty one is ours handed over; a
          // different non-empty service playlist is left as it is.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        if (needsRefresh) {
          playTrack(0);
          needsRefresh = false;
        }
      }

      // Indicators follow the saved preferences, read after the service is known so the fallbacks
      // in getShuffleMode and getRepeatMode can use it.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService; on connect it selects the cache data file this screen uses.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.selectFile("Audio170154_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;

      // The cache handle is dropped when the cache service goes away.
      if (playlistTask != null) {
        playlistTask = null;
      }
    }
  };

  /**
   * Each tick toggles the current time text between visible and invisible; it is started on pause
   * and stopped on play, stop and preparing, which also force the text visible.
   */
  private BlinkController blinker = new BlinkController(
      new Runnable() {
        @Override
        public final void run() {
          if (currentTimeView != null) {
            if (blinkState) {
              currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
              currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkState = !blinkState;
          }
        }
      }
  );

  /**
   * Refreshes the seek bar and time text from the service and reposts itself one second later only
   * while the service is playing, so the loop ends on its own once playback stops; a position of
   * -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Implements OnItemClickListener
   * Causes the item at the given position to be played
   *
   * @param position The position of the item that was clicked.
   */
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a row that has no adapter position, are ignored.
    if (position >= 0) {
      playTrack(position);

      buildEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", followed by "
   * " and the URI when the item has a link. With no title the URI alone is used. The result is
   * wrapped by the listening_to string, or empty when there is nothing to describe.
   */
  private String buildListeningText(AudioItem audioItem) {
    String listeningTo = "";
    if (audioItem != null) {
      if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        listeningTo = audioItem.title;
        if (hasArtist || hasAlbum || hasYear) {
          listeningTo += " (";
          if (hasArtist) {
            listeningTo += artist;
            if (hasAlbum) {
              listeningTo += ", " + album;
            }
            if (hasYear) {
              listeningTo += ", " + year;
            }
          }
          else if (hasAlbum) {
            listeningTo += album;
            if (hasYear) {
              listeningTo += ", " + year;
            }
          }
          else if (hasYear) {
            listeningTo += year;
          }
          listeningTo += ")";
        }

        if (audioItem.isRemote()) {
          if (listeningTo.length() > 0) {
            listeningTo += " ";
          }
          listeningTo += audioItem.uri;
        }
      }
      else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
        listeningTo = audioItem.uri;
      }
    }
    return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
  }
  /**
   * Stops a track info fetch that is still running.
   */
  void clearTrackInfo() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;
  }

  /**
   * Drops the info dialog, so the next showDialog(2) builds it anew with the current theme.
   */
  void checkGlassTheme() {
    removeDialog(2);
  }

  /**
   * The info dialog opens at its top.
   */
  void switchToInfoTab() {
    trackInfoScrollY = 0;
  }


  /**
   * Called from the info task callbacks; it clears the in-flight task state at once, then posts
   * the dialog work through handler, removing progress dialog 3 and showing info dialog 2. Artist,
   * album and year are always blanked here, so only the title, stream statistics and description
   * appear.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
    trackInfoTask = null;
    gettingTrackInfo = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          // TrackInfo.empty() is compared by identity, so an empty result from any path shows only
          // the item's title.
          if ((trackInfo == null) || (trackInfo == TrackInfo.empty()) ) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          else {
            String endline = System.getProperty("line.separator");

            // With stream name "Radio X", the title becomes the item title, a blank line, then
            // "Radio X".
            if (trackInfo.getStreamName().length() > 0) {
              trackInfoTitle = audioItem.title + endline + endline + trackInfo.getStreamName();
            }
            else {
              trackInfoTitle = audioItem.title;
            }

            // Builds one status line each for online state, current and unique listeners, peak,
            // maximum listeners and bitrate, joined by the platform line separator.
            trackInfoShoutcast = (trackInfo.online != 0 ?
                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                endline +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + endline +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + endline +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + endline +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isDifferentFromLastBad(audioItem.uri);
        }
      });
    }
  }

  /**
   * This is true only for a non-null URI that differs from lastBadUri; a null URI never counts
   * as new.
   */
  private boolean isDifferentFromLastBad(String url) {
    return (url != null) && (!url.equals(lastBadUri));
  }

  /**
   * The list position is stored as each item's id, and the group id picks the
   * action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem audioItem = playlist.getItem(position);

        // The track info entry is added only for a non-null item, while the sound and share
        // entries depend only on their enabled flags.
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);

          menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device with a phone radio, matching the check
        // setSystemSound applies later.
        if (ringtoneMenuEnabled && hasCellularPhone()) {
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
  }

  /**
   * Both buttons share one listener that switches on whichButton; dismissing the dialog by back or
   * outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener action,
      DialogInterface.OnCancelListener cancel) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, action)
        .setNegativeButton(android.R.string.cancel, action)
        .setOnCancelListener(cancel)
        .create()
        .show();
  }

  /**
   * requestCode 1, 2 and 3 stand for ringtone, notification and alarm. position is the list
   * position of the track, which ends up as setSystemSound's position argument.
   */
  private void ensureStoragePermission(final int requestCode, int position) {
    // Stored first so the rationale dialog and onRequestPermissionsResult can find the action and
    // track after the asynchronous permission step.
    pendingPermissionRequest = requestCode;
    pendingPermissionPosition = position;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // When the system wants a rationale, the dialog is shown first and the permission is only
      // requested from its positive button, using the stored request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio170154.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                    // No button
                    pendingPermissionRequest = -1;
                    pendingPermissionPosition = -1;
                    break;

                  default:
                    pendingPermissionRequest = -1;
                    pendingPermissionPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
              }
            }
        );
      }
      else {
        // The result arrives in onRequestPermissionsResult under the same request code, which
        // picks the sound type there.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else {
      // satisfy the permission
      switch (requestCode) {
        case 1:
          setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setSystemSound(position, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingPermissionRequest = -1;
      pendingPermissionPosition = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
   * through; onCreate passes 0 while a track info dialog is being restored and one day otherwise.
   * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
   * PlaylistManagerReceiver expand the playlist instead.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.valtavel.ssalmy.Audio170154.PlaylistManager.action.LOAD", null, this,
        Audio170154_PlaylistManager.class);
    intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", "Audio170154_playlist.json");
    intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Explains why system settings access is needed; the positive button opens the system's write
   * settings screen for this package under request code 50, and onActivityResult resumes from
   * there with the stored request and position.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingPermissionRequest = requestCode;
    pendingPermissionPosition = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.valtavel.ssalmy"));
                startActivityForResult(intent, 50);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                // No button
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
                break;

              default:
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
          }
        }
    );
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingPermissionRequest != -1) && (pendingPermissionPosition != -1)) {
          ensureStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
        }
      }
      else {
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Null or empty messages are ignored; the toast is created on first use and then reused.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The view is looked up lazily and cached; onStop does not clear this cache, unlike the title
   * view.
   */
  private void setTotalTimeText(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * currentColor of -1 takes the default tint from the toolbar theme's text color; any other value
   * is used as is. The accent tint is the theme's secondary color with the default as fallback, so
   * without a toolbar theme both tints are equal.
   */
  private void applyThemeColors(int currentColor) {
    if (currentColor == -1) {
      int themeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeAttribute != 0) {
        defaultTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeAttribute));
      }
    }
    else {
      defaultTint = currentColor;
    }

    accentTint = defaultTint;

    int themeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeAttribute != 0) {
      accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeAttribute), defaultTint);
    }

    ImageView ib = (ImageView) findViewById(R.id.play);
    if (ib != null) {
      ib.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
    }

    ib = (ImageView) findViewById(R.id.pause);
    if (ib != null) {
      ib.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(defaultTint);
    }

    TextView trackTime = (TextView) findViewById(R.id.time_current);
    if (trackTime != null) {
      trackTime.setTextColor(defaultTint);
    }

    ImageView icon = (ImageView) findViewById(R.id.prev);
    if (icon != null) {
      icon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
    }

    icon = (ImageView) findViewById(R.id.next);
    if (icon != null) {
      icon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
    }

    icon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (icon != null) {
      icon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }

    icon = (ImageView) findViewById(R.id.indicator_repeat);
    if (icon != null) {
      icon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }

    trackTime = (TextView) findViewById(R.id.time_total);
    if (trackTime != null) {
      trackTime.setTextColor(defaultTint);
    }
  }

  /**
   * Gates every command and broadcast that concerns "our" playback: it is true only when the
   * service is known and its playlist isSameAs the one this screen shows.
   */
  private boolean isPlayingCurrentPlaylist() {
    return ((audioService != null) &&
        (playlist != null) &&
        (playlist.isSameAs(audioService.getPlaylist()))
    );
  }

  /**
   * Names the sound type for messages; any type other than ringtone, notification or alarm throws,
   * and callers here pass only those three.
   */
  private String getSoundTypeName(int soundType) {
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
  }

  /**
   * Hands the track at position to SetRingtoneService along with the playlist folder and type. It
   * refuses, with a toast, when external storage is not mounted, there is no playlist, the
   * position is invalid, the track is a live stream, or a ringtone is asked for on a device
   * without a phone radio.
   */
  private void setSystemSound(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem currentTrack = playlist.isValidIndex(position) ?
            playlist.getItem(position) : null;
        if (currentTrack != null) {
          if (currentTrack.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG
            ).show();
          }
          else {
            if (!hasCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG
              ).show();
            }
            else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.AUDIO_ITEM", currentTrack);
              intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG
      ).show();
    }
  }

  /**
   * The view is looked up lazily and cached; the blinker toggles the same cached view.
   */
  private void setCurrentTimeText(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * Marks index as current, then plays it only when the adapter has an item there and the service
   * is known. The playlist is handed over before the play intent carries TRACK_INDEX; clearing
   * trackTitleView makes the next updateSeekBar set the title from the service again.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.valtavel.ssalmy.extra.TRACK_INDEX", index);
        startService(intent);

        trackTitleView = null;

        // If the service is not bound yet the same intent is used to bind; otherwise the controls
        // are refreshed immediately.
        if (!serviceBound) {
          serviceStarting = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Stores the text in statusText before showing it, so the title survives recreation through the
   * saved state.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Seeds the manager's cached playlist with an empty builder that carries the cache key, current
   * modes and owner name, then asks the manager to build the playlist from the four resource
   * arrays and save it after expanding. PLAYLIST_EXPANDED or an ERROR broadcast ends the refresh
   * progress started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.valtavel.ssalmy.Audio170154.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio170154_PlaylistManager.class
    );

    Playlist.Builder builder = new Playlist.Builder(this);
    builder.cacheKey = "Audio170154" + "/playlist_" + 642963 + '_' + 631726 + '_' + 170154;
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerName = getClass().getName();
    Audio170154_PlaylistManager.setCachedPlaylist(builder.build());

    intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio170154_track_files
    );
    intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio170154_track_titles
    );
    intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio170154_track_descriptions
    );
    intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio170154_track_types
    );
    intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", "Audio170154_" + "playlist.json");
    intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshProgress();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps in the current playlist, then
   * scrolls to the row saved under "listIndex" by savePosition (0 when none was saved).
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new AudioListAdapter(
            this, this, this, playlist, R.layout.audio_list_row_audio170154));
      }
      else {
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      if (needsRefresh && (playlist != null) && (audioService != null)) {
        boolean playlistsAreEqual = playlist.isSameAs(audioService.getPlaylist());

        // && binds tighter than ||, so this plays track 0 when the service is stopped, or when it
        // is paused on a different playlist.
        if (audioService.isStopped() || (audioService.isPaused()) && (!playlistsAreEqual)) {
          playTrack(0);
        }

        needsRefresh = false;
      }
    }
  }

  /**
   * The "REPEAT_MODE" preference wins, defaulting to OFF; valueOf never yields null, so the
   * playlist and service fallbacks below run only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences settings = getSharedPreferences("com.valtavel.ssalmy.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode, using the "PLAYLIST_MODE" preference with SEQUENTIAL as the
   * default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences settings = getSharedPreferences("com.valtavel.ssalmy.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
          settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
      );
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Before Android M no runtime check exists, so settings count as writable.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE rules it
   * out.
   */
  private boolean hasCellularPhone() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  // True when the cached copy of the given track exists on disk
  private boolean cachedFileExists(String filename) {
    return (audioCacheService != null) &&
        (filename != null) && (filename.length() > 0) &&
        new File(audioCacheService.getFilePath(filename)).exists();
  }

  // Carries the service's current track and state over to a newly loaded playlist
  private void syncPlaylistWithService(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        // When the service plays a different but equal-content playlist that isSameAs the new one,
        // the current track is located in the new list: by the old index if it still points at the
        // service's current item, else by item, then by URI.
        Playlist.init();

        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            // A service playlist that is not the same playlist as the new one is left untouched.
            return;
          }

          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1 ||
              !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())
              ) {
            // See if it's there at all
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              trackIndex = newPlaylist.indexOf(audioItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
              }
            }
            else {
              trackIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }

        // The new playlist takes over the service's playback state, and the service then switches
        // to it.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
   * playback state and current index; commit writes synchronously before the activity is paused.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentPosition == -1) {
        currentPosition = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt("listIndex", currentPosition);
          if (playlist != null) {
            ed.putString("playerState", playlist.playbackState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /**
   * When the menu is not built yet the request is remembered in progressWhenReady and replayed by
   * onCreateOptionsMenu.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    }
    else {
      progressWhenReady = true;
    }
  }

  /**
   * Collapses the progress view if present and cancels any deferred start.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Looks the seek bar up again on each call, since onStop clears it. The bar is enabled only
   * while the service plays this screen's playlist; its maximum is the track duration, the title
   * is refreshed only when trackTitleView is not cached, and the one-second progress loop restarts
   * if the service is playing.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasCurrentTrack()) {
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int seekPosition = audioService.getPosition();

          // A position or duration of -1 is shown as "0:00".
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int durationMS = audioService.getDuration();

          if (durationMS != -1) {
            setTotalTimeText(TimeFormatter.format(durationMS));
          }
          else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            // Only user drags seek, and only while the service plays this playlist; the time text
            // follows the drag either way.
            if (fromTouch) {
              if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekbar) {

          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekbar) {

          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Passes the current playlist through the manager's static cache and asks the manager to write
   * it to the playlist JSON file; PLAYLIST_SAVED reports the result.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.valtavel.ssalmy.Audio170154.PlaylistManager.action.SAVE", null,
        this, Audio170154_PlaylistManager.class);

    intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", "Audio170154" + "_playlist.json");
    Audio170154_PlaylistManager.setCachedPlaylist(playlist);

    startService(intent);
  }

  /**
   * Exactly one of the two buttons is visible: pause only while playing this screen's playlist,
   * play in every other case.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE is shown with the default tint as active; SEQUENTIAL and any other mode reset the icon
   * and use the accent tint as inactive.
   */
  @SuppressWarnings("deprecation")
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (shuffleMode) {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        break;

        default:
        indicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Applies the mode to the local playlist, reshuffling it for SHUFFLE, and to the service's
   * playlist, whose copy is shuffled only when hasSameTracks reports it differs from ours. The
   * mode is then saved as "PLAYLIST_MODE", which getShuffleMode reads first.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean playlistsEqual = false;
        if (playlist != null) {
          playlistsEqual = servicePlaylist.hasSameTracks(playlist);
        }

        if (!playlistsEqual) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);

    SharedPreferences settings = getSharedPreferences("com.valtavel.ssalmy.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * OFF shows the plain repeat icon with the accent tint, ONE_TRACK the repeat-one icon and
   * ALL_TRACKS the repeat icon, both with the default tint.
   */
  @SuppressWarnings("deprecation")
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (repeatMode) {
      case OFF:
        indicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        indicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        indicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        break;

        default:
        indicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Sets the mode on the service and the local playlist, updates the indicator and saves
   * "REPEAT_MODE", so getRepeatMode returns it from then on.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences settings = getSharedPreferences("com.valtavel.ssalmy.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * Implements View.OnClickListener
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();

      // Play hands the playlist to the service and starts the current index, or 0 without a
      // playlist.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.valtavel.ssalmy.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.valtavel.ssalmy.extra.PLAYER_TYPE", 0);
          startService(intent);

          buildEventName();
          getActivityTitleForAnalytics();
        }
      }
    else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass()
          );
          startService(intent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()
              );
          startService(intent);
        }
      }
      else if (viewId == R.id.prev) {
        // While the service plays this playlist, prev and next go to the service; otherwise they
        // only move the local selection and redraw the list.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG
          ).show();
        }
      }
      else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG
          ).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the saved
        // preference.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on)
          );
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off)
          );
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
        // naming the new mode.
        switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song)
          );
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs)
          );
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off)
          );
          break;
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio170154_activity_title);

    // The controls stub is inflated before the buttons are looked up, since they live inside it.
    // An inflated id of View.NO_ID keeps the inflated root's own id.
    ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
    if (vs!= null) {
      vs.setLayoutResource(R.layout.music_controls);
      vs.setInflatedId(View.NO_ID);
      if (vs.inflate() == null) {
        vs.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton pb = (ImageButton) findViewById(R.id.prev);
    if (pb != null) {
      pb.setOnClickListener(this);
    }

    pb = (ImageButton) findViewById(R.id.next);
    if (pb != null) {
      pb.setOnClickListener(this);
    }

    ImageButton sb = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (sb != null) {
      sb.setOnClickListener(this);
    }

    sb = (ImageButton) findViewById(R.id.indicator_repeat);
    if (sb != null) {
      sb.setOnClickListener(this);
    }

    // The list rows have fixed size, so item changes do not trigger a relayout of the RecyclerView
    // itself.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppUtils.getAccentColor(this);
    }

    boolean restoringTrackInfo = false;
    // Restores the track info dialog state and the refresh flags; restoringTrackInfo records
    // whether a dialog was shown or a fetch was running, which shortens the playlist load age
    // below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUri = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
      restoringTrackInfo = showingTrackInfo || (gettingTrackInfo != null);

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    needsRefresh = false;

    // With the playlist manager idle, an expandable playlist is loaded from its saved file and
    // arrives later by broadcast; otherwise the playlist is built here from the resource arrays
    // and shown at once.
    if (!Audio170154_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio170154_track_types,
          R.array.Audio170154_track_files
      );
      if (playlistExpandable) {
        needRefreshAction = true;

        // The maximum age is 0 when a track info dialog is being restored, otherwise one day.
        loadPlaylist(
            showingTrackInfo || restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS
        );
      }
      else {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.cacheKey = "Audio170154" + "/playlist_" + 642963 + '_' + 631726 + '_' + 170154;
        builder = builder.withResources(this,
            R.array.Audio170154_track_files,
            R.array.Audio170154_track_titles,
            R.array.Audio170154_track_descriptions,
            R.array.Audio170154_track_types
        );
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        playlist = builder.build();

        refreshList();
      }
    }
    else {
      // The manager is busy, so this instance waits for its broadcast; only a fresh start
      // recomputes expandability, while a restore keeps the saved flags.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio170154_track_types,
            R.array.Audio170154_track_files
        );
        needRefreshAction = playlistExpandable;
      }

      // An expansion still in progress restarts the refresh spinner, which was stopped in the
      // previous instance's onStop.
      if (Audio170154_PlaylistManager.isExpanding(this)) {
        // Start the progress meter
        startRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.setupContentAd(this, contentLayout);

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Initial tints come from the toolbar theme; onToolbarSwatchReady may apply them again with a
    // concrete color.
    applyThemeColors(-1);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio170154_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this,
        "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int currentColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (llMusicControls != null) {
        llMusicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(currentColor);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    case R.id.refresh:
      // Get new track list.
      savePosition();
      expandPlaylist();

      buildEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;

    // Repeat items count as handled only when a playlist exists; the shuffle items leave handled
    // false, so the superclass also receives them.
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.share: {
        // Share text prefers the service's now-playing text, skipping the no_track placeholder,
        // followed by the URI of a remote current item; otherwise the playlist's current item is
        // described; the app title is the last fallback.
        String listeningTo = "";
        if ((audioService != null) && (audioService.hasCurrentTrack())) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null) {
            if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
              listeningTo = getString(R.string.listening_to, trackTitle);
            }
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (audioItem.isRemote()) {
              if (listeningTo.length() > 0) {
                listeningTo += " ";
              }
              listeningTo += audioItem.uri;
            }
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)){
          listeningTo = buildListeningText(playlist.getCurrentItem());
        }

        if (listeningTo.length() == 0) {
          listeningTo = getString(R.string.listening_to, AppUtils.getAppTitle(this, accentColor));
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        startActivity(sharingIntent);
        handled = true;
      }
      break;

    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass()
            );
        startService(intent);
      }
      handled = true;
      break;
    }

    return handled || (super.onOptionsItemSelected(item));
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Start and register (bind) the player service
    if ((!serviceBound) && (!serviceStarting)) {
      serviceStarting = true;

      Intent intent = new Intent("com.valtavel.ssalmy.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.valtavel.ssalmy.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter localIntentFilter = new IntentFilter(
          "com.valtavel.ssalmy.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.valtavel.ssalmy.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.valtavel.ssalmy.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.valtavel.ssalmy.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.valtavel.ssalmy.broadcast.ERROR");
      localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, localIntentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter localIntentFilter = new IntentFilter(
          "com.valtavel.ssalmy.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.valtavel.ssalmy.SetRingtoneService.ERROR");
      localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, localIntentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter localIntentFilter = new IntentFilter(
          "com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.PLAYLIST_LOADED"
      );
      localIntentFilter.addAction("com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, localIntentFilter);
      }
    }

    updateSeekBar();
  }

  @Override
  protected void onPause() {
    super.onPause();

    savePosition();
    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save any changes in the playlist
    if (playlistExpandable) {
      if (!Audio170154_PlaylistManager.isExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheStateTask != null) {
      cacheStateTask.cancel(true);
      cacheStateTask = null;
    }

    if (serviceBound || serviceStarting) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
    }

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

    trackTitleView = null;

    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.refresh();

      // Have we already expanded the playlist?
      PlaylistStatus status = Audio170154_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBadUri);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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

    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);


    outState.putString("StatusText", statusText);

  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;

    int position = item.getItemId();

    if (position != -1) {
      switch (item.getGroupId()) {
        case 1:
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;

        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;

        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;

        case 4: {
          if (shareMenuEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem currentItem = playlist.getItem(position);

              if (currentItem != null) {
                String listeningTo = buildListeningText(currentItem);
                if (listeningTo.length() == 0) {
                  listeningTo = getString(R.string.listening_to, AppUtils.getAppTitle(this, accentColor));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
                ).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
        }
        break;

        case 6: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.source.isLiveStream();

              // Showing dialog 3 triggers onPrepareDialog, which starts the actual fetch for
              // gettingTrackInfo.
              gettingTrackInfo = audioItem;
              showDialog(3);
            }
          }
        }
        break;

        // Groups 11 and 12 download a cacheable, non-live item through the bound cache service, or
        // by an intent to it when unbound; the last flag differs, autoplay true for 11 and false
        // for 12.
        case 11: { // Download and play
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLiveStream())) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true);
              }
              else {
                Intent intent = new Intent("com.valtavel.ssalmy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.valtavel.ssalmy.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.valtavel.ssalmy.extra.AUTOPLAY", true);
                startService(intent);
              }

              buildEventName();
              getActivityTitleForAnalytics();
            }
          }
        }
        break;

        case 12: { // Download only
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLiveStream())) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, false);
              }
              else {
                Intent intent = new Intent("com.valtavel.ssalmy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.valtavel.ssalmy.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.valtavel.ssalmy.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;

        case 13: { // Cancel Caching
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;

        case 14: {
          playTrack(position);

          buildEventName();
          getActivityTitleForAnalytics();
        }
        break;

        case 15: {
          playTrack(position);

          buildEventName();
          getActivityTitleForAnalytics();
        }
        break;

        case 16: { // Pause
          // Pause and stop apply only when the service plays this playlist and the position is
          // selectable.
          if ((audioService != null) && (playlist != null)) {
            boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
            if (playlistsEqual && playlist.isSelectable(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              Intent intent = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass()
              );
              startService(intent);
            }
          }
        }
        break;

        case 17: { // Stop
          if ((audioService != null) && (playlist != null)) {
            boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
            if (playlistsEqual && playlist.isSelectable(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              Intent intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass()
              );
              startService(intent);
            }
          }
        }
        break;

        case 18: {  // Restart from beginning
          // Restarting seeks to 0 only when the service plays this playlist; in both branches the
          // cache priority of that URI is set to 0 when the cache service is bound, and the list
          // is redrawn if anything changed.
          if ((audioService != null) && (playlist != null)) {
            boolean needRefresh = false;
            boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
            if (playlistsEqual && playlist.isSelectable(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setPriority(playlist.getUri(position), 0);
              }
              needRefresh = true;
            }
            else {
              if (audioCacheService != null) {
                audioCacheService.setPriority(playlist.getUri(position), 0);
                needRefresh = true;
              }
            }

            if (needRefresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;

        case 19: {  // Delete from cache
          // Deletes the cached file directly when the cache service is bound, otherwise through a
          // DELETE intent carrying the URI.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteFile(audioItem.uri);
              } else {
                Intent intent = new Intent(
                    "com.valtavel.ssalmy.AudioCache.action.DELETE", null,
                    getApplicationContext(),
                    AudioCacheService.class
                );
                intent.putExtra("com.valtavel.ssalmy.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
        }
        break;

        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    }
    else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * pendingPermissionPosition holds the list position saved by ensureStoragePermission; the sound
   * type comes from the request code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // A denied or cancelled request sets nothing; the pending position is valid here because
    // ensureStoragePermission stored it before requesting.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    // Cleared after every outcome, including request codes passed to the superclass.
    pendingPermissionRequest = -1;
    pendingPermissionPosition = -1;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    SubMenu submenu;
    MenuItem subItem;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      submenu = item.getSubMenu();
      if (submenu != null) {
        subItem = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        subItem = submenu.findItem(id);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        dialog = builder
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int whichButton) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }
      break;

      case 3: {
        // An indeterminate progress dialog; cancelling it stops a running fetch and removes the
        // dialog so the next showDialog(3) builds and prepares a new one.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(3);
            }
          }
        });
      }
      break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Each of the five sections shows its heading, rule and text only when the text is non-empty,
    // and hides all three otherwise; a missing title shows the track_has_no_title string.
    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
              titleText.setText(trackInfoTitle);
            } else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }

          View head = trackInfoView.findViewById(R.id.artist_heading);
          View rule = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (head != null) {
              head.setVisibility(View.VISIBLE);
            }
            if (rule != null) {
              rule.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (head != null) {
              head.setVisibility(View.GONE);
            }
            if (rule != null) {
              rule.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          head = trackInfoView.findViewById(R.id.album_heading);
          rule = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (head != null) {
              head.setVisibility(View.VISIBLE);
            }
            if (rule != null) {
              rule.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (head != null) {
              head.setVisibility(View.GONE);
            }
            if (rule != null) {
              rule.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          head = trackInfoView.findViewById(R.id.year_heading);
          rule = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (head != null) {
              head.setVisibility(View.VISIBLE);
            }
            if (rule != null) {
              rule.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (head != null) {
              head.setVisibility(View.GONE);
            }
            if (rule != null) {
              rule.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          head = trackInfoView.findViewById(R.id.shoutcast_heading);
          rule = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (head != null) {
              head.setVisibility(View.VISIBLE);
            }
            if (rule != null) {
              rule.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (head != null) {
              head.setVisibility(View.GONE);
            }
            if (rule != null) {
              rule.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          head = trackInfoView.findViewById(R.id.description_heading);
          rule = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (head != null) {
              head.setVisibility(View.VISIBLE);
            }
            if (rule != null) {
              rule.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The saved scroll offset is applied after layout via post, since scrolling before
                // the text is measured has no effect; it runs only when a description is present.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (head != null) {
              head.setVisibility(View.GONE);
            }
            if (rule != null) {
              rule.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (id == 3) {
      // Live streams fetch metadata only when their URI differs from lastBadUri; otherwise the
      // dialog opens with empty info. Other items use the asset reader for bundled files and the
      // stream reader for everything else.
      final AudioItem audioItem = gettingTrackInfo;
      if (audioItem != null) {
        if (audioItem.source.isLiveStream()) {
          if (isDifferentFromLastBad(audioItem.uri)) {
            gettingTrackInfo = audioItem;
            final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
              @Override
              public final void onTaskFinished(Object trackInfo) {
                // A result that is not a TrackInfo is shown as empty info.
                showTrackInfo(audioItem, trackInfo instanceof TrackInfo ? (TrackInfo) trackInfo : TrackInfo.empty());
              }

              @Override
              public final void onTaskFailed(Exception error) {
                // Remembering the failed URI makes the next request for the same stream skip the
                // fetch.
                lastBadUri = audioItem.uri;
                showTrackInfo(audioItem, TrackInfo.empty());
              }
            };
            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[] { audioItem.uri });
          }
          else {
            showTrackInfo(audioItem, TrackInfo.empty());
          }
        }
        else {
          gettingTrackInfo = audioItem;
          final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
            @Override
            public final void onTaskFinished(Object trackInfo) {
              showTrackInfo(audioItem, trackInfo instanceof TrackInfo ? (TrackInfo) trackInfo : TrackInfo.empty());
            }

            @Override
            public final void onTaskFailed(Exception error) {
              showTrackInfo(audioItem, TrackInfo.empty());
            }
          };
          if (audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            trackInfoTask = assetTask;
            try {
              String filename = audioItem.uri;
              String folder = playlist.folder;
              // Bundled files are opened relative to the playlist folder: folder "audio" and file
              // "a.mp3" give "audio/a.mp3"; an empty or null folder uses the file name alone.
              String pathname = (folder == null || "".equals(folder)) ? filename : (folder + "/" + filename);
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(pathname) });
            }
            catch (IOException e) {
              // If the asset cannot be opened the fetch state is cleared and the progress dialog
              // is replaced by a toast.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfo = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                    showToast(getString(R.string.stream_not_available));
                  }
                });
              }
            }
          }
          else {
            StreamInfoTask streamTask = new StreamInfoTask(callback);
            trackInfoTask = streamTask;
            streamTask.execute(new String[] { audioItem.uri });
          }
        }
      }
      else {
        // With no item to fetch, the progress dialog is removed and a toast is shown.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
              showToast(getString(R.string.stream_not_available));
            }
          });
        }
      }
    }
  }

  /**
   * Applies playback broadcasts from the service to the controls, and ignores all of them while
   * the service plays a playlist other than this screen's.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // If the current playlist is not the same playlist the service is running,
      // ignore the broadcasts
      if (isPlayingCurrentPlaylist()) {
        if ("com.valtavel.ssalmy.broadcast.STATE_CHANGED".equals(action)) {
          String playbackState = intent.getStringExtra("com.valtavel.ssalmy.extra.STATE");
          intent.getIntExtra("com.valtavel.ssalmy.extra.PLAYER_TYPE", 0);

          switch (AudioService.PlaybackState.valueOf(playbackState))
          {
            // Playing refreshes the seek bar and stops the blink with the time visible; Paused
            // starts the blink.
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);

              if (blinker != null) {
                if (currentTimeView != null) {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              break;

            case Paused:
              updatePlayPauseButtons(false);

              if (blinker != null) {
                blinker.start();
              }
              break;

            case Stopped:
              // Stopped resets the bar and time to zero and blanks the title unless it already
              // shows the no_track placeholder.
              if (seekBar == null) {
                seekBar = (SeekBar) Audio170154.this.findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");

              updatePlayPauseButtons(false);

              if (blinker != null) {
                if (currentTimeView != null) {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }

              if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle("");
              }
              break;

            // Preparing shows the service's title and the pause button at once, before playback
            // actually starts.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);

              if (blinker != null) {
                if (currentTimeView != null) {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
          }

          // The list is redrawn after any state change so row indicators follow the playback
          // state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.valtavel.ssalmy.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // A missing position extra is treated as 0.
            int seekPosition = intent.getIntExtra("com.valtavel.ssalmy.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        }
        else if ("com.valtavel.ssalmy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String trackTitle = intent.getStringExtra("com.valtavel.ssalmy.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track placeholder; while stopped, a non-empty text is
          // blanked unless the title already shows the placeholder.
          if ((trackTitle == null) || (trackTitle.length() == 0)) {
            trackTitle = getString(R.string.no_track);
          }
          else {
            if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
              if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                trackTitle = "";
              }
            }
          }
          setTrackTitle(trackTitle);
        }
        else if ("com.valtavel.ssalmy.broadcast.ERROR".equals(action)) {
          String errorText = intent.getStringExtra("com.valtavel.ssalmy.extra.ERROR_MESSAGE");
          if (errorText != null) {
            setTrackTitle(errorText);
          }
        }
      }
    }
  }

  /**
   * Handles playlist manager results: a loaded or expanded playlist replaces the current one, a
   * load that found nothing starts an expansion, and an expansion error ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service with the old
        // playlist; the service receives the new list only if it had none or was playing the old
        // one.
        boolean serviceReady = (audioService != null) &&
            ((audioService.getPlaylist() == null ||
              (audioService.getPlaylist().isSameAs(playlist))));

        // The preference modes are read before the swap and applied to the loaded playlist, so the
        // file's stored modes do not override the user's choice.
        Playlist.RepeatMode preservedRepeatMode = Audio170154.this.getRepeatMode();
        Playlist.ShuffleMode preservedShuffleMode = Audio170154.this.getShuffleMode();

        Playlist loadedPlaylist = Audio170154_PlaylistManager.getCachedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          playlist.repeatMode = preservedRepeatMode;

          playlist.shuffleMode = preservedShuffleMode;

          syncPlaylistWithService(playlist);

          refreshList();

          updateShuffleIndicator(Audio170154.this.getShuffleMode());
          updateRepeatIndicator(Audio170154.this.getRepeatMode());

          // Make sure all recent changes get saved, also
          savePlaylist();

          if (serviceReady) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          Audio170154.this.updateSeekBar();
          if (audioService != null) {
            // A paused service playing this playlist resumes the time blink after the list is
            // rebuilt.
            if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      }
      else if ("com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean serviceReady = (audioService != null) &&
            ((audioService.getPlaylist() == null ||
                (audioService.getPlaylist().isSameAs(playlist))));

        Playlist.RepeatMode preservedRepeatMode = Audio170154.this.getRepeatMode();
        Playlist.ShuffleMode preservedShuffleMode = Audio170154.this.getShuffleMode();

        Playlist loadedPlaylist = Audio170154_PlaylistManager.getCachedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          playlist.repeatMode = preservedRepeatMode;
          playlist.shuffleMode = preservedShuffleMode;

          syncPlaylistWithService(playlist);

          refreshList();

          updateShuffleIndicator(Audio170154.this.getShuffleMode());
          updateRepeatIndicator(Audio170154.this.getRepeatMode());

          if (serviceReady) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Progress stops even when no playlist was found in the cache.
        stopRefreshProgress();
      }
      else if ("com.valtavel.ssalmy.Audio170154.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.valtavel.ssalmy.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);

          switch (status) {
            // Only ERROR_EXPANDING ends the refresh progress; other statuses are ignored.
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Listens for the ringtone service's outcome; neither the success nor the error action changes
   * anything on screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.valtavel.ssalmy.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do once the sound is set
      }
      else if ("com.valtavel.ssalmy.SetRingtoneService.ERROR".equals(action)) {
        // Errors are not reported here
      }
    }
  }

  /**
   * Reconciles cache entries with the files on disk and with current playback on a background
   * thread, and redraws the list if any entry changed. The activity field is dereferenced without
   * a check, so it must be assigned before execute.
   */
  final class CacheStateTask extends AsyncTask {
    Audio170154 activity;

    @Override
    protected final Object doInBackground(Object... params) {
      boolean changed;

      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean cacheEnabled = CachePreferences.isEnabled();
        boolean autoCacheQueued = CachePreferences.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // Without this screen's playlist in the service, AudioItem.empty() stands as the current
          // track, and the status updates below also require isPlayingCurrentPlaylist.
          boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

          AudioItem currentTrack = isPlayingCurrentPlaylist ?
              activity.audioService.getCurrentItem() : AudioItem.empty();

          int n = activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on each item so onStop's cancel ends the walk early.
          for (int i = 0; (i < n) && (!isCancelled ()); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String filename = audioItem.uri;

              boolean matching = (audioItem.isSameTrack(currentTrack));
              if (activity.audioCacheService.hasItem(filename)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                // Clear the cached flag unless caching is on and the file is still there
                if (cacheItem.finished && !(cacheEnabled && activity.cachedFileExists(filename))) {
                  activity.audioCacheService.setFinished(filename, false);
                  changed = true;
                }

                CacheItem.Status cacheState = cacheItem.status;
                // Queued items start downloading only when auto download is enabled and the item
                // is cacheable and not a live stream.
                if (autoCacheQueued && (cacheState == CacheItem.Status.QUEUED)) {
                  if ((audioItem.isCacheable()) && (!audioItem.source.isLiveStream())) {
                    activity.audioCacheService.startDownload(audioItem.uri, false, false);
                  }
                }
                else if (((cacheState == CacheItem.Status.PLAYING) || (cacheState == CacheItem.Status.STREAMING)) &&
                    (!isPlayingCurrentPlaylist || !matching)) {
                  activity.audioCacheService.setStatus(filename, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }

              // The current track gets STREAMING or PLAYING while the service plays and PAUSED
              // while paused; a stopped service leaves its status unchanged.
              if (isPlayingCurrentPlaylist && matching) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(filename, CacheItem.Status.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCacheService.setStatus(filename, CacheItem.Status.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(filename, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a bound player only the finished flags are reconciled against the cache
          // setting and the files on disk.
          int n = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < n) && (!isCancelled ()); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String filename = audioItem.uri;

              if (activity.audioCacheService.hasItem(filename) &&
                  activity.audioCacheService.getItem(filename).finished &&
                  !(cacheEnabled && activity.cachedFileExists(filename))) {
                activity.audioCacheService.setFinished(filename, false);
                changed = true;
              }
            }
          }
        }
      }
      else {
        if (activity.playlist != null) {
          AudioCacheService cache = activity.audioCacheService;
        }
        changed = false;
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;

      // A cancelled task does not redraw, even when entries changed.
      if (!isCancelled()) {
        if (changed) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Its onReceive takes no action on any broadcast it receives.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
}
