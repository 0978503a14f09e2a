/*
 * Forwards a RemoteInfoTask result to Podcast1962.showTrackInfo for its AudioItem. Errors only
 * record the HTML for certain codes.
 */
package com.SoldeDex.andapps14;

final class TrackInfoResultListener implements RemoteInfoTask.ResultListener {
	final Podcast1962 podcast;
	final AudioItem item;

	TrackInfoResultListener(Podcast1962 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamInfo result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int statusCode) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Any other code is ignored without any
		// change.
		if ((statusCode == -3)
				|| (statusCode == -1)) {
			podcast.lastBadHtml = html;
		}
	}
}
