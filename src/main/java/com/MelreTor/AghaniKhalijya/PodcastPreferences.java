/*
 * Reads one setting from the app's default SharedPreferences and turns it into a PlayerType
 * constant.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {

    /**
     * The player chosen under "PLAYER_TYPE", STREAM unless set.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant, so only enum names may be written under this key.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
