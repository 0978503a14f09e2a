package com.SoldeDex.andapps14;

final class Podcast1960$17
  implements Runnable
{
  final Podcast1960 podcast;
  final AudioItem item;

  Podcast1960$17(Podcast1960 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast1960.access$4700(this.podcast);
    Podcast1960.access$4900(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast1960.access$4500(this.podcast);
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
