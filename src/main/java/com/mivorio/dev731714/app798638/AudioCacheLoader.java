package com.mivorio.dev731714.app798638;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files directory into a new cache map, registers the map with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * FILENAME and MERGE_AND_DELETE extras it was started with.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.FILENAME");
    String result;
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    try (InputStream in = openFileInput(filename)) {
      map.read(in);
      // The service takes the map by name when LOADED arrives.
      AudioCacheService.registerCacheMap(filename, map);
      result = "com.mivorio.dev731714.app798638.AudioCacheLoader.broadcast.LOADED";
    } catch (FileNotFoundException e) {
      result = "com.mivorio.dev731714.app798638.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    } catch (IOException | IllegalArgumentException e) {
      // A short or damaged file.
      e.printStackTrace();
      result = "com.mivorio.dev731714.app798638.AudioCacheLoader.broadcast.ERROR";
    }
    Intent broadcast = new Intent(result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
