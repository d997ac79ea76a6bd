/*
 * Sends a stream-info lookup's outcome to an Audio317390 screen for the item it was made with: a
 * result goes to showStreamInfo, and an error may be kept in lastBadHtml.
 */
package com.mivorio.dev731714.app798638;

final class Audio317390StreamInfoListener
  implements AudioLoadCallbacks.ResultListener
{
  final Audio317390 activity;
  final AudioItem item;

  Audio317390StreamInfoListener(Audio317390 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo streamInfo)
  {
    this.activity.showStreamInfo(this.item, streamInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 store the text, and a later failure of either code overwrites it.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
