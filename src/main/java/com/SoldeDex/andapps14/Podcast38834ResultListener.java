/*
 * Passes a remote info result for one item on to Podcast38834.showTrackInfo.
 */
package com.SoldeDex.andapps14;

final class Podcast38834ResultListener implements RemoteInfoTask.ResultListener {
    final AudioItem item;
    final Podcast38834 podcast;

    Podcast38834ResultListener(Podcast38834 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        this.podcast.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int exceptionId) {
        // Only exception ids -3 and -1 store the error text in lastErrorHtml. Any other id is
        // ignored, and nothing is shown.
        if (exceptionId == -3 || exceptionId == -1) {
            this.podcast.lastErrorHtml = error;
        }
    }
}
