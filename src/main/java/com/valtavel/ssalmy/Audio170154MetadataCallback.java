/*
 * Holds the Audio170154 screen and the item whose info was asked for. onMetadata resets the
 * screen's trackInfo fields with clearTrackInfo and refills them: title and description from the
 * item, artist, album and year from the metadata. It then marks the info as showing and switches
 * to the info tab.
 */
package com.valtavel.ssalmy;

final class Audio170154MetadataCallback implements MetadataCallback {
    final Audio170154 outer;

    final AudioItem item;

    Audio170154MetadataCallback(Audio170154 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    /**
     * Null metadata leaves artist, album and year empty, so the dialog still shows the item's
     * title and description.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // The title comes from the item, never from the metadata.
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Metadata never fills the Shoutcast field, so it is always emptied.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields are filled before checkGlassTheme and showDialog(2) run.
        outer.checkGlassTheme();
        outer.showingTrackInfo = true;
        outer.switchToInfoTab();
        outer.showDialog(2);
    }
}
