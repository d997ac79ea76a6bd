package com.mivorio.dev731714.app798638;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index, play order and modes. Screens build it with
 * PlaylistBuilder; the playlist managers expand it with PlaylistBuilder and load and save it with
 * PlaylistLoader.
 */
public class Playlist {

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum ExpandMode {AUTOMATIC}

	/**
	 * Why next() is called: MANUAL is the user's next, COMPLETION the end of the current track.
	 */
	public enum AdvanceReason {MANUAL, COMPLETION}

	/** Asset folder of the bundled sounds (src/main/assets/sounds). */
	public static final String DEFAULT_FOLDER = "sounds";

	/** The key "AudioN/playlist_K": lists with one id are the same list. */
	public String id;
	public String title;
	/** Asset folder of the asset tracks. */
	public String folder;
	public String author;
	public String description;
	public String imageUrl;
	public String link;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Play order under SHUFFLE: order[k] is the index of the k-th track played. */
	private int[] order;
	/** True once shuffle() has made the order; a list set to SHUFFLE without it makes it when first read. */
	private boolean shuffled;
	private int currentIndex;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * True when the list must be expanded by its playlist manager: one of its tracks is an M3U
	 * list (type token "playlist") with a URL.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromToken(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists are compared on the main thread, where the screens and the service change them.
	 */
	public static void validate() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists are compared on the main thread only");
		}
	}

	/**
	 * The same list (same id), whatever its tracks and order.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isIdentical(Object other) {
		return this == other;
	}

	/**
	 * True when both lists play the same tracks in the same order.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int k = 0; k < size(); k++) {
			if (!getUrl(indexAt(k)).equals(other.getUrl(other.indexAt(k)))) {
				return false;
			}
		}
		return true;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return items.get(index);
	}

	public String getUrl(int index) {
		return items.get(index).url;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * The current track, or null when there is none.
	 */
	public AudioItem getCurrentItem() {
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. ONE_TRACK repeats a completed track; past the last
	 * track ALL_TRACKS starts again, a completed list ends (no current index) and a manual next
	 * stays on the last track.
	 */
	public void next(AdvanceReason reason) {
		if (items.isEmpty() || (reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex))) {
			return;
		}
		int position = positionOf(currentIndex);
		if (position + 1 < items.size()) {
			currentIndex = indexAt(position + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = indexAt(0);
		} else if (reason == AdvanceReason.COMPLETION) {
			currentIndex = -1;
		}
	}

	/**
	 * Moves to the previous track in play order; before the first track only ALL_TRACKS goes round
	 * to the last.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int position = positionOf(currentIndex);
		if (position > 0) {
			currentIndex = indexAt(position - 1);
		} else if (position < 0) {
			currentIndex = indexAt(0);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = indexAt(items.size() - 1);
		}
	}

	/**
	 * Makes a new random play order that starts with the current track.
	 */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				indexes.add(i);
			}
		}
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			indexes.add(0, currentIndex);
		}
		for (int k = 0; k < order.length; k++) {
			order[k] = indexes.get(k);
		}
		shuffled = true;
	}

	/** Index of the track at a position of the play order. */
	private int indexAt(int position) {
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
			shuffle();
		}
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/** Position of a track in the play order, -1 for no track. */
	private int positionOf(int index) {
		for (int k = 0; isValidIndex(index) && k < items.size(); k++) {
			if (indexAt(k) == index) {
				return k;
			}
		}
		return -1;
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id).put("title", title).put("folder", folder).put("author", author)
				.put("description", description).put("imageUrl", imageUrl).put("link", link)
				.put("repeatMode", repeatMode.name())
				.put("shuffleMode", shuffleMode.name()).put("shuffled", shuffled).put("currentIndex", currentIndex);
		JSONArray tracks = new JSONArray();
		JSONArray playOrder = new JSONArray();
		for (int i = 0; i < items.size(); i++) {
			AudioItem item = items.get(i);
			tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
					.put("description", item.description).put("type", item.type.token)
					.put("artist", item.artist).put("album", item.album).put("year", item.year));
			playOrder.put(order[i]);
		}
		return json.put("tracks", tracks).put("order", playOrder);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("tracks");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
					track.optString("description", null), AudioItem.TrackType.fromToken(track.getString("type")));
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			items.add(item);
		}
		Playlist playlist = new Playlist(items);
		playlist.id = json.optString("id", null);
		playlist.title = json.optString("title", null);
		playlist.folder = json.optString("folder", null);
		playlist.author = json.optString("author", null);
		playlist.description = json.optString("description", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.link = json.optString("link", null);
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.currentIndex = json.getInt("currentIndex");
		playlist.shuffled = json.optBoolean("shuffled");
		JSONArray playOrder = json.getJSONArray("order");
		for (int k = 0; k < playlist.order.length; k++) {
			playlist.order[k] = playOrder.getInt(k);
		}
		return playlist;
	}

	/**
	 * Builds a Playlist. Screens make a template (no tracks) or a full list from their four track
	 * arrays (fromResources); the managers expand a template with addTracks, which also reads the
	 * M3U lists that "playlist" tracks name. An expansion can be cancelled from another thread.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String title;
		public String folder = DEFAULT_FOLDER;
		public String author;
		public String description;
		public String imageUrl;
		public String link;
		/** The screens name a template's owner screen and expand mode; the list built keeps neither. */
		public String ownerClassName;
		public ExpandMode expandMode;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile HttpURLConnection connection;

		/**
		 * The screens' builder: they set id (the key), ownerClassName and the modes.
		 */
		public PlaylistBuilder(Context context) {
		}

		/**
		 * The managers' expander: keeps the template's id and title.
		 */
		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of the four parallel arrays (files, titles, descriptions, types).
		 */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/**
		 * Adds one track per entry; a "playlist" entry adds the tracks of the M3U list at its URL.
		 * A list that cannot be read fails the build.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == PlaylistLoader.LoaderState.PENDING) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
				if (type == AudioItem.TrackType.PLAYLIST) {
					try {
						addM3uTracks(files[i], descriptions[i]);
					} catch (IOException | RuntimeException e) {
						// A cancel's disconnect can make the JDK's connection throw a RuntimeException.
						e.printStackTrace();
						if (state == PlaylistLoader.LoaderState.RUNNING) {
							state = PlaylistLoader.LoaderState.FAILED;
						}
					}
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			return this;
		}

		/**
		 * Reads an M3U list: each entry becomes a remote track, or a stream when its #EXTINF
		 * length is -1; its title is the #EXTINF title or else the entry's file name.
		 */
		private void addM3uTracks(String listUrl, String description) throws IOException {
			URL base = new URL(listUrl);
			connection = (HttpURLConnection) base.openConnection();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String info = null;
				String line;
				while ((line = reader.readLine()) != null && state == PlaylistLoader.LoaderState.RUNNING) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						info = line.substring("#EXTINF:".length());
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String url = new URL(base, line).toString();
						String title = url.substring(url.lastIndexOf('/') + 1);
						AudioItem.TrackType type = AudioItem.TrackType.REMOTE;
						if (info != null) {
							int comma = info.indexOf(',');
							if (comma >= 0 && comma + 1 < info.length()) {
								title = info.substring(comma + 1).trim();
							}
							if ((comma >= 0 ? info.substring(0, comma) : info).trim().startsWith("-1")) {
								type = AudioItem.TrackType.STREAM;
							}
						}
						items.add(new AudioItem(url, title, description, type));
						info = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * The list, or null when the build was cancelled or failed.
		 */
		public Playlist build() {
			if (state == PlaylistLoader.LoaderState.PENDING) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			if (state != PlaylistLoader.LoaderState.RUNNING) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.title = title;
			playlist.folder = folder;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			state = PlaylistLoader.LoaderState.DONE;
			return playlist;
		}

		/**
		 * Stops the expansion: a list being read is disconnected.
		 */
		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
			HttpURLConnection open = connection;
			if (open != null) {
				open.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/**
	 * Reads and writes a Playlist as JSON in a file of the app's files dir. timestamp is the
	 * file's modification time, read by load.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

		/** Set to CANCELLED by the managers to stop a load. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** Modification time of the file read, in ms. */
		public long timestamp;
		private Playlist playlist;
		private String text;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException. Does nothing once cancelled.
		 */
		public void load(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			File file = context.getFileStreamPath(filename);
			try (InputStream in = new FileInputStream(file)) {
				timestamp = file.lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && state == LoaderState.RUNNING) {
					bytes.write(buffer, 0, count);
				}
				text = bytes.toString("UTF-8");
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			finish();
		}

		/**
		 * The Playlist read by load; a file that is not a playlist throws IOException.
		 */
		public Playlist toPlaylist(Context context) throws IOException {
			try {
				return fromJson(new JSONObject(text));
			} catch (JSONException e) {
				throw new IOException("Not a playlist file", e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			start();
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			finish();
		}

		private boolean start() {
			if (state == LoaderState.PENDING) {
				state = LoaderState.RUNNING;
			}
			return state == LoaderState.RUNNING;
		}

		private void finish() {
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
