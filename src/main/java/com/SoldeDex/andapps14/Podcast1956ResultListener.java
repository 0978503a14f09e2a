/*
 * Passes the result of a remote track-info lookup for one audio item to the podcast for display,
 * and on error code -3 or -1 stores the returned HTML in the podcast's lastBadHtml.
 */
package com.SoldeDex.andapps14;

final class Podcast1956ResultListener implements RemoteInfoTask.ResultListener {
    final Podcast1956 podcast;
    final AudioItem item;

    Podcast1956ResultListener(Podcast1956 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo trackInfo) {
        this.podcast.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int errcode) {
        // Other error codes are ignored, so lastBadHtml keeps the HTML from the latest -3 or -1
        // error.
        switch (errcode) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
