/*
 * Handles the result of a track-info lookup for one audio item on the Podcast1956 screen. It
 * closes dialog 3 and clears the screen's running task and pending item. It then copies the item's
 * title and description, plus the lookup's artist, album and year, into the screen's trackInfo
 * fields and opens dialog 2.
 */
package com.SoldeDex.andapps14;

final class Podcast1956InfoCallback implements InfoCallback {
    final Podcast1956 podcast;
    final AudioItem item;

    Podcast1956InfoCallback(Podcast1956 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoTitle = this.item.title;
        // A null result still opens the dialog: artist, album and year are set to empty strings,
        // so no value from an earlier lookup is left behind.
        if (info != null) {
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.pendingTrackInfoItem = null;
        this.podcast.showDialog(2);
    }
}
