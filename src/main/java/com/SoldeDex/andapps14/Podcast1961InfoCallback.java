package com.SoldeDex.andapps14;

/**
 * Fills the track info fields from the item and the loaded info, then shows dialog 2 in place of
 * dialog 3.
 */
final class Podcast1961InfoCallback
    implements InfoCallback
{
    final AudioItem val$item;
    final Podcast1961 this$0;

    Podcast1961InfoCallback(Podcast1961 podcast1961, AudioItem audioitem)
    {
        this$0 = podcast1961;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves artist, album and year empty, so the dialog still shows the item's
        // title and description.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingInfoItem = null;
        this$0.showDialog(2);
    }
}
