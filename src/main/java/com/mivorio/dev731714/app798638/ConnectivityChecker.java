package com.mivorio.dev731714.app798638;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Static checks of the network and of the storage that holds the audio cache. They take no
 * Context: AudioCacheService hands over the application context once, when it is created, and
 * every caller runs while that service is up.
 */
final class ConnectivityChecker {
  private static Context appContext;

  private ConnectivityChecker() {
  }

  static void init(Context context) {
    appContext = context.getApplicationContext();
  }

  /**
   * Tells whether a network connection is up, so a download can start.
   */
  static boolean isConnected() {
    ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * Tells whether the cache directory is there to hold files, making it when it is missing.
   */
  static boolean isCacheAvailable() {
    File directory = getCacheDirectory();
    return directory.isDirectory() || directory.mkdirs();
  }

  /**
   * The directory of the cached audio files, inside the app's private files directory.
   */
  static File getCacheDirectory() {
    return new File(appContext.getFilesDir(), "audio");
  }
}
