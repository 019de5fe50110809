/*
 * Reads the player type from the app's private preferences, falling back to STREAM when none is
 * stored.
 */
package com.music.ParmishVermaSongs;

import android.content.Context;

/**
 * The user's player settings
 */
final class PodcastPreferences {
    private static final String PREFS = "PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    static AudioPlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        return AudioPlayerType.valueOf(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, AudioPlayerType.STREAM.name()));
    }
}
