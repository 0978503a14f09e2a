package com.SoldeDex.andapps14;

/**
 * Shows the track info dialog with only the item's title and description when no extra info is
 * available.
 */
final class Podcast1961EmptyInfoRunnable implements Runnable {
    final Podcast1961 this$0;
    final AudioItem val$item;

    Podcast1961EmptyInfoRunnable(Podcast1961 podcast1961, AudioItem audioitem) {
        this$0 = podcast1961;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
