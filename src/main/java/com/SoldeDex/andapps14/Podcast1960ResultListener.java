/*
 * Passes a remote stream-info result, together with its item, to the activity's showTrackInfo.
 */
package com.SoldeDex.andapps14;

final class Podcast1960ResultListener
  implements RemoteInfoTask.ResultListener
{
  final Podcast1960 podcast;
  final AudioItem item;

  Podcast1960ResultListener(Podcast1960 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo info)
  {
    this.podcast.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 store the URL in lastBadHtml. Other codes are ignored.
    if((code!=-3)&&(code!=-1))
      return;
    this.podcast.lastBadHtml=url;
  }

}
