package com.SoldeDex.andapps14;

/**
 * Fills the track-info fields and shows the track-info dialog once a lookup for item finishes.
 */
final class Podcast38832$16 implements InfoCallback {
    final Podcast38832 this$0;
    final AudioItem item;

    Podcast38832$16(Podcast38832 podcast, AudioItem item) {
        this$0 = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first so it is not left open under dialog 2.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        // Every field is set before the scroll reset and before showDialog(2), so the dialog shows this
        // item's values.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;

        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }
}
