package com.mivorio.dev731714.app798638;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Skeleton: the playback service replaces this file.
 */
public class AudioService extends Service {

	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	/**
	 * Called by the playlist managers after a fresh load.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		// Left for the playback service: it hands the list to the running service.
	}

	/**
	 * Called by the playlist managers after an expand, with the template list.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		// Left for the playback service: it hands the list to the running service.
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
