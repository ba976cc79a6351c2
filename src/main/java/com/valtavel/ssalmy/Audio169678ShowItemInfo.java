/*
 * A Runnable that fills the Audio169678 screen's track info from the item alone and opens the info
 * dialog, for use when no metadata result is taken.
 */
package com.valtavel.ssalmy;

/**
 * Shows the track info using only the item's title and description. The other fields are set to
 * empty strings.
 */
final class Audio169678ShowItemInfo implements Runnable {

    final Audio169678 outer;
    final AudioItem item;

    Audio169678ShowItemInfo(Audio169678 audio, AudioItem item) {

        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        outer.clearTrackInfo();
        // The info tab is switched to before the fields are filled here, unlike in the metadata
        // callback. The fields are still complete before showDialog runs.
        outer.switchToInfoTab();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.checkGlassTheme();
        // Marks the info as showing before the dialog opens, so the screen can tell the dialog
        // belongs to track info.
        outer.showingTrackInfo = true;
        // Dialog 2 is shown only after every field has been set.
        outer.showDialog(2);
    }
}
