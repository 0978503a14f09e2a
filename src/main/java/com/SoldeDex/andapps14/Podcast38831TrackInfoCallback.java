/*
 * When TrackInfo arrives, this callback closes dialog 3 and clears the pending task and item. It
 * takes the title and description from the AudioItem and copies artist, album and year from the
 * info, then shows dialog 2.
 */
package com.SoldeDex.andapps14;

final class Podcast38831TrackInfoCallback implements InfoCallback {
  final Podcast38831 podcast;
  final AudioItem item;

  Podcast38831TrackInfoCallback(Podcast38831 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    podcast.removeDialog(3);
    podcast.pendingTask = null;
    podcast.trackInfoTitle = item.title;
    // A null info still opens the dialog, with those three fields blank.
    if (info != null) {
      podcast.trackInfoArtist = info.artist;
      podcast.trackInfoAlbum = info.album;
      podcast.trackInfoYear = info.year;
    } else {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.pendingItem = null;
    podcast.showDialog(2);
  }
}
