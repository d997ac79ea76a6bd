package com.mivorio.dev731714.app798638;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, saves and expands playlists, off the main thread.
// Starts by being given an intent to do its thing with a playlist.

public class Audio623478_PlaylistManager extends IntentService {

  /**
   * Actions and broadcast names are built from this prefix, so every sender and receiver must use
   * exactly these strings. Changing it changes all of them at once.
   */
  static private final String ACTION_PREFIX = "com.mivorio.dev731714.app798638." + "Audio623478" + ".PlaylistManager.";

  static private final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
  static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static private final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
  static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Extras use their own prefix, without the "Audio623478" part. Read and write the keys only
   * through these constants.
   */
  static private final String EXTRA_PREFIX                 = "com.mivorio.dev731714.app798638.PlaylistManager.extra.";
  static private final String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME";
  static private final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static private final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static private final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";
  static private final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";
  static private final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static private final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  static private final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
  static private final String EXTRA_STATUS                 = EXTRA_PREFIX + "STATUS";

  static private final String BROADCAST_PREFIX          = ACTION_PREFIX + "broadcast.";
  static private final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static private final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static private final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static private final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static private final String BROADCAST_ERROR            = BROADCAST_PREFIX + "ERROR";

  /**
   * This is the preferences file that holds STATUS_KEY. The static readers below open it from any
   * context, so the name must stay the same on both sides.
   */
  static private final String PREFS_NAME = "com.mivorio.dev731714.app798638.Audio623478.PlaylistManager";
  static private final String STATUS_KEY = "STATUS";

  // The current playlist, shared in memory with the clients of this service.
  static private Playlist  currentPlaylist;
  /**
   * These are volatile because onStartCommand() and onDestroy() run on the main thread, while
   * onHandleIntent() sets and reads the same fields on the worker thread.
   */
  volatile private Playlist.PlaylistLoader  loader;
  volatile private Playlist.PlaylistBuilder expander;
  /**
   * Set by a cancel request and never cleared in this instance. Later LOAD or EXPAND intents
   * handled by the same instance also take their cancelled branch.
   */
  volatile private boolean                   cancelled;
  private LocalBroadcastManager broadcaster;

  // Status of the playlist manager.
  volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio623478_PlaylistManager() {
    super("Audio623478_PlaylistManager");
  }

