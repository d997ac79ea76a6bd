/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, records each
 * step's PlaylistStatus in shared preferences, and announces outcomes through local broadcasts. A
 * load reads a file with Playlist.PlaylistLoader, checks its age, and publishes the result in the
 * static currentPlaylist. An expand rebuilds that current playlist from four string-array
 * resources with Playlist.PlaylistBuilder, and can then save it; a save writes currentPlaylist to
 * a file. Cancel requests are handled in onStartCommand on the main thread, so the loader, the
 * expander and the cancelled flag are volatile and shared between the two threads. Other
 * components check progress through static helpers that read the persisted status, not the
 * instance field.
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

public class Audio623482_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance. Load and expand set it on success,
	 * setCurrentPlaylist sets it from outside, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread.
     * Each load or save replaces it, so a cancel reaches only the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set by a CANCEL request; the load path checks it after loading and the expand path checks it
	 * before building.
	 */
	private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the persisted value. broadcastError and the not-loaded broadcast copy its name into
	 * their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio623482_PlaylistManager() {
		super("Audio623482_PlaylistManager");
	}

	public static String getPrefix() { return "com.mivorio.dev731714.app798638.Audio623482.PlaylistManager."; }
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app798638.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app798638.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app798638.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app798638.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * age limit is above 0. Intents without this extra get the 24-hour default in onHandleIntent
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio623482_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Returns null when loading is cancelled or fails, when the file is missing or stale, or on an
	 * I/O error, and sets the matching status. A cancelled load leaves the LOADING status that the
	 * caller set.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist temp_playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading started.
                long time_now = System.currentTimeMillis();
                loader.load(this, filename);
                // No broadcast here; the caller sends a not-loaded broadcast that carries this
                // status.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    // cancelled or failed, nothing to read
                } else {
                    long age = time_now - loader.timestamp;
                    // Example: with a limit of 86,400,000 ms and a stored timestamp 90,000,000 ms
                    // old, age exceeds the limit, so the result is STALE and null. A negative age,
                    // where the timestamp is later than now, also counts as stale.
                    if ( (max_age_millisecs > 0) && ((age < 0) || (age > max_age_millisecs)) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        temp_playlist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist before the caller publishes it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(temp_playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return temp_playlist;
	}

	private static final String PREFS_NAME = "com.mivorio.dev731714.app798638.Audio623482.PlaylistManager";

    /**
     * Returns UNKNOWN when nothing is stored yet. saveStatus writes values with name(), so
     * Enum.valueOf gets a constant name back. Any other string would make it throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast
	 * with that filename. Otherwise the playlist is wrapped in a new loader that replaces the
	 * field, so a cancel or onDestroy sees this one.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) { }
			else {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

    /**
     * Writes the same "STATUS" key that readStatus reads. saveStatus uses commit, which writes
     * synchronously, so the static helpers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus value) {
		status = value;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bc_intent = new Intent();
		bc_intent.setAction(BROADCAST_PLAYLIST_SAVED);
		bc_intent.addCategory(Intent.CATEGORY_DEFAULT);

		bc_intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(bc_intent);
	}

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, because its name goes into the broadcast so receivers can tell
     * which failure happened. Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlist_id) {
		Intent bc_intent = new Intent();
		bc_intent.setAction(BROADCAST_ERROR);
		bc_intent.addCategory(Intent.CATEGORY_DEFAULT);

        bc_intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            bc_intent.putExtra(EXTRA_FILENAME, filename);
        }
    	if (playlist_id != null) {
	    	bc_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

		broadcastManager.sendBroadcast(bc_intent);
	}

    /**
     * Reads the persisted status, so it works without a reference to a running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

	    // Every broadcast helper uses this manager. The service lifecycle runs onCreate before any
	    // intent is handled.
	    broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
	    // A running save is left to finish; only pending or running loaders are cancelled, and only
	    // when no save is under way.
	    if (status != PlaylistStatus.SAVING) {
		    if (loader != null) {
			    if (loader.isPending() || loader.isRunning()) {	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		    }
	    }
	    // The expander is cancelled whatever the status, including during a save.
	    if (expander != null) {
		    if (expander.isPending() || expander.isRunning()) {	expander.cancel(); }
	    }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent: 24 * 60 * 60 * 1000 =
				// 86,400,000 ms. This fits in an int before it widens to long.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist temp_playlist = loadPlaylist(filename, max_age_millisecs);

					// Checked after the load returns, because a cancel can arrive from the main
					// thread while loading. Any of these three signals overrides a loaded result,
					// and the playlist is dropped.
					if (cancelled || (loader!= null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (temp_playlist != null) {
                            if (temp_playlist != null) {
                                Intent bc_intent = new Intent();
                                bc_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bc_intent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist changes only on this successful, uncancelled
                                // path.
                                currentPlaylist = temp_playlist;

                                bc_intent.putExtra(EXTRA_FILENAME, filename);
                                bc_intent.putExtra(EXTRA_PLAYLIST_ID, temp_playlist.id);

                                broadcastManager.sendBroadcast(bc_intent);
                            }
                        } else {
                            // The status extra lets receivers tell NOT_FOUND, STALE and
                            // ERROR_LOADING apart.
                            Intent bc_intent = new Intent();
                            bc_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bc_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            bc_intent.putExtra(EXTRA_STATUS, status.name());
                            bc_intent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(bc_intent);
                        }
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot, so a setCurrentPlaylist call during the expand does not
				// affect this build.
				Playlist tempPlaylist = currentPlaylist;
				if (tempPlaylist != null) {
					String id = tempPlaylist.id;

					// Callers must supply all four resource IDs: the default 0 is not a valid
					// resource, so getStringArray would throw Resources.NotFoundException.
					int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Requires the extra to be true and the filename not to be empty. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist sourcePlaylist = tempPlaylist;
					tempPlaylist = null;

					// Checked before any resource work. The early return skips the result checks
					// below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else {
						if (sourcePlaylist == null) { }
						else {
							Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the source id and title and copies author,
								// image, description and link below. The source's tracks are not
								// passed in; tracks come only from the four arrays.
								expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
								if (expander == null) { }
								else {
									String[] files = resources.getStringArray(filesResourceID);
									String[] titles = resources.getStringArray(titlesResourceID);
									String[] descriptions = resources.getStringArray(descriptionsResourceID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceID);

									expander.author = sourcePlaylist.author;
									expander.imageUrl = sourcePlaylist.imageUrl;
									expander.description = sourcePlaylist.description;
									expander.link = sourcePlaylist.link;

									tempPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel from the main thread can land while tracks are being added or
					// built, so this is checked after build.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (tempPlaylist != null) {
							// Order: status becomes EXPANDED, AudioService is told, then
							// currentPlaylist is set and broadcast, then an optional save moves
							// the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							// The service is given the expanded playlist.
							AudioService.onPlaylistExpanded(tempPlaylist);

							if (tempPlaylist != null) {
								Intent bc_intent = new Intent();
								bc_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bc_intent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = tempPlaylist;

								bc_intent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);

								broadcastManager.sendBroadcast(bc_intent);
							}

                            if (saveAfterExpanding) { savePlaylist(tempPlaylist, filename); }
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					// No current playlist to expand, so the error carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

				Playlist temp_playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(temp_playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
	                // loadPlaylist and onHandleIntent see this state through isCancelled.
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
	            if (expander != null) {
		            expander.cancel();
	            }
                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flag, startId);
    }
}
