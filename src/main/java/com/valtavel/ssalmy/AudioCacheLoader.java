/*
 * An IntentService, so requests are handled one after another on its worker thread. onHandleIntent
 * reads the named file, parses it with AudioCacheMap.fromJson and broadcasts one result. onDestroy
 * only raises the cancelled flag, which the broadcast step checks.
 */
package com.valtavel.ssalmy;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the {@link AudioCacheMap} from the app's private file named in the FILENAME extra, as
 * {@link AudioCacheSaver} wrote it. Broadcasts LOADED with the map in AUDIO_CACHE, CANCELLED
 * (the service was stopped meanwhile) or ERROR (unreadable file), each with the FILENAME. A file
 * that does not exist yet loads as an empty map, so a newly selected cache starts empty.
 */
public class AudioCacheLoader extends IntentService {
    /** Set when the service is stopped; a load then ends without a result. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent has no file name to load, so nothing is read and nothing is broadcast.
        if(intent == null)
            return;
        final String fileName = intent.getStringExtra("com.valtavel.ssalmy.extra.FILENAME");
        AudioCacheMap cache = null;
        // A null or empty name skips the read, so cache stays null and the result is ERROR.
        if(fileName != null && fileName.length() > 0) {
            try {
                cache = AudioCacheMap.fromJson(readFile(fileName));
            } catch(FileNotFoundException e) {
                cache = new AudioCacheMap(); // nothing saved under this name yet
            } catch(IOException | JSONException | IllegalArgumentException e) {
                // A read failure, text that is not valid JSON, or an unknown status name
                // (IllegalArgumentException from valueOf) all end as ERROR.
                cache = null;
            }
        }
        final Intent broadcastIntent = new Intent();
        // Cancellation is checked only after the read. A stopped service still reads the file,
        // then sends CANCELLED without the map, even when the read worked.
        if(cancelled) {
            broadcastIntent.setAction("com.valtavel.ssalmy.AudioCacheLoader.broadcast.CANCELLED");
        } else if(cache == null) {
            broadcastIntent.setAction("com.valtavel.ssalmy.AudioCacheLoader.broadcast.ERROR");
        } else {
            broadcastIntent.setAction("com.valtavel.ssalmy.AudioCacheLoader.broadcast.LOADED");
            // The map travels as a Parcelable through AudioCacheMap's writeToParcel and CREATOR.
            broadcastIntent.putExtra("com.valtavel.ssalmy.extra.AUDIO_CACHE", cache);
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limiting the broadcast to this package keeps other apps from receiving the map.
        broadcastIntent.setPackage(getPackageName());
        // Every result carries the name, which may be null, so receivers can match it to the file
        // they asked for.
        broadcastIntent.putExtra("com.valtavel.ssalmy.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // The volatile write makes the flag visible to the worker thread that checks it.
        cancelled = true;
        super.onDestroy();
    }

    /** @return the whole private file as UTF-8 text. */
    private String readFile(final String fileName) throws IOException {
        final InputStream in = openFileInput(fileName);
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The file is read in 8192-byte chunks until read returns -1 at end of stream.
            final byte[] buffer = new byte[8192];
            int count;
            while((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            // Decoding as UTF-8 matches AudioCacheSaver, which writes the JSON with
            // getBytes("UTF-8").
            return bytes.toString("UTF-8");
        } finally {
            // The stream is closed in finally, whether reading succeeds or throws.
            in.close();
        }
    }
}
