/*
 * Connects a RemoteInfoTask to the outer activity: a successful result is passed to showTrackInfo
 * along with the item, and an error with status code -3 or -1 records the path in lastBadHtml.
 */
package com.SoldeDex.andapps14;

final class Podcast4522ResultListener implements RemoteInfoTask.ResultListener {
	
	final Podcast4522 outer;
	final AudioItem item;
	
	Podcast4522ResultListener(Podcast4522 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo html) {
		outer.showTrackInfo(item, html);
	}

	@Override
	public final void onError(String newPath, int statusCode) {
		// Case -3 falls through to -1; any other code changes nothing.
		switch (statusCode) {
			case -3:
			case -1:
				outer.lastBadHtml = newPath;
			default:
		}
		
		return;
	}
}
