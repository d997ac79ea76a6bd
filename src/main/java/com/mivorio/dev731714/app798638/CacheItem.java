package com.mivorio.dev731714.app798638;

/**
 * One record of the audio cache map: the state of a URI and the file it is cached in.
 */
public class CacheItem {

  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
    PLAYING, STREAMING, PAUSED, STOPPED
  }

  public CacheState state = CacheState.NONE;
  // True when the file is stored in the cache directory.
  public boolean cached;
  // Name of the file in the cache directory, "" when none was chosen.
  public String fileName = "";
  public int size;

  static CacheItem empty() {
    return new CacheItem();
  }
}
