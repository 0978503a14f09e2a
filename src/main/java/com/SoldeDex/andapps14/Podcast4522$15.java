package com.SoldeDex.andapps14;

/**
 * Receives stream info results for one audio item and passes them to the outer activity.
 */
final class Podcast4522$15 implements StreamInfoLoader.ResultListener {
	
	final Podcast4522 outer;
	final AudioItem item;
	
	Podcast4522$15(Podcast4522 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(LoadResult html) {
		Podcast4522.access$2700(outer, item, html);
	}

	@Override
	public final void onPathChanged(String newPath, int statusCode) {
		switch (statusCode) {
			// Codes -3 and -1 fall through together and record the new path; all other codes are
			// ignored.
			case -3:
			case -1:
				outer.lastBadHtml = newPath;
			default:
		}
		
		return;
	}
}
