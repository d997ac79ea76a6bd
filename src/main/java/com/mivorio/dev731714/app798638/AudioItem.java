package com.mivorio.dev731714.app798638;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so it travels in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track type, written in the *_track_types arrays and the playlist file as its token.
	 */
	public enum TrackType {
		/** A sound under the playlist's asset folder. */
		ASSET("asset"),
		/** A file at a URL: played by URL, downloadable. */
		REMOTE("remote"),
		/** A live stream URL: it has no end, no download and no ringtone. */
		STREAM("stream"),
		/** The URL of an M3U list: EXPAND replaces it by the tracks the list names. */
		PLAYLIST("playlist");

		public final String token;

		TrackType(String token) {
			this.token = token;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		public static TrackType fromToken(String token) {
			for (TrackType type : values()) {
				if (type.token.equals(token)) {
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown track type: " + token);
		}
	}

	public String url;
	public String title;
	public String description;
	public TrackType type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String url, String title, String description, TrackType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * An item that matches no track: used where no track is current.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * Played by URL rather than from the app's assets.
	 */
	public boolean isRemote() {
		return type == TrackType.REMOTE || type == TrackType.STREAM;
	}

	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	/**
	 * The same track: same source, type, title and description.
	 */
	public boolean matches(AudioItem other) {
		return other != null && type == other.type && equal(url, other.url) && equal(title, other.title)
				&& equal(description, other.description);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
