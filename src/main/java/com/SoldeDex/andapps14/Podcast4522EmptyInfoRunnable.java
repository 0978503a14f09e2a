/*
 * Ends a track-info request for an item that has no looked-up details: it removes dialog 3, clears
 * the outer activity's task and pending item, fills the info fields from the item's title and
 * description with the other fields blank, resets scrolling, and shows dialog 2.
 */
package com.SoldeDex.andapps14;

final class Podcast4522EmptyInfoRunnable implements Runnable {
	
	final Podcast4522 outer;
	final AudioItem item;
	
	Podcast4522EmptyInfoRunnable(Podcast4522 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Unlike Podcast4522InfoCallback, the pending item is cleared here before the fields are set.
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
