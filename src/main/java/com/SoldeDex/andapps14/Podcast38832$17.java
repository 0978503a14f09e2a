package com.SoldeDex.andapps14;

/**
 * Shows the track-info dialog with only the item's title and description, with the other fields
 * cleared.
 */
final class Podcast38832$17 implements Runnable {
    final Podcast38832 this$0;
    final AudioItem item;

    Podcast38832$17(Podcast38832 podcast, AudioItem item) {
        this$0 = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The same steps as the lookup callback, with no lookup data, so the dialog never shows
        // stale fields.
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = this.item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
