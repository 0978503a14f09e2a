package com.SoldeDex.andapps14;

final class Podcast38833$16 implements InfoCallback
{
	final Podcast38833 this$0;
	final AudioItem item;

	Podcast38833$16(Podcast38833 activity, AudioItem audioItem)
	{
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo tags) 
	{
		// Dialog 3 is closed and the lookup stopped before dialog 2 is shown with the new fields.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = item.title;
		if (tags != null) {			
			this$0.trackInfoArtist = tags.artist;
			this$0.trackInfoAlbum = tags.album;
			this$0.trackInfoYear = tags.year;
		} else {
			// Missing tags give empty strings rather than null, so the dialog always gets text.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackInfoItem = null;
		this$0.showDialog(2);
	}
}
