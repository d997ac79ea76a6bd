package com.mivorio.dev731714.app798638;

final class AudioItemListener implements AudioResultLoader.ResultListener {
  final AudioItem item;
  final Audio623470 audio;
  
  AudioItemListener(final Audio623470 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(AudioResult result) {
    audio.handleAudioResult(item, result);
  }

  @Override
  public final void onError(String message, int errorCode) {
    // Only codes -3 and -1 store the message. Other codes leave lastErrorMessage unchanged.
    if ((errorCode == -3) || (errorCode == -1)) {
      audio.lastErrorMessage = message;
    }
  }
}
