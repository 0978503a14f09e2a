package com.SoldeDex.andapps14;

final class TrackInfoCallback implements InfoCallback {
  final Podcast38831 podcast;
  final AudioItem item;

  TrackInfoCallback(Podcast38831 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onInfo(TrackInfo info) {
    // Dialog 3 is dismissed before dialog 2 is shown with the gathered fields.
    podcast.removeDialog(3);
    Podcast38831.access$4700(podcast);
    podcast.trackInfoTitle = item.title;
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
    Podcast38831.access$4500(podcast);
    podcast.showingTrackInfo = true;
    Podcast38831.access$4900(podcast);
    podcast.showDialog(2);
  }
}
