package com.mivorio.dev731714.app798638;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that holds the audio cache map, downloads audio files into the cache
 * and loads, saves and updates cache files through background services.
 * Results are reported with local broadcasts.
 */
public class AudioCacheService extends Service
  implements AudioCacheApi {

  static int getDefaultCacheSize() {
    return 1024;
  }

  /**
   * Counts one more running download and keeps the service in the foreground.
   *
   * @param notification will be shown in the status bar.
   */
  private void showForegroundNotification(Notification notification) {
    activeDownloads++;
    // PROGRESS updates post under the same id, so they replace this notification instead of adding
    // one.
    startForeground(R.id.audio_download_notification, notification);
  }

  private LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  // The name of the file whose cache map is currently active.
  private String currentFilename = "";
  private String savingFilename;
  // Cache file that is loaded once the running save operation has ended.
  private String pendingFilename = "";
  private AudioCacheLoaderReceiver loaderReceiver;
  private String loadingFilename;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private int activeDownloads;
  private Set<String> queuedDownloads;
  private long lastSaveTime;
  private long lastChangeTime;
  // Callback listener for delete items requests.
  private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
    @Override
    public void onDeleted(String item, String path, boolean deleted) {
      if (deleted) {
        AudioCacheService.this.broadcastDeleted(item, path);
      } else {
        AudioCacheService.this.broadcastErrorMessage(item,
          AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  /**
   * Field initializers run in declaration order. deleteListener is declared above, so it is
   * already set here. statusListener is declared below and is still null at this point, so
   * onCreate attaches it to this map.
   */
  private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
  private AudioCacheApi.AudioCacheListener listener;
  // Callback listener for state change events.
  private AudioCacheApi.AudioCacheListener statusListener = new AudioCacheApi.AudioCacheListener() {
    @Override
    public void onStatusChanged(String item, CacheItem.CacheState status) {
      // Every state change stamps lastChangeTime, so saveIfChanged and ONLY_IF_CHANGED saves see
      // unsaved changes.
      AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev731714.app798638.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev731714.app798638.extra.STATUS", status.name());
      intent.putExtra("com.mivorio.dev731714.app798638.extra.FILE", item);
      AudioCacheService.this.broadcastManager.sendBroadcast(intent);
      if (AudioCacheService.this.listener != null) {
        AudioCacheService.this.listener.onStatusChanged(item, status);
      }
    }
  };

  // Cache maps by cache file name.
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * ConcurrentHashMap rejects null keys and values. For that reason, a null or empty name is
   * ignored and a null map removes the entry. The map is static, so it is shared by all service
   * instances and survives onDestroy.
   */
  public static void registerCacheMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(filename, map);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name and before any map was registered.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    AudioCacheMap map = null;
    if (filename != null && filename.length() > 0) {
      if (cacheMaps != null) {
        map = cacheMaps.get(filename);
      }
    }
    return map;
  }

  /**
   * Flags a cache file name in the "AudioCacheService" preferences under "notfound_" plus the
   * name. mergeAndDelete skips flagged names, and nothing in this class clears the flag. apply()
   * writes asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Returns true only for a flagged name, and false for a null or empty name.
   */
  private static boolean isNotFound(Context context, String filename) {
    boolean notFound = false;
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        notFound = prefs.getBoolean("notfound_" + filename, false);
      }
    }
    return notFound;
  }

  private void addPendingDownload(String filename) {
    if (this.queuedDownloads == null) {
      // An ArraySet uses less memory than a HashSet for a small number of items.
      this.queuedDownloads = new ArraySet<String>();
    }
    this.queuedDownloads.add(filename);
  }

  private void removeQueued(String filename) {
    if (this.queuedDownloads != null) {
      this.queuedDownloads.remove(filename);
      // The set is dropped when it becomes empty, so isQueued treats null as "not queued".
      if (this.queuedDownloads.isEmpty()) {
        this.queuedDownloads = null;
      }
    }
  }

  final boolean isQueued(String filename) {
    boolean queued = false;
    if (this.queuedDownloads != null && filename != null) {
      queued = this.queuedDownloads.contains(filename);
    }
    return queued;
  }

  /**
   * Returns the part after the last '/'. A '\\' is looked for only when there is no '/'. For
   * example, "music/a.mp3" gives "a.mp3" and "C:\\x\\b.mp3" gives "b.mp3", but "x/y\\z.mp3" gives
   * "y\\z.mp3". null gives "".
   */
  static String baseName(String path) {
    if (path == null) {
      return "";
    }
    String name = path;
    int index = name.lastIndexOf('/');
    if (index < 0) {
      index = name.lastIndexOf('\\');
    }
    if (index >= 0) {
      // If there is a directory separator in the path, just get the last part of the name.
      name = name.substring(index + 1);
    }
    return name;
  }

  /**
   * The builder is created once and shared by startDownload and PROGRESS updates. Values set on
   * it, such as the progress bar, stay until overwritten. The "audio_cache" channel id must match
   * the channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      Context context = getApplicationContext();
      notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("").setOnlyAlertOnce(true).setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * The count is clamped to zero so that extra finish events cannot push it negative. Changes are
   * saved once no download is left, and stopForeground(true) also removes the notification.
   */
  private void onDownloadFinished() {
    --activeDownloads;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Makes the map registered under filename the current one. If no map is registered, an empty
   * placeholder is registered and a load is started, and the LOADED broadcast later calls this
   * again with merge set. With merge set, the items of the previous current map are merged into
   * the registered one. Listeners are attached every time because a registered map outlives the
   * service in the static cacheMaps, and onDestroy nulls the listeners of the map that was current
   * then.
   */
  private void setCurrentFile(String filename, boolean merge) {
    AudioCacheMap map = getCacheMap(filename);
    if (map == null) {
      // Create an empty cache map as a place-holder while the items are loaded
      // from the cache file in a background service.
      cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
      cache.listener = statusListener;
      registerCacheMap(filename, cache);
      loadFile(filename);
    } else {
      map.deleteListener = deleteListener;
      map.listener = statusListener;
      if (merge && cache != null && map != cache) {
        map.merge(cache);
      }
      cache = map;
    }
    currentFilename = filename;
  }

  /**
   * This runs only when all three strings are non-empty. Extras of the downloader broadcast, such
   * as AUTOPLAY and AUTOPLAY_INTENT, are copied first. The three explicit extras are put
   * afterwards, so they win on equal keys.
   */
  private void startUpdaterForDownload(String filename, String fromUri, String toPath, Intent intent) {
    if (filename != null && filename.isEmpty() == false &&
      fromUri != null && fromUri.isEmpty() == false &&
      toPath != null && toPath.isEmpty() == false) {

      // Send info about the downloaded file to save into the cache file.
      final Intent updaterIntent = new Intent("com.mivorio.dev731714.app798638.AudioCacheUpdater.action.SET_DOWNLOADED", null,
        this.getApplicationContext(), AudioCacheUpdater.class);
      // Copy any extras from the original Intent into the Updater Intent.
      if (intent != null) {
        updaterIntent.putExtras(intent.getExtras());
      }
      updaterIntent.putExtra("com.mivorio.dev731714.app798638.extra.AUDIO_CACHE_FILENAME", filename);
      updaterIntent.putExtra("com.mivorio.dev731714.app798638.extra.KEY", fromUri);
      updaterIntent.putExtra("com.mivorio.dev731714.app798638.extra.PATH", toPath);
      // On API 26 and later, a service started this way has to call startForeground within the
      // system time limit.
      ContextCompat.startForegroundService(this, updaterIntent);
    }
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev731714.app798638.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev731714.app798638.extra.TO_PATH", toPath);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev731714.app798638.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev731714.app798638.extra.TO_PATH", toPath);
    this.broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev731714.app798638.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev731714.app798638.extra.TO_PATH", toPath);
    this.broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev731714.app798638.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev731714.app798638.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev731714.app798638.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev731714.app798638.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev731714.app798638.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev731714.app798638.extra.FILE", "");
    this.broadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String filename, String message) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev731714.app798638.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev731714.app798638.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.mivorio.dev731714.app798638.extra.FILE", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Selects the cache file to use and makes its cache map the current one,
   * loading it in the background if it is not in memory yet.
   *
   * @param filename of the cache file to use.
   */
  @Override
  public void selectCacheFile(String filename) {
    // filename must not be null, because length() throws on null. An empty name is ignored.
    if (filename.length() > 0) {
      if (this.cache != null) {
        if (filename.equals(this.currentFilename)) {
          // The cache file was selected again without changing anything - just return.
          return;
        }
        if (this.currentFilename == null || this.currentFilename.length() <= 0) {
          // No cache file was selected before, so keep the items of the current map.
          setCurrentFile(filename, true);
          return;
        }
        // Save the map of the previously selected cache file.
        this.saveCurrentFile();
      }
      // This is also reached when cache is null, and then the switch happens without a save.
      setCurrentFile(filename, false);
    }
  }

  /**
   * Cancels an ongoing download, if any.
   *
   * @param url key of the recording to download.
   */
  public void cancelDownload(String url) {
    // Only items in QUEUED or DOWNLOADING state get a cancel request. Other states and unknown
    // URLs are ignored.
    if (this.cache != null && url != null && url.length() > 0) {
      CacheItem.CacheState status = this.cache.getState(url);
      if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
        final Intent downloaderIntent = new Intent("com.mivorio.dev731714.app798638.FileDownloader.action.CANCEL", null,
          this.getApplicationContext(), FileDownloader.class);
        downloaderIntent.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", url);
        downloaderIntent.putExtra("com.mivorio.dev731714.app798638.extra.TIMESTAMP", System.currentTimeMillis());
        downloaderIntent.putExtra("com.mivorio.dev731714.app798638.extra.AUDIO_CACHE_FILENAME", currentFilename);
        // The state is not changed here. It becomes CANCELLED when FileDownloaderReceiver gets a
        // CANCELLED broadcast for the URL.
        this.startService(downloaderIntent);
      }
    }
  }

  /**
   * Schedules an asynchronous operation to delete a cached file.
   * When the deletion is completed, the cache entry is updated.
   *
   * @param url of the recording to delete.
   * @return {@code true} if the item was stored in the cache.
   */
  public boolean deleteCachedFile(final String url) {
    // Returns true whenever a connection exists and the item is flagged stored, even when the path
    // is empty and nothing is deleted. Without a connection, nothing is deleted.
    boolean deleting = false;
    if (this.cache != null && url != null && url.length() > 0) {
      if (ConnectivityChecker.isConnected()) {
        boolean isStored = this.cache.isStored(url);
        if (isStored) {
          final String path = this.cache.getPath(url);
          if (path != null && path.length() > 0) {
            // Check if the file exists before scheduling an asynchronous task to delete it.
            File file = new File(path);
            // A missing file is handled synchronously below. Its flags are reset, and no DELETED
            // broadcast is sent.
            if (file.exists()) {
              // The callback updates whichever map is current when the task finishes, which need
              // not be the map read here.
              FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onDeleteResult(boolean success) {
                  if (success) {
                    AudioCacheService.this.cache.setStored(url, false);
                    AudioCacheService.this.cache.setState(url, CacheItem.CacheState.READY);
                    AudioCacheService.this.broadcastDeleted(url, path);
                  } else {
                    AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                  }
                }
              });
              task.execute(path);
            } else {
              // A file does not exist even though the cache item says it is stored.
              this.cache.setStored(url, false);
              this.cache.setState(url, CacheItem.CacheState.READY);
            }
          }
          deleting = true;
        }
      }
    }
    return deleting;
  }

  /**
   * Loads another cache file in the background so that it can be merged with
   * the currently active cache map. The merged cache file is deleted afterwards
   * and remembered, so it is not merged again.
   *
   * @param filename of the cache file to merge.
   */
  @Override
  public void mergeAndDelete(String filename) {
    // filename must not be null. Names flagged as not found and the current file are skipped.
    // loadingFilename is not set here, so a merge load neither blocks a normal load nor is blocked
    // by one.
    if (filename.length() > 0 && AudioCacheService.isNotFound(this, filename) == false &&
      filename.equals(this.currentFilename) == false) {
      Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
      loaderIntent.putExtra("com.mivorio.dev731714.app798638.extra.FILENAME", filename);
      loaderIntent.putExtra("com.mivorio.dev731714.app798638.extra.MERGE_AND_DELETE", true);
      this.startService(loaderIntent);
    }
  }

  /**
   * Schedules an asynchronous operation to load the cache map of a file into memory,
   * unless that file is already being loaded.
   *
   * @param filename of the cache file to load.
   */
  final void loadFile(String filename) {
    if (filename != null && filename.length() > 0) {
      // A second request for the file already being loaded is dropped. The loader receiver resets
      // loadingFilename to "" on LOADED for the current file, on CANCELLED, and on non-merge
      // errors.
      if (filename.equals(loadingFilename) == false) {
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.mivorio.dev731714.app798638.extra.FILENAME", filename);
        loadingFilename = filename;
        this.startService(loaderIntent);
        if (filename.equals(pendingFilename)) {
          pendingFilename = "";
        }
      }
    }
  }

  private void saveCurrentFile() {
    this.registerCacheMap(currentFilename, cache);
    this.saveFile(currentFilename);
  }

  private void saveFile(String filename) {
    this.startSave(filename, this.cache);
  }

  private void startSave(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null) {
      // A save of the file already being saved is dropped, not queued. The saver receiver resets
      // savingFilename on SAVED, CANCELLED or ERROR.
      if (filename.equals(savingFilename) == false) {
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts, so it can be found by name through
        // getCacheMap.
        registerCacheMap(filename, map);
        saverIntent.putExtra("com.mivorio.dev731714.app798638.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, saverIntent);
      }
    }
  }

  /**
   * Downloads a file into the cache unless it is already cached.
   *
   * @param fromUri     URI of the file to download, used as the cache key.
   * @param overwrite   download again even if the file is already cached.
   * @param autoplay    send the autoplay intent when the download is ready.
   * @param autoIntent  pending intent to send when the download completes.
   * @return {@code true} if the file is cached, already downloading or the download
   * was started and {@code false} if the download cannot be started.
   */
  public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                               PendingIntent autoIntent) {
    // The file is already being downloaded.
    if (this.isQueued(fromUri)) {
      // This returns before showForegroundNotification, so a repeated request for a queued URI
      // does not raise activeDownloads.
      return true;
    }

    // Go to the foreground while downloading a file.
    Notification notification = getNotificationBuilder()
      .setContentText("").build();
    showForegroundNotification(notification);

    boolean success = false;
    if (this.cache != null && fromUri != null && fromUri.length() > 0) {
      // With overwrite set, a stored file is downloaded again. Without it, the stored flag alone
      // is not enough.
      if (overwrite == false && this.cache.isStored(fromUri)) {
        String recordingPath = this.cache.getPath(fromUri);
        // The recording file must actually exist.
        if ((new File(recordingPath)).exists()) {
          this.cache.setState(fromUri, CacheItem.CacheState.READY);
          this.broadcastAlreadyInCache(fromUri, recordingPath);
          success = true;
        }
      }

      if (success == false) {
        // Without a connection, nothing changes and false is returned.
        if (ConnectivityChecker.isConnected()) {
          this.cache.setState(fromUri, CacheItem.CacheState.QUEUED);

          // Ensure the cache directory will exist when the file is downloaded.
          File directory = new File(this.cache.getDirectory());
          // mkdirs also returns false when the directory already exists, so its result is ignored.
          directory.mkdirs();
          String recordingFilename = cache.createFileName(fromUri);

          // The file name must be set before getPath is called below, because getPath supplies
          // TO_PATH.
          this.cache.setFileName(fromUri, recordingFilename);

          final Intent downloaderIntent = new Intent(this, FileDownloader.class);
          downloaderIntent.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", fromUri);
          downloaderIntent.putExtra("com.mivorio.dev731714.app798638.extra.TO_PATH", this.cache.getPath(fromUri));
          downloaderIntent.putExtra("com.mivorio.dev731714.app798638.extra.ACCEPT_HEADER", "audio/*");
          downloaderIntent.putExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY", autoplay);
          // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME extra of downloader
          // broadcasts with currentFilename to tell downloads for another cache file apart.
          downloaderIntent.putExtra("com.mivorio.dev731714.app798638.extra.AUDIO_CACHE_FILENAME", currentFilename);
          downloaderIntent.putExtra("com.mivorio.dev731714.app798638.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoIntent != null) {
            downloaderIntent.putExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY_INTENT", autoIntent);
          }
          downloaderIntent.putExtra("com.mivorio.dev731714.app798638.extra.OVERWRITE", false);
          // Reject HTML responses instead of audio files.
          ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
          unacceptableMimeTypes.add("text/html");
          downloaderIntent.putStringArrayListExtra("com.mivorio.dev731714.app798638.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
          this.startService(downloaderIntent);
          // Add this item to the list of downloads waiting for completion.
          addPendingDownload(fromUri);
          success = true;
        }
      }
    }
    // No download was queued (already cached, offline or no URI), so the count raised above is
    // lowered again as at the end of a download.
    if (this.isQueued(fromUri) == false) {
      onDownloadFinished();
    }
    return success;
  }

  @Override
  public boolean startDownload(String fromUri) {
    return this.startDownload(fromUri, false, false, null);
  }

  /**
   * Updates the size of an item.
   *
   * @param url key of the cache item.
   * @param size     of the item in bytes.
   */
  @Override
  public void setItemSize(String url, int size) {
    if (this.cache != null) {
      this.cache.setSize(url, size);
    }
  }

  /**
   * Sets the status of a cache item.
   *
   * @param url key of the cache item.
   * @param status   indicating whether the file is ready for playback etc.
   */
  @Override
  public void setItemStatus(String url, CacheItem.CacheState status) {
    if (this.cache != null) {
      this.cache.setState(url, status);
    }
  }

  /**
   * Sets the flag of a cache item.
   *
   * @param url key of the cache item.
   * @param flag    indicating whether the file is stored.
   */
  @Override
  public void setItemFlag(String url, boolean flag) {
    if (this.cache != null) {
      this.cache.setStored(url, flag);
    }
  }

  /**
   * Update the size and status of an item.
   *
   * @param url key of the cache item.
   * @param size of the item in bytes.
   * @param status indicating whether the cache file is ready for playback etc.
   */
  @Override
  public void updateItem(String url, int size, CacheItem.CacheState status) {
    if (this.cache != null) {
      this.cache.update(url, size, status);
    }
  }

  @Override
  public CacheItem getItem(String url) {
    return (this.cache != null) ?
      this.cache.get(url) : CacheItem.empty();
  }

  @Override
  public boolean hasItem(String url) {
    return (this.cache != null) &&
      this.cache.contains(url);
  }

  @Override
  public boolean isCached(String url) {
    return (cache != null) &&
      cache.isStored(url);
  }

  /**
   * Retrieves the path of the cached file for a key.
   *
   * @param url key of the cache item.
   * @return the path from the cache, or an empty string if there is no cache.
   */
  @Override
  public String getFilePath(String url) {
    return (this.cache != null) ? this.cache.getPath(url) : "";
  }

  @Override
  public String getFileName(String url) {
    return (this.cache != null) ?
      this.cache.getFileName(url) : "";
  }

  @Override
  public String getCacheDirectory() {
    return (this.cache != null) ?
      this.cache.getDirectory() : "";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The static connectivity and storage checks reach the system through this context.
    ConnectivityChecker.init(this);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26. Creating the channel again with the same id
    // does not change the importance of an existing channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
        this.getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW);
      // The notification is not shown on a secure lock screen.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }

    // Hook up the main cache to its listener and ensure it is non-null.
    this.cache = (this.cache != null && this.cache != AudioCacheMap.EMPTY_MAP) ?
      this.cache : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
    // The field initializer already created a map. It is replaced only when it is null or
    // EMPTY_MAP.
    this.cache.listener = statusListener;

    // The null checks keep each receiver from being registered twice. onDestroy unregisters the
    // receivers and nulls them.
    if (this.downloaderReceiver == null) {
      // Register for the broadcasts of the FileDownloader.
      IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev731714.app798638.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.mivorio.dev731714.app798638.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.mivorio.dev731714.app798638.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.mivorio.dev731714.app798638.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.mivorio.dev731714.app798638.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        this.broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
      }
    }

    if (this.saverReceiver == null) {
      // Register for the broadcasts of the AudioCacheSaver.
      IntentFilter saverFilter = new IntentFilter("com.mivorio.dev731714.app798638.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.mivorio.dev731714.app798638.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.mivorio.dev731714.app798638.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null) {
        this.broadcastManager.registerReceiver(saverReceiver, saverFilter);
        // savingFilename starts as null, and "" marks that no save is running.
        this.savingFilename = "";
      }
    }

    if (this.loaderReceiver == null) {
      // Register for the broadcasts of the AudioCacheLoader.
      IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev731714.app798638.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.mivorio.dev731714.app798638.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.mivorio.dev731714.app798638.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.mivorio.dev731714.app798638.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null) {
        this.broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        this.loadingFilename = "";
      }
    }

    if (this.updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev731714.app798638.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.mivorio.dev731714.app798638.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.mivorio.dev731714.app798638.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      if (this.updaterReceiver != null) {
        this.broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every start intent must carry an action, because getAction() is not null-checked. With
    // START_NOT_STICKY, the system does not restart the service with a null intent.
    final String action = intent.getAction();
    if (action.equals("com.mivorio.dev731714.app798638.AudioCache.action.START")) {
      // Only starts the service.
    } else if (action.equals("com.mivorio.dev731714.app798638.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (this.currentFilename != null && this.currentFilename.length() > 0) {
          // No file was given, so save the cache map of the current file.
          filename = this.currentFilename;
        } else {
          // Nothing to do since there is no file to save to.
          return START_NOT_STICKY;
        }
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev731714.app798638.extra.ONLY_IF_CHANGED", false);
      // Without ONLY_IF_CHANGED, the file is always saved. With it, the file is saved only when
      // lastChangeTime is greater than lastSaveTime.
      boolean hasChanged = onlyIfChanged == false || this.hasChangedSinceSave();
      if (hasChanged) {
        // saveFile always writes the current map, under whatever name was given.
        this.saveFile(filename);
      }
    } else if (action.equals("com.mivorio.dev731714.app798638.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (this.currentFilename != null && this.currentFilename.length() > 0) {
          // No file was given, so load the cache map of the current file.
          filename = this.currentFilename;
        } else {
          // Nothing to do since there is no file to load from.
          return START_NOT_STICKY;
        }
      }
      this.loadFile(filename);
    } else if (action.equals("com.mivorio.dev731714.app798638.AudioCache.action.SET_ITEM")) {
      // Nothing to do.
    } else if (action.equals("com.mivorio.dev731714.app798638.AudioCache.action.DOWNLOAD")) {
      final String fromUri =
        intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FROM_URI");
      final boolean overwrite =
        intent.getBooleanExtra("com.mivorio.dev731714.app798638.extra.OVERWRITE", false);
      final boolean autoplay =
        intent.getBooleanExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY", false);
      final PendingIntent autoIntent =
        intent.getParcelableExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY_INTENT");
      this.startDownload(fromUri, overwrite, autoplay, autoIntent);
    } else if (action.equals("com.mivorio.dev731714.app798638.AudioCache.action.DELETE")) {
      final String fromUri =
        intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FROM_URI");
      this.deleteCachedFile(fromUri);
    }

    // Do not restart this service from intent.
    return START_NOT_STICKY;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    if (this.downloaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(downloaderReceiver);
      this.downloaderReceiver = null;
    }

    if (this.saverReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.savingFilename = "";
    }

    if (this.loaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFilename = "";
    }

    if (this.updaterReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }

    // The saver receiver was unregistered and savingFilename reset to "" above. This last save
    // therefore cannot be dropped as a duplicate of a running save, but its SAVED broadcast is no
    // longer handled by this instance.
    this.saveIfChanged();

    // Unhook the main cache map listeners.
    if (this.cache != null) {
      this.cache.listener = null;
      this.cache.deleteListener = null;
    }
    // After this, the getters return their defaults instead of reading a map.
    this.cache = null;

    super.onDestroy();
  }

  /**
   * Tells whether the cache map changed after it was last saved.
   */
  private boolean hasChangedSinceSave() {
    // Both values are wall-clock milliseconds. A change at 1000 and a SAVED broadcast at 1500 give
    // false, and a further change at 1600 gives true. Equal values count as unchanged.
    return this.lastChangeTime > this.lastSaveTime;
  }

  /**
   * Saves the current map under currentFilename. startSave ignores an empty name, so nothing is
   * written before a file was selected.
   */
  private void saveIfChanged() {
    boolean hasChanged = this.hasChangedSinceSave();
    if (hasChanged) {
      this.startSave(this.currentFilename, this.cache);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Return a Binder derived class that can be passed to service clients.
    return new ServiceBinder<>(this);
  }

  /**
   * Method called when all clients have unbound from the service.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when clients bind again.
    return true;
  }

  /**
   * Handles the results of writing downloads into a cache file other than the current one.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev731714.app798638.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        // The cache file was updated with a downloaded file.
        final String uri = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.KEY");
        if (uri != null && uri.length() > 0) {
          final String path = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.PATH");
          // Check if this item needs to be autoplayed.
          boolean autoplay = intent.getBooleanExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY_INTENT");
            if (playIntent != null) {
              try {
                // A CanceledException means the pending intent can no longer be sent, so the
                // autoplay is skipped.
                playIntent.send();
              } catch (PendingIntent.CanceledException ce) { }
            }
          }

          // Only a queued URI decrements activeDownloads. DOWNLOADED is broadcast either way.
          if (isQueued(uri)) {
            removeQueued(uri);
            AudioCacheService.this.broadcastDownloaded(uri, path);
            onDownloadFinished();
          } else {
            AudioCacheService.this.broadcastDownloaded(uri, path);
          }
        }
      } else if ("com.mivorio.dev731714.app798638.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isQueued(key)) {
            removeQueued(key);
            onDownloadFinished();
          }
        }
      } else if ("com.mivorio.dev731714.app798638.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isQueued(key)) {
            removeQueued(key);
            onDownloadFinished();
          }
        }
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Tells whether the download was started for the currently selected cache file.
      final String cacheFilename = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.AUDIO_CACHE_FILENAME");
      // The comparison uses currentFilename at the time the broadcast arrives. If another file was
      // selected after the download started, the download counts as one for another cache file.
      final boolean isCurrentCacheFile = cacheFilename != null && cacheFilename.equals(currentFilename);
      if ("com.mivorio.dev731714.app798638.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // Broadcasts for another cache file are still applied when the current map holds the
          // URI.
          if (isCurrentCacheFile || cache.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.TO_PATH");
            cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
            // The URI is still being downloaded, so add it to the list of pending downloads.
            addPendingDownload(fromUri);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.mivorio.dev731714.app798638.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.mivorio.dev731714.app798638.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }

      if ("com.mivorio.dev731714.app798638.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCacheFile || cache.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.TO_PATH");
            cache.setStored(fromUri, true);
            cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

            // Check whether this download is scheduled to initiate an autoplay
            // of the downloaded recording.
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY_INTENT");
              if (playIntent != null) {
                try {
                  playIntent.send();
                } catch (PendingIntent.CanceledException ce) { }
              }
            }

            // Only decrement the count of active downloads if this download was counted.
            boolean dequeue = (isCurrentCacheFile || isQueued(fromUri));
            removeQueued(fromUri);
            broadcastDownloaded(fromUri, toPath);
            if (dequeue) {
              AudioCacheService.this.onDownloadFinished();
            }
          }

          // Downloads for another cache file are also written to that file through
          // AudioCacheUpdater, even when the current map was updated above.
          if (isCurrentCacheFile == false) {
            String path = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.TO_PATH");
            // The file was downloaded for another cache file, so update that cache file.
            startUpdaterForDownload(cacheFilename, fromUri, path, intent);
          }
        }
      }

      if ("com.mivorio.dev731714.app798638.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCacheFile || cache.contains(fromUri)) {
            final long downloaded = intent.getLongExtra("com.mivorio.dev731714.app798638.extra.PROGRESS_BYTES", 0);
            final long total = intent.getLongExtra("com.mivorio.dev731714.app798638.extra.TOTAL_BYTES", 0);

            // Display the download progress in a notification.
            final String path = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.TO_PATH");
            String displayName = "";
            if (path != null) {
              displayName = AudioCacheService.baseName(path);
            }

            Notification notification = getNotificationBuilder()
              .setContentText(displayName).setProgress((int) total, (int) downloaded, false)
              .build();
            // This uses the same id as startForeground, so the foreground notification is updated
            // in place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      if ("com.mivorio.dev731714.app798638.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCacheFile || cache.contains(fromUri)) {
            cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
            // Only dequeue and count down a download that was counted.
            if (isCurrentCacheFile || isQueued(fromUri)) {
              removeQueued(fromUri);
              AudioCacheService.this.onDownloadFinished();
            }
          }
        }
      }

      if ("com.mivorio.dev731714.app798638.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCacheFile || cache.contains(fromUri)) {
            cache.setState(fromUri, CacheItem.CacheState.ERROR);
            String extraError = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.ERROR_MESSAGE");
            boolean hasExtraError = extraError != null && extraError.length() > 0;
            if (hasExtraError) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.mivorio.dev731714.app798638.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The text goes under ERROR_MESSAGE and the URI under FILE, as in broadcastErrorMessage.
              errorIntent.putExtra("com.mivorio.dev731714.app798638.extra.ERROR_MESSAGE", extraError);
              errorIntent.putExtra("com.mivorio.dev731714.app798638.extra.FILE", fromUri);
              broadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
            if (isCurrentCacheFile || isQueued(fromUri)) {
              removeQueued(fromUri);
              AudioCacheService.this.onDownloadFinished();
            }
          }
        }
      }
    }
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev731714.app798638.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean merge = intent.getBooleanExtra("com.mivorio.dev731714.app798638.extra.MERGE_AND_DELETE", false);
          if (merge) {
            if (finishMerge(filename)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // A load that finishes for a file that is no longer current is ignored here.
            if (filename.equals(currentFilename)) {
              // The placeholder made in setCurrentFile may already hold changes made during the
              // load. Setting merge keeps them in the registered map.
              setCurrentFile(filename, true);
              if (filename.equals(pendingFilename)) {
                pendingFilename = "";
              }
              // Stamping the change time makes saveIfChanged write the loaded map back later.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFilename = "";
            }
          }
        }
      } else if ("com.mivorio.dev731714.app798638.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.mivorio.dev731714.app798638.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        // A file was not found.
        final String filename = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev731714.app798638.extra.MERGE_AND_DELETE", false);
        if (merge) {
          // The flag keeps mergeAndDelete from trying this file again.
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      } else if ("com.mivorio.dev731714.app798638.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev731714.app798638.extra.MERGE_AND_DELETE", false);
        // The file stays unflagged, so a later mergeAndDelete tries it again.
        if (merge) {
          // Nothing to do here.
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev731714.app798638.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // lastSaveTime is stamped only on success. After CANCELLED or ERROR, the map still
          // counts as changed.
          lastSaveTime = System.currentTimeMillis();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.mivorio.dev731714.app798638.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.mivorio.dev731714.app798638.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          // If a pending filename exists, then load its cache map now.
          if (pendingFilename != null && pendingFilename.length() > 0) {
            // A pending load waits for the save to end. CANCELLED and ERROR release it as well.
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("com.mivorio.dev731714.app798638.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      } else if ("com.mivorio.dev731714.app798638.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Finishes a mergeAndDelete load. The map registered under cacheName takes in the items of the
   * current map and becomes the current map. The merged cache file is then deleted and flagged, so
   * mergeAndDelete skips it. Returns false, changing nothing, when cacheName is null or empty, is
   * the current file, or has no registered map.
   */
  boolean finishMerge(String cacheName) {
    boolean success = false;
    if (cacheName != null && cacheName.length() > 0) {
      if (cacheName.equals(currentFilename) == false) {
        // Merge the loaded cache map with the currently selected cache.
        AudioCacheMap map = getCacheMap(cacheName);
        if (map != null) {
          map.deleteListener = deleteListener;
          map.listener = statusListener;
          if (map != cache && cache != null) {
            // The items of the current map are merged into the loaded map, so the loaded map
            // object is the one kept.
            map.merge(cache);
          }
          // The map is registered under currentFilename before the entry for cacheName is
          // removed below, so the merged map stays reachable through
          // getCacheMap(currentFilename).
          cache = map;
          // The merged map is now the map of the current file.
          registerCacheMap(currentFilename, cache);
          // getFileStreamPath resolves the name inside the app's private files directory, where
          // openFileOutput writes.
          File file = getFileStreamPath(cacheName);
          final String path = file.getAbsolutePath();
          if (file.exists()) {
            // The delete runs asynchronously and its result is ignored. The not-found flag is set
            // whether or not the deletion succeeds.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
              @Override
              public void onDeleteResult(boolean success) {
                // The result of deleting a merged cache file is ignored.
              }
            });
            task.execute(path);
          }
          // Remember the merged cache file so it is not merged again.
          AudioCacheService.markNotFound(this, cacheName);
          if (cacheName != null && cacheName.length() > 0) {
            // Remove the cache map from the cache maps currently in use.
            if (cacheMaps != null) {
              cacheMaps.remove(cacheName);
            }
          }
          // On true, the loader receiver stamps lastChangeTime, so the next saveIfChanged writes
          // the merged map to the current file.
          success = true;
        }
      }
    }
    return success;
  }
}
