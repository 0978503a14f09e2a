package com.SoldeDex.andapps14;

final class Podcast1956$15 implements RemoteInfoTask.ResultListener {
    final /* synthetic */ Podcast1956 this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast1956$15(Podcast1956 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String html, int errcode) {
        // Only codes -3 and -1 keep the returned HTML; any other error is ignored without
        // feedback.
        switch (errcode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
