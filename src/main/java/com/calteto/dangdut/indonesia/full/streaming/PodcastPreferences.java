package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's podcast player settings, kept in SharedPreferences.
 */
public final class PodcastPreferences {
    private static final String PREFERENCES = "com.calteto.dangdut.indonesia.full.streaming.PodcastPreferences";
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The chosen player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return PlayerType.valueOf(preferences.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
