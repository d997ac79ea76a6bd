/*
 * A broadcast receiver whose onReceive does nothing with the intents it gets.
 */
package com.mivorio.dev731714.app798638;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
	}
}
