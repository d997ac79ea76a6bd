/*
 * Runs playlist work one intent at a time on an IntentService worker thread: it loads a playlist
 * file, expands the current playlist with tracks from string array resources, and saves it. CANCEL
 * is handled early, on the main thread. Each step records a PlaylistStatus in a volatile field and
 * in private SharedPreferences, so other components can poll it through the static helpers. Each
 * outcome goes out as a local broadcast carrying the status, filename or playlist id. The loaded
 * or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so they
 * need a prior LOAD or setCurrentPlaylist.
 */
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

public class Audio623470_PlaylistManager extends IntentService {
    /**
     * Private preferences file where setStatus persists the status under the STATUS key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app798638.Audio623470.PlaylistManager";

    private static final String PACKAGE = "com.mivorio.dev731714.app798638";
    private static final String PREFIX = PACKAGE + ".Audio623470.";
    /**
     * Extras are built on PLAYLIST_PREFIX, without the Audio623470 segment that actions and
     * broadcasts carry, so senders and receivers must use these constants rather than rebuild the
     * strings.
     */
    private static final String PLAYLIST_PREFIX = PACKAGE + ".PlaylistManager.";

    private static final String ACTION_PREFIX = PREFIX + "PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = PLAYLIST_PREFIX + "extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String STATUS = "STATUS";

    /**
     * Written on the worker thread but cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile. The same field holds the loader during LOAD and the saver during
     * SAVE.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a CANCEL intent on the main thread and read by LOAD and EXPAND on the worker thread.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue
     * drains.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value last written to preferences. broadcastError and the NOT_LOADED broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio623470_PlaylistManager() {
        super("Audio623470_PlaylistManager");
    }

    /*
     * (non Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /*
     * (non Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        // try to cancel the background tasks
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();

    }

    static Intent createLoadIntent(Context context, String playlistFilename) {

        Intent playlistLoaderServiceIntent = new Intent(ACTION_LOAD, null, context, Audio623470_PlaylistManager.class);
        playlistLoaderServiceIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts the
        // file however old it is.
        playlistLoaderServiceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return playlistLoaderServiceIntent;

    }

    /**
     * By the time a CANCEL is dequeued here it has already taken effect in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // we are being asked to load the playlist in the background
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 × 60 × 60 × 1000 = 86,400,000 ms applies only when the extra
                // is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l); // default to 1 day

                // Status is set before broadcastError so the broadcast carries ERROR_LOADING. A
                // null filename is then left out of the broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // loadPlaylist returns null on cancel without setting a status, so the status is
                // still LOADING until it is set here. A builder left cancelled by an earlier
                // EXPAND also ends this load.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getCurrentPlaylist sees
                    // the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {


                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expansion uses one source even if
                // setCurrentPlaylist replaces the static meanwhile.
                Playlist current = currentPlaylist;
                if(current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String sourcePlaylistId = current.id;

                // Callers must supply all four array ids. The default 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it, which is not
                // caught here.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null one does not, and savePlaylist then
                // reports ERROR_SAVING after the expansion has already succeeded.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {

                    final Resources resources = getResources();

                    if (resources != null) {

                        // The expanded playlist takes the source's id and title plus the four
                        // fields copied below. Its tracks come only from the resource arrays, not
                        // from the source playlist.
                        playlistBuilder = new Playlist.PlaylistBuilder(current.id, current.title);

                        if (playlistBuilder != null) {

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistBuilder.description = current.description;
                            playlistBuilder.shuffleMode = current.shuffleMode;
                            playlistBuilder.repeatMode = current.repeatMode;
                            playlistBuilder.link = current.link;
                            playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();

                        }

                    }

                }

                // A cancel from onStartCommand can land while tracks are added or built, so the
                // builder is checked again after build and any result is dropped.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                if (playlist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // As after a load, the static is replaced before the broadcast so
                        // receivers read the expanded playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving runs after EXPANDED is broadcast, so the stored status then moves on
                    // to SAVING and ends at SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // we are being asked to save the playlist in the background
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                Playlist current = currentPlaylist;

                savePlaylist(current, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // cancelling is handled in onStartCommand

            }

        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing or
     * unreadable. Status is set for all but a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // the loadPlaylist method can take some time - it is advisable to call this method on a non-UI thread
        Playlist playlist = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {

            long now = System.currentTimeMillis();

            // Failure and cancellation are read from the loader's state afterwards. Only I/O
            // errors arrive as exceptions.
            playlistLoader.load(this, filename);
            if (playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                return null;
            }

            long lastUpdatedAt = playlistLoader.timestamp;
            long age = now - lastUpdatedAt;

            // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
            // is 90,000,000 and the result is STALE. A timestamp after now gives a negative age,
            // also STALE. A maxAgeMillis of 0 or less skips the check.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                // the playlist in the file is older than the requested maxAgeMillis - ignore it
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist before onHandleIntent broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;

    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Success returns early. A null playlist, a null or empty filename, or an IOException
        // falls through to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Held in playlistLoader so onDestroy, seeing SAVING, leaves this save running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {

                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);

        return;

    }

    /**
     * Callers set the status first, because the broadcast carries the current status name.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);

        return;

    }

    /**
     * Updates the field and the preferences together, so the static status helpers see each step.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus(STATUS, status);

    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(STATUS)) {
                // A missing key gives UNKNOWN. A stored name that matches no PlaylistStatus
                // constant makes valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;

    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the value is written, keeping the stored status in step with
                // the field.
                editor.commit();
            }
        }

    }

    /**
     * Runs on the main thread for each start, before the intent is queued, so a CANCEL reaches the
     * task already running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (Audio623470_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping leads to onDestroy, which checks both tasks again. The intent still
                // goes to super below, and onHandleIntent takes no action for CANCEL.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * The playlist from the last successful load or expand, or from setCurrentPlaylist. It may be
     * null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return Audio623470_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
