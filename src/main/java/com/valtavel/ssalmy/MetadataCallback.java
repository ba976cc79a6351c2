/*
 * Delivers one track's tags, or null, to whoever requested them.
 */
package com.valtavel.ssalmy;

/**
 * Receives the tags of one track; null when there are none.
 */
interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
