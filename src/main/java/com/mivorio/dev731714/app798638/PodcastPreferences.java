/*
 * Reads the player type stored under "playerType" in the default shared preferences, STREAM when
 * unset; a stored name with no matching constant makes valueOf throw.
 */
package com.mivorio.dev731714.app798638;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
