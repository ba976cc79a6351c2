/*
 * Shows a playlist of audio tracks taken from resource arrays and drives playback through a bound
 * AudioService, reflecting its state on a seek bar, time labels, play and pause buttons and
 * shuffle and repeat indicators. When the playlist is expandable it is not built here: the
 * Audio169678_PlaylistManager service loads, expands or saves it, and PlaylistManagerReceiver
 * picks up the result through that class's static current-playlist slot. AudioServiceReceiver
 * applies state, position, now-playing and error broadcasts only while the service plays this
 * screen's list. Context menu entries set a track as a system sound after a write-settings step
 * and then a storage-permission step, share tracks, show track info dialogs fed by background
 * tasks, or control cache downloads. onStart binds the service and registers the receivers, and
 * onStop undoes both.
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
 * Passes itself to the list adapter three times, as row click listener, item click listener and
 * context menu creator, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu, whose entries are then handled by onContextItemSelected.
 */
public class Audio169678 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.ContextMenuCreator {

    private static boolean initialized;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" key each time it is
     * called.
     */
    private static AndromoActivity.ParentChecker sThemeChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getAccentColor only while it is
     * still -1, and it is passed to AppUtils.getAppTitle when a share text has to fall back to the
     * app title.
     */
    int accentColor = -1;
    /**
     * Set by onToolbarSwatchReady when the swatch is not -1, and then used as the background of
     * the music controls.
     */
    private int toolbarColor;

    /**
     * The pending request code (1 ringtone, 2 notification, 3 alarm) and the playlist row survive
     * the write-settings screen and the permission dialog in these two fields, because the system
     * callbacks return only the request code. -1 means nothing is pending, and the dialog
     * callbacks and onRequestPermissionsResult put both back to -1 when a request ends.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionPosition = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation, and the Stopped and now-playing branches of AudioServiceReceiver
     * compare it with the no_track string to decide whether to clear the title.
     */
    private String statusText;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so a new shuffle or repeat message replaces the text of
     * the shown toast instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * applyToolbarColors recomputes both from the toolbar theme or the swatch text color.
     * defaultTint colors play, pause, prev, next and the time and title texts; activeTint colors
     * the shuffle and repeat indicators while their mode is off, and the indicators switch to
     * defaultTint when shuffle or repeat is on.
     */
    private int defaultTint = -536870913;
    private int activeTint = -536870913;

