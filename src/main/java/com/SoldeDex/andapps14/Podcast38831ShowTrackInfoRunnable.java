/*
 * When run, it clears the pending task and item on Podcast38831 and fills the track-info fields
 * from the AudioItem alone, leaving artist, album, year and shoutcast empty. It then replaces
 * dialog 3 with dialog 2.
 */
package com.SoldeDex.andapps14;

final class Podcast38831ShowTrackInfoRunnable implements Runnable {
  final Podcast38831 podcast;
  final AudioItem item;

  Podcast38831ShowTrackInfoRunnable(Podcast38831 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    podcast.pendingTask = null;
    podcast.pendingItem = null;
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
