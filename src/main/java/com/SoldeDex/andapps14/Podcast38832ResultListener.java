/*
 * Passes the stream info from a remote lookup for one audio item to the podcast for display, and
 * keeps the HTML on the podcast for two error codes.
 */
package com.SoldeDex.andapps14;

final class Podcast38832ResultListener implements RemoteInfoTask.ResultListener {
    final Podcast38832 podcast;
    final AudioItem item;

    Podcast38832ResultListener(Podcast38832 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        podcast.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Other error codes are dropped without effect.
        if ((errorCode == -3) || (errorCode == -1))
            podcast.lastBadHtml = html;
    }
}
