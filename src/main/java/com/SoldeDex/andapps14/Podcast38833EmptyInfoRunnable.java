package com.SoldeDex.andapps14;

final class Podcast38833EmptyInfoRunnable implements Runnable
{			
	final Podcast38833 podcast;
	final AudioItem item;

	Podcast38833EmptyInfoRunnable(Podcast38833 activity, AudioItem audioItem)
	{
		this.podcast = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first, so it is not left open under dialog 2.
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		// Unlike the tag callback, the pending item is cleared here before the fields are filled.
		podcast.pendingTrackInfoItem = null;
		podcast.trackInfoTitle = item.title;
		// Cleared so values from an earlier item are never shown.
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
