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

  void setItemSize(String url, int size);

  void setItemStatus(String url, CacheItem.CacheState status);

  void setItemFlag(String url, boolean flag);

  void updateItem(String url, int size, CacheItem.CacheState status);

  CacheItem getItem(String url);

  boolean hasItem(String url);

  boolean isCached(String url);

  String getFilePath(String url);

  String getFileName(String url);

  String getCacheDirectory();
}
