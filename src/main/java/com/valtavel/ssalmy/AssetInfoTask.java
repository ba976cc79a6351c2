/*
 * A TrackInfoTask whose load step reads tags from an AssetFileDescriptor. It builds a
 * MediaMetadataRetriever on the descriptor's byte range and hands the retriever to AudioInfo.read.
 */
package com.valtavel.ssalmy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title, artist, album and year of a bundled asset; the result is an AudioInfo. The task
 * closes the descriptor it is given.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    Object load(AssetFileDescriptor fd) throws Exception {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length limit the read to this asset's bytes inside the shared file
            // descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return AudioInfo.read(retriever);
        } finally {
            // The close is in finally, so the descriptor is closed whether the read succeeds or
            // throws.
            fd.close();
        }
    }
}
