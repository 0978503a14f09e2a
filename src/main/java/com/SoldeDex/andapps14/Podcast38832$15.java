package com.SoldeDex.andapps14;

/**
 * Result callback for one AudioItem. It passes stream info back to the owning Podcast38832.
 */
final class Podcast38832$15 implements RemoteInfoTask.ResultListener {
    final Podcast38832 this$0;
    final AudioItem item;

    Podcast38832$15(Podcast38832 podcast, AudioItem item) {
        this$0 = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        this$0.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html. Other codes drop it.
        if ((errorCode == -3) || (errorCode == -1))
            this$0.lastBadHtml = html;
    }
}
