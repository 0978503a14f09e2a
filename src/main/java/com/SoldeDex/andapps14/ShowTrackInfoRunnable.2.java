package com.SoldeDex.andapps14;

final class ShowTrackInfoRunnable implements Runnable {
  final Podcast38831 podcast;
  final AudioItem item;

  ShowTrackInfoRunnable(Podcast38831 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    Podcast38831.access$4700(podcast);
    Podcast38831.access$4900(podcast);
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    Podcast38831.access$4500(podcast);
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
