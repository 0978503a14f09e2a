/*
 * Receives a track-info result: it removes dialog 3, fills the outer activity's info fields from
 * the item and the TrackInfo, clears the task and pending item, and then shows dialog 2.
 */
package com.SoldeDex.andapps14;

final class Podcast4522InfoCallback implements InfoCallback {
	
	final Podcast4522 outer;
	final AudioItem item;
	
	Podcast4522InfoCallback(Podcast4522 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
