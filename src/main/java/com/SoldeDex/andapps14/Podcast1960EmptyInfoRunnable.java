/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * Shoutcast blank. It then swaps dialog 3 for dialog 2, with scrolling reset to the top.
 */
package com.SoldeDex.andapps14;

final class Podcast1960EmptyInfoRunnable
  implements Runnable
{
  final Podcast1960 podcast;
  final AudioItem item;

  Podcast1960EmptyInfoRunnable(Podcast1960 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    // Clearing the task and the pending item marks the lookup as finished.
    this.podcast.trackInfoTask = null;
    this.podcast.pendingTrackInfoItem = null;
    this.podcast.trackInfoTitle = this.item.title;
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
