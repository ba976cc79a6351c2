/*
 * Callback given to MetadataFetchTask. Track info goes to the screen's showTrackInfo with this
 * item; onStatus keeps only the text of failing codes.
 */
package com.valtavel.ssalmy;

/**
 * Receives the metadata fetch results for one item.
 */
final class Audio170154StreamStatusCallback implements MetadataFetchTask.Callback {
    final Audio170154 outer;

    final AudioItem item;

    Audio170154StreamStatusCallback(Audio170154 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onStatus(String errorMessage, int statusCode) {
        // Only codes -1 and -3 store the message in lastBadUri; all other codes are ignored.
        switch (statusCode) {
            case -1:
            case -3:
                // Example: code -1 with some message replaces any earlier lastBadUri; code 0
                // leaves it unchanged.
                outer.lastBadUri = errorMessage;
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }
}