    /**
     * serviceStarting is set when bindService is called and serviceBound when onServiceConnected
     * runs. onStart binds only when both are false and onStop unbinds when either is true, so a
     * bind still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * All start true. Each gates one context menu entry in onCreateItemContextMenu and the
     * handling of its group in onContextItemSelected; showShareMenu decides whether the toolbar
     * share action stays in the menu.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;

    /**
     * The visibility the next blink tick applies; every tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread; the
     * track info callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    static {
        initialized = true;
    }

    /**
     * Accepts only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    /**
     * Before Android M the WRITE_SETTINGS permission is granted at install, so true is returned;
     * from M on the user grants it on a system settings screen, and Settings.System.canWrite
     * reports whether that happened.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds the share text inside the listening_to string. Example: title "Song", artist "Band",
     * year "1999", no album, remote item with uri U gives "Song (Band, 1999) U". A null item, or one
     * with neither title nor URI, gives an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String desc;
        if (audioItem != null) {
            desc = audioItem.title;
            if (desc != null && desc.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when artist, album or year has text, and the parts
                // present are joined with ", " in the order artist, album, year. Example: title
                // "Song", album "Live" and year "2001" without artist gives "Song (Live, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = desc + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    desc = text + ")";
                }
                // Only remote items get their URI appended after a space; local tracks are
                // described by their tags alone.
                if (audioItem.isRemote()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + audioItem.uri;
                }
            } else {
                // An item without a title is described by its URI alone, whether remote or not,
                // and by an empty string when that is empty too.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    desc = audioItem.uri;
                } else {
                    desc = "";
                }
            }
        } else {
            desc = "";
        }
        // An empty description stays empty instead of being wrapped, so callers can see the length
        // 0 and fall back to the app title.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * First step of the sound permission chain. The request code and row are stored before the
     * dialog opens, because the answer comes back later through onActivityResult with request code
     * 50 and must continue from these fields. The positive button opens the system write-settings
     * screen; the negative button or cancelling the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Any other value is treated like the negative button.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio169678.this.pendingPermissionRequestCode = -1;
                        Audio169678.this.pendingPermissionPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.valtavel.ssalmy"));
                        // Request code 50 is the value onActivityResult checks before calling
                        // requestStoragePermission with the stored code and row.
                        Audio169678.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio169678.this.pendingPermissionRequestCode = -1;
                        Audio169678.this.pendingPermissionPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio169678.this.pendingPermissionRequestCode = -1;
                Audio169678.this.pendingPermissionPosition = -1;
            }
        });
    }

    /**
     * Second step of the chain. If storage permission is already granted the sound is set at once
     * and the pending fields are cleared. Otherwise the system is asked, after an explanation
     * dialog when the platform reports that a rationale should be shown, and the answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio169678.this.pendingPermissionRequestCode = -1;
                                Audio169678.this.pendingPermissionPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored field, which equals requestCode because it was
                                // set at the top of the method before the dialog opened.
                                ActivityCompat.requestPermissions(Audio169678.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio169678.this.pendingPermissionRequestCode);
                                return;
                            default:
                                Audio169678.this.pendingPermissionRequestCode = -1;
                                Audio169678.this.pendingPermissionPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio169678.this.pendingPermissionRequestCode = -1;
                        Audio169678.this.pendingPermissionPosition = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system dialog is shown directly; the pending fields stay
            // set so onRequestPermissionsResult can read the row.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 become the ringtone, notification and alarm types. Other codes
        // do nothing.
        switch (requestCode) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared here only on the already-granted path; on the asynchronous paths the dialog
        // callbacks and onRequestPermissionsResult clear them.
        pendingPermissionRequestCode = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog reaches the separate cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * pos is a playlist index and type a sound type. The checks run in order: external storage
     * mounted, playlist present, item found, not a live stream, ringtone allowed. Each failure
     * shows a long toast and returns. The work itself goes to
     * SetRingtoneService with item, folder and type.
     */
    private void setAsSound(int pos, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state, such as
        // removed or read-only, ends in the no-external-storage toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            if (this.playlist != null) {
                // An out-of-range position gives a null item and so the could-not-get-item toast
                // rather than an exception from getItem.
                if (this.playlist.isValidIndex(pos)) {
                    audioItem = this.playlist.getItem(pos);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    String message;
                    if (audioItem.source.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    } else if (!isNotPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    } else {
                        // SetRingtoneReceiver is registered for this service's RINGTONE_SET and
                        // ERROR broadcast actions. The folder travels with the item so the service
                        // can build the item's path from the playlist folder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.valtavel.ssalmy.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true when no TelephonyManager is available or its phone type is anything but
     * TelephonyManager.PHONE_TYPE_NONE. It returns false only for a device reporting
     * PHONE_TYPE_NONE.
     */
    private boolean isNotPhoneDevice() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyMan = (TelephonyManager) getSystemService("phone");
        return telephonyMan == null || telephonyMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it to the JSON file afterwards. A playlist object carrying the cache key, the stored
     * shuffle and repeat modes and this class as owner is put into the manager's static slot
     * first; the PLAYLIST_EXPANDED broadcast later reads the result from that slot. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valtavel.ssalmy.Audio169678.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio169678_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same cache key as the playlist built directly in onCreate, so both paths label the list
        // alike.
        builder.cacheKey = "Audio169678/playlist_642963_631726_169678";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio169678_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio169678_track_files);
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio169678_track_titles);
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio169678_track_descriptions);
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio169678_track_types);
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", "Audio169678_playlist.json");
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds to AudioService unless a bind is already done or in progress; the service setup then
     * continues in onServiceConnected. Each receiver is created and registered only while its
     * field is null, and onStop unregisters it and nulls the field, so every start is matched by
     * one stop.
     */
    @Override
    protected void onStart() {
        IntentFilter intentFilter;
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceStarting)) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.valtavel.ssalmy.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the bind intent; onClick sends the same value with play
            // requests.
            intent.putExtra("com.valtavel.ssalmy.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.valtavel.ssalmy.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valtavel.ssalmy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valtavel.ssalmy.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valtavel.ssalmy.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valtavel.ssalmy.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.valtavel.ssalmy.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valtavel.ssalmy.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Without a connected service this disables the bar; onServiceConnected calls
        // updateSeekBar again once binding finishes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the expandable playlist on the way out, but not while the manager is still saving
        // or expanding, so a second write of the same file is not started.
        if (this.playlistExpandable && !Audio169678_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            // Cancelled with interruption; its loop checks isCancelled before each playlist item.
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // Unbinds when bound or still binding. Both flags are reset so the next onStart binds again.
        if (this.serviceBound || this.serviceStarting) {
            // Both flags are cleared after unbinding so the next onStart binds again.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these view references makes setTrackTitle and updateSeekBar look the views up
        // again; a null trackTitleView also makes updateSeekBar refill the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row, which refreshList scrolls back to;
        // retainingInstance, set in onRetainCustomNonConfigurationInstance, is cleared here.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reread on restart. The manager's last status decides:
        // EXPANDED expands again, SAVED reloads the saved file with a one-day maximum age, and any
        // other status leaves the list as it is.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio169678_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * maxAgeMs is passed unchanged as MAX_AGE_MILLISECS. Callers pass DateUtils.DAY_IN_MILLIS or 0.
     */
    private void loadPlaylist(long maxAgeMs) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver fall back to expandPlaylist.
        Intent intent = new Intent("com.valtavel.ssalmy.Audio169678.PlaylistManager.action.LOAD", null, this, Audio169678_PlaylistManager.class);
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", "Audio169678_playlist.json");
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.valtavel.ssalmy.Audio169678.PlaylistManager.action.SAVE", null, this, Audio169678_PlaylistManager.class);
        intent.putExtra("com.valtavel.ssalmy.PlaylistManager.extra.FILENAME", "Audio169678_playlist.json");
        // The playlist is handed over through the manager's static slot before the service starts,
        // so the service can take it from there when it runs.
        Audio169678_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio169678_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * When the menu is not inflated yet there is no refresh item to animate, so
     * startProgressWhenReady is set and onCreateOptionsMenu starts the animation once the item
     * exists. The flag is also saved across recreation.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Clearing the deferred flag too keeps a later menu creation from starting the spinner again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Content of track info dialog 2: onPrepareDialog shows each field, and a null or empty field
     * hides its section. The fetch callbacks and fillTrackInfo fill them, and all are saved and
     * restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch, kept so the progress dialog's cancel, clearTrackInfo and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Item whose info is being fetched for dialog 3. A non-null value in saved state counts as an
     * info request in progress, which makes onCreate load the playlist with maximum age 0.
     */
    AudioItem pendingTrackInfoItem;
    private MenuItem refreshMenuItem;
    /**
     * Live stream URI whose last metadata fetch failed; a later info request for the same URI
     * shows empty info without fetching again.
     */
    volatile String lastBadUri;
    /**
     * When true, track 0 is played once both the playlist and the service are there, either in
     * onServiceConnected or in refreshList, and the flag is cleared; onCreate starts it at false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    private View trackInfoView;

    /**
     * True while the info dialog is up; its OK button and cancel clear it. It is saved across
     * recreation, where onCreate uses it to choose maximum age 0 and onSaveInstanceState to read
     * the scroll offset.
     */
    boolean showingTrackInfo;
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resource arrays name expandable entries, as reported by
     * Playlist.isExpandable; the list then comes from the manager service instead of being built
     * in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Replaced by the service's own instance when onServiceConnected finds both the same list, and
     * by the manager's current playlist after a load or an expand.
     */
    private Playlist playlist;

    /**
     * Set in onServiceConnected and cleared in onDestroy; clicks and broadcasts may come before
     * binding completes, so most uses check it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled through cacheConnection; while it is null, the download and delete entries send
     * intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheHandle pendingCacheOp;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * The binder must be a ServiceBinder whose serviceReference holds the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio169678.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio169678.this.serviceBound = true;
            Audio169678.this.updateSeekBar();
            // A paused player makes the time display blink.
            if (Audio169678.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio169678.this.stopBlink();
            }
            // Three cases: a service with no list or an empty one gets this list with start index
            // 0 and no autoplay; a service already holding the same list makes the screen adopt
            // the service's instance, so both share current index and playback state; any other
            // list stays with the service untouched.
            if (Audio169678.this.playlist != null && Audio169678.this.audioService != null) {
                Playlist serviceList = Audio169678.this.audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    Audio169678.this.audioService.setPlaylist(Audio169678.this.playlist);
                    Audio169678.this.audioService.startIndex = 0;
                    Audio169678.this.audioService.setAutoPlay(false);
                } else if (Audio169678.this.playlist.isSameAs(serviceList)) {
                    Audio169678.this.playlist = serviceList;
                    Audio169678.this.audioService.startIndex = 0;
                    Audio169678.this.audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) Audio169678.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A pending start is served only here or in refreshList, whichever finds both the
                // list and the service first.
                if (Audio169678.this.refreshPending) {
                    Audio169678.this.playTrack(0);
                    Audio169678.this.refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored modes once the service is known.
            Audio169678.this.updateShuffleIndicator(Audio169678.this.getShuffleMode());
            Audio169678.this.updateRepeatIndicator(Audio169678.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio169678.this.serviceBound = false;
        }
    };

    /**
     * Right after connecting, the cache service is pointed at this screen's cache file, so later
     * hasItem, getItem and download calls work on Audio169678_cache.dat. Losing the connection
     * also drops pendingCacheOp.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio169678.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio169678.this.cacheServiceBound = true;
            Audio169678.this.cacheService.selectFile("Audio169678_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio169678.this.cacheServiceBound = false;
            Audio169678.this.pendingCacheOp = null;
        }
    };

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;
    // Toggles the current time text on and off while playback is not running
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, giving visible, invisible, visible
            // and so on; without the time view nothing changes.
            boolean nextVisible = false;
            if (Audio169678.this.currentTimeView != null) {
                if (Audio169678.this.blinkVisible) {
                    Audio169678.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio169678.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                if (!Audio169678.this.blinkVisible) {
                    nextVisible = true;
                }
                Audio169678.this.blinkVisible = nextVisible;
            }
        }
    });

    /**
     * Looked up lazily; updatePlayPauseButtons keeps exactly one of them visible once both are
     * found.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Codes 1 to 3 come from requestStoragePermission. The row position is taken from
     * pendingPermissionPosition, because the system result carries only the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 continue with setAsSound only when the first result is granted; a
        // denial just ends the request. Other codes go to the superclass.
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those handed to the superclass.
        this.pendingPermissionRequestCode = -1;
        this.pendingPermissionPosition = -1;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist and the service's list
     * isSameAs it. AudioServiceReceiver and the play and pause buttons use it so that playback of
     * a different playlist leaves these controls alone.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Gives the service newPlaylist while keeping the track the service is on. The current index
     * is the service list's own index when its item there matches the service's current item;
     * otherwise newPlaylist is searched by item and then by URI. Example: service at index 4 on a
     * matching item sets index 4 on newPlaylist; a mismatch with the current item found at index 6
     * of newPlaylist sets 6.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // The index step is skipped when the service list isEqualTo this.playlist, which
                // at both callers is already newPlaylist; a service list unrelated to newPlaylist
                // makes the method return without touching the service.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside newPlaylist is not applied, so newPlaylist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores under playerState.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valtavel.ssalmy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valtavel.ssalmy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: loaded or expanded lists replace this.playlist, take the
     * stored modes and go to the service; a missing saved file triggers expansion; expansion
     * errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // playTrack stays true unless the service is missing or holds a different non-null
            // playlist; only then is the new list set on the service with start index 0.
            boolean playTrack = true;
            String action = intent.getAction();
            if ("com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio169678.this.audioService == null) {
                    playTrack = false;
                } else {
                    Playlist servicePlaylist = Audio169678.this.audioService.getPlaylist();
                    if (!(servicePlaylist == null || servicePlaylist.isSameAs(Audio169678.this.playlist))) {
                        playTrack = false;
                    }
                }
                // Modes are read before the list is replaced and then copied onto it, so the
                // stored choices win over whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Audio169678.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio169678.this.getShuffleMode();
                Playlist list = Audio169678_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Audio169678.this.playlist = list;
                    Audio169678.this.playlist.repeatMode = repeatMode;
                    Audio169678.this.playlist.shuffleMode = shuffleMode;
                    Audio169678.this.syncPlaylist(Audio169678.this.playlist);
                    Audio169678.this.refreshList();
                    Audio169678.this.updateShuffleIndicator(Audio169678.this.getShuffleMode());
                    Audio169678.this.updateRepeatIndicator(Audio169678.this.getRepeatMode());
                    // A freshly loaded list is written back to the file through the manager.
                    Audio169678.this.savePlaylist();
                    if (playTrack) {
                        Audio169678.this.audioService.setPlaylist(Audio169678.this.playlist);
                        Audio169678.this.audioService.startIndex = 0;
                    }
                    Audio169678.this.updateSeekBar();
                    // Paused playback of this list makes the time blink again after the seek bar
                    // was refreshed.
                    if (Audio169678.this.audioService != null && Audio169678.this.isPlayingPlaylist() && Audio169678.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio169678.this.stopBlink();
                    }
                }
            } else if ("com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                Audio169678.this.expandPlaylist();
            } else if ("com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio169678.this.audioService == null) {
                    playTrack = false;
                } else {
                    Playlist servicePlaylist = Audio169678.this.audioService.getPlaylist();
                    if (!(servicePlaylist == null || servicePlaylist.isSameAs(Audio169678.this.playlist))) {
                        playTrack = false;
                    }
                }
                Playlist.RepeatMode repeatMode = Audio169678.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio169678.this.getShuffleMode();
                Playlist list = Audio169678_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Audio169678.this.playlist = list;
                    Audio169678.this.playlist.repeatMode = repeatMode;
                    Audio169678.this.playlist.shuffleMode = shuffleMode;
                    Audio169678.this.syncPlaylist(Audio169678.this.playlist);
                    Audio169678.this.refreshList();
                    Audio169678.this.updateShuffleIndicator(Audio169678.this.getShuffleMode());
                    Audio169678.this.updateRepeatIndicator(Audio169678.this.getRepeatMode());
                    if (playTrack) {
                        Audio169678.this.audioService.setPlaylist(Audio169678.this.playlist);
                        Audio169678.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion whether or not a list arrived in the
                // manager's slot.
                Audio169678.this.stopRefreshAnimation();
            } else if (!"com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.valtavel.ssalmy.Audio169678.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.valtavel.ssalmy.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                Audio169678.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless isPlayingPlaylist holds, so this screen only mirrors
     * playback of its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio169678.this.isPlayingPlaylist()) {
                if ("com.valtavel.ssalmy.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.valtavel.ssalmy.extra.STATE");
                    intent.getIntExtra("com.valtavel.ssalmy.extra.PLAYER_TYPE", 0);
                    // STATE must hold the name of an AudioService.PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Stopped resets the bar to 0:00, shows the play button and a steady time,
                        // and clears the title unless it currently reads no_track.
                        case Stopped:
                            Audio169678.this.resetProgress();
                            Audio169678.this.updatePlayPauseButtons(false);
                            Audio169678.this.startBlink();
                            if (Audio169678.this.statusText == null) {
                                break;
                            } else if (!Audio169678.this.statusText.equals(Audio169678.this.getString(R.string.no_track))) {
                                Audio169678.this.setTrackTitle("");
                                break;
                            }
                            break;
                        // Preparing shows the now-playing text, the pause button and a steady time
                        // reset to 0:00.
                        case Preparing:
                            if (Audio169678.this.audioService != null) {
                                Audio169678.this.setTrackTitle(Audio169678.this.audioService.getNowPlayingText());
                            }
                            Audio169678.this.updatePlayPauseButtons(true);
                            Audio169678.this.startBlink();
                            if (Audio169678.this.seekBar != null) {
                                Audio169678.this.seekBar.setProgress(0);
                            }
                            Audio169678.this.setCurrentTimeText("0:00");
                            break;
                        // updateSeekBar reloads maximum, position and labels and posts the
                        // one-second progress updater while playing.
                        case Playing:
                            Audio169678.this.updateSeekBar();
                            Audio169678.this.updatePlayPauseButtons(true);
                            Audio169678.this.startBlink();
                            break;
                        // Paused shows the play button and starts the blinking time.
                        case Paused:
                            Audio169678.this.updatePlayPauseButtons(false);
                            Audio169678.this.stopBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so the list can show the current
                    // track's new state.
                    RecyclerView.Adapter adapter = Audio169678.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.valtavel.ssalmy.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio169678.this.seekBar != null) {
                        // The position is applied directly to the bar, whose maximum updateSeekBar
                        // took from the service's duration, and TimeFormatter turns it into the
                        // time label.
                        int position = intent.getIntExtra("com.valtavel.ssalmy.extra.SEEK_POSITION", 0);
                        Audio169678.this.seekBar.setProgress(position);
                        Audio169678.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.valtavel.ssalmy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String statusText = intent.getStringExtra("com.valtavel.ssalmy.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text arriving while the service is
                    // stopped is replaced by an empty title unless the title currently reads
                    // no_track, in which case the new text is shown.
                    if (statusText == null || statusText.length() == 0) {
                        statusText = Audio169678.this.getString(R.string.no_track);
                    } else if (Audio169678.this.audioService != null && Audio169678.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio169678.this.statusText != null && !Audio169678.this.statusText.equals(Audio169678.this.getString(R.string.no_track))) {
                        statusText = "";
                    }
                    Audio169678.this.setTrackTitle(statusText);
                } else if (!"com.valtavel.ssalmy.broadcast.TRACK_CHANGED".equals(action)
                        && "com.valtavel.ssalmy.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.valtavel.ssalmy.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio169678.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the player state
    final class CacheStatusTask extends AsyncTask {
        Audio169678 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a cache service nothing is checked and false is returned.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean doAutoDelete = CachePreferences.isAutoDeleteEnabled();
                boolean doAutoQueue = CachePreferences.isAutoDownloadEnabled();
                // With the service bound, every cached playlist entry is brought in line: with
                // auto download on, queued cacheable non-live items start downloading, and entries
                // marked playing or streaming that are not the current track of this list become
                // STOPPED.
                if (this.activity.audioService != null) {
                    boolean playlistIsCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays a different list, current is AudioItem.empty(), and
                    // isCurrent is only acted on together with playlistIsCurrent.
                    AudioItem current = playlistIsCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int imax = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < imax && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String canonicalUri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (this.activity.cacheService.hasItem(canonicalUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(canonicalUri);
                                // A finished entry gets setFinished(false), unless
                                // auto-delete is on and the file already exists on disk.
                                if (cacheItem.finished && !(doAutoDelete && this.activity.isCachedFile(canonicalUri))) {
                                    this.activity.cacheService.setFinished(canonicalUri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (doAutoQueue && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playlistIsCurrent || !isCurrent)) {
                                    this.activity.cacheService.setStatus(canonicalUri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status comes from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, unchanged when stopped.
                            // setStatus runs here even if hasItem was false for that URI.
                            if (playlistIsCurrent && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(canonicalUri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(canonicalUri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(canonicalUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the finished flags are checked, using the same rule
                    // as above.
                    int imax = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < imax && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String canonicalUri = item.uri;
                            if (this.activity.cacheService.hasItem(canonicalUri) && this.activity.cacheService.getItem(canonicalUri).finished && !(doAutoDelete && this.activity.isCachedFile(canonicalUri))) {
                                this.activity.cacheService.setFinished(canonicalUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.cacheService;
                }
                changed = false;
            }
            // Reports whether any entry changed, which onPostExecute uses to decide on a redraw.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // Redraws only when the task was not cancelled and at least one entry changed.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoredGettingTrackInfo = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio169678_activity_title);
        // The music controls stub is inflated from the music_controls layout; with NO_ID the
        // inflated view keeps the id its own layout gives it instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are wired here with this activity as their click listener; onClick tells them
        // apart by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of the recycler itself when the adapter contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }
        // Restores info dialog state, title, spinner flags and expandability.
        // restoredGettingTrackInfo records that an info dialog or an info fetch was in progress
        // before recreation.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoredGettingTrackInfo = this.pendingTrackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.refreshPending = false;
        // If the manager is still loading or expanding for an earlier instance, no new request is
        // sent: on a fresh start only the flags are recomputed, and the spinner resumes while an
        // expansion runs.
        if (Audio169678_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio169678_track_types, R.array.Audio169678_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio169678_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio169678_track_types, R.array.Audio169678_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age is 0 when an info dialog or fetch was open before recreation and one
                // day otherwise. Example: rotating the screen with the info dialog open sends 0.
                loadPlaylist(!this.showingTrackInfo && !restoredGettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built directly from the four track resource arrays with
                // the stored modes and shown at once; no manager broadcast is involved.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.cacheKey = "Audio169678/playlist_642963_631726_169678";
                builder = builder.withResources(this, R.array.Audio169678_track_files, R.array.Audio169678_track_titles, R.array.Audio169678_track_descriptions, R.array.Audio169678_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        }
        // The volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The first call creates the adapter, passing this activity in its three listener roles; later
     * calls only give the existing adapter the current playlist. The list then scrolls to the row
     * saveListPosition stored, 0 when none was stored.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio169678));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending start plays track 0 when the service is stopped, or paused on a different
            // list; playback of this list, running or paused, is left alone. The flag is cleared
            // either way.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * The name stored by setShuffleMode decides, with SEQUENTIAL when nothing is stored. valueOf
     * throws for a stored name that is not a constant and never returns null, so the fallbacks
     * below apply only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.valtavel.ssalmy.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode with the REPEAT_MODE key and OFF as the default; the fallbacks
     * below apply only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.valtavel.ssalmy.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first completely visible row is stored, so a partly scrolled top row is skipped
            // in favour of the next one.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, for example in an empty list, 0 is stored instead.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        // Also stores the list's playback state name and current index; commit
                        // writes synchronously, so the values are on disk when onPause returns.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon; without showShareMenu it is
        // removed entirely.
        if (this.showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is remembered only when the action is needed; a start deferred by
        // startRefreshAnimation is carried out now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each menu display and checks the submenu entries matching the stored modes; any
     * shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                item = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int submenuId;
                switch (repeatMode) {
                    case OFF:
                        submenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        submenuId = R.id.repeat_mode_off;
                        break;
                }
                item = repeatSubMenu.findItem(submenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String status;
        boolean isHandled;
        switch (item.getItemId()) {
            // With a current track in the service, the share text is listening_to with the
            // now-playing text, plus the URI for remote items. Otherwise the playlist's current
            // item is described, and when that is empty too, the app title fills listening_to.
            case R.id.share:
                if (this.audioService == null || !this.audioService.hasCurrentTrack()) {
                    status = "";
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        status = describeItem(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    status = "";
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + audioItem.uri;
                    }
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppUtils.getAppTitle(this, this.accentColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", status);
                startActivity(shareIntent);
                isHandled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                isHandled = true;
                break;
            // The scroll position is saved first so the rebuilt list can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Audio169678.getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            // Shows the no-current-track toast whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // Shuffle entries apply the mode without a toast and return false, so the superclass
            // also sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            // Repeat entries act only with a playlist; without one the superclass gets the
            // selection.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            default:
                isHandled = false;
                break;
        }
        if (isHandled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * toolbarColor -1 takes the text color from the toolbar theme, any other value is used
     * directly. activeTint is the theme's secondary color, with defaultTint passed as its
     * fallback; when the theme attribute resolves to 0, the tints keep their earlier values, and
     * activeTint equals defaultTint.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.defaultTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            this.defaultTint = toolbarColor;
        }
        this.activeTint = this.defaultTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.defaultTint);
        }
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.defaultTint);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(this.defaultTint);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.defaultTint);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each entry's group id selects its action in onContextItemSelected and its item id carries
     * the row, so the handler needs no separate position state. Groups used here: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (this.playlist != null && this.playlist.isValidIndex(id)) {
            AudioItem currentItem = this.playlist.getItem(id);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when isNotPhoneDevice returns true, the same
            // condition setAsSound checks for the ringtone type.
            if (this.showRingtoneItem && isNotPhoneDevice()) {
                menu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationItem) {
                menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmItem) {
                menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareItem) {
                menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intentService;
        int itemId = item.getItemId();
        // Item id -1 carries no row and goes straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem downloadItem;
        switch (item.getGroupId()) {
            // Groups 1 to 3 start the permission chain, the group number serving as request code:
            // the write-settings step first when that permission is missing, otherwise the storage
            // step.
            case 1:
                if (this.showRingtoneItem) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    break;
                }
                break;
            case 2:
                if (this.showNotificationItem) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    break;
                }
                break;
            case 3:
                if (this.showAlarmItem) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    break;
                }
                break;
            // Shares the row's description, or listening_to with the app title when the
            // description is empty; a missing list or item shows a toast instead.
            case 4:
                if (this.showShareItem) {
                    intentService = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        if (shareItem != null) {
                            String title = describeItem(shareItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppTitle(this, this.accentColor));
                            }
                            intentService = new Intent("android.intent.action.SEND");
                            intentService.setType("text/plain");
                            intentService.putExtra("android.intent.extra.TEXT", title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intentService != null) {
                        startActivity(intentService);
                        break;
                    }
                }
                break;
            // Stores the item and opens progress dialog 3; onPrepareDialog starts the fetch for
            // it.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(3);
                        break;
                    }
                }
                break;
            // Groups 11 and 12 download a cacheable, non-live item, 11 with autoplay and 12
            // without. Without a bound cache service an intent to AudioCacheService carries the
            // URI and the autoplay flag.
            case 11:
                if (this.playlist != null) {
                    downloadItem = this.playlist.getItem(itemId);
                    if (!(downloadItem == null || !downloadItem.isCacheable() || downloadItem.source.isLiveStream())) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(downloadItem.uri, false, true);
                        } else {
                            intentService = new Intent("com.valtavel.ssalmy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intentService.putExtra("com.valtavel.ssalmy.extra.FROM_URI", downloadItem.uri);
                            intentService.putExtra("com.valtavel.ssalmy.extra.AUTOPLAY", true);
                            startService(intentService);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(downloadItem.uri, false, false);
                            break;
                        }
                        intentService = new Intent("com.valtavel.ssalmy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intentService.putExtra("com.valtavel.ssalmy.extra.FROM_URI", downloadItem.uri);
                        intentService.putExtra("com.valtavel.ssalmy.extra.AUTOPLAY", false);
                        startService(intentService);
                        break;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (!(this.playlist == null || this.cacheService == null)) {
                    downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null) {
                        this.cacheService.cancelDownload(downloadItem.uri);
                        break;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
                playTrack(itemId);
                Audio169678.getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemId);
                Audio169678.getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the service plays this list and the row is
            // selectable.
            case 16:
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isSelectable(itemId))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isSelectable(itemId))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart: when the service plays this list and the row is selectable it seeks to 0.
            // With a cache service the row's URI also gets priority 0, whether or not the list is
            // playing. Rows are redrawn whenever something was done.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPriority(this.playlist.getUri(itemId), 0);
                        }
                        refresh = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setPriority(this.playlist.getUri(itemId), 0);
                        refresh = true;
                    } else {
                        refresh = false;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the row, directly or through an intent to
            // AudioCacheService when the service is not bound.
            case 19:
                if (this.playlist != null) {
                    downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(downloadItem.uri);
                            break;
                        }
                        intentService = new Intent("com.valtavel.ssalmy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intentService.putExtra("com.valtavel.ssalmy.extra.FROM_URI", downloadItem.uri);
                        startService(intentService);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group above reports the selection as handled, even when its guard stopped the
        // action.
        return true;
    }

    @Override
    protected void setContentView() {
        // Layout holding the recycler, the music controls stub and the ad area that onCreate looks
        // up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sThemeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (pos >= 0) {
            playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service plays this list, so playback of another
        // list leaves the play button visible.
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Return from the write-settings screen under request code 50: if writing is still not
        // allowed the request is dropped; if allowed and a request is pending, the storage step
        // runs with the stored code and row.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                this.pendingPermissionRequestCode = -1;
                this.pendingPermissionPosition = -1;
            } else if (!(this.pendingPermissionRequestCode == -1 || this.pendingPermissionPosition == -1)) {
                requestStoragePermission(this.pendingPermissionRequestCode, this.pendingPermissionPosition);
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service reference; unbinding was already done
        // in onStop.
        super.onDestroy();
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * True when the URI is non-null and differs from lastBadUri, the last live stream whose
     * metadata fetch failed. lastBadUri survives recreation through the saved instance state.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadUri);
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private boolean isCachedFile(String uri) {
        // Asks the cache service where the URI's file lives and checks that the file exists; false
        // without a cache service or a URI.
        if (this.cacheService != null && uri != null && uri.length() > 0) {
            return new File(this.cacheService.getFilePath(uri)).exists();
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        // Dialog 2 shows the track info in an inflated view kept in trackInfoView so
        // onPrepareDialog can fill it. Dialog 3 is an indeterminate progress dialog; cancelling it
        // stops the fetch and removes the dialog so the next showDialog(3) builds and prepares it
        // anew.
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio169678.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio169678.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio169678.this.trackInfoLoader != null) {
                            Audio169678.this.trackInfoLoader.cancel(true);
                            Audio169678.this.trackInfoLoader = null;
                            Audio169678.this.pendingTrackInfoItem = null;
                            Audio169678.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView title;
        // Each section (album, artist, year, stream data, description) shows its heading, line and
        // text only when its field has text; otherwise all three are hidden.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title.setText(getString(R.string.track_has_no_title));
                    } else {
                        title.setText(this.trackInfoTitle);
                    }
                }

                View line;
                TextView text;
                View heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View line2 = this.trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(this.trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the description is laid out;
                            // trackInfoScrollY restores the offset saved by onSaveInstanceState,
                            // or 0 for a new dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio169678.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog is what starts the fetch: showDialog(3) both shows the
            // spinner and launches the task for pendingTrackInfoItem.
            final AudioItem displayingInfoItem = this.pendingTrackInfoItem;
            if (displayingInfoItem != null) {
                if (displayingInfoItem.source.isLiveStream()) {
                    // A live stream whose URI failed last time shows empty info at once, without
                    // another fetch.
                    if (!isDifferentFromLastBad(displayingInfoItem.uri)) {
                        showTrackInfo(displayingInfoItem, TrackInfo.empty());
                    } else {
                        // Live streams are queried for stream metadata; the task's URI array holds
                        // just the stream URI.
                        this.pendingTrackInfoItem = displayingInfoItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTaskFinished(Object result) {
                                if (result instanceof TrackInfo) {
                                    Audio169678.this.showTrackInfo(displayingInfoItem, (TrackInfo) result);
                                } else {
                                    Audio169678.this.lastBadUri = displayingInfoItem.uri;
                                    Audio169678.this.showTrackInfo(displayingInfoItem, TrackInfo.empty());
                                }
                            }

                            @Override
                            public void onTaskFailed(Exception error) {
                                // Remember the failing stream so it is not queried again
                                Audio169678.this.lastBadUri = displayingInfoItem.uri;
                                Audio169678.this.showTrackInfo(displayingInfoItem, TrackInfo.empty());
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        this.trackInfoLoader = task;
                        task.execute(new String[]{displayingInfoItem.uri});
                    }
                } else {
                    // Other items get artist, album and year from their tags via an AudioInfo
                    // result; a result of another type leaves them empty. The item's own title and
                    // description are used either way, and the dialog switch is posted to the main
                    // thread.
                    this.pendingTrackInfoItem = displayingInfoItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTaskFinished(Object result) {
                            Audio169678.this.trackInfoLoader = null;
                            Audio169678.this.pendingTrackInfoItem = null;
                            Audio169678.this.trackInfoTitle = displayingInfoItem.title;
                            Audio169678.this.trackInfoArtist = "";
                            Audio169678.this.trackInfoAlbum = "";
                            Audio169678.this.trackInfoYear = "";
                            if (result instanceof AudioInfo) {
                                AudioInfo info = (AudioInfo) result;
                                Audio169678.this.trackInfoArtist = info.getArtist();
                                Audio169678.this.trackInfoAlbum = info.getAlbum();
                                Audio169678.this.trackInfoYear = String.valueOf(info.getYear());
                            }
                            Audio169678.this.trackInfoShoutcast = "";
                            Audio169678.this.trackInfoDescription = displayingInfoItem.description;
                            if (Audio169678.this.handler != null) {
                                Audio169678.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio169678.this.removeDialog(3);
                                        Audio169678.this.trackInfoScrollY = 0;
                                        Audio169678.this.showingTrackInfo = true;
                                        Audio169678.this.showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTaskFailed(Exception error) {
                            Audio169678.this.trackInfoLoader = null;
                            Audio169678.this.pendingTrackInfoItem = null;
                            if (Audio169678.this.handler != null) {
                                // A failed lookup still shows the item's own title and description.
                                Audio169678.this.handler.post(new Audio169678ShowItemInfo(Audio169678.this, displayingInfoItem));
                            }
                        }
                    };
                    // Asset items are opened from the app assets under the playlist folder when
                    // that is non-empty. Example: folder "audio" and URI "a.mp3" give
                    // "audio/a.mp3".
                    if (displayingInfoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoLoader = task;
                        try {
                            String assetUri = displayingInfoItem.uri;
                            String folder = this.playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetUri : assetUri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoLoader = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio169678.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remaining items are read through StreamInfoTask from their URI.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoLoader = task;
                        task.execute(new String[]{displayingInfoItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio169678.this.removeDialog(3);
                    }
                });
            }
        }
    }
    /**
     * Stops a track info fetch that is still running.
     */
    void clearTrackInfo() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingTrackInfoItem = null;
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
        this.trackInfoScrollY = 0;
    }


    /**
     * Clears the fetch state, then posts the dialog switch to the handler: the progress dialog
     * goes, the fields are filled, the scroll offset resets to 0 and the info dialog opens.
     */
    void showTrackInfo(final AudioItem displayingInfoItem, final TrackInfo trackInfo) {
        this.trackInfoLoader = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio169678.this.removeDialog(3);
                    Audio169678.this.fillTrackInfo(displayingInfoItem, trackInfo);
                    Audio169678.this.trackInfoScrollY = 0;
                    Audio169678.this.showingTrackInfo = true;
                    Audio169678.this.showDialog(2);
                    Audio169678.this.isDifferentFromLastBad(displayingInfoItem.uri);
                }
            });
        }
    }

    /**
     * For missing or empty info only the item title is shown. Otherwise the stream name follows
     * the title after a blank line, for example "Radio", blank line, "Jazz", and the stream text
     * lists online status, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Artist, album and year are cleared in every case.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
        if (trackInfo == null || trackInfo == TrackInfo.empty()) {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        } else {
            String eol = System.getProperty("line.separator");
            if (trackInfo.getStreamName().length() > 0) {
                this.trackInfoTitle = audioItem.title + eol + eol + trackInfo.getStreamName();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            String status = trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            this.trackInfoShoutcast = status + eol + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)}) + eol + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)}) + eol + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)}) + eol + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open;
        // otherwise the key is not written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View child = this.trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                this.trackInfoScrollY = child.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background as it is; the text color is applied in
        // every case, and -1 there makes applyToolbarColors fall back to the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Marks the index current, then sends a play intent with TRACK_INDEX; nothing is sent without
     * an adapter item at that index or without a service. When not bound, the same intent binds
     * again and the seek bar update waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.valtavel.ssalmy.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes updateSeekBar refill the title from the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Called while playback runs or is stopped: the time stops blinking and is shown. Needs the
     * time view.
     */
    private void startBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called while paused: the time blinks.
     */
    private void stopBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is stored even when no title view exists, so saved state and the receiver's
        // no_track checks see the latest title.
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }

    /**
     * Looks up the bar lazily and sets it and the time label to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The bar is looked up anew on each call because onStop nulls it. It is disabled unless this
     * screen's list is playing. With a current track, the maximum is the duration, and a position
     * or duration of -1 from the service shows 0:00. The user can drag to seek, but a seek reaches
     * the service only while this list plays; the label follows the drag either way.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            int time;
            this.seekBar.setEnabled(true);
            if (this.audioService.hasCurrentTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                time = this.audioService.getPosition();
                if (time != -1) {
                    this.seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                time = this.audioService.getDuration();
                if (time != -1) {
                    setTotalTimeText(TimeFormatter.format(time));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    // Starts the one-second updater chain only while playing; the updater reposts
                    // itself as long as isPlaying holds.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                    if (fromUser && Audio169678.this.audioService != null) {
                        if (Audio169678.this.isPlayingPlaylist()) {
                            Audio169678.this.audioService.seekTo(progress);
                        }
                        Audio169678.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar s) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar s) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Runs on the seek bar's message queue once a second while playing and stops reposting as soon
     * as the service is no longer playing; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio169678.this.audioService != null) {
                if (Audio169678.this.seekBar != null) {
                    int position = Audio169678.this.audioService.getPosition();
                    if (position != -1) {
                        Audio169678.this.seekBar.setProgress(position);
                        Audio169678.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio169678.this.seekBar.setProgress(position);
                        Audio169678.this.setCurrentTimeText("0:00");
                    }
                    if (Audio169678.this.audioService.isPlaying()) {
                        Audio169678.this.seekBar.postDelayed(Audio169678.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play gives the service this screen's list and asks for the list's current index, 0
            // without a list.
            if (v.getId() == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.valtavel.ssalmy.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valtavel.ssalmy.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio169678.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (v.getId() == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (v.getId() == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shuffle on draws the indicator with defaultTint; sequential and any other mode set the
     * shuffle icon with activeTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * OFF draws the plain repeat icon with activeTint; ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS to the plain icon, both drawn with defaultTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this list and on the service's list. Switching to SHUFFLE reshuffles this
     * list, and reshuffles the service's list only when it is not reported to hold the same tracks
     * as this one. The mode name is stored under PLAYLIST_MODE, where getShuffleMode reads it
     * back, and the toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.valtavel.ssalmy.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to this list, stores its name under REPEAT_MODE for
     * getRepeatMode, and redraws the indicator; menu selections pass null and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.valtavel.ssalmy.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

}
