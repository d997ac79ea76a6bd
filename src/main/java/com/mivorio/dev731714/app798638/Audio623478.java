/*
 * Shows one fixed audio playlist as a list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and sends playback commands as intents to the player service instead of playing
 * audio itself. The playlist is either built straight from resource arrays or, when it is
 * expandable, delivered by a background manager whose broadcasts replace the playlist field and
 * push it to the service. onStart binds the service and registers three local receivers, and
 * onStop undoes both, so service state and broadcasts reach the UI only between those calls.
 * Per-track context-menu actions cover track info dialogs, setting ringtones behind two permission
 * steps, sharing and cache downloads. Shuffle and repeat modes are saved in shared preferences,
 * and those saved values take precedence over the modes a loaded playlist carries.
 */
package com.mivorio.dev731714.app798638;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The toolbar, ads and navigation come from MivorioActivity. Playback is done by a bound
 * AudioService, and playlists are loaded, expanded and saved by Audio623478_PlaylistManager,
 * reporting back through local broadcasts.
 */
public class Audio623478 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean isFirstRun = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();
    /**
     * Last toolbar swatch color other than -1; onToolbarSwatchReady paints the music controls
     * background with it.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing.
     * updatePlaybackUi and the service receiver compare it with the no_track string to decide
     * whether to overwrite the title, and it survives re-creation under the StatusText key.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * clears only serviceBound and leaves this reference in place, so call sites test this field
     * for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver notificationReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. Each use checks it for null, and several context actions then
     * send an intent to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync does not keep going after the screen
     * stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog each time dialog 2 is created. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, so both depend on the dialog having been
     * created first.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState, re-applied
     * through a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings feed dialog 2; a null or empty value hides the matching heading, divider line
     * and text. All six are saved and restored by key across re-creation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. It is saved as
     * GettingTrackInfo, so a re-created screen runs the fetch again in onPrepareDialog; it is
     * cleared when a result arrives, on cancel and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when progress dialog 3 is cancelled and in onDestroy, and
     * cleared when its result arrives.
     */
    AsyncLoader infoTask;
    /**
     * URL of the last live stream whose info fetch returned null. isDifferentFromLastHtml compares
     * against it, so that stream is not queried again and dialog 2 opens with empty stream info
     * instead. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe an expandable playlist. It decides between manager
     * loading and direct building in onCreate, and gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not started from a notification. The first auto-play attempt, made in
     * refreshPlaylistView or onServiceConnected, clears it whether or not playback actually
     * started.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator; null before the
     * menu exists and when refresh is removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Set when the progress indicator should show but refreshItem does not exist yet;
     * onCreateOptionsMenu replays the start, and the flag survives re-creation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to show. Its OK and cancel handlers clear it, onPrepareDialog
     * fills the dialog only when it is set, and it is saved so a re-created screen knows the
     * dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist, null until built or loaded. After onServiceConnected finds an equal
     * playlist in the service, this field and the service share one instance, so index and state
     * changes are seen by both.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest cachePending;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppLabel.get for the fallback share text; the constructor sets -1.
     */
    int shareSourceId;
    /**
     * Ringtone request held while the permission steps run. The type is a menu group (1 ringtone,
     * 2 notification, 3 alarm) and doubles as the storage permission request code;
     * pendingTrackIndex is the track position. -1 in both means nothing is pending.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * ARGB tints set by applyToolbarColors: controlColor for play, pause, previous, next, the time
     * and title text and active indicators; indicatorColor for the inactive shuffle and repeat
     * indicators.
     */
    private int controlColor;
    private int indicatorColor;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindPending marks a bindService call made since the last onStop, so onStart and playTrackAt
     * do not bind a second time.
     */
    private boolean serviceBound;
    private boolean bindPending;
    /**
     * Each flag gates both adding its context-menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean showShareAction;
    /**
     * Phase of the blinking current-time label, flipped on each blinker run.
     */
    private boolean blinkVisible;
    /**
     * A no-argument Handler binds to the looper of the constructing thread, which for an activity
     * is the main thread, so posted runnables may touch views and dialogs.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It takes
     * precedence over autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack;
    /**
     * Connection for the player service; bound in onStart or playTrackAt and unbound in onStop.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinker;
    private Runnable progressUpdater;

    /**
     * Only defaults and listener objects are created here; views and services do not exist until
     * onCreate and onStart. -1 marks an unset index, type, rotation or share source.
     */
    public Audio623478() {
        this.shareSourceId = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.controlColor = 0xDFFFFFFF;
        this.indicatorColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.bindPending = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Runs once a bindService call from onStart or playTrackAt succeeds.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                // serviceReference.get() may yield null, which the later null checks allow for;
                // serviceBound is set either way.
                final ServiceBinder binder = (ServiceBinder) service;
                Audio623478.this.audioService = (AudioService) binder.serviceReference.get();
                Audio623478.this.serviceBound = true;
                // The UI is refreshed first, so the seek bar and title reflect the service before
                // any playlist handover.
                Audio623478.this.updatePlaybackUi();
                if (Audio623478.this.audioService != null && Audio623478.this.isPlayingCurrentPlaylist() && Audio623478.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio623478.this.startBlinking();
                }
                if (Audio623478.this.playlist != null && Audio623478.this.audioService != null) {
                    final Playlist servicePlaylist = Audio623478.this.audioService.getPlaylist();
                    // Three cases: a service without tracks receives this playlist at position 0
                    // with continue-playback off; a service holding an equal playlist lends its
                    // instance to this screen and its adapter; a service playing a different
                    // playlist is left untouched.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio623478.this.audioService.setPlaylist(Audio623478.this.playlist);
                        Audio623478.this.audioService.startPosition = 0;
                        Audio623478.this.audioService.setContinuePlayback(false);
                    } else if (Audio623478.this.playlist.isSameAs(servicePlaylist)) {
                        Audio623478.this.playlist = servicePlaylist;
                        Audio623478.this.audioService.startPosition = 0;
                        Audio623478.this.audioService.setContinuePlayback(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio623478.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit AutoPlayTrack index from the launching intent wins over the
                    // general auto-play flag. Both are cleared so the track starts only once.
                    // As in refreshPlaylistView, it starts only when the service is stopped, or
                    // paused on a different playlist.
                    final boolean mayAutoPlay = Audio623478.this.audioService.isStopped() || (Audio623478.this.audioService.isPaused() && !Audio623478.this.playlist.isSameAs(Audio623478.this.audioService.getPlaylist()));
                    if (Audio623478.this.autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            Audio623478.this.playTrackAt(Audio623478.this.autoPlayTrack);
                        }
                        Audio623478.this.autoPlayTrack = -1;
                        Audio623478.this.autoPlayPending = false;
                    } else if (Audio623478.this.autoPlayPending) {
                        if (mayAutoPlay) {
                            Audio623478.this.playTrackAt(0);
                        }
                        Audio623478.this.autoPlayPending = false;
                    }
                }
                // Redrawn last because getShuffleMode and getRepeatMode can fall back to the
                // service that has only now been bound.
                Audio623478.this.updateShuffleIndicator(Audio623478.this.getShuffleMode());
                Audio623478.this.updateRepeatIndicator(Audio623478.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // audioService keeps its last reference; onStop still unbinds because bindPending
                // stays set.
                Audio623478.this.serviceBound = false;
            }
        };
        // Connection for the cache service; while connected, cacheService serves the cache context
        // actions and CacheSyncTask.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                final ServiceBinder binder = (ServiceBinder) service;
                Audio623478.this.cacheService = (AudioCacheService) binder.serviceReference.get();
                Audio623478.this.cacheBound = true;
                // On connect, audio_cache.dat is selected first and only then is this screen's own
                // cache file name passed to mergeAndDelete.
                Audio623478.this.cacheService.selectCacheFile("audio_cache.dat");
                Audio623478.this.cacheService.mergeAndDelete("Audio623478_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio623478.this.cacheBound = false;
                // cachePending is dropped together with the connection.
                Audio623478.this.cachePending = null;
            }
        };
        // Each run toggles the label once; BlinkController decides when runs happen, and
        // stopBlinking forces the label back to visible.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio623478.this.currentTimeView != null) {
                    // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
                    // space, so the row does not shift while blinking.
                    Audio623478.this.currentTimeView.setVisibility(Audio623478.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio623478.this.blinkVisible = !Audio623478.this.blinkVisible;
                }
            }
        });
        // Moves the seek bar and current-time label once a second. It reschedules itself only
        // while isPlaying is true, so a pause or stop ends the loop, and a null service ends it at
        // once.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio623478.this.audioService == null) {
                    return;
                }
                if (Audio623478.this.seekBar != null) {
                    final int currentPosition = Audio623478.this.audioService.getCurrentPosition();
                    // A position of -1 is not formatted; the label shows 0:00 instead.
                    if (currentPosition != -1) {
                        Audio623478.this.seekBar.setProgress(currentPosition);
                        Audio623478.this.setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        Audio623478.this.seekBar.setProgress(currentPosition);
                        Audio623478.this.setCurrentTime("0:00");
                    }
                    if (Audio623478.this.audioService.isPlaying()) {
                        Audio623478.this.seekBar.postDelayed(Audio623478.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share or now-playing line. With a title, the non-empty album, artist and year
     * follow in parentheses, comma-separated in that order; for example title Song, no album,
     * artist Band and year 1999 give "Song (Band, 1999)". Without a title the URL alone is used,
     * and a null item gives an empty argument. The result is always the listening_to resource
     * formatted with that text.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String label = title;
                if (hasAlbum || hasArtist || hasYear) {
                    label = title + " (";
                    if (hasAlbum) {
                        label = label + album;
                        if (hasArtist) {
                            label = label + ", " + artist;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                // Remote items get their URL appended after a space.
                if (audioItem.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + audioItem.url;
                }
                s = label;
            } else {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    s = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, s);
    }

    /**
     * Second step of setting a ringtone, after settings may be written. It records the request and
     * asks for storage write permission, with the type as request code and optionally after a
     * rationale dialog, so onRequestPermissionsResult can resume it; with the permission already
     * granted it starts SetRingtoneService at once.
     */
    private void setRingtoneWithPermission(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        // A result other than PERMISSION_GRANTED means storage write access
        // still has to be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // showConfirmDialog passes this one listener for both buttons, so the
                        // which argument selects the branch.
                        switch (which) {
                            // Any other button, or cancelling, drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio623478.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio623478.this.pendingRingtoneType);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio623478.this.pendingRingtoneType = -1;
                                Audio623478.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio623478.this.pendingRingtoneType = -1;
                        Audio623478.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
            }
        } else {
            // Menu group 3 (alarm) maps to ringtone type 4; groups 1 and 2 map to themselves. Any
            // other value starts nothing but is still cleared below.
            switch (pendingRingtoneType) {
                case 1: {
                    this.startSetRingtoneService(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.startSetRingtoneService(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.startSetRingtoneService(pendingTrackIndex, 4);
                    break;
                }
            }
            // Cleared on the direct path so a later permission result cannot replay the same
            // request.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The maximum age in milliseconds is passed on unchanged. Callers use 0 or 86,400,000 (one
     * day).
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager reads Audio623478_playlist.json and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; for the latter the receiver falls back to expanding the playlist.
        final Intent intent = new Intent("com.mivorio.dev731714.app798638.Audio623478.PlaylistManager.action.LOAD", null, this, Audio623478_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME", "Audio623478_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. With stream info, the title becomes the item
     * title, two line separators and the current song title when that is non-empty, and the stream
     * text lists status, listeners, peak, maximum and bitrate one per line, with any non-zero
     * status read as online. Artist, album and year are blanked, which hides those sections in
     * dialog 2.
     */
    private void setStreamTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        String shoutcast;
        // StreamInfo.empty() is compared by identity and treated the same as a null result.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String property = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + property + property + streamInfo.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            final String status = this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            final String currentListeners = this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            final String peakListeners = this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            final String maxListeners = this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            final String bitrate = this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
            shoutcast = new StringBuilder().append(status).append(property).append(currentListeners).append(property).append(peakListeners).append(property).append(maxListeners).append(property).append(bitrate).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callbacks. It clears the fetch state at once and posts the dialog work
     * to handler, so removing progress dialog 3 and showing dialog 2 happen on the main thread.
     * The item must be non-null, since its title and URL are read.
     */
    void showTrackInfoDialog(final AudioItem pendingItem, final StreamInfo streamInfo) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio623478.this.removeDialog(3);
                    Audio623478.this.setStreamTrackInfo(pendingItem, streamInfo);
                    Audio623478.this.trackInfoScrollY = 0;
                    Audio623478.this.showingTrackInfo = true;
                    Audio623478.this.showDialog(2);
                    Audio623478.this.isDifferentFromLastHtml(pendingItem.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon tinted with the inactive color; SHUFFLE keeps the
     * current drawable and tints it with the active color. Any other mode takes the default
     * branch, which applies the inactive look and returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.controlColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's playlist, redraws the
     * indicator, saves PLAYLIST_MODE and shows the message when one is given; menu items pass null
     * for no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when its order differs from the screen's list, so
            // when it is the same instance that was just shuffled above it is not shuffled a
            // second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is in place before this method
                // returns.
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the active color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.controlColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.controlColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the playlist field, the indicator and the REPEAT_MODE
     * preference. The preference is what getRepeatMode reads first, so it decides the mode shown
     * on later screens and menus.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by which; the separate cancel
     * listener covers a dismissal by cancelling, such as the back key.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and the service holds this screen's playlist.
     * Exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && this.isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        // Buttons are looked up lazily and cached in the fields for later calls.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or without a file name; otherwise the service maps the
     * name to a path and the file's existence decides.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URL, so an item without a URL never starts a stream fetch.
     */
    private boolean isDifferentFromLastHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * First ringtone step when settings may not be written yet. OK opens the system write-settings
     * page for this app with request code 50, and onActivityResult resumes the request from there;
     * negative or cancel drop it.
     */
    private void requestSettingsPermission(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app798638"));
                        Audio623478.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio623478.this.pendingRingtoneType = -1;
                        Audio623478.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio623478.this.pendingRingtoneType = -1;
                Audio623478.this.pendingTrackIndex = -1;
            }
        });
    }

    /** Brings the service's playlist in line with a newly loaded one and hands it to the service. */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Callers have already stored newPlaylist in the playlist field. When the
                // service's list is not identical to it and not equal to it either, the service
                // keeps playing its own list and nothing is handed over.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The current index is carried over. The service's index is kept when its item
                    // is the service's current item; otherwise that item is searched in the new
                    // list, first as an item and then by URL. Example: the item at service index 4
                    // is not the current one, which sits at 6 in the new list, so 6 is set; with
                    // no match, -1 leaves the new list's index alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the handover.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Each handover resets startPosition to 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The swatch color -1 means none. Without a swatch, the toolbar theme's primary
     * color is used. If no theme resolves, the previous controlColor stays.
     */
    private void applyToolbarColors(final int swatchColor) {
        if (swatchColor != -1) {
            this.controlColor = swatchColor;
        } else {
            final int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                this.controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        }
        // indicatorColor starts as controlColor and, when the toolbar theme resolves, becomes the
        // theme's secondary text color computed with controlColor as second argument. The theme is
        // looked up here even when a swatch color was given.
        this.indicatorColor = this.controlColor;
        final int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResourceId), this.controlColor);
        }
        // Tints each control found in the inflated layout; views that are missing are skipped.
        final ImageView playImageView = (ImageView) this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleViewer = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleViewer != null) {
            trackTitleViewer.setTextColor(this.controlColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.controlColor);
        }
        final ImageView prevImageView = (ImageView) this.findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImageView = (ImageView) this.findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.controlColor);
        }
    }

    /**
     * type is a ringtone type (1, 2 or 4). The checks run in this order:
     * external storage mounted, playlist present, item found, not a live stream, and a cellular
     * radio when the type is 1.
     */
    private void startSetRingtoneService(final int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws for types other than 1, 2 and 4, so only
                        // those may reach this method.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasCellularRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the type, and
                        // reports back with RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver is registered for.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app798638.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev731714.app798638.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app798638.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up lazily; onStop does not clear this field, unlike titleView and seekBar.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts the track at a position: the playlist's index is set, the item is read through the
     * adapter, and the playlist goes to the service with a play intent carrying TRACK_INDEX.
     * Without an adapter item or a bound service only the index changes.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        // recyclerView is set in onCreate, so this must not run before it.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(currentIndex);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setContinuePlayback(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app798638.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing titleView makes updatePlaybackUi treat the title as unset and take the
            // now-playing text from the service again.
            this.titleView = null;
            if (!this.serviceBound) {
                // Not yet bound: bind now.
                // onServiceConnected then refreshes the UI. When already bound, the refresh
                // happens right away.
                this.bindPending = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Same lazy lookup; stopBlinking acts only after this has found the label.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names. Type 3 is not valid here, although the
     * alarm menu group is 3.
     */
    private String getRingtoneTypeName(final int type) {
        int stringId;
        switch (type) {
            case 1: {
                stringId = R.string.ringtone;
                break;
            }
            case 2: {
                stringId = R.string.notification_sound;
                break;
            }
            case 4: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        return this.getString(stringId);
    }

    /**
     * statusText is stored before the view lookup so the text is kept, and saved on re-creation,
     * even when the view is missing.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays. A playlist
     * carrying this screen's id, current modes and owner class is set as the manager's current one
     * before the service starts, the result is saved to Audio623478_playlist.json, and
     * PLAYLIST_EXPANDED brings it back; the refresh progress runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev731714.app798638.Audio623478.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio623478_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio623478/playlist_10";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio623478_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623478_track_files);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623478_track_titles);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623478_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623478_track_types);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME", "Audio623478_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startProgressAnimation();
    }

    /**
     * Binds the playlist field to the list: the adapter is created on the first call and given the
     * new playlist afterwards, then the saved scroll position is restored. With both a playlist
     * and a service, it makes the one auto-play attempt for this launch.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio623478));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScroll();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        boolean mayPlayTrack;
        // autoPlayTrack takes precedence and is reset after its attempt; otherwise track 0 plays
        // only while autoPlayPending is set. Without a service neither is touched, and
        // onServiceConnected makes the attempt instead.
        if (this.autoPlayTrack >= 0) {
            final boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Auto-play starts only when the service reports itself stopped, or when it is paused
            // on a different playlist. A service paused on this same playlist is left paused.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                mayPlayTrack = true;
            } else {
                mayPlayTrack = false;
            }
            if (mayPlayTrack) {
                this.playTrackAt(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            if (!this.autoPlayPending) {
                return;
            }
            final boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
            boolean mayAutoPlay;
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                mayAutoPlay = true;
            } else {
                mayAutoPlay = false;
            }
            if (mayAutoPlay) {
                this.playTrackAt(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * Preferences that hold PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev731714.app798638.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Lookup order: saved preference, then the playlist, then the service, then OFF.
     * loadSavedRepeatMode already supplies OFF as default, so the later fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        if ((repeatMode = this.loadSavedRepeatMode()) == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if ((shuffleMode = this.loadSavedShuffleMode()) == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (audioPreferences != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (audioPreferences != null) {
            // Same pattern as the repeat mode, with SEQUENTIAL as default; an unknown stored name
            // also throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListScroll, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves in the activity's own preferences the first fully visible row, 0 when no row is fully
     * visible, plus the playlist's player state and current index when a playlist exists.
     */
    private void saveListScroll() {
        final LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            final int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = (firstCompletelyVisibleItemPosition != -1) ? firstCompletelyVisibleItemPosition : 0;
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Used when playback stops; the seek bar is looked up again because onStop clears the field.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * True only with a bound service whose playlist equals this screen's; seeking, prev and next,
     * and the receiver's updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime approval.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager is treated as having a
     * radio.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Environment reports "mounted" when external storage is available for reading and writing.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as progress. Before the menu exists it records
     * progressPending so onCreateOptionsMenu can start it later.
     */
    private void startProgressAnimation() {
        boolean progressPending = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            progressPending = false;
        }
        this.progressPending = progressPending;
    }

    /**
     * Also clears progressPending so a later menu creation does not start it again.
     */
    private void stopProgressAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * The seek bar is re-read because onStop clears it. When the service holds this playlist the
     * bar is enabled; once prepared it gets max, position and time labels, and the once-a-second
     * updater starts while playing. Otherwise every control returns to the idle no-track state and
     * the list is redrawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view is
                // cached, no status text exists or the title shows no_track, so a message set by a
                // broadcast is kept.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                String text;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    text = "0:00";
                }
                this.setCurrentTime(text);
                final int duration = this.audioService.getDuration();
                String text2;
                if (duration != -1) {
                    text2 = TimeFormatter.format(duration);
                } else {
                    text2 = "0:00";
                }
                this.setTotalTime(text2);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. A user drag seeks the service only while it
            // plays this playlist, and the time label follows the thumb in both cases.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio623478.this.audioService != null) {
                        if (Audio623478.this.isPlayingCurrentPlaylist()) {
                            Audio623478.this.audioService.seekTo(progress);
                        }
                        Audio623478.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            // Idle state; stopBlinking also makes sure the time label is visible again.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to save to Audio623478_playlist.json.
     * setCurrentPlaylist must come before startService, since the manager saves what it holds as
     * current.
     */
    private void savePlaylistState() {
        final Intent intent = new Intent("com.mivorio.dev731714.app798638.Audio623478.PlaylistManager.action.SAVE", null, this, Audio623478_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME", "Audio623478_playlist.json");
        Audio623478_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up by setCurrentTime.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A row tap plays that position; negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the row position as item id, so onContextItemSelected can find the
     * track again; the group id picks the action: 6 info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a cellular radio as well as its flag.
        if (this.ringtoneMenuEnabled && this.hasCellularRadio()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio623478_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio623478.parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings page opened by requestSettingsPermission. If
     * settings may now be written and a request is pending, it moves on to the storage permission
     * step; otherwise the request is dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // With a bound service, play hands this screen's playlist to the service and
                // starts its play action at the playlist's current index, 0 without a playlist,
                // with PLAYER_TYPE 0.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                } else {
                    currentIndex = 0;
                }
                intent.putExtra("com.mivorio.dev731714.app798638.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventKey();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, prev and next go to the service; otherwise
            // only the playlist's current index moves and the list is redrawn, without playback.
            // With no playlist a toast appears.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode; repeat
            // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Context actions carry the track position as item id and the action as group id; an item id
     * of -1 goes to the superclass. Groups 1 to 4 and 6 come from onCreateItemContextMenu, and
     * groups 11 to 19 drive playback and the cache for one track.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId == 6) {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Storing pendingItem before showDialog(3) is what lets onPrepareDialog
                        // start the fetch for this item.
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
            } else {
                Intent actionIntent = null;
                switch (groupId) {
                    case 1: {
                        if (this.ringtoneMenuEnabled) {
                            // Ringtone-style actions first need permission to write settings. When
                            // granted, or below API 23, they go on to the storage permission step;
                            // otherwise the settings page is offered.
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(1, itemId);
                                break;
                            }
                            this.requestSettingsPermission(1, itemId);
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(2, itemId);
                                break;
                            }
                            this.requestSettingsPermission(2, itemId);
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(3, itemId);
                                break;
                            }
                            this.requestSettingsPermission(3, itemId);
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareMenuEnabled) {
                            if (this.playlist != null) {
                                final AudioItem item2 = this.playlist.getItem(itemId);
                                if (item2 != null) {
                                    final String buildNowPlayingText = this.buildNowPlayingText(item2);
                                    String string = buildNowPlayingText;
                                    if (buildNowPlayingText.length() == 0) {
                                        // Fallback share text names the app label given by
                                        // shareSourceId.
                                        string = this.getString(R.string.listening_to, AppLabel.get(this, this.shareSourceId));
                                    }
                                    actionIntent = new Intent("android.intent.action.SEND");
                                    actionIntent.setType("text/plain");
                                    actionIntent.putExtra("android.intent.extra.TEXT", string);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (actionIntent != null) {
                                this.startActivity(actionIntent);
                            }
                        }
                        break;
                    }
                    // Downloads the track and plays it when done. The cache is given a
                    // PendingIntent for a PLAY intent to AudioService carrying track index, player
                    // type, playlist id, the manager's action prefix and title, plus a nested
                    // PendingIntent for the manager's load intent. Only downloadable items that
                    // are not live streams qualify.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item3 = this.playlist.getItem(itemId);
                            if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                                // Two request codes come from IdGenerator.nextId(). They give the
                                // play and load PendingIntents distinct identities instead of
                                // reusing an earlier PendingIntent that has an equal intent.
                                final int next = IdGenerator.nextId();
                                final Playlist playlist = this.playlist;
                                final String title = item3.title;
                                final Intent intent = new Intent("com.mivorio.dev731714.app798638.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev731714.app798638.extra.TRACK_INDEX", itemId);
                                intent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYLIST_MANAGER_PREFIX", Audio623478_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev731714.app798638.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio623478_PlaylistManager.createLoadIntent(this, "Audio623478_playlist.json");
                                intent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                final PendingIntent service = PendingIntent.getService(this, next, intent, 0);
                                if (service != null) {
                                    // With a bound cache service the download starts directly;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                                    // PendingIntent reaches the cache service.
                                    if (this.cacheService != null) {
                                        this.cacheService.startDownload(item3.url, false, true, service);
                                    } else {
                                        final Intent cacheIntent = new Intent("com.mivorio.dev731714.app798638.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", item3.url);
                                        cacheIntent.putExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY_INTENT", service);
                                        this.startService(cacheIntent);
                                    }
                                    getEventKey();
                                    this.getActivityTitleForAnalytics();
                                    break;
                                }
                                // Reached only when PendingIntent.getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    }
                    // Download without auto-play, either directly or through a DOWNLOAD intent
                    // with AUTOPLAY false.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item4 = this.playlist.getItem(itemId);
                            if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(item4.url);
                                    break;
                                }
                                final Intent cacheIntent2 = new Intent("com.mivorio.dev731714.app798638.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent2.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", item4.url);
                                cacheIntent2.putExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY", false);
                                this.startService(cacheIntent2);
                            }
                        }
                        break;
                    }
                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    case 13: {
                        if (this.playlist != null && this.cacheService != null) {
                            final AudioItem item5 = this.playlist.getItem(itemId);
                            if (item5 != null) {
                                this.cacheService.cancelDownload(item5.url);
                            }
                        }
                        break;
                    }
                    // Groups 14 and 15 both start the track.
                    case 14:
                    case 15: {
                        this.playTrackAt(itemId);
                        getEventKey();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    // Pause and stop act only when the service holds this playlist and the track
                    // is its current one.
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setContinuePlayback(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setContinuePlayback(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    // For the current track the service seeks to 0 and, with a bound cache
                    // service, the cached size is reset to 0; for other tracks only the size is
                    // reset, which needs the cache service. The list is redrawn only if one of
                    // these ran.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrentTrack;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                isCurrentTrack = true;
                            } else {
                                isCurrentTrack = false;
                            }
                            boolean didSomething = false;
                            if (isCurrentTrack) {
                                this.audioService.startPosition = 0;
                                this.audioService.setContinuePlayback(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setItemSize(this.playlist.getUrl(itemId), 0);
                                }
                                didSomething = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUrl(itemId), 0);
                                didSomething = true;
                            }
                            if (didSomething) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached file directly or through a DELETE intent to the cache
                    // service.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item6 = this.playlist.getItem(itemId);
                            if (item6 != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(item6.url);
                                    break;
                                }
                                final Intent cacheIntent3 = new Intent("com.mivorio.dev731714.app798638.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent3.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", item6.url);
                                this.startService(cacheIntent3);
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio623478_activity_title);
        // The controls live in a ViewStub, which must be inflated before the button lookups below
        // can find them.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // recyclerView and its layout manager are set here, before any method that reads the
        // adapter may run.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean gettingTrackInfo = false;
        // Restores the fields written by onSaveInstanceState; a restored GettingTrackInfo item
        // marks a fetch that was running.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            if ((this.statusText = bundle.getString("StatusText")) != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        // The AutoPlayTrack extra is read on a fresh launch only, not on a re-creation.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is armed only on a fresh launch that did not come from a
        // notification.
        this.autoPlayPending = bundle == null && !fromNotification;
        // While the manager is already loading or expanding, no new request starts; its broadcast
        // delivers the playlist. On a fresh launch the refresh flags are still computed, and an
        // expansion in progress shows the progress indicator.
        if (Audio623478_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                // The chained assignment gives playlistExpandable and refreshNeeded the same
                // value.
                this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio623478_track_types, R.array.Audio623478_track_files));
            }
            if (Audio623478_PlaylistManager.isExpanding(this)) {
                this.startProgressAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio623478_track_types, R.array.Audio623478_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMillis;
                // Zero is chosen while track info is showing or being fetched.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the stored modes and shown at once, without any manager broadcast.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio623478/playlist_10";
                final Playlist.PlaylistBuilder fromResources = playlistBuilder.fromResources(this, R.array.Audio623478_track_files, R.array.Audio623478_track_titles, R.array.Audio623478_track_descriptions, R.array.Audio623478_track_types);
                fromResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                fromResources.shuffleMode = this.getShuffleMode();
                fromResources.repeatMode = this.getRepeatMode();
                fromResources.ownerClassName = this.getClass().getName();
                this.playlist = fromResources.build();
                // Auto-play here needs the service already bound; otherwise onServiceConnected
                // makes the attempt.
                this.refreshPlaylistView();
            }
        }
        // The hardware volume keys adjust media volume while
        // this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once at creation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown during a
     * fetch. Each is created once until removeDialog drops it, and onPrepareDialog runs before
     * every showing.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Clearing the flag on OK or cancel keeps a re-created screen from
                        // reopening the dialog.
                        Audio623478.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio623478.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog dialog2 = new ProgressDialog(this);
                dialog = dialog2;
                dialog2.setMessage(this.getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling acts only while a fetch runs: the task is cancelled, the
                        // pending item dropped and the dialog removed, so the next showDialog(3)
                        // builds a fresh one.
                        if (Audio623478.this.infoTask != null) {
                            Audio623478.this.infoTask.cancel(true);
                            Audio623478.this.infoTask = null;
                            Audio623478.this.pendingItem = null;
                            Audio623478.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar when showShareAction is set, else removed. The
     * refresh item is kept only when refreshNeeded, and a progress start recorded earlier is
     * replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean handled = false;
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startProgressAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        if (super.onCreateOptionsMenu(menuInflater, menu, true)) {
            handled = true;
        }
        return handled;
    }

    /**
     * Loads the ad into the content layout again after the superclass delayed-load hook.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch, drops the service reference and stops the blinker before the
     * superclass tears the screen down.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // A blink left running while paused would keep ticking on this screen's views.
        this.blinker.stop();
        super.onDestroy();
    }

    /**
     * Items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved first, since expanding replaces the list.
            case R.id.refresh: {
                this.saveListScroll();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text: with a prepared service, listening_to with the now-playing text unless
            // that is empty or no_track, plus the URL of a remote current item; else the
            // playlist's current item through buildNowPlayingText; else the app label fallback.
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = s;
                if (s.length() == 0) {
                    text = this.getString(R.string.listening_to, AppLabel.get(this, this.shareSourceId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop is sent only with a bound service, but the item counts as handled either way.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position and playlist state on every pause and resets configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListScroll();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Filled only while showingTrackInfo is set and the view exists; otherwise the
                // dialog keeps its previous content.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }
                // An empty title shows track_has_no_title. Each section below, artist, album,
                // year, stream text and description, shows with its heading and divider only when
                // its field is non-empty and is set to GONE otherwise.
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted because the text was just set and layout has not run yet;
                            // scrolling now could be limited by the old content height. Restores
                            // trackInfoScrollY.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio623478.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = this.pendingItem;
                // Without a pending item, dialog 3 is removed on a later main-loop turn rather
                // than inside the prepare callback.
                if (item == null) {
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio623478.this.removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // Live streams fetch stream info unless their URL failed before, in which case
                // dialog 2 opens at once with empty info. A null result stores the URL in
                // lastBadHtml before the dialog opens.
                if (item.type.isLiveStream()) {
                    if (this.isDifferentFromLastHtml(item.url)) {
                        this.pendingItem = item;
                        final AudioLoadCallbacks.ResultListener streamListener = new AudioLoadCallbacks.ResultListener() {
                            @Override
                            public final void onResult(final StreamInfo streamInfo) {
                                if (streamInfo == null) {
                                    Audio623478.this.lastBadHtml = item.url;
                                }
                                Audio623478.this.showTrackInfoDialog(item, streamInfo);
                            }
                        };
                        final AudioLoadCallbacks streamInfoTask = new AudioLoadCallbacks(streamListener);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.url });
                        break;
                    }
                    this.showTrackInfoDialog(item, StreamInfo.empty());
                    break;
                }
                // Other tracks read tag metadata. The callback clears the fetch state and then, on
                // the main thread, removes dialog 3 and fills title, artist, album, year and
                // description, with empty stream text, before showing dialog 2.
                this.pendingItem = item;
                final TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        Audio623478.this.infoTask = null;
                        Audio623478.this.pendingItem = null;
                        if (Audio623478.this.handler == null) {
                            return;
                        }
                        Audio623478.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio623478.this.removeDialog(3);
                                Audio623478.this.trackInfoTitle = item.title;
                                Audio623478.this.trackInfoArtist = trackInfo.artist;
                                Audio623478.this.trackInfoAlbum = trackInfo.album;
                                Audio623478.this.trackInfoYear = trackInfo.year;
                                Audio623478.this.trackInfoShoutcast = "";
                                Audio623478.this.trackInfoDescription = item.description;
                                Audio623478.this.trackInfoScrollY = 0;
                                Audio623478.this.showingTrackInfo = true;
                                Audio623478.this.showDialog(2);
                            }
                        });
                    }
                };
                // Asset tracks are opened through the AssetManager; the path is folder plus "/"
                // plus URL, or the bare URL when the folder is null or empty. Example: folder
                // music and URL a.mp3 open music/a.mp3.
                if (item.isAsset()) {
                    final AssetDurationTask assetTask = new AssetDurationTask(metadataListener);
                    this.infoTask = assetTask;
                    try {
                        final String url = item.url;
                        // A list still loading after a re-creation is null: its folder is the
                        // default one.
                        final String folder = this.playlist != null ? this.playlist.folder : Playlist.DEFAULT_FOLDER;
                        final String s = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio623478.this.removeDialog(3);
                                    Audio623478.this.showTrackInfoDialog(item, StreamInfo.empty());
                                }
                            });
                        }
                    }
                    break;
                }
                // Any other track is read by URL in MetadataFetchTask.
                final MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                this.infoTask = metadataTask;
                metadataTask.execute(new String[] { item.url });
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu2 = item.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item3 = subMenu2.findItem(menuItemId);
                if (item3 != null) {
                    item3.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups used by setRingtoneWithPermission, and group 3 maps
     * to ringtone type 4. Only the first grant result is checked.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When expandable, the manager's saved status decides what happens on return: EXPANDED expands
     * again, SAVED loads with a one-day maximum age, and any other status does nothing. The ad is
     * refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio623478_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets configChanging when the activity is retained across a configuration change; onPause
     * resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here mirror those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's live scroll offset is read into trackInfoScrollY only while it shows.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service with a START action unless a bind is already active or pending,
     * registers each local receiver once, then refreshes the playback UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            final Intent intent = new Intent("com.mivorio.dev731714.app798638.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Registered through LocalBroadcastManager, so only broadcasts sent through it inside this
        // app arrive; onStop unregisters each receiver.
        if (this.notificationReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app798638.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app798638.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app798638.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app798638.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app798638.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.notificationReceiver = new AudioServiceReceiver();
            if (this.notificationReceiver != null) {
                this.broadcastManager.registerReceiver(this.notificationReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev731714.app798638.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev731714.app798638.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev731714.app798638.Audio623478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev731714.app798638.Audio623478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev731714.app798638.Audio623478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev731714.app798638.Audio623478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev731714.app798638.Audio623478.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Runs before the binding completes; onServiceConnected refreshes the UI again once the
        // service is known.
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, and undoes the binding and receivers set up in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio623478_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistState();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // bindPending is cleared together with the binding, so the next onStart binds again. A
        // bind still pending, or whose service disconnected, is registered and is unbound too.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.notificationReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.notificationReceiver);
            this.notificationReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Nulled so the views are looked up again after the screen returns.
        this.titleView = null;
        this.seekBar = null;
        this.stopProgressAnimation();
    }

    /**
     * A toolbar color of -1 means no swatch, and only the text color is applied. A text color of
     * -1 makes applyToolbarColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int swatchPrimaryTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(swatchPrimaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app798638.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.mivorio.dev731714.app798638.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean applyToService;
            if ("com.mivorio.dev731714.app798638.Audio623478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service gets the new list
                // when it is bound and either has no playlist or holds one equal to the old screen
                // list.
                if (Audio623478.this.audioService == null || (Audio623478.this.audioService.getPlaylist() != null && !Audio623478.this.audioService.getPlaylist().isSameAs(Audio623478.this.playlist))) {
                    applyToService = false;
                } else {
                    applyToService = true;
                }
                // The stored modes override those carried by the loaded playlist.
                final Playlist.RepeatMode repeatMode = Audio623478.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio623478.this.getShuffleMode();
                final Playlist currentPlaylist = Audio623478_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio623478.this.playlist = currentPlaylist;
                    Audio623478.this.playlist.repeatMode = repeatMode;
                    Audio623478.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the list over; the applyToService step
                    // below hands it over again.
                    Audio623478.this.syncServicePlaylist(Audio623478.this.playlist);
                    Audio623478.this.refreshPlaylistView();
                    Audio623478.this.updateShuffleIndicator(Audio623478.this.getShuffleMode());
                    Audio623478.this.updateRepeatIndicator(Audio623478.this.getRepeatMode());
                    // The loaded playlist is saved back through the manager right away.
                    Audio623478.this.savePlaylistState();
                    if (applyToService) {
                        Audio623478.this.audioService.setPlaylist(Audio623478.this.playlist);
                        Audio623478.this.audioService.startPosition = 0;
                    }
                    Audio623478.this.updatePlaybackUi();
                    if (Audio623478.this.audioService != null && Audio623478.this.isPlayingCurrentPlaylist() && Audio623478.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio623478.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev731714.app798638.Audio623478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion.
                Audio623478.this.expandPlaylist();
            } else if ("com.mivorio.dev731714.app798638.Audio623478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, without saving it or refreshing the
                // playback UI; the progress stops even when no playlist came back.
                if (Audio623478.this.audioService == null || (Audio623478.this.audioService.getPlaylist() != null && !Audio623478.this.audioService.getPlaylist().isSameAs(Audio623478.this.playlist))) {
                    applyToService = false;
                } else {
                    applyToService = true;
                }
                final Playlist.RepeatMode repeatMode2 = Audio623478.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio623478.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio623478_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio623478.this.playlist = currentPlaylist2;
                    Audio623478.this.playlist.repeatMode = repeatMode2;
                    Audio623478.this.playlist.shuffleMode = shuffleMode2;
                    Audio623478.this.syncServicePlaylist(Audio623478.this.playlist);
                    Audio623478.this.refreshPlaylistView();
                    Audio623478.this.updateShuffleIndicator(Audio623478.this.getShuffleMode());
                    Audio623478.this.updateRepeatIndicator(Audio623478.this.getRepeatMode());
                    if (applyToService) {
                        Audio623478.this.audioService.setPlaylist(Audio623478.this.playlist);
                        Audio623478.this.audioService.startPosition = 0;
                    }
                }
                Audio623478.this.stopProgressAnimation();
            } else if (!"com.mivorio.dev731714.app798638.Audio623478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app798638.Audio623478.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant and only ERROR_EXPANDING stops
                // the progress; valueOf throws for an unknown name.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio623478.this.stopProgressAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's playlist.
            if (!Audio623478.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app798638.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app798638.extra.PLAYER_TYPE", 0);
                // The STATE extra is a PlaybackState name. Preparing shows the title and pause
                // button and resets the time; Stopped resets the bar; Playing refreshes the whole
                // UI; Paused shows play and blinks the time. Each state ends with a list redraw.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio623478.this.audioService != null) {
                            Audio623478.this.setTrackTitle(Audio623478.this.audioService.getNowPlayingText());
                        }
                        Audio623478.this.updatePlayPauseButtons(true);
                        Audio623478.this.stopBlinking();
                        if (Audio623478.this.seekBar != null) {
                            Audio623478.this.seekBar.setProgress(0);
                        }
                        Audio623478.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio623478.this.resetSeekBar();
                        Audio623478.this.updatePlayPauseButtons(false);
                        Audio623478.this.stopBlinking();
                        // On stop the title is blanked unless it already shows no_track.
                        if (Audio623478.this.statusText != null && !Audio623478.this.statusText.equals(Audio623478.this.getString(R.string.no_track))) {
                            Audio623478.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio623478.this.updatePlaybackUi();
                        Audio623478.this.updatePlayPauseButtons(true);
                        Audio623478.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio623478.this.updatePlayPauseButtons(false);
                        Audio623478.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio623478.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position is applied only when the seek bar has been looked up.
            if ("com.mivorio.dev731714.app798638.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio623478.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.mivorio.dev731714.app798638.extra.SEEK_POSITION", 0);
                    Audio623478.this.seekBar.setProgress(intExtra);
                    Audio623478.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
                return;
            }
            // Empty text becomes no_track. A non-empty text is blanked while the service is
            // stopped and the title shows something other than no_track.
            if ("com.mivorio.dev731714.app798638.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.NOW_PLAYING_TEXT");
                if (s != null && s.length() != 0) {
                    if (Audio623478.this.audioService != null && Audio623478.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio623478.this.statusText != null
                            && !Audio623478.this.statusText.equals(Audio623478.this.getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = Audio623478.this.getString(R.string.no_track);
                }
                Audio623478.this.setTrackTitle(s);
                return;
            }
            if (!"com.mivorio.dev731714.app798638.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app798638.broadcast.ERROR".equals(action)) {
                // An ERROR message replaces the title; TRACK_CHANGED changes nothing here.
                final String stringExtra3 = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Audio623478.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }

    /** Brings the cache states of the playlist's items in line with the cached files and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owner screen; it must be set before execute, since doInBackground reads it without a
         * null check.
         */
        Audio623478 activity;

        /**
         * Runs on a background thread and reads the playlist and both services from there; returns
         * whether any cache entry changed, as a Boolean.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // wifi comes from isCacheAvailable and gates keeping or setting cached flags;
                // canDownload comes from isConnected and gates starting queued downloads.
                final boolean wifi = ConnectivityChecker.isCacheAvailable();
                final boolean canDownload = ConnectivityChecker.isConnected();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, matching is done against
                    // AudioItem.empty(), so every entry is treated as not current.
                    final AudioItem currentItem = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    // Each loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag is kept only while the cache is there and the
                                    // file present. Otherwise it is cleared.
                                    if (!(wifi && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is marked cached when the cache is there
                                    // with the file present. Otherwise its state resets to NONE.
                                    if (wifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when connected and the item is
                                // downloadable and not live; entries left PLAYING or STREAMING
                                // that are not the service's current item become STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other service state it is
                            // left unchanged.
                            if (matches && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are reconciled against the cache and
                    // file existence.
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (wifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
