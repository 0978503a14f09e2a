/*
 * Runnable that, when run on the given podcast screen, removes dialog 3, drops the track-info task
 * and pending item, fills the track-info fields from this item, and shows dialog 2.
 */
package com.SoldeDex.andapps14;

final class Podcast1956EmptyInfoRunnable implements Runnable {
    final Podcast1956 podcast;
    final AudioItem item;

    Podcast1956EmptyInfoRunnable(Podcast1956 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        // The task and pending item are dropped before the fields are set and dialog 2 appears.
        this.podcast.pendingTrackInfoItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        // Only the title and description come from the item, so artist, album, year and shoutcast
        // are set to empty strings rather than null.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
