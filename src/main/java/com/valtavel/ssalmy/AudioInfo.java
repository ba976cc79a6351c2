/*
 * An immutable value built by read from a MediaMetadataRetriever that already has a data source.
 * The constructor turns missing tags into "", so the getters never return null.
 */
package com.valtavel.ssalmy;

import android.media.MediaMetadataRetriever;

/**
 * Title, artist, album and year read from an audio file's tags; an unknown value is "".
 */
class AudioInfo {

    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    AudioInfo(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /** Reads the tags of the retriever's data source, then releases it. */
    static AudioInfo read(MediaMetadataRetriever retriever) throws Exception {
        // release runs in finally, so the retriever is freed even when an extraction throws, and
        // it cannot be used once this method returns.
        try {
            // extractMetadata returns null for a tag the file lacks; the year is kept as the tag's
            // text, not parsed as a number.
            return new AudioInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            retriever.release();
        }
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
