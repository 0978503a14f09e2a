/*
 * Fills Podcast1961's track-info fields from the audio item alone, leaving artist, album, year and
 * Shoutcast blank, then dismisses dialog 3 and shows dialog 2.
 */
package com.SoldeDex.andapps14;

final class Podcast1961EmptyInfoRunnable implements Runnable {
    final Podcast1961 podcast;
    final AudioItem item;

    Podcast1961EmptyInfoRunnable(Podcast1961 podcast1961, AudioItem audioitem) {
        this.podcast = podcast1961;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Clearing both fields marks no info request as in progress.
        podcast.infoTask = null;
        podcast.pendingInfoItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
