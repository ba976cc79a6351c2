/*
 * Runnable holding the Audio170154 screen and one item, for showing that item's own text without
 * fetched metadata.
 */
package com.valtavel.ssalmy;

final class Audio170154ShowItemInfo implements Runnable {
    final Audio170154 outer;

    final AudioItem item;

    Audio170154ShowItemInfo(Audio170154 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    /**
     * Fallback that opens the track info dialog with only the item's title and description; the
     * other fields are cleared.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // The tab is switched before the fields are filled. Nothing reads them until showDialog at
        // the end.
        outer.switchToInfoTab();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.checkGlassTheme();
        // Marks the info as showing before the dialog opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
