/*
 * Fills the Podcast38834 track fields with only the item's title and description, blanks artist,
 * album, year and shoutcast, and clears the pending task and item. It then closes dialog 3 and
 * shows dialog 2.
 */
package com.SoldeDex.andapps14;

final class Podcast38834EmptyInfoRunnable implements Runnable {
    final AudioItem item;
    final Podcast38834 podcast;
    Podcast38834EmptyInfoRunnable(Podcast38834 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Show the track info dialog without the extra track details
        this.podcast.removeDialog(3);
        this.podcast.pendingTask = null;
        this.podcast.pendingItem = null;
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        // The scroll position is reset and trackInfoShowing is set before showDialog, so the
        // dialog opens at the top.
        this.podcast.trackInfoScrollY = 0;
        this.podcast.trackInfoShowing = true;
        this.podcast.showDialog(2);
    }
}
