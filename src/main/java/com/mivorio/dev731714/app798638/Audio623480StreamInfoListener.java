/*
 * Binds one AudioItem to a stream-info lookup. A result goes to the activity's showStreamInfo for
 * that item, and only an ERROR_UNREADABLE or ERROR_NO_PAGE error stores its string in lastBadHtml.
 */
package com.mivorio.dev731714.app798638;

final class Audio623480StreamInfoListener
    implements AudioLoadCallbacks.ResultListener
{

  Audio623480StreamInfoListener(Audio317390 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(final StreamInfo result)
  {
    activity.showStreamInfo(item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only these two codes store the URL. Other errors keep the previous lastBadHtml.
    if ((code == AudioLoadCallbacks.ERROR_UNREADABLE) || (code == AudioLoadCallbacks.ERROR_NO_PAGE)) {
      activity.lastBadHtml = url;
    }
  }

  final Audio317390 activity;
  final AudioItem item;
}
