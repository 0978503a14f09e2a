/*
 * A Runnable that fills Podcast1962's track-info fields from the AudioItem alone, leaving artist,
 * album, year and shoutcast blank. It clears the pending task and item, resets the scroll
 * position, then removes dialog 3 and shows dialog 2.
 */
package com.SoldeDex.andapps14;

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
		podcast.metadataTask = null;
		// Cleared before trackInfoShowing is set, unlike in TrackInfoCallback; the order does not
		// matter.
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.trackInfoScrollY = 0;

		podcast.trackInfoShowing = true;

		podcast.showDialog(2);
	}	
}
