/*
 * Hands a RemoteInfoTask result to podcast.showTrackInfo along with the stored item. On error, it
 * stores the HTML on the podcast only for codes -3 and -1.
 */
package com.SoldeDex.andapps14;

final class TrackLoadListener implements RemoteInfoTask.ResultListener {
  final Podcast38831 podcast;
  final AudioItem item;

  TrackLoadListener(Podcast38831 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo info) {
    podcast.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String badHtml, int errorCode) {
    // Other codes fall through the empty default and leave lastBadHtml unchanged.
    switch (errorCode) {
      case -3:
      case -1:
        podcast.lastBadHtml = badHtml;
        break;
      default:
    }
  }
}
