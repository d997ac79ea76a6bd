/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent reads the item,
 * folder and sound type from extras, copyToMediaStore opens the source through openSound, writes
 * it into the public folder for that type and inserts a media store row flagged for that type, and
 * the returned uri becomes the system default. Any IOException or RuntimeException on that path
 * turns the reply into an ERROR broadcast naming the track.
 */
package com.mivorio.dev731714.app798638;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies the sound (an asset of
 * the playlist's folder, or a file by path or URL) to a file the media store knows and sets it as
 * the default of that type through RingtoneManager. Broadcasts (local) RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix of the action and extra names this service reads and broadcasts; callers must build
	 * the same keys, as the test does for AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE.
	 */
	private static final String PREFIX = "com.mivorio.dev731714.app798638.SetRingtoneService.";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev731714.app798638.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type means TYPE_RINGTONE; any value other than ringtone, notification or alarm
		// throws in copyToMediaStore and ends as an ERROR broadcast.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as the success reply and is replaced only on failure, so one broadcast goes out
		// for each non-null intent.
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		if (item == null) {
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_invalid_parameters));
		} else {
			try {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, folder, type));
			} catch (IOException | RuntimeException e) {
				result = new Intent(PREFIX + "ERROR");
				result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, item.title));
			}
		}
		// Every reply carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
		// match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the sound into the public folder of the type and returns its media store entry.
	 */
	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String column;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				column = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		String name = Uri.parse(item.url).getLastPathSegment();
		if (name == null) {
			name = item.title;
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(column, true);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		try (InputStream in = openSound(item, folder)) {
			// From Android 10 the row is inserted first with RELATIVE_PATH and the bytes are
			// written through the resolver; earlier versions write the file directly and then
			// register its absolute path in DATA.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					copy(in, resolver.openOutputStream(uri));
				}
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// Creates the public folder when missing; the result is not checked, so a failure
				// surfaces as the FileOutputStream throwing.
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
		}
		// A refused insert on either branch becomes an IOException, which onHandleIntent reports
		// as the ERROR broadcast.
		if (uri == null) {
			throw new IOException("The media store did not take " + name);
		}
		return uri;
	}

	/**
	 * Assets are opened under the playlist folder when one is given ("sounds" with "bell.ogg"
	 * opens "sounds/bell.ogg"), a url without a scheme is read as a local file path, and anything
	 * else is fetched with URL.openStream.
	 */
	private InputStream openSound(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder != null ? folder + "/" + item.url : item.url);
		}
		if (Uri.parse(item.url).getScheme() == null) {
			return new FileInputStream(item.url);
		}
		return new URL(item.url).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Closes the output stream whatever happens but leaves the input to the caller's
		// try-with-resources; copies in 8 KB chunks until read returns -1.
		try (OutputStream target = out) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				target.write(buffer, 0, count);
			}
		}
	}
}
