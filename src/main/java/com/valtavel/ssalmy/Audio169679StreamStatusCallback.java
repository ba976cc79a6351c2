/*
 * Callback given to MetadataFetchTask for one item. Track info goes to the screen's showTrackInfo
 * along with that item; onStatus only records text.
 */
package com.valtavel.ssalmy;

/**
 * Forwards fetched track info to the activity and records the HTML of some statuses.
 */
final class Audio169679StreamStatusCallback implements MetadataFetchTask.Callback {

    final Audio169679 outer;
    final AudioItem item;

    Audio169679StreamStatusCallback(Audio169679 audio, AudioItem item) {

        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onStatus(String html, int status) {

        // Statuses -3 and -1 keep the HTML in lastBadUri. All other statuses are ignored.
        switch (status) {
        // Example: status -3 with some HTML replaces any earlier lastBadUri with that HTML; status
        // 0 leaves lastBadUri as it was.
        case -3: case -1:
            outer.lastBadUri = html;
            return;
        }
    }
}
