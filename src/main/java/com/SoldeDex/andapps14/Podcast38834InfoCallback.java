/*
 * Receives track info for one item, fills the Podcast38834 track fields and shows dialog 2 after
 * closing dialog 3.
 */
package com.SoldeDex.andapps14;

final class Podcast38834InfoCallback implements InfoCallback {
    final AudioItem item;
    final Podcast38834 podcast;

    Podcast38834InfoCallback(Podcast38834 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.podcast.removeDialog(3);
        this.podcast.pendingTask = null;
        this.podcast.trackTitle = this.item.title;
        // Title and description always come from the item; only artist, album and year come from
        // info, and they are left empty when info is null.
        if (info != null) {
            this.podcast.trackArtist = info.artist;
            this.podcast.trackAlbum = info.album;
            this.podcast.trackYear = info.year;
        } else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.trackInfoShowing = true;
        // Both pending fields are cleared before the dialog opens, just as on the empty-info path.
        this.podcast.pendingItem = null;
        this.podcast.showDialog(2);
    }
}
