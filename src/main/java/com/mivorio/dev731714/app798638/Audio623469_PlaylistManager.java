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
import java.util.concurrent.TimeUnit;

/**
 * Handles loading, expanding and saving of playlists asynchronously in a background thread.
 */
public class Audio623469_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts use BASE and extras use EXTRA_BASE. Senders and receivers must build
     * keys the same way.
     */
    private static final String BASE = "com.mivorio.dev731714.app798638.Audio623469.PlaylistManager";
    private static final String EXTRA_BASE = "com.mivorio.dev731714.app798638.PlaylistManager";
    static final String ACTION_LOAD = BASE + ".action.LOAD";
    static final String ACTION_EXPAND = BASE + ".action.EXPAND";
    static final String ACTION_SAVE = BASE + ".action.SAVE";
    static final String ACTION_CANCEL = BASE + ".action.CANCEL";
    static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
    static final String PREFS_NAME = BASE;
    static final String KEY_STATUS = "STATUS";
    static final String BROADCAST_PLAYLIST_LOADED = BASE + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BASE + ".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BASE + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BASE + ".broadcast.ERROR";

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops once its
     * queue is empty. The static accessors share it without locking.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread in onHandleIntent but read in onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set on the main thread by a cancel. Nothing in this class clears it, so every later LOAD or
     * EXPAND this instance handles reports cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Creates the playlist manager service with a named worker thread.
     */
    public Audio623469_PlaylistManager() {
        super(Audio623469_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent to load the specified playlist file in the background.
     *
     * @param context - the context in which the intent will be created.
     * @param fileName - the file name of the playlist.
     * @return - the intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623469_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 means no age limit. Leaving the extra out would fall back to the one-day default in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a locally stored playlist file.
     *
     * @param fileName - the name of the playlist file.
     * @param maxAge - the maximum age of the file in millisecs. Set to 0 if no limit.
     * @return - the loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load() so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // The loader could have been cancelled since the previous method call.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return result;
                }

                long age = now - playlistLoader.timestamp;
                // A negative age means the file's timestamp is ahead of the clock, and it counts
                // as stale too. With maxAge 86,400,000 (one day), a file 90,000,000 ms old is
                // STALE and is never read. maxAge 0 turns the check off.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the playlist status from shared preferences.
     *
     * @param contextWrapper - the context wrapper from which to read shared preferences.
     * @return - the playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Persisted so the static is* helpers can read the status from another component's
        // context.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException when the stored text is not a PlaylistStatus
            // name, so renaming an enum constant breaks reading values already persisted.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Gets the prefix to apply to all actions sent to the playlist manager.
     *
     * @return - the prefix.
     */
    public static String getActionPrefix() {
        // Every action and broadcast string begins with this prefix, since PREFS_NAME equals BASE,
        // e.g. BASE + ".action.LOAD".
        return PREFS_NAME + '.';
    }

    /**
     * Sets the current playlist being used by the audio service.
     *
     * @param currentPlaylist - the current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio623469_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves a playlist to an internal file.
     *
     * @param playlist - the playlist to be saved.
     * @param fileName - the name of the file to save the playlist into.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Set before the write so onDestroy sees SAVING and leaves the loader alone.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Sets the playlist status and stores it in shared preferences.
     *
     * @param status - the playlist status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    /**
     * Broadcasts that the playlist has been saved.
     *
     * @param fileName - the file name of the saved playlist.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio623469_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the playlist status in shared preferences.
     *
     * @param key - the storage key for the status.
     * @param state - the playlist status.
     */
    private void storeStatus(final String key, final PlaylistStatus state) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, state.name());
                // commit() blocks until written. This is acceptable because setStatus is only
                // called from the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that an error has occurred.
     *
     * @param fileName - the file name of the playlist or null if not required.
     * @param playlistId - the id of the playlist or null if not required.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers must call setStatus before this.
        intent.putExtra(Audio623469_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(Audio623469_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audio623469_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist being used by the audio service.
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Utility method to check if a playlist is being expanded by the playlist manager.
     *
     * @param contextWrapper - the context wrapper.
     * @return true if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it works from any context without a running service
        // instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility method to check if a playlist is being loaded or expanded by the playlist manager.
     *
     * @param contextWrapper - the context wrapper.
     * @return true if a playlist is being loaded OR expanded.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expansion
        // can end with a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Utility method to check if a playlist is being saved or expanded by the playlist manager.
     *
     * @param contextWrapper - the context wrapper.
     * @return true if a playlist is being saved or expanded.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding in progress because the service is being destroyed.
        if ((status != PlaylistStatus.SAVING)
                && (playlistLoader != null)
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null)
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so even a rejected name moves the status on to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist result = loadPlaylist(fileName, maxAge);
                // Checked even when a playlist was read, so a cancelled load discards it and
                // currentPlaylist is left unchanged.
                if (cancelled
                        || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    if (result != null) {
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            setCurrentPlaylist(result);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers tell the cause apart by status: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(Audio623469_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the static current playlist, so a load must come first.
                // Without one the result is ERROR_EXPANDING with no playlist id.
                Playlist expansionPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (expansionPlaylist != null) {
                    playlistId = expansionPlaylist.id;
                    // The ids default to 0, which is never a valid resource id. getStringArray
                    // then throws Resources.NotFoundException, uncaught here, so all four extras
                    // are required.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns the save off. A null name with the flag set still gets
                    // through, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expansionPlaylist.id);
                        return;
                    } else if (expansionPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Keeps the id and title, so the expanded playlist is broadcast under
                            // the same id.
                            playlistExpander = new Playlist.PlaylistBuilder(expansionPlaylist.id, expansionPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = expansionPlaylist.author;
                                playlistExpander.imageUrl = expansionPlaylist.imageUrl;
                                playlistExpander.description = expansionPlaylist.description;
                                playlistExpander.link = expansionPlaylist.link;
                                result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                result = null;
                            }
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }

                    // Cancellation wins over a built result. The result is dropped and
                    // currentPlaylist keeps the unexpanded playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expansionPlaylist.id);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded result, which replaces currentPlaylist
                        // below.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(result);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist. When it is null the save ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand.  No need to do anything here.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
