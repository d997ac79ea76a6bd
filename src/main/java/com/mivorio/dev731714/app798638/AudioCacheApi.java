package com.mivorio.dev731714.app798638;

/**
 * What a bound client may ask of the audio cache. Items are keyed by the URI of the audio file.
 */
public interface AudioCacheApi {

  /**
   * Told of every state change of a cache item.
   */
  interface AudioCacheListener {
    void onStatusChanged(String item, CacheItem.CacheState status);
  }

  void selectCacheFile(String filename);

  void mergeAndDelete(String filename);

  boolean startDownload(String fromUri);

  void setItemSize(String filename, int size);

  void setItemStatus(String filename, CacheItem.CacheState status);

  void setItemFlag(String filename, boolean flag);

  void updateItem(String filename, int size, CacheItem.CacheState status);

  CacheItem getItem(String filename);

  boolean hasItem(String filename);

  boolean isCached(String filename);

  String getFilePath(String filename);

  String getFileName(String filename);

  String getCacheDirectory();
}
