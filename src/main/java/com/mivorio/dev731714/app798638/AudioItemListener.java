/*
 * Passes the outcome of a stream lookup to the activity: a result is shown with the item it was
 * requested for, and selected errors record the failing URL on the activity.
 */
package com.mivorio.dev731714.app798638;

final class AudioItemListener implements AudioLoadCallbacks.ResultListener {
  /**
   * Kept so onResult can pair the returned StreamInfo with the item the lookup was started for.
   */
  final AudioItem item;
  final Audio317390 activity;
  
  AudioItemListener(final Audio317390 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamInfo result) {
    activity.showStreamInfo(item, result);
  }

  @Override
  public final void onError(String url, int errorCode) {
    // Only ERROR_UNREADABLE and ERROR_NO_PAGE store the URL. Other codes leave lastBadHtml unchanged.
    if ((errorCode == AudioLoadCallbacks.ERROR_UNREADABLE) || (errorCode == AudioLoadCallbacks.ERROR_NO_PAGE)) {
      activity.lastBadHtml = url;
    }
  }
}
