/*
 * Saves a registered cache map on the IntentService worker thread, after onStartCommand has
 * already put the service in the foreground. The map stays shared with AudioCacheService, and
 * AudioCacheMap.write holds the map's lock while it writes.
 */
package com.mivorio.dev731714.app798638;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file of the app's files directory and
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started with startForegroundService, so it must go to the foreground at once.
    startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
      .setContentTitle(getString(R.string.audio_manager_notification_channel))
      .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    // The super call queues the intent for onHandleIntent on the worker thread and returns the
    // IntentService start mode.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FILENAME");
    // ERROR is the default, so an unregistered name and a failed write both report it; only a
    // finished write turns it to SAVED.
    String result = "com.mivorio.dev731714.app798638.AudioCacheSaver.broadcast.ERROR";
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    if (map != null) {
      try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
        map.write(out);
        result = "com.mivorio.dev731714.app798638.AudioCacheSaver.broadcast.SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent(result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Only FILENAME is passed on, whereas the loader and updater copy every extra.
    broadcast.putExtra("com.mivorio.dev731714.app798638.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
