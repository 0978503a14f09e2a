/*
 * Fills the podcast's track-info fields from the item alone, with artist, album, year and
 * shoutcast left blank, then replaces dialog 3 with dialog 2.
 */
package com.SoldeDex.andapps14;

final class Podcast38832EmptyInfoRunnable implements Runnable {
    final Podcast38832 podcast;
    final AudioItem item;

    Podcast38832EmptyInfoRunnable(Podcast38832 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // The task and the pending item are both cleared before any field is filled.
        podcast.trackInfoTask = null;
        podcast.pendingTrackInfoItem = null;
        podcast.trackInfoTitle = this.item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
