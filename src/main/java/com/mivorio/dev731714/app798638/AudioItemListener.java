package com.mivorio.dev731714.app798638;

final class AudioItemListener implements AudioLoadCallbacks.ResultListener {
  final AudioItem item;
  final Audio317390 audio;
  
  AudioItemListener(final Audio317390 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamInfo result) {
    audio.showStreamInfo(item, result);
  }

  @Override
  public final void onError(String url, int errorCode) {
    // Only codes -3 and -1 store the URL. Other codes leave lastBadHtml unchanged.
    if ((errorCode == -3) || (errorCode == -1)) {
      audio.lastBadHtml = url;
    }
  }
}
