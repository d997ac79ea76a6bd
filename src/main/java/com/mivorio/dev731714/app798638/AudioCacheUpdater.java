package com.mivorio.dev731714.app798638;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH) and broadcasts SAVED or ERROR with the extras it was
 * started with. The map registered under that name is updated too, so a later save keeps the item.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started with startForegroundService, so it must go to the foreground at once.
    startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
      .setContentTitle(getString(R.string.audio_manager_notification_channel))
      .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!"com.mivorio.dev731714.app798638.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.KEY");
    String path = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.PATH");
    String result = "com.mivorio.dev731714.app798638.AudioCacheUpdater.broadcast.SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        if (getFileStreamPath(filename).exists()) {
          try (InputStream in = openFileInput(filename)) {
            map.read(in);
          }
        }
      }
      map.setFileName(key, AudioCacheService.baseName(path));
      map.setStored(key, true);
      map.setState(key, CacheItem.CacheState.DOWNLOADED);
      try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
        map.write(out);
      }
    } catch (IOException | IllegalArgumentException e) {
      e.printStackTrace();
      result = "com.mivorio.dev731714.app798638.AudioCacheUpdater.broadcast.ERROR";
    }
    Intent broadcast = new Intent(result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
