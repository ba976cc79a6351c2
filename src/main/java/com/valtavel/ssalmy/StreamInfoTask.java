/*
 * TrackInfoTask runs load in the background: a MediaMetadataRetriever opened on the URL is passed
 * to AudioInfo.read, whose return value reaches the listener.
 */
package com.valtavel.ssalmy;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year of a remote audio file from its URL; the result is an
 * AudioInfo.
 */
class StreamInfoTask extends TrackInfoTask<String> {

    StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    Object load(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The empty map adds no request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
        return AudioInfo.read(retriever);
    }
}
