package com.SoldeDex.andapps14;

final class Podcast38833$17 implements Runnable
{			
	final Podcast38833 this$0;
	final AudioItem item;

	Podcast38833$17(Podcast38833 activity, AudioItem audioItem)
	{
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		// Unlike the tag callback, the pending item is cleared here before the fields are filled.
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		
		this$0.showDialog(2);
	}
}
