package com.mivorio.dev731714.app798638;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache map: one CacheItem per URI, at most size items. When a new item would pass that
 * size, the item used longest ago is dropped and its cached file deleted. The methods are
 * synchronized because the saver writes a map on its worker thread while the service changes it.
 */
public class AudioCacheMap {

  public interface DeleteCallback {
    void onDeleted(String item, String path, boolean deleted);
  }

  static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

  public AudioCacheApi.AudioCacheListener listener;
  public DeleteCallback deleteListener;
  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap(final int size, DeleteCallback deleteListener) {
    this.deleteListener = deleteListener;
    // In access order, so the eldest entry is the item used longest ago.
    this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= size) {
          return false;
        }
        CacheItem item = eldest.getValue();
        if (item.cached && item.fileName.length() > 0) {
          deleteFile(eldest.getKey(), new File(getDirectory(), item.fileName).getAbsolutePath());
        }
        return true;
      }
    };
  }

  private void deleteFile(final String key, final String path) {
    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
      @Override
      public void onDeleteResult(boolean success) {
        if (deleteListener != null) {
          deleteListener.onDeleted(key, path, success);
        }
      }
    });
    task.execute(path);
  }

  // The item for a key, added when missing.
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /**
   * Puts the items of map into this one; on equal keys the item of map wins.
   */
  public void merge(AudioCacheMap map) {
    Map<String, CacheItem> added;
    synchronized (map) {
      added = new LinkedHashMap<String, CacheItem>(map.items);
    }
    synchronized (this) {
      items.putAll(added);
    }
  }

  public synchronized CacheItem.CacheState getState(String key) {
    CacheItem item = items.get(key);
    return (item != null) ? item.state : CacheItem.CacheState.NONE;
  }

  /**
   * Sets the state of an item and tells the listener.
   */
  public void setState(String key, CacheItem.CacheState state) {
    synchronized (this) {
      item(key).state = state;
    }
    if (listener != null) {
      listener.onStatusChanged(key, state);
    }
  }

  public synchronized boolean isStored(String key) {
    CacheItem item = items.get(key);
    return item != null && item.cached;
  }

  public synchronized void setStored(String key, boolean stored) {
    item(key).cached = stored;
  }

  public synchronized void setSize(String key, int size) {
    item(key).size = size;
  }

  public void update(String key, int size, CacheItem.CacheState state) {
    setSize(key, size);
    setState(key, state);
  }

  public synchronized CacheItem get(String key) {
    CacheItem item = items.get(key);
    return (item != null) ? item : CacheItem.empty();
  }

  public synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  public synchronized String getFileName(String key) {
    CacheItem item = items.get(key);
    return (item != null) ? item.fileName : "";
  }

  public synchronized void setFileName(String key, String name) {
    item(key).fileName = name;
  }

  /**
   * The absolute path of the cached file for a key, or "" when the key has no file name.
   */
  public String getPath(String key) {
    String name = getFileName(key);
    return (name.length() > 0) ? new File(getDirectory(), name).getAbsolutePath() : "";
  }

  /**
   * The absolute path of the directory that holds the cached files.
   */
  public String getDirectory() {
    return ConnectivityChecker.getCacheDirectory().getAbsolutePath();
  }

  /**
   * A file name for a URI: the name in the URI after a hash of the whole URI, so that files of
   * the same name from different places do not meet. The same URI always gets the same name.
   */
  public String createFileName(String key) {
    return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
  }

  /**
   * Writes the items, eldest first, in the form that read takes.
   */
  synchronized void write(OutputStream stream) throws IOException {
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.state.name());
      out.writeBoolean(item.cached);
      out.writeUTF(item.fileName);
      out.writeInt(item.size);
    }
    out.flush();
  }

  /**
   * Adds the items that write wrote.
   */
  synchronized void read(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
    for (int count = in.readInt(); count > 0; count--) {
      String key = in.readUTF();
      CacheItem item = new CacheItem();
      item.state = CacheItem.CacheState.valueOf(in.readUTF());
      item.cached = in.readBoolean();
      item.fileName = in.readUTF();
      item.size = in.readInt();
      items.put(key, item);
    }
  }
}