  // Intent for loading a playlist file whatever its age.
  static Intent createLoadIntent(Context context, String file) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio623478_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, file);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // Sets the status and stores it in the shared preferences.
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(STATUS_KEY, status);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  // If this service stops when it's in the middle of loading or expanding a playlist, it must shut down all threads.
  // (Saving is left to finish.)
  @Override
  public void onDestroy() {
    // The loader is spared while saving because savePlaylist() reuses the loader field for the
    // save. The expander is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning())
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Intents arrive here one at a time on a single worker thread, so LOAD, EXPAND and SAVE never
    // overlap.
    if (intent != null) {
      final String action = intent.getAction();
      // Load a playlist from a file.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String file = intent.getStringExtra(EXTRA_FILENAME);
        // Default maximum age is one day.
        final long   maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((file != null) && !"".equals(file)) {
          Playlist playlist = loadPlaylist(file, maxAgeMillisecs);
          // Any one of three signals makes the load count as cancelled: the service flag, this
          // loader, or an expander left over from an earlier EXPAND.
          if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
            if (playlist != null) {
              // A fresh playlist was loaded, so tell the client.
              if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so a receiver calling
                // getCurrentPlaylist() gets the new one.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, file);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(loadedIntent);
              }
            } else {
              // Playlist couldn't be loaded
              Intent errorIntent = new Intent();
              errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // This is the status loadPlaylist() left behind: NOT_FOUND, STALE or ERROR_LOADING.
              errorIntent.putExtra(EXTRA_STATUS, status.name());
              errorIntent.putExtra(EXTRA_FILENAME, file);
              broadcaster.sendBroadcast(errorIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(file, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(file, null);
        }
      // Expand the current playlist with the tracks given as string array resources.
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes a snapshot of the static field, so a concurrent setCurrentPlaylist() does not
        // change which playlist is expanded.
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          Playlist expandedPlaylist = null;
          // Missing extras default to resource id 0. getStringArray(0) throws
          // Resources.NotFoundException, so all four ids are required.
          final int    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String file = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this check. savePlaylist() then reports ERROR_SAVING instead
          // of saving.
          final boolean saveAfterExpanding = !"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (!cancelled) {
            if (playlist != null) {
              Resources res = getResources();
              if (res != null) {
                // The expander is stored in the field before tracks are added, so a cancel from
                // onStartCommand() can reach it while addTracks() runs.
                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (expander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  expander.description = playlist.description;
                  expander.imageUrl = playlist.imageUrl;
                  expander.author = playlist.author;
                  expander.link = playlist.link;
                  expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          // Check here if we've been cancelled.
          if ((expander != null) && expander.isCancelled()) {
            // Has been cancelled.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            // Expanded playlist was expanded successfully.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              // A fresh playlist was expanded, so tell the client.
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // As with LOAD, the playlist is replaced before the broadcast goes out.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(expandedIntent);
            }
            // Saving runs next on the same thread. The status moves from EXPANDED to SAVING, then
            // to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, file);
          } else {
            // Error expanding the playlist
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      // Save the current playlist to a file.
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String file = intent.getStringExtra(EXTRA_FILENAME);
        // With no current playlist or an empty file name, this reports ERROR_SAVING and an error
        // broadcast instead of saving.
        savePlaylist(playlist, file);
        // A PLAYLIST_SAVED broadcast follows once saving succeeds.
      // Cancel the loading/expanding action.
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    // A cancel request is handled at once, not queued behind the running task.
    if (intent != null) {
      final String action = intent.getAction();
      // This runs on the main thread while onHandleIntent() may be busy. The running task sees
      // these flags through the volatile fields.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        // The CANCEL intent is still handed to super below, but its branch in onHandleIntent()
        // does nothing.
        stopSelf();
      }
    }
    // The super method queues the Intent for onHandleIntent() on the worker thread.
    return super.onStartCommand(intent, flags, id);
  }

  // Loads a playlist. Is slow, so called from the worker thread.
  private Playlist loadPlaylist(String file, long maxAgeMillisecs) {
    // A new loader is made on every load, so a cancel reaches only the loader currently in the
    // field.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        // The playlist is loaded as long as maxAgeMillisecs hasn't been exceeded.
        long startTimeMillisecs = System.currentTimeMillis();
        loader.load(this, file);
        if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (!loader.isCancelled() && !loader.isFailed()) {
          // Example: a copy saved 1000 ms before the load started gives 1000. A negative age,
          // meaning a saved time after the start, counts as too old unless maxAgeMillisecs <= 0.
          long timeSinceLoaded = startTimeMillisecs - loader.timestamp;
          if ((maxAgeMillisecs <= 0) || ((timeSinceLoaded >= 0) && (timeSinceLoaded <= maxAgeMillisecs))) {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            // Else playlist is too old, so it will not be loaded.
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // This catch must come before the IOException catch: FileNotFoundException is a subclass,
        // and the reverse order does not compile.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static public String getActionPrefix() {
    return ACTION_PREFIX;
  }

  // Returns the current playlist stored in memory. Not guaranteed not to be
  // replaced by another thread later on (eg. if a new playlist is loaded).
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  // The status of the PlaylistManager is stored in the shared preferences, so
  // it persists across instances of this service.
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(STATUS_KEY))
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * These read the persisted status, so they work from any component even when no service instance
   * is running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  // Status stored into SharedPreferences to persist across instances.
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
      }
    }
  }

  // Broadcasts an error message back to the client.
  private void broadcastError(String file, String playlistId) {
    Intent stuffedIntent = new Intent();
    stuffedIntent.setAction(BROADCAST_ERROR);
    stuffedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever status is current, so every caller sets the status before calling this.
    stuffedIntent.putExtra(EXTRA_STATUS, status.name());
    if (file != null)
      stuffedIntent.putExtra(EXTRA_FILENAME, file);
    if (playlistId != null)
      stuffedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(stuffedIntent);
  }

  private void broadcastPlaylistSaved(String file) {
    Intent stuffedIntent = new Intent();
    stuffedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    stuffedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    stuffedIntent.putExtra(EXTRA_FILENAME, file);
    broadcaster.sendBroadcast(stuffedIntent);
  }

  // Saves a playlist to a file, either on request or after an expansion.
  private void savePlaylist(Playlist playlist, String file) {
    if ((playlist == null) || (file == null) || "".equals(file)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(file, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is reused here, which is why onDestroy() leaves the loader alone while
      // the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      } else {
        try {
          loader.save(this, file);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(file);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(file, null);
        }
      }
    }
  }

}
