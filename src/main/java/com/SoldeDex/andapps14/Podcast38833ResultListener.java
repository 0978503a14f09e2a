/*
 * Relays a remote info task's outcome to the activity, showing the fetched info for the audio item
 * captured at construction.
 */
package com.SoldeDex.andapps14;

final class Podcast38833ResultListener implements RemoteInfoTask.ResultListener
{
	final Podcast38833 podcast;
	final AudioItem item;

	Podcast38833ResultListener(Podcast38833 activity, AudioItem audioItem)
	{
		this.podcast = activity;
		item = audioItem;
	}

	@Override
    public final void onResult(StreamInfo info)
    {
        podcast.showTrackInfo(item, info);
    }

	@Override
	public final void onError(String filename, int errorType)
	{
		// Only these two error codes record the filename; any other error type is ignored and
		// leaves lastBadHtml unchanged.
		if (errorType == -3 || errorType == -1) {
			podcast.lastBadHtml = filename;
		}
	}
}
