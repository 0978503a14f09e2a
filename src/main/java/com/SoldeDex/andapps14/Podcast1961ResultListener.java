/*
 * Passes a RemoteInfoTask's stream info for one audio item on to Podcast1961.showTrackInfo.
 */
package com.SoldeDex.andapps14;

final class Podcast1961ResultListener implements RemoteInfoTask.ResultListener {
    final Podcast1961 podcast;
    final AudioItem item;

    Podcast1961ResultListener(Podcast1961 podcast1961, AudioItem audioitem) {
        this.podcast = podcast1961;
        this.item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo) {
        podcast.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 are kept, with the message stored in lastErrorHtml; every other
        // code is ignored.
        switch (i) {
        default:
            return;

        case -1:
        case -3:
            podcast.lastErrorHtml = s;
            return;
        }
    }
}
