package com.mivorio.dev731714.app798638;

final class Audio623480StreamInfoListener
    implements AudioLoadCallbacks.ResultListener
{

  Audio623480StreamInfoListener(Audio317390 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onResult(final StreamInfo result)
  {
    this$0.showStreamInfo(val$item, result);
  }

  @Override
  public final void onError(String html, int errorId)
  {
    // Only errorIds -1 and -3 store the HTML. Other errors keep the previous lastBadHtml.
    if ((errorId == -3) || (errorId == -1)) {
      this$0.lastBadHtml = html;
    }
  }

  final Audio317390 this$0;
  final AudioItem val$item;
}
