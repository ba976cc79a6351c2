/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent maps the
 * sound type to a shared folder and a media store flag and opens the source through open. It then
 * writes the copy through copy, either via the media store or as a plain file, and records the
 * resulting content URI as the system default for that type. Every failure, including an unknown
 * type, is caught once at the end and reported through broadcast instead of being thrown.
 */
package com.valtavel.ssalmy;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies its audio into
 * the shared Ringtones, Notifications or Alarms folder, adds the copy to the media store with the
 * matching flag and sets it as the default for that type. Before Android 10 the file is written
 * directly and recorded by its path; later the media store writes it into the folder. Broadcasts RINGTONE_SET when done, or
 * ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.valtavel.ssalmy.SetRingtoneService.AUDIO_ITEM";
    /**
     * The playlist folder that asset tracks are read from; it may be absent.
     */
    static final String EXTRA_AUDIO_FOLDER = "com.valtavel.ssalmy.SetRingtoneService.AUDIO_FOLDER";
    /**
     * A RingtoneManager TYPE_ constant; a missing extra means TYPE_RINGTONE.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.valtavel.ssalmy.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.valtavel.ssalmy.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.valtavel.ssalmy.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            String directory;
            String flag;
            // Each type picks where the copy goes and which column marks it. Any other value, such
            // as TYPE_ALL, fails here before anything is read.
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown sound type " + type);
            }
            // The copy keeps the source's file name: uri "morning/Song_1.mp3" gives "Song_1.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Opened before any row or file is created, so an unreadable source leaves the media
            // store untouched.
            InputStream in = open(item, folder);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
            values.put(flag, true);
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, the media store places the file in the shared folder and
                // hands back a stream to write it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // Relative to the shared storage root, for example "Ringtones/".
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = getContentResolver().insert(contentUri, values);
                if (uri == null) {
                    // Closed here because copy, which normally closes the stream, is never
                    // reached.
                    in.close();
                    throw new IOException("Cannot add " + name + " to the media store");
                }
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // An existing folder is kept; otherwise the folder and any missing parents are
                // created.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    in.close();
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                // A file of the same name already in the folder is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // A copy set before has its old row replaced, so the store holds one row per file.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{file.getAbsolutePath()});
                uri = getContentResolver().insert(contentUri, values);
                if (uri == null) {
                    throw new IOException("Cannot add " + file + " to the media store");
                }
            }
            // Writes the new URI into the system settings for this type. Without permission to
            // write settings this throws, and the error lands in the catch below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(ACTION_RINGTONE_SET, null);
        } catch (Exception e) {
            e.printStackTrace();
            // Some exceptions carry no message, so their toString, which includes the class name,
            // is sent instead.
            broadcast(ACTION_ERROR, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** An asset is read from the playlist folder ("folder/uri", or the uri alone with no folder). */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "hymns" and uri "morning/Song.mp3" open the asset
            // "hymns/morning/Song.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // Any other track is fetched as a URL over the network on this worker thread.
        return new URL(item.uri).openStream();
    }

    /** Copies the audio and closes both streams. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The finally closes both streams on success and on failure, so callers hand ownership of
        // them to copy.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static String mimeType(String name) {
        // For a name such as "Song.mp3" the extension "mp3" is looked up in MimeTypeMap's table.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        // A name with no known extension is taken for the commonest kind, MP3.
        return type != null ? type : "audio/mpeg";
    }

    private void broadcast(String action, String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricting the broadcast to this package keeps the result inside the app.
        intent.setPackage(getPackageName());
        if (message != null) {
            // Receivers read the error text under this key.
            intent.putExtra("com.valtavel.ssalmy.extra.ERROR_MESSAGE", message);
        }
        sendBroadcast(intent);
    }
}
