/*
 * Callback that removes dialog 3 and shows dialog 2 once track info arrives. It first fills
 * Podcast1962's track-info fields from the AudioItem's title and description and from the info's
 * artist, album and year.
 */
package com.SoldeDex.andapps14;

final class TrackInfoCallback implements InfoCallback {
	final Podcast1962 podcast;
	final AudioItem item;
	
	TrackInfoCallback(Podcast1962 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.metadataTask = null;
		podcast.trackInfoTitle = item.title;

		// A null info still shows the dialog, with those three fields blank.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.trackInfoScrollY = 0;

		podcast.trackInfoShowing = true;
		podcast.pendingTrackItem = null;

		podcast.showDialog(2);
	}
}
