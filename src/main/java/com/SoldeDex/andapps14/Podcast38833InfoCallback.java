/*
 * Takes the tags read for an episode and fills the screen's track-info fields from them and from
 * the item. It also clears the screen's running track-info task, then removes dialog 3 and shows
 * dialog 2 with those fields.
 */
package com.SoldeDex.andapps14;

final class Podcast38833InfoCallback implements InfoCallback
{
	final Podcast38833 podcast;
	final AudioItem item;

	Podcast38833InfoCallback(Podcast38833 activity, AudioItem audioItem)
	{
		this.podcast = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo tags) 
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		// The title always comes from the item, even when the file has a title tag.
		podcast.trackInfoTitle = item.title;
		if (tags != null) {			
			podcast.trackInfoArtist = tags.artist;
			podcast.trackInfoAlbum = tags.album;
			podcast.trackInfoYear = tags.year;
		} else {
			// Missing tags give empty strings rather than null, so the dialog always gets text.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingTrackInfoItem = null;
		podcast.showDialog(2);
	}
}
