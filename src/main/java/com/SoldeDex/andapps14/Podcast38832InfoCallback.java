/*
 * Receives a track-info result for one item, copies its artist, album and year into the podcast,
 * resets the scroll, and replaces dialog 3 with dialog 2; title and description always come from
 * the item.
 */
package com.SoldeDex.andapps14;

final class Podcast38832InfoCallback implements InfoCallback {
    final Podcast38832 podcast;
    final AudioItem item;

    Podcast38832InfoCallback(Podcast38832 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = this.item.title;
        // A null result is treated as empty: the three tag fields become empty strings rather than
        // null.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        // Every field is set before the scroll reset and before showDialog(2), so the dialog shows this
        // item's values.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;

        podcast.pendingTrackInfoItem = null;
        podcast.showDialog(2);
    }
}
