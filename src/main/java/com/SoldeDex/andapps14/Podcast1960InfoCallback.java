/*
 * Receives a track lookup result, closes dialog 3 and clears the pending task and item. It copies
 * the item's title and description, plus any artist, album and year, into the activity, then shows
 * dialog 2.
 */
package com.SoldeDex.andapps14;

final class Podcast1960InfoCallback
  implements InfoCallback
{
  final Podcast1960 podcast;
  final AudioItem item;

  Podcast1960InfoCallback(Podcast1960 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings. Shoutcast is blank either way.
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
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
