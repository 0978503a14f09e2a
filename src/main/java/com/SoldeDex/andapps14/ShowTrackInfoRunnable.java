package com.SoldeDex.andapps14;

/**
 * Shows the dialog using only the item's own title and description, clearing every remote field.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final Podcast1962 podcast;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast1962 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearLoadingState();
		// Called before trackInfoShowing is set, unlike in TrackInfoCallback, so the options are
		// refreshed while the flag still holds its old value.
		podcast.refreshTrackInfoOptions();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.updateTrackInfoViews();

		podcast.trackInfoShowing = true;

		podcast.showDialog(2);
	}	
}
