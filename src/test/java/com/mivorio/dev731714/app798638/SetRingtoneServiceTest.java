/*
 * Runs SetRingtoneService synchronously on the intent the screens send and records, through a
 * local broadcast receiver, which result action comes back. An asset sent with the alarm type must
 * produce RINGTONE_SET and a default alarm URI in the media provider. A path to a file that does
 * not exist must produce ERROR with a message naming the track, and leave the default ringtone
 * unset.
 */
package com.mivorio.dev731714.app798638;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** SetRingtoneService with the intent the screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Common prefix of the service's action and extra names. The receiver strips it, so recorded
     * entries read as RINGTONE_SET, or ERROR followed by the message.
     */
    private static final String S = "com.mivorio.dev731714.app798638.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    private void set(AudioItem item, int type) {
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // Listing the default category lets the filter also match result intents that carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app798638.extra.ERROR_MESSAGE");
                received.add(intent.getAction().substring(S.length()) + (message != null ? " " + message : ""));
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", item);
        intent.putExtra(S + "AUDIO_FOLDER", Playlist.DEFAULT_FOLDER);
        intent.putExtra(S + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread. Local broadcasts are posted to the main looper,
        // so it has to be idled before received holds anything.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheDefaultAlarmSound() {
        set(new AudioItem("bell.wav", "Bell", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals("[RINGTONE_SET]", received.toString());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertNotNull(uri);
        // The default alarm URI must point into the media provider.
        assertEquals("media", uri.getAuthority());
    }

    @Test
    public void missingFileGivesError() {
        set(new AudioItem("/no/such/horn.wav", "Horn", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_RINGTONE);
        assertEquals("[ERROR Unable to set Horn]", received.toString());
        // A failed set must leave no default ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
