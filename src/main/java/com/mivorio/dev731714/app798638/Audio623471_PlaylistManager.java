/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and announces each
 * outcome through LocalBroadcastManager. Each stage is recorded as a PlaylistStatus in
 * SharedPreferences, so the static helpers can report progress to other components without binding
 * to the service. onStartCommand runs on the main thread and handles CANCEL at once: it flags the
 * service, marks the loader cancelled and cancels the expander. onHandleIntent then processes
 * queued LOAD, EXPAND and SAVE intents one at a time. EXPAND and SAVE work on the static current
 * playlist, so a successful LOAD or a setCurrentPlaylist call must come first.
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

public class Audio623471_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app798638.Audio623471.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app798638.Audio623471.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app798638.Audio623471.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app798638.Audio623471.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app798638.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app798638.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev731714.app798638.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.PLAYLIST_ID";
    private static final String KEY_STATUS = "STATUS";
    /**
     * One day in milliseconds (24 * 3600 * 1000 = 86,400,000), which fits in an int. It is used
     * only when a LOAD intent carries no max-age extra.
     */
    private static final int DEF_MAX_AGE_MILLIS = 24 * 3600 * 1000;

    private static final String PREFS_NAME = "com.mivorio.dev731714.app798638.Audio623471.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app798638.Audio623471.PlaylistManager.";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored name back
     * with valueOf, which throws IllegalArgumentException for a name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String statusStr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    @SuppressWarnings("SameParameterValue")
    static boolean isExpanding(ContextWrapper cw) {
        // Reads the persisted value rather than an instance field, so the answer reflects the last
        // status any instance wrote, even after that instance has stopped.
        PlaylistStatus status = Audio623471_PlaylistManager.readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    @SuppressWarnings("SameParameterValue")
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        // True for both LOADING and EXPANDING, because each of them replaces the static current
        // playlist when it succeeds.
        PlaylistStatus status = Audio623471_PlaylistManager.readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    @SuppressWarnings("SameParameterValue")
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        // True for both SAVING and EXPANDING, because an expand may end in a save when the
        // save-after-expanding extra is set.
        PlaylistStatus status = Audio623471_PlaylistManager.readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Volatile because the main thread marks this loader CANCELLED in onStartCommand while the
     * worker thread is still reading or writing with it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Static, so it outlives a single service instance and stays shared by LOAD, EXPAND and SAVE,
     * as well as by outside callers through the getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by CANCEL and checked by the worker. Nothing resets it, so it stays
     * true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile for the same cross-thread cancel as playlistStore, and it is also checked by
     * onDestroy.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Mirrors the persisted status. Error broadcasts and onDestroy read this copy instead of the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Audio623471_PlaylistManager() {
        super("Audio623471_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, because that check needs
     * maxAgeMillis > 0. Such a load never ends as STALE.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623471_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null on stale data, a missing file, a failure or a cancellation, so the caller tells
     * these apart through the status field. A cancelled read leaves the status as LOADING, and the
     * caller then overwrites it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // The new loader is stored in the field before load runs, so a CANCEL arriving on the main
        // thread can mark this very loader.
        playlistStore = new Playlist.PlaylistLoader();
        //noinspection ConstantConditions
        if (playlistStore != null) {
            try {
                // The clock is read before the file, so the age is measured from the start of the
                // request.
                long currentMillis = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // Only build the playlist when reading was neither cancelled nor failed
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 100,000 ms ago, the
                    // age is 100,000 and the playlist is FRESH. With a timestamp 90,000,000 ms
                    // ago, or any timestamp in the future (negative age), it is STALE.
                    long ageMillis = currentMillis - playlistStore.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Updates the field and the preference together. Every broadcast in this class is sent after
     * this call, so receivers that read the preference see the matching status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(KEY_STATUS, this.status);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, is rejected before any loader is created,
        // and the outcome is reported as ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        } else {
            // SAVING is set before the loader exists, so an onDestroy that runs meanwhile leaves
            // the store running instead of cancelling it.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            //noinspection ConstantConditions
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(fileName, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(null != playlistStore) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }

                // Stopping the service here makes onDestroy run its own cancellation checks as
                // well.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, let the loader finish instead of cancelling it
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistStore) {
                // Only a pending or running loader is cancelled, so the state of a finished one is
                // left intact.
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (null != playlistExpander) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default one-day limit applies. Intents from
                // buildLoadIntent always carry 0, which disables the limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLIS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A missing name sends no file name extra, but an empty name is passed through
                    // as an empty string.
                    sendErrorBroadcast(fileName, null);
                } else {
                    // Report a cancelled load if the service, the loader or the expander was cancelled
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    //noinspection ConstantConditions
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    } else {
                        // Without a cancellation, a null result means the status is STALE,
                        // NOT_FOUND or ERROR_LOADING. That status is sent in EXTRA_STATUS so
                        // receivers can tell which one occurred.
                        if (playlist == null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            //noinspection ConstantConditions
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so a
                                // receiver calling getCurrentPlaylist sees the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist from an earlier load or setCurrentPlaylist,
                // otherwise it ends in ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                final String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each of these ids must name a string array resource. The default of 0 is
                    // passed unchanged to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns the save off. A missing name still allows it, and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;
                    // A cancel that arrived before expansion started skips the building and
                    // returns at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {
                        Resources res = null;
                        //noinspection ConstantConditions
                        if (playlist == null || (res = getResources()) == null) {
                            expandedPlaylist = null;
                        } else {
                            // Expand playlist and ensure playlist id same as source, but use the new expanded list of entries
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            //noinspection ConstantConditions
                            if (playlistExpander == null) {
                                expandedPlaylist = null;
                            } else {
                                String[] filesStrArr = res.getStringArray(filesResId);
                                String[] titlesStrArr = res.getStringArray(titlesResId);
                                String[] descriptionsStrArr = res.getStringArray(descriptionsResId);
                                String[] trackTypesStrArr = res.getStringArray(trackTypesResId);
                                // A local copy, so the builder is read from the volatile field
                                // once while it is configured and built.
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                // The builder keeps the source id and title, while these copies
                                // carry the remaining metadata over; only the track list comes
                                // from the resources.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.addTracks(filesStrArr, titlesStrArr, descriptionsStrArr, trackTypesStrArr).build();
                            }
                        }
                    }
                    // Report a cancelled expand if the expander was cancelled
                    //noinspection ConstantConditions
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then the static playlist is replaced and
                            // the broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            //noinspection ConstantConditions
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {
                                // Runs on the same worker thread, so the status moves from
                                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    playlistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. The save uses whatever playlist is
                // current, and a null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    private void saveStatusPref(String name, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so a readStatus call that follows sees the new
                // value at once.
                editor.commit();
            }
        }
    }

    /**
     * Tells receivers which file was written. The status is SAVED already when this is sent.
     */
    private void sendSavedBroadcast(String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers must set the error status before calling
        // this. File name and playlist id are added only when they are non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
