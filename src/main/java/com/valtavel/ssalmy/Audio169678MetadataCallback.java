/*
 * Holds the Audio169678 screen and the item whose info was asked for. onMetadata resets the
 * screen's public trackInfo fields with clearTrackInfo and refills them: title and description
 * from the item, artist, album and year from the metadata. It then marks the info as showing and
 * switches to the info tab.
 */
package com.valtavel.ssalmy;

/**
 * Fills the track info fields from fetched metadata, then shows dialog 2.
 */
final class Audio169678MetadataCallback implements MetadataCallback {

    final Audio169678 outer;
    final AudioItem item;

    Audio169678MetadataCallback(Audio169678 audio, AudioItem item) {

        outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {

        // Dialog 3 is removed first, and dialog 2 is shown only after every field is set.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // The title always comes from the item, never from the fetched metadata.
        outer.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings, not null.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Metadata results never fill the Shoutcast field; it is always left empty.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.checkGlassTheme();
        outer.showingTrackInfo = true;
        outer.switchToInfoTab();
        outer.showDialog(2);
    }
    
}
