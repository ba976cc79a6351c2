/*
 * Handles one save request at a time on the IntentService worker thread. The map and file name
 * come from the Intent. The map is turned into JSON by AudioCacheMap.toJson and written as UTF-8
 * bytes, which AudioCacheLoader reads back, and the outcome is broadcast. onDestroy only raises
 * the cancelled flag, which is checked before any write.
 */
package com.valtavel.ssalmy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the {@link AudioCacheMap} given in the AUDIO_CACHE extra, as JSON, to the app's private
 * file named in the FILENAME extra. Broadcasts SAVED, CANCELLED (the service was stopped before
 * the write) or ERROR, each with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /** Set when the service is stopped; a save not yet written is then dropped. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent has nothing to save, so nothing is written or broadcast.
        if(intent == null)
            return;
        final String fileName = intent.getStringExtra("com.valtavel.ssalmy.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.valtavel.ssalmy.extra.AUDIO_CACHE");
        // A stop noticed here drops the save and leaves any existing file as it was.
        if(cancelled) {
            broadcast("com.valtavel.ssalmy.AudioCacheSaver.broadcast.CANCELLED", fileName);
            return;
        }
        // Without a name or a map nothing can be written, so ERROR is sent.
        if(fileName == null || fileName.length() == 0 || cache == null) {
            broadcast("com.valtavel.ssalmy.AudioCacheSaver.broadcast.ERROR", fileName);
            return;
        }
        try {
            // The JSON is built and encoded before the file is opened, so a JSONException leaves
            // the existing file untouched.
            final byte[] data = cache.toJson().getBytes("UTF-8");
            // MODE_PRIVATE replaces the file's whole content rather than appending, and keeps the
            // file private to this app.
            final OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                // The stream is closed even when the write throws; an IOException from either step
                // ends as ERROR.
                out.close();
            }
            // SAVED is sent only after the data was written and the stream closed without error.
            broadcast("com.valtavel.ssalmy.AudioCacheSaver.broadcast.SAVED", fileName);
        } catch(IOException | JSONException e) {
            broadcast("com.valtavel.ssalmy.AudioCacheSaver.broadcast.ERROR", fileName);
        }
    }

    @Override
    public void onDestroy() {
        // The volatile write lets a request still waiting on the worker thread see the stop and
        // send CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    /** Sends the result to this app only, in category DEFAULT. */
    private void broadcast(final String action, final String fileName) {
        // Every outcome shares this form, so receivers always find the file name under the same
        // extra.
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.valtavel.ssalmy.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
