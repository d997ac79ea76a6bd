package com.mivorio.dev731714.app798638;

final class Audio623477$16
  implements AudioRequest.ResultListener
{
  final Audio623477 audio;
  final AudioItem item;

  Audio623477$16(Audio623477 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(AudioResult result)
  {
    Audio623477.access$3300(this.audio, this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message; any other error code is ignored.
    if ((code == -3) || (code == -1))
      this.audio.lastErrorMessage = message;
  }
}
