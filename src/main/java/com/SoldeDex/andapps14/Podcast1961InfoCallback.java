/*
 * Receives looked-up track info for one audio item and stores it in Podcast1961's track-info
 * fields, then dismisses dialog 3 and shows dialog 2. The title and description always come from
 * the item.
 */
package com.SoldeDex.andapps14;

final class Podcast1961InfoCallback
    implements InfoCallback
{
    final AudioItem item;
    final Podcast1961 podcast;

    Podcast1961InfoCallback(Podcast1961 podcast1961, AudioItem audioitem)
    {
        this.podcast = podcast1961;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank, the same as
        // Podcast1961EmptyInfoRunnable.
        if (trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingInfoItem = null;
        podcast.showDialog(2);
    }
}
