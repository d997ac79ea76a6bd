/*
 * Shows a playlist of audio tracks and controls their playback through a bound AudioService, while
 * a playlist manager service loads, expands and saves the list in the background. onCreate builds
 * the list straight from resource arrays, or asks the manager to load it and waits for a
 * broadcast. onStart binds the player and registers three local receivers, and onStop saves,
 * cancels, unbinds and unregisters. The playlist field is shared by the list adapter, the service
 * and the manager. Each list that arrives replaces it, is synced into the service, and is redrawn.
 * Shuffle and repeat modes are kept in shared preferences and copied into both the local and the
 * service playlists.
 */
package com.mivorio.dev731714.app798638;

import android.Manifest;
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
import android.media.RingtoneManager;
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

public class Audio623467 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; in this class it is consulted only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Assigned as the id of every playlist this screen builds, both the one built from resources
     * in onCreate and the empty one published before an expansion.
     */
    private static final String playlistId = "Audio623467/playlist_4";
    /**
     * Passed to the playlist manager for load, save and expand, and to createLoadIntent, so all of
     * them read and write the same stored playlist.
     */
    private static final String playlistFile = "Audio623467_playlist.json";
    /**
     * Carries the track position to AudioService's play intents. playTrackAt, the play button and
     * the download-and-play PendingIntent all put the index under this key.
     */
    private static final String TRACK_INDEX_EXTRA = "com.mivorio.dev731714.app798638.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.mivorio.dev731714.app798638.extra.PLAYER_TYPE";
    private static final String FILENAME_EXTRA = "com.mivorio.dev731714.app798638.PlaylistManager.extra.FILENAME";
    /**
     * Codes 1 to 3 serve two purposes. They are the request codes for the storage permission, and
     * they are stored in pendingRequestCode to record which sound type the user picked.
     * setRingtoneWithPermission and onRequestPermissionsResult both map them back to a
     * RingtoneManager type.
     */
    private static final int EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_RINGTONE = 1;
    private static final int EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_NOTIFICATION = 2;
    private static final int EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the pending ringtone request. It differs from codes 1 to 3, so the two flows cannot
     * be confused.
     */
    private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST = 50;
    /**
     * Ids for the legacy managed dialogs: the track info dialog and the progress dialog shown
     * while metadata loads. Both go through onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids. Each entry's item id is the track's list position, so the group
     * picks the action and the item id picks the track in onContextItemSelected.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Delay in milliseconds between seek bar refreshes, so the progress poll runs once per second
     * while a track plays.
     */
    private static final long cacheRefreshInterval = 1000L;
    /**
     * The cache actions share the group-id switch in onContextItemSelected with the MENU_GROUP
     * values, so 11 to 19 must stay distinct from 1 to 6.
     */
    private static final int CACHE_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CACHE_MENU_DOWNLOAD = 12;
    private static final int CACHE_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CACHE_MENU_PLAY = 14;
    private static final int CACHE_MENU_RESUME = 15;
    private static final int CACHE_MENU_PAUSE = 16;
    private static final int CACHE_MENU_STOP = 17;
    private static final int CACHE_MENU_RESET = 18;
    private static final int CACHE_MENU_DELETE = 19;
    private int swatchColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are filled by showTrackInfo or the metadata
     * callback, read by onPrepareDialog, and written to and restored from the instance state so
     * the dialog survives re-creation.
     */
    int trackInfoScrollY,
            colorIndex = -1;
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * True while the track info dialog should be visible. onPrepareDialog fills the dialog only
     * when it is set, and the OK and cancel handlers clear it.
     */
    boolean trackInfoShowing;
    /**
     * Item whose metadata is being fetched. It is saved as a parcelable, so a re-created activity
     * still knows about the fetch, and onCreate then asks for a fresh playlist load with a zero
     * age limit.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata loader. The progress dialog's cancel handler and onDestroy cancel it, and
     * every completion path clears it.
     */
    AsyncLoader metadataTask;
    /**
     * URL of the last live stream whose metadata load returned null. isNewHtml compares against
     * it, so the same stream is not fetched again; its track info is shown empty instead. It is
     * saved across re-creation.
     */
    volatile String lastBadHtml;
    /**
     * Remember which sound type and which track a ringtone request is for while permission dialogs
     * are open. -1 means nothing is pending, and every refusal or completion path resets both
     * fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls. applyToolbarTheme recomputes both from the toolbar theme or the
     * swatch; the indicator methods use active for an enabled mode and inactive otherwise.
     */
    private int activeColor = 0xDfffffff;
    private int inactiveColor = 0xDfffffff;
    /**
     * serviceBinding turns true when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only if both are false, and onStop unbinds if either is true, so each
     * bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flags that control which context menu entries appear; onContextItemSelected checks them
     * again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed. Metadata callbacks post their dialog work onto it,
     * so showDialog and removeDialog run on that thread rather than on the loader's thread.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * True when the track resources describe an expandable playlist. It decides whether onCreate
     * loads through the manager, whether onRestart reloads, and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. Track 0 then plays once both
     * the playlist and the service are ready, whichever arrives last: refreshPlaylistView or
     * onServiceConnected.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    private AudioCacheApi cacheApi;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved across re-creation.
     */
    private boolean refreshInProgress;
    private boolean refreshable;
    private int displayRotation = -1;
    private SeekBar seekBar;
    private TextView currentTimeView,
            totalTimeView,
            titleView;
    private ImageButton playButton,
            pauseButton;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * by whichever of refreshPlaylistView or onServiceConnected runs once both the list and the
     * service exist.
     */
    private int autoPlayTrack = -1;
    /*implementation of the ServiceConnection interface (as an anonymous class) -
      binds AudioService with Audio623467 */

    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
        // Receives the bound AudioService, redraws the player, and reconciles this screen's
        // playlist with the one the service already holds.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps the service in a reference. The null checks below allow for get()
            // returning null, in which case no service work is done.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // If the service is paused on this same list, the elapsed-time text starts blinking to
            // show the paused state, as the paused broadcast does.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            // An empty service takes this list. If the service already holds an equivalent list,
            // this screen adopts the service's instance so the index and state it shows match
            // playback. A different, non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack from the launching intent wins over the generic
                // autoplay of track 0. Both flags are cleared so a later reconnect does not start
                // playback again. As in refreshPlaylistView, autoplay only interrupts a stopped
                // service, or one paused on a different playlist.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Drawn after the connection because getShuffleMode and getRepeatMode can fall back to
            // the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The audioService reference stays until onDestroy
            // nulls it, and serviceBinding keeps onStop's unbind in place.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared cache file before passing this screen's own cache file name to
            // mergeAndDelete.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio623467_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheApi is cleared together with the flag, so nothing holds an API object from the
            // dead connection.
            cacheBound = false;
            cacheApi = null;
        }
    };
    /**
     * Each run flips the elapsed-time view between visible and invisible. stopTrackBlink stops the
     * controller and forces the view visible, so the text is not left hidden.
     */
    private BlinkController blinkHandler = new BlinkController(
            new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        (blinkState ? TextView.VISIBLE : TextView.INVISIBLE));
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service for the playback position and moves the seek bar and elapsed-time text. A
     * position of -1 shows "0:00". It reschedules itself only while the service reports playing,
     * so the loop ends by itself on pause or stop; updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getCurrentPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Schedule the next update in 1 second so the UI is fresh.
                        seekBar.postDelayed(progressUpdater, cacheRefreshInterval);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. The title is followed by whichever of artist, album and
     * year are non-empty, in brackets. Title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". A remote item also gets a space and its URL. An item without a title falls
     * back to its URL, or to empty text. The result always goes through the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String audioSubject = item.title;
            if (audioSubject != null && audioSubject.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = audioSubject + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    audioSubject = details + ")";
                }
                // This URL suffix applies only on the titled path. Untitled items already show the
                // URL alone, whether remote or not.
                if (item.isRemote()) {
                    if (audioSubject.length() > 0) {
                        audioSubject += " ";
                    }
                    audioSubject += item.url;
                }
                text = audioSubject;
            } else {
                audioSubject = item.url;
                if (audioSubject != null && audioSubject.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }


    /**
     * Stores the pending type and track first, because the rationale dialog and
     * onRequestPermissionsResult continue asynchronously and read them back. With storage
     * permission already granted, the sound is set at once and the pending state is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            // When Android says a rationale should be shown, the explanation dialog comes first
            // and only OK requests the permission. Otherwise the request is made directly with the
            // same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode rather than the method argument,
                                        // so the result arrives with the code that
                                        // onRequestPermissionsResult will map back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(
                                                Audio623467.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel comes here too, because showConfirmDialog gives both
                                    // buttons the same listener. Refusing drops the pending
                                    // request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Asks the manager service to load the stored playlist file, passing maxAgeMillis along. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver, and "not loaded" starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.action.LOAD", null, this, Audio623467_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistFile);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shared by the live-stream loader's callback, the asset-failure path and the
     * already-failed-stream path. The task and item are cleared at once so a re-creation does not
     * start the fetch again. The dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable(){

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With no stream statistics (null or the empty marker), only the item title is
                    // shown and the statistics section stays empty, so onPrepareDialog hides it.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title from the stream is put below the item title after
                        // a blank line. The listener, peak, maximum and bitrate lines below also
                        // use the system line separator.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int statusStringId = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(statusStringId) + lineSeparator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams; only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon and uses the inactive tint. SHUFFLE keeps the
     * current drawable and uses the active tint. Any other mode returns early after drawing the
     * inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list, then to the service's list, redraws the indicator, saves
     * the mode, and shows the optional toast. Turning shuffle on reorders the local list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only if there is no local list or its order
                // differs. That avoids a second shuffle when both fields point to the same
                // Playlist that was just reordered above.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Saved under PLAYLIST_MODE. getSavedShuffleMode reads it back, and the saved value takes
        // priority over the playlist's own mode in getShuffleMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF, and any mode not listed, show the plain repeat icon with the inactive tint. ONE_TRACK
     * shows the repeat-one icon and ALL_TRACKS the plain icon, both with the active tint set by
     * the filter at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color = 0;
            switch (mode) {
                default:
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first so playback follows the new mode at once. The local list, the
     * indicator and the REPEAT_MODE preference follow, and getRepeatMode later reads the
     * preference first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, so callers tell them apart by the which argument
     * (BUTTON_POSITIVE or not). The cancel listener covers back and outside touches, which press
     * no button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this
     * screen's playlist; otherwise the play button shows. Views are looked up lazily and kept in
     * fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentTrack = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file exists at the
     * path the service builds for it. Without the service it returns false, which CacheSyncTask
     * treats as a missing file.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns true for any non-null path other than the last stream whose metadata failed. Once
     * stream X fails, isNewHtml(X) is false and onPrepareDialog shows empty info without fetching.
     */
    private boolean isNewHtml(String path) {
        return (path != null && !path.equals(lastBadHtml));
    }

    /**
     * First stage of setting a sound on devices that need the write-settings grant. After
     * confirmation, the system settings screen opens; onActivityResult then checks the grant and
     * continues with setRingtoneWithPermission for the storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this
                                // application's own entry.
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev731714.app798638"));
                                startActivityForResult(permissionIntent, WRITE_SETTINGS_PERMISSIONS_REQUEST);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds no list at all, the new list is handed over directly. The position
        // matching below runs only when the service already has one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // The position is carried over only when the service holds a different instance of
                // an equivalent list. When its list is unrelated, the method returns before
                // setPlaylist, so other playback is not replaced.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index if the item there is still the item
                    // playing. Otherwise the playing item is searched in the new list, first as an
                    // item and then by URL. If the playing entry moved from index 3 to 5 in the
                    // reloaded list, indexOf finds 5.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // -1 or an out-of-range position leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's playback state into the new list so the adapter shows the
                // right state for the current row.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick messages replace one another instead of
     * queueing up.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Given -1, the active tint comes from the toolbar theme's primary text colour; otherwise the
     * given colour is used. The inactive tint comes from the theme's secondary text colour, with
     * the active tint passed in. Transport buttons and time texts get the active tint, and both
     * indicators get the inactive one until their update methods run again.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resourceId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resourceId), activeColor);
        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a list exists, and that the index
     * gives an item. Live streams are refused. A ringtone is refused on devices without telephony.
     * Otherwise SetRingtoneService receives the item, the list folder and the type. Each refusal
     * shows a long toast that names the sound type.
     */
    private void setRingtone(int id, int type) {
        if (isExternalStorageMounted()) {
            Playlist dsPlaylist = playlist;
            if (dsPlaylist != null) {
                AudioItem audioItem = null;
                if (dsPlaylist.isValidIndex(id)) {
                    audioItem = dsPlaylist.getItem(id);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app798638.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev731714.app798638.SetRingtoneService.AUDIO_FOLDER", dsPlaylist.folder);
                        intent.putExtra("com.mivorio.dev731714.app798638.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * The local index is set first, then the item is taken from the adapter, so recyclerView must
     * already have one. Nothing plays while the service is null, which is why the autoplay paths
     * wait for onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        // Hands this list to the service and sends a play intent with the index. If not yet bound,
        // it also binds; otherwise it redraws. titleView is cleared so the next setTrackTitle
        // finds the view again.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private static String getEventName() {
        final String prefix = "Audio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its label for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int typeResourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeResourceId);
    }

    /**
     * Also records the text in statusText, which is saved across re-creation and compared against
     * the no_track string when broadcasts arrive.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Publishes an empty playlist with this screen's id, modes and owner class as the manager's
     * current list, then asks the manager to expand it from the four resource arrays and save the
     * result. The spinner is hidden when PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, comes
     * back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623467_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = playlistId;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio623467_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623467_track_files);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623467_track_titles);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623467_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623467_track_types);
        intent.putExtra(FILENAME_EXTRA, playlistFile);
        intent.putExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise gives it the new list, then restores the saved
     * scroll position. Autoplay follows the same rule as onServiceConnected. Without a service the
     * method returns with the flags set, so the connection callback can play later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623467);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist == null || audioService == null) {
            return;
        }
        // An explicit track is consumed here and then falls through to clear autoPlayPending as
        // well. Generic autoplay plays track 0 only if the service is stopped, or paused on
        // another list.
        if (autoPlayTrack >= 0) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            boolean confirmPlaylist = playlist.isSameAs(audioServicePlaylist);
            if (audioService.isStopped()
                    || (audioService.isPaused() && !confirmPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            boolean confirmPlaylist = playlist.isSameAs(audioServicePlaylist);
            if (audioService.isStopped()
                    || (audioService.isPaused() && !confirmPlaylist)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Named preferences that hold the shuffle and repeat modes, unlike the activity-private
     * preferences used for list scrolling.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app798638.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first, and getSavedRepeatMode returns OFF when nothing is saved.
     * So the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
     * RepeatMode, so only mode.name() values should be written under REPEAT_MODE.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return savedMode;
    }

    /**
     * Same rule for PLAYLIST_MODE: a stored value that is not a ShuffleMode name makes valueOf
     * throw, and a missing value reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return savedMode;
    }

    /**
     * Scrolls to the position stored by saveListState in the activity-private preferences, or to
     * the top if none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row) saved as 0. The list's
     * player state and current index are stored with it when a list exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds an equivalent list, whether it is playing, paused or
     * stopped. Callers check the playing state separately.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the write-settings grant does not exist, so the answer is true; from API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * A missing telephony service is treated as a phone. Only a reported phone type of NONE counts
     * as a device without telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it sets
     * refreshInProgress so onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshProgress() {
        boolean needProgress = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            needProgress = true;
        }
        refreshInProgress = needProgress;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Looks up the seek bar again each time, because onStop clears it. When the service holds this
     * list, the bar is enabled, filled from a prepared player, and polling restarts while playing.
     * Otherwise every control is reset to the no-track state and the rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when none has been shown yet or the
                    // placeholder is showing, so a text set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int p = audioService.getCurrentPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    p = audioService.getDuration();
                    setTotalTimeText(p != -1 ? TimeFormatter.format(p) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, cacheRefreshInterval);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each redraw. User drags seek the service only
                // while it holds this list, but the time text always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTrackBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes this list as the manager's current playlist before starting the SAVE intent; the
     * manager saves whatever list is current when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.action.SAVE", null, this, Audio623467_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistFile);
        Audio623467_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopTrackBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        int index = position;
        if (index < 0) return;

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are added only for a valid position, and each entry's item id is that position so
     * onContextItemSelected can find the track. The ringtone entry also needs a device with
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && isPhoneDevice()) {
                menu.add(
                        MENU_GROUP_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(
                        MENU_GROUP_NOTIFICATION,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(
                        MENU_GROUP_ALARM,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio623467_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen closes, a granted permission resumes the pending request
     * through the storage-permission step. A refusal drops the pending request. The call to super
     * follows in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSIONS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Sends this list and its current index, or 0 without a list, to the service in a
                // play intent. Player type 0 is sent as in onStart.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra(TRACK_INDEX_EXTRA, index);
                        intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // While the service holds this list, previous and next are sent to the service.
                // Otherwise only the local list's index moves, and the rows are redrawn to show
                // the new current track.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between sequential and shuffle, taking the current mode from
                // getShuffleMode, so the saved preference decides the starting point.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat:
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The group id chooses the action and the item id is the track position set in
        // onCreateItemContextMenu. An item id of -1 does not come from those entries and goes to
        // super.
        int groupId = item.getGroupId(), itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem selItem;
        String shareText;
        switch (groupId) {
            // Setting a sound takes up to two grants. Write settings is checked first, then
            // setRingtoneWithPermission checks the storage permission. Ringtone, notification and
            // alarm differ only in their codes.
            case MENU_GROUP_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_NOTIFICATION, itemId);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_ALARM, itemId);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (showShareOption) {
                    intent = null;
                    if (playlist != null) {
                        selItem = playlist.getItem(itemId);
                        if (selItem != null) {
                            // The share text comes from describeItem; an empty result is replaced
                            // with the listening_to text for the application label.
                            shareText = describeItem(selItem);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to,
                                        AppLabel.get(this, colorIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CACHE_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    selItem = playlist.getItem(itemId);
                    if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                        // Fresh ids from IdGenerator give each PendingIntent its own request code,
                        // so a new intent does not replace one created earlier for another track.
                        int reqId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String autoPlayItemTitle = selItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev731714.app798638.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(TRACK_INDEX_EXTRA, itemId);
                        playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYLIST_MANAGER_PREFIX", Audio623467_PlaylistManager.getActionPrefix());
                        if (autoPlayItemTitle != null && !autoPlayItemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app798638.extra.TITLE", autoPlayItemTitle);
                        }
                        Intent loadIntent = Audio623467_PlaylistManager.createLoadIntent(this, playlistFile);
                        // A PendingIntent that wraps the manager's load intent is placed inside
                        // the play intent, alongside the playlist id and the manager's action
                        // prefix.
                        playIntent.putExtra("com.mivorio.dev731714.app798638.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, reqId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service gets the call directly. Otherwise the download
                            // is sent as a DOWNLOAD intent to AudioCacheService with the autoplay
                            // intent, so it works without a binding.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent enqueueIntent = new Intent(
                                        "com.mivorio.dev731714.app798638.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                enqueueIntent.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", selItem.url);
                                enqueueIntent.putExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY", true);
                                enqueueIntent.putExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(enqueueIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CACHE_MENU_DOWNLOAD:
                if (playlist != null) {
                    selItem = playlist.getItem(itemId);
                    if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selItem.url);
                        } else {
                            Intent enqueueIntent = new Intent(
                                    "com.mivorio.dev731714.app798638.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            enqueueIntent.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", selItem.url);
                            enqueueIntent.putExtra("com.mivorio.dev731714.app798638.extra.AUTOPLAY", false);
                            startService(enqueueIntent);
                        }
                    }
                }
                break;
            case CACHE_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    selItem = playlist.getItem(itemId);
                    if (selItem != null) {
                        audioCacheService.cancelDownload(selItem.url);
                    }
                }
                break;
            case CACHE_MENU_PLAY:
            case CACHE_MENU_RESUME:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the list the
            // service holds; for any other row they do nothing.
            case CACHE_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case CACHE_MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // For the current track of the service's list, playback is rewound to 0 and its cached
            // size is reset. For any other row the size is reset only when the cache service is
            // bound. The rows are redrawn whenever something changed.
            case CACHE_MENU_RESET:
                if (audioService != null && playlist != null) {
                    boolean qualify = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (qualify) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUrl(itemId), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUrl(itemId), 0);
                        qualify = true;
                    }
                    if (qualify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CACHE_MENU_DELETE:
                if (playlist != null) {
                    selItem = playlist.getItem(itemId);
                    if (selItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selItem.url);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev731714.app798638.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app798638.extra.FROM_URI", selItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Records the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the actual metadata fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    selItem = playlist.getItem(itemId);
                    if (selItem != null) {
                        trackInfoItem = selItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub is inflated and the recycler view set up before any list is built,
        // because refreshPlaylistView and playTrackAt need both.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio623467_activity_title);

        /* Inflate the music controls. */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation returns no view, the stub is hidden so no empty space is left.
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // needLoad records a metadata fetch that was running when the activity was destroyed, read
        // back from the GettingTrackInfo parcelable.
        boolean needLoad = false;
        Intent i = null;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState; a changed name on one
            // side loses that value.
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        i = getIntent();
        boolean byNotification = false;
        // The launching intent's AutoPlayTrack applies to a fresh launch only, not to a
        // re-creation.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            byNotification = i.getBooleanExtra("fromNotification", false);
        }
        // Generic autoplay applies only to a fresh launch that did not come from a notification; a
        // re-creation keeps the current playback.
        autoPlayPending = (savedInstanceState == null && !byNotification);
        // While the manager is busy, no second load starts, and the broadcast from the running job
        // fills the list. Otherwise an expandable list is loaded with a maximum age of 86400000 ms
        // (24 hours), or 0 when a track info dialog or fetch was in progress, and a fixed list is
        // built from resources and shown at once.
        if (!Audio623467_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623467_track_types, R.array.Audio623467_track_files);
            if (playlistExpandable) {
                refreshable = true;
                long maxAgeMillis = (!trackInfoShowing && !needLoad ? 86400000L : 0L);
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = playlistId;
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio623467_track_files, R.array.Audio623467_track_titles, R.array.Audio623467_track_descriptions, R.array.Audio623467_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh launch must recompute these flags; a re-creation restored them from the
            // saved state above.
            if (savedInstanceState == null) {
                refreshable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio623467_track_types, R.array.Audio623467_track_files);
            }
            if (Audio623467_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container;

        container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, container);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded when the activity is created.
            displayRotation = display.getRotation();
        }

        // Runs last so every control it tints has been inflated. -1 makes it take the colours from
        // the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position. Both OK and cancel clear
            // trackInfoShowing.
            case DIALOG_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
            }
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running loader and forgets the item, so
                // no dialog opens later. Without a running task the cancel has no extra effect.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with its own icon when enabled, and removed
        // from the menu otherwise.
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for refreshable lists, and its reference lets the show and
        // hide methods expand or collapse it. A spinner requested earlier is replayed here.
        if (refreshable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout l = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, l);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled and the item dropped so no callback shows a dialog on a
        // destroyed activity. audioService is nulled because onServiceDisconnected does not clear
        // it.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        // A blink left running while paused would keep ticking on this screen's views.
        blinkHandler.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
             // The repeat items act only when a list exists; otherwise they report unhandled and
             // the call falls through to super.
             case R.id.repeat_mode_off:
                 if (playlist != null) {
                     Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                     setRepeatMode(repeatMode, null);
                 } else {
                     handled = false;
                 }
                 break;
             case R.id.repeat_mode_single:
                 if (playlist != null) {
                     Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                     setRepeatMode(repeatMode, null);
                 } else {
                     handled = false;
                 }
                 break;
             case R.id.repeat_mode_all:
                 if (playlist != null) {
                     Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                     setRepeatMode(repeatMode, null);
                 } else {
                     handled = false;
                 }
                 break;
             // Both shuffle items apply the mode without a toast but report unhandled, so the
             // result comes from super.
             case R.id.shuffle_mode_off:
                 Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                 setShuffleMode(shuffleMode, null);
                 handled = false;
                 break;
             case R.id.shuffle_mode_on:
                 shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                 setShuffleMode(shuffleMode, null);
                 handled = false;
                 break;
             // While the service has a prepared track, its now-playing text and, for remote items,
             // the URL make up the message. Otherwise describeItem describes the list's current
             // track. An empty result falls back to the application label.
             case R.id.share:
                 String text = "";
                 if (audioService != null && audioService.isPrepared()) {
                     String audioTitle = audioService.getNowPlayingText();
                     if (audioTitle != null && audioTitle.length() > 0) {
                         final String noTrackString = getString(R.string.no_track);
                         if (!audioTitle.equals(noTrackString)) {
                             text = getString(R.string.listening_to, audioTitle);
                         }
                     }
                     AudioItem audioItem = audioService.getCurrentItem();
                     if (audioItem != null) {
                         if (audioItem.isRemote()) {
                             if (text.length() > 0) {
                                 text += " ";
                             }
                             text += audioItem.url;
                         }
                     }
                 } else {
                     if (playlist != null) {
                         int pos = playlist.getCurrentIndex();
                         if (pos != -1) {
                             AudioItem audioItem = playlist.getCurrentItem();
                             text = describeItem(audioItem);
                         }
                     }
                 }
                 if (text.length() == 0) {
                     text = getString(R.string.listening_to, AppLabel.get(this, colorIndex));
                 }
                 Intent intent = new Intent(Intent.ACTION_SEND);
                 intent.setType("text/plain");
                 intent.putExtra(Intent.EXTRA_TEXT, text);
                 startActivity(intent);
                 break;
             // The scroll position is saved before expansion so restoreListScroll returns to it
             // when the expanded list arrives.
             case R.id.refresh:
                 saveListState();
                 expandPlaylist();
                 getEventName();
                 getActivityTitleForAnalytics();
                 break;
             case R.id.goto_current_track:
                 Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                 break;
             case R.id.stop:
                 if (audioService != null) {
                     Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(service);
                 }
                 break;
             default:
                 handled = false;
                 break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position and clears configChanging, which
        // onRetainCustomNonConfigurationInstance sets during a configuration change.
        saveListState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                // The title falls back to track_has_no_title.
                if (!trackInfoShowing || trackInfoView == null) {
                    return;
                }
                TextView tv = null;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    tv.setText(title);
                }
                View heading = null;
                View horizLine = null;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                horizLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream statistics and description follow one rule. A
                // non-empty value shows its heading, divider and text. An empty or null value
                // hides all three, so sections with no data take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizLine != null) {
                        horizLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizLine != null) {
                        horizLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                horizLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizLine != null) {
                        horizLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizLine != null) {
                        horizLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                horizLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizLine != null) {
                        horizLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizLine != null) {
                        horizLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                horizLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizLine != null) {
                        horizLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizLine != null) {
                        horizLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                horizLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizLine != null) {
                        horizLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has laid out its text; scrolling before layout would have no
                        // content to move over.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                            @Override
                                            public final void run(){
                                                scroll.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                            );
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizLine != null) {
                        horizLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // A live stream is fetched only when its URL has not failed before. A null
                    // result marks the URL as failed and still opens the dialog. A URL that failed
                    // before opens empty info at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.url)) {
                            trackInfoItem = audioItem;
                            AudioLoadCallbacks loader = new AudioLoadCallbacks(new AudioLoadCallbacks.ResultListener() {
                                @Override
                                public final void onResult(StreamInfo streamInfo) {
                                    if (streamInfo == null) {
                                        lastBadHtml = audioItem.url;
                                    }
                                    showTrackInfo(audioItem, streamInfo);
                                }
                            });
                            metadataTask = loader;
                            loader.execute(audioItem.url);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        // The callback clears the task and item, then posts the dialog update. An
                        // empty title from the metadata falls back to the item title, and the
                        // statistics section stays empty for files.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(final TrackInfo trackInfo) {
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = (trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : audioItem.title);
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are read through an asset file descriptor by AssetDurationTask.
                        // Any other item goes to MetadataFetchTask with its URL.
                        if (audioItem.isAsset()) {
                            AssetDurationTask task = new AssetDurationTask(listener);
                            metadataTask = task;
                            try {
                                String fn = audioItem.url;
                                // Assets are opened relative to the playlist folder when it is
                                // set, e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3". An
                                // empty folder means the asset root. A list still loading after
                                // a re-creation is null: its folder is the default one.
                                String path = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                                if (path != null) {
                                    if (!"".equals(path)) {
                                        fn = path + "/" + fn;
                                    }
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fn);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            metadataTask = task;
                            task.execute(audioItem.url);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed in a posted runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens; any unknown repeat mode shows as off.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = 0;
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A grant sets the sound for the stored track. A denial or an empty result array does
        // nothing. The pending fields are cleared on every path, including other request codes.
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case EXTERNAL_STORAGE_PERMISSIONS_REQUEST_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the screen returns from the background, an expandable list is refreshed based on
        // the manager's status. EXPANDED runs the expansion again, SAVED reloads the file with the
        // 24-hour age limit, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio623467_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change and cleared again in onPause.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The metadata item is saved only while a fetch is pending, so onCreate can tell whether
        // one was running.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the field keeps its last value but is not written.
        if (trackInfoShowing && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from the preferences on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding starts only when no binding exists or is in progress; the START action and
        // player type 0 go with the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent service = new Intent("com.mivorio.dev731714.app798638.audio.action.START", null, this, AudioService.class);
            service.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive player broadcasts (state, now playing text, position, track, errors)
        if (audioServiceReceiver == null) {
            // Each receiver is created only if its field is null. onStop unregisters it and nulls
            // the field, so each start registers each receiver exactly once.
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app798638.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app798638.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app798638.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app798638.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app798638.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app798638.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app798638.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Redrawn at the end of onStart because the seek bar and title fields were cleared in
        // onStop.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written out before the screen goes away, unless the manager
        // is already saving or expanding it.
        if (playlistExpandable && !Audio623467_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache sync task is cancelled so its background loop stops at the next item check and
        // onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still connecting, or whose service disconnected, is registered too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View fields are cleared so the lazy lookups find them again on the next start.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastingColor) {
        // A swatch of -1 leaves the controls background unchanged; the contrasting colour is
        // always passed on, and -1 there makes applyToolbarTheme use the theme colours.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
            if (l != null) {
                l.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(contrastingColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev731714.app798638.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app798638.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded list replaces the current
     * one, a list that could not be loaded starts an expansion, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old list. The service is reloaded only if it held nothing or held this
                // screen's list.
                boolean reloadService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the new list arrives and then written into it, so the
                // saved preferences win over the modes stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio623467_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced before the view is refreshed, because
                    // refreshPlaylistView's autoplay checks the service's list. The loaded list is
                    // then saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same handling as a load, but without saving or redrawing the player. The
                    // spinner is hidden whether or not the manager had a list.
                    boolean reloadService = audioService != null
                            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist managerPlaylist = Audio623467_PlaylistManager.getCurrentPlaylist();
                    if (managerPlaylist != null) {
                        playlist = managerPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistView();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        if (reloadService) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    hideRefreshProgress();
                } else if (!"com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                        && "com.mivorio.dev731714.app798638.Audio623467.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status text must name a PlaylistStatus constant, since valueOf throws on
                    // any other string. Only ERROR_EXPANDING hides the spinner.
                    String error = intent.getStringExtra("com.mivorio.dev731714.app798638.PlaylistManager.extra.STATUS");
                    if (error != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(error);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into UI updates. All of them are ignored while the service holds
     * another list, so playback elsewhere does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app798638.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                // The state extra must be a PlaybackState name; Enum.valueOf throws for other
                // strings and for null. After each state the rows are redrawn so the current row
                // shows the new state.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Preparing shows the new title and the pause button, ends any blink, and
                    // rewinds the bar and time text to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time text and shows the play button. The title is
                    // blanked unless it already shows the no-track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTrackBlink();

                        String noTrackText = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrackText)) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole player, which also restarts the one-second
                    // progress poll.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        break;
                    // Paused shows the play button and starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The bar and time text jump to the broadcast position, which defaults to 0 when
                // missing.
                if ("com.mivorio.dev731714.app798638.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.mivorio.dev731714.app798638.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev731714.app798638.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track placeholder. While the service is stopped,
                    // any other text is replaced by an empty title unless the placeholder is
                    // already shown, which matches the Stopped case above.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState()
                            == AudioService.PlaybackState.Stopped) {
                        String noTrackText = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrackText)) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev731714.app798638.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev731714.app798638.broadcast.ERROR".equals(action)) {
                    // A player error message, when one is present, replaces the track title.
                    String error = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with playback, then
     * redraws the list if any record changed. The work runs in doInBackground and the redraw in
     * onPostExecute; each loop checks for cancellation before every item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio623467 owner;

        @Override
        protected final Boolean doInBackground(Void... whatever) {
            boolean updateList = false;
            Playlist playlist = owner.playlist;
            if (playlist != null && owner.audioCacheService != null) {
                boolean cacheMounted = ConnectivityChecker.isCacheAvailable();
                boolean connected = ConnectivityChecker.isConnected();
                if (owner.audioService != null) {
                    boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // Outside this screen's list the empty item stands in for the playing item;
                    // confirmItem is only used together with isCurrent below.
                    AudioItem nowPlayingItem = (isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String from = item.url;
                        boolean confirmItem = item.matches(nowPlayingItem);
                        if (owner.audioCacheService.hasItem(from)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(from);
                            // A record marked cached whose file is gone, or whose storage is
                            // unmounted, loses the flag. A downloaded record that is not flagged
                            // gets the flag if its file exists, and is reset to NONE otherwise.
                            if (cacheItem.cached) {
                                if (!(cacheMounted && owner.hasCachedFile(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemFlag(from, false);
                                    updateList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheMounted && owner.hasCachedFile(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(from, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(
                                            from,
                                            CacheItem.CacheState.NONE);
                                }
                                updateList = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start only while connected, and only for
                            // downloadable items that are not live streams. A PLAYING or STREAMING
                            // record for any item other than the one playing now is set to
                            // STOPPED.
                            if (connected && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(item.url);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrent || !confirmItem) {
                                    owner.audioCacheService.setItemStatus(
                                            from,
                                            CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                        }
                        // The playing item's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED when paused. When the service is in neither
                        // state, the record is left as it is.
                        if (isCurrent && confirmItem) {
                            CacheItem.CacheState state;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (owner.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            owner.audioCacheService.setItemStatus(from, state);
                            updateList = true;
                        }
                    }
                } else {
                    // Without a service, only the cached-file flags are reconciled, by the same
                    // rules as above; playback states are not touched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String from = item.url;
                        if (owner.audioCacheService.hasItem(from)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(from);
                            if (cacheItem.cached) {
                                if (cacheMounted && owner.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setItemFlag(from, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheMounted && owner.hasCachedFile(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(from, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(
                                            from,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            updateList = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return updateList;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or one that changed nothing leaves the list as it is; otherwise the
         * adapter redraws every row.
         */
        @Override
        protected final void onPostExecute(Boolean updateList) {
            if (!isCancelled() && updateList && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
